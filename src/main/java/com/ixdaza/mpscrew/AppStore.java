/*
 * Keeps all of the app's crew data as one JSON object held in memory and stored under a single
 * SharedPreferences key; the constructor loads and normalizes it, and almost every method that
 * changes it writes the whole object back with save. Public synchronized methods check the
 * signed-in user through currentUser and role helpers, then edit the live collection arrays in
 * place. When the cloud backend is enabled, records are stamped "pending" and changes are queued
 * in an outbox array: nextOperation feeds a sync loop, markOperationComplete and
 * markOperationFailed settle each entry, and applyCloudSnapshot swaps in server data and replays
 * the entries still queued. clientSnapshot builds a copy filtered by role for the UI, and private
 * chats are cached apart from the rest, tied to the cloud member and company they were synced for.
 */
package com.ixdaza.mpscrew;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Offline data store kept as one JSON document in SharedPreferences. */
public final class AppStore {
    /**
     * SharedPreferences file name. Every read and write goes through this name, so changing it
     * makes earlier stored data unreachable and the next launch starts from freshState.
     */
    private static final String PREFS = "mps_crew_v9";
    /**
     * The whole document lives under this single key, so each save rewrites every collection at
     * once.
     */
    private static final String STATE_KEY = "state";
    /**
     * Injected preferences handle, opened in private mode by the constructor and used by load and
     * save.
     */
    private final SharedPreferences prefs;
    /**
     * Root of all app data. The accessors below return the live arrays inside it, not copies, so
     * edits made through them change this object directly and only reach disk when save runs.
     * load, importJson and resetAll replace it outright.
     */
    private JSONObject state;

    public AppStore(Context context) {
        // MODE_PRIVATE limits the file to this app's own user id on the device.
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Loading in the constructor lets every other method assume state is non-null and already
        // normalized.
        load();
    }

    /**
     * Reads the stored text, builds the default document when nothing is stored, or parses and
     * normalizes what is stored, and writes back only when normalizing changed the text. A parse
     * or normalize failure falls through to the catch and replaces everything in memory with fresh
     * defaults, which stay unsaved until the next save call.
     */
    private synchronized void load() {
        // The empty-string default means a missing key and an empty stored value take the same
        // branch.
        String raw = prefs.getString(STATE_KEY, "");
        try {
            // An empty or absent value starts from freshState; any other value must parse as a
            // JSON object, or the catch below takes over.
            state = raw == null || raw.isEmpty() ? freshState() : new JSONObject(raw);
            // normalize also runs on freshState output; it changes nothing there apart from the
            // scope pack step, which does nothing without users.
            normalize();
            String normalized = state.toString();
            // Comparing the serialized forms skips a disk write on launches where normalize
            // changed nothing. On first launch raw is empty, so the default document is always
            // written once.
            if (!normalized.equals(raw)) prefs.edit().putString(STATE_KEY, normalized).apply();
        } catch (Exception ignored) {
            // Fallback after a corrupt or unreadable document. Stored data is not erased here, but
            // the next save overwrites it with this fresh state.
            state = freshState();
        }
    }

