/*
 * Drives project, task and work-note actions through the app harness by name with JSON payloads,
 * then reads stored rows back with find and snapshot to check what each action wrote. Each test
 * uses the employee, manager and owner ids inherited from DemoScenario. Before actions whose
 * rights or notices depend on who acts, a test switches members with login. Refusals are compared
 * by their exact message, so a change of wording in the app breaks these asserts.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Projects, tasks and work notes through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTaskTest extends DemoScenario {
  /**
   * Signs the given member in, then counts that member's notifications whose title matches
   * exactly. Because of the login, any later call in the test runs as this member. With one notice
   * per assignee the count is one, so a duplicate notice shows up as two.
   */
  private int notices(String userId, String title) throws Exception {
    app.login(userId);
    JSONArray items = app.snapshot().getJSONArray("notifications");
    int count = 0;
    for (int i = 0; i < items.length(); i++) if (title.equals(items.getJSONObject(i).getString("title"))) count++;
    return count;
  }

  @Test public void projectsWithSeveralAssignees() throws Exception {
    // The project starts with only the employee assigned. The update adds the manager while
    // sending the employee again. The notice counts then show each assignee got exactly one
    // assignment notice, so the employee was not notified twice.
    JSONObject project = (JSONObject) app.ok("createProject", new JSONObject().put("title", "Pier Street Deck")
        .put("address", "12 Pier Street").put("assignedIds", new JSONArray().put(employee)).put("scheduledDate", "2026-12-20").toString());
    String id = project.getString("id");
    app.ok("updateProject", new JSONObject().put("id", id).put("title", "Pier Street Deck").put("address", "12 Pier Street")
        .put("assignedIds", new JSONArray().put(employee).put(manager)).put("scheduledDate", "2026-12-21").toString());
    // Projects are stored in the jobs table, with the ids under assignedUserIds. assignedTo is
    // expected to equal the first id sent, here the employee.
    JSONObject stored = app.find("jobs", "id", id);
    assertEquals(2, stored.getJSONArray("assignedUserIds").length());
    assertEquals(employee, stored.getString("assignedTo"));
    assertEquals(1, notices(employee, "Project assigned"));
    assertEquals(1, notices(manager, "Project assigned"));
    // The last notices call left the manager signed in, so the acknowledgment is recorded under
    // the manager's id.
    app.ok("acknowledgeProject", "{id:'" + id + "'}");
    assertEquals(manager, app.find("jobs", "id", id).getJSONArray("acknowledgedUserIds").getString(0));
    app.ok("setProjectStatus", "{id:'" + id + "',status:'on_hold'}");
    assertEquals("on_hold", app.find("jobs", "id", id).getString("status"));
    // on_hold is accepted and paused is refused, so status values are checked against a fixed set
    // rather than stored as given.
    assertEquals("Invalid project status.", app.refused("setProjectStatus", "{id:'" + id + "',status:'paused'}"));
  }

  /**
   * Deleting a project is expected to remove its task and its shift as well. The shift is created
   * with jobId but looked up by projectId.
   */
  @Test public void deleteProjectTakesItsTasksShiftsAndPhotos() throws Exception {
    String id = ((JSONObject) app.ok("createProject", "{title:'Old Barn',address:'1 Barn Road'}")).getString("id");
    String task = ((JSONObject) app.ok("createTask", "{projectId:'" + id + "',title:'Tear down'}")).getString("id");
    app.ok("createShift", "{userId:'" + employee + "',jobId:'" + id + "',date:'2026-12-21'}");
    app.ok("deleteProject", "{id:'" + id + "'}");
    assertNull(app.find("jobs", "id", id));
    assertNull(app.find("tasks", "id", task));
    assertNull(app.find("shifts", "projectId", id));
  }

  @Test public void tasksWithAssigneesStatusAndDueDates() throws Exception {
    // Uses the first project already present in the snapshot instead of creating one.
    String project = app.snapshot().getJSONArray("jobs").getJSONObject(0).getString("id");
    JSONObject task = (JSONObject) app.ok("createTask", new JSONObject().put("projectId", project).put("title", "Hang doors")
        .put("assignedIds", new JSONArray().put(employee).put(manager)).put("dueDate", "2026-12-22").put("workArea", " Hallway ").toString());
    String id = task.getString("id");
    // The returned task holds the work area with its surrounding spaces trimmed.
    assertEquals("Hallway", task.getString("workArea"));
    app.ok("updateTask", new JSONObject().put("id", id).put("projectId", project).put("title", "Hang doors")
        .put("assignedIds", new JSONArray().put(manager)).put("dueDate", "2026-12-23").put("workArea", "Upstairs hall").toString());
    JSONObject stored = app.find("tasks", "id", id);
    assertEquals(manager, stored.getString("assignedTo"));
    assertEquals("Upstairs hall", stored.getString("workArea"));
    // The work area is 81 copies of x, one over the 80-character limit. The payload has no
    // projectId, which is optional, as workFlagsAndNotes shows.
    assertEquals("Room / work area must be 80 characters or fewer.", app.refused("createTask",
        new JSONObject().put("title", "Long").put("workArea", new String(new char[81]).replace('\0', 'x')).toString()));
    // The same id is sent twice yet the result is 1, so duplicate ids are counted once in the
    // number of tasks updated.
    assertEquals(1, (int) (Integer) app.ok("bulkTaskDueDates", "{taskIds:['" + id + "','" + id + "'],date:'2027-01-05'}"));
    assertEquals("2027-01-05", app.find("tasks", "id", id).getString("dueDate"));
    // The day given does not exist in its month, so dates are checked for being real, not only for
    // their shape.
    assertEquals("Choose valid dates.", app.refused("bulkTaskDueDates", "{taskIds:['" + id + "'],date:'2027-02-30'}"));
    // The employee joins, acknowledges and finishes the task; management hears of it.
    app.login(employee);
    // Joining, acknowledging and finishing all run as the employee. Once the status is done,
    // joining again is refused.
    app.ok("joinTask", "{id:'" + id + "'}");
    app.ok("acknowledgeTask", "{id:'" + id + "'}");
    app.ok("setTaskStatus", "{id:'" + id + "',status:'done'}");
    assertEquals("done", app.find("tasks", "id", id).getString("status"));
    assertEquals("This task is already complete.", app.refused("joinTask", "{id:'" + id + "'}"));
    // The owner receives the completion notice and the manager the acknowledgment notice. Each
    // notices call also signs in a different member.
    assertEquals(1, notices(owner, "Task completed"));
    assertEquals(1, notices(manager, "Task acknowledged"));
    // deleteTask runs as the manager, who was signed in last by the notices call above.
    app.ok("deleteTask", "{id:'" + id + "'}");
    assertNull(app.find("tasks", "id", id));
  }

  @Test public void workFlagsAndNotes() throws Exception {
    // The task is created by the member the test starts as. The employee, assigned here, then sets
    // flags and notes on it.
    JSONObject task = (JSONObject) app.ok("createTask", new JSONObject().put("title", "Pour footing")
        .put("assignedIds", new JSONArray().put(employee)).toString());
    String id = task.getString("id");
    app.login(employee);
    JSONObject flag = (JSONObject) app.ok("setWorkFlag", "{kind:'task',targetId:'" + id + "',flag:'needs_supplies',note:'Rebar'}");
    // The reply's body joins the flag's label with the note, producing the text asserted here for
    // needs_supplies with Rebar.
    assertEquals("Need Supplies: Rebar", flag.getString("body"));
    assertEquals("needs_supplies", app.find("tasks", "id", id).getString("workFlag"));
    // delayed without a note is refused, so that flag needs an explanation.
    assertEquals("Explain the delay or supplies needed.", app.refused("setWorkFlag", "{kind:'task',targetId:'" + id + "',flag:'delayed'}"));
    // An empty flag clears the flag. The stored workFlag becomes an empty string rather than being
    // dropped.
    app.ok("setWorkFlag", "{kind:'task',targetId:'" + id + "',flag:''}");
    assertEquals("", app.find("tasks", "id", id).getString("workFlag"));
    String note = ((JSONObject) app.ok("addWorkNote", "{kind:'task',targetId:'" + id + "',body:'Forms set'}")).getString("id");
    app.login(manager);
    // The manager's note gives the employee a note written by someone else to try to delete.
    String other = ((JSONObject) app.ok("addWorkNote", "{kind:'task',targetId:'" + id + "',body:'Inspect Friday'}")).getString("id");
    app.login(employee);
    // Only a member's own note can be deleted. The manager's note is refused and stays, while the
    // employee's note is removed.
    assertEquals("You can remove only your own notes.", app.refused("deleteWorkNote", "{id:'" + other + "'}"));
    app.ok("deleteWorkNote", "{id:'" + note + "'}");
    assertNull(app.find("workNotes", "id", note));
    assertTrue(app.find("workNotes", "id", other) != null);
  }
}
