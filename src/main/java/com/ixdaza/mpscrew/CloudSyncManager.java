package com.ixdaza.mpscrew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Client for the company backend: auth session, outbox push, snapshot pull, chats and media. */
public final class CloudSyncManager {
  private final Context context;
  private final AppStore store;
  private final Runnable onChange;
  private final SecureSessionStore sessions;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public CloudSyncManager(Context context, AppStore store, Runnable onChange) {
    this.context = context.getApplicationContext();
    this.store = store;
    this.onChange = onChange;
    this.sessions = new SecureSessionStore(this.context);
  }

  /** Signs in a member; an owner without a company creates it from the local owner record. */
  public synchronized void signIn(String email, String password) throws Exception {
    sessions.save((JSONObject) request("POST", "/auth/v1/token?grant_type=password",
        new JSONObject().put("email", email).put("password", password), false));
    JSONObject membership = (JSONObject) rpc("my_membership", new JSONObject());
    if (membership == null) {
      JSONObject owner = store.currentUser();
      if (owner == null || !"owner".equals(owner.optString("role"))) {
        throw new SecurityException("This account is not a company member yet. Join with an invitation link.");
      }
      JSONObject member = new JSONObject(owner.toString());
      member.remove("pinHash");
      membership = (JSONObject) rpc("create_company", new JSONObject().put("name", store.companyName())
          .put("settings", store.settings()).put("member", member));
    }
    store.setCloudIdentity(membership.getString("company_id"), membership.getString("member_id"), email);
    if (store.isOwner()) store.prepareInitialUpload();
    syncBlocking(false);
    store.unlockCloudMember();
    changed();
  }

  /** Creates the invited account, joins its company and downloads it. The member then sets a PIN. */
  public synchronized void acceptInvite(String link, String name, String password) throws Exception {
    JSONObject invite = MpsInviteLink.parse(link);
    JSONObject account = new JSONObject().put("email", invite.getString("email")).put("password", password);
    Object session;
    try {
      session = request("POST", "/auth/v1/signup", account, false);
    } catch (HttpException refused) {
      // The account exists when a link was refused before: it signs in with its password instead.
      if (refused.status != 422 || !String.valueOf(refused.getMessage()).contains("already registered")) throw refused;
      session = request("POST", "/auth/v1/token?grant_type=password", account, false);
    }
    sessions.save((JSONObject) session);
    JSONObject membership = (JSONObject) rpc("accept_invite", new JSONObject().put("code", invite.getString("inviteCode"))
        .put("email", invite.getString("email")).put("name", name));
    store.setCloudIdentity(membership.getString("company_id"), membership.getString("member_id"), invite.getString("email"));
    syncBlocking(false);
  }

  public String createInvite(String role, String email) throws Exception {
    JSONObject invite = (JSONObject) rpc("create_invite", new JSONObject().put("role", role).put("email", email));
    return MpsInviteLink.create(invite.getString("code"), email);
  }

  public synchronized void signOut() throws Exception {
    try {
      request("POST", "/auth/v1/logout", new JSONObject(), true);
    } catch (Exception ignored) {
      // The local session is cleared even when the backend cannot be reached.
    }
    sessions.clear();
    store.clearCloudIdentity();
    changed();
  }

  /**
   * Pushes the outbox (messages, chats and schedule first), then pulls the company and chat
   * snapshots and syncs media. Throws on failure so the background job can retry.
   */
  public synchronized void syncBlocking(boolean background) throws Exception {
    boolean pushFailed = false;
    try {
      for (boolean messagesOnly : new boolean[] {true, false}) {
        JSONObject operation;
        while ((operation = store.nextOperation(messagesOnly)) != null) {
          String id = operation.getString("id");
          try {
            push(operation);
          } catch (Exception failed) {
            if (failed instanceof HttpException && ((HttpException) failed).status < 500
                && "addChatMessage".equals(operation.optString("action"))) {
              store.rejectChatOperation(id, failed.getMessage());
              continue;
            }
            pushFailed = true;
            store.markOperationFailed(id, failed.getMessage());
            throw failed;
          }
          store.markOperationComplete(id);
        }
      }
      JSONArray incoming = store.applyCloudSnapshot((JSONObject) rpc("company_snapshot", new JSONObject()));
      JSONArray chats = store.applyChatSnapshot((JSONObject) rpc("chat_snapshot", new JSONObject()));
      for (int i = 0; i < chats.length(); i++) incoming.put(chats.get(i));
      syncMedia();
      if (background) NotificationHelper.showMessages(context, store, incoming);
    } catch (Exception failure) {
      // A failed push already left the status "retrying".
      if (!pushFailed) store.setCloudStatus("error", failure.getMessage());
      throw failure;
    } finally {
      changed();
    }
  }

  public synchronized void loadChatHistory(String chatId) throws Exception {
    JSONArray messages = (JSONArray) rpc("chat_history", new JSONObject().put("chat_id", chatId));
    store.applyChatHistory(chatId, messages == null ? new JSONArray() : messages);
    changed();
  }