    /**
     * Builds the default document: schema version 11, every collection empty, default settings and
     * a cloud block set to local mode. teamId and the cloud deviceId are new random UUIDs on every
     * call, so resetAll also issues new ones.
     */
    private JSONObject freshState() {
        JSONObject value = new JSONObject();
        try {
            // Must agree with the version that normalize forces and clientSnapshot reports;
            // importJson accepts 9, 10 or 11.
            value.put("schemaVersion", 11);
            value.put("companyName", "Crewline Services");
            value.put("teamId", id());
            // An empty session id means no one is signed in; currentUser then returns null.
            value.put("sessionUserId", "");
            value.put("users", new JSONArray());
            value.put("jobs", new JSONArray());
            value.put("tasks", new JSONArray());
            value.put("shifts", new JSONArray());
            value.put("availability", new JSONArray());
            value.put("timeOff", new JSONArray());
            value.put("messages", new JSONArray());        // crew/office group messages
            value.put("timeEntries", new JSONArray());
            value.put("timeAudits", new JSONArray());
            value.put("expenses", new JSONArray());
            value.put("photos", new JSONArray());
            value.put("workNotes", new JSONArray());
            value.put("payHistory", new JSONArray());
            value.put("invites", new JSONArray());
            value.put("notifications", new JSONArray());
            value.put("outbox", new JSONArray());
            JSONObject settings = new JSONObject();
            settings.put("darkMode", true);
            settings.put("timezone", "America/Chicago");
            settings.put("weekStartsOn", "sunday");
            // Default overtime threshold kept in settings; the code here only stores it,
            // PayrollMath receives only the hourly rate.
            settings.put("overtimeAfterHours", 40.0);
            value.put("settings", settings);
            JSONObject cloud = new JSONObject();
            cloud.put("enabled", false);
            cloud.put("url", "");
            cloud.put("publishableKey", "");
            cloud.put("anonKey", ""); // legacy migration field
            cloud.put("lastSync", 0L);
            // Cloud status starts as "local"; configureCloud, setCloudIdentity,
            // clearCloudIdentity, markOperationFailed and applyCloudSnapshot move it between
            // configured, connected, sign_in_required, retrying and synced.
            cloud.put("status", "local");
            cloud.put("lastError", "");
            cloud.put("companyId", "");
            cloud.put("memberId", "");
            cloud.put("authEmail", "");
            cloud.put("authenticated", false);
            // initialUploadQueued and initialUploadComplete together make prepareInitialUpload a
            // one-time step per store.
            cloud.put("initialUploadQueued", false);
            cloud.put("initialUploadComplete", false);
            // Per-install identifier created here and by normalize only when missing, so it stays
            // stable once saved.
            cloud.put("deviceId", id());
            cloud.put("firebaseProjectId", "");
            cloud.put("firebaseAppId", "");
            cloud.put("firebaseApiKey", "");
            cloud.put("firebaseSenderId", "");
            cloud.put("pushStatus", "not_configured");
            value.put("cloud", cloud);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return value;
    }

    /**
     * Brings any loaded or imported document up to the current shape without overwriting values
     * that are already present: it forces the schema version, adds missing top-level keys,
     * collections, settings and cloud fields, migrates individual records, and finally seeds the
     * scope pack for stores that already have users. It runs from load and importJson, so it has
     * to cope with partial documents from older versions.
     */
    private void normalize() throws JSONException {
        // Written unconditionally, so a version 9 or 10 backup is labelled 11 once its fields have
        // been filled in below.
        state.put("schemaVersion", 11);
        if (!state.has("companyName")) state.put("companyName", "Crewline Services");
        if (!state.has("teamId")) state.put("teamId", id());
        if (!state.has("sessionUserId")) state.put("sessionUserId", "");
        String[] collections = {"users","jobs","tasks","shifts","availability","timeOff",
            "messages","timeEntries","timeAudits","expenses","photos","workNotes","payHistory","invites","notifications"};
        // optJSONArray returns null both when the key is missing and when it holds something other
        // than an array, so a wrongly typed value is replaced with an empty array here.
        for (String name : collections) if (state.optJSONArray(name) == null) state.put(name, new JSONArray());
        if (state.optJSONArray("outbox") == null) state.put("outbox", new JSONArray());
        // Default settings match freshState; an existing settings object is kept as is even if
        // some keys are missing.
        if (state.optJSONObject("settings") == null)
            state.put("settings", new JSONObject().put("darkMode", true).put("timezone", "America/Chicago").put("weekStartsOn", "sunday").put("overtimeAfterHours", 40.0));
        // A missing cloud block gets the full default set; the else branch fills in only the keys
        // an older cloud block lacks.
        if (state.optJSONObject("cloud") == null)
                state.put("cloud", new JSONObject().put("enabled", false).put("url", "").put("publishableKey", "").put("anonKey", "").put("lastSync", 0L)
                .put("status", "local").put("lastError", "").put("companyId", "").put("memberId", "")
                .put("authEmail", "").put("authenticated", false).put("initialUploadQueued", false).put("initialUploadComplete", false).put("deviceId", id())
                .put("firebaseProjectId", "").put("firebaseAppId", "").put("firebaseApiKey", "").put("firebaseSenderId", "")
                .put("pushStatus", "not_configured"));
        else {
            JSONObject cloud = state.optJSONObject("cloud");
            // Older documents only had anonKey; copying it into publishableKey keeps an existing
            // backend key working after upgrade.
            if (!cloud.has("publishableKey")) cloud.put("publishableKey", cloud.optString("anonKey", ""));
            // Status is inferred from the enabled flag when absent, so an enabled backend shows
            // "configured" rather than "local".
            if (!cloud.has("status")) cloud.put("status", cloud.optBoolean("enabled") ? "configured" : "local");
            if (!cloud.has("lastError")) cloud.put("lastError", "");
            if (!cloud.has("companyId")) cloud.put("companyId", "");
            if (!cloud.has("memberId")) cloud.put("memberId", "");
            if (!cloud.has("authEmail")) cloud.put("authEmail", "");
            if (!cloud.has("authenticated")) cloud.put("authenticated", false);
            if (!cloud.has("initialUploadQueued")) cloud.put("initialUploadQueued", false);
            if (!cloud.has("initialUploadComplete")) cloud.put("initialUploadComplete", false);
            if (!cloud.has("deviceId")) cloud.put("deviceId", id());
            if (!cloud.has("firebaseProjectId")) cloud.put("firebaseProjectId", "");
            if (!cloud.has("firebaseAppId")) cloud.put("firebaseAppId", "");
            if (!cloud.has("firebaseApiKey")) cloud.put("firebaseApiKey", "");
            if (!cloud.has("firebaseSenderId")) cloud.put("firebaseSenderId", "");
            if (!cloud.has("pushStatus")) cloud.put("pushStatus", "not_configured");
        }
        // Runs after the collections are guaranteed to exist, because migrateRecords iterates them
        // without null checks.
        migrateRecords();
        // The scope pack needs at least one user to act as owner or creator;
        // ensureApprovedScopePack also returns early when it has already run or the cloud backend
        // is enabled.
        if (isConfigured()) ensureApprovedScopePack();
    }

    /**
     * Fills fields that newer code reads but older records lack, on users, jobs, tasks and time
     * entries. Null array slots are skipped. It only adds keys or renames legacy job status
     * values; it never removes records or fields.
     */
    private void migrateRecords() throws JSONException {
        for (int i = 0; i < users().length(); i++) {
            JSONObject record = users().optJSONObject(i); if (record == null) continue;
            if (!record.has("email")) record.put("email", "");
            // Missing titles come from the role, for example role "manager" gives "Project
            // Manager" and any unrecognised role gives "Crew Member".
            if (!record.has("title")) record.put("title", roleTitle(record.optString("role")));
            if (!record.has("avatarPath")) record.put("avatarPath", "");
            if (!record.has("notificationsEnabled")) record.put("notificationsEnabled", true);
        }
        for (int i = 0; i < jobs().length(); i++) {
            JSONObject job = jobs().optJSONObject(i); if (job == null) continue;
            // name and title are kept as aliases: whichever exists fills the other, and a job with
            // neither gets "Project" in both.
            if (!job.has("name")) job.put("name", job.optString("title", "Project"));
            if (!job.has("title")) job.put("title", job.optString("name", "Project"));
            if (!job.has("description")) job.put("description", job.optString("notes", ""));
            if (!job.has("premises")) job.put("premises", job.optString("address", ""));
            // Start and end dates come from the legacy scheduledDate, or today's local date when
            // that is also missing.
            if (!job.has("startDate")) job.put("startDate", job.optString("scheduledDate", today()));
            if (!job.has("endDate")) job.put("endDate", job.optString("scheduledDate", today()));
            if (!job.has("color")) job.put("color", "#20C766");
            String status = job.optString("status", "active");
            // Legacy statuses are folded into the current set: scheduled and in_progress become
            // active, skipped becomes on_hold; any other value is left untouched.
            if ("scheduled".equals(status) || "in_progress".equals(status)) job.put("status", "active");
            if ("skipped".equals(status)) job.put("status", "on_hold");
            // Builds the multi-assignee list from the single assignedTo field, so a job with
            // assignedTo "u1" gets ["u1"] and an unassigned job gets [].
            if (job.optJSONArray("assignedUserIds") == null) {
                JSONArray assignees = new JSONArray();
                String assignedTo = job.optString("assignedTo", "");
                if (!assignedTo.isEmpty()) assignees.put(assignedTo);
                job.put("assignedUserIds", assignees);
            }
        }
        for (int i = 0; i < tasks().length(); i++) {
            JSONObject task = tasks().optJSONObject(i); if (task == null) continue;
            // assignments copies an existing list or wraps the single assignedTo value, matching
            // the job migration above.
            if (task.optJSONArray("assignedUserIds") == null) task.put("assignedUserIds", assignments(task));
            if (!task.has("workArea")) task.put("workArea", "");
        }
        for (int i = 0; i < timeEntries().length(); i++) {
            JSONObject entry = timeEntries().optJSONObject(i); if (entry == null) continue;
            if (!entry.has("projectId")) entry.put("projectId", "");
            if (!entry.has("approvalStatus"))
                entry.put("approvalStatus", entry.optLong("end", 0) > 0 ? "pending" : "open");
            if (!entry.has("correctionReason")) entry.put("correctionReason", "");
        }
    }

    /**
     * Serializes the full document and hands it to apply(), which writes asynchronously. Helpers
     * such as addNotification, addSystemMessage and clearPrivateChats do not save, so their
     * callers must.
     */
    public synchronized void save() { prefs.edit().putString(STATE_KEY, state.toString()).apply(); }
    /**
     * A store counts as set up as soon as any user exists, whether from setupOwner, seedDemo, an
     * import or a cloud snapshot.
     */
    public synchronized boolean isConfigured() { return users().length() > 0; }
    /**
     * Falls back to the default company name when the key is missing.
     */
    public synchronized String companyName() { return state.optString("companyName", "Crewline Services"); }

    // ───────────────────────── setup/session ─────────────────────────
    public synchronized void setupOwner(String companyName, String ownerName, String pin) throws JSONException {
        // Short form used when only name and PIN are collected: blank email and the title "Owner".
        setupOwner(companyName, ownerName, "", "Owner", pin);
    }

    /**
     * Creates the first account as an owner on an empty store and signs it in. Validation runs
     * before any write, so a bad PIN or a short name leaves state unchanged.
     */
    public synchronized void setupOwner(String companyName, String ownerName, String ownerEmail,
                                        String ownerTitle, String pin) throws JSONException {
        // Refusing when any user exists stops setup from adding an extra owner to a store that is
        // already set up.
        if (isConfigured()) throw new SecurityException("Owner setup has already been completed.");
        validatePin(pin);
        // Names must have at least two characters after trimming.
        if (ownerName == null || ownerName.trim().length() < 2) throw new IllegalArgumentException("Enter the owner's name.");
        // A blank company name falls back to the default name.
        state.put("companyName", clean(companyName, "Crewline Services"));
        JSONObject owner = new JSONObject();
        owner.put("id", id()); owner.put("name", ownerName.trim()); owner.put("email", clean(ownerEmail, "")); owner.put("title", clean(ownerTitle, "Owner"));
        // Only the SHA-256 hex from pinHash is stored; login compares hashes and never the PIN
        // itself.
        owner.put("role", "owner"); owner.put("pinHash", pinHash(pin)); owner.put("hourlyRate", 0.0);
        owner.put("active", true); owner.put("avatarPath", ""); owner.put("notificationsEnabled", true); owner.put("createdAt", now());
        users().put(owner);
        // The new owner is signed in straight away, so the requireOwner and requireManagement
        // checks used by later calls pass.
        state.put("sessionUserId", owner.getString("id"));
        // Now that a user exists, the scope pack can be applied; it was skipped during load
        // because the store had no users.
        ensureApprovedScopePack();
        // The welcome message and any scope pack changes go to disk in the single save that
        // follows.
        addSystemMessage("Owner account created. Add your crew from the Team tab.");
        save();
    }

    /**
     * Fills an empty store with demonstration data: three users sharing one PIN, two projects, two
     * tasks and one shift, with the owner signed in. It calls the internal creators, which do no
     * role checks, so it works before any sign-in.
     */
    public synchronized void seedDemo() throws JSONException {
        if (isConfigured()) throw new IllegalStateException("Data already exists.");
        state.put("companyName", "Crewline Services — Demo");
        // newUser hashes the PIN and stamps syncState, so demo users look like normal records.
        JSONObject owner = newUser("Alex Morgan", "alex.morgan@demo.example", "Project Manager", "owner", "0000", 25.00);
        JSONObject manager = newUser("Site Manager", "manager@example.com", "Project Manager", "manager", "0000", 22.00);
        JSONObject employee = newUser("Crew Member", "crew@example.com", "Construction Crew", "employee", "0000", 18.00);
        users().put(owner); users().put(manager); users().put(employee);
        // Signing in the owner before creating jobs means currentUser and the audit and
        // notification helpers have a real actor.
        state.put("sessionUserId", owner.getString("id"));
        // The project is created with the employee as its single assignee and the owner as
        // creator.
        JSONObject job1 = createJobInternal("Cedar Lane Repair", "48 Cedar Lane", employee.getString("id"), today(),
                "Floor leveling, drywall repairs, flooring and trim.", owner.getString("id"));
        JSONObject job2 = createJobInternal("West Birch Drywall", "905 West Birch", manager.getString("id"), today(),
                "Patch measured wall openings and document completion photos.", owner.getString("id"));
        // createTaskInternal also adds a "New task assigned" notification for the assignee.
        createTaskInternal(job1.getString("id"), "Level front floor",
                "Jack and level the sagging front/right floor area.", employee.getString("id"), today(), owner.getString("id"));
        createTaskInternal(job2.getString("id"), "Patch bedroom drywall",
                "Complete measured drywall repairs and photograph each finished patch.", manager.getString("id"), today(), owner.getString("id"));
        createShiftInternal(employee.getString("id"), job1.getString("id"), today(), "08:00", "16:30", "48 Cedar Lane",
                "Floor and wall repairs", owner.getString("id"));
        // Because the demo description and details match the text that upgradeScopeProject and
        // upgradeScopeTask treat as replaceable, a matching scope entry overwrites them instead of
        // appending to them.
        ensureApprovedScopePack();
        addSystemMessage("Welcome to the Daily Operations demonstration for Crewline Services. Demo PIN for every profile is 0000.");
        save();
    }

    // Adds the approved scope projects and tasks from ScopeCatalog once, upgrading
    // matching existing records. Skipped while the cloud backend is enabled.
    private void ensureApprovedScopePack() throws JSONException {
        // The pack flag makes this one-time: once it is set, later calls return here even if the
        // scope records have been deleted.
        if (!isConfigured() || state.optBoolean(ScopeCatalog.PACK_KEY, false)) return;
        // Returning before the flag is set means the pack is still applied on a later call if the
        // cloud backend is turned off.
        if (cloud().optBoolean("enabled", false)) return;
        // The first active owner receives the projects; without one, the signed-in user is
        // recorded as creator and the projects are created unassigned.
        String owner = firstOwnerId();
        String creator = owner.isEmpty() ? state.optString("sessionUserId", "") : owner;
        int createdProjects = 0;
        int createdTasks = 0;
        for (ScopeCatalog.ProjectScope scope : ScopeCatalog.PROJECTS) {
            // A match by scope key, address or title upgrades the existing project instead of
            // creating a duplicate.
            JSONObject project = findScopeProject(scope);
            if (project == null) {
                // New scope projects are dated today and assigned to the owner id, which may be
                // empty.
                project = createJobInternal(scope.title, scope.address, owner, today(),
                        scope.description, creator);
                createdProjects++;
            } else {
                upgradeScopeProject(project, scope, owner);
            }
            // Stamping the scope key on both new and matched projects lets later lookups match by
            // key first.
            project.put("scopeKey", scope.key);
            project.put("color", scope.color);
            // syncState is "pending" or "local" depending on the cloud flag at this moment.
            project.put("syncState", syncState());
            // Tasks go to the project's lead, or to the owner when the project has none.
            String assigned = clean(project.optString("assignedTo", ""), owner);
            for (ScopeCatalog.TaskScope taskScope : scope.tasks) {
                JSONObject task = findScopeTask(project.optString("id"), taskScope);
                // Only newly created tasks are counted; upgraded ones are left out of the
                // notification text.
                if (task == null) { createScopeTask(project.optString("id"), taskScope, assigned, creator); createdTasks++; }
                else upgradeScopeTask(task, taskScope, assigned);
            }
        }
        // Set even when nothing was created or changed, so the catalogue is applied once per
        // store.
        state.put(ScopeCatalog.PACK_KEY, true);
        // The owner is notified only when something new was added. No save happens here;
        // setupOwner and seedDemo save, and on load the changed text is written by load itself.
        if (!owner.isEmpty() && (createdProjects > 0 || createdTasks > 0)) addNotification(owner,
                "Maple and Cedar scopes added", "Two Harbor Point Homes projects and " + createdTasks
                + " new scope tasks are ready in Projects and Tasks.");
    }

    /**
     * Returns the first job, in array order, that matches the scope by scope key, by normalized
     * address or by current or legacy title. All three tests run on each job before moving on, so
     * an earlier job matching only by title wins over a later job matching by key.
     */
    private JSONObject findScopeProject(ScopeCatalog.ProjectScope scope) {
        // Normalizing both sides makes "12 Main Street" and "12 main st." both reduce to
        // "12mainst".
        String addressKey = siteKey(scope.address);
        for (int i = 0; i < jobs().length(); i++) {
            JSONObject job = jobs().optJSONObject(i); if (job == null) continue;
            if (scope.key.equals(job.optString("scopeKey"))) return job;
            // Jobs without an address field are compared by their premises alias.
            if (addressKey.equals(siteKey(job.optString("address", job.optString("premises", ""))))) return job;
            // name is preferred to title, matching how jobs are displayed after migration.
            if (matchesTitle(job.optString("name", job.optString("title", "")), scope.title, scope.legacyTitles)) return job;
        }
        return null;
    }

    /**
     * Brings a matched project in line with its catalogue entry without losing local work: legacy
     * titles are renamed, a blank address is filled, an unassigned project goes to the owner, and
     * the description is replaced or extended. updatedAt is always refreshed.
     */
    private void upgradeScopeProject(JSONObject job, ScopeCatalog.ProjectScope scope, String owner) throws JSONException {
        // Only titles listed as legacy are renamed, so a project a user has renamed to something
        // else keeps its name.
        if (matchesAny(job.optString("name", job.optString("title", "")), scope.legacyTitles)) {
            job.put("name", scope.title); job.put("title", scope.title);
        }
        if (job.optString("address", "").trim().isEmpty()) {
            job.put("address", scope.address); job.put("premises", scope.address);
        }
        if (job.optString("assignedTo", "").trim().isEmpty() && !owner.isEmpty()) {
            // Setting both fields keeps the single lead and the assignee list consistent, as
            // putAssignments would.
            job.put("assignedTo", owner); job.put("assignedUserIds", new JSONArray().put(owner));
        }
        String existingDescription = job.optString("description", job.optString("notes", "")).trim();
        // A blank description, or the exact text the demo seed writes, is treated as a placeholder
        // and replaced by the catalogue text.
        if (existingDescription.isEmpty() || "Floor leveling, drywall repairs, flooring and trim.".equals(existingDescription)) {
            job.put("description", scope.description); job.put("notes", scope.description);
        } else if (!existingDescription.contains(scope.description)) {
            // For example a description "Bring ladder" becomes "Bring ladder", a blank line, then
            // "Approved scope summary: " followed by the catalogue description; notes is kept
            // identical.
            String combined = existingDescription + "\n\nApproved scope summary: " + scope.description;
            job.put("description", combined); job.put("notes", combined);
        }
        job.put("updatedAt", now());
    }

    /**
     * Looks only at tasks of the given project, matching by scope key first and then by current or
     * legacy title; the first matching task in array order is returned.
     */
    private JSONObject findScopeTask(String projectId, ScopeCatalog.TaskScope scope) {
        for (int i = 0; i < tasks().length(); i++) {
            JSONObject task = tasks().optJSONObject(i);
            if (task == null || !projectId.equals(task.optString("projectId"))) continue;
            if (scope.key.equals(task.optString("scopeKey"))) return task;
            if (matchesTitle(task.optString("title"), scope.title, scope.legacyTitles)) return task;
        }
        return null;
    }

    private JSONObject createScopeTask(String projectId, ScopeCatalog.TaskScope scope,
                                       String assignedTo, String creator) throws JSONException {
        JSONObject task = new JSONObject();
        task.put("id", id()); task.put("projectId", projectId); task.put("scopeKey", scope.key);
        task.put("title", scope.title); task.put("details", scope.details);
        // A blank assignee is stored as an empty string, leaving the task unassigned.
        task.put("assignedTo", clean(assignedTo, "")); task.put("dueDate", "");
        task.put("status", "todo"); task.put("createdBy", creator);
        task.put("createdAt", now()); task.put("updatedAt", now()); task.put("syncState", syncState());
        tasks().put(task); return task;
    }

    /**
     * Like upgradeScopeProject for tasks: legacy titles are renamed, placeholder details replaced,
     * and other details kept after the catalogue text instead of before it.
     */
    private void upgradeScopeTask(JSONObject task, ScopeCatalog.TaskScope scope, String assignee) throws JSONException {
        if (matchesAny(task.optString("title", ""), scope.legacyTitles)) task.put("title", scope.title);
        String existingDetails = task.optString("details", "").trim();
        // Blank details, or the exact text the demo seed writes, count as placeholders and are
        // replaced.
        if (existingDetails.isEmpty() || "Jack and level the sagging front/right floor area.".equals(existingDetails)) {
            task.put("details", scope.details);
        } else if (!existingDetails.contains(scope.details)) {
            // Existing user notes are preserved under a "Previous task note:" heading below the
            // catalogue details.
            task.put("details", scope.details + "\n\nPrevious task note: " + existingDetails);
        }
        // An existing assignee is never replaced; only an empty one is filled.
        if (task.optString("assignedTo", "").trim().isEmpty() && !assignee.isEmpty()) task.put("assignedTo", assignee);
        // Adds an empty due date only when the key is missing, so an existing date is kept.
        if (!task.has("dueDate")) task.put("dueDate", "");
        task.put("scopeKey", scope.key); task.put("updatedAt", now()); task.put("syncState", syncState());
    }

    /**
     * Returns the id of the first user, in array order, whose role is owner and who is not marked
     * inactive (a missing active flag counts as active); returns an empty string when there is
     * none.
     */
    private String firstOwnerId() {
        for (int i = 0; i < users().length(); i++) {
            JSONObject user = users().optJSONObject(i);
            if (user != null && "owner".equals(user.optString("role")) && user.optBoolean("active", true))
                return user.optString("id", "");
        }
        return "";
    }

    /**
     * Exact title compared case-insensitively after trimming, so " level FLOOR " matches "Level
     * Floor"; otherwise falls back to the legacy list.
     */
    private static boolean matchesTitle(String actual, String exact, String[] legacy) {
        String value = actual == null ? "" : actual.trim();
        return exact.equalsIgnoreCase(value) || matchesAny(value, legacy);
    }

    /**
     * Case-insensitive match against any candidate; a null list or null entries never match.
     */
    private static boolean matchesAny(String actual, String[] candidates) {
        String value = actual == null ? "" : actual.trim();
        if (candidates == null) return false;
        for (String candidate : candidates) {
            if (candidate != null && candidate.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /**
     * Reduces an address to a comparison key: lower-case it in Locale.US, shorten the whole words
     * road and street to rd and st, then drop everything except a to z and 0 to 9. For example "48
     * Oak Road, Unit 2" becomes "48oakrdunit2".
     */
    private static String siteKey(String address) {
        return (address == null ? "" : address.toLowerCase(Locale.US))
                .replaceAll("\\broad\\b", "rd").replaceAll("\\bstreet\\b", "st")
                .replaceAll("[^a-z0-9]", "");
    }

    /**
     * Builds a user record without validating it; callers check role, PIN and name first. Negative
     * rates are clamped to 0 by Math.max.
     */
    private JSONObject newUser(String name, String email, String title, String role, String pin, double rate)
            throws JSONException {
        JSONObject value = new JSONObject();
        value.put("id", id()); value.put("name", name); value.put("email", clean(email, ""));
        value.put("title", clean(title, roleTitle(role))); value.put("role", role);
        value.put("pinHash", pinHash(pin)); value.put("hourlyRate", Math.max(0, rate));
        value.put("active", true); value.put("avatarPath", ""); value.put("notificationsEnabled", true);
        value.put("createdAt", now()); value.put("updatedAt", now()); value.put("syncState", syncState());
        return value;
    }

    // ───────────────────────── raw arrays ─────────────────────────
    public synchronized JSONArray users() { return state.optJSONArray("users"); }
    /**
     * Each accessor returns the live array inside state, not a copy, so callers that change it
     * must still call save. normalize guarantees these keys exist, so they do not return null
     * after load.
     */
    public synchronized JSONArray jobs() { return state.optJSONArray("jobs"); }
    public synchronized JSONArray tasks() { return state.optJSONArray("tasks"); }
    public synchronized JSONArray shifts() { return state.optJSONArray("shifts"); }
    public synchronized JSONArray availability() { return state.optJSONArray("availability"); }
    public synchronized JSONArray timeOff() { return state.optJSONArray("timeOff"); }
    public synchronized JSONArray messages() { return state.optJSONArray("messages"); }
    public synchronized JSONArray timeEntries() { return state.optJSONArray("timeEntries"); }
    public synchronized JSONArray timeAudits() { return state.optJSONArray("timeAudits"); }
    public synchronized JSONArray expenses() { return state.optJSONArray("expenses"); }
    public synchronized JSONArray workNotes() { return state.optJSONArray("workNotes"); }
    public synchronized JSONArray photos() { return state.optJSONArray("photos"); }
    public synchronized JSONArray payHistory() { return state.optJSONArray("payHistory"); }
    public synchronized JSONArray invites() { return state.optJSONArray("invites"); }
    public synchronized JSONArray notifications() { return state.optJSONArray("notifications"); }
    public synchronized JSONArray outbox() { return state.optJSONArray("outbox"); }
    public synchronized JSONObject cloud() { return state.optJSONObject("cloud"); }
    public synchronized JSONObject settings() { return state.optJSONObject("settings"); }

    /**
     * Resolves the session id to a user; an empty id or a removed user gives null, which the
     * require helpers treat as signed out.
     */
    public synchronized JSONObject currentUser() { return findById(users(), state.optString("sessionUserId", "")); }
    public synchronized JSONObject user(String id) { return findById(users(), id); }
    public synchronized JSONObject job(String id) { return findById(jobs(), id); }
    public synchronized JSONObject task(String id) { return findById(tasks(), id); }
    public synchronized JSONObject shift(String id) { return findById(shifts(), id); }
    public synchronized JSONObject photo(String id) { return findById(photos(), id); }

    /**
     * Unlocks a local profile with its PIN and returns false, without throwing, on any mismatch.
     * When the store is connected and authenticated to the cloud, only that cloud member's profile
     * may be unlocked.
     */
    public synchronized boolean login(String userId, String pin) {
        if (cloud().optBoolean("enabled", false) && cloud().optBoolean("authenticated", false)) {
            String cloudMember = cloud().optString("memberId", "");
            // An empty member id does not restrict anything, for example before setCloudIdentity
            // has run.
            if (!cloudMember.isEmpty() && !cloudMember.equals(userId)) return false;
        }
        JSONObject user = user(userId);
        // Inactive profiles cannot sign in even with a correct PIN.
        if (user == null || !user.optBoolean("active", true)) return false;
        if (!user.optString("pinHash").equals(pinHash(pin))) return false;
        // org.json put only throws for a null key or a non-finite number, neither of which can
        // happen here, so the exception is ignored.
        try { state.put("sessionUserId", userId); } catch (JSONException ignored) {}
        save(); return true;
    }
    /**
     * Clears only the local session; the cloud identity and its cached chats stay in place.
     */
    public synchronized void logout() { try { state.put("sessionUserId", ""); } catch (JSONException ignored) {} save(); }
    public synchronized boolean isOwner() { return hasRole("owner"); }
    public synchronized boolean isManager() { return hasRole("manager"); }
    /**
     * True for both owners and managers; most editing methods rely on this through
     * requireManagement.
     */
    public synchronized boolean isManagement() { return isOwner() || isManager(); }
    public synchronized boolean isEmployee() { return hasRole("employee"); }
    /**
     * False when no one is signed in, so every role check fails closed.
     */
    private boolean hasRole(String role) { JSONObject user = currentUser(); return user != null && role.equals(user.optString("role")); }

    // ───────────────────────── user/profile/settings ─────────────────────────
    public synchronized JSONObject addUser(String name, String role, String pin, double hourlyRate) throws JSONException {
        // Short form used when only a name is given: blank email and a title taken from the role.
        return addUser(name, "", roleTitle(role), role, pin, hourlyRate);
    }

    /**
     * Owner-only creation of a crew profile. Role, four-digit PIN and name length are checked
     * before anything is built, so a rejected call changes nothing.
     */
    public synchronized JSONObject addUser(String name, String email, String title, String role, String pin, double rate)
            throws JSONException {
        requireOwner(); validateRole(role); validatePin(pin);
        if (name == null || name.trim().length() < 2) throw new IllegalArgumentException("Enter the crew member's name.");
        JSONObject user = newUser(name.trim(), email, title, role, pin, rate);
        users().put(user);
        // The welcome text uses the lower-cased role title, for example "Your project manager
        // profile is ready."
        addNotification(user.getString("id"), "Welcome to Daily Operations", "Your " + roleTitle(role).toLowerCase(Locale.US) + " profile is ready.");
        save();
        return user;
    }

    public synchronized void updateUser(String id, String name, String role, double hourlyRate, boolean active, String newPin) throws JSONException {
        // Blank email and title make clean keep the stored values in the full overload.
        updateUser(id, name, "", "", role, hourlyRate, active, newPin);
    }

    /**
     * Owner-only edit of another profile. Name, email and title fall back to stored values when
     * blank; role, rate and active are always overwritten.
     */
    public synchronized void updateUser(String id, String name, String email, String title, String role,
                                        double hourlyRate, boolean active, String newPin) throws JSONException {
        requireOwner();
        JSONObject user = user(id); if (user == null) throw new IllegalArgumentException("Crew member not found.");
        validateRole(role);
        // Both sides come from the same users array, so reference equality detects the owner
        // editing their own record; changing their role to manager, or unticking active, throws
        // here.
        if (user == currentUser() && (!"owner".equals(role) || !active))
            throw new IllegalArgumentException("The signed-in owner cannot remove their own owner access.");
        // A blank newPin keeps the current PIN; a new one is checked before anything is written.
        boolean pinChange = newPin != null && !newPin.isEmpty(); if (pinChange) validatePin(newPin);
        // Writes start only after every check has passed, so a rejected update leaves the record
        // untouched.
        user.put("name", clean(name, user.optString("name")));
        // A missing stored title falls back to the role's default title.
        user.put("email", clean(email, user.optString("email"))); user.put("title", clean(title, user.optString("title", roleTitle(role))));
        // Negative hourly rates are stored as 0.
        user.put("role", role); user.put("hourlyRate", Math.max(0, hourlyRate));
        user.put("active", active);
        if (pinChange) user.put("pinHash", pinHash(newPin));
        user.put("updatedAt", now()); user.put("syncState", syncState()); save();
    }

    /**
     * Self-service edit for any signed-in user; blank fields keep their stored values.
     */
    public synchronized void updateProfile(String name, String email, String title) throws JSONException {
        JSONObject user = requireSignedIn();
        user.put("name", clean(name, user.optString("name"))); user.put("email", clean(email, user.optString("email")));
        user.put("title", clean(title, user.optString("title"))); user.put("updatedAt", now());
        user.put("syncState", syncState()); save();
    }

    /**
     * A blank path clears the avatar because clean falls back to an empty string.
     */
    public synchronized void updateAvatar(String path) throws JSONException {
        JSONObject user = requireSignedIn();
        user.put("avatarPath", clean(path, "")); user.put("updatedAt", now()); user.put("syncState", syncState());
        save();
    }

    /**
     * Requires the current PIN before accepting a new one. syncState is not touched, and changePin
     * is one of the actions isSyncMutation refuses to queue.
     */
    public synchronized void changePin(String currentPin, String newPin) throws JSONException {
        JSONObject user = requireSignedIn();
        if (!user.optString("pinHash").equals(pinHash(currentPin))) throw new SecurityException("Current PIN is incorrect.");
        validatePin(newPin); user.put("pinHash", pinHash(newPin)); user.put("updatedAt", now()); save();
    }

    /**
     * Dark mode is a device setting shared by every profile on this store, but a session is still
     * required.
     */
    public synchronized void setDarkMode(boolean enabled) throws JSONException { requireSignedIn(); settings().put("darkMode", enabled); save(); }
    public synchronized void setNotificationsEnabled(boolean enabled) throws JSONException {
        JSONObject user = requireSignedIn(); user.put("notificationsEnabled", enabled); user.put("updatedAt", now());
        user.put("syncState", syncState()); save();
    }

    /**
     * Returns a new array every time, by deep copy or by wrapping assignedTo, so callers can add
     * ids without changing the item until putAssignments writes the list back.
     */
    private static JSONArray assignments(JSONObject item) throws JSONException {
        JSONArray existing = item.optJSONArray("assignedUserIds");
        if (existing != null) return new JSONArray(existing.toString());
        JSONArray values = new JSONArray();
        if (!item.optString("assignedTo").isEmpty()) values.put(item.optString("assignedTo"));
        return values;
    }

    /**
     * Validates a requested assignee list: null or more than 100 entries is rejected, every id
     * must name an active user, and duplicates are dropped in order, so ["a","b","a"] becomes
     * ["a","b"]. An empty list is allowed and means no assignees.
     */
    private JSONArray validAssignees(JSONArray source) throws JSONException {
        JSONArray values = new JSONArray();
        if (source == null || source.length() > 100) throw new IllegalArgumentException("Choose up to 100 team members.");
        for (int i = 0; i < source.length(); i++) {
            String id = source.getString(i); JSONObject user = user(id);
            if (user == null || !user.optBoolean("active", true)) throw new IllegalArgumentException("Choose active team members.");
            if (!arrayContains(values, id)) values.put(id);
        }
        return values;
    }

    /**
     * Writes a new assignee list and keeps the related fields consistent. The current lead stays
     * if still listed; otherwise the first id, or "", becomes the lead. Acknowledgements are kept
     * only for members still assigned, so acknowledged [a,c] with new list [a,b] becomes [a].
     */
    private void putAssignments(JSONObject item, JSONArray values) throws JSONException {
        item.put("assignedUserIds", new JSONArray(values.toString()));
        if (!arrayContains(values, item.optString("assignedTo"))) item.put("assignedTo", values.optString(0, ""));
        JSONArray acknowledged = new JSONArray();
        JSONArray previous = item.optJSONArray("acknowledgedUserIds");
        if (previous != null)
            for (int i = 0; i < previous.length(); i++)
                if (arrayContains(values, previous.optString(i))) acknowledged.put(previous.optString(i));
        item.put("acknowledgedUserIds", acknowledged);
        // assignmentsVersion 2 marks items whose multi-assignee fields were written through this
        // helper.
        item.put("assignmentsVersion", 2);
    }

    /**
     * An item counts as assigned to a user through either the single lead field or the list.
     */
    private static boolean assignedTo(JSONObject item, String userId) {
        return userId.equals(item.optString("assignedTo")) || arrayContains(item.optJSONArray("assignedUserIds"), userId);
    }

    /**
     * Adds local notifications for ids present now but not in the previous list, skipping the
     * actor. With the cloud enabled nothing is added here. currentUser is non-null because every
     * caller has passed requireManagement.
     */
    private void notifyNewAssignees(JSONArray previous, JSONObject item, String title) throws JSONException {
        if (cloud().optBoolean("enabled")) return;
        JSONArray current = assignments(item);
        for (int i = 0; i < current.length(); i++) {
            String id = current.getString(i);
            if (!arrayContains(previous, id) && !id.equals(currentUser().optString("id")))
                addNotification(id, title, item.optString("title"));
        }
    }

    // ───────────────────────── projects/tasks/photos ─────────────────────────
    public synchronized JSONObject createJob(String title, String address, JSONArray assignedIds, String scheduledDate, String notes)
            throws JSONException {
        // Creates the project with the first chosen member as lead through createJobInternal, then
        // putAssignments stores the full list; the empty previous list makes every assignee except
        // the actor get a notification.
        requireManagement(); JSONArray assignees = validAssignees(assignedIds);
        JSONObject job = createJobInternal(title, address, assignees.optString(0, ""), scheduledDate, notes, currentUser().getString("id"));
        putAssignments(job, assignees); notifyNewAssignees(new JSONArray(), job, "Project assigned"); save(); return job;
    }

    public synchronized void updateJob(String id, String title, String address, JSONArray assignedIds, String scheduledDate, String notes)
            throws JSONException {
        // Validation happens before the lookup so an invalid member list fails without touching
        // the project.
        requireManagement(); JSONArray assignees = validAssignees(assignedIds); JSONObject job = job(id);
        if (job == null) throw new IllegalArgumentException("Project not found.");
        // The previous list must be captured before the legacy updateJob below replaces
        // assignedUserIds, or newly added members could not be told apart.
        JSONArray previous = assignments(job);
        // The current lead is kept if still selected; otherwise the first chosen member becomes
        // lead. The inner call saves once and putAssignments then replaces its single-member list.
        updateJob(id, title, address, arrayContains(assignees, job.optString("assignedTo")) ? job.optString("assignedTo") : assignees.optString(0, ""), scheduledDate, notes);
        putAssignments(job, assignees); notifyNewAssignees(previous, job, "Project assigned"); save();
    }

    public synchronized JSONObject createTask(String projectId, String title, String details, JSONArray assignedIds, String dueDate, String workArea)
            throws JSONException {
        // Same pattern as createJob for tasks. workArea is length-checked before trimming, so 80
        // characters including surrounding spaces is the limit; a null workArea throws.
        requireManagement(); JSONArray assignees = validAssignees(assignedIds);
        if (workArea.length() > 80) throw new IllegalArgumentException("Room / work area must be 80 characters or fewer.");
        // Passing an empty assignee stops createTaskInternal sending its single-assignee
        // notification; notifyNewAssignees notifies the full list instead.
        JSONObject task = createTask(projectId, title, details, "", dueDate);
        putAssignments(task, assignees); task.put("workArea", workArea.trim()); notifyNewAssignees(new JSONArray(), task, "New task assigned"); save(); return task;
    }

    public synchronized void updateTask(String id, String projectId, String title, String details, JSONArray assignedIds, String dueDate, String workArea)
            throws JSONException {
        requireManagement(); JSONArray assignees = validAssignees(assignedIds);
        if (workArea.length() > 80) throw new IllegalArgumentException("Room / work area must be 80 characters or fewer.");
        // An empty project id is allowed and detaches the task from any project.
        if (!projectId.isEmpty() && job(projectId) == null) throw new IllegalArgumentException("Project not found.");
        JSONObject task = task(id); if (task == null) throw new IllegalArgumentException("Task not found.");
        JSONArray previous = assignments(task);
        // Keeps the current lead if still selected, like updateJob, before the full list is
        // written.
        updateTask(id, projectId, title, details, arrayContains(assignees, task.optString("assignedTo")) ? task.optString("assignedTo") : assignees.optString(0, ""), dueDate);
        putAssignments(task, assignees); task.put("workArea", workArea.trim()); notifyNewAssignees(previous, task, "New task assigned"); save();
    }


    /**
     * Single-assignee form. The assignee id is not checked against users here, and no notification
     * is sent.
     */
    public synchronized JSONObject createJob(String title, String address, String assignedTo, String scheduledDate, String notes)
            throws JSONException {
        requireManagement();
        JSONObject job = createJobInternal(title, address, assignedTo, scheduledDate, notes, currentUser().getString("id"));
        save(); return job;
    }

    /**
     * Shared project builder with no permission check of its own; public callers run
     * requireManagement first, while seedDemo and the scope pack call it directly. Titles need two
     * characters after trimming. The record is appended to jobs but not saved.
     */
    private JSONObject createJobInternal(String title, String address, String assignedTo, String scheduledDate,
                                         String notes, String createdBy) throws JSONException {
        if (title == null || title.trim().length() < 2) throw new IllegalArgumentException("Enter a job title.");
        JSONObject job = new JSONObject(); job.put("id", id()); job.put("title", title.trim());
        job.put("name", title.trim());
        // address and premises are written as aliases so both older and newer readers find the
        // value.
        job.put("address", clean(address, "")); job.put("premises", clean(address, ""));
        job.put("assignedTo", clean(assignedTo, ""));
        JSONArray assignees = new JSONArray();
        // A blank assignee gives an empty list, keeping the list consistent with assignedTo.
        if (assignedTo != null && !assignedTo.trim().isEmpty()) assignees.put(assignedTo.trim());
        job.put("assignedUserIds", assignees);
        // One date fills scheduledDate, startDate and endDate; a blank date becomes today's local
        // date.
        job.put("scheduledDate", clean(scheduledDate, today())); job.put("startDate", clean(scheduledDate, today()));
        job.put("endDate", clean(scheduledDate, today())); job.put("status", "active");
        job.put("notes", clean(notes, "")); job.put("description", clean(notes, ""));
        job.put("color", "#20C766");
        job.put("createdBy", createdBy); job.put("createdAt", now()); job.put("updatedAt", now());
        job.put("syncState", syncState()); jobs().put(job);
        return job;
    }

    /**
     * Legacy full update: a blank title keeps the stored title, but blank address and notes are
     * stored as empty strings, and assignedUserIds is reset to just the given lead.
     */
    public synchronized void updateJob(String id, String title, String address, String assignedTo, String scheduledDate, String notes)
            throws JSONException {
        requireManagement(); JSONObject job = job(id); if (job == null) throw new IllegalArgumentException("Job not found.");
        job.put("title", clean(title, job.optString("title"))); job.put("name", clean(title, job.optString("name")));
        job.put("address", clean(address, "")); job.put("premises", clean(address, ""));
        job.put("assignedTo", clean(assignedTo, ""));
        JSONArray assignees = new JSONArray();
        if (assignedTo != null && !assignedTo.trim().isEmpty()) assignees.put(assignedTo.trim());
        job.put("assignedUserIds", assignees);
        job.put("scheduledDate", clean(scheduledDate, today())); job.put("startDate", clean(scheduledDate, today()));
        job.put("endDate", clean(scheduledDate, today())); job.put("notes", clean(notes, ""));
        job.put("description", clean(notes, "")); job.put("updatedAt", now()); job.put("syncState", syncState());
        save();
    }

    /**
     * Status must be active, completed or on_hold. completedAt is written when the status becomes
     * completed and left as it is for other statuses.
     */
    public synchronized void setJobStatus(String id, String status) throws JSONException {
        requireManagement(); validateJobStatus(status);
        JSONObject job = job(id); if (job == null) throw new IllegalArgumentException("Job not found.");
        job.put("status", status); job.put("updatedAt", now());
        if ("completed".equals(status)) job.put("completedAt", now());
        job.put("syncState", syncState()); save();
    }

    /**
     * Removes the project together with its tasks and shifts (matched by projectId) and its photos
     * (matched by jobId) before saving.
     */
    public synchronized void deleteJob(String id) throws JSONException {
        requireManagement(); removeById(jobs(), id); removeWhere(tasks(), "projectId", id);
        removeWhere(shifts(), "projectId", id); removeWhere(photos(), "jobId", id); save();
    }

    /**
     * Management sees every task; others need to be assigned to the task or to have access to its
     * project, which canAccessJob also grants through any assigned task in that project.
     */
    private boolean canAccessTask(JSONObject user, JSONObject task) {
        return user != null && task != null && (AccessRules.isManagement(user.optString("role")) || assignedTo(task, user.optString("id")) || canAccessJob(user, job(task.optString("projectId"))));
    }

    /**
     * Sets one due date on up to 200 distinct tasks. The date is checked with validateWindow in
     * all-day mode, every id must exist, and duplicates collapse in a LinkedHashSet, all before
     * any task changes. Returns the number of distinct tasks updated.
     */
    public synchronized int bulkTaskDueDates(JSONArray taskIds, String date) throws JSONException {
        requireManagement(); validateWindow(date, date, true, "", "");
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (taskIds == null) throw new IllegalArgumentException("Select tasks first.");
        for (int i = 0; i < taskIds.length(); i++) { String id = taskIds.getString(i); if (task(id) == null) throw new IllegalArgumentException("A selected task is unavailable. Select again.");
            ids.add(id); }
        // Counts distinct ids, so 250 copies of one id pass as a single task.
        if (ids.isEmpty() || ids.size() > 200) throw new IllegalArgumentException("Select between 1 and 200 tasks.");
        JSONArray normalized = new JSONArray();
        for (String id : ids) { JSONObject task = task(id); task.put("dueDate", date); task.put("updatedAt", now()); task.put("syncState", syncState()); normalized.put(id); }
        // With the cloud enabled one grouped operation is queued; applyCloudSnapshot replays its
        // due date onto these tasks until it is confirmed.
        if (cloudEnabled()) appendOperation("bulkTaskDueDates", new JSONObject().put("taskIds", normalized).put("dueDate", date), null, false);
        save(); return ids.size();
    }

    /**
     * Sets or clears a "delayed" or "needs_supplies" flag on a task or project and logs it as a
     * work note. An empty flag clears the current flag, and when no note is given the note
     * defaults to "Resolved.". For example flag "delayed" with note "rain" stores body "Delayed:
     * rain".
     */
    public synchronized JSONObject setWorkFlag(String kind, String targetId, String flag, String note) throws JSONException {
        JSONObject actor = requireSignedIn(); JSONObject target;
        // For tasks only direct assignment or management counts, which is narrower than
        // canAccessTask.
        if ("task".equals(kind)) { target = task(targetId); if (target == null || (!isManagement() && !assignedTo(target, actor.optString("id")))) throw new SecurityException("Task assignment required."); }
        else if ("project".equals(kind)) { target = job(targetId); if (!canAccessJob(actor, target)) throw new SecurityException("Project access denied."); }
        else throw new IllegalArgumentException("Choose a task or project.");
        if (!"".equals(flag) && !"delayed".equals(flag) && !"needs_supplies".equals(flag)) throw new IllegalArgumentException("Invalid work flag.");
        String clean = note == null ? "" : note.trim(); if (flag.isEmpty() && clean.isEmpty()) clean = "Resolved.";
        // 3900 characters for the note, so the prefix plus note stays within the 4000-character
        // note limit used by addWorkNote.
        if (clean.isEmpty() || clean.length() > 3900) throw new IllegalArgumentException("Explain the delay or supplies needed.");
        String prefix = "delayed".equals(flag) ? "Delayed: " : "needs_supplies".equals(flag) ? "Need Supplies: " : "Flag cleared: ";
        JSONObject item = new JSONObject().put("id", id()).put("kind", kind).put("targetId", targetId).put("userId", actor.getString("id")).put("body", prefix + clean).put("createdAt", now()).put("syncState", syncState());
        // Clearing the flag also clears the note on the target, while the log entry keeps the
        // reason.
        target.put("workFlag", flag); target.put("workFlagNote", flag.isEmpty() ? "" : clean); target.put("syncState", syncState()); workNotes().put(item);
        // The payload carries flag and note and the record carries the log entry, so
        // applyCloudSnapshot can restore both on top of server data.
        if (cloudEnabled()) appendOperation("setWorkFlag", new JSONObject().put("id", item.getString("id")).put("kind", kind).put("targetId", targetId).put("flag", flag).put("note", clean), item, false);
        save(); return item;
    }

    /**
     * Adds a free-text note of 1 to 4000 characters to a task or project the user can access; it
     * is queued straight away when the cloud is enabled.
     */
    public synchronized JSONObject addWorkNote(String kind, String targetId, String body) throws JSONException {
        JSONObject actor = requireSignedIn();
        if ("task".equals(kind)) { if (!canAccessTask(actor, task(targetId))) throw new SecurityException("Task access denied."); }
        else if ("project".equals(kind)) { if (!canAccessJob(actor, job(targetId))) throw new SecurityException("Project access denied."); }
        else throw new IllegalArgumentException("Choose a task or project."); String clean = body == null ? "" : body.trim();
        // Length is measured after trimming, so whitespace-only text is rejected.
        if (clean.isEmpty() || clean.length() > 4000) throw new IllegalArgumentException("Write a note between 1 and 4000 characters.");
        JSONObject item = new JSONObject().put("id", id()).put("kind", kind).put("targetId", targetId).put("userId", actor.getString("id")).put("body", clean).put("createdAt", now()).put("syncState", syncState());
        workNotes().put(item); if (cloudEnabled()) appendOperation("addWorkNote", item, item, false); save(); return item;
    }

    public synchronized void deleteWorkNote(String id) throws JSONException {
        // A missing note is reported as not found before any permission check.
        JSONObject actor = requireSignedIn(); JSONObject note = findById(workNotes(), id); if (note == null) throw new IllegalArgumentException("Note not found.");
        // Non-management users may delete only notes they wrote, and must still have access to the
        // note's task or project.
        if (!isManagement() && !actor.optString("id").equals(note.optString("userId"))) throw new SecurityException("You can remove only your own notes.");
        if ("task".equals(note.optString("kind"))) { if (!canAccessTask(actor, task(note.optString("targetId")))) throw new SecurityException("Work access denied."); }
        else if (!canAccessJob(actor, job(note.optString("targetId")))) throw new SecurityException("Work access denied."); if (cloudEnabled()) appendOperation("deleteWorkNote", new JSONObject().put("id", id), note, false); removeById(workNotes(), id); save();
    }

    /**
     * Attaches a photo to a task. A missing task fails canAccessTask and is reported as access
     * denied.
     */
    public synchronized JSONObject addTaskPhoto(String taskId, String path, String caption) throws JSONException {
        JSONObject actor = requireSignedIn(); JSONObject task = task(taskId); if (!canAccessTask(actor, task)) throw new SecurityException("Task access denied.");
        // jobId is copied from the task's project, so deleting the project also deletes the photo;
        // the caption defaults to "Task photo".
        JSONObject photo = new JSONObject().put("id", id()).put("taskId", taskId).put("jobId", task.optString("projectId")).put("userId", actor.getString("id")).put("path", path).put("caption", clean(caption, "Task photo")).put("createdAt", now()).put("syncState", syncState());
        photos().put(photo); if (cloudEnabled()) appendOperation("addTaskPhoto", photo, photo, false); save(); return photo;
    }

    /**
     * Attaches a photo to a project the current user can access. No outbox operation is appended
     * here, unlike addTaskPhoto.
     */
    public synchronized JSONObject addPhoto(String jobId, String path, String caption) throws JSONException {
        JSONObject job = job(jobId); JSONObject user = currentUser(); if (job == null || user == null)
            throw new IllegalArgumentException("Job not found.");
        if (!canAccessJob(user, job)) throw new SecurityException("Employees can add photos only to assigned jobs.");
        JSONObject photo = new JSONObject(); photo.put("id", id()); photo.put("jobId", jobId);
        photo.put("userId", user.getString("id")); photo.put("path", path); photo.put("caption", clean(caption, ""));
        photo.put("createdAt", now()); photo.put("syncState", syncState());
        photos().put(photo); save(); return photo;
    }

    /**
     * Management may remove any photo; others only their own uploads.
     */
    public synchronized void deletePhoto(String photoId) throws JSONException {
        JSONObject photo = findById(photos(), photoId); JSONObject user = requireSignedIn();
        if (photo == null) throw new IllegalArgumentException("Photo not found.");
        if (!isManagement() && !user.optString("id").equals(photo.optString("userId")))
            throw new SecurityException("You cannot delete this photo.");
        removeById(photos(), photoId); save();
    }

    /**
     * Legacy task creation: a given project id must exist, an empty one means no project, and a
     * blank due date becomes today.
     */
    public synchronized JSONObject createTask(String jobId, String title, String details, String assignedTo, String dueDate)
            throws JSONException {
        requireManagement(); if (jobId != null && !jobId.isEmpty() && job(jobId) == null)
            throw new IllegalArgumentException("Project not found.");
        JSONObject task = createTaskInternal(clean(jobId, ""), title, details, clean(assignedTo, ""), clean(dueDate, today()), currentUser().getString("id"));
        save(); return task;
    }

    /**
     * Shared task builder without a permission check; public callers and seedDemo decide who may
     * use it. Titles need two characters after trimming. It appends the task and notifies a
     * non-empty assignee whether or not the cloud is enabled, but does not save.
     */
    private JSONObject createTaskInternal(String jobId, String title, String details, String assignedTo,
                                          String dueDate, String createdBy) throws JSONException {
        if (title == null || title.trim().length() < 2) throw new IllegalArgumentException("Enter a task title.");
        JSONObject task = new JSONObject(); task.put("id", id()); task.put("projectId", clean(jobId, ""));
        task.put("title", title.trim()); task.put("details", clean(details, "")); task.put("assignedTo", clean(assignedTo, ""));
        task.put("dueDate", clean(dueDate, today())); task.put("status", "todo"); task.put("createdBy", createdBy);
        task.put("createdAt", now()); task.put("updatedAt", now()); task.put("syncState", syncState()); tasks().put(task);
        if (!task.optString("assignedTo").isEmpty()) addNotification(task.optString("assignedTo"), "New task assigned", task.optString("title"));
        return task;
    }

    /**
     * Legacy full update: a blank title keeps the stored title, but blank details and assignee are
     * stored as empty strings and a blank due date becomes today.
     */
    public synchronized void updateTask(String id, String jobId, String title, String details, String assignedTo, String dueDate)
            throws JSONException {
        requireManagement(); JSONObject task = task(id); if (task == null) throw new IllegalArgumentException("Task not found.");
        task.put("projectId", clean(jobId, "")); task.put("title", clean(title, task.optString("title")));
        task.put("details", clean(details, "")); task.put("assignedTo", clean(assignedTo, ""));
        task.put("dueDate", clean(dueDate, today())); task.put("updatedAt", now()); task.put("syncState", syncState());
        save();
    }

    /**
     * Changes a task's status. Management can change any task; others only tasks assigned to them.
     * completedAt is set on done and removed for any other status.
     */
    public synchronized void setTaskStatus(String id, String status) throws JSONException {
        validateTaskStatus(status); JSONObject task = task(id); JSONObject user = requireSignedIn();
        if (task == null) throw new IllegalArgumentException("Task not found.");
        if (!isManagement() && !assignedTo(task, user.optString("id")))
            throw new SecurityException("You can update only tasks assigned to you.");
        // Notifications fire only on a real change, so saving done twice notifies once.
        boolean unchanged = status.equals(task.optString("status"));
        task.put("status", status);
        // With the cloud off, moving to in_progress or done notifies every other active owner and
        // manager, for example "Task completed" with "Name · Task title".
        if (!unchanged && !cloud().optBoolean("enabled") && ("in_progress".equals(status) || "done".equals(status))) for (int i = 0; i < users().length(); i++) {
            JSONObject member = users().optJSONObject(i);
            if (member != null && member.optBoolean("active", true)
                    && AccessRules.isManagement(member.optString("role"))
                    && !member.optString("id").equals(user.optString("id")))
                addNotification(member.optString("id"), "done".equals(status) ? "Task completed" : "Task started",
                        user.optString("name") + " · " + task.optString("title"));
        }
        task.put("updatedAt", now());
        if ("done".equals(status)) task.put("completedAt", now()); else task.remove("completedAt");
        task.put("syncState", syncState()); save();
    }

    /**
     * Removes only the task record; photos and notes pointing at it stay.
     */
    public synchronized void deleteTask(String id) { requireManagement(); removeById(tasks(), id); save(); }

    // ───────────────────────── schedule/messages ─────────────────────────
    public synchronized JSONObject createShift(String userId, String jobId, String date, String start, String end, String location, String notes)
            throws JSONException {
        // The member must exist, but the project id, date and times are stored without checks;
        // blank values become today, 08:00 and 16:30.
        requireManagement(); if (user(userId) == null) throw new IllegalArgumentException("Crew member not found.");
        JSONObject shift = createShiftInternal(userId, clean(jobId, ""), clean(date, today()), clean(start, "08:00"),
                clean(end, "16:30"), location, notes, currentUser().getString("id"));
        // The member is told the date and time range, formatted as date · start–end.
        addNotification(userId, "New shift scheduled", shift.optString("date") + " · " + shift.optString("startTime") + "–" + shift.optString("endTime"));
        save(); return shift;
    }

    /**
     * Stores a shift exactly as given, cleaning only project, location and notes, and appends it
     * without saving.
     */
    private JSONObject createShiftInternal(String userId, String jobId, String date, String start, String end,
                                           String location, String notes, String createdBy) throws JSONException {
        JSONObject shift = new JSONObject(); shift.put("id", id()); shift.put("userId", userId);
        shift.put("projectId", clean(jobId, "")); shift.put("date", date);
        shift.put("startTime", start); shift.put("endTime", end);
        shift.put("location", clean(location, "")); shift.put("notes", clean(notes, ""));
        shift.put("createdBy", createdBy); shift.put("createdAt", now()); shift.put("updatedAt", now()); shift.put("syncState", syncState()); shifts().put(shift);
        return shift;
    }


    public synchronized void updateShift(String id, String userId, String jobId, String date, String start, String end, String location, String notes)
            throws JSONException {
        // Full replacement of a shift with the same defaults as createShift; the member must
        // exist.
        requireManagement(); JSONObject shift = shift(id); if (shift == null) throw new IllegalArgumentException("Shift not found.");
        if (user(userId) == null) throw new IllegalArgumentException("Crew member not found.");
        shift.put("userId", userId); shift.put("projectId", clean(jobId, "")); shift.put("date", clean(date, today()));
        shift.put("startTime", clean(start, "08:00")); shift.put("endTime", clean(end, "16:30"));
        shift.put("location", clean(location, "")); shift.put("notes", clean(notes, "")); shift.put("updatedAt", now()); shift.put("syncState", syncState()); save();
    }

    /**
     * Management-only delete; an unknown id changes nothing but still saves.
     */
    public synchronized void deleteShift(String id) { requireManagement(); removeById(shifts(), id); save(); }

    /**
     * Shared validation for availability, time-off and bulk due dates. Dates must match yyyy-MM-dd
     * and parse with lenient parsing off, end must not precede start, and for timed entries both
     * times must be valid 24-hour HH:mm with end after start on a single day.
     */
    private void validateWindow(String startDate, String endDate, boolean allDay,
                                String startTime, String endTime) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects impossible days such as February 30 that the pattern
            // alone would accept.
            parser.setLenient(false);
            // The pattern check comes first because SimpleDateFormat also accepts shorter fields
            // such as a one-digit month.
            if (!startDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || !endDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
                throw new Exception();
            parser.parse(startDate); parser.parse(endDate);
        } catch (Exception e) { throw new IllegalArgumentException("Choose valid dates."); }
        // Plain string comparison is valid because both dates are zero-padded, fixed-width and
        // big-endian.
        if (endDate.compareTo(startDate) < 0) throw new IllegalArgumentException("End date must be on or after start date.");
        // All-day entries skip time checks; their times are blanked later by putWindow.
        if (allDay) return;
        try {
            if (!startTime.matches("([01][0-9]|2[0-3]):[0-5][0-9]") ||
                    !endTime.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) throw new Exception();
        } catch (Exception e) { throw new IllegalArgumentException("Choose valid start and end times."); }
        // Only same-day windows need end after start; a two-day window from 22:00 to 06:00 is
        // accepted. For example "09:00" to "09:00" on one day is rejected.
        if (endDate.equals(startDate) && endTime.compareTo(startTime) <= 0)
            throw new IllegalArgumentException("End time must be after start time.");
    }

    /**
     * Decides whose schedule entry is being changed: a blank id means the signed-in user,
     * non-management users may only target themselves, and the member must exist. Returns the
     * resolved id.
     */
    private String scheduleMember(String userId) throws JSONException {
        if (userId == null || userId.isEmpty()) userId = requireSignedIn().getString("id");
        if (!isManagement() && !requireSignedIn().getString("id").equals(userId))
            throw new SecurityException("You can manage only your own schedule entries.");
        if (user(userId) == null) throw new IllegalArgumentException("Crew member not found.");
        return userId;
    }

    /**
     * Stores the time window; all-day entries keep empty times so later comparisons ignore
     * leftover values.
     */
    private void putWindow(JSONObject item, boolean allDay, String startTime, String endTime)
            throws JSONException {
        item.put("allDay", allDay);
        item.put("startTime", allDay ? "" : startTime); item.put("endTime", allDay ? "" : endTime);
        item.put("scheduleVersion", 2);
    }

    /**
     * Short form: the signed-in user's all-day availability for a date, editing any existing entry
     * for that date.
     */
    public synchronized JSONObject setAvailability(String date, String status, String notes) throws JSONException {
        return setAvailability("", "", date, status, notes, true, "", "");
    }

    /**
     * Creates or edits a member's availability, allowing at most one entry per member per date.
     * Both the target member and the stored entry's member are checked with scheduleMember, and an
     * entry cannot be moved to another member.
     */
    public synchronized JSONObject setAvailability(String id, String userId, String date, String status,
                                                   String notes, boolean allDay, String start, String end)
            throws JSONException {
        requireSignedIn(); validateWindow(date, date, allDay, start, end); userId = scheduleMember(userId);
        // With no id, an existing entry for the same member and date is edited instead of a second
        // one being added.
        JSONObject item = id.isEmpty() ? findByPair(availability(), "userId", userId, "date", date) : findById(availability(), id);
        if (!id.isEmpty() && item == null) throw new IllegalArgumentException("Availability not found.");
        if (item != null) { scheduleMember(item.optString("userId")); if (!userId.equals(item.optString("userId")))
                throw new SecurityException("The member cannot be changed."); }
        // Catches an edit that moves an entry onto a date already used by another entry of the
        // same member.
        JSONObject duplicate = findByPair(availability(), "userId", userId, "date", date);
        if (duplicate != null && item != duplicate) throw new IllegalArgumentException("Availability already exists on this date. Edit that entry instead.");
        if (item == null) { item = new JSONObject().put("id", id()).put("userId", userId).put("createdAt", now()); availability().put(item); }
        // Any status other than exactly "unavailable" is stored as "available".
        item.put("date", date); item.put("status", "unavailable".equals(status) ? "unavailable" : "available");
        item.put("notes", clean(notes, "")); putWindow(item, allDay, start, end); item.put("updatedAt", now()); item.put("syncState", syncState());
        save(); return item;
    }

    public synchronized void deleteAvailability(String id) throws JSONException {
        JSONObject item = findById(availability(), id); if (item == null) throw new IllegalArgumentException("Availability not found.");
        scheduleMember(item.optString("userId")); removeById(availability(), id); save();
    }

    /**
     * Short form: an all-day time-off request for the signed-in user.
     */
    public synchronized JSONObject requestTimeOff(String startDate, String endDate, String reason) throws JSONException {
        return saveTimeOff("", "", startDate, endDate, reason, true, "", "");
    }

    /**
     * With the cloud off, tells every other active owner and manager about a request, with the
     * member's name and date range in the body. The request's member is looked up by id, so it
     * must still exist.
     */
    private void notifyTimeOffManagement(JSONObject item, String title) throws JSONException {
        if (cloud().optBoolean("enabled")) return;
        for (int i = 0; i < users().length(); i++) {
            JSONObject user = users().optJSONObject(i);
            if (user != null && user.optBoolean("active", true)
                    && AccessRules.isManagement(user.optString("role"))
                    && !user.optString("id").equals(currentUser().optString("id")))
                addNotification(user.optString("id"), title, user(item.optString("userId")).optString("name")
                        + " · " + item.optString("startDate") + " – " + item.optString("endDate"));
        }
    }

    /**
     * Creates or edits a time-off request. Changing the dates, the all-day flag or, for timed
     * requests, the times sends it back to pending and clears the review fields; editing only the
     * reason keeps an approval.
     */
    public synchronized JSONObject saveTimeOff(String id, String userId, String startDate, String endDate,
                                               String reason, boolean allDay, String start, String end)
            throws JSONException {
        requireSignedIn(); validateWindow(startDate, endDate, allDay, start, end);
        userId = scheduleMember(userId); JSONObject item = id.isEmpty() ? null : findById(timeOff(), id);
        if (!id.isEmpty() && item == null) throw new IllegalArgumentException("Time-off request not found.");
        if (item != null) { scheduleMember(item.optString("userId")); if (!userId.equals(item.optString("userId")))
                throw new SecurityException("The member cannot be changed."); }
        // For all-day requests the times are not compared, so leftover time values cannot reset an
        // approval.
        boolean changedWindow = item == null || !startDate.equals(item.optString("startDate"))
                || !endDate.equals(item.optString("endDate")) || allDay != item.optBoolean("allDay", true)
                || !allDay && (!start.equals(item.optString("startTime")) || !end.equals(item.optString("endTime")));
        // New requests always start as pending.
        if (item == null) { item = new JSONObject().put("id", id()).put("userId", userId).put("createdAt", now()).put("status", "pending"); timeOff().put(item); }
        item.put("startDate", startDate); item.put("endDate", endDate); item.put("reason", clean(reason, "")); putWindow(item, allDay, start, end);
        if (changedWindow) { item.put("status", "pending"); item.remove("reviewedBy"); item.remove("reviewedAt"); }
        item.put("updatedAt", now()); item.put("syncState", syncState());
        // The title depends on whether an id was passed, not on whether the window changed.
        notifyTimeOffManagement(item, id.isEmpty() ? "Time-off request" : "Time-off request updated");
        save(); return item;
    }

    /**
     * Members can delete their own requests and management can delete any; managers are notified
     * before the record is removed, while its dates can still be read.
     */
    public synchronized void deleteTimeOff(String id) throws JSONException {
        JSONObject item = findById(timeOff(), id); if (item == null) throw new IllegalArgumentException("Time-off request not found.");
        scheduleMember(item.optString("userId")); notifyTimeOffManagement(item, "Time-off request removed");
        removeById(timeOff(), id); save();
    }

    public synchronized JSONObject acknowledgeAssignment(String itemId, boolean projectKind) throws JSONException {
        // projectKind chooses jobs or tasks. Acknowledging twice changes nothing and notifies only
        // once.
        JSONObject user = requireSignedIn(), item = projectKind ? job(itemId) : task(itemId);
        // Work assigned through either the lead field or the list can be acknowledged.
        if (item == null || !assignedTo(item, user.optString("id")))
            throw new SecurityException("Only assigned members can acknowledge this work.");
        JSONArray acknowledged = item.optJSONArray("acknowledgedUserIds");
        // The array is attached to the item before the id is added, so the put below lands in the
        // stored record.
        if (acknowledged == null) { acknowledged = new JSONArray(); item.put("acknowledgedUserIds", acknowledged); }
        if (!arrayContains(acknowledged, user.optString("id"))) {
            acknowledged.put(user.optString("id"));
            if (!cloud().optBoolean("enabled")) for (int i = 0; i < users().length(); i++) {
                JSONObject manager = users().optJSONObject(i);
                if (manager != null && manager.optBoolean("active", true)
                        && AccessRules.isManagement(manager.optString("role"))
                        && !manager.optString("id").equals(user.optString("id")))
                    addNotification(manager.optString("id"), projectKind ? "Project acknowledged" : "Task acknowledged",
                            user.optString("name") + " · " + item.optString("title"));
            }
        }
        // syncState is refreshed and the record saved even when nothing changed.
        item.put("syncState", syncState()); save(); return item;
    }

    /**
     * Adds the signed-in user to a task's assignees. Non-management users need access to the
     * task's project; completed tasks are refused.
     */
    public synchronized JSONObject joinTask(String taskId) throws JSONException {
        JSONObject user = requireSignedIn(), task = task(taskId);
        if (task == null || (!isManagement() && !canAccessJob(user, job(task.optString("projectId")))))
            throw new SecurityException("Task access denied.");
        if ("done".equals(task.optString("status"))) throw new IllegalArgumentException("This task is already complete.");
        JSONArray assignees = assignments(task);
        // Joining twice does not duplicate the id, and putAssignments keeps existing
        // acknowledgements.
        if (!arrayContains(assignees, user.optString("id"))) assignees.put(user.optString("id"));
        putAssignments(task, assignees); task.put("updatedAt", now()); task.put("syncState", syncState()); save(); return task;
    }

    /**
     * Management approves or denies a request and records the reviewer; the requester is notified,
     * for example "Time-off request approved", whether or not the cloud is enabled.
     */
    public synchronized void reviewTimeOff(String id, String status) throws JSONException {
        requireManagement();
        if (!"approved".equals(status) && !"denied".equals(status)) throw new IllegalArgumentException("Choose approved or denied.");
        JSONObject item = findById(timeOff(), id); if (item == null) throw new IllegalArgumentException("Time-off request not found.");
        item.put("status", status); item.put("reviewedBy", currentUser().getString("id")); item.put("updatedAt", now());
        item.put("syncState", syncState());
        addNotification(item.optString("userId"), "Time-off request " + status, item.optString("startDate") + " – " + item.optString("endDate"));
        save();
    }

    // ───────────────────────── expenses/mileage ─────────────────────────
    public synchronized double mileageRate() { return settings().optDouble("mileageRate", 1.00); }

    /**
     * Stores the rate rounded to four decimals; expenses keep the rate that applied when they were
     * created.
     */
    public synchronized JSONObject setMileageRate(double rate) throws JSONException {
        requireManagement(); validateMileageRate(rate);
        settings().put("mileageRate", roundRate(rate)); save();
        return new JSONObject().put("mileageRate", roundRate(rate));
    }

    /**
     * Rounds to four decimal places with Math.round, which rounds halves up, so 0.12345 becomes
     * 0.1235.
     */
    private static double roundRate(double value) { return Math.round(value * 10000.0) / 10000.0; }

    /**
     * NaN and infinity are rejected, as are rates that round to zero (0.00004 becomes 0.0) and
     * rates of one million or more.
     */
    private static void validateMileageRate(double rate) {
        if (Double.isNaN(rate) || Double.isInfinite(rate) || roundRate(rate) <= 0.0 || rate >= 1_000_000.0)
            throw new IllegalArgumentException("Enter a positive mileage rate.");
    }

    /**
     * Returns an expense the signed-in user may change: their own, or any for management, and not
     * inside a paid payroll week. A missing expense is reported as access denied.
     */
    private JSONObject editableExpense(String id) {
        JSONObject actor = requireSignedIn(), expense = findById(expenses(), id);
        if (expense == null || (!isManagement() && !actor.optString("id").equals(expense.optString("userId"))))
            throw new SecurityException("Expense access denied.");
        checkExpenseWeek(expense.optString("userId"), expense.optString("date")); return expense;
    }

    /**
     * Throws if any paid payroll record of this member covers the date, so paid weeks cannot be
     * changed through expenses.
     */
    private void checkExpenseWeek(String userId, String date) {
        for (int i = 0; i < payHistory().length(); i++) {
            JSONObject record = payHistory().optJSONObject(i);
            if (record != null && userId.equals(record.optString("userId"))
                    && expenseInRun(date, record) && "paid".equals(record.optString("status")))
                throw new IllegalStateException("This report is in a paid week. Contact the owner for a separate payroll adjustment.");
        }
    }

    /**
     * Checks an expense date against a payroll record's period, using stored period date strings
     * when present and otherwise formatting the millisecond bounds in the default time zone.
     * periodEnd is exclusive, so one millisecond is taken off: a Sunday-midnight to
     * next-Sunday-midnight run covers Sunday through Saturday.
     */
    private boolean expenseInRun(String date, JSONObject run) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String start = run.optString("periodStartDate", format.format(new Date(run.optLong("periodStart"))));
        String end = run.optString("periodEndDate", format.format(new Date(run.optLong("periodEnd") - 1)));
        return date.compareTo(start) >= 0 && date.compareTo(end) <= 0;
    }

    /**
     * Voids processed, unpaid runs that include the date so payroll must be run again after the
     * expense changes; paid runs are never touched here.
     */
    private void invalidateExpensePayroll(String userId, String date) throws JSONException {
        for (int i = 0; i < payHistory().length(); i++) {
            JSONObject record = payHistory().optJSONObject(i);
            if (record != null && userId.equals(record.optString("userId"))
                    && expenseInRun(date, record) && "processed".equals(record.optString("status")))
                record.put("status", "void");
        }
    }

    public synchronized JSONObject addExpense(String projectId, String type, double amount, double miles, String date, String note)
            throws JSONException { return saveExpense("", projectId, type, amount, miles, date, note); }

    /**
     * Creates or edits an expense or mileage claim. Type, amounts and date are validated, paid
     * weeks are refused for both old and new dates, and project access is checked. Each save
     * resets the claim to pending and voids processed payroll for the affected dates.
     */
    public synchronized JSONObject saveExpense(String id, String projectId, String type, double amount,
                                               double miles, String date, String note) throws JSONException {
        JSONObject actor = requireSignedIn(); JSONObject expense = id.isEmpty() ? null : editableExpense(id);
        if (!"expense".equals(type) && !"mileage".equals(type)) throw new IllegalArgumentException("Choose expense or mileage.");
        // Both values must be finite and non-negative, and the one matching the type must stay
        // above zero after PayrollMath.round2; the other value is stored as 0.
        if (Double.isNaN(amount) || Double.isInfinite(amount) || Double.isNaN(miles) || Double.isInfinite(miles) || amount < 0 || miles < 0 || ("expense".equals(type) && PayrollMath.round2(amount) <= 0) || ("mileage".equals(type) && PayrollMath.round2(miles) <= 0))
            throw new IllegalArgumentException("Enter a positive amount or miles.");
        // Pattern check first, then non-lenient parsing, as in validateWindow.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException("Choose a valid date.");
        try { SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US); format.setLenient(false); format.parse(date); }
        catch (ParseException e) { throw new IllegalArgumentException("Choose a valid date."); }
        // Edits keep the original submitter as owner even when a manager makes them.
        String owner = expense == null ? actor.optString("id") : expense.optString("userId");
        checkExpenseWeek(owner, date);
        // The && binds tighter than ||, so management only needs the project to exist, while
        // others also need access to it.
        if (projectId != null && !projectId.isEmpty() && (job(projectId) == null || !isManagement() && !canAccessJob(actor, job(projectId)))) throw new SecurityException("Project access denied.");
        // A new claim captures the current mileage rate. On edit, the old date's processed payroll
        // is voided, and the rate is re-captured only when the type changes.
        if (expense == null) { expense = new JSONObject().put("id", id()).put("userId", owner).put("createdAt", now()).put("mileageRate", mileageRate()); expenses().put(expense); }
        else { invalidateExpensePayroll(owner, expense.optString("date")); if (!type.equals(expense.optString("type"))) expense.put("mileageRate", mileageRate()); }
        expense.put("projectId", clean(projectId, "")); expense.put("type", type);
        expense.put("amount", "expense".equals(type) ? PayrollMath.round2(amount) : 0.0);
        expense.put("miles", "mileage".equals(type) ? PayrollMath.round2(miles) : 0.0); expense.put("date", date);
        expense.put("note", clean(note, "")); expense.put("status", "pending");
        // Review fields are dropped because every edit returns the claim to pending.
        expense.remove("reviewedBy"); expense.remove("reviewedAt"); expense.put("updatedAt", now()); expense.put("syncState", syncState());
        invalidateExpensePayroll(owner, date); save(); return expense;
    }

    /**
     * Same permissions as editing; processed payroll for the date is voided before removal.
     */
    public synchronized void deleteExpense(String id) throws JSONException {
        JSONObject expense = editableExpense(id); invalidateExpensePayroll(expense.optString("userId"), expense.optString("date"));
        removeById(expenses(), id); save();
    }

    public synchronized void reviewExpense(String id, String status) throws JSONException { reviewExpense(id, status, null); }
    /**
     * Sets a review status. Resetting to "pending" is allowed for the claim's owner; approving or
     * denying needs management. A corrected rate needs management, is validated for every claim,
     * and is applied only to mileage claims. Processed payroll for the date is voided.
     */
    public synchronized void reviewExpense(String id, String status, Double correctedRate) throws JSONException {
        JSONObject expense = editableExpense(id);
        if (!"pending".equals(status)) { requireManagement(); if (!"approved".equals(status) && !"denied".equals(status)) throw new IllegalArgumentException("Invalid review status."); }
        if (correctedRate != null) { requireManagement(); validateMileageRate(correctedRate); if ("mileage".equals(expense.optString("type"))) expense.put("mileageRate", roundRate(correctedRate)); }
        expense.put("status", status);
        if ("pending".equals(status)) { expense.remove("reviewedBy"); expense.remove("reviewedAt"); }
        else { expense.put("reviewedBy", currentUser().getString("id")); expense.put("reviewedAt", now()); }
        expense.put("updatedAt", now());
        expense.put("syncState", syncState());
        invalidateExpensePayroll(expense.optString("userId"), expense.optString("date")); save();
    }

    // ───────────────────────── messages ─────────────────────────
    public synchronized JSONObject addMessage(String channel, String body) throws JSONException {
        // Posts to the shared "crew" or "office" channel; office posts need a role allowed by
        // AccessRules.canUseOfficeMessages. Bodies are trimmed and must not be blank.
        JSONObject user = currentUser();
        if (user == null) throw new SecurityException("Sign in required.");
        if (!"crew".equals(channel) && !"office".equals(channel))
            throw new IllegalArgumentException("Invalid channel.");
        if ("office".equals(channel) && !AccessRules.canUseOfficeMessages(user.optString("role")))
            throw new SecurityException("Office messages are for management.");
        if (body == null || body.trim().isEmpty()) throw new IllegalArgumentException("Enter a message.");
        JSONObject message = new JSONObject();
        message.put("id", id()); message.put("senderId", user.getString("id")); message.put("channel", channel);
        message.put("body", body.trim()); message.put("createdAt", now()); message.put("syncState", syncState());
        messages().put(message); save();
        return message;
    }

    /**
     * Appends a notice from the pseudo-sender "system" to the crew channel, always marked local,
     * without saving; prepareInitialUpload skips these.
     */
    private void addSystemMessage(String body) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("id", id()); message.put("senderId", "system"); message.put("channel", "crew");
        message.put("body", body); message.put("createdAt", now()); message.put("syncState", "local");
        messages().put(message);
    }

