/*
 * Stand-in for Firebase Cloud Messaging's token source (see FirebaseApp). The token is made once
 * per install and kept in the app's preferences; it needs an initialized default app.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
  private final FirebaseApp app;

  private FirebaseMessaging(FirebaseApp app) { this.app = app; }

  public static FirebaseMessaging getInstance() { return new FirebaseMessaging(FirebaseApp.getInstance()); }

  public Task<String> getToken() {
    SharedPreferences preferences = app.getApplicationContext()
        .getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
    String token = preferences.getString("token", "");
    if (token.isEmpty()) {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      StringBuilder builder = new StringBuilder(app.getOptions().getGcmSenderId()).append(':');
      for (byte value : bytes) builder.append(String.format("%02x", value));
      token = builder.toString();
      preferences.edit().putString("token", token).commit();
    }
    return new Task<>(token, null);
  }
}
