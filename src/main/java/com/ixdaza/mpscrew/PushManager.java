/*
 * Sets up Firebase Cloud Messaging from settings held in AppStore and hands the device token to
 * CloudSyncManager, recording progress with setPushStatus. The status becomes not_configured when
 * any of the four settings is empty or setup throws, registering once Firebase is ready, and
 * retrying when the token request fails.
 */
package com.ixdaza.mpscrew;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Configures Firebase Cloud Messaging from the stored settings and registers the device token. */
public final class PushManager {
  private PushManager() {}

  public static void configureAndRegister(Context context, AppStore store, CloudSyncManager cloudSync) {
    try {
      JSONObject firebase = store.firebaseConfiguration();
      String projectId = firebase.optString("projectId", "");
      String appId = firebase.optString("appId", "");
      String apiKey = firebase.optString("apiKey", "");
      String senderId = firebase.optString("senderId", "");
      if (projectId.isEmpty() || appId.isEmpty() || apiKey.isEmpty() || senderId.isEmpty()) {
        store.setPushStatus("not_configured");
        return;
      }
      // getInstance throws IllegalStateException when no default app exists. Only then is the app
      // initialised from the stored options, so an existing app keeps its first configuration.
      try {
        FirebaseApp.getInstance();
      } catch (IllegalStateException missing) {
        FirebaseOptions options = new FirebaseOptions.Builder()
            .setProjectId(projectId).setApplicationId(appId).setApiKey(apiKey)
            .setGcmSenderId(senderId).build();
        FirebaseApp.initializeApp(context.getApplicationContext(), options);
      }
      store.setPushStatus("registering");
      // The listener runs later, after the token request completes. A non-empty token goes to
      // registerPushTokenAsync, and any failure or exception here is recorded as retrying.
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        try {
          if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
            cloudSync.registerPushTokenAsync(task.getResult());
          } else {
            store.setPushStatus("retrying");
          }
        } catch (Exception ignored) {
          try { store.setPushStatus("retrying"); } catch (Exception ignoredAgain) {}
        }
      });
    } catch (Exception ignored) {
      // The status write has its own try block, so an error while recording not_configured cannot
      // escape configureAndRegister.
      try { store.setPushStatus("not_configured"); } catch (Exception ignoredAgain) {}
    }
  }
}
