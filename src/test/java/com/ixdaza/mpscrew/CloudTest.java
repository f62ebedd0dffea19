/*
 * Exercises the company cloud end to end through the page bridge, against a local backend that
 * CloudScenario starts before each test with one owner account. Most tests begin with
 * ownerSignsIn. Devices are switched by putting one device's stored preferences away and resuming
 * another on the same context, so the backend is the only channel between them. AppHarness waits
 * for the activity's sync executor after each bridge call. Tests that call bridge.run directly
 * skip that wait, and bracket it with holdAnswers and releaseAnswers, so a local edit is still in
 * the outbox when a server snapshot is applied.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixdaza.mpscrew.stubs.BackendStandIn;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The company cloud through the bridge, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends CloudScenario {
  /**
   * Staging a URL with a trailing slash stores it without the slash, as the next assertion shows.
   * Saving is refused for a plain-HTTP URL or a too-short key. A wrong password is refused with
   * the backend's own message.
   */
  @Test public void connectRules() throws Exception {
    app.ok("stageCloudConfig", "{url:'" + backend.url() + "/',key:'" + KEY + "',firebase:{projectId:'harbor'}}");
    assertEquals(backend.url(), app.snapshot().getJSONObject("cloud").getString("url"));
    app.ok("setupOwner", "{ownerName:'Dana Reyes',pin:'2468'}");
    assertEquals("Enter a valid HTTPS Supabase URL and publishable key.",
        app.refused("saveCloudConfig", "{url:'http://localhost:1',key:'" + KEY + "'}"));
    assertEquals("Enter a valid HTTPS Supabase URL and publishable key.",
        app.refused("saveCloudConfig", "{url:'" + backend.url() + "',key:'short'}"));
    assertEquals("Invalid login credentials", app.refused("cloudSignIn", "{email:'" + OWNER + "',password:'wrong'}"));
    // An account with no company is refused unless the local owner signs in to create it.
    backend.adminCreateAccount("stranger@harbor.example", PASSWORD);
    // The local owner is logged out first, so the next sign-in runs with no local owner and cannot
    // create a company.
    app.ok("logout", "{}");
    assertEquals("This account is not a company member yet. Join with an invitation link.",
        app.refused("cloudSignIn", "{email:'stranger@harbor.example',password:'" + PASSWORD + "'}"));
    // A refused sign-in leaves the cloud unauthenticated rather than half signed in.
    assertFalse(app.snapshot().getJSONObject("cloud").getBoolean("authenticated"));
  }

  /**
   * Counts are compared with the local store, not fixed numbers, so the check follows whatever
   * owner setup created. Zero pending and initialUploadComplete show that the first upload
   * finished within the sign-in call.
   */
  @Test public void ownerSignInUploadsEverythingAndKeepsTheSessionEncrypted() throws Exception {
    ownerSignsIn();
    JSONObject cloud = app.snapshot().getJSONObject("cloud");
    assertTrue(cloud.getBoolean("authenticated"));
    assertEquals(0, cloud.getInt("pending"));
    assertTrue(app.store().cloud().getBoolean("initialUploadComplete"));
    String company = cloud.getString("companyId");
    JSONObject server = backend.adminSnapshot(company);
    assertEquals(app.store().jobs().length(), server.getJSONArray("projects").length());
    assertEquals(app.store().tasks().length(), server.getJSONArray("tasks").length());
    assertEquals(cloud.getString("memberId"), server.getJSONArray("members").getJSONObject(0).getString("id"));
    assertEquals("owner", app.snapshot().getJSONObject("currentUser").getString("role"));
    // The session is stored encrypted and renewed with its refresh token once expired.
    Context context = app.activity;
    String stored = context.getSharedPreferences("mps_cloud_session_v1", 0).getString("session", "");
    SecureSessionStore sessions = new SecureSessionStore(context);
    JSONObject session = sessions.load();
    // The raw preference value must not contain the plaintext refresh token, so the stored session
    // is not plain JSON.
    assertFalse(stored.contains(session.getString("refresh_token")));
    // Setting expires_at to 0 marks the session expired. The next sync must therefore renew it,
    // and the stored refresh token changes.
    sessions.save(session.put("expires_at", 0));
    app.ok("syncNow", "{}");
    assertNotEquals(session.getString("refresh_token"), sessions.load().getString("refresh_token"));
    assertEquals("synced", app.snapshot().getJSONObject("cloud").getString("status"));
  }

  @Test public void crewJoinsAndChangesTravelBothWays() throws Exception {
    ownerSignsIn();
    String ownerId = app.snapshot().getJSONObject("currentUser").getString("id");
    // A second invite, for another email, is created here so its code can be reused at the end
    // with a different email.
    JSONObject invite = MpsInviteLink.parse((String) app.ok("createCloudInvite", "{role:'employee',email:'other@harbor.example'}"));
    Map<String, Map<String, ?>> ownerDevice = crewJoins();
    JSONObject self = app.snapshot().getJSONObject("currentUser");
    assertEquals("Sam Ortiz", self.getString("name"));
    assertEquals("employee", self.getString("role"));
    // On the crew device, logging in as the owner with the owner's PIN answers false rather than
    // being refused.
    assertEquals(false, app.ok("login", "{userId:'" + ownerId + "',pin:'2468'}"));
    app.ok("clockIn", "{note:'Unloading lumber'}");
    app.ok("addMessage", "{channel:'crew',body:'On site'}");
    // The crew device pushes its time entry and message before it is put away. The owner device
    // then sees them only after its own sync.
    app.ok("syncNow", "{}");
    Map<String, Map<String, ?>> crewDevice = switchTo(ownerDevice);
    app.ok("syncNow", "{}");
    assertNotNull(app.find("messages", "body", "On site"));
    assertEquals(self.getString("id"), app.snapshot().getJSONArray("timeEntries").getJSONObject(0).getString("userId"));
    String task = ((JSONObject) app.ok("createTask", new JSONObject().put("title", "Frame the shed")
        .put("assignedIds", new JSONArray().put(self.getString("id"))).toString())).getString("id");
    String doomed = app.snapshot().getJSONArray("tasks").getJSONObject(0).getString("id");
    // An existing task is deleted, so a deletion has to reach the crew device along with the new
    // task.
    app.ok("deleteTask", "{id:'" + doomed + "'}");
    app.ok("syncNow", "{}");
    ownerDevice = switchTo(crewDevice);
    app.ok("syncNow", "{}");
    assertNotNull(app.find("tasks", "id", task));
    // The deleted task is checked in the store, not the snapshot, because the employee's role
    // filter could hide it from the snapshot anyway.
    assertNull(app.store().task(doomed));
    // A local edit still in the outbox survives a snapshot that lacks it, and PINs survive syncs.
    backend.holdAnswers();
    // Calling bridge.run directly skips the harness's wait for the sync this edit starts, so the
    // edit is still in the outbox at the next line.
    app.bridge.run("setTaskStatus", "{id:'" + task + "',status:'in_progress'}");
    // The server snapshot still has the old status. The edit survives only if applying a snapshot
    // respects pending outbox entries.
    app.store().applyCloudSnapshot(backend.adminSnapshot(app.store().cloudCompanyId()));
    assertEquals("in_progress", app.find("tasks", "id", task).getString("status"));
    backend.releaseAnswers();
    app.ok("logout", "{}");
    // The PIN set when joining still opens the crew account after several syncs and a logout.
    assertEquals(true, app.ok("login", "{userId:'" + self.getString("id") + "',pin:'1357'}"));
    // A link whose email was changed is refused.
    app.putAway();
    app = AppHarness.resume(app.activity, emptyDevice());
    app.ok("stageCloudConfig", "{url:'" + backend.url() + "',key:'" + KEY + "'}");
    // The earlier invite's real code paired with a different email gives a link whose email does
    // not match the invitation on the server.
    String forged = MpsInviteLink.create(invite.getString("inviteCode"), "mallory@harbor.example");
    assertEquals("This invitation is for another email address.", app.refused("acceptCloudInvite",
        new JSONObject().put("link", forged).put("name", "Mallory").put("password", PASSWORD).toString()));
  }

  @Test public void aRefusedLinkDoesNotBarItsEmail() throws Exception {
    ownerSignsIn();
    String link = (String) app.ok("createCloudInvite", "{role:'employee',email:'" + CREW + "'}");
    String code = MpsInviteLink.parse(link).getString("inviteCode");
    // Replacing the first character with 'a', or with 'b' when it already is 'a', always gives a
    // different code of the same length. For example, a code starting "a3" becomes "b3".
    String mistyped = MpsInviteLink.create((code.charAt(0) == 'a' ? "b" : "a") + code.substring(1), CREW);
    app.putAway();
    app = AppHarness.resume(app.activity, emptyDevice());
    app.ok("stageCloudConfig", "{url:'" + backend.url() + "',key:'" + KEY + "'}");
    // Neither the mistyped code nor the wrong password may use up the invitation or bar the email,
    // so the correct attempt below still succeeds.
    assertEquals("This invitation is not valid or was already used.", app.refused("acceptCloudInvite",
        new JSONObject().put("link", mistyped).put("name", "Sam Ortiz").put("password", PASSWORD).toString()));
    assertEquals("Invalid login credentials", app.refused("acceptCloudInvite",
        new JSONObject().put("link", link).put("name", "Sam Ortiz").put("password", "wrong-pass").toString()));
    app.ok("acceptCloudInvite", new JSONObject().put("link", link).put("name", "Sam Ortiz").put("password", PASSWORD).toString());
    app.ok("setLocalPin", "{pin:'1357'}");
    assertEquals("Sam Ortiz", app.snapshot().getJSONObject("currentUser").getString("name"));
  }

  @Test public void darkModeStaysOnEachDevice() throws Exception {
    ownerSignsIn();
    // Dark mode is turned off and synced on the owner device.
    app.ok("setDarkMode", "{enabled:false}");
    app.ok("syncNow", "{}");
    assertFalse(app.snapshot().getJSONObject("settings").getBoolean("darkMode"));
    crewJoins();
    // The crew device that joins afterwards still reports dark mode on, so the setting is not
    // carried through the cloud.
    assertTrue(app.snapshot().getJSONObject("settings").getBoolean("darkMode"));
  }

  @Test public void pendingMissedShiftCorrectionSurvivesASnapshotThatLacksIt() throws Exception {
    ownerSignsIn();
    String entry = ((JSONObject) app.ok("clockIn", "{note:'Walkthrough'}")).getString("id");
    app.ok("syncNow", "{}");
    // The corrected end is eight hours after the open entry's start: 8 × 3,600,000 ms = 28,800,000
    // ms.
    long end = app.store().activeEntry(app.store().cloudMemberId()).getLong("start") + 8 * 3_600_000L;
    backend.holdAnswers();
    // Run without waiting and while answers are held, so the correction is still pending when the
    // server snapshot, which lacks it, is applied.
    app.bridge.run("closeMissedShift", new JSONObject().put("id", entry).put("end", end).put("reason", "Left at 5").toString());
    app.store().applyCloudSnapshot(backend.adminSnapshot(app.store().cloudCompanyId()));
    assertEquals(end, app.find("timeEntries", "id", entry).getLong("end"));
    // The closed entry keeps its corrected end and no longer appears among shifts, even after the
    // older server state was applied.
    assertNull(app.find("shifts", "id", entry));
    backend.releaseAnswers();
  }

  @Test public void failedPushIsRetried() throws Exception {
    ownerSignsIn();
    // A URL on port 1 of localhost gives a config that passes the HTTPS check but cannot be
    // reached, so every push fails.
    app.ok("saveCloudConfig", "{url:'https://localhost:1',key:'" + KEY + "'}");
    app.ok("addMessage", "{channel:'office',body:'Payroll Friday'}");
    assertEquals("retrying", app.snapshot().getJSONObject("cloud").getString("status"));
    // The first failed push leaves the message queued with one attempt counted, and the status
    // reads retrying.
    assertEquals(1, app.store().outbox().getJSONObject(0).getInt("attempts"));
    // A manual sync is refused while the backend is unreachable.
    app.refused("syncNow", "{}");
    // Saving the working config again flushes the outbox without a separate syncNow: nothing is
    // pending and the message row exists on the server.
    app.ok("saveCloudConfig", "{url:'" + backend.url() + "',key:'" + KEY + "'}");
    assertEquals(0, app.snapshot().getJSONObject("cloud").getInt("pending"));
    assertNotNull(backend.adminRow("messages", app.find("messages", "body", "Payroll Friday").getString("id")));
  }

  @Test public void photosAndAvatarsTravelAsSignedUrls() throws Exception {
    ownerSignsIn();
    String project = app.snapshot().getJSONArray("jobs").getJSONObject(0).getString("id");
    PhotoTest.takePicture(app, "{target:'project',id:'" + project + "',caption:'Footings'}");
    PhotoTest.takePicture(app, "{target:'avatar'}");
    app.ok("syncNow", "{}");
    String photo = app.find("photos", "caption", "Footings").getString("id");
    String ownerId = app.snapshot().getJSONObject("currentUser").getString("id");
    crewJoins();
    JSONObject received = app.store().photo(photo);
    // A photo received from the cloud holds a signed storage URL rather than a local file path.
    // Fetching it returns the same seven bytes the camera wrote on the owner device.
    assertTrue(received.getString("path").startsWith(backend.url() + "/storage/v1/object/sign/media/"));
    try (InputStream picture = new URL(received.getString("path")).openStream()) {
      assertEquals(7, picture.readAllBytes().length);
    }
    // The owner's avatar likewise arrives as a signed URL under avatars, named by the owner's id,
    // with a token query.
    assertTrue(app.store().user(ownerId).getString("avatarPath").contains("/avatars/" + ownerId + ".jpg?token="));
  }

  @Test public void privateChats() throws Exception {
    ownerSignsIn();
    String company = app.snapshot().getJSONObject("cloud").getString("companyId");
    String ownerId = app.snapshot().getJSONObject("currentUser").getString("id");
    crewJoins();
    String crewId = app.snapshot().getJSONObject("currentUser").getString("id");
    String chat = backend.adminCreateChat(company, "Sam and Dana", ownerId, ownerId, crewId);
    // Posting CHAT_WINDOW + 5 messages means a normal sync brings only CHAT_WINDOW of them,
    // leaving five for loadChatHistory to fetch.
    for (int i = 1; i <= BackendStandIn.CHAT_WINDOW + 5; i++) backend.adminPostChatMessage(chat, ownerId, "Note " + i);
    app.ok("syncNow", "{}");
    assertEquals(chat, app.snapshot().getJSONArray("chats").getJSONObject(0).getString("id"));
    assertEquals(BackendStandIn.CHAT_WINDOW, app.snapshot().getJSONArray("chatMessages").length());
    app.ok("loadChatHistory", "{chatId:'" + chat + "'}");
    assertEquals(BackendStandIn.CHAT_WINDOW + 5, app.snapshot().getJSONArray("chatMessages").length());
    String sent = ((JSONObject) app.ok("addChatMessage", "{chatId:'" + chat + "',body:'Running late'}")).getString("id");
    app.ok("syncNow", "{}");
    // The sent message's sequence number on the server follows the CHAT_WINDOW + 5 admin posts,
    // for example 25 + 6 = 31 if the window were 25.
    assertEquals(BackendStandIn.CHAT_WINDOW + 6, backend.adminRow("chat_messages", sent).getInt("message_seq"));
    // A message to a chat the member has left is refused and not retried.
    backend.adminLeaveChat(chat, crewId);
    // Adding locally still succeeds after leaving the chat; the refusal only happens when the
    // message is pushed.
    String refused = ((JSONObject) app.ok("addChatMessage", "{chatId:'" + chat + "',body:'Anyone there?'}")).getString("id");
    app.ok("syncNow", "{}");
    assertNull(backend.adminRow("chat_messages", refused));
    // The empty outbox shows the refused push was dropped, not queued for retry, and the left chat
    // disappears from the list.
    assertEquals(0, app.store().outbox().length());
    assertEquals(0, app.snapshot().getJSONArray("chats").length());
    // Cloud sign-out clears authentication, deletes the stored session and leaves no current user.
    app.ok("cloudSignOut", "{}");
    assertFalse(app.snapshot().getJSONObject("cloud").getBoolean("authenticated"));
    assertNull(new SecureSessionStore(app.activity).load());
    assertTrue(app.snapshot().isNull("currentUser"));
  }
}
