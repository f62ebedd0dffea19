/*
 * Stand-in for the company backend (a Supabase project, which cannot be had here). One in-memory
 * HTTPS server on localhost, with the self-signed certificate that the build makes with keytool
 * (system property stub.keystore), checking the publishable key on every call. It serves only what
 * CloudSyncManager calls: auth (signup, password and single-use refresh_token grants, logout), the
 * rpc functions (memberships, companies, invites, apply_operation, snapshots, private chats,
 * devices) and media storage (upload, sign, download by signed URL). Rows are kept per table in
 * snake_case with `_at` values as ISO strings. Owner accounts, chats and server notifications are
 * made by the backend's administrators: the admin* methods below.
 */
package com.ixdaza.mpscrew.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class BackendStandIn {
  /** Tables that company_snapshot returns. */
  private static final String[] TABLES = {"members", "projects", "tasks", "shifts", "availability", "time_off",
      "messages", "time_entries", "expenses", "photos", "work_notes", "payroll_runs", "notifications"};
  /** Newest private messages per chat in chat_snapshot; chat_history gives the rest. */
  public static final int CHAT_WINDOW = 20;

  private final String key;
  private final HttpsServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final SecureRandom random = new SecureRandom();
  private final Map<String, JSONObject> accounts = new HashMap<>();
  private final Map<String, JSONObject> accessTokens = new HashMap<>();
  private final Map<String, JSONObject> refreshTokens = new HashMap<>();
  private final Map<String, JSONObject> companies = new LinkedHashMap<>();
  private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
  private final Map<String, JSONObject> invites = new HashMap<>();
  private final Map<String, JSONObject> devices = new LinkedHashMap<>();
  private final Map<String, byte[]> objects = new HashMap<>();
  private final Map<String, String> signatures = new HashMap<>();
  private volatile CountDownLatch held = new CountDownLatch(0);

  private BackendStandIn(int port, String key) throws Exception {
    this.key = key;
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(System.getProperty("stub.keystore", "target/stub-backend.p12"))) {
      keyStore.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  /** Starts the server on the port (0 for a free one), accepting the given publishable key. */
  public static BackendStandIn start(int port, String publishableKey) throws Exception {
    return new BackendStandIn(port, publishableKey);
  }

  public String url() { return "https://localhost:" + server.getAddress().getPort(); }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** A slow network, for tests: requests wait unanswered until releaseAnswers (20 s at most). */
  public void holdAnswers() { held = new CountDownLatch(1); }

  public void releaseAnswers() { held.countDown(); }

  // ───────────── administrators' calls ─────────────

  public synchronized String adminCreateAccount(String email, String password) throws Exception {
    if (accounts.containsKey(email.toLowerCase(Locale.US))) throw new IllegalStateException("User already registered");
    JSONObject account = new JSONObject().put("id", UUID.randomUUID().toString())
        .put("email", email.toLowerCase(Locale.US)).put("password", password);
    accounts.put(account.getString("email"), account);
    return account.getString("id");
  }

  public synchronized String adminCreateChat(String companyId, String title, String createdBy, String... memberIds) throws Exception {
    JSONObject chat = new JSONObject().put("id", UUID.randomUUID().toString()).put("company_id", companyId)
        .put("kind", memberIds.length == 2 ? "direct" : "group").put("title", title).put("created_by", createdBy)
        .put("member_ids", new JSONArray(memberIds)).put("updated_at", iso(System.currentTimeMillis()));
    table("chats").put(chat.getString("id"), chat);
    return chat.getString("id");
  }

  public synchronized String adminPostChatMessage(String chatId, String senderId, String body) throws Exception {
    return insertChatMessage(UUID.randomUUID().toString(), table("chats").get(chatId), senderId, body).getString("id");
  }

  public synchronized void adminLeaveChat(String chatId, String memberId) throws Exception {
    JSONArray members = table("chats").get(chatId).getJSONArray("member_ids");
    for (int i = members.length() - 1; i >= 0; i--) if (memberId.equals(members.optString(i))) members.remove(i);
  }

  public synchronized String adminNotify(String companyId, String memberId, String title, String body) throws Exception {
    JSONObject row = new JSONObject().put("id", UUID.randomUUID().toString()).put("company_id", companyId)
        .put("user_id", memberId).put("title", title).put("body", body).put("read", false)
        .put("created_at", iso(System.currentTimeMillis()));
    table("notifications").put(row.getString("id"), row);
    return row.getString("id");
  }

  /** The device row registered under that id, or null. */
  public synchronized JSONObject adminDevice(String deviceId) { return devices.get(deviceId); }

  /** What company_snapshot answers the company's members now. */
  public synchronized JSONObject adminSnapshot(String companyId) throws Exception {
    return new JSONObject(snapshot(companyId).toString());
  }

  /** A copy of one stored row, or null. */
  public synchronized JSONObject adminRow(String table, String id) throws Exception {
    JSONObject row = table(table).get(id);
    return row == null ? null : new JSONObject(row.toString());
  }

  // ───────────── HTTP ─────────────

  private static final class Refusal extends RuntimeException {
    final int status;

    Refusal(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private void handle(HttpExchange exchange) {
    try (HttpExchange closing = exchange) {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      byte[] body = exchange.getRequestBody().readAllBytes();
      held.await(20, TimeUnit.SECONDS);
      Object answer;
      try {
        synchronized (this) {
          answer = route(exchange, path, query == null ? "" : query, body);
        }
      } catch (Refusal refusal) {
        send(exchange, refusal.status, new JSONObject().put("message", refusal.getMessage()).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        return;
      }
      // Every stored object is served back as image/jpeg whatever was uploaded, unlike Supabase
      // Storage, which answers with the content type saved at upload.
      if (answer instanceof byte[]) send(exchange, 200, (byte[]) answer, "image/jpeg");
      else send(exchange, answer == null ? 204 : 200, answer == null ? new byte[0]
          : String.valueOf(answer).getBytes(StandardCharsets.UTF_8), "application/json");
    } catch (Exception failure) {
      try {
        send(exchange, 500, new JSONObject().put("message", String.valueOf(failure)).toString().getBytes(StandardCharsets.UTF_8), "application/json");
      } catch (Exception ignored) {
        // The client has gone.
      }
    }
  }

  private static void send(HttpExchange exchange, int status, byte[] body, String type) throws Exception {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }

  private Object route(HttpExchange exchange, String path, String query, byte[] body) throws Exception {
    if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/storage/v1/object/sign/media/")) {
      String object = path.substring("/storage/v1/object/sign/media/".length());
      String token = query.startsWith("token=") ? query.substring(6) : "";
      if (!object.equals(signatures.get(token)) || !objects.containsKey(object)) throw new Refusal(400, "Invalid signature");
      return objects.get(object);
    }
    if (!key.equals(exchange.getRequestHeaders().getFirst("apikey"))) throw new Refusal(401, "Invalid API key");
    if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "Method not allowed");
    if (path.startsWith("/storage/v1/object/")) return storage(account(exchange), path.substring("/storage/v1/object/".length()), body);
    JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    switch (path) {
      case "/auth/v1/signup": {
        String email = json.optString("email").toLowerCase(Locale.US);
        if (!email.contains("@") || json.optString("password").length() < 6) throw new Refusal(422, "Enter an email and a password of 6 or more characters.");
        if (accounts.containsKey(email)) throw new Refusal(422, "User already registered");
        adminCreateAccount(email, json.getString("password"));
        return session(accounts.get(email));
      }
      case "/auth/v1/token":
        if ("grant_type=password".equals(query)) {
          JSONObject account = accounts.get(json.optString("email").toLowerCase(Locale.US));
          if (account == null || !account.getString("password").equals(json.optString("password")))
            throw new Refusal(400, "Invalid login credentials");
          return session(account);
        }
        if ("grant_type=refresh_token".equals(query)) {
          // Refresh tokens are single use: this one is spent whatever happens next.
          JSONObject grant = refreshTokens.remove(json.optString("refresh_token"));
          if (grant == null) throw new Refusal(400, "Invalid Refresh Token");
          accessTokens.remove(grant.getString("access_token"));
          return session(accountById(grant.getString("account")));
        }
        throw new Refusal(400, "Unsupported grant type");
      case "/auth/v1/logout": {
        String token = bearer(exchange);
        account(exchange);
        accessTokens.remove(token);
        refreshTokens.values().removeIf(grant -> token.equals(grant.optString("access_token")));
        return null;
      }
      default:
        if (path.startsWith("/rest/v1/rpc/")) return rpc(account(exchange), path.substring("/rest/v1/rpc/".length()), json);
        throw new Refusal(404, "Not found");
    }
  }

  private JSONObject session(JSONObject account) throws Exception {
    // Access and refresh tokens here are random hex strings, unlike Supabase, whose access tokens
    // are signed JWTs that carry the user id and expiry, so nothing here can be decoded on the
    // client.
    String access = token(), refresh = token();
    long expiresAt = System.currentTimeMillis() / 1000 + 3600;
    accessTokens.put(access, new JSONObject().put("account", account.getString("id")).put("expires_at", expiresAt));
    refreshTokens.put(refresh, new JSONObject().put("account", account.getString("id")).put("access_token", access));
    return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
        .put("expires_in", 3600).put("expires_at", expiresAt)
        .put("user", new JSONObject().put("id", account.getString("id")).put("email", account.getString("email")));
  }

  private static String bearer(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
  }

  private JSONObject account(HttpExchange exchange) throws Exception {
    JSONObject token = accessTokens.get(bearer(exchange));
    if (token == null || token.getLong("expires_at") * 1000 <= System.currentTimeMillis()) throw new Refusal(401, "JWT expired or invalid");
    return accountById(token.getString("account"));
  }

  private JSONObject accountById(String id) {
    for (JSONObject account : accounts.values()) if (id.equals(account.optString("id"))) return account;
    throw new Refusal(401, "User not found");
  }

  /** The member row linked to the account, or null. */
  private JSONObject member(JSONObject account) {
    for (JSONObject member : table("members").values())
      if (account.optString("id").equals(member.optString("auth_user_id"))) return member;
    return null;
  }

  private JSONObject requireMember(JSONObject account) {
    JSONObject member = member(account);
    if (member == null || !member.optBoolean("active", true)) throw new Refusal(403, "Not an active company member");
    return member;
  }

  private static JSONObject membership(JSONObject member) throws Exception {
    return new JSONObject().put("company_id", member.getString("company_id")).put("member_id", member.getString("id"))
        .put("role", member.getString("role"));
  }

  // ───────────── rpc ─────────────

  private Object rpc(JSONObject account, String name, JSONObject json) throws Exception {
    if ("my_membership".equals(name)) {
      JSONObject member = member(account);
      return member == null || !member.optBoolean("active", true) ? JSONObject.NULL : membership(member);
    }
    if ("create_company".equals(name)) {
      if (member(account) != null) throw new Refusal(409, "This account already belongs to a company.");
      JSONObject company = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", json.optString("name"))
          .put("settings", json.optJSONObject("settings") == null ? new JSONObject() : json.getJSONObject("settings"));
      companies.put(company.getString("id"), company);
      JSONObject member = row(json.getJSONObject("member")).put("company_id", company.getString("id"))
          .put("auth_user_id", account.getString("id")).put("role", "owner").put("active", true);
      if (member.optString("email").isEmpty()) member.put("email", account.getString("email"));
      table("members").put(member.getString("id"), member);
      return membership(member);
    }
    if ("accept_invite".equals(name)) {
      JSONObject invite = invites.get(json.optString("code"));
      if (invite == null || invite.optBoolean("used")) throw new Refusal(400, "This invitation is not valid or was already used.");
      if (!invite.getString("email").equalsIgnoreCase(account.getString("email"))
          || !invite.getString("email").equalsIgnoreCase(json.optString("email")))
        throw new Refusal(403, "This invitation is for another email address.");
      if (member(account) != null) throw new Refusal(409, "This account already belongs to a company.");
      long now = System.currentTimeMillis();
      JSONObject member = new JSONObject().put("id", UUID.randomUUID().toString()).put("company_id", invite.getString("company_id"))
          .put("auth_user_id", account.getString("id")).put("name", json.optString("name").trim()).put("email", account.getString("email"))
          .put("role", invite.getString("role")).put("hourly_rate", 0).put("active", true).put("avatar_path", "")
          .put("notifications_enabled", true).put("created_at", iso(now)).put("updated_at", iso(now));
      table("members").put(member.getString("id"), member);
      invite.put("used", true);
      return membership(member);
    }
    JSONObject member = requireMember(account);
    String companyId = member.getString("company_id");
    switch (name) {
      case "create_invite": {
        String role = json.optString("role");
        boolean allowed = "owner".equals(member.optString("role")) ? role.matches("owner|manager|employee")
            : "manager".equals(member.optString("role")) && "employee".equals(role);
        if (!allowed) throw new Refusal(403, "Your role cannot invite this role.");
        String code = hex(32);
        invites.put(code, new JSONObject().put("company_id", companyId).put("role", role)
            .put("email", json.optString("email").toLowerCase(Locale.US)).put("created_by", member.getString("id")).put("used", false));
        return new JSONObject().put("code", code);
      }
      case "apply_operation":
        applyOperation(companyId, json.getJSONObject("operation"));
        return new JSONObject().put("applied", true);
      case "company_snapshot":
        return snapshot(companyId);
      case "chat_snapshot": {
        JSONArray chats = new JSONArray(), messages = new JSONArray();
        for (JSONObject chat : myChats(member)) {
          chats.put(chat);
          List<JSONObject> history = chatMessages(chat.getString("id"));
          for (JSONObject message : history.subList(Math.max(0, history.size() - CHAT_WINDOW), history.size())) messages.put(message);
        }
        return new JSONObject().put("chats", chats).put("messages", messages);
      }
      case "chat_history":
        return new JSONArray(chatMessages(chatFor(member, json.optString("chat_id")).getString("id")));
      case "send_chat_message": {
        JSONObject chat = chatFor(member, json.optString("chat_id"));
        JSONObject existing = table("chat_messages").get(json.optString("id"));
        if (existing != null) return existing;
        String body = json.optString("body").trim();
        if (body.isEmpty() || body.length() > 2000) throw new Refusal(400, "Enter a message of 1 to 2000 characters.");
        return insertChatMessage(json.getString("id"), chat, member.getString("id"), body);
      }
      case "register_device":
        devices.put(json.getString("device_id"), new JSONObject().put("device_id", json.getString("device_id"))
            .put("company_id", companyId).put("member_id", member.getString("id")).put("token", json.getString("token"))
            .put("platform", json.optString("platform")).put("updated_at", iso(System.currentTimeMillis())));
        return new JSONObject().put("registered", true);
      default:
        throw new Refusal(404, "Unknown function " + name);
    }
  }

  /** Stores a queued operation the way the app's own replay reads it. */
  private void applyOperation(String companyId, JSONObject operation) throws Exception {
    String action = operation.getString("action");
    JSONObject payload = operation.optJSONObject("payload") == null ? new JSONObject() : operation.getJSONObject("payload");
    JSONObject record = operation.optJSONObject("record");
    if ("setWorkFlag".equals(action)) {
      JSONObject target = table("task".equals(payload.optString("kind")) ? "tasks" : "projects").get(payload.optString("targetId"));
      if (target != null) target.put("work_flag", payload.optString("flag"))
          .put("work_flag_note", payload.optString("flag").isEmpty() ? "" : payload.optString("note"));
      if (record != null) upsert(companyId, "work_notes", record);
      return;
    }
    if ("bulkTaskDueDates".equals(action)) {
      JSONArray ids = payload.getJSONArray("taskIds");
      for (int i = 0; i < ids.length(); i++) {
        JSONObject task = table("tasks").get(ids.getString(i));
        if (task != null) task.put("due_date", payload.getString("dueDate")).put("updated_at", iso(System.currentTimeMillis()));
      }
      return;
    }
    if ("setMileageRate".equals(action)) {
      companies.get(companyId).getJSONObject("settings").put("mileageRate", record.getDouble("mileageRate"));
      return;
    }
    String table = tableFor(action);
    if (table == null) throw new Refusal(400, "Unknown action " + action);
    if (action.startsWith("delete")) {
      String id = payload.optString("id");
      remove(companyId, table, "id", id);
      // Like the device's own delete, a project takes its tasks, shifts and photos with it.
      if ("projects".equals(table)) {
        remove(companyId, "tasks", "project_id", id);
        remove(companyId, "shifts", "project_id", id);
        remove(companyId, "photos", "job_id", id);
      }
      return;
    }
    if (record != null) upsert(companyId, table, record);
  }

  private static String tableFor(String action) {
    if (action.contains("Member") || action.matches("addUser|updateUser|updateProfile|setNotificationsEnabled|updateAvatar")) return "members";
    if (action.contains("WorkNote")) return "work_notes";
    if (action.contains("Photo")) return "photos";
    if (action.contains("TimeEntry") || action.matches("saveManualTime|clockIn|clockOut|closeMissedShift")) return "time_entries";
    if (action.contains("Project")) return "projects";
    if (action.contains("Task")) return "tasks";
    if (action.contains("Shift")) return "shifts";
    if (action.contains("Availability")) return "availability";
    if (action.contains("TimeOff")) return "time_off";
    if (action.contains("Expense")) return "expenses";
    if (action.contains("Payroll")) return "payroll_runs";
    if (action.contains("Notification")) return "notifications";
    if (action.contains("Message")) return "messages";
    return null;
  }

  private void upsert(String companyId, String table, JSONObject record) throws Exception {
    JSONObject row = row(record).put("company_id", companyId);
    JSONObject existing = table(table).get(row.getString("id"));
    if (existing != null && !companyId.equals(existing.optString("company_id"))) throw new Refusal(403, "Row belongs to another company");
    // The account link is the backend's own field; the device never sends it.
    if (existing != null && existing.has("auth_user_id")) row.put("auth_user_id", existing.get("auth_user_id"));
    table(table).put(row.getString("id"), row);
  }

  private void remove(String companyId, String table, String column, String value) {
    table(table).values().removeIf(row -> companyId.equals(row.optString("company_id")) && value.equals(row.optString(column)));
  }

  private JSONObject snapshot(String companyId) throws Exception {
    JSONObject snapshot = new JSONObject().put("company", companies.get(companyId));
    for (String name : TABLES) {
      JSONArray rows = new JSONArray();
      for (JSONObject row : table(name).values()) {
        if (!companyId.equals(row.optString("company_id"))) continue;
        JSONObject copy = new JSONObject(row.toString());
        String photo = companyId + "/photos/" + row.optString("id") + ".jpg", avatar = companyId + "/avatars/" + row.optString("id") + ".jpg";
        if ("photos".equals(name) && objects.containsKey(photo)) copy.put("storage_path", photo);
        if ("members".equals(name) && objects.containsKey(avatar)) copy.put("avatar_storage_path", avatar);
        rows.put(copy);
      }
      snapshot.put(name, rows);
    }
    return snapshot;
  }

  // ───────────── chats ─────────────

  private List<JSONObject> myChats(JSONObject member) throws Exception {
    List<JSONObject> chats = new ArrayList<>();
    for (JSONObject chat : table("chats").values()) {
      JSONArray members = chat.getJSONArray("member_ids");
      for (int i = 0; i < members.length(); i++) if (member.optString("id").equals(members.optString(i))) chats.add(chat);
    }
    return chats;
  }

  private JSONObject chatFor(JSONObject member, String chatId) throws Exception {
    for (JSONObject chat : myChats(member)) if (chat.optString("id").equals(chatId)) return chat;
    throw new Refusal(403, "You are not a member of this chat.");
  }

  private List<JSONObject> chatMessages(String chatId) {
    List<JSONObject> messages = new ArrayList<>();
    for (JSONObject message : table("chat_messages").values()) if (chatId.equals(message.optString("chat_id"))) messages.add(message);
    messages.sort((a, b) -> Long.compare(a.optLong("message_seq"), b.optLong("message_seq")));
    return messages;
  }

  private JSONObject insertChatMessage(String id, JSONObject chat, String senderId, String body) throws Exception {
    String now = iso(System.currentTimeMillis());
    JSONObject message = new JSONObject().put("id", id).put("chat_id", chat.getString("id")).put("sender_id", senderId)
        .put("body", body).put("message_seq", chatMessages(chat.getString("id")).size() + 1).put("created_at", now);
    table("chat_messages").put(id, message);
    chat.put("updated_at", now);
    return message;
  }

  // ───────────── storage ─────────────

  private Object storage(JSONObject account, String path, byte[] body) throws Exception {
    String prefix = requireMember(account).getString("company_id") + "/";
    boolean sign = path.startsWith("sign/media/");
    String object = sign ? path.substring("sign/media/".length()) : path.startsWith("media/") ? path.substring("media/".length()) : "";
    if (!object.startsWith(prefix)) throw new Refusal(403, "Storage access denied");
    if (!sign) {
      // An upload to a path that already holds an object silently replaces it here, unlike
      // Supabase Storage, which refuses a duplicate path unless the upload asks for upsert.
      objects.put(object, body);
      return new JSONObject().put("Key", "media/" + object);
    }
    if (!objects.containsKey(object)) throw new Refusal(404, "Object not found");
    // The signature stays valid until the server stops and any expiresIn in the request body is
    // not read, unlike Supabase Storage, whose signed URLs stop working after the requested number
    // of seconds.
    String token = token();
    signatures.put(token, object);
    return new JSONObject().put("signedURL", "/object/sign/media/" + object + "?token=" + token);
  }

  // ───────────── rows ─────────────

  private Map<String, JSONObject> table(String name) { return tables.computeIfAbsent(name, ignored -> new LinkedHashMap<>()); }

  /** A device record as a row: keys in snake_case, `...At` milliseconds as ISO strings. */
  private static JSONObject row(JSONObject record) throws Exception {
    JSONObject row = new JSONObject();
    for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
      String name = keys.next();
      if ("syncState".equals(name)) continue;
      Object value = record.get(name);
      if (name.endsWith("At") && value instanceof Number) value = iso(((Number) value).longValue());
      row.put(name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US), value);
    }
    return row;
  }

  private static String iso(long millis) { return Instant.ofEpochMilli(millis).toString(); }

  private String token() { return hex(24); }

  /** That many random bytes as hex digits. */
  private String hex(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    StringBuilder builder = new StringBuilder();
    for (byte value : bytes) builder.append(String.format("%02x", value));
    return builder.toString();
  }
}