    // ───────────────────────── private chats ─────────────────────────
    private JSONArray chatArray(String key) {
        // Returns a new detached empty array when the key is missing, so callers that add to it
        // must put it back into state.
        JSONArray array = state.optJSONArray(key); return array == null ? new JSONArray() : array;
    }

    /**
     * Cached private chats are shown or changed only when the signed-in profile is the
     * authenticated cloud member and the cache was synced for that same member and company.
     */
    private boolean privateChatIdentityMatches() {
        JSONObject user = currentUser();
        return user != null && cloudAuthenticated() && user.optString("id").equals(cloudMemberId())
                && cloudMemberId().equals(state.optString("chatMemberId"))
                && cloudCompanyId().equals(state.optString("chatCompanyId"));
    }

    /**
     * Drops the private chat cache and any queued chat sends, keeping other outbox entries in
     * order. It does not save; callers do.
     */
    public synchronized void clearPrivateChats() throws JSONException {
        state.put("chats", new JSONArray());
        state.put("chatMessages", new JSONArray());
        state.put("chatMemberId", "");
        state.put("chatCompanyId", "");
        state.put("chatSynced", false);
        JSONArray retained = new JSONArray();
        for (int i = 0; i < outbox().length(); i++) {
            JSONObject operation = outbox().optJSONObject(i);
            if (operation != null && !"addChatMessage".equals(operation.optString("action")))
                retained.put(operation);
        }
        state.put("outbox", retained);
    }

