// Stand-in for the scan coordination server (scan-primary.example, scan-fallback.example), the
// endpoints under /license-api/scan-coordination that ScanCoordinationClient and its callers use.
// In memory, one account per Bearer token, each request naming its device in X-License-Device: the
// account's settings, devices (heartbeats, sessions, push registrations), runs with one task per
// source and the leases devices take on them, controls, presentation keys, auto start-ups and
// assist wakes. It creates the account's automatic run itself once next_run_at or a start-up's
// ready_after has passed, checked whenever a device of the account calls; its tasks are the sources
// the account's devices announced. A run ends when every task has ended. A committed checkpoint's
// confirmation names the novelty publication that the scan cloud write which gave its receipt
// carried (ScanCloudServer.publication); a completed task's confirmation names the outcome digest
// that write carried (ScanCloudServer.outcome). The data messages it sends to a device's push
// token are kept in pushes() and pushTokens(), where the device's push service (the test host)
// picks them up. A manual preflight counts, per source, the other devices whose heartbeat
// announced them ready with a signed-in session; it sends no wake for a manual preparation. Login recovery (auth-recovery) is not offered (404, declared so).
package ar.com.pelbefen.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class ScanCoordinationServer implements StubServers.Site {
    private static final String PREFIX = "/license-api/scan-coordination";
    /** How long after a start-up's ready the automatic run begins. */
    private static final long STARTUP_GRACE_MS = 3_000L;
    private static final long WAKE_TTL_MS = 10 * 60_000L;
    private static final long TICKET_TTL_MS = 90_000L;
    /** How long a manual preflight's answer holds. */
    private static final long PREFLIGHT_TTL_MS = 15_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<JSONObject> pushes = new ArrayList<>();
    private final List<String> pushTokens = new ArrayList<>();
    private final List<JSONObject> checkpoints = new ArrayList<>();

    /** One account's state. */
    private static final class Account {
        final JSONObject settings = new JSONObject();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final Map<String, JSONObject> runs = new LinkedHashMap<>();
        final Map<String, JSONObject> leases = new HashMap<>();
        final Map<String, JSONObject> controls = new HashMap<>();
        final Map<String, JSONObject> startups = new HashMap<>();
        final Map<String, JSONObject> wakes = new HashMap<>();
        final Set<String> seen = new LinkedHashSet<>();
        final Set<String> deleted = new LinkedHashSet<>();
        final Set<String> dismissed = new LinkedHashSet<>();
        long presentationRevision;

        /** The settings it was given, with their revision and schedule generation. */
        JSONObject view() throws Exception {
            JSONObject view = new JSONObject().put("revision", 0L).put("schedule_generation", 0L);
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                view.put(key, settings.get(key));
            }
            return view;
        }
    }

    /** The data messages the server sent through the push service, oldest first. */
    public synchronized List<JSONObject> pushes() {
        return new ArrayList<>(pushes);
    }

    /** The push token each message of pushes() was sent to, in the same order ("" when none was registered). */
    public synchronized List<String> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    /** The bodies of the task checkpoints the devices sent, on a current lease or a stale one, oldest first. */
    public synchronized List<JSONObject> checkpoints() {
        return new ArrayList<>(checkpoints);
    }

    /**
     * Answers a request made by another device or the web page of the account (not this app), as
     * if it had come over the network; the answer's HTTP status is under "status".
     */
    public JSONObject request(String bearer, String device, String method, String path, JSONObject body)
            throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + bearer);
        headers.put("x-license-device", device);
        StubServers.Response response = handle(new StubServers.Request(method, "scan-primary.example", PREFIX + path,
                headers, body == null ? new byte[0] : body.toString().getBytes("UTF-8")));
        JSONObject answer = response == null ? new JSONObject() : new JSONObject(new String(response.body, "UTF-8"));
        return answer.put("status", response == null ? 404 : response.status);
    }

    @Override
    public synchronized StubServers.Response handle(StubServers.Request request) throws Exception {
        if (!request.path.startsWith(PREFIX + "/")) return null;
        String token = request.bearer();
        String device = request.header("x-license-device");
        if (token.isEmpty()) return error(401, "unauthorized");
        if (device == null || device.isEmpty()) return error(400, "scan_device_id_invalid");
        Account account = accounts.computeIfAbsent(token, key -> new Account());
        long now = System.currentTimeMillis();
        seen(account, device, request, now);
        startDueRuns(account, now);
        String[] path = request.path.substring(PREFIX.length() + 1).split("/");
        JSONObject body = "POST".equals(request.method) ? request.json() : new JSONObject();
        String route = request.method + " " + path[0];
        switch (route) {
            case "GET settings": return answer(200, ok().put("settings", account.view()));
            case "POST settings": return updateSettings(account, body, now);
            case "GET state": return state(account, now);
            case "POST device":
                if (path.length == 1) return heartbeat(account, device, body, now);
                return path.length == 2 && "push".equals(path[1]) ? pushRegistration(account, device, body) : null;
            case "GET device":
                return path.length == 2 && "push-config".equals(path[1]) ? pushConfig(account, device) : null;
            case "GET pulse": {
                JSONObject active = active(account);
                return answer(200, ok().put("active_run_id", active == null ? "" : active.getString("id"))
                        .put("server_time", iso(now)));
            }
            case "POST runs":
                if (path.length == 2 && "start".equals(path[1])) return start(account, device, body, now);
                return path.length == 3 && "control".equals(path[2]) ? control(account, path[1], body, now)
                        : path.length == 5 && "tasks".equals(path[2]) ? task(account, device, path[1], path[3], path[4], body, now)
                        : null;
            case "GET runs": {
                JSONObject run = path.length == 2 ? account.runs.get(path[1]) : null;
                return run == null ? error(404, "scan_run_not_found") : answer(200, ok().put("run", run));
            }
            case "POST presentation": return presentation(account, body);
            case "POST auto-startup": return startup(account, body, now);
            case "GET assist-wakes":
                return path.length == 2 ? ticket(account, path[1], request.query.get("registration_id"), now) : null;
            case "POST manual-preflight": return manualPreflight(account, device, body, now);
            case "POST auth-recovery": return authRecoveryNotOffered();
            case "POST assist-wakes":
                if (path.length == 1) return manualWake(body, now);
                return path.length == 3 && "ready".equals(path[2]) ? ready(account, device, path[1], body, now)
                        : path.length == 3 && "cancel".equals(path[2]) ? cancelWake(account, path[1]) : null;
            default: return null;
        }
    }

    private static StubServers.Response answer(int status, JSONObject body) {
        return StubServers.Response.json(status, body);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static StubServers.Response error(int status, String code) throws Exception {
        return answer(status, new JSONObject().put("ok", false).put("error", code));
    }

    // ---- settings ----

    /** Each setting under its name in the replies, then the other names a request may give it. */
    private static final String[][] SETTINGS = {
            {"enabled"}, {"automatic_coordination_enabled", "automaticCoordinationEnabled", "coordinateAcrossDevices"},
            {"manual_coordination_enabled", "manualCoordinationEnabled", "manualCoordinateAcrossDevices"},
            {"interval_minutes", "intervalMinutes"}, {"scope"}, {"auto_executor_device_id", "autoExecutorDeviceId"},
            {"notify_final", "notifyFinal"}, {"shared_schedule_version", "sharedScheduleVersion"},
            {"auto_window", "autoWindow"}, {"next_run_at", "nextRunAt"},
    };

    /** Stores the settings given; a change of the schedule moves its generation on. */
    private StubServers.Response updateSettings(Account account, JSONObject body, long now) throws Exception {
        JSONObject current = account.view();
        JSONObject changes = body.optJSONObject("settings") == null ? body : body.getJSONObject("settings");
        boolean scheduleChanged = false;
        for (String[] names : SETTINGS) {
            Object value = null;
            for (int i = names.length - 1; i >= 0; i--) if (changes.has(names[i])) value = changes.get(names[i]);
            if (value == null) continue;
            scheduleChanged |= !"scope".equals(names[0]) && !"notify_final".equals(names[0])
                    && !"manual_coordination_enabled".equals(names[0])
                    && !String.valueOf(value).equals(String.valueOf(current.opt(names[0])));
            account.settings.put(names[0], value);
        }
        boolean automatic = account.settings.optBoolean("enabled") && account.settings.optBoolean("automatic_coordination_enabled");
        if (automatic && account.settings.optString("next_run_at").isEmpty()) {
            account.settings.put("next_run_at", iso(now + account.view().optLong("interval_minutes", 60) * 60_000L));
        }
        account.settings.put("revision", current.getLong("revision") + 1);
        if (scheduleChanged) account.settings.put("schedule_generation", current.getLong("schedule_generation") + 1);
        startDueRuns(account, now);
        return answer(200, ok().put("settings", account.view()));
    }

    // ---- state, devices and push ----

    private void seen(Account account, String device, StubServers.Request request, long now) throws Exception {
        JSONObject entry = account.devices.computeIfAbsent(device, id -> new JSONObject());
        String agent = request.header("user-agent");
        entry.put("device_id", device).put("last_seen_at", iso(now))
                .put("platform", agent != null && agent.startsWith("PelbeFen-Android/") ? "android" : "extension");
    }

    private StubServers.Response state(Account account, long now) throws Exception {
        JSONArray runs = new JSONArray();
        JSONObject latest = null;
        for (JSONObject run : account.runs.values()) {
            runs.put(run);
            latest = run;
        }
        JSONArray devices = new JSONArray();
        for (JSONObject device : account.devices.values()) {
            devices.put(new JSONObject().put("device_id", device.getString("device_id"))
                    .put("platform", device.getString("platform")).put("label", "")
                    .put("last_seen_at", device.getString("last_seen_at")));
        }
        JSONObject active = active(account);
        return answer(200, ok().put("active_run", active == null ? JSONObject.NULL : active)
                .put("latest_run", latest == null ? JSONObject.NULL : latest).put("runs", runs)
                .put("devices", devices).put("auth_recovery_v1", false)
                .put("presentation", presentation(account)).put("server_time", iso(now)));
    }

    private StubServers.Response heartbeat(Account account, String device, JSONObject body, long now) throws Exception {
        JSONObject entry = account.devices.get(device);
        for (String field : new String[]{"capability_sources", "manual_assist_ready",
                "manual_assist_ttl_ms", "network", "collaboration_network_mode"}) {
            if (body.has(field)) entry.put(field, body.get(field));
        }
        // A device sends only the sessions that changed since it last published them.
        JSONObject sessions = body.optJSONObject("sessions");
        JSONObject known = entry.optJSONObject("sessions");
        if (known == null) entry.put("sessions", known = new JSONObject());
        for (Iterator<String> sources = sessions == null ? null : sessions.keys();
             sources != null && sources.hasNext(); ) {
            String source = sources.next();
            known.put(source, sessions.get(source));
        }
        entry.put("heartbeat_at", iso(now));
        startDueRuns(account, now);
        return answer(200, ok().put("device_id", device).put("server_time", iso(now)));
    }

    private StubServers.Response pushRegistration(Account account, String device, JSONObject body) throws Exception {
        String id = body.optString("registration_id");
        if (id.isEmpty() || body.optLong("token_revision") <= 0) return error(400, "scan_push_registration_invalid");
        JSONObject registration = new JSONObject().put("registration_id", id)
                .put("enabled", body.optBoolean("enabled")).put("token_revision", body.getLong("token_revision"));
        if (body.has("token")) registration.put("token", body.getString("token"));
        account.devices.get(device).put("push", registration);
        return answer(200, ok().put("registration_id", id).put("enabled", registration.getBoolean("enabled"))
                .put("token_revision", registration.getLong("token_revision")));
    }

    private StubServers.Response pushConfig(Account account, String device) throws Exception {
        JSONObject push = account.devices.get(device).optJSONObject("push");
        return answer(200, ok().put("registration_recovery_v1", true).put("registration", push == null ? JSONObject.NULL
                : new JSONObject().put("registration_id", push.getString("registration_id"))
                .put("enabled", push.getBoolean("enabled")).put("token_revision", push.getLong("token_revision"))));
    }

    // ---- runs ----

    private static JSONObject active(Account account) {
        for (JSONObject run : account.runs.values()) {
            String status = run.optString("status");
            if ("pending".equals(status) || "running".equals(status) || "paused".equals(status)) return run;
        }
        return null;
    }

    /** Starts the scheduled automatic run, or one a start-up asked for, once its time has come. */
    private void startDueRuns(Account account, long now) throws Exception {
        JSONObject settings = account.view();
        if (!settings.optBoolean("enabled") || !settings.optBoolean("automatic_coordination_enabled")
                || active(account) != null) return;
        JSONArray sources = announcedSources(account);
        if (sources.length() == 0) return;
        long next = time(settings.optString("next_run_at"));
        String startup = "";
        for (Map.Entry<String, JSONObject> entry : account.startups.entrySet()) {
            JSONObject value = entry.getValue();
            if ("ready".equals(value.optString("phase")) && time(value.optString("ready_after")) <= now) {
                startup = entry.getKey();
            }
        }
        if (startup.isEmpty() && (next <= 0L || next > now)) return;
        if (!startup.isEmpty()) {
            account.startups.get(startup).put("phase", "started");
        } else {
            account.settings.put("next_run_at", iso(now + settings.optLong("interval_minutes", 60) * 60_000L))
                    .put("revision", settings.getLong("revision") + 1)
                    .put("schedule_generation", settings.getLong("schedule_generation") + 1);
        }
        JSONArray tasks = new JSONArray();
        for (int i = 0; i < sources.length(); i++) tasks.put(new JSONObject().put("source", sources.getString(i)));
        JSONObject run = newRun(account, "automatic", UUID.randomUUID().toString(), "", tasks, now);
        run.put("executor_device_id", settings.optString("auto_executor_device_id", ""));
        wakeDevices(account, run, "", now);
    }

    /** The sources the account's devices hold cases for, as their heartbeats announced them. */
    private static JSONArray announcedSources(Account account) {
        Set<String> sources = new LinkedHashSet<>();
        for (JSONObject device : account.devices.values()) {
            JSONArray announced = device.optJSONArray("capability_sources");
            for (int i = 0; announced != null && i < announced.length(); i++) sources.add(announced.optString(i));
        }
        sources.retainAll(java.util.Arrays.asList("pjn", "mev", "eje"));
        return new JSONArray(sources);
    }

    private StubServers.Response start(Account account, String device, JSONObject body, long now) throws Exception {
        String mode = body.optString("mode");
        String requestId = body.optString("request_id");
        JSONArray sources = body.optJSONArray("sources");
        if (!"manual".equals(mode) && !"automatic".equals(mode) || requestId.isEmpty()
                || sources == null || sources.length() == 0) {
            return error(400, "scan_start_invalid");
        }
        for (JSONObject run : account.runs.values()) {
            if (requestId.equals(run.optString("request_id"))) return answer(200, ok().put("run", run));
        }
        JSONObject settings = account.view();
        if (!settings.optBoolean(mode + "_coordination_enabled")) return error(403, "scan_coordination_disabled");
        JSONObject active = active(account);
        if (active != null) {
            return answer(409, new JSONObject().put("ok", false).put("error", "scan_run_active").put("run", active));
        }
        JSONArray tasks = new JSONArray();
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            JSONObject task = new JSONObject().put("source", source.getString("source"))
                    .put("total_cases", source.optInt("total_cases"))
                    .put("catalog_digest", source.optString("catalog_digest"));
            if (body.optBoolean("selected_catalog_v1") && source.has("selected_case_refs")) {
                task.put("selected_catalog_v1", true).put("selected_case_refs", source.getJSONArray("selected_case_refs"));
            }
            tasks.put(task);
        }
        JSONObject run = newRun(account, mode, requestId, device, tasks, now);
        wakeDevices(account, run, device, now);
        return answer(200, ok().put("run", run));
    }

    private JSONObject newRun(Account account, String mode, String requestId, String origin, JSONArray tasks, long now)
            throws Exception {
        String id = UUID.randomUUID().toString();
        for (int i = 0; i < tasks.length(); i++) {
            tasks.getJSONObject(i).put("status", "pending").put("assigned_device_id", "")
                    .put("total_cases", tasks.getJSONObject(i).optInt("total_cases"))
                    .put("catalog_digest", tasks.getJSONObject(i).optString("catalog_digest"))
                    .put("processed_cases", 0).put("read_cases", 0).put("error_cases", 0).put("novelty_cases", 0)
                    .put("new_movements", 0).put("progress_seq", 0).put("lease_epoch", 0)
                    .put("committed_cloud_version", 0).put("partial_checkpoint_v1", true).put("novelty_commit_v1", true)
                    .put("checkpoint_confirmations", new JSONArray());
        }
        JSONObject run = new JSONObject().put("id", id).put("mode", mode).put("status", "pending")
                .put("request_id", requestId).put("case_ref_salt", hex(32)).put("origin_device_id", origin)
                .put("executor_device_id", "").put("revision", 1).put("command", "").put("command_seq", 0)
                .put("created_at", iso(now)).put("started_at", iso(now)).put("background_assist_v1", true)
                .put("partial_checkpoint_v1", true).put("novelty_commit_v1", true).put("tasks", tasks);
        account.runs.put(id, totals(run));
        return run;
    }

    /** Run totals from its tasks, and the run's end once every task has ended. */
    private static JSONObject totals(JSONObject run) throws Exception {
        JSONArray tasks = run.getJSONArray("tasks");
        int total = 0, processed = 0, errors = 0, ended = 0, failed = 0;
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            total += task.optInt("total_cases");
            processed += task.optInt("processed_cases");
            errors += task.optInt("error_cases");
            String status = task.optString("status");
            if ("completed".equals(status) || "failed".equals(status) || "canceled".equals(status)) ended++;
            if ("failed".equals(status)) failed++;
        }
        run.put("total_cases", total).put("processed_cases", processed).put("read_cases", processed);
        String status = run.optString("status");
        if (ended == tasks.length() && ("pending".equals(status) || "running".equals(status))) {
            run.put("status", failed == ended ? "failed" : failed > 0 || errors > 0 ? "completed_with_errors" : "completed")
                    .put("finished_at", iso(System.currentTimeMillis()));
        }
        return run;
    }

    private static void changed(JSONObject run) throws Exception {
        totals(run).put("revision", run.getLong("revision") + 1);
    }

    private static JSONObject task(JSONObject run, String source) {
        JSONArray tasks = run.optJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            if (source.equals(tasks.optJSONObject(i).optString("source"))) return tasks.optJSONObject(i);
        }
        return null;
    }

    private StubServers.Response task(Account account, String device, String runId, String source, String action,
                                      JSONObject body, long now) throws Exception {
        JSONObject run = account.runs.get(runId);
        if (run == null) return error(404, "scan_run_not_found");
        JSONObject task = task(run, source);
        if (task == null) return error(404, "scan_task_not_found");
        String key = runId + "/" + source;
        if ("claim".equals(action)) return claim(account, device, run, task, key, body, now);
        if ("checkpoint".equals(action)) checkpoints.add(body);
        JSONObject lease = account.leases.get(key);
        if (lease == null || !lease.getString("token").equals(body.optString("lease_token").trim())
                || !device.equals(lease.getString("device"))
                || body.has("lease_epoch") && body.optLong("lease_epoch") != lease.getLong("epoch")) {
            return answer(409, new JSONObject().put("ok", false).put("error", "scan_lease_stale").put("run", run));
        }
        if ("paused".equals(run.optString("status")) && !"release".equals(action)) {
            return answer(409, new JSONObject().put("ok", false).put("error", "scan_run_paused").put("run", run));
        }
        switch (action) {
            case "progress": {
                long seq = body.optLong("seq");
                if (seq > task.optLong("progress_seq")) {
                    for (String field : new String[]{"processed_cases", "error_cases", "novelty_cases", "new_movements",
                            "current_case_ordinal", "current_case_ref"}) {
                        if (body.has(field)) task.put(field, body.get(field));
                    }
                    task.put("read_cases", task.optInt("processed_cases")).put("progress_seq", seq);
                    changed(run);
                }
                return answer(200, ok().put("acknowledged_seq", task.getLong("progress_seq")).put("run", run));
            }
            case "release":
                account.leases.remove(key);
                if ("running".equals(task.optString("status")) || "pending".equals(task.optString("status"))) {
                    task.put("status", "pending").put("assigned_device_id", "");
                }
                changed(run);
                return answer(200, ok().put("run", run));
            case "checkpoint":
                return checkpoint(run, task, device, body);
            case "complete": {
                if (!body.optBoolean("cloud_committed") || body.optString("scan_commit_receipt").isEmpty()
                        || body.optLong("cloud_version") <= 0) {
                    return error(409, "scan_commit_receipt_required");
                }
                account.leases.remove(key);
                task.put("status", "completed").put("committed_cloud_version", body.getLong("cloud_version"))
                        .put("scan_commit_receipt", body.getString("scan_commit_receipt"));
                for (String field : new String[]{"total_cases", "processed_cases", "error_cases", "novelty_cases",
                        "new_movements"}) {
                    if (body.has(field)) task.put(field, body.get(field));
                }
                task.put("read_cases", task.optInt("processed_cases"));
                // The write that got this receipt carried the outcome digest the task completes with.
                String outcome = StubServers.<ScanCloudServer>site("api.scan-cloud.example")
                        .outcome(body.getString("scan_commit_receipt"));
                if (!outcome.isEmpty()) {
                    task.put("completion_confirmation", new JSONObject().put("outcome_digest", outcome));
                }
                changed(run);
                return answer(200, ok().put("cloud_committed", true).put("task", task).put("run", run));
            }
            case "commit-failure":
                account.leases.remove(key);
                task.put("status", "failed").put("failure_request_id", body.optString("failure_request_id"))
                        .put("failure_reason", body.optString("error_code", ""));
                changed(run);
                return answer(200, ok().put("run", run));
            default: return null;
        }
    }

    private StubServers.Response claim(Account account, String device, JSONObject run, JSONObject task, String key,
                                       JSONObject body, long now) throws Exception {
        String status = task.optString("status");
        String assigned = task.optString("assigned_device_id");
        boolean mine = device.equals(assigned);
        boolean claimable = "pending".equals(status) && assigned.isEmpty()
                || mine && ("pending".equals(status) || "running".equals(status)
                || body.optBoolean("recover_sync_pending") && "sync_pending".equals(status));
        if (!"pending".equals(run.optString("status")) && !"running".equals(run.optString("status")) || !claimable) {
            return answer(409, new JSONObject().put("ok", false).put("error", "scan_task_unavailable").put("run", run));
        }
        String digest = body.optString("catalog_digest");
        if (!task.optString("catalog_digest").isEmpty() && !task.optString("catalog_digest").equals(digest)) {
            return answer(409, new JSONObject().put("ok", false).put("error", "scan_catalog_mismatch").put("run", run));
        }
        if (task.optString("catalog_digest").isEmpty()) task.put("catalog_digest", digest);
        if (task.optInt("total_cases") <= 0) task.put("total_cases", body.optInt("catalog_total"));
        long epoch = task.optLong("lease_epoch") + 1;
        JSONObject lease = new JSONObject().put("token", hex(24)).put("epoch", epoch).put("device", device);
        account.leases.put(key, lease);
        task.put("lease_epoch", epoch).put("assigned_device_id", device)
                .put("status", "sync_pending".equals(status) ? status : "running");
        run.put("status", "running");
        changed(run);
        return answer(200, ok().put("lease", new JSONObject().put("lease_token", lease.getString("token")).put("lease_epoch", epoch)
                        .put("expires_at", iso(now + 30 * 60_000L)))
                .put("task", task).put("run", run));
    }

    /** 200 with the confirmation when the cloud write's receipt comes with it, else 202 pending. */
    private StubServers.Response checkpoint(JSONObject run, JSONObject task, String device, JSONObject body)
            throws Exception {
        JSONObject result = body.optJSONObject("result");
        JSONObject echo = new JSONObject().put("checkpoint_id", body.optString("checkpoint_id"))
                .put("run_id", run.getString("id")).put("source", task.getString("source")).put("device_id", device)
                .put("lease_epoch", body.optLong("lease_epoch")).put("total_cases", body.optInt("total_cases"))
                .put("processed_cases", body.optInt("processed_cases")).put("error_cases", body.optInt("error_cases"))
                .put("catalog_digest", task.optString("catalog_digest"))
                .put("outcome_digest", body.optString("outcome_digest"))
                .put("confirmed_case_refs", result == null ? new JSONArray() : result.optJSONArray("confirmed_case_refs"))
                .put("failed_case_refs", result == null ? new JSONArray() : result.optJSONArray("failed_case_refs"));
        if (body.optBoolean("novelty_commit_v1")) echo.put("novelty_commit_v1", true);
        if (!body.optBoolean("cloud_committed") || body.optString("scan_commit_receipt").isEmpty()
                || body.optLong("cloud_version") <= 0) {
            return answer(202, ok().put("pending_checkpoint", echo).put("run", run));
        }
        echo.put("committed_cloud_version", body.getLong("cloud_version"));
        // The write that got this receipt carried the source's novelty publication, if it had news.
        String publication = StubServers.<ScanCloudServer>site("api.scan-cloud.example")
                .publication(body.getString("scan_commit_receipt"));
        if (!publication.isEmpty()) echo.put("novelty_publication_id", publication);
        task.getJSONArray("checkpoint_confirmations").put(echo);
        task.put("processed_cases", Math.max(task.optInt("processed_cases"), body.optInt("processed_cases")))
                .put("committed_cloud_version", body.getLong("cloud_version"));
        changed(run);
        return answer(200, ok().put("checkpoint_confirmation", echo).put("run", run));
    }

    private StubServers.Response control(Account account, String runId, JSONObject body, long now) throws Exception {
        JSONObject run = account.runs.get(runId);
        if (run == null) return error(404, "scan_run_not_found");
        JSONObject earlier = account.controls.get(body.optString("request_id"));
        if (earlier != null) return answer(200, earlier);
        String command = body.optString("command");
        String status = run.getString("status");
        if (!"pending".equals(status) && !"running".equals(status) && !"paused".equals(status)) {
            return answer(409, new JSONObject().put("ok", false).put("error", "scan_run_terminal").put("run", run));
        }
        if (body.optLong("base_command_seq", -1) != run.getLong("command_seq")) {
            return answer(409, new JSONObject().put("ok", false).put("error", "scan_command_conflict").put("run", run));
        }
        run.put("command", command).put("command_seq", run.getLong("command_seq") + 1)
                .put("command_source", body.optString("source", "")).put("command_ordinal", body.optInt("ordinal"))
                .put("command_case_ref", body.optString("case_ref", ""));
        if ("pause".equals(command)) {
            run.put("status", "paused");
        } else if ("resume".equals(command)) {
            boolean claimed = false;
            JSONArray tasks = run.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) claimed |= "running".equals(tasks.getJSONObject(i).optString("status"));
            run.put("status", claimed ? "running" : "pending");
        } else if ("cancel".equals(command)) {
            JSONArray tasks = run.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                String taskStatus = task.optString("status");
                if (!"completed".equals(taskStatus) && !"failed".equals(taskStatus)) task.put("status", "canceled");
                account.leases.remove(runId + "/" + task.optString("source"));
            }
            run.put("status", "canceled").put("finished_at", iso(now));
        } else if (!"skip".equals(command)) {
            return error(400, "scan_command_invalid");
        }
        changed(run);
        JSONObject reply = new JSONObject().put("ok", true).put("run", run);
        account.controls.put(body.optString("request_id"), reply);
        return answer(200, reply);
    }

    // ---- presentation ----

    private static JSONObject presentation(Account account) throws Exception {
        return new JSONObject().put("revision", account.presentationRevision)
                .put("seen_keys", last(account.seen)).put("deleted_keys", last(account.deleted));
    }

    private static JSONArray last(Set<String> values) {
        List<String> list = new ArrayList<>(values);
        return new JSONArray(list.subList(Math.max(0, list.size() - 256), list.size()));
    }

    private StubServers.Response presentation(Account account, JSONObject body) throws Exception {
        boolean changed = !body.optString("dismiss_run_id").isEmpty() && account.dismissed.add(body.getString("dismiss_run_id"));
        JSONArray seen = body.optJSONArray("seen_keys");
        for (int i = 0; seen != null && i < seen.length(); i++) changed |= account.seen.add(seen.getString(i));
        JSONArray deleted = body.optJSONArray("deleted_keys");
        for (int i = 0; deleted != null && i < deleted.length(); i++) changed |= account.deleted.add(deleted.getString(i));
        if (changed) account.presentationRevision++;
        return answer(200, ok().put("presentation_v1", true).put("presentation", presentation(account)));
    }

    // ---- auto start-up ----

    private StubServers.Response startup(Account account, JSONObject body, long now) throws Exception {
        String phase = body.optString("phase");
        String requestId = body.optString("request_id");
        if (requestId.isEmpty() || !"begin".equals(phase) && !"ready".equals(phase) && !"abandon".equals(phase)) {
            return error(400, "scan_startup_invalid");
        }
        JSONObject entry = account.startups.computeIfAbsent(requestId, id -> new JSONObject());
        JSONObject startup = new JSONObject().put("request_id", requestId);
        if ("abandon".equals(phase) || "abandoned".equals(entry.optString("phase"))) {
            entry.put("phase", "abandoned");
            startup.put("abandoned", true);
        } else if ("ready".equals(phase) || entry.has("ready_after")) {
            if (!entry.has("ready_after")) entry.put("phase", "ready").put("ready_after", iso(now + STARTUP_GRACE_MS));
            startup.put("ready_after", entry.getString("ready_after"));
        } else {
            entry.put("phase", "begin");
        }
        return answer(200, ok().put("auto_startup_v1", true).put("startup", startup).put("server_time", iso(now)));
    }

    // ---- assist wakes ----

    /** Wakes the other devices of the account registered for push to assist the run. */
    private void wakeDevices(Account account, JSONObject run, String origin, long now) throws Exception {
        JSONArray sources = new JSONArray();
        JSONArray tasks = run.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) sources.put(tasks.getJSONObject(i).getString("source"));
        for (JSONObject device : account.devices.values()) {
            JSONObject push = device.optJSONObject("push");
            if (push == null || !push.optBoolean("enabled") || device.getString("device_id").equals(origin)) continue;
            String wakeId = UUID.randomUUID().toString();
            account.wakes.put(wakeId, new JSONObject().put("wake_id", wakeId).put("run_id", run.getString("id"))
                    .put("mode", run.getString("mode")).put("sources", sources)
                    .put("registration_id", push.getString("registration_id"))
                    .put("device_id", device.getString("device_id")).put("expires_at", iso(now + WAKE_TTL_MS)));
            pushes.add(new JSONObject().put("type", "scan_assist_v1").put("wake_id", wakeId)
                    .put("registration_id", push.getString("registration_id"))
                    .put("intent", "manual".equals(run.getString("mode")) ? "manual_run" : "automatic_run"));
            pushTokens.add(push.optString("token"));
        }
    }

    private StubServers.Response ticket(Account account, String wakeId, String registrationId, long now) throws Exception {
        JSONObject wake = account.wakes.get(wakeId);
        if (wake == null || registrationId != null && !registrationId.equals(wake.getString("registration_id"))) {
            return error(404, "scan_assist_wake_not_found");
        }
        long expires = Math.min(time(wake.getString("expires_at")), now + TICKET_TTL_MS);
        JSONObject run = account.runs.get(wake.getString("run_id"));
        if (wake.optBoolean("canceled") || expires <= now || run == null || active(account) != run) {
            return error(410, "scan_assist_wake_expired");
        }
        return answer(200, ok().put("background_assist_v1", true).put("durable_run_wake_v2", true).put("phase", "run")
                .put("wake_id", wakeId).put("registration_id", wake.getString("registration_id"))
                .put("run_id", wake.getString("run_id")).put("mode", wake.getString("mode"))
                .put("sources", wake.getJSONArray("sources")).put("server_time", iso(now))
                .put("expires_at", iso(expires)));
    }

    private StubServers.Response ready(Account account, String device, String wakeId, JSONObject body, long now)
            throws Exception {
        JSONObject wake = account.wakes.get(wakeId);
        if (wake == null || !wake.getString("registration_id").equals(body.optString("registration_id"))
                || !device.equals(wake.getString("device_id"))) {
            return error(404, "scan_assist_wake_not_found");
        }
        boolean ready = body.optBoolean("ready");
        wake.put("ready", ready).put("sessions", body.optJSONObject("sessions")).put("ready_at", iso(now));
        return answer(200, ok().put("accepted", true).put("ready", ready).put("run_id", wake.getString("run_id"))
                .put("server_time", iso(now)).put("expires_at", iso(now + 60_000L)));
    }

    private StubServers.Response cancelWake(Account account, String wakeId) throws Exception {
        JSONObject wake = account.wakes.get(wakeId);
        if (wake == null) return error(404, "scan_assist_wake_not_found");
        wake.put("canceled", true);
        return answer(200, ok());
    }

    // ---- manual preflight ----

    /**
     * For each source of a manual scan, the other devices of the account that could take it now:
     * their heartbeat announced them ready to assist (within its ttl) with an authenticated session
     * for the source. A ready device without one needs a login there; no ready device, unavailable.
     */
    private StubServers.Response manualPreflight(Account account, String device, JSONObject body, long now)
            throws Exception {
        JSONArray requested = body.optJSONArray("sources");
        if (requested == null) return error(400, "scan_manual_preflight_invalid");
        JSONArray sources = new JSONArray();
        for (int i = 0; i < requested.length(); i++) {
            String source = requested.optString(i);
            int ready = 0, eligible = 0;
            for (JSONObject other : account.devices.values()) {
                if (device.equals(other.getString("device_id")) || !other.optBoolean("manual_assist_ready")
                        || time(other.optString("heartbeat_at")) + other.optLong("manual_assist_ttl_ms") <= now) {
                    continue;
                }
                ready++;
                JSONObject sessions = other.optJSONObject("sessions");
                JSONObject session = sessions == null ? null : sessions.optJSONObject(source);
                if (session != null && "authenticated".equals(session.optString("state"))) eligible++;
            }
            sources.put(new JSONObject().put("source", source).put("eligible", eligible > 0).put("eligible_count", eligible)
                    .put("availability_reason", eligible > 0 ? "available" : ready > 0 ? "login_required" : "unavailable"));
        }
        return answer(200, ok().put("manual_local_first_v1", true).put("manual_availability_v1", true)
                .put("server_time", iso(now)).put("expires_at", iso(now + PREFLIGHT_TTL_MS)).put("sources", sources));
    }

    /**
     * A manual scan's wake for the sources the preflight found no collaborator for. This stand-in
     * sends no wake for a manual preparation, so the wake is not enabled and gains no source.
     */
    private StubServers.Response manualWake(JSONObject body, long now) throws Exception {
        String id = body.optString("request_id");
        JSONArray requested = body.optJSONArray("sources");
        if (id.isEmpty() || !"manual".equals(body.optString("mode")) || requested == null) {
            return error(400, "scan_assist_wake_invalid");
        }
        JSONArray sources = new JSONArray();
        for (int i = 0; i < requested.length(); i++) {
            sources.put(new JSONObject().put("source", requested.optString(i)).put("eligible", false)
                    .put("pending", false).put("eligible_count", 0).put("availability_reason", "unavailable"));
        }
        return answer(200, ok().put("background_assist_v1", true).put("wake_id", id).put("enabled", false)
                .put("pending", false).put("server_time", iso(now)).put("expires_at", iso(now + PREFLIGHT_TTL_MS))
                .put("sources", sources));
    }

    /** Login recovery is not offered; the app reads this answer as unsupported and logs in locally. */
    private static StubServers.Response authRecoveryNotOffered() throws Exception {
        return answer(404, new JSONObject().put("ok", false).put("auth_recovery_v1", false)
                .put("error", "auth_recovery_unavailable"));
    }

    // ---- helpers ----

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte value : random) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long time(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsed = text == null ? null : format.parse(text, new ParsePosition(0));
        return parsed == null ? 0L : parsed.getTime();
    }
}
