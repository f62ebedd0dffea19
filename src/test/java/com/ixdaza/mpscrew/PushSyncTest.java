/*
 * Exercises push setup, incoming push messages and background sync through the Android entry
 * points, with the app signed in against the backend from CloudScenario. Helpers read the push
 * status from the stored cloud settings, list pending JobScheduler jobs and posted notifications,
 * and run MpsSyncJobService as the scheduler would. Sync work finishes off the test thread, so
 * checks wait with await, which idles the main looper and polls until a condition holds. Tests
 * cancel all pending jobs before an action when they need to see which jobs that action schedules.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Push, notifications and background sync through the entry points that Android calls. */
@RunWith(RobolectricTestRunner.class)
public class PushSyncTest extends CloudScenario {
  /**
   * Firebase settings in the relaxed JSON form the bridge accepts. The token check further down
   * expects senderId followed by a colon as the token's prefix.
   */
  static final String FIREBASE = "{projectId:'harbor-crew',appId:'1:42:android:ab',apiKey:'AIzaHarborKey',senderId:'42'}";

  /**
   * Polls up to 600 times, idling the main looper and sleeping 50 ms between tries, so it waits
   * about 30 seconds at most. The final assert fails the test if the condition never held.
   */
  static void await(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  Context context() { return app.activity.getApplicationContext(); }

  String pushStatus() {
    // Wraps the checked JSON exception, so the helper can be called inside a BooleanSupplier
    // lambda given to await.
    try { return app.store().cloud().getString("pushStatus"); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  JobScheduler scheduler() { return (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE); }

  List<JobInfo> jobs() { return scheduler().getAllPendingJobs(); }

  List<Notification> notifications() {
    // Returns what Robolectric's notification manager shadow has recorded as posted.
    return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  /** Runs MpsSyncJobService as JobScheduler would and returns whether it asked for a retry. */
  boolean runSyncJob() throws Exception {
    // The service is created and bound as the system would do it. onStartJob gets null parameters
    // and must return true, meaning work goes on after it returns. The helper then waits for the
    // job to finish and reports whether it asked to be rescheduled.
    ServiceController<MpsSyncJobService> controller = Robolectric.buildService(MpsSyncJobService.class).create().bind();
    assertTrue(controller.get().onStartJob(null));
    await(() -> shadowOf(controller.get()).getIsJobFinished());
    return shadowOf(controller.get()).getIsRescheduleNeeded();
  }

  @Test public void pushIsNotConfiguredWithoutFirebaseSettings() throws Exception {
    ownerSignsIn();
    assertEquals("not_configured", pushStatus());
    // Without Firebase settings, sign-in still leaves a periodic job with id 61001 pending.
    assertTrue(jobs().stream().anyMatch(job -> job.getId() == 61001 && job.isPeriodic()));
  }

  @Test public void thePageSyncsItsOwnChangesAndWhenItComesToTheFront() throws Exception {
    ownerSignsIn();
    // With pending jobs cleared, the asserts show that a change made by the open page reaches the
    // backend directly: no job is scheduled and nothing is left pending.
    scheduler().cancelAll();
    app.ok("addMessage", "{channel:'crew',body:'Gate code 4411'}");
    assertTrue(jobs().isEmpty());
    assertNotNull(backend.adminRow("messages", app.find("messages", "body", "Gate code 4411").getString("id")));
    assertEquals(0, app.snapshot().getJSONObject("cloud").getInt("pending"));
    // What a background job brings shows once the page comes to the front.
    backend.adminNotify(app.store().cloudCompanyId(), app.store().cloudMemberId(), "Shift moved", "Tomorrow starts at 7:00");
    // The server notice reaches the page's data after the sync job runs without asking for a retry
    // and the activity goes through pause and resume.
    assertFalse(runSyncJob());
    app.controller.pause().resume();
    app.settle();
    assertNotNull(app.find("notifications", "title", "Shift moved"));
    // A change during a slow sync is stored at once, queued alone, and sent by the reopened page.
    backend.holdAnswers();
    app.bridge.run("addMessage", "{channel:'crew',body:'Footings inspection moved to 2 pm'}");
    assertEquals(1, new AppStore(context()).outbox().length());
    backend.releaseAnswers();
    // After the answers are released, resuming on the same activity with the put-away state sends
    // the queued message and empties the outbox.
    app = AppHarness.resume(app.activity, app.putAway());
    String sent = app.find("messages", "body", "Footings inspection moved to 2 pm").getString("id");
    assertNotNull(backend.adminRow("messages", sent));
    assertEquals(0, new AppStore(context()).outbox().length());
  }

  @Test public void deviceTokenIsRegisteredAndRenewed() throws Exception {
    ownerSignsIn();
    // The owner makes an invite link. The app then resumes on emptyDevice() so the crew member can
    // accept the link on that device.
    String link = (String) app.ok("createCloudInvite", "{role:'employee',email:'" + CREW + "'}");
    app.putAway();
    app = AppHarness.resume(app.activity, emptyDevice());
    // The cloud config, including the Firebase settings, is staged before the invite is accepted.
    app.ok("stageCloudConfig", "{url:'" + backend.url() + "',key:'" + KEY + "',firebase:" + FIREBASE + "}");
    app.ok("acceptCloudInvite", new JSONObject().put("link", link).put("name", "Sam Ortiz").put("password", PASSWORD).toString());
    // Without the notification permission the status settles at phone_notifications_blocked, yet a
    // device row with a token still exists on the backend.
    await(() -> "phone_notifications_blocked".equals(pushStatus()));
    String deviceId = app.store().cloudDeviceId();
    String token = backend.adminDevice(deviceId).getString("token");
    assertTrue(token.startsWith("42:"));
    // After the permission is granted, a new token delivered through the messaging service
    // replaces the stored token and moves the status to device_registered.
    shadowOf((Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Robolectric.buildService(MpsMessagingService.class).create().get().onNewToken("42:renewed-token");
    await(() -> "device_registered".equals(new AppStore(context()).cloud().optString("pushStatus")));
    assertEquals("42:renewed-token", backend.adminDevice(deviceId).getString("token"));
  }

  @Test public void pushMessageIsShownAndAsksForSync() throws Exception {
    shadowOf((Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ownerSignsIn();
    // The gcm.notification keys carry the shown title and text. The kind extra picks the channel:
    // message goes to the messages channel and schedule to the work channel.
    Bundle bundle = new Bundle();
    bundle.putString("gcm.notification.title", "Dana Reyes");
    bundle.putString("gcm.notification.body", "Crew meeting moved");
    bundle.putString("kind", "message");
    // Jobs are cleared first, so the 61002 check proves the incoming message asked for a sync job.
    scheduler().cancelAll();
    Robolectric.buildService(MpsMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    Notification shown = notifications().get(0);
    assertEquals(NotificationHelper.CHANNEL_MESSAGES, shown.getChannelId());
    assertEquals("Crew meeting moved", shown.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(jobs().stream().anyMatch(job -> job.getId() == 61002));
    // Tapping the notification opens MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    bundle.putString("kind", "schedule");
    Robolectric.buildService(MpsMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    assertTrue(notifications().stream().anyMatch(item -> NotificationHelper.CHANNEL_WORK.equals(item.getChannelId())));
  }

  @Test public void backgroundSyncShowsNewestIncomingMessages() throws Exception {
    shadowOf((Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ownerSignsIn();
    // The company and owner ids are read before crewJoins. The member id read after crewJoins is
    // used as the crew id.
    String company = app.store().cloudCompanyId(), owner = app.store().cloudMemberId();
    crewJoins();
    String crew = app.store().cloudMemberId();
    NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    assertTrue(manager.getNotificationChannel(NotificationHelper.CHANNEL_MESSAGES) != null
        && manager.getNotificationChannel(NotificationHelper.CHANNEL_WORK) != null);
    String chat = backend.adminCreateChat(company, "Dana and Sam", owner, owner, crew);
    // syncNow runs before the four messages are posted, so those four are new to the background
    // job.
    app.ok("syncNow", "{}");
    for (int i = 1; i <= 4; i++) backend.adminPostChatMessage(chat, owner, "Update " + i);
    assertFalse(runSyncJob());
    // Four new messages give three notifications, holding the newest three, each with the same
    // private-chat title.
    assertEquals(3, notifications().size());
    Set<String> texts = new HashSet<>();
    for (Notification shown : notifications()) {
      assertEquals("Dana Reyes · Private chat", shown.extras.getString(Notification.EXTRA_TITLE));
      texts.add(shown.extras.getString(Notification.EXTRA_TEXT));
    }
    assertEquals(new HashSet<>(Arrays.asList("Update 2", "Update 3", "Update 4")), texts);
    // A server notification comes in as a work update.
    backend.adminNotify(company, crew, "Shift moved", "Tomorrow starts at 7:00");
    assertFalse(runSyncJob());
    assertTrue(notifications().stream().anyMatch(shown -> NotificationHelper.CHANNEL_WORK.equals(shown.getChannelId())
        && "Shift moved".equals(shown.extras.getString(Notification.EXTRA_TITLE))));
    // With notifications turned off, the next sync shows nothing.
    app.ok("setNotificationsEnabled", "{enabled:false}");
    app.ok("syncNow", "{}");
    backend.adminPostChatMessage(chat, owner, "Update 5");
    assertFalse(runSyncJob());
    assertEquals(4, notifications().size());
  }

  @Test public void syncJobRetriesAfterFailureAndIdlesWhileCloudIsOff() throws Exception {
    // Before any sign-in, the job finishes without asking for a retry and the cloud status stays
    // local.
    assertFalse(runSyncJob());
    assertEquals("local", new AppStore(context()).cloud().getString("status"));
    ownerSignsIn();
    app.ok("addMessage", "{channel:'crew',body:'Sent in the background'}");
    assertFalse(runSyncJob());
    assertEquals(0, new AppStore(context()).outbox().length());
    // With the backend stopped, the queued message cannot be sent, so the job asks to be
    // rescheduled.
    backend.stop();
    app.ok("addMessage", "{channel:'crew',body:'Waiting for the network'}");
    assertTrue(runSyncJob());
  }
}
