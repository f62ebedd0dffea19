/*
 * Posts local notifications on two channels: messages at high importance and work updates at
 * default importance. showMessages and showPush choose the channel, title and notification id,
 * then call show, which creates the channels if needed and posts a notification that opens
 * MainActivity. allowed gates every post on the notification permission required from API 33.
 * registrationStatus checks that permission, the app-wide setting and both channels to report
 * what, if anything, blocks delivery.
 */
package com.ixdaza.mpscrew;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows local notifications for messages and work updates. */
public final class NotificationHelper {
  public static final String CHANNEL_MESSAGES = "mps_messages";
  public static final String CHANNEL_WORK = "mps_work_updates";

  private NotificationHelper() {}

  public static void createChannels(Context context) {
    // Channels exist only from API 26. show calls this before every post, so the same two ids are
    // registered again each time.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES, "Daily Operations messages",
        NotificationManager.IMPORTANCE_HIGH);
    messages.setDescription("Crew, management, individual and team messages");
    NotificationChannel work = new NotificationChannel(CHANNEL_WORK, "Daily Operations work updates",
        NotificationManager.IMPORTANCE_DEFAULT);
    work.setDescription("Project, schedule, timecard, and approval updates");
    manager.createNotificationChannel(messages);
    manager.createNotificationChannel(work);
  }

  public static void showMessages(Context context, AppStore store, JSONArray messages) {
    // Nothing is posted when the list is empty, the permission is missing, or the current user
    // turned notifications off. A missing flag, or no current user at all, counts as enabled.
    if (messages == null || messages.length() == 0 || !allowed(context)) return;
    JSONObject self = store.currentUser();
    if (self != null && !self.optBoolean("notificationsEnabled", true)) return;
    // Only the newest three messages are shown.
    int start = Math.max(0, messages.length() - 3);
    for (int index = start; index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index);
      if (message == null) continue;
      // The notification id is derived from the message id, so reposting the same message replaces
      // its notification instead of adding another.
      if ("work".equals(message.optString("notificationType"))) {
        show(context, CHANNEL_WORK, message.optString("title", "Work update"),
            message.optString("body"), message.optString("id").hashCode());
      } else {
        JSONObject sender = store.user(message.optString("senderId", ""));
        String title = sender == null ? "Daily Operations" : sender.optString("name", "Daily Operations");
        // A channel of "office" maps to "Management message" and "private" to "Private chat"; any
        // other value becomes "Crew message". The title then reads "<sender name> · <scope>".
        String scope = "office".equals(message.optString("channel")) ? "Management message"
            : "private".equals(message.optString("channel")) ? "Private chat" : "Crew message";
        show(context, CHANNEL_MESSAGES, title + " · " + scope,
            message.optString("body", "New message"), message.optString("id", "").hashCode());
      }
    }
  }

  /**
   * Only kind "message" uses the messages channel; any other kind, including null, goes to work
   * updates. The current time is mixed into the id, so two pushes with identical text still appear
   * as separate notifications.
   */
  public static void showPush(Context context, String title, String body, String kind) {
    if (!allowed(context)) return;
    show(context, "message".equals(kind) ? CHANNEL_MESSAGES : CHANNEL_WORK,
        title == null || title.isEmpty() ? "Daily Operations" : title,
        body == null ? "" : body, (title + "|" + body + "|" + System.currentTimeMillis()).hashCode());
  }

  private static void show(Context context, String channel, String title, String body, int id) {
    createChannels(context);
    Intent intent = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Every notification uses the same request code and intent, so they all share one
    // PendingIntent, which FLAG_UPDATE_CURRENT refreshes on each post.
    PendingIntent pending = PendingIntent.getActivity(context, 1401, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel)
        : new Notification.Builder(context);
    builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pending)
        .setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE);
    // Below API 26 there are no channels, so the builder's priority does the job that channel
    // importance does on newer versions.
    if (Build.VERSION.SDK_INT < 26) builder.setPriority(Notification.PRIORITY_HIGH);
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.notify(id, builder.build());
  }

  /** Reports whether notifications can be shown, or which setting blocks them. */
  public static String registrationStatus(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // If the NotificationManager is unavailable, the app-wide enabled check is skipped and only
    // the permission decides this branch.
    if (!allowed(context) || (manager != null && !manager.areNotificationsEnabled())) {
      return "phone_notifications_blocked";
    }
    if (Build.VERSION.SDK_INT >= 26 && manager != null) {
      NotificationChannel messages = manager.getNotificationChannel(CHANNEL_MESSAGES);
      NotificationChannel work = manager.getNotificationChannel(CHANNEL_WORK);
      // A channel that has not been created yet (null) does not count as blocked; either channel
      // set to IMPORTANCE_NONE does.
      if ((messages != null && messages.getImportance() == NotificationManager.IMPORTANCE_NONE)
          || (work != null && work.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
        return "notification_channel_blocked";
      }
    }
    return "device_registered";
  }

  private static boolean allowed(Context context) {
    // Below API 33 there is no runtime notification permission, so this returns true.
    return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }
}
