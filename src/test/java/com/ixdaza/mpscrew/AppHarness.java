package com.ixdaza.mpscrew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdaza.mpscrew.stubs.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher would and drives its page bridge. */
final class AppHarness {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  final MainActivity.Bridge bridge;

  AppHarness() {
    AndroidKeyStoreStandIn.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android");
  }

  /** The bridge's answer: {"ok":true,"result":...} or {"ok":false,"error":...}. */
  JSONObject call(String action, String payload) throws Exception {
    return new JSONObject(bridge.run(action, payload));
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
}
