package com.ixdaza.mpscrew;

import com.ixdaza.mpscrew.stubs.BackendStandIn;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** Starts the backend stand-in with an owner account and brings devices to the cloud through the bridge. */
abstract class CloudScenario {
  static final String KEY = "sb_publishable_test_key_0123456789";
  static final String OWNER = "dana@harbor.example", CREW = "sam@harbor.example", PASSWORD = "harbor-pass-1";
  BackendStandIn backend;
  AppHarness app;

  @Before public void startBackend() throws Exception {
    backend = BackendStandIn.start(0, KEY);
    backend.adminCreateAccount(OWNER, PASSWORD);
    app = new AppHarness();
  }

  @After public void stopBackend() { backend.stop(); }

  /** The owner sets up locally, connects and signs in. */
  void ownerSignsIn() throws Exception {
    app.ok("setupOwner", "{companyName:'Harbor Point Homes',ownerName:'Dana Reyes',ownerEmail:'" + OWNER + "',pin:'2468'}");
    app.ok("saveCloudConfig", "{url:'" + backend.url() + "',key:'" + KEY + "'}");
    app.ok("cloudSignIn", "{email:'" + OWNER + "',password:'" + PASSWORD + "'}");
  }

  /** A crew member joins on a second, empty device; the owner's device is put away. */
  Map<String, Map<String, ?>> crewJoins() throws Exception {
    String link = (String) app.ok("createCloudInvite", "{role:'employee',email:'" + CREW + "'}");
    Map<String, Map<String, ?>> ownerDevice = app.putAway();
    app = AppHarness.resume(app.activity, emptyDevice());
    app.ok("stageCloudConfig", "{url:'" + backend.url() + "',key:'" + KEY + "'}");
    app.ok("acceptCloudInvite", new JSONObject().put("link", link).put("name", "Sam Ortiz").put("password", PASSWORD).toString());
    app.ok("setLocalPin", "{pin:'1357'}");
    return ownerDevice;
  }

  static Map<String, Map<String, ?>> emptyDevice() {
    return Map.of("mps_crew_v9", Map.of(), "mps_cloud_session_v1", Map.of());
  }

  Map<String, Map<String, ?>> switchTo(Map<String, Map<String, ?>> device) throws Exception {
    Map<String, Map<String, ?>> left = app.putAway();
    app = AppHarness.resume(app.activity, device);
    return left;
  }

}
