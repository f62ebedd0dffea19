/*
 * Exercises timecards, expenses and payroll through bridge actions, using the members inherited
 * from DemoScenario. Times are sent as epoch milliseconds built from HOUR offsets, either from
 * AppStore.weekStart() or from a local-time Calendar date. Tests move a clock-in back by editing
 * the active entry in the store. Payroll tests approve every entry before closing a week, then
 * check the locks a paid week places on entries and expenses.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Timecards, expenses and payroll through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class TimePayTest extends DemoScenario {
  private static final long HOUR = 3_600_000L;
  /**
   * Returns local midnight of the given date. clear() drops the current time fields so only the
   * date is set, and month is 1-based here while Calendar's is 0-based.
   */
  private static long sunday(int year, int month, int day) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month - 1, day);
    return calendar.getTimeInMillis();
  }

  /**
   * Saves a finished entry for the employee as whoever is signed in, always with a reason, and
   * returns the new entry's id.
   */
  private String manual(long start, long end, int breakMinutes) throws Exception {
    return ((JSONObject) app.ok("saveManualTime", new JSONObject().put("userId", employee).put("start", start).put("end", end)
        .put("breakMinutes", breakMinutes).put("reason", "Paper timesheet").toString())).getString("id");
  }

  @Test public void clockInAndOut() throws Exception {
    app.login(employee);
    JSONObject job = app.snapshot().getJSONArray("jobs").getJSONObject(0);
    String task = app.find("tasks", "projectId", job.getString("id")).getString("id");
    // clockIn needs a project and task, or a note.
    assertEquals("Choose a project and task, or describe what you are working on.", app.refused("clockIn", "{}"));
    JSONObject entry = (JSONObject) app.ok("clockIn", "{projectId:'" + job.getString("id") + "',taskId:'" + task + "'}");
    assertEquals("You are already clocked in.", app.refused("clockIn", "{note:'Yard cleanup'}"));
    // Nine hours pass.
    app.store().activeEntry(employee).put("start", System.currentTimeMillis() - 9 * HOUR);
    JSONObject closed = (JSONObject) app.ok("clockOut", "{breakMinutes:30,note:'Done for the day'}");
    // Clocking out closes the same entry and leaves it pending approval.
    assertEquals("pending", closed.getString("approvalStatus"));
    assertEquals(entry.getString("id"), closed.getString("id"));
    app.ok("clockIn", "{note:'Yard cleanup'}");
    assertEquals("Yard cleanup", app.store().activeEntry(employee).getString("note"));
  }

  @Test public void managementCorrectsReviewsAndRemovesTime() throws Exception {
    app.login(employee);
    String open = ((JSONObject) app.ok("clockIn", "{note:'Forgot to clock out'}")).getString("id");
    long start = app.store().activeEntry(employee).getLong("start");
    app.login(manager);
    // The manager closes the employee's open entry eight hours after its start, and the stored end
    // matches.
    app.ok("closeMissedShift", new JSONObject().put("id", open).put("end", start + 8 * HOUR).put("breakMinutes", 30).put("reason", "Left at 4").toString());
    assertEquals(start + 8 * HOUR, app.find("timeEntries", "id", open).getLong("end"));
    app.ok("reviewTimeEntry", "{id:'" + open + "',status:'approved'}");
    assertEquals("approved", app.find("timeEntries", "id", open).getString("approvalStatus"));
    // A 60-minute break on a one-hour entry is refused, so a break equal to the entry's length
    // fails too.
    assertEquals("Break cannot be longer than the shift.", app.refused("saveManualTime",
        new JSONObject().put("userId", employee).put("start", start).put("end", start + HOUR).put("breakMinutes", 60).toString()));
    // Deleting needs a reason. The removal leaves an audit whose last action for the entry is
    // removed.
    assertEquals("Enter a removal reason.", app.refused("deleteTimeEntry", "{id:'" + open + "'}"));
    app.ok("deleteTimeEntry", "{id:'" + open + "',reason:'Duplicate'}");
    assertNull(app.find("timeEntries", "id", open));
    assertEquals("removed", lastAudit(open));
  }

  /**
   * Returns the action of the last audit row for the entry, or null if there is none. Later rows
   * overwrite earlier ones as the loop runs.
   */
  private String lastAudit(String entryId) throws Exception {
    String action = null;
    for (int i = 0; i < app.snapshot().getJSONArray("timeAudits").length(); i++) {
      JSONObject audit = app.snapshot().getJSONArray("timeAudits").getJSONObject(i);
      if (entryId.equals(audit.getString("entryId"))) action = audit.getString("action");
    }
    return action;
  }

  @Test public void weekHoursAndApprovedPay() throws Exception {
    long week = AppStore.weekStart();
    // The first entry is 8 h with no break. The second is 5 h less a 60-minute break, 4 h.
    // hoursThisWeek counts both entries for 12.
    String first = manual(week + HOUR, week + 9 * HOUR, 0);
    manual(week + 25 * HOUR, week + 30 * HOUR, 60);
    assertEquals(12.0, ((Number) app.ok("hoursThisWeek", "{userId:'" + employee + "'}")).doubleValue(), 0);
    app.ok("reviewTimeEntry", "{id:'" + first + "',status:'approved'}");
    // Pay counts approved time only: the 8 h entry, for a gross of 144, which is 18 an hour.
    JSONObject pay = (JSONObject) app.ok("payThisWeek", "{userId:'" + employee + "'}");
    assertEquals(8.0, pay.getDouble("hours"), 0);
    assertEquals(144.0, pay.getDouble("grossPay"), 0);
    // An employee asking for another member's pay gets her own: others' rates stay hidden.
    app.login(employee);
    // Signed in as the employee, asking for the manager's pay still returns 144, the employee's
    // own figure.
    assertEquals(144.0, ((JSONObject) app.ok("payThisWeek", "{userId:'" + manager + "'}")).getDouble("grossPay"), 0);
  }

  @Test public void payrollWeekWithOvertimeReimbursementsAndPaidLock() throws Exception {
    long week = sunday(2026, 12, 6);
    String[] entries = new String[5];
    // Days one to five each run from 7 h to 16 h past that day's start, 9 h a day and 45 h in all.
    for (int day = 1; day <= 5; day++) entries[day - 1] = manual(week + (day * 24 + 7) * HOUR, week + (day * 24 + 16) * HOUR, 0);
    app.ok("setMileageRate", "{rate:0.655}");
    app.login(employee);
    String receipt = ((JSONObject) app.ok("addExpense", "{type:'expense',amount:30,date:'2026-12-08',note:'Screws'}")).getString("id");
    String miles = ((JSONObject) app.ok("addExpense", "{type:'mileage',miles:10,date:'2026-12-09'}")).getString("id");
    app.login(manager);
    String close = new JSONObject().put("userId", employee).put("periodStart", week).toString();
    // Closing fails while the entries are still pending review.
    assertEquals("Approve or reject every completed time entry before processing payroll.", app.refused("closePayrollWeek", close));
    for (String entry : entries) app.ok("reviewTimeEntry", "{id:'" + entry + "',status:'approved'}");
    app.ok("reviewExpense", "{id:'" + receipt + "',status:'approved'}");
    // The corrected rate of 0.7 replaces the 0.655 company rate, so 10 miles pay 7.0.
    app.ok("reviewExpense", "{id:'" + miles + "',status:'approved',correctedRate:0.7}");
    JSONObject run = (JSONObject) app.ok("closePayrollWeek", close);
    // 45 hours split into 40 regular and 5 overtime. Gross is 40×18 + 5×27 = 855, with overtime at
    // 1.5 times 18, and the total is 855 + 30 + 7 = 892.
    assertEquals(40.0, run.getDouble("regularHours"), 0);
    assertEquals(5.0, run.getDouble("overtimeHours"), 0);
    assertEquals(40 * 18 + 5 * 27, run.getDouble("grossPay"), 0);
    assertEquals(30.0, run.getDouble("expenseReimbursement"), 0);
    assertEquals(7.0, run.getDouble("mileageReimbursement"), 0);
    assertEquals(892.0, run.getDouble("totalPay"), 0);
    // Once the run is marked paid, the week's entries and expenses are locked and the week cannot
    // be closed again.
    app.ok("markPayrollPaid", "{id:'" + run.getString("id") + "'}");
    assertEquals("paid", app.find("payHistory", "id", run.getString("id")).getString("status"));
    assertEquals("This entry is in a paid week. Contact the owner for a payroll adjustment.",
        app.refused("reviewTimeEntry", "{id:'" + entries[0] + "',status:'rejected'}"));
    assertEquals("This report is in a paid week. Contact the owner for a separate payroll adjustment.",
        app.refused("deleteExpense", "{id:'" + receipt + "'}"));
    assertEquals("This pay period is already marked paid.", app.refused("closePayrollWeek", close));
  }

  @Test public void openShiftBlocksPayroll() throws Exception {
    app.login(employee);
    // An open clock-in blocks closing the current week for that employee.
    app.ok("clockIn", "{note:'Site visit'}");
    app.login(owner);
    assertEquals("Close the employee's open shift before processing payroll.",
        app.refused("closePayrollWeek", new JSONObject().put("userId", employee).put("periodStart", AppStore.weekStart()).toString()));
  }

  @Test public void expensesAndMileage() throws Exception {
    app.ok("setMileageRate", "{rate:0.655}");
    // The rate must be above zero.
    assertEquals("Enter a positive mileage rate.", app.refused("setMileageRate", "{rate:0}"));
    app.login(employee);
    JSONObject expense = (JSONObject) app.ok("addExpense", "{type:'expense',amount:12.345,date:'2026-12-15',note:'Caulk'}");
    // Amounts are kept to cents: 12.345 becomes 12.35.
    assertEquals(12.35, expense.getDouble("amount"), 0);
    JSONObject mileage = (JSONObject) app.ok("updateExpense", "{id:'" + expense.getString("id") + "',type:'mileage',miles:20,date:'2026-12-15'}");
    // Switching the report to mileage picks up the company rate and sets the amount to 0.
    assertEquals(0.655, mileage.getDouble("mileageRate"), 0);
    assertEquals(0.0, mileage.getDouble("amount"), 0);
    assertEquals("Enter a positive amount or miles.", app.refused("addExpense", "{type:'expense',amount:0,date:'2026-12-15'}"));
    // Employees cannot review expenses.
    assertEquals("Manager or owner access is required.", app.refused("reviewExpense", "{id:'" + expense.getString("id") + "',status:'approved'}"));
    app.login(manager);
    // denied is accepted as a review status for expenses.
    app.ok("reviewExpense", "{id:'" + expense.getString("id") + "',status:'denied'}");
    assertEquals("denied", app.find("expenses", "id", expense.getString("id")).getString("status"));
    app.ok("deleteExpense", "{id:'" + expense.getString("id") + "'}");
    assertNull(app.find("expenses", "id", expense.getString("id")));
  }
}