    /** Adds a pending private-chat message with a client-generated row id. */
    public synchronized JSONObject addChatMessage(String chatId, String body) throws JSONException {
        // The chat must be in the cache synced for the current cloud member; bodies are trimmed
        // and limited to 1 to 2000 characters.
        requireSignedIn();
        if (!privateChatIdentityMatches() || findById(chatArray("chats"), chatId) == null)
            throw new SecurityException("Sign in and sync this chat first.");
        String clean = body == null ? "" : body.trim();
        if (clean.isEmpty() || clean.length() > 2000)
            throw new IllegalArgumentException("Enter a message of 1 to 2000 characters.");
        JSONObject message = new JSONObject()
                .put("id", id()).put("chatId", chatId).put("companyId", cloudCompanyId())
                .put("senderId", cloudMemberId()).put("body", clean)
                .put("createdAt", now()).put("syncState", "pending");
        // The array is put back because chatArray may have returned a detached new array.
        JSONArray messages = chatArray("chatMessages"); messages.put(message); state.put("chatMessages", messages);
        // Queued without checking cloudEnabled; the identity check above already requires an
        // authenticated cloud member. The record copy made by appendOperation lets
        // rejectChatOperation find the local message later.
        appendOperation("addChatMessage", new JSONObject(), message, false);
        save(); return message;
    }

