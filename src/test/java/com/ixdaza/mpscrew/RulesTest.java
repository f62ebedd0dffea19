/*
 * Unit checks on pure helpers, run without Robolectric: role rights in AccessRules, timestamp
 * parsing in CloudMapper.millis, and CloudMapper.map, which turns a server snapshot into the app's
 * local state shape.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
  /**
   * Owner and manager count as management, and null does not. Office messages are open to managers
   * but not employees. Of the two roles checked, only the owner may manage users.
   */
  @Test public void rolesGrantManagementOfficeAndUserRights() {
    assertTrue(AccessRules.isManagement("owner"));
    assertTrue(AccessRules.isManagement("manager"));
    assertFalse(AccessRules.isManagement("employee"));
    assertFalse(AccessRules.isManagement(null));
    assertTrue(AccessRules.canUseOfficeMessages("manager"));
    assertFalse(AccessRules.canUseOfficeMessages("employee"));
    assertTrue(AccessRules.canManageUsers("owner"));
    assertFalse(AccessRules.canManageUsers("manager"));
  }

  @Test public void millisReadsServerTimestamps() {
    // The first two forms are the same instant, since +00:00 and Z both mean UTC. 10:28:16+01:00
    // is 09:28:16 UTC, so without the fraction the third value is 123 ms less.
    assertEquals(1797499696123L, CloudMapper.millis("2026-12-17T09:28:16.123+00:00"));
    assertEquals(1797499696123L, CloudMapper.millis("2026-12-17T09:28:16.123Z"));
    assertEquals(1797499696000L, CloudMapper.millis("2026-12-17T10:28:16+01:00"));
    // Empty, null and unparseable text all give 0 instead of throwing.
    assertEquals(0L, CloudMapper.millis(""));
    assertEquals(0L, CloudMapper.millis(null));
    assertEquals(0L, CloudMapper.millis("yesterday"));
  }

  @Test public void mapRenamesTablesAndKeysAndKeepsLocalPins() throws Exception {
    // Server rows use snake_case table and key names. The local state supplies pin hashes, which
    // the server snapshot lacks.
    JSONObject snapshot = new JSONObject()
        .put("company", new JSONObject().put("id", "c1").put("name", "Harbor Point")
            .put("settings", new JSONObject().put("mileageRate", 0.7)).put("firebase_project_id", "p")
            .put("firebase_app_id", "a").put("firebase_api_key", "k").put("firebase_sender_id", "s"))
        .put("members", new JSONArray().put(new JSONObject().put("id", "u1").put("hourly_rate", 20)
            .put("created_at", "2026-12-17T09:28:16.123+00:00")))
        .put("time_off", new JSONArray().put(new JSONObject().put("id", "t1").put("user_id", "u1")))
        .put("tasks", new JSONArray().put(new JSONObject().put("id", "k1")
            .put("assigned_user_ids", new JSONArray().put("u1"))));
    JSONObject state = new JSONObject().put("users", new JSONArray()
        .put(new JSONObject().put("id", "u1").put("pinHash", "local-hash"))
        .put(new JSONObject().put("id", "u2").put("pinHash", "other")));
    // The mapped user keeps the local pinHash matched by id and is marked synced. Its created_at
    // becomes epoch milliseconds through millis.
    JSONObject mapped = CloudMapper.map(snapshot, state);
    assertEquals("Harbor Point", mapped.getString("companyName"));
    assertEquals(0.7, mapped.getJSONObject("settings").getDouble("mileageRate"), 0);
    // The company's four firebase_ fields become one firebase object.
    assertEquals("s", mapped.getJSONObject("firebase").getString("senderId"));
    JSONObject user = mapped.getJSONArray("users").getJSONObject(0);
    assertEquals(20, user.getInt("hourlyRate"));
    assertEquals(1797499696123L, user.getLong("createdAt"));
    assertEquals("local-hash", user.getString("pinHash"));
    assertEquals("synced", user.getString("syncState"));
    assertEquals("u1", mapped.getJSONArray("timeOff").getJSONObject(0).getString("userId"));
    assertEquals("u1", mapped.getJSONArray("tasks").getJSONObject(0).getJSONArray("assignedUserIds").getString(0));
    // Tables missing from the snapshot, such as jobs and messages, are left out of the result
    // rather than added empty.
    assertFalse(mapped.has("jobs"));
    assertFalse(mapped.has("messages"));
  }
}
