/*
 * Stand-in for a delivered push message (see FirebaseApp), read from its Bundle as FCM lays it
 * out: "gcm.notification.title" and "gcm.notification.body" for the notification, the rest data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      if (!key.startsWith("gcm.") && !key.startsWith("google.") && bundle.get(key) instanceof String)
        data.put(key, bundle.getString(key));
    }
    return data;
  }

  public Notification getNotification() {
    if (!bundle.containsKey("gcm.notification.title") && !bundle.containsKey("gcm.notification.body")) return null;
    return new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
  }

  public static final class Notification {
    private final String title, body;

    private Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() { return title; }
    public String getBody() { return body; }
  }
}