    /**
     * Drops a chat send the server refused and marks the local message "not sent" with the reason.
     * An unknown outbox id changes nothing except a save.
     */
    public synchronized void rejectChatOperation(String outboxId, String reason) throws JSONException {
        JSONObject operation = findById(outbox(), outboxId);
        JSONObject record = operation == null ? null : operation.optJSONObject("record");
        JSONObject message = record == null ? null : findById(chatArray("chatMessages"), record.optString("id"));
        if (message != null) message.put("syncState", "not sent").put("error", reason);
        removeById(outbox(), outboxId); save();
    }

    /** Replaces the private chat list and messages; returns newly received messages from other members. */
    public synchronized JSONArray applyChatSnapshot(JSONObject snapshot) throws JSONException {
        // samePrincipal means the cache was synced for the current member and company. Otherwise
        // local messages are discarded and nothing is reported as new, so the first sync after a
        // sign-in does not repeat old messages as notifications.
        boolean samePrincipal = state.optBoolean("chatSynced", false)
                && cloudMemberId().equals(state.optString("chatMemberId"))
                && cloudCompanyId().equals(state.optString("chatCompanyId"));
        LinkedHashMap<String, JSONObject> messagesById = new LinkedHashMap<>();
        HashSet<String> alreadyNotified = new HashSet<>();
        JSONArray chats = new JSONArray();
        JSONArray rawChats = snapshot.optJSONArray("chats");
        // Validation happens before any state change, so an incomplete response leaves the cache
        // as it was.
        if (rawChats == null) throw new IllegalArgumentException("Incomplete chat response.");
        for (int i = 0; i < rawChats.length(); i++) {
            JSONObject chat = rawChats.getJSONObject(i);
            // Server snake_case fields become the local camelCase names; updated_at is turned into
            // milliseconds by CloudMapper.millis.
            chats.put(new JSONObject()
                    .put("id", chat.getString("id")).put("kind", chat.getString("kind"))
                    .put("title", chat.optString("title"))
                    .put("createdBy", chat.optString("created_by"))
                    .put("memberIds", chat.optJSONArray("member_ids") == null ? new JSONArray()
                            : chat.getJSONArray("member_ids"))
                    .put("updatedAt", CloudMapper.millis(chat.optString("updated_at"))));
        }
        // Local messages, including pending sends, are kept for chats still listed, and their ids
        // are recorded as already seen.
        if (samePrincipal) for (int i = 0; i < chatArray("chatMessages").length(); i++) {
            JSONObject message = chatArray("chatMessages").getJSONObject(i);
            alreadyNotified.add(message.optString("id"));
            if (findById(chats, message.optString("chatId")) != null) messagesById.put(message.optString("id"), message);
        }
        JSONArray rawMessages = snapshot.optJSONArray("messages");
        if (rawMessages == null) throw new IllegalArgumentException("Incomplete message response.");
        JSONArray incoming = new JSONArray();
        for (int i = 0; i < rawMessages.length(); i++) {
            JSONObject message = mapChatMessage(rawMessages.getJSONObject(i));
            // Messages for chats not in the snapshot are dropped.
            if (findById(chats, message.optString("chatId")) == null) continue;
            // A server copy replaces a local one with the same id; LinkedHashMap keeps the
            // position of the first insertion.
            messagesById.put(message.optString("id"), message);
            // Only messages from other members that were not already cached count as new.
            if (samePrincipal && !alreadyNotified.contains(message.optString("id"))
                    && !cloudMemberId().equals(message.optString("senderId"))) incoming.put(message);
        }
        state.put("chats", chats);
        // The whole chat cache is replaced, so chats removed on the server disappear locally.
        state.put("chatMessages", new JSONArray(messagesById.values()));
        state.put("chatMemberId", cloudMemberId()); state.put("chatCompanyId", cloudCompanyId());
        state.put("chatSynced", true); save(); return incoming;
    }

    /**
     * Maps one server message row to local form. getString throws on missing id, chat_id,
     * sender_id or body, which aborts the whole apply; message_seq defaults to 0.
     */
    private JSONObject mapChatMessage(JSONObject source) throws JSONException {
        return new JSONObject()
                .put("id", source.getString("id")).put("chatId", source.getString("chat_id"))
                .put("senderId", source.getString("sender_id")).put("body", source.getString("body"))
                .put("messageSeq", source.optLong("message_seq"))
                .put("createdAt", CloudMapper.millis(source.optString("created_at")))
                .put("channel", "private").put("syncState", "synced");
    }

    /**
     * Merges older history for one cached chat, appending only ids not already present. A row for
     * any other chat throws.
     */
    public synchronized void applyChatHistory(String chatId, JSONArray rawMessages) throws JSONException {
        if (!privateChatIdentityMatches() || findById(chatArray("chats"), chatId) == null)
            throw new SecurityException("Chat access denied");
        JSONArray current = chatArray("chatMessages");
        for (int i = 0; i < rawMessages.length(); i++) {
            JSONObject message = mapChatMessage(rawMessages.getJSONObject(i));
            if (!chatId.equals(message.optString("chatId"))) throw new SecurityException("Chat response mismatch");
            if (findById(current, message.optString("id")) == null) current.put(message);
        }
        state.put("chatMessages", current); save();
    }