  public void registerPushTokenAsync(String token) {
    executor.execute(() -> {
      try {
        rpc("register_device", new JSONObject().put("device_id", store.cloudDeviceId())
            .put("token", token).put("platform", "android"));
        store.setPushStatus(NotificationHelper.registrationStatus(context));
      } catch (Exception failed) {
        try { store.setPushStatus("retrying"); } catch (Exception ignored) {}
      }
      changed();
    });
  }

  /** Runs one sync on the background executor; a failure is left in the cloud status. */
  public void syncAsync() {
    executor.execute(() -> {
      try { syncBlocking(false); } catch (Exception ignored) {}
    });
  }

  public void close() { executor.shutdown(); }

  private void push(JSONObject operation) throws Exception {
    if ("addChatMessage".equals(operation.optString("action"))) {
      JSONObject record = operation.getJSONObject("record");
      rpc("send_chat_message", new JSONObject().put("id", record.getString("id"))
          .put("chat_id", record.getString("chatId")).put("body", record.getString("body")));
    } else {
      rpc("apply_operation", new JSONObject().put("operation", operation));
    }
  }

  /** Uploads local photos and avatars that have no storage path yet, and signs every stored one. */
  private void syncMedia() throws Exception {
    JSONObject media = store.cloudMediaSnapshot();
    String company = store.cloudCompanyId();
    JSONArray photos = media.getJSONArray("photos");
    for (int i = 0; i < photos.length(); i++) {
      JSONObject photo = photos.getJSONObject(i);
      String storagePath = mediaPath(photo.optString("path"), photo.optString("storagePath"),
          company + "/photos/" + photo.getString("id") + ".jpg");
      if (!storagePath.isEmpty()) store.updatePhotoCloudState(photo.getString("id"), storagePath, sign(storagePath));
    }
    JSONArray users = media.getJSONArray("users");
    for (int i = 0; i < users.length(); i++) {
      JSONObject user = users.getJSONObject(i);
      String storagePath = mediaPath(user.optString("avatarPath"), user.optString("avatarStoragePath"),
          company + "/avatars/" + user.getString("id") + ".jpg");
      if (!storagePath.isEmpty()) store.updateAvatarCloudState(user.getString("id"), storagePath, sign(storagePath));
    }
  }

  /** Returns the stored object's path, uploading the local file first when it has none. */
  private String mediaPath(String localPath, String storagePath, String target) throws Exception {
    if (!storagePath.isEmpty()) return storagePath;
    File file = new File(localPath);
    if (localPath.isEmpty() || localPath.startsWith("http") || !file.isFile()) return "";
    request("POST", "/storage/v1/object/media/" + target, Files.readAllBytes(file.toPath()), true);
    return target;
  }

  private String sign(String storagePath) throws Exception {
    JSONObject signed = (JSONObject) request("POST", "/storage/v1/object/sign/media/" + storagePath,
        new JSONObject().put("expiresIn", 7 * 24 * 3600), true);
    return store.cloudUrl() + "/storage/v1" + signed.getString("signedURL");
  }

  private Object rpc(String name, JSONObject parameters) throws Exception {
    return request("POST", "/rest/v1/rpc/" + name, parameters, true);
  }

  /** The stored session, renewed with its refresh token once it has expired. */
  private String accessToken() throws Exception {
    JSONObject session = sessions.load();
    if (session == null) throw new SecurityException("Sign in required.");
    if (session.optLong("expires_at", 0) * 1000L <= System.currentTimeMillis() + 30_000L) {
      session = (JSONObject) request("POST", "/auth/v1/token?grant_type=refresh_token",
          new JSONObject().put("refresh_token", session.getString("refresh_token")), false);
      sessions.save(session);
    }
    return session.getString("access_token");
  }

  private Object request(String method, String path, Object body, boolean authorized) throws Exception {
    if (!store.hasCloudConfiguration()) throw new IllegalStateException("Connect the company backend first.");
    HttpURLConnection connection = (HttpURLConnection) new URL(store.cloudUrl() + path).openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      connection.setRequestProperty("apikey", store.cloudKey());
      if (authorized) connection.setRequestProperty("Authorization", "Bearer " + accessToken());
      byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setRequestProperty("Content-Type", body instanceof byte[] ? "image/jpeg" : "application/json");
      if (body instanceof byte[]) connection.setRequestProperty("x-upsert", "true");
      connection.setDoOutput(true);
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int status = connection.getResponseCode();
      String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      Object value = text.trim().isEmpty() ? null : new JSONTokener(text).nextValue();
      if (status >= 400) {
        JSONObject error = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        throw new HttpException(status, error.optString("message", error.optString("error_description",
            error.optString("msg", "Cloud request failed (" + status + ")."))));
      }
      return value == JSONObject.NULL ? null : value;
    } finally {
      connection.disconnect();
    }
  }

  private static String read(InputStream input) throws IOException {
    if (input == null) return "";
    try (InputStream stream = input) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int count; (count = stream.read(buffer)) > 0; ) output.write(buffer, 0, count);
      return output.toString("UTF-8");
    }
  }

  private void changed() {
    if (onChange != null) new Handler(Looper.getMainLooper()).post(onChange);
  }

  private static final class HttpException extends IOException {
    final int status;

    HttpException(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}
