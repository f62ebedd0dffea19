/*
 * Runs bridge actions as the seeded demo's owner, manager and employee, switching role with login,
 * and checks both what each role may do and what the snapshot shows to it. Refusals are compared
 * by their exact error text, so changes to those messages must be made here as well.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages, notices, the snapshot's role filter, invites and backups through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MessagesDataTest extends DemoScenario {
  @Test public void officeMessagesAreForManagement() throws Exception {
    // Both messages are added before logging in as the employee, so the hiding is done by the
    // snapshot's filter, not by when they were posted.
    app.ok("addMessage", "{channel:'office',body:'Budget review at 3'}");
    app.ok("addMessage", "{channel:'crew',body:'Trucks leave at 7'}");
    app.login(employee);
    // An employee is refused posting to the office channel and does not see office messages, but
    // crew messages stay visible.
    assertEquals("Office messages are for management.", app.refused("addMessage", "{channel:'office',body:'Hi'}"));
    assertNull(app.find("messages", "body", "Budget review at 3"));
    assertTrue(app.find("messages", "body", "Trucks leave at 7") != null);
  }

  @Test public void notificationsAreMarkedReadByTheirOwnerOnly() throws Exception {
    app.ok("createTask", new JSONObject().put("title", "Sweep garage").put("assignedIds", new JSONArray().put(employee)).toString());
    app.login(employee);
    // The task assignment creates a notice for the employee. The manager's attempt to mark it
    // answers "not found", so other users' notices cannot be touched.
    String notice = app.find("notifications", "title", "New task assigned").getString("id");
    app.login(manager);
    assertEquals("Notification not found.", app.refused("markNotificationRead", "{id:'" + notice + "'}"));
    app.login(employee);
    app.ok("markNotificationRead", "{id:'" + notice + "'}");
    assertTrue(app.find("notifications", "id", notice).getBoolean("read"));
  }

  @Test public void employeeSeesOwnTimecardsAndAssignedWorkOnly() throws Exception {
    JSONObject hidden = (JSONObject) app.ok("createProject", "{title:'Office Remodel',address:'9 Main Street'}");
    // A one-hour manual entry (3,600,000 ms) for the manager must not appear among the employee's
    // time entries.
    app.ok("saveManualTime", new JSONObject().put("userId", manager).put("start", 1_700_000_000_000L)
        .put("end", 1_700_000_000_000L + 3_600_000L).toString());
    app.login(employee);
    JSONObject snapshot = app.snapshot();
    assertNull(app.find("jobs", "id", hidden.getString("id")));
    assertEquals(0, snapshot.getJSONArray("timeEntries").length());
    JSONArray tasks = snapshot.getJSONArray("tasks");
    // Each task the employee sees either belongs to a job the employee can see or is assigned to
    // the employee.
    for (int i = 0; i < tasks.length(); i++) {
      assertTrue(app.find("jobs", "id", tasks.getJSONObject(i).getString("projectId")) != null
          || employee.equals(tasks.getJSONObject(i).getString("assignedTo")));
    }
    // Another user's hourly rate is stripped from the employee's view, and time audits are hidden
    // entirely.
    assertFalse(app.find("users", "id", manager).has("hourlyRate"));
    assertEquals(0, snapshot.getJSONArray("timeAudits").length());
  }

  @Test public void invites() throws Exception {
    String code = (String) app.ok("generateInvite", "{role:'manager'}");
    // Codes are ten uppercase hexadecimal characters. Accepting one is refused while no cloud
    // backend is connected.
    assertTrue(code.matches("[0-9A-F]{10}"));
    assertEquals("Team invite codes become cross-device when the company Supabase backend is connected.",
        app.refused("acceptInvite", "{code:'" + code + "'}"));
    app.login(manager);
    // Managers may create employee invites only, and employees none.
    assertEquals("Managers can invite employees only.", app.refused("generateInvite", "{role:'manager'}"));
    app.ok("generateInvite", "{role:'employee'}");
    app.login(employee);
    assertEquals("Manager or owner access is required.", app.refused("generateInvite", "{role:'employee'}"));
  }

  @Test public void exportImportAndReset() throws Exception {
    String backup = (String) app.ok("exportJson", "{}");
    app.ok("addMessage", "{channel:'crew',body:'After the backup'}");
    // A backup whose schemaVersion is 3 is refused as incompatible.
    assertEquals("This is not a compatible Crewline app backup.", app.refused("importJson",
        new JSONObject().put("json", "{\"schemaVersion\":3,\"users\":[]}").toString()));
    // Importing the earlier backup replaces current data: the later message is gone and the owner
    // is still the current user.
    app.ok("importJson", new JSONObject().put("json", backup).toString());
    assertNull(app.find("messages", "body", "After the backup"));
    assertEquals(owner, app.snapshot().getJSONObject("currentUser").getString("id"));
    app.login(manager);
    assertEquals("Owner access is required.", app.refused("exportJson", "{}"));
    assertEquals("Owner access is required.", app.refused("resetAll", "{}"));
    app.login(owner);
    // After a reset the app reports configured as false, as on a fresh install.
    app.ok("resetAll", "{}");
    assertFalse(app.snapshot().getBoolean("configured"));
  }
}