    // ───────────────────────── timecards ─────────────────────────
    public synchronized JSONObject activeEntry(String userId) {
        // Scans from the newest entry back and returns the member's first open entry (end 0);
        // clockIn relies on this to allow one open shift per member.
        JSONArray entries = timeEntries();
        for (int i = entries.length() - 1; i >= 0; i--) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && userId.equals(entry.optString("userId")) && entry.optLong("end", 0) == 0) return entry;
        }
        return null;
    }

    /**
     * With the cloud off, tells every active owner and manager, the actor included, that a member
     * clocked in or out, with the time formatted as month, day, year and 12-hour time.
     */
    private void notifyLocalClock(JSONObject entry, boolean clockedIn) throws JSONException {
        if (cloud().optBoolean("enabled"))
            return;
        JSONObject user = user(entry.optString("userId"));
        String title = (user == null ? "Crew member" : user.optString("name")) + " · "
                + (clockedIn ? "Clocked in" : "Clocked out");
        String body = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US)
                .format(new Date(entry.optLong(clockedIn ? "start" : "end")));
        for (int i = 0; i < users().length(); i++) {
            JSONObject manager = users().optJSONObject(i);
            if (manager != null && manager.optBoolean("active", true)
                    && AccessRules.isManagement(manager.optString("role")))
                addNotification(manager.optString("id"), title, body);
        }
    }

    /**
     * Clock-in without a project or task, which then needs a note.
     */
    public synchronized JSONObject clockIn(String note) throws JSONException { return clockIn("", note); }
    public synchronized JSONObject clockIn(String projectId, String note) throws JSONException { return clockIn(projectId, "", note); }
    /**
     * Starts a timecard for the signed-in user. Only one open entry is allowed; a chosen project
     * must exist and be accessible; a chosen task must belong to the chosen project; without both
     * project and task, a note is required. For example a project with no task and no note is
     * rejected.
     */
    public synchronized JSONObject clockIn(String projectId, String taskId, String note) throws JSONException {
        JSONObject user = currentUser(); if (user == null) throw new SecurityException("Sign in required.");
        String userId = user.getString("id"); if (activeEntry(userId) != null) throw new IllegalStateException("You are already clocked in.");
        String cleanProject = clean(projectId, ""), cleanTask = clean(taskId, ""), cleanNote = clean(note, "");
        if (!cleanProject.isEmpty() && (job(cleanProject) == null || !isManagement() && !canAccessJob(user, job(cleanProject)))) throw new SecurityException("Project access denied.");
        // A task that has no project can only be chosen with no project, since an empty id then
        // equals the task's empty projectId.
        if (!cleanTask.isEmpty() && (task(cleanTask) == null || !cleanProject.equals(task(cleanTask).optString("projectId")))) throw new IllegalArgumentException("Choose a task from the selected project.");
        if (cleanProject.isEmpty() || cleanTask.isEmpty()) {
            if (cleanNote.isEmpty()) throw new IllegalArgumentException("Choose a project and task, or describe what you are working on.");
        }
        JSONObject entry = new JSONObject();
        entry.put("id", id()); entry.put("userId", userId); entry.put("projectId", cleanProject); entry.put("taskId", cleanTask); entry.put("workSelectionVersion", 1);
        entry.put("start", now());
        // end 0 marks the entry open; activeEntry, closeMissedShift and payroll checks all test
        // for it.
        entry.put("end", 0L); entry.put("breakMinutes", 0);
        entry.put("note", clean(cleanNote, ""));
        entry.put("approvalStatus", "open");
        entry.put("createdAt", now()); entry.put("updatedAt", now());
        entry.put("syncState", syncState());
        timeEntries().put(entry);
        // Audit values are millisecond timestamps; a clock-in records 0 as the old value and the
        // start as the new one.
        addTimeAudit(entry.getString("id"), "clock_in", 0, entry.optLong("start"), "Clocked in");
        notifyLocalClock(entry, true); save(); return entry;
    }

    /**
     * Closes the signed-in user's open entry at the current time and sends it for review.
     * validateTime runs before any write, so a shift over 24 hours or a break at least as long as
     * the shift is refused and the entry stays open for closeMissedShift.
     */
    public synchronized JSONObject clockOut(int breakMinutes, String note) throws JSONException {
        JSONObject user = currentUser(); if (user == null) throw new SecurityException("Sign in required.");
        JSONObject entry = activeEntry(user.getString("id")); if (entry == null) throw new IllegalStateException("No active shift was found.");
        long end = now(); validateTime(entry.optLong("start"), end, breakMinutes);
        entry.put("end", end);
        entry.put("breakMinutes", breakMinutes);
        // A blank note keeps the note from clock-in.
        if (note != null && !note.trim().isEmpty()) entry.put("note", note.trim());
        entry.put("approvalStatus", "pending");
        entry.put("updatedAt", end); entry.put("syncState", syncState());
        addTimeAudit(entry.getString("id"), "clock_out", 0, end, clean(note, "Clocked out"));
        notifyLocalClock(entry, false); save(); return entry;
    }

    /**
     * Overload without a project, which keeps the entry's stored project.
     */
    public synchronized JSONObject saveManualTime(String entryId, String userId, long start, long end, int breakMinutes, String reason) throws JSONException { return saveManualTime(entryId, userId, "", start, end, breakMinutes, reason); }
    /**
     * Management creates or replaces a timecard. Both the new window and any old window must be
     * outside paid weeks, and processed runs covering either are voided. An unknown or blank id
     * creates a new entry; every save returns it to pending with a correction reason.
     */
    public synchronized JSONObject saveManualTime(String entryId, String userId, String projectId, long start, long end, int breakMinutes, String reason) throws JSONException {
        requireManagement();
        if (user(userId) == null) throw new IllegalArgumentException("Crew member not found.");
        validateTime(start, end, breakMinutes);
        JSONObject entry = entryId == null || entryId.isEmpty() ? null : findById(timeEntries(), entryId);
        // The candidate carries only the member and window, which is all the payroll checks read.
        JSONObject candidate = new JSONObject().put("userId", userId).put("start", start).put("end", end); checkTimeWeek(candidate);
        if (entry != null) { checkTimeWeek(entry); invalidateTimePayroll(entry); }
        invalidateTimePayroll(candidate);
        if (entry == null) { entry = new JSONObject(); entry.put("id", id()); entry.put("createdAt", now()); timeEntries().put(entry); }
        // Any project id that differs from the stored one, blank included, drops the task link; a
        // blank project id then keeps the stored project.
        entry.put("userId", userId); if (!clean(projectId, "").equals(entry.optString("projectId"))) entry.remove("taskId"); entry.put("projectId", clean(projectId, entry.optString("projectId", ""))); entry.put("start", start); entry.put("end", end); entry.put("breakMinutes", breakMinutes);
        entry.put("note", clean(reason, ""));
        entry.put("approvalStatus", "pending");
        // The correction reason defaults to "Manual entry" and editedBy records the manager.
        entry.put("correctionReason", clean(reason, "Manual entry")); entry.put("editedBy", currentUser().getString("id"));
        entry.put("updatedAt", now()); entry.put("syncState", syncState());
        addTimeAudit(entry.getString("id"), "manual_correction", start, end, clean(reason, "Manual timecard entry"));
        save(); return entry;
    }

    /**
     * Management closes a member's forgotten open entry at a chosen end time. Only entries whose
     * end is 0 qualify, and the same length and break limits as clockOut apply.
     */
    public synchronized void closeMissedShift(String entryId, long end, int breakMinutes, String reason) throws JSONException {
        requireManagement();
        JSONObject entry = findById(timeEntries(), entryId);
        if (entry == null || entry.optLong("end", 0) != 0) throw new IllegalArgumentException("Active shift not found.");
        validateTime(entry.optLong("start"), end, breakMinutes);
        entry.put("end", end); entry.put("breakMinutes", breakMinutes);
        entry.put("note", clean(reason, entry.optString("note")));
        entry.put("approvalStatus", "pending");
        entry.put("correctionReason", clean(reason, "Missed clock-out correction")); entry.put("editedBy", currentUser().getString("id"));
        entry.put("updatedAt", now()); entry.put("syncState", syncState());
        addTimeAudit(entryId, "missed_clock_out", entry.optLong("start"), end, clean(reason, "Missed clock-out correction"));
        save();
    }

    /**
     * Management sets a completed entry to approved, rejected or back to pending. Paid weeks are
     * refused and processed runs are voided first; the audit action becomes, for example,
     * "review_approved".
     */
    public synchronized void reviewTimeEntry(String entryId, String status, String reason) throws JSONException {
        requireManagement();
        if (!"approved".equals(status) && !"rejected".equals(status) && !"pending".equals(status))
            throw new IllegalArgumentException("Invalid timecard status.");
        JSONObject entry = findById(timeEntries(), entryId); if (entry == null || entry.optLong("end", 0) <= 0) throw new IllegalArgumentException("Completed time entry not found.");
        checkTimeWeek(entry); invalidateTimePayroll(entry);
        entry.put("approvalStatus", status);
        entry.put("reviewedBy", currentUser().getString("id")); entry.put("reviewReason", clean(reason, ""));
        entry.put("updatedAt", now()); entry.put("syncState", syncState());
        addTimeAudit(entryId, "review_" + status, entry.optLong("start"), entry.optLong("end"), clean(reason, status));
        save();
    }

    /**
     * Throws when any paid run of the entry's member overlaps the entry's time.
     */
    private void checkTimeWeek(JSONObject entry) {
        for (int i = 0; i < payHistory().length(); i++) {
            JSONObject run = payHistory().optJSONObject(i);
            if (run != null && run.optString("userId").equals(entry.optString("userId"))
                    && "paid".equals(run.optString("status")) && timeOverlapsRun(entry, run))
                throw new IllegalStateException("This entry is in a paid week. Contact the owner for a payroll adjustment.");
        }
    }

    /**
     * Half-open overlap test in milliseconds: the entry must start before the run ends and end
     * after it starts. An open entry (end 0 or less) counts as running on, so it overlaps every
     * run ending after its start; an entry ending exactly at periodStart does not overlap.
     */
    private boolean timeOverlapsRun(JSONObject entry, JSONObject run) {
        return entry.optLong("start") < run.optLong("periodEnd")
                && (entry.optLong("end") <= 0 || entry.optLong("end") > run.optLong("periodStart"));
    }

    /**
     * Voids every processed run of the member that overlaps the entry, so a later change forces
     * payroll to be run again.
     */
    private void invalidateTimePayroll(JSONObject entry) throws JSONException {
        for (int i = 0; i < payHistory().length(); i++) {
            JSONObject run = payHistory().optJSONObject(i);
            if (run != null && run.optString("userId").equals(entry.optString("userId"))
                    && "processed".equals(run.optString("status")) && timeOverlapsRun(entry, run))
                run.put("status", "void");
        }
    }

    /**
     * Management removes an entry with a required reason. Paid weeks are refused, and the audit
     * row is written before the entry disappears.
     */
    public synchronized void deleteTimeEntry(String entryId, String reason) throws JSONException {
        requireManagement(); JSONObject entry = findById(timeEntries(), entryId);
        if (entry == null) throw new IllegalArgumentException("Time entry not found.");
        if (clean(reason, "").isEmpty()) throw new IllegalArgumentException("Enter a removal reason.");
        checkTimeWeek(entry); invalidateTimePayroll(entry);
        addTimeAudit(entryId, "removed", entry.optLong("start"), entry.optLong("end"), reason);
        removeById(timeEntries(), entryId); save();
    }

    /**
     * Appends an audit row without saving. The actor is "system" when no one is signed in; old and
     * new values are millisecond timestamps.
     */
    private void addTimeAudit(String entryId, String action, long oldValue, long newValue, String reason)
            throws JSONException {
        JSONObject user = currentUser(); JSONObject audit = new JSONObject();
        audit.put("id", id()); audit.put("entryId", entryId); audit.put("action", action);
        audit.put("actorId", user == null ? "system" : user.optString("id")); audit.put("oldValue", oldValue);
        audit.put("newValue", newValue); audit.put("reason", clean(reason, "")); audit.put("createdAt", now());
        timeAudits().put(audit);
    }

    public synchronized double hoursThisWeek(String userId) {
        // 604800000 ms is seven days; the window starts at weekStart's Sunday midnight.
        long start = weekStart();
        return PayrollMath.hoursFor(timeEntries(), userId, start, start + 604800000L, now());
    }

    public synchronized PayrollMath.PaySummary payThisWeek(String userId) {
        JSONObject user = user(userId);
        // An unknown user gets a rate of 0.
        double rate = user == null ? 0 : user.optDouble("hourlyRate", 0);
        long start = weekStart();
        return PayrollMath.approvedWeeklyPay(timeEntries(), userId, start, start + 604800000L, rate);
    }

    /**
     * Processes one member's pay for the seven days from periodStart. Every entry overlapping the
     * week must be closed and reviewed, only approved entries are paid, and approved expense and
     * mileage claims are added. An existing run for the same start is updated unless it is already
     * paid.
     */
    public synchronized JSONObject closePayrollWeek(String userId, long periodStart) throws JSONException {
        requireManagement();
        JSONObject member = user(userId); if (member == null) throw new IllegalArgumentException("Crew member not found.");
        long periodEnd = periodStart + 604800000L;
        for (int i = 0; i < timeEntries().length(); i++) {
            JSONObject entry = timeEntries().optJSONObject(i);
            if (entry == null || !userId.equals(entry.optString("userId"))) continue;
            long start = entry.optLong("start", 0), end = entry.optLong("end", 0);
            // Entries starting at or after periodEnd, or finished at or before periodStart, lie
            // outside the week; open entries are kept so the next check can reject them.
            if (start >= periodEnd || end > 0 && end <= periodStart) continue;
            // Entries without a status get the same default as migrateRecords.
            String status = entry.optString("approvalStatus", end > 0 ? "pending" : "open");
            if (end <= 0) throw new IllegalStateException("Close the employee's open shift before processing payroll.");
            // Rejected entries pass this check and are simply left out of pay.
            if ("pending".equals(status) || "open".equals(status))
                throw new IllegalStateException("Approve or reject every completed time entry before processing payroll.");
        }
        JSONArray approvedEntries = approvedCompletedEntries(userId, periodStart, periodEnd);
        PayrollMath.PaySummary summary = PayrollMath.approvedWeeklyPay(approvedEntries, userId, periodStart, periodEnd, member.optDouble("hourlyRate", 0));
        JSONObject existing = null;
        for (int i = 0; i < payHistory().length(); i++) {
            JSONObject item = payHistory().optJSONObject(i);
            // Runs are matched by member and exact periodStart millis, so a different start time
            // creates a separate run.
            if (item != null && userId.equals(item.optString("userId")) && periodStart == item.optLong("periodStart")) { existing = item; break; }
        }
        if (existing != null && "paid".equals(existing.optString("status")))
            throw new IllegalStateException("This pay period is already marked paid.");
        if (existing == null) { existing = new JSONObject(); existing.put("id", id()); existing.put("createdAt", now()); payHistory().put(existing); }
        existing.put("userId", userId); existing.put("periodStart", periodStart); existing.put("periodEnd", periodEnd);
        existing.put("regularHours", summary.regularHours); existing.put("overtimeHours", summary.overtimeHours);
        existing.put("grossPay", summary.grossPay);
        // Both dates are formatted in the device's default time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String startDate = day.format(new Date(periodStart)), endDate = day.format(new Date(periodEnd));
        double expenseReimbursement = PayrollMath.approvedReimbursements(expenses(), userId, startDate, endDate, "expense");
        double mileageReimbursement = PayrollMath.approvedReimbursements(expenses(), userId, startDate, endDate, "mileage");
        existing.put("expenseReimbursement", expenseReimbursement); existing.put("mileageReimbursement", mileageReimbursement);
        // Total is gross pay plus both reimbursements, passed through PayrollMath.round2.
        existing.put("totalPay", PayrollMath.round2(summary.grossPay + expenseReimbursement + mileageReimbursement));
        existing.put("approvedEntryCount", approvedEntries.length());
        // A voided run becomes processed again here; only markPayrollPaid moves it on to paid.
        existing.put("status", "processed"); existing.put("processedBy", currentUser().getString("id"));
        existing.put("updatedAt", now()); existing.put("syncState", syncState()); save(); return existing;
    }

    /**
     * Approved, closed entries of the member that overlap the window, using the same half-open
     * test as timeOverlapsRun.
     */
    private JSONArray approvedCompletedEntries(String userId, long periodStart, long periodEnd) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < timeEntries().length(); i++) {
            JSONObject entry = timeEntries().optJSONObject(i); if (entry == null || !userId.equals(entry.optString("userId"))) continue;
            long start = entry.optLong("start", 0), end = entry.optLong("end", 0);
            if (end > 0 && start < periodEnd && end > periodStart && "approved".equals(entry.optString("approvalStatus"))) result.put(entry);
        }
        return result;
    }

    /**
     * Only processed runs can be marked paid; a voided run must be processed again first. Once
     * paid, checkTimeWeek and checkExpenseWeek lock that week.
     */
    public synchronized void markPayrollPaid(String recordId) throws JSONException {
        requireManagement(); JSONObject record = findById(payHistory(), recordId);
        if (record == null) throw new IllegalArgumentException("Payroll record not found.");
        if (!"processed".equals(record.optString("status"))) throw new IllegalStateException("Reprocess this payroll week before marking paid.");
        record.put("status", "paid");
        record.put("paidAt", now());
        record.put("paidBy", currentUser().getString("id"));
        record.put("syncState", syncState()); save();
    }

    // ───────────────────────── cloud/sync/admin ─────────────────────────
    public synchronized int countPhotos(String jobId) {
        // Counts both project and task photos, since task photos also carry the project's jobId.
        int count = 0;
        for (int i = 0; i < photos().length(); i++) {
            JSONObject photo = photos().optJSONObject(i);
            if (photo != null && jobId.equals(photo.optString("jobId"))) count++;
        }
        return count;
    }

    /**
     * Counts every queued operation, chat sends included.
     */
    public synchronized int pendingSyncCount() { return outbox().length(); }
    /**
     * Owner-only change of backend URL and key; stored push settings are left as they are.
     */
    public synchronized void saveCloudConfig(String url, String key, boolean enabled) throws JSONException {
        requireOwner(); configureCloud(url, key, enabled, null);
    }

    /**
     * Allowed before any user exists, so a fresh install can connect first; once users exist only
     * the owner may call it. Always enables the backend.
     */
    public synchronized void stageCloudConfig(String url, String key, JSONObject firebase) throws JSONException {
        if (isConfigured() && !isOwner()) throw new SecurityException("Owner access is required to change the company connection.");
        configureCloud(url, key, true, firebase);
    }

    /**
     * Saves backend settings. Trailing slashes are stripped from the URL; enabling requires an
     * https URL and a key of at least 20 characters after trimming. Disabling accepts any values.
     * The key goes into both the legacy and current fields.
     */
    private void configureCloud(String url, String key, boolean enabled, JSONObject firebase) throws JSONException {
        // For example a URL ending in "//" loses both slashes.
        String cleanUrl = clean(url, "").replaceAll("/+$", "");
        if (enabled && (!cleanUrl.startsWith("https://") || key == null || key.trim().length() < 20))
            throw new IllegalArgumentException("Enter a valid HTTPS Supabase URL and publishable key.");
        JSONObject value = cloud();
        value.put("url", cleanUrl); value.put("anonKey", clean(key, "")); value.put("publishableKey", clean(key, ""));
        value.put("enabled", enabled); value.put("status", enabled ? "configured" : "local"); value.put("lastError", "");
        // Blank push fields keep their stored values, so a partial settings object does not wipe
        // earlier ones.
        if (firebase != null) {
            value.put("firebaseProjectId", clean(firebase.optString("projectId"), value.optString("firebaseProjectId", "")));
            value.put("firebaseAppId", clean(firebase.optString("appId"), value.optString("firebaseAppId", "")));
            value.put("firebaseApiKey", clean(firebase.optString("apiKey"), value.optString("firebaseApiKey", "")));
            value.put("firebaseSenderId", clean(firebase.optString("senderId"), value.optString("firebaseSenderId", "")));
        }
        save();
    }

    /**
     * A blank status becomes "configured"; a null error becomes an empty string.
     */
    public synchronized void setCloudStatus(String status, String error) throws JSONException {
        cloud().put("status", clean(status, "configured")); cloud().put("lastError", error == null ? "" : error.trim()); save();
    }

    public synchronized void setCloudIdentity(String companyId, String memberId, String email) throws JSONException {
        // Cached private chats belong to one company member; drop them when the identity changes.
        if (!companyId.equals(cloudCompanyId()) || !memberId.equals(cloudMemberId())) clearPrivateChats();
        JSONObject value = cloud();
        // Marks the backend enabled and authenticated, stores the identity and sets status to
        // connected.
        value.put("enabled", true); value.put("authenticated", true); value.put("companyId", clean(companyId, ""));
        value.put("memberId", clean(memberId, "")); value.put("authEmail", clean(email, "")); value.put("status", "connected");
        value.put("lastError", "");
        // The cloud company id becomes the local team id.
        if (!companyId.isEmpty()) state.put("teamId", companyId);
        save();
    }

    /**
     * Cloud sign-out: drops chat caches and identity, sets status to sign_in_required if the
     * backend is still enabled (otherwise local), and signs out the local profile.
     */
    public synchronized void clearCloudIdentity() throws JSONException {
        clearPrivateChats();
        JSONObject value = cloud(); value.put("authenticated", false); value.put("companyId", "");
        value.put("memberId", ""); value.put("authEmail", "");
        value.put("status", value.optBoolean("enabled", false) ? "sign_in_required" : "local");
        state.put("sessionUserId", "");
        save();
    }

    public synchronized void setPushStatus(String status) throws JSONException { cloud().put("pushStatus", clean(status, "not_configured")); save(); }

    /**
     * Sets a local PIN for a profile downloaded from the cloud and signs it in, without asking for
     * an old PIN. The PIN must be four digits.
     */
    public synchronized void setLocalPinAndSession(String userId, String pin) throws JSONException {
        validatePin(pin); JSONObject user = user(userId);
        if (user == null) throw new IllegalArgumentException("The signed-in crew profile was not downloaded.");
        user.put("pinHash", pinHash(pin)); state.put("sessionUserId", userId); save();
    }

    /**
     * Resumes the cloud member's local session without a PIN prompt, but only when that member's
     * profile exists and already has a PIN hash; otherwise it does nothing.
     */
    public synchronized void unlockCloudMember() throws JSONException {
        String memberId = cloud().optString("memberId", "");
        JSONObject user = user(memberId);
        if (user == null || user.optString("pinHash", "").isEmpty()) return;
        state.put("sessionUserId", memberId); save();
    }

    /**
     * Queues a change made through another method for upload, when the backend is enabled and the
     * action is not device-only.
     */
    public synchronized void queueMutation(String action, JSONObject payload, Object record) throws JSONException {
        // These actions queue their own operations and are skipped here.
        if ("setWorkFlag".equals(action) || "addChatMessage".equals(action) || "bulkTaskDueDates".equals(action) || "addWorkNote".equals(action) || "deleteWorkNote".equals(action) || "addTaskPhoto".equals(action)) return;
        if (!cloud().optBoolean("enabled", false) || !isSyncMutation(action)) return;
        // Uses the record the caller passed, or looks one up from the action and payload id.
        JSONObject operationRecord = operationRecord(action, payload, record);
        appendOperation(action, payload, operationRecord, false);
        if (operationRecord != null) operationRecord.put("syncState", "pending"); save();
    }

    /** Returns a copy of the first queued cloud operation. */
    public synchronized JSONObject nextOperation() throws JSONException { return nextOperation(false); }

    /**
     * Returns a deep copy of the oldest queued operation, or null. With messagesOnly, only message
     * and schedule actions qualify, so those can be sent ahead of other work. The copy keeps
     * callers from changing the queue directly.
     */
    public synchronized JSONObject nextOperation(boolean messagesOnly) throws JSONException {
        for (int i = 0; i < outbox().length(); i++) { JSONObject operation = outbox().optJSONObject(i); if (operation != null) {
            String action = operation.optString("action");
            if (!messagesOnly || "addMessage".equals(action) || "addChatMessage".equals(action) || "setAvailability".equals(action) || "requestTimeOff".equals(action) || "updateTimeOff".equals(action) || "deleteAvailability".equals(action) || "deleteTimeOff".equals(action) || "reviewTimeOff".equals(action)) return new JSONObject(operation.toString()); } }
        return null;
    }

    /** Records a failed attempt on the queued operation and marks the cloud as retrying. */
    public synchronized void markOperationFailed(String id, String error) throws JSONException {
        // An unknown id still switches the cloud status to retrying; the operation stays queued
        // with its attempt count raised.
        JSONObject operation = findById(outbox(), id);
        if (operation != null) {
            operation.put("attempts", operation.optInt("attempts", 0) + 1);
            operation.put("lastAttemptAt", now());
            operation.put("lastError", clean(error, "Cloud update failed."));
        }
        cloud().put("status", "retrying");
        cloud().put("lastError", clean(error, "Cloud update failed."));
        save();
    }

    /**
     * Marks the local record synced, removes the operation, and sets initialUploadComplete once no
     * operation flagged initial remains. lastError is cleared but the status is left for the sync
     * loop to set.
     */
    public synchronized void markOperationComplete(String id) throws JSONException {
        JSONObject operation = findById(outbox(), id);
        if (operation != null) {
            JSONObject record = operation.optJSONObject("record");
            if (record != null) markLocalRecordSynced(operation.optString("action"), record.optString("id", ""));
        }
        removeById(outbox(), id);
        boolean initialRemaining = false;
        for (int i = 0; i < outbox().length(); i++) {
            JSONObject item = outbox().optJSONObject(i);
            if (item != null && item.optBoolean("initial", false)) { initialRemaining = true; break; }
        }
        // Completion is only recorded after prepareInitialUpload has queued the initial batch.
        if (cloud().optBoolean("initialUploadQueued", false) && !initialRemaining)
            cloud().put("initialUploadComplete", true);
        cloud().put("lastError", "");
        save();
    }

    /**
     * Owner-only, one-time upload of the existing local data: every collection is queued in order,
     * users first and payroll last, with each operation flagged initial. System messages are
     * skipped.
     */
    public synchronized void prepareInitialUpload() throws JSONException {
        requireOwner();
        if (cloud().optBoolean("initialUploadQueued", false)
                || cloud().optBoolean("initialUploadComplete", false)) return;
        for (int i = 0; i < users().length(); i++)
            appendOperation("importMember", new JSONObject(), users().optJSONObject(i), true);
        for (int i = 0; i < jobs().length(); i++)
            appendOperation("importProject", new JSONObject(), jobs().optJSONObject(i), true);
        for (int i = 0; i < tasks().length(); i++)
            appendOperation("importTask", new JSONObject(), tasks().optJSONObject(i), true);
        for (int i = 0; i < shifts().length(); i++)
            appendOperation("importShift", new JSONObject(), shifts().optJSONObject(i), true);
        for (int i = 0; i < availability().length(); i++)
            appendOperation("importAvailability", new JSONObject(), availability().optJSONObject(i), true);
        for (int i = 0; i < timeOff().length(); i++)
            appendOperation("importTimeOff", new JSONObject(), timeOff().optJSONObject(i), true);
        for (int i = 0; i < messages().length(); i++) {
            JSONObject message = messages().optJSONObject(i);
            if (message != null && !"system".equals(message.optString("senderId")))
                appendOperation("importMessage", new JSONObject(), message, true);
        }
        for (int i = 0; i < timeEntries().length(); i++)
            appendOperation("importTimeEntry", new JSONObject(), timeEntries().optJSONObject(i), true);
        for (int i = 0; i < expenses().length(); i++)
            appendOperation("importExpense", new JSONObject(), expenses().optJSONObject(i), true);
        // Photos and work notes use their normal actions with the record as payload; task photos
        // use "addTaskPhoto" and project photos "addPhoto".
        for (int i = 0; i < photos().length(); i++)
            appendOperation(photos().optJSONObject(i).optString("taskId").isEmpty() ? "addPhoto" : "addTaskPhoto", photos().optJSONObject(i), photos().optJSONObject(i), true);
        for (int i = 0; i < workNotes().length(); i++) appendOperation("addWorkNote", workNotes().optJSONObject(i), workNotes().optJSONObject(i), true);
        for (int i = 0; i < payHistory().length(); i++)
            appendOperation("importPayroll", new JSONObject(), payHistory().optJSONObject(i), true);
        cloud().put("initialUploadQueued", true);
        // An empty store has nothing to upload, so the upload is marked complete at once.
        if (outbox().length() == 0) cloud().put("initialUploadComplete", true);
        save();
    }

    /**
     * Appends one outbox operation. Payload and record are deep copies, so later local edits do
     * not change what is sent, and pinHash is removed from the record copy. Import actions without
     * a record are skipped.
     */
    private void appendOperation(String action, JSONObject payload, JSONObject record, boolean initial)
            throws JSONException {
        if (record == null && action.startsWith("import")) return;
        JSONObject operation = new JSONObject();
        operation.put("id", id()); operation.put("action", action);
        operation.put("payload", payload == null ? new JSONObject() : new JSONObject(payload.toString()));
        if (record == null) operation.put("record", JSONObject.NULL);
        else { JSONObject cleanRecord = new JSONObject(record.toString()); cleanRecord.remove("pinHash"); operation.put("record", cleanRecord); }
        operation.put("createdAt", now()); operation.put("attempts", 0); operation.put("lastError", "");
        operation.put("initial", initial); outbox().put(operation);
    }

    /**
     * Picks the record that goes with a queued action: a copy of the passed JSONObject, or a copy
     * looked up by the payload's id (falling back to userId) for known action names. For example
     * "setTaskStatus" with payload id "t1" gives a copy of task t1; unknown actions give null.
     */
    private JSONObject operationRecord(String action, JSONObject payload, Object record) throws JSONException {
        if (record instanceof JSONObject) return new JSONObject(record.toString());
        String id = payload == null ? "" : payload.optString("id", payload.optString("userId", ""));
        if ("updateProfile".equals(action) || "setNotificationsEnabled".equals(action)
                || "updateAvatar".equals(action)) return copy(currentUser());
        // updateUser reads the target from payload userId, not from the id field.
        if ("updateUser".equals(action)) return copy(user(payload.optString("userId")));
        if ("updateProject".equals(action) || "setProjectStatus".equals(action)) return copy(job(id));
        if ("updateTask".equals(action) || "setTaskStatus".equals(action)) return copy(task(id));
        if ("updateShift".equals(action)) return copy(shift(id));
        if ("reviewTimeOff".equals(action)) return copy(findById(timeOff(), id));
        if ("reviewExpense".equals(action)) return copy(findById(expenses(), id));
        if ("reviewTimeEntry".equals(action) || "closeMissedShift".equals(action))
            return copy(findById(timeEntries(), id));
        if ("markPayrollPaid".equals(action)) return copy(findById(payHistory(), id));
        if ("markNotificationRead".equals(action)) return copy(findById(notifications(), id));
        return null;
    }

    /**
     * Deep copy by serializing and parsing again; null stays null.
     */
    private static JSONObject copy(JSONObject source) throws JSONException {
        return source == null ? null : new JSONObject(source.toString());
    }

    /**
     * Actions that only affect this device, its setup or its session are never queued; every other
     * non-null action name is.
     */
    private static boolean isSyncMutation(String action) {
        if (action == null) return false;
        return !"login".equals(action) && !"logout".equals(action)
                && !"changePin".equals(action) && !"setDarkMode".equals(action)
                && !"saveCloudConfig".equals(action) && !"setupOwner".equals(action)
                && !"seedDemo".equals(action) && !"generateInvite".equals(action)
                && !"acceptInvite".equals(action) && !"resetAll".equals(action);
    }

    /**
     * Finds the local record for a completed action by matching substrings of its name and marks
     * it synced. The order of tests matters: "addTaskPhoto" must be checked before the general
     * "Task" test, and "closeMissedShift" is kept out of shifts so it reaches time entries. For
     * example "importMember" maps to users.
     */
    private void markLocalRecordSynced(String action, String targetId) throws JSONException {
        if (targetId == null || targetId.isEmpty()) return;
        JSONObject record = action.contains("Member") || "addUser".equals(action) ||
                "updateUser".equals(action) || "updateProfile".equals(action)
                || "setNotificationsEnabled".equals(action) || "updateAvatar".equals(action) ? user(targetId) :
                action.contains("Project") || action.endsWith("ProjectStatus") ? job(targetId) :
                "addTaskPhoto".equals(action) ? photo(targetId) : action.contains("Task") ? task(targetId) :
                action.contains("Shift") && !action.contains("Missed") ? shift(targetId) : action.contains("Availability") ? findById(availability(), targetId) :
                action.contains("TimeOff") ? findById(timeOff(), targetId) :
                "addChatMessage".equals(action) ? findById(chatArray("chatMessages"), targetId) :
                action.contains("Message") ? findById(messages(), targetId) :
                action.contains("TimeEntry") || action.startsWith("clock") || action.contains("Missed") ? findById(timeEntries(), targetId) :
                action.contains("Expense") ? findById(expenses(), targetId) :
                        "setWorkFlag".equals(action) ? findById(workNotes(), targetId) :
                        action.contains("WorkNote") ? findById(workNotes(), targetId) :
                 action.contains("Photo") ? findById(photos(), targetId) :
                action.contains("Payroll") ? findById(payHistory(), targetId) : null;
        if (record != null) record.put("syncState", "synced");
    }

    /** Applies a company snapshot without discarding records whose mutations are
     * still waiting in the outbox. Returns newly arrived messages and unread
     * notifications. */
    public synchronized JSONArray applyCloudSnapshot(JSONObject snapshot) throws Exception {
        // lastSync is read before it is overwritten; on the first sync (0) nothing is reported as
        // new.
        long lastSync = cloud().optLong("lastSync", 0);
        // Known message and notification ids are captured before the collections are replaced, to
        // tell new arrivals apart.
        HashSet<String> knownMessages = new HashSet<>();
        for (int i = 0; i < messages().length(); i++) {
            JSONObject message = messages().optJSONObject(i);
            if (message != null) knownMessages.add(message.optString("id", ""));
        }
        HashSet<String> knownNotifications = new HashSet<>();
        for (int i = 0; i < notifications().length(); i++) {
            JSONObject notification = notifications().optJSONObject(i);
            if (notification != null) knownNotifications.add(notification.optString("id"));
        }
        // CloudMapper builds local-shaped collections from the server snapshot; each collection
        // present replaces the local one wholesale, and absent ones are kept. invites and the
        // outbox are not in the list.
        JSONObject cloudState = CloudMapper.map(snapshot, state);
        String[] collections = {"users","jobs","tasks","shifts","availability","timeOff","messages",
                "timeEntries","timeAudits","expenses","photos","workNotes","payHistory","notifications"};
        for (String name : collections) {
            JSONArray values = cloudState.optJSONArray(name);
            if (values != null) state.put(name, values);
        }
        // Replays each still-queued operation over the fresh server data so pending local edits
        // are not lost until they are confirmed.
        for (int i = 0; i < outbox().length(); i++) {
            JSONObject operation = outbox().optJSONObject(i); if (operation == null) continue;
            String action = operation.optString("action");
            // Chat sends live in the separate chat cache and are not replayed here.
            if ("addChatMessage".equals(action)) continue;
            if ("setWorkFlag".equals(action)) {
                JSONObject payload = operation.optJSONObject("payload"), record = operation.optJSONObject("record");
                JSONObject target = "task".equals(payload.optString("kind")) ? task(payload.optString("targetId")) : job(payload.optString("targetId"));
                // A queued flag is put back onto its task or project, and its log entry replaces
                // any server copy with the same id.
                if (target != null) { target.put("workFlag", payload.optString("flag")); target.put("workFlagNote", payload.optString("flag").isEmpty() ? "" : payload.optString("note")); target.put("syncState", "pending");
                    if (record != null) { removeById(workNotes(), record.optString("id")); workNotes().put(new JSONObject(record.toString())); } }
                continue;
            }
            if ("bulkTaskDueDates".equals(action)) {
                JSONObject payload = operation.optJSONObject("payload");
                JSONArray ids = payload.optJSONArray("taskIds");
                for (int j = 0; j < ids.length(); j++) { JSONObject target = task(ids.optString(j));
                    if (target != null) { target.put("dueDate", payload.optString("dueDate")); target.put("syncState", "pending"); } }
                continue;
            }
            // Maps the action name to a collection; photo and note checks come first so
            // "addTaskPhoto" goes to photos and not tasks.
            String collection = action.contains("WorkNote") ? "workNotes" : action.contains("Photo") ? "photos" : action.contains("Project") ? "jobs"
                    : action.contains("Task") ? "tasks" : action.contains("Shift") && !action.contains("Missed") ? "shifts"
                    : action.contains("Availability") ? "availability" : action.contains("TimeOff") ? "timeOff"
                    : action.contains("Expense") ? "expenses"
                    : action.contains("TimeEntry") || action.equals("saveManualTime") || action.equals("clockIn")
                    || action.equals("clockOut") || action.equals("closeMissedShift") ? "timeEntries"
                    : action.contains("Message") ? "messages" : null;
            if (collection == null) continue;
            JSONArray target = state.optJSONArray(collection);
            JSONObject record = operation.optJSONObject("record"), payload = operation.optJSONObject("payload");
            String outboxId = record == null ? (payload == null ? "" : payload.optString("id")) : record.optString("id");
            // Queued deletes are repeated, so a record removed locally does not come back from the
            // server.
            if (action.startsWith("delete")) removeById(target, outboxId);
            else if (record != null && !("photos".equals(collection) && (record.optString("taskId").isEmpty() ? job(record.optString("jobId")) == null : !canAccessTask(currentUser(), task(record.optString("taskId"))))) && ((!"jobs".equals(collection) && !"tasks".equals(collection)) || (isManagement() || findById(target, outboxId) != null))) { removeById(target, outboxId);
                JSONObject local = new JSONObject(record.toString()); local.put("syncState","pending");
                target.put(local); }
        }
        // Company name and settings follow the server when provided.
        if (cloudState.has("companyName")) state.put("companyName", cloudState.optString("companyName"));
        if (cloudState.optJSONObject("settings") != null) state.put("settings", cloudState.optJSONObject("settings"));
        JSONObject firebase = cloudState.optJSONObject("firebase");
        if (firebase != null) { cloud().put("firebaseProjectId", firebase.optString("projectId", "")); cloud().put("firebaseAppId", firebase.optString("appId", "")); cloud().put("firebaseApiKey", firebase.optString("apiKey", "")); cloud().put("firebaseSenderId", firebase.optString("senderId", "")); }
        String memberId = cloud().optString("memberId", "");
        // If the authenticated member is missing from the merged users, sign-in is refused with a
        // SecurityException.
        if (!memberId.isEmpty() && user(memberId) == null)
            throw new SecurityException("The authenticated account is no longer an active Crewline member.");
        String sessionUserId = state.optString("sessionUserId", "");
        // A local session whose profile vanished is cleared, which signs that profile out.
        if (!sessionUserId.isEmpty() && user(sessionUserId) == null)
            state.put("sessionUserId", "");
        cloud().put("lastSync", now()); cloud().put("status", "synced"); cloud().put("lastError", "");
        save();
        JSONArray newIncoming = new JSONArray();
        // Reports crew or office messages that are new since the last sync and not sent by this
        // member.
        if (lastSync > 0) for (int i = 0; i < messages().length(); i++) {
            JSONObject message = messages().optJSONObject(i);
            if (message != null && !knownMessages.contains(message.optString("id", ""))
                    && !memberId.equals(message.optString("senderId", "")))
                newIncoming.put(new JSONObject(message.toString()));
        }
        // Unread notifications not seen before are also reported, tagged with notificationType
        // "work" so callers can tell them from messages.
        if (lastSync > 0) for (int i = 0; i < notifications().length(); i++) {
            JSONObject notification = notifications().optJSONObject(i);
            if (notification != null && !notification.optBoolean("read")
                    && !knownNotifications.contains(notification.optString("id"))) {
                JSONObject localCopy = new JSONObject(notification.toString());
                localCopy.put("notificationType", "work"); newIncoming.put(localCopy);
            }
        }
        return newIncoming;
    }

    /**
     * After an upload, records the storage path and swaps the local path for the signed URL; empty
     * values leave fields unchanged and unknown ids are ignored.
     */
    public synchronized void updatePhotoCloudState(String photoId, String storagePath, String signedUrl)
            throws JSONException {
        JSONObject photo = photo(photoId); if (photo == null) return;
        if (storagePath != null && !storagePath.isEmpty()) photo.put("storagePath", storagePath);
        if (signedUrl != null && !signedUrl.isEmpty()) photo.put("path", signedUrl);
        photo.put("syncState", "synced"); save();
    }

    /**
     * Same as updatePhotoCloudState for profile pictures.
     */
    public synchronized void updateAvatarCloudState(String userId, String storagePath, String signedUrl) throws JSONException {
        JSONObject user = user(userId); if (user == null) return;
        if (storagePath != null && !storagePath.isEmpty()) user.put("avatarStoragePath", storagePath);
        if (signedUrl != null && !signedUrl.isEmpty()) user.put("avatarPath", signedUrl);
        user.put("syncState", "synced"); save();
    }

    public synchronized String cloudUrl() { return cloud().optString("url", ""); }
    /**
     * Falls back to the legacy anonKey for documents that predate publishableKey.
     */
    public synchronized String cloudKey() { return cloud().optString("publishableKey", cloud().optString("anonKey", "")); }
    public synchronized String cloudCompanyId() { return cloud().optString("companyId", ""); }
    public synchronized String cloudMemberId() { return cloud().optString("memberId", ""); }
    public synchronized String cloudDeviceId() { return cloud().optString("deviceId", ""); }
    public synchronized boolean cloudEnabled() { return cloud().optBoolean("enabled", false); }
    public synchronized boolean cloudAuthenticated() { return cloud().optBoolean("authenticated", false); }
    /**
     * The same URL and key-length rule that configureCloud applies when enabling.
     */
    public synchronized boolean hasCloudConfiguration() { return cloudUrl().startsWith("https://") && cloudKey().length() >= 20; }
    public synchronized JSONObject firebaseConfiguration() throws JSONException {
        return new JSONObject().put("projectId", cloud().optString("firebaseProjectId", ""))
                .put("appId", cloud().optString("firebaseAppId", ""))
                .put("apiKey", cloud().optString("firebaseApiKey", ""))
                .put("senderId", cloud().optString("firebaseSenderId", ""));
    }

    /**
     * Deep copies of users and photos for media sync, so the caller cannot change the store.
     */
    public synchronized JSONObject cloudMediaSnapshot() throws JSONException {
        return new JSONObject().put("users", new JSONArray(users().toString())).put("photos", new JSONArray(photos().toString()));
    }

    /**
     * Creates a local invite code valid for seven days. Only management may invite, and managers
     * only employees. The code is the first ten hexadecimal characters of a random UUID,
     * upper-cased.
     */
    public synchronized String generateInvite(String role) throws JSONException {
        JSONObject user = requireSignedIn();
        if (!isManagement()) throw new SecurityException("Manager or owner access is required.");
        validateRole(role);
        if (isManager() && !"employee".equals(role))
            throw new SecurityException("Managers can invite employees only.");
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase(Locale.US);
        JSONObject invite = new JSONObject();
        invite.put("id", id()); invite.put("code", code); invite.put("role", role);
        // 7L * 24 * 60 * 60 * 1000 = 604,800,000 ms; the long literal keeps the product out of int
        // overflow.
        invite.put("createdBy", user.getString("id")); invite.put("createdAt", now()); invite.put("expiresAt", now() + 7L * 24 * 60 * 60 * 1000);
        invite.put("active", true);
        invites().put(invite); save();
        return code;
    }

    public synchronized void acceptInvite(String code) {
        requireSignedIn();
        if (!cloud().optBoolean("enabled", false))
            throw new IllegalStateException("Team invite codes become cross-device when the company Supabase backend is connected.");
        throw new IllegalStateException("The company backend has not completed invite activation yet.");
    }

    /**
     * Appends an unread notification without saving or a syncState; callers save, and with the
     * cloud enabled most callers skip notifications entirely.
     */
    public synchronized void addNotification(String userId, String title, String body) throws JSONException {
        JSONObject item = new JSONObject(); item.put("id", id()); item.put("userId", userId);
        item.put("title", clean(title, "Notification")); item.put("body", clean(body, ""));
        item.put("read", false); item.put("createdAt", now()); notifications().put(item);
    }

    /**
     * Only the recipient can mark a notification read; someone else's id is reported as not found.
     */
    public synchronized void markNotificationRead(String id) throws JSONException {
        JSONObject user = requireSignedIn();
        JSONObject item = findById(notifications(), id);
        if (item == null || !user.optString("id").equals(item.optString("userId")))
            throw new IllegalArgumentException("Notification not found.");
        item.put("read", true); save();
    }

    /**
     * Builds the role-filtered JSON the UI renders. When signed out it lists only active profiles
     * that have a PIN, limited to the cloud member when authenticated, with public fields. When
     * signed in, owners and managers see everything except other people's notifications and chats,
     * while employees see their own records, projects they can access, and crew messages.
     */
    public synchronized String clientSnapshot() throws JSONException {
        JSONObject snapshot = new JSONObject();
        // Schema and app version constants sent to the UI with every snapshot.
        snapshot.put("schemaVersion", 11); snapshot.put("appVersion", "10.4.0");
        snapshot.put("configured", isConfigured()); snapshot.put("companyName", companyName());
        snapshot.put("teamId", state.optString("teamId")); snapshot.put("serverNow", now()); snapshot.put("settings", new JSONObject(settings().toString()));
        JSONObject user = currentUser();
        JSONArray safeUsers = new JSONArray();
        if (user == null) {
            // An authenticated cloud install shows only its own member on the sign-in list.
            String cloudMemberId = cloud().optBoolean("authenticated", false)
                    ? cloud().optString("memberId", "") : "";
            for (int i = 0; i < users().length(); i++) {
                JSONObject item = users().optJSONObject(i); if (item == null || !item.optBoolean("active", true)) continue;
                if (!cloudMemberId.isEmpty() && !cloudMemberId.equals(item.optString("id"))) continue;
                // Profiles without a PIN hash cannot sign in locally, so they are not offered.
                if (item.optString("pinHash", "").isEmpty()) continue;
                safeUsers.put(safeUser(item, false, false, false));
            }
            snapshot.put("users", safeUsers); snapshot.put("currentUser", JSONObject.NULL);
            snapshot.put("cloud", clientCloud(false));
            return snapshot.toString();
        }
        String role = user.optString("role"), userId = user.optString("id");
        boolean management = AccessRules.isManagement(role), owner = "owner".equals(role);
        for (int i = 0; i < users().length(); i++) {
            JSONObject item = users().optJSONObject(i);
            if (item != null) {
                boolean self = userId.equals(item.optString("id"));
                // Management sees private fields and rates for everyone; other users see their own
                // in full and only public fields for others.
                safeUsers.put(safeUser(item, management || self, management || self, management));
            }
        }
        snapshot.put("users", safeUsers);
        snapshot.put("currentUser", safeUser(user, true, true, management));
        JSONArray visibleJobs = new JSONArray();
        for (int i = 0; i < jobs().length(); i++) {
            JSONObject item = jobs().optJSONObject(i);
            if (item != null && (management || canAccessJob(user, item)))
                visibleJobs.put(new JSONObject(item.toString()));
        }
        snapshot.put("jobs", visibleJobs);
        JSONArray visibleTasks = new JSONArray();
        for (int i = 0; i < tasks().length(); i++) {
            JSONObject item = tasks().optJSONObject(i);
            // Employees see tasks assigned to them and every task of a project they can see.
            if (item != null && (management || assignedTo(item, userId)
                    || containsProject(visibleJobs, item.optString("projectId"))))
                visibleTasks.put(new JSONObject(item.toString()));
        }
        snapshot.put("tasks", visibleTasks);
        snapshot.put("shifts", filterOwned(shifts(), userId, management));
        snapshot.put("availability", filterOwned(availability(), userId, management));
        snapshot.put("timeOff", filterOwned(timeOff(), userId, management));
        JSONArray visibleMessages = new JSONArray();
        for (int i = 0; i < messages().length(); i++) {
            JSONObject message = messages().optJSONObject(i);
            if (message != null && (management || "crew".equals(message.optString("channel")))) visibleMessages.put(new JSONObject(message.toString()));
        }
        snapshot.put("messages", visibleMessages);
        // Private chats appear only when the cache belongs to the signed-in cloud member.
        snapshot.put("chats", privateChatIdentityMatches() ? new JSONArray(chatArray("chats").toString()) : new JSONArray());
        snapshot.put("chatMessages", privateChatIdentityMatches() ? new JSONArray(chatArray("chatMessages").toString()) : new JSONArray());
        snapshot.put("timeEntries", filterOwned(timeEntries(), userId, management));
        snapshot.put("expenses", filterOwned(expenses(), userId, management));
        snapshot.put("payHistory", filterOwned(payHistory(), userId, management));
        // Notifications are always filtered to the recipient, even for management.
        snapshot.put("notifications", filterOwned(notifications(), userId, false));
        JSONArray visiblePhotos = new JSONArray();
        for (int i = 0; i < photos().length(); i++) {
            JSONObject item = photos().optJSONObject(i);
            // Project photos follow project visibility; task photos follow task access.
            if (item != null && (item.optString("taskId").isEmpty() ? containsProject(visibleJobs, item.optString("jobId"))
                    : canAccessTask(user, task(item.optString("taskId")))))
                visiblePhotos.put(new JSONObject(item.toString()));
        }
        snapshot.put("photos", visiblePhotos);
        JSONArray visibleWorkNotes = new JSONArray();
        for (int i = 0; i < workNotes().length(); i++) { JSONObject note = workNotes().optJSONObject(i);
            if (note == null) continue;
            boolean visible = "task".equals(note.optString("kind")) ? canAccessTask(user, task(note.optString("targetId"))) : containsProject(visibleJobs, note.optString("targetId"));
            if (visible) visibleWorkNotes.put(new JSONObject(note.toString())); }
        snapshot.put("workNotes", visibleWorkNotes);
        // Timecard audits and invites are for management only.
        snapshot.put("timeAudits", management ? new JSONArray(timeAudits().toString()) : new JSONArray());
        snapshot.put("invites", management ? new JSONArray(invites().toString()) : new JSONArray());
        // Backend URL, key and push settings are sent only to owners.
        snapshot.put("cloud", clientCloud(owner));
        return snapshot.toString();
    }

    /**
     * Builds cloud status for the UI; server details are included for owners, or on an
     * unconfigured store so the first-run setup can show them.
     */
    private JSONObject clientCloud(boolean includeServerDetails) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("enabled", cloud().optBoolean("enabled", false));
        value.put("configured", hasCloudConfiguration());
        value.put("authenticated", cloud().optBoolean("authenticated", false));
        value.put("status", cloud().optString("status", "local")); value.put("lastError", cloud().optString("lastError", ""));
        value.put("lastSync", cloud().optLong("lastSync", 0)); value.put("pending", pendingSyncCount());
        value.put("authEmail", cloud().optString("authEmail", "")); value.put("companyId", cloud().optString("companyId", ""));
        value.put("memberId", cloud().optString("memberId", "")); value.put("pushStatus", cloud().optString("pushStatus", "not_configured"));
        if (includeServerDetails || !isConfigured()) {
            value.put("url", cloud().optString("url", ""));
            value.put("publishableKey", cloud().optString("publishableKey", cloud().optString("anonKey", "")));
            value.put("firebaseProjectId", cloud().optString("firebaseProjectId", ""));
            value.put("firebaseAppId", cloud().optString("firebaseAppId", ""));
            value.put("firebaseApiKey", cloud().optString("firebaseApiKey", ""));
            value.put("firebaseSenderId", cloud().optString("firebaseSenderId", ""));
        }
        return value;
    }

    /**
     * Owner-only export of the whole document as JSON indented by 2, with the private chat cache
     * and chat sends removed.
     */
    public synchronized String exportJson() throws JSONException {
        requireOwner();
        JSONObject exported = new JSONObject(state.toString());
        exported.remove("chats"); exported.remove("chatMessages");
        exported.remove("chatMemberId"); exported.remove("chatCompanyId"); exported.remove("chatSynced");
        JSONArray safeOutbox = new JSONArray();
        for (int i = 0; i < outbox().length(); i++) {
            JSONObject operation = outbox().optJSONObject(i);
            if (operation != null && !"addChatMessage".equals(operation.optString("action")))
                safeOutbox.put(operation);
        }
        exported.put("outbox", safeOutbox);
        exported.put("exportedAt", now()); exported.put("appVersion", "10.4.0");
        return exported.toString(2);
    }

    /**
     * Owner-only restore from a schema 9, 10 or 11 backup that has a users array. The backup
     * replaces state, is normalized, and loses any chat cache; the importing owner stays signed in
     * only if their id exists in the backup.
     */
    public synchronized void importJson(String json) throws JSONException {
        requireOwner();
        JSONObject incoming = new JSONObject(json);
        int version = incoming.optInt("schemaVersion", 0);
        if ((version != 9 && version != 10 && version != 11) || incoming.optJSONArray("users") == null)
            throw new IllegalArgumentException("This is not a compatible Crewline app backup.");
        // Captured before state is replaced, because currentUser reads the new document
        // afterwards.
        String ownerId = currentUser().optString("id");
        state = incoming; normalize(); clearPrivateChats();
        if (user(ownerId) != null) state.put("sessionUserId", ownerId);
        else state.put("sessionUserId", "");
        save();
    }

    /**
     * Owner-only wipe back to defaults, including new team and device ids; the session is cleared
     * because the fresh document has no session user.
     */
    public synchronized void resetAll() {
        requireOwner();
        state = freshState(); save();
    }

    // ───────────────────────── helpers ─────────────────────────
    public static long weekStart() {
        // Local midnight of the current week's Sunday in the device time zone: on a Wednesday it
        // gives the preceding Sunday, on a Sunday that same day. The Sunday start is fixed here.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Local calendar date in yyyy-MM-dd form; a new formatter per call avoids sharing
     * SimpleDateFormat between threads.
     */
    public static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }
    /**
     * SHA-256 over a fixed prefix plus the PIN in UTF-8, written as 64 lowercase hex characters.
     * Changing the prefix would make every stored PIN hash stop matching.
     */
    public static String pinHash(String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("MPS-CREW-v9:" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) builder.append(String.format(Locale.US, "%02x", value));
            return builder.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void validatePin(String pin) {
        // Without a Unicode flag, \d matches only ASCII 0 to 9, so exactly four ASCII digits are
        // required.
        if (pin == null || !pin.matches("\\d{4}")) throw new IllegalArgumentException("PIN must be exactly four numbers.");
    }
    private static void validateRole(String role) {
        if (!"owner".equals(role) && !"manager".equals(role) && !"employee".equals(role))
            throw new IllegalArgumentException("Invalid role.");
    }
    private static void validateJobStatus(String status) {
        if (!"active".equals(status) && !"completed".equals(status) && !"on_hold".equals(status))
            throw new IllegalArgumentException("Invalid project status.");
    }
    private static void validateTaskStatus(String status) {
        if (!"todo".equals(status) && !"in_progress".equals(status) && !"done".equals(status))
            throw new IllegalArgumentException("Invalid task status.");
    }
    /**
     * Rejects a missing or non-positive start, an end not after start, negative breaks, breaks at
     * least as long as the shift, and shifts over 24 hours. Minutes are floored, so 08:00 to 08:30
     * gives 30, a 30-minute break is rejected and 29 is allowed; exactly 1440 minutes passes.
     */
    private static void validateTime(long start, long end, int breakMinutes) {
        if (start <= 0 || end <= start) throw new IllegalArgumentException("Clock-out must be after clock-in.");
        if (breakMinutes < 0) throw new IllegalArgumentException("Break minutes cannot be negative.");
        long minutes = (end - start) / 60_000L;
        if (breakMinutes >= minutes) throw new IllegalArgumentException("Break cannot be longer than the shift.");
        if (minutes > 24 * 60) throw new IllegalArgumentException("A shift cannot exceed 24 hours. Correct the missed clock-out first.");
    }
    /**
     * Throws unless a user is signed in with a role AccessRules.isManagement accepts.
     */
    private void requireManagement() {
        JSONObject user = currentUser();
        if (user == null || !AccessRules.isManagement(user.optString("role")))
            throw new SecurityException("Manager or owner access is required.");
    }
    /**
     * Owner checks go through AccessRules.canManageUsers, not a direct role comparison.
     */
    private void requireOwner() {
        JSONObject user = currentUser();
        if (user == null || !AccessRules.canManageUsers(user.optString("role")))
            throw new SecurityException("Owner access is required.");
    }
    private JSONObject requireSignedIn() {
        JSONObject user = currentUser();
        if (user == null) throw new SecurityException("Sign in required.");
        return user;
    }

    /**
     * Management can access every project; others need to be its lead, be on its assignee list, or
     * be assigned to any task in it.
     */
    private boolean canAccessJob(JSONObject user, JSONObject job) {
        if (user == null || job == null) return false;
        if (AccessRules.isManagement(user.optString("role"))) return true;
        String userId = user.optString("id");
        if (userId.equals(job.optString("assignedTo"))) return true;
        if (arrayContains(job.optJSONArray("assignedUserIds"), userId)) return true;
        for (int i = 0; i < tasks().length(); i++) {
            JSONObject task = tasks().optJSONObject(i);
            if (task != null && job.optString("id").equals(task.optString("projectId"))
                    && assignedTo(task, userId)) return true;
        }
        return false;
    }

    /**
     * Compares with optString, so non-string entries are matched by their string form; null array
     * or target gives false.
     */
    private static boolean arrayContains(JSONArray values, String target) {
        if (values == null || target == null) return false;
        for (int i = 0; i < values.length(); i++) if (target.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * Copies only whitelisted fields, so pinHash never reaches the UI. includePrivate adds email,
     * legal name and notification choice; includeLinkedPrivateDetails adds phone and whether a
     * cloud account is linked; includeRate adds the hourly rate.
     */
    private static JSONObject safeUser(JSONObject value, boolean includePrivate, boolean includeRate,
            boolean includeLinkedPrivateDetails) throws JSONException {
        JSONObject safe = new JSONObject();
        safe.put("id", value.optString("id")); safe.put("name", value.optString("name"));
        safe.put("title", value.optString("title", roleTitle(value.optString("role"))));
        safe.put("role", value.optString("role")); safe.put("active", value.optBoolean("active", true));
        safe.put("avatarPath", value.optString("avatarPath", ""));
        if (includePrivate) {
            safe.put("email", value.optString("email", ""));
            safe.put("legalName", value.optString("legalName", value.optString("name")));
            safe.put("notificationsEnabled", value.optBoolean("notificationsEnabled", true));
        }
        if (includeLinkedPrivateDetails) {
            safe.put("phone", value.optString("phone", ""));
            safe.put("cloudLinked", !value.optString("authUserId", "").isEmpty());
        }
        if (includeRate) safe.put("hourlyRate", value.optDouble("hourlyRate", 0));
        return safe;
    }

    /**
     * Deep copies the records whose userId matches, or all of them for management access; null
     * slots are skipped.
     */
    private static JSONArray filterOwned(JSONArray source, String userId, boolean managementAccess)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject value = source.optJSONObject(i);
            if (value != null && (managementAccess || userId.equals(value.optString("userId"))))
                result.put(new JSONObject(value.toString()));
        }
        return result;
    }

    private static boolean containsProject(JSONArray projects, String projectId) { return findById(projects, projectId) != null; }
    /**
     * Linear search returning the first record with the id; null array or id gives null.
     */
    private static JSONObject findById(JSONArray source, String id) {
        if (source == null || id == null) return null;
        for (int i = 0; i < source.length(); i++) {
            JSONObject value = source.optJSONObject(i);
            if (value != null && id.equals(value.optString("id"))) return value;
        }
        return null;
    }

    /**
     * First record whose two string fields both match; used to keep one availability per member
     * and date.
     */
    private static JSONObject findByPair(JSONArray source, String firstKey, String firstValue, String secondKey, String secondValue) {
        if (source == null) return null;
        for (int i = 0; i < source.length(); i++) {
            JSONObject value = source.optJSONObject(i);
            if (value != null && firstValue.equals(value.optString(firstKey)) && secondValue.equals(value.optString(secondKey))) return value;
        }
        return null;
    }

    /**
     * Walks backwards so removing an item does not skip the next one; every record with the id is
     * removed.
     */
    private static void removeById(JSONArray source, String id) {
        if (source == null || id == null) return;
        for (int i = source.length() - 1; i >= 0; i--) {
            JSONObject value = source.optJSONObject(i);
            if (value != null && id.equals(value.optString("id"))) source.remove(i);
        }
    }

    /**
     * Removes every record whose field equals the value, walking backwards for the same reason as
     * removeById.
     */
    private static void removeWhere(JSONArray source, String key, String value) {
        if (source == null) return;
        for (int i = source.length() - 1; i >= 0; i--) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) source.remove(i);
        }
    }

    /**
     * Records written while the backend is enabled start "pending" until markLocalRecordSynced or
     * a snapshot updates them; otherwise they stay "local".
     */
    private String syncState() { return cloud().optBoolean("enabled") ? "pending" : "local"; }
    /**
     * Display title for a role; anything other than owner or manager gets the crew title.
     */
    private static String roleTitle(String role) {
        if ("owner".equals(role)) return "Owner";
        if ("manager".equals(role)) return "Project Manager";
        return "Crew Member";
    }
    /**
     * Trims the value and falls back when it is null or blank, so "  " with fallback "x" gives
     * "x".
     */
    private static String clean(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim(); return trimmed.isEmpty() ? fallback : trimmed;
    }
    /**
     * Random UUID string used for every record and operation id.
     */
    private static String id() { return UUID.randomUUID().toString(); }
    /**
     * Wall-clock milliseconds, used for every timestamp and time entry bound.
     */
    private static long now() { return System.currentTimeMillis(); }
}
