/*
 * Handles push-token changes and incoming push messages. A new token is registered through a
 * short-lived CloudSyncManager. Each message is shown as a notification and, when cloud sync is
 * enabled and signed in, schedules an immediate sync job.
 */
package com.ixdaza.mpscrew;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives Firebase push messages and token changes. */
public final class MpsMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) {
    CloudSyncManager cloud = new CloudSyncManager(getApplicationContext(), new AppStore(getApplicationContext()), null);
    cloud.registerPushTokenAsync(token);
    // close() lets the queued registration finish before the executor stops.
    cloud.close();
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    RemoteMessage.Notification notification = message.getNotification();
    // Messages with a notification part take title and body from it. Data-only messages fall back
    // to the data map's title and body entries.
    String title = notification == null ? message.getData().get("title") : notification.getTitle();
    String body = notification == null ? message.getData().get("body") : notification.getBody();
    NotificationHelper.showPush(getApplicationContext(), title, body, message.getData().get("kind"));
    AppStore store = new AppStore(getApplicationContext());
    if (store.cloudEnabled() && store.cloudAuthenticated()) MpsSyncJobService.scheduleImmediate(getApplicationContext());
  }
}
