/*
 * Covers setup, sign-in, profile and crew administration through bridge actions on a fresh
 * AppHarness in each test. Some tests start from seedDemo and others from setupOwner, after which
 * the new owner is the current user. The login action called through app.ok answers with a boolean
 * rather than a refusal, so wrong PINs and inactive profiles show up as false.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Setup, session, profile and crew jobs through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SessionCrewTest {
  @Test public void seedDemoLoginLogoutAndPinChange() throws Exception {
    AppHarness app = new AppHarness();
    JSONObject ids = app.seedDemo();
    // The demo seeds three users, and seeding again once data exists is refused.
    assertEquals(3, app.snapshot().getJSONArray("users").length());
    assertEquals("Data already exists.", app.refused("seedDemo", "{}"));
    app.ok("logout", "{}");
    assertTrue(app.snapshot().isNull("currentUser"));
    // A wrong PIN makes login return false rather than refuse.
    assertEquals(false, app.ok("login", "{userId:'" + ids.getString("employee") + "',pin:'1234'}"));
    app.login(ids.getString("employee"));
    assertEquals("employee", app.snapshot().getJSONObject("currentUser").getString("role"));
    app.ok("updateProfile", "{title:'Lead Carpenter'}");
    assertEquals("Lead Carpenter", app.snapshot().getJSONObject("currentUser").getString("title"));
    // The current PIN must match before a new one is saved. After the change, login with the new
    // PIN returns true.
    assertEquals("Current PIN is incorrect.", app.refused("changePin", "{currentPin:'9999',newPin:'1357'}"));
    app.ok("changePin", "{currentPin:'0000',newPin:'1357'}");
    app.ok("logout", "{}");
    assertEquals(true, app.ok("login", "{userId:'" + ids.getString("employee") + "',pin:'1357'}"));
  }

  @Test public void settingsAndProfile() throws Exception {
    AppHarness app = new AppHarness();
    app.ok("setupOwner", "{companyName:'Harbor Point Homes',ownerName:'Dana Reyes',pin:'2468'}");
    app.ok("setDarkMode", "{enabled:false}");
    app.ok("setNotificationsEnabled", "{enabled:false}");
    app.ok("updateProfile", "{name:'Dana R. Reyes',email:'dana@harbor.example',title:'Founder'}");
    JSONObject snapshot = app.snapshot(), self = snapshot.getJSONObject("currentUser");
    // Dark mode is read from the snapshot's settings, while notificationsEnabled is read from the
    // current user.
    assertFalse(snapshot.getJSONObject("settings").getBoolean("darkMode"));
    assertFalse(self.getBoolean("notificationsEnabled"));
    assertEquals("Dana R. Reyes", self.getString("name"));
    assertEquals("Founder", self.getString("title"));
  }

  @Test public void ownerAddsAndUpdatesCrew() throws Exception {
    AppHarness app = new AppHarness();
    app.ok("setupOwner", "{companyName:'Harbor Point Homes',ownerName:'Dana Reyes',pin:'2468'}");
    String owner = app.snapshot().getJSONObject("currentUser").getString("id");
    JSONObject added = (JSONObject) app.ok("addUser", "{name:'Sam Ortiz',email:'sam@harbor.example',role:'employee',pin:'1111',rate:21.5}");
    // The rate sent to addUser is stored as hourlyRate.
    assertEquals(21.5, app.find("users", "id", added.getString("id")).getDouble("hourlyRate"), 0);
    // Roles outside the known set are refused.
    assertEquals("Invalid role.", app.refused("addUser", "{name:'Kim',role:'boss',pin:'1111'}"));
    app.ok("updateUser", new JSONObject().put("userId", added.getString("id")).put("name", "Sam Ortiz").put("role", "manager")
        .put("hourlyRate", 24).put("active", false).toString());
    JSONObject updated = app.find("users", "id", added.getString("id"));
    assertEquals("manager", updated.getString("role"));
    assertFalse(updated.getBoolean("active"));
    // A refused new PIN leaves the whole edit unwritten.
    assertEquals("PIN must be exactly four numbers.", app.refused("updateUser", new JSONObject().put("userId", added.getString("id"))
        .put("title", "Foreman").put("role", "owner").put("hourlyRate", 99).put("newPin", "731").toString()));
    updated = app.find("users", "id", added.getString("id"));
    assertEquals("manager", updated.getString("role"));
    assertEquals(24, updated.getDouble("hourlyRate"), 0);
    // The signed-in owner cannot demote their own account.
    assertEquals("The signed-in owner cannot remove their own owner access.",
        app.refused("updateUser", "{userId:'" + owner + "',role:'manager',active:true}"));
    app.ok("logout", "{}");
    // An inactive profile cannot sign in, even with its PIN.
    assertEquals(false, app.ok("login", "{userId:'" + added.getString("id") + "',pin:'1111'}"));
  }
}
