package com.ixdaza.mpscrew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdaza.mpscrew.stubs.AndroidKeyStoreStandIn;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher would and drives its page bridge. */
final class AppHarness {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  final MainActivity.Bridge bridge;

  /** The preferences that make up one device's data. */
  private static final String[] DEVICE_PREFERENCES = {"mps_crew_v9", "mps_cloud_session_v1"};

  AppHarness() throws Exception {
    this(true);
  }

  private AppHarness(boolean newDevice) throws Exception {
    if (newDevice) AndroidKeyStoreStandIn.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android");
    settle();
  }

  /** The bridge's answer, once the page's sync that followed has run: {"ok":true,"result":...} or {"ok":false,"error":...}. */
  JSONObject call(String action, String payload) throws Exception {
    JSONObject answer = new JSONObject(bridge.run(action, payload));
    settle();
    return answer;
  }

  /** Waits for the page's background syncs: the activity's CloudSyncManager runs them on one executor. */
  void settle() throws Exception {
    executor().submit(() -> {}).get(60, TimeUnit.SECONDS);
  }

  private ExecutorService executor() throws Exception {
    Field cloudField = MainActivity.class.getDeclaredField("cloudSync");
    cloudField.setAccessible(true);
    Field executorField = CloudSyncManager.class.getDeclaredField("executor");
    executorField.setAccessible(true);
    return (ExecutorService) executorField.get(cloudField.get(activity));
  }

  /** Runs an action that must succeed and returns its result. */
  Object ok(String action, String payload) throws Exception {
    JSONObject answer = call(action, payload);
    assertTrue(action + ": " + answer, answer.optBoolean("ok"));
    return answer.opt("result");
  }

  /** Runs an action that must be refused and returns the error message. */
  String refused(String action, String payload) throws Exception {
    JSONObject answer = call(action, payload);
    assertTrue(action + " should be refused: " + answer, !answer.optBoolean("ok"));
    return answer.getString("error");
  }

  JSONObject snapshot() throws Exception { return new JSONObject(bridge.snapshot()); }

  /**
   * Closes the app and takes this device's stored data off the shared test context, so that a
   * second device can start empty; resume gives it back.
   */
  Map<String, Map<String, ?>> putAway() throws Exception {
    ExecutorService executor = executor();
    controller.pause().stop().destroy();
    executor.awaitTermination(20, TimeUnit.SECONDS);
    Map<String, Map<String, ?>> saved = new HashMap<>();
    for (String name : DEVICE_PREFERENCES) {
      SharedPreferences preferences = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
      saved.put(name, new HashMap<>(preferences.getAll()));
      preferences.edit().clear().commit();
    }
    return saved;
  }

  /** Gives a device its stored data back and opens the app on it. */
  static AppHarness resume(Context context, Map<String, Map<String, ?>> saved) throws Exception {
    for (String name : DEVICE_PREFERENCES) {
      SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
      for (Map.Entry<String, ?> entry : saved.get(name).entrySet()) editor.putString(entry.getKey(), (String) entry.getValue());
      editor.commit();
    }
    return new AppHarness(false);
  }

  /** The first item of a snapshot list whose field has the value, or null. */
  JSONObject find(String list, String field, Object value) throws Exception {
    JSONArray items = snapshot().getJSONArray(list);
    for (int i = 0; i < items.length(); i++) {
      if (String.valueOf(value).equals(String.valueOf(items.getJSONObject(i).opt(field)))) return items.getJSONObject(i);
    }
    return null;
  }

  /** Seeds the demo (owner, manager and employee, PIN 0000) and returns the ids by role. */
  JSONObject seedDemo() throws Exception {
    ok("seedDemo", "{}");
    JSONObject ids = new JSONObject();
    JSONArray users = snapshot().getJSONArray("users");
    for (int i = 0; i < users.length(); i++) ids.put(users.getJSONObject(i).getString("role"), users.getJSONObject(i).getString("id"));
    return ids;
  }

  /** The activity's own store, for setting up what only time or another device would. */
  AppStore store() throws Exception {
    Field field = MainActivity.class.getDeclaredField("store");
    field.setAccessible(true);
    return (AppStore) field.get(activity);
  }

  void login(String userId) throws Exception {
    assertTrue((Boolean) ok("login", new JSONObject().put("userId", userId).put("pin", "0000").toString()));
  }
}
