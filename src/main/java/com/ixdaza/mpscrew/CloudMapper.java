package com.ixdaza.mpscrew;

import java.time.OffsetDateTime;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Maps the company snapshot (server rows in snake_case) onto the local document's shape. */
public final class CloudMapper {
  private CloudMapper() {}

  /** Server table to local collection. A table missing from the snapshot stays missing. */
  private static final String[][] TABLES = {
    {"members", "users"}, {"projects", "jobs"}, {"tasks", "tasks"}, {"shifts", "shifts"},
    {"availability", "availability"}, {"time_off", "timeOff"}, {"messages", "messages"},
    {"time_entries", "timeEntries"}, {"time_audits", "timeAudits"}, {"expenses", "expenses"},
    {"photos", "photos"}, {"work_notes", "workNotes"}, {"payroll_runs", "payHistory"},
    {"notifications", "notifications"}
  };

  /** ISO-8601 timestamp to epoch milliseconds; 0 when empty or unreadable. */
  public static long millis(String value) {
    if (value == null || value.isEmpty() || "null".equals(value)) return 0;
    try {
      return OffsetDateTime.parse(value.replace(' ', 'T')).toInstant().toEpochMilli();
    } catch (Exception unreadable) {
      return 0;
    }
  }

  public static JSONObject map(JSONObject snapshot, JSONObject state) throws JSONException {
    JSONObject result = new JSONObject();
    JSONObject company = snapshot.optJSONObject("company");
    if (company != null) {
      if (company.has("name")) result.put("companyName", company.optString("name"));
      if (company.optJSONObject("settings") != null) result.put("settings", keepLocalDarkMode(company.getJSONObject("settings"), state));
      // A company without push settings leaves the device's own (from stageCloudConfig) alone.
      if (company.has("firebase_project_id")) result.put("firebase", new JSONObject()
          .put("projectId", company.optString("firebase_project_id", ""))
          .put("appId", company.optString("firebase_app_id", ""))
          .put("apiKey", company.optString("firebase_api_key", ""))
          .put("senderId", company.optString("firebase_sender_id", "")));
    }
    for (String[] table : TABLES) {
      JSONArray rows = snapshot.optJSONArray(table[0]);
      if (rows == null) continue;
      JSONArray mapped = new JSONArray();
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.optJSONObject(i);
        if (row == null) continue;
        JSONObject record = record(row);
        if ("users".equals(table[1])) keepLocalPin(record, state);
        mapped.put(record);
      }
      result.put(table[1], mapped);
    }
    return result;
  }

  private static JSONObject record(JSONObject row) throws JSONException {
    JSONObject record = new JSONObject();
    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = row.get(key);
      if (key.endsWith("_at") && value instanceof String) value = millis((String) value);
      else if (key.endsWith("_at") && value == JSONObject.NULL) value = 0L;
      record.put(camel(key), value);
    }
    record.put("syncState", "synced");
    return record;
  }

  /** Dark mode is the device's own (setDarkMode is not synced), so the local choice stays. */
  private static JSONObject keepLocalDarkMode(JSONObject settings, JSONObject state) throws JSONException {
    JSONObject local = state == null ? null : state.optJSONObject("settings");
    if (local != null && local.has("darkMode")) settings.put("darkMode", local.get("darkMode"));
    return settings;
  }

  /** The PIN never leaves the device, so a member keeps the local pinHash of the same id. */
  private static void keepLocalPin(JSONObject user, JSONObject state) throws JSONException {
    JSONArray local = state == null ? null : state.optJSONArray("users");
    if (local == null) return;
    for (int i = 0; i < local.length(); i++) {
      JSONObject existing = local.optJSONObject(i);
      if (existing != null && user.optString("id").equals(existing.optString("id"))
          && !existing.optString("pinHash", "").isEmpty()) {
        user.put("pinHash", existing.optString("pinHash"));
        return;
      }
    }
  }

  private static String camel(String key) {
    StringBuilder builder = new StringBuilder();
    boolean upper = false;
    for (char c : key.toCharArray()) {
      if (c == '_') { upper = builder.length() > 0; continue; }
      builder.append(upper ? Character.toUpperCase(c) : c);
      upper = false;
    }
    return builder.toString();
  }
}
