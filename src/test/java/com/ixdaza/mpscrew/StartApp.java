package com.ixdaza.mpscrew;

import static org.robolectric.Shadows.shadowOf;

import com.ixdaza.mpscrew.stubs.BackendStandIn;

import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the company backend stand-in, makes the owner account
 * given as start.email / start.password in it, opens MainActivity under Robolectric, runs the
 * bridge actions given as start.actions ($URL and $KEY stand for the stand-in's) and prints the
 * page and the bridge's snapshot.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() throws Exception {
    String key = "sb_publishable_" + UUID.randomUUID().toString().replace("-", "");
    BackendStandIn backend = BackendStandIn.start(Integer.getInteger("start.port", 0), key);
    try {
      System.out.println("Company backend stand-in: " + backend.url() + "  publishable key: " + key);
      String email = System.getProperty("start.email", "");
      if (!email.isEmpty()) {
        backend.adminCreateAccount(email, System.getProperty("start.password", ""));
        System.out.println("Owner account: " + email);
      }
      AppHarness app = new AppHarness();
      System.out.println("Page: " + shadowOf(app.webView).getLastLoadedUrl());
      JSONArray actions = new JSONArray(System.getProperty("start.actions", "[]")
          .replace("$URL", backend.url()).replace("$KEY", key));
      for (int i = 0; i < actions.length(); i++) {
        JSONArray step = actions.getJSONArray(i);
        String payload = step.length() > 1 ? step.get(1).toString() : "{}";
        System.out.println("> " + step.getString(0) + " " + payload);
        System.out.println(app.call(step.getString(0), payload));
      }
      System.out.println("Snapshot: " + app.snapshot().toString(2));
    } finally {
      backend.stop();
    }
  }
}
