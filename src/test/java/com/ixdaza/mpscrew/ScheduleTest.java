/*
 * Checks shifts, availability and time off by calling bridge actions on a fresh AppHarness in each
 * test. Each harness is seeded through seedDemo, whose returned ids name the employee and the
 * manager. Tests switch members with login to reach rules that depend on role or ownership, and
 * compare refusals by their exact messages.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shifts, availability and time off through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
  @Test public void shifts() throws Exception {
    AppHarness app = new AppHarness();
    JSONObject ids = app.seedDemo();
    // The payload's start value is stored under startTime, as the check after the update shows.
    JSONObject shift = (JSONObject) app.ok("createShift", "{userId:'" + ids.getString("employee") + "',date:'2026-12-21',start:'07:00',end:'15:30',location:'Yard'}");
    String id = shift.getString("id");
    // The update moves the shift to the manager and changes its day and times.
    app.ok("updateShift", "{id:'" + id + "',userId:'" + ids.getString("manager") + "',date:'2026-12-22',start:'09:00',end:'17:00'}");
    JSONObject stored = app.find("shifts", "id", id);
    assertEquals(ids.getString("manager"), stored.getString("userId"));
    assertEquals("09:00", stored.getString("startTime"));
    app.ok("deleteShift", "{id:'" + id + "'}");
    assertNull(app.find("shifts", "id", id));
    app.login(ids.getString("employee"));
    // Signed in as the employee, creating a shift is refused for lack of management rights.
    assertEquals("Manager or owner access is required.", app.refused("createShift", "{userId:'" + ids.getString("employee") + "'}"));
  }

  @Test public void availabilityIsOnePerMemberAndDay() throws Exception {
    AppHarness app = new AppHarness();
    JSONObject ids = app.seedDemo();
    app.login(ids.getString("employee"));
    // The first save returns the entry's id. A second save for the same day without an id returns
    // that same id, so a member has one entry per date.
    String first = ((JSONObject) app.ok("setAvailability", "{date:'2026-12-24',status:'unavailable',notes:'Holiday'}")).getString("id");
    // Saving the same day again edits the one entry.
    String again = ((JSONObject) app.ok("setAvailability", "{date:'2026-12-24',status:'available',allDay:false,start:'08:00',end:'12:00'}")).getString("id");
    assertEquals(first, again);
    assertEquals(1, app.snapshot().getJSONArray("availability").length());
    String other = ((JSONObject) app.ok("setAvailability", "{date:'2026-12-25',status:'unavailable'}")).getString("id");
    // Moving a different entry onto a date that already has one is refused instead of merging the
    // two.
    assertEquals("Availability already exists on this date. Edit that entry instead.",
        app.refused("setAvailability", "{id:'" + other + "',date:'2026-12-24',status:'unavailable'}"));
    assertEquals("End time must be after start time.",
        app.refused("setAvailability", "{date:'2026-12-26',allDay:false,start:'12:00',end:'08:00'}"));
    // An employee cannot set availability for another member.
    assertEquals("You can manage only your own schedule entries.",
        app.refused("setAvailability", "{userId:'" + ids.getString("manager") + "',date:'2026-12-26'}"));
    app.ok("deleteAvailability", "{id:'" + other + "'}");
    assertNull(app.find("availability", "id", other));
  }

  @Test public void timeOffRequestUpdateReviewAndDelete() throws Exception {
    AppHarness app = new AppHarness();
    JSONObject ids = app.seedDemo();
    app.login(ids.getString("employee"));
    String id = ((JSONObject) app.ok("requestTimeOff", "{startDate:'2026-12-28',endDate:'2026-12-30',reason:'Family'}")).getString("id");
    // A range whose end comes before its start is refused.
    assertEquals("End date must be on or after start date.", app.refused("requestTimeOff", "{startDate:'2026-12-30',endDate:'2026-12-28'}"));
    app.login(ids.getString("manager"));
    app.ok("reviewTimeOff", "{id:'" + id + "',status:'approved'}");
    assertEquals("approved", app.find("timeOff", "id", id).getString("status"));
    app.login(ids.getString("employee"));
    // A new reason keeps the approval; a new window sends it back for review.
    app.ok("updateTimeOff", "{id:'" + id + "',startDate:'2026-12-28',endDate:'2026-12-30',reason:'Family visit'}");
    assertEquals("approved", app.find("timeOff", "id", id).getString("status"));
    app.ok("updateTimeOff", "{id:'" + id + "',startDate:'2026-12-29',endDate:'2026-12-30',reason:'Family visit'}");
    assertEquals("pending", app.find("timeOff", "id", id).getString("status"));
    app.ok("deleteTimeOff", "{id:'" + id + "'}");
    assertNull(app.find("timeOff", "id", id));
    app.login(ids.getString("manager"));
    // After the employee deletes the request, the manager sees exactly one notice about the
    // removal.
    assertEquals(1, countTitled(app, "Time-off request removed"));
  }

  /**
   * Counts notifications with an exact title for whoever is signed in. It takes a fresh snapshot
   * for the length check and for each item.
   */
  private static int countTitled(AppHarness app, String title) throws Exception {
    int count = 0;
    for (int i = 0; i < app.snapshot().getJSONArray("notifications").length(); i++)
      if (title.equals(app.snapshot().getJSONArray("notifications").getJSONObject(i).getString("title"))) count++;
    return count;
  }
}
