/*
 * Computes worked hours, gross pay and expense reimbursements from JSON time entries and expenses.
 * Time entries hold millisecond start and end values, where an end of 0 or none means the shift is
 * still running, plus breakMinutes. hoursFor clips each of one user's entries to a week,
 * payForHours turns the hours into a PaySummary with hours past 40 paid at 1.5x, and
 * approvedWeeklyPay first filters out unfinished and unapproved entries. Expense totals use
 * BigDecimal, rounding each item to cents.
 */
package com.ixdaza.mpscrew;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure, conservative payroll calculations. */
public final class PayrollMath {
  private PayrollMath() {}

  /**
   * For an open entry, the caller's end is used. The break is subtracted and the result is clamped
   * at 0, so 8 hours with a 30-minute break gives 7.5, left unrounded.
   */
  public static double entryHours(JSONObject entry, long end) {
    long start = entry.optLong("start", 0);
    long stop = entry.optLong("end", 0);
    if (start <= 0) return 0;
    end = stop > 0 ? stop : end;
    if (end <= start) return 0;
    return Math.max(0, (end - start) / 3600000.0 - Math.max(0, entry.optInt("breakMinutes", 0)) / 60.0);
  }

  /**
   * Each clipped entry is rounded to cents before it is added. The break is charged in proportion
   * to the share of the shift inside the week: a 10-hour shift with a 60-minute break and 4 hours
   * in range yields 4 − 1 × 0.4 = 3.6.
   */
  public static double hoursFor(JSONArray time, String userId, long weekStart, long weekEnd, long now) {
    double total = 0;
    for (int i = 0; i < time.length(); i++) {
      JSONObject entry = time.optJSONObject(i);
      if (entry == null || !userId.equals(entry.optString("userId"))) continue;
      long start = entry.optLong("start", 0);
      long end = entry.optLong("end", 0) > 0 ? entry.optLong("end", 0) : now;
      if (start <= 0 || end <= start) continue;
      long clippedStart = Math.max(start, weekStart);
      long clippedEnd = Math.min(end, weekEnd);
      if (clippedEnd > clippedStart) {
        double clippedMillis = clippedEnd - clippedStart;
        // Attribute unpaid break proportionally when a shift crosses the week boundary.
        total += round2(Math.max(0, clippedMillis / 3600000.0
            - Math.max(0, entry.optInt("breakMinutes", 0)) / 60.0 * (clippedMillis / (end - start))));
      }
    }
    return round2(total);
  }

  public static PaySummary weeklyPay(JSONArray time, String userId, long weekStart, long weekEnd,
      double hourlyRate, long now) {
    return payForHours(hoursFor(time, userId, weekStart, weekEnd, now), hourlyRate);
  }

  /** Counts only the user's finished, approved entries. */
  public static PaySummary approvedWeeklyPay(JSONArray time, String userId, long weekStart, long weekEnd, double hourlyRate) {
    JSONArray approved = new JSONArray();
    for (int index = 0; index < time.length(); index++) {
      JSONObject entry = time.optJSONObject(index);
      if (entry != null && userId.equals(entry.optString("userId"))
          && entry.optLong("end", 0) > 0
          && "approved".equals(entry.optString("approvalStatus"))) {
        approved.put(entry);
      }
    }
    // Weekend is passed as now, but every kept entry already has an end, so that value is never
    // used.
    return weeklyPay(approved, userId, weekStart, weekEnd, hourlyRate, weekEnd);
  }

  /**
   * Negative hours or rates count as 0. For example, 45 hours at 20 gives 40 × 20 = 800 regular
   * pay plus 5 × 20 × 1.5 = 150 overtime, for 950 in total.
   */
  public static PaySummary payForHours(double hours, double hourlyRate) {
    double safeHours = Math.max(0, hours);
    double regularHours = Math.min(40, safeHours);
    double overtimeHours = Math.max(0, safeHours - 40);
    double pay = Math.max(0, hourlyRate) * regularHours + Math.max(0, hourlyRate) * overtimeHours * 1.5;
    return new PaySummary(round2(safeHours), round2(regularHours), round2(overtimeHours), round2(pay));
  }

  /**
   * payForHours rounds every field to two decimals before building this object.
   */
  public static final class PaySummary {
    public final double hours, regularHours, overtimeHours, grossPay;

    public PaySummary(double hours, double regularHours, double overtimeHours, double grossPay) {
      this.hours = hours;
      this.regularHours = regularHours;
      this.overtimeHours = overtimeHours;
      this.grossPay = grossPay;
    }
  }

  /**
   * Mileage expenses use miles times mileageRate, with the rate defaulting to 1, and ignore
   * amount. For example, 12.5 × 0.655 = 8.1875 rounds HALF_UP to 8.19.
   */
  public static double reimbursement(JSONObject expense) {
    BigDecimal amount = BigDecimal.valueOf(expense.optDouble("amount", 0));
    if ("mileage".equals(expense.optString("type"))) {
      amount = BigDecimal.valueOf(expense.optDouble("miles", 0))
          .multiply(BigDecimal.valueOf(expense.optDouble("mileageRate", 1)));
    }
    return amount.setScale(2, RoundingMode.HALF_UP).doubleValue();
  }

  public static double approvedReimbursements(JSONArray expenses, String userId, String start, String end, String type) {
    BigDecimal total = BigDecimal.ZERO;
    for (int i = 0; i < expenses.length(); i++) {
      JSONObject expense = expenses.optJSONObject(i);
      if (expense == null || !userId.equals(expense.optString("userId")) || !"approved".equals(expense.optString("status"))
          || !type.equals(expense.optString("type"))) continue;
      String date = expense.optString("date");
      // Dates are compared as strings, with start inclusive and end exclusive. This matches
      // calendar order only when every date shares one fixed-width format such as yyyy-MM-dd.
      if (date.compareTo(start) >= 0 && date.compareTo(end) < 0) total = total.add(BigDecimal.valueOf(reimbursement(expense)));
    }
    return total.doubleValue();
  }

  public static double round2(double value) {
    // Math.round rounds half up toward positive infinity, so 7.456 becomes 745.6, then 746, and
    // finally 7.46.
    return Math.round(value * 100) / 100.0;
  }
}
