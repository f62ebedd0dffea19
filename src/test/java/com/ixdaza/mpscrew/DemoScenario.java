package com.ixdaza.mpscrew;

import org.json.JSONObject;
import org.junit.Before;

/** Opens the app on the seeded demo: an owner, a manager and an employee, PIN 0000. */
abstract class DemoScenario {
  AppHarness app;
  String owner, manager, employee;

  @Before public void seed() throws Exception {
    app = new AppHarness();
    JSONObject ids = app.seedDemo();
    owner = ids.getString("owner");
    manager = ids.getString("manager");
    employee = ids.getString("employee");
  }
}
