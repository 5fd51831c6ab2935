/*
 * Keeps a bounded, time-limited diagnostic event log as a JSON state object holding a version and
 * an events array. append, prune and events each rebuild the retained list from a previous state.
 * Only the last 128 stored entries are examined, entries timestamped outside the seven-day window
 * ending at now are dropped, and each survivor is re-run through the same allow-lists. New events
 * pass through sanitizeEvent, which copies only recognised enum values, clamped numbers and real
 * booleans, and replaces job or run identifiers with a truncated hash. Every call builds new
 * objects and leaves its input state untouched.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static functions; callers own the state object and must persist whatever
 * append or prune returns.
 */
final class AndroidDiagnosticRingBuffer {
    /**
     * Written into every state produced here; retainedEvents does not read it back.
     */
    static final int VERSION = 1;
    /**
     * Cap on stored events; append discards the oldest beyond it, and retainedEvents only looks at
     * this many trailing entries.
     */
    static final int MAX_EVENTS = 128;
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    static final long RETENTION_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Upper clamp for every generic metric, numerically equal to RETENTION_MS.
     */
    private static final long MAX_METRIC = 604800000L;

    private AndroidDiagnosticRingBuffer() {}

    /**
     * Returns a fresh state: the retained and re-sanitized old events, followed by the new event
     * stamped with now. A negative clock is treated as zero, so nothing stored with a positive
     * timestamp survives such a call.
     */
    static JSONObject append(JSONObject existing, JSONObject event, long nowMs) {
        long now = Math.max(0, nowMs);
        JSONObject state = baseState();
        // Filtering first means expired or future-dated entries never count toward the cap.
        JSONArray events = retainedEvents(existing, now);
        // The new event always goes last, so index 0 is the oldest entry and is removed first.
        events.put(sanitizeEvent(event, now));
        while (events.length() > MAX_EVENTS) events.remove(0);
        put(state, "events", events);
        return state;
    }

    /**
     * Same filtering as append without adding anything; useful for dropping expired entries on a
     * timer or at startup.
     */
    static JSONObject prune(JSONObject existing, long nowMs) {
        JSONObject state = baseState();
        put(state, "events", retainedEvents(existing, Math.max(0, nowMs)));
        return state;
    }

    /**
     * Read-only view: returns the retained, re-sanitized events without the version wrapper.
     */
    static JSONArray events(JSONObject state, long nowMs) {
        return retainedEvents(state, Math.max(0, nowMs));
    }

    /**
     * Builds a new event from caller input; null input yields an event whose component and code
     * are both "unknown". Any "at" in the input is ignored and replaced by now.
     */
    private static JSONObject sanitizeEvent(JSONObject raw, long now) {
        if (raw == null) raw = new JSONObject();
        JSONObject event = new JSONObject();
        // Component and code are always written, even as "unknown"; the optional enums below are
        // omitted when they fall outside their lists.
        put(event, "at", now);
        put(event, "component", safeComponent(raw.optString("component", "")));
        put(event, "code", safeEventCode(raw.optString("code", "")));
        String source = safeSource(raw.optString("source", ""));
        if (!"unknown".equals(source)) put(event, "source", source);
        String trigger = safeTrigger(raw.optString("trigger", ""));
        if (!"unknown".equals(trigger)) put(event, "trigger", trigger);
        String outcome = safeOutcome(raw.optString("outcome", ""));
        if (!"unknown".equals(outcome)) put(event, "outcome", outcome);
        String reason = safeReason(raw.optString("reason", ""));
        // The appendX helpers run after this point, so a reason written by appendPerformanceFields
        // for coordination_stage events replaces this one. Their value sets do not overlap with
        // safeReason's, so at most one of the two writes happens anyway.
        if (!"unknown".equals(reason)) put(event, "reason", reason);
        // Each helper checks its own code or component guard and does nothing for other events.
        // The guards on code are distinct, so at most one helper writes "stage".
        appendCloudFields(event, raw);
        appendReaderFields(event, raw);
        appendCourtRecoveryFields(event, raw);
        appendMaintenanceFields(event, raw);
        appendCooperationFields(event, raw);
        appendManualStartFields(event, raw);
        appendManualPreparationCheckpointFields(event, raw);
        appendAssistMetrics(event, raw);
        appendWakeFields(event, raw);
        appendPerformanceFields(event, raw);
        // Prefers jobId, falling back to runId, and stores only the first 20 hex characters of
        // their SHA-256. The raw identifier never enters the event.
        String correlation = hash(firstNonEmpty(
                raw.optString("jobId", ""),
                raw.optString("runId", "")), 20);
        if (!correlation.isEmpty()) put(event, "correlationHash", correlation);
        JSONObject nestedMetrics = raw.optJSONObject("metrics");
        JSONObject nestedFlags = raw.optJSONObject("flags");
        // A top-level number wins over one inside a nested "metrics" object; numeric strings are
        // rejected by hasNumber.
        for (String name : new String[]{"attempt", "processed", "total", "failed", "durationMs", "delayMs", "gapMs", "memoryMb", "receivedBytes", "sentBytes", "inputBytes", "outputBytes"}) {
            // metric truncates fractions and clamps to 0..MAX_METRIC; for example -5 becomes 0 and
            // 1e12 becomes 604800000.
            if (hasNumber(raw, name)) put(event, name, metric(raw, name));
            else if (hasNumber(nestedMetrics, name)) put(event, name, metric(nestedMetrics, name));
        }
        // Only real Boolean values are copied, so a string such as "true" is ignored. Top level is
        // again preferred over the nested "flags" object.
        for (String name : new String[]{"foreground", "retryable", "exact", "networkAvailable", "constraintBlocked"}) {
            if (raw.has(name) && raw.opt(name) instanceof Boolean) put(event, name, raw.optBoolean(name));
            else if (nestedFlags != null && nestedFlags.has(name) && nestedFlags.opt(name) instanceof Boolean)
                put(event, name, nestedFlags.optBoolean(name));
        }
        return event;
    }

    /**
     * Re-validates an event already in the log. Stored events are flat, so nested metrics and
     * flags objects are not consulted, and the correlation hash is checked for shape rather than
     * recomputed.
     */
    private static JSONObject sanitizeStoredEvent(JSONObject stored, long now) {
        JSONObject event = new JSONObject();
        // Clamps the stored time into 0..now. Callers have already filtered to that range, so in
        // practice the value is kept unchanged.
        put(event, "at", Math.max(0, Math.min(now, stored.optLong("at", now))));
        put(event, "component", safeComponent(stored.optString("component", "")));
        put(event, "code", safeEventCode(stored.optString("code", "")));
        appendCloudFields(event, stored);
        appendReaderFields(event, stored);
        appendCourtRecoveryFields(event, stored);
        appendMaintenanceFields(event, stored);
        appendCooperationFields(event, stored);
        appendManualStartFields(event, stored);
        appendManualPreparationCheckpointFields(event, stored);
        appendAssistMetrics(event, stored);
        appendWakeFields(event, stored);
        appendPerformanceFields(event, stored);
        // Runs after the appendX helpers. A coordination_stage reason such as "pickup_busy" maps
        // to "unknown" under safeReason, so it is not written here and the helper's value stays.
        for (String name : new String[]{"source", "trigger", "outcome", "reason"}) {
            String value = "source".equals(name) ? safeSource(stored.optString(name, ""))
                    : "trigger".equals(name) ? safeTrigger(stored.optString(name, ""))
                    : "outcome".equals(name) ? safeOutcome(stored.optString(name, ""))
                    : safeReason(stored.optString(name, ""));
            if (!"unknown".equals(value)) put(event, name, value);
        }
        // Accepts only 1 to 20 hex digits after trimming and lowercasing; anything else drops the
        // field.
        String correlation = safeHash(stored.optString("correlationHash", ""), 20);
        if (!correlation.isEmpty()) put(event, "correlationHash", correlation);
        for (String name : new String[]{"attempt", "processed", "total", "failed", "durationMs", "delayMs", "gapMs", "memoryMb", "receivedBytes", "sentBytes", "inputBytes", "outputBytes"}) {
            if (hasNumber(stored, name)) put(event, name, metric(stored, name));
        }
        for (String name : new String[]{"foreground", "retryable", "exact", "networkAvailable", "constraintBlocked"}) {
            if (stored.has(name) && stored.opt(name) instanceof Boolean) put(event, name, stored.optBoolean(name));
        }
        return event;
    }

    /**
     * Examines at most the last MAX_EVENTS entries before filtering by time. For example, with 200
     * stored entries only indices 72 to 199 are read, and any of those that have expired shrink
     * the result below 128. A null state or a missing array yields an empty list.
     */
    private static JSONArray retainedEvents(JSONObject state, long now) {
        JSONArray source = state == null ? null : state.optJSONArray("events");
        JSONArray retained = new JSONArray();
        // For example, now = 1,000,000,000 gives minimum = 395,200,000. Floored at zero so small
        // clock values do not produce a negative bound.
        long minimum = Math.max(0, now - RETENTION_MS);
        for (int index = Math.max(0, (source == null ? 0 : source.length()) - MAX_EVENTS);
                source != null && index < source.length(); index++) {
            JSONObject event = source.optJSONObject(index);
            // Non-object array entries are skipped rather than failing the whole rebuild.
            if (event == null) continue;
            // A missing timestamp reads as -1, which is always below minimum, so such entries are
            // dropped.
            long at = event.optLong("at", -1);
            // Entries dated after now are also dropped, so a clock moved backwards hides newer
            // entries from this call onward.
            if (at >= minimum && at <= now) retained.put(sanitizeStoredEvent(event, now));
        }
        return retained;
    }

    /**
     * Starting point for every returned state; the events array here is replaced by the caller.
     */
    private static JSONObject baseState() {
        JSONObject state = new JSONObject();
        put(state, "version", VERSION);
        put(state, "events", new JSONArray());
        return state;
    }

    private static String safeComponent(String value) {
        return allowed(value, new String[]{"app", "process", "scan", "scheduler", "session", "notification", "webview", "storage", "keystore", "coordination"});
    }

    /**
     * Both sanitizeEvent and the appendX guards call this, so a code outside the list turns into
     * "unknown" and disables every code-specific helper.
     */
    private static String safeEventCode(String value) {
        return allowed(value, new String[]{"process_started", "process_stopped", "scan_started", "scan_progress",
                "scan_finished", "scan_failed", "alarm_scheduled", "alarm_fired", "worker_enqueued", "worker_started",
                "worker_finished", "worker_stopped", "watchdog_recovered", "scheduler_gap", "session_authenticated",
                "session_lost", "session_inconclusive", "session_retry", "viewer_logout_retired",
                "viewer_logout_checked", "notification_posted", "notification_blocked", "webview_created",
                "webview_destroyed", "storage_failure", "keystore_unavailable", "cloud_commit_retry",
                "cloud_commit_failed", "cloud_commit_stage", "manual_preflight", "manual_start_rejected",
                "push_received", "foreground_acquired", "foreground_deferred", "case_read", "coordination_stage",
                "court_recovery_result", "manual_preparation_checkpoint",
                "session_main_maintenance"});
    }

    private static String safeSource(String value) {
        return allowed(value, new String[]{"pjn", "mev", "eje"});
    }

    private static String safeTrigger(String value) {
        return allowed(value, new String[]{"manual", "automatic", "alarm", "periodic", "retry", "watchdog", "boot", "app_start", "login"});
    }

    private static String safeOutcome(String value) {
        return allowed(value, new String[]{"ok", "failed", "cancelled", "deferred", "retry", "running", "authenticated", "inconclusive"});
    }

    private static String safeReason(String value) {
        return allowed(value, new String[]{"not_due", "within_grace", "completed", "worker_running", "worker_stopped",
                "constraint_wait", "enqueue_not_started", "alarm_not_enqueued", "background_restricted",
                "inexact_alarm_delayed", "alarm_not_fired", "force_stopped", "login_required", "identity_mismatch",
                "security_gate", "timeout", "connectivity_policy", "network", "cancelled", "license", "storage",
                "portal_response", "portal_unavailable", "portal_maintenance", "completed-with-errors", "partial",
                "failed", "retry", "deferred", "inactive", "duplicate", "stopped", "login-required",
                "waiting-wifi", "cloud_quota", "cloud_context", "cloud_conflict", "cloud_receipt",
                "cloud_complete", "cloud_snapshot", "cloud_write", "cloud_merge", "cloud_size",
                "cloud_unknown", "preflight_inconclusive", "foreground_unavailable", "notification_unavailable",
                "eje_identity", "eje_case_lookup", "eje_case_header", "eje_case_page", "eje_reader"});
    }

    /**
     * Adds push-priority and wake flags for coordination events with the codes listed below.
     */
    private static void appendWakeFields(JSONObject target, JSONObject source) {
        // Compares the raw component exactly, without trimming or lowercasing. On first capture
        // the input must already be in canonical form, while on reload the stored component has
        // already been normalised.
        if (!"coordination".equals(source.optString("component"))) return;
        String code = safeEventCode(source.optString("code"));
        if (!"push_received".equals(code) && !"worker_enqueued".equals(code)
                && !"worker_started".equals(code) && !"foreground_acquired".equals(code)
                && !"foreground_deferred".equals(code)) return;
        // Each priority must be "high" or "normal" after normalisation; otherwise the field is
        // left out.
        for (String name : new String[]{"pushOriginalPriority", "pushEffectivePriority"}) {
            String value = allowed(source.optString(name), new String[]{"high", "normal"});
            if (!"unknown".equals(value)) put(target, name, value);
        }
        for (String name : new String[]{"expedited", "notificationVisible"})
            if (source.opt(name) instanceof Boolean) put(target, name, source.optBoolean(name));
    }

    /**
     * Adds cloud-commit detail only for the three cloud_commit codes.
     */
    private static void appendCloudFields(JSONObject target, JSONObject source) {
        String code = safeEventCode(source.optString("code", ""));
        if (!"cloud_commit_retry".equals(code) && !"cloud_commit_failed".equals(code)
                && !"cloud_commit_stage".equals(code)) return;
        String stage = allowed(source.optString("stage", ""), new String[]{
                "pickup", "context", "snapshot", "snapshot_headers", "snapshot_body", "snapshot_parse", "merge",
                "merge_prepare", "merge_js", "merge_output", "outbox", "raw_replay", "raw_write", "patch",
                "receipt", "complete", "failure_report", "recovery"});
        if (!"unknown".equals(stage)) put(target, "stage", stage);
        // The subcode is written whenever the key exists, even if empty, using whatever
        // ScanCloudCommitErrors.safe returns for it.
        if (source.has("subcode")) put(target, "subcode", ScanCloudCommitErrors.safe(source.optString("subcode", "")));
        // optInt truncates a fraction, so 404.7 is stored as 404; values outside 100..599 are
        // dropped.
        if (hasNumber(source, "httpStatus")) {
            int status = source.optInt("httpStatus", 0);
            if (status >= 100 && status <= 599) put(target, "httpStatus", status);
        }
    }

    /**
     * Adds stage for the scan_* codes; the page-issue detail below needs a much narrower match.
     */
    private static void appendReaderFields(JSONObject target, JSONObject source) {
        String code = safeEventCode(source.optString("code", ""));
        if (!"scan_started".equals(code) && !"scan_progress".equals(code)
                && !"scan_failed".equals(code) && !"scan_finished".equals(code)) return;
        String stage = allowed(source.optString("stage", ""), new String[]{"preflight", "scan"});
        if (!"unknown".equals(stage)) put(target, "stage", stage);
        // The raw component, source and reason must match exactly, stage must be "preflight", and
        // code must be scan_progress; otherwise ejePageIssue and httpStatus are skipped.
        if (!"scan_progress".equals(code) || !"scan".equals(source.optString("component"))
                || !"eje".equals(source.optString("source")) || !"preflight".equals(stage)
                || !"eje_case_page".equals(source.optString("reason"))) return;
        String issue = safeEjePageIssue(source.optString("ejePageIssue"));
        if (!"unknown".equals(issue)) put(target, "ejePageIssue", issue);
        // Only an Integer instance is accepted here, so a Long or Double status is skipped, unlike
        // in the cloud and coordination helpers.
        Object status = source.opt("httpStatus");
        if (status instanceof Integer) {
            int value = ((Integer) status).intValue();
            if (value >= 100 && value <= 599) put(target, "httpStatus", status);
        }
    }

    /**
     * Package-visible so other code can normalise the same issue values; it returns "unknown" for
     * anything else.
     */
    static String safeEjePageIssue(String value) {
        return allowed(value, new String[]{"http_rate_limited", "http_server_error", "http_other",
                "body_incomplete", "body_empty", "body_too_large", "invalid_json", "page_schema",
                "case_identity", "network_policy", "timeout", "transport", "unclassified"});
    }

    /**
     * Handles court_recovery_result events from the session or scan component; component and code
     * are both normalised before comparing.
     */
    private static void appendCourtRecoveryFields(JSONObject target, JSONObject source) {
        String component = safeComponent(source.optString("component", ""));
        if (!"court_recovery_result".equals(safeEventCode(source.optString("code", "")))
                || (!"session".equals(component) && !"scan".equals(component))) return;
        // Each row starts with the field name, followed by its allowed values; the loop below
        // strips the first element off to get the list.
        String[][] enums = {
                {"loginOutcome", "authenticated", "challenge", "rejected", "confirmation-required",
                        "identity-unverified", "inconclusive", "login-required", "manual-logout",
                        "transient", "admission-busy", "cancelled"},
                {"loginPolicy", "available", "missing", "disabled", "rejected", "challenge",
                        "account-change", "voluntary-logout", "backoff", "attempt-limit", "stale"},
                {"loginPhase", "admission", "portal", "navigation-guard", "native-form", "miba-broker",
                        "miba-form", "native-submit", "miba-submit", "token-proof", "userinfo-proof", "complete"},
                {"loginMode", "automatic", "retained"},
                {"navigationReason", "invalid", "untrusted-scheme", "foreign-origin", "scw-http-home",
                        "scw-http-catalog", "scw-http-other", "miba-route", "miba-flow-not-owned",
                        "owner-changed"},
                {"navigationRoute", "invalid", "other", "miba-auth", "miba-authenticate",
                        "miba-required-action", "miba-first-broker-login", "miba-reset-credentials",
                        "miba-other", "mail-auth", "mail-authenticate", "mail-required-action",
                        "mail-first-broker-login", "mail-reset-credentials", "mail-other", "eje-auth",
                        "eje-authenticate", "eje-required-action", "eje-first-broker-login",
                        "eje-reset-credentials", "eje-other", "miba-mail-login", "miba-mail-endpoint",
                        "eje-miba-login", "eje-miba-endpoint", "miba-consent", "miba-restart",
                        "miba-action-token", "miba-registration", "miba-after-first-broker-login",
                        "miba-after-post-broker-login", "mail-consent", "mail-restart",
                        "mail-action-token", "mail-registration", "mail-after-first-broker-login",
                        "mail-after-post-broker-login", "eje-consent", "eje-restart",
                        "eje-action-token", "eje-registration", "eje-after-first-broker-login",
                        "eje-after-post-broker-login", "miba-post-broker-login"},
                {"clientKind", "mail-idp", "portal-litigante", "iol-ui", "missing", "other"},
                {"guardShape", "plain", "explicit-443", "fragment", "explicit-443-fragment", "invalid"}
        };
        for (String[] descriptor : enums) {
            String value = allowed(source.optString(descriptor[0], ""),
                    Arrays.copyOfRange(descriptor, 1, descriptor.length));
            if (!"unknown".equals(value)) put(target, descriptor[0], value);
        }
        // lastNavigationRoute reuses the allowed values of navigationRoute and also accepts two
        // extra routes.
        String route = "unknown";
        for (String[] descriptor : enums) {
            if ("navigationRoute".equals(descriptor[0]))
                route = allowed(source.optString("lastNavigationRoute", ""),
                        Arrays.copyOfRange(descriptor, 1, descriptor.length));
        }
        // The two extra routes must match exactly, with no trimming or case folding, and override
        // the result of the table lookup.
        if ("eje-app-public".equals(source.optString("lastNavigationRoute"))
                || "eje-app-private".equals(source.optString("lastNavigationRoute"))) {
            route = source.optString("lastNavigationRoute");
        }
        if (!"unknown".equals(route)) put(target, "lastNavigationRoute", route);
        String pageState = allowed(source.optString("lastPageState", ""), new String[]{
                "form", "inconclusive", "authenticated", "challenge", "rejected", "manual", "stale", "unknown"});
        // "unknown" is itself an allowed value here, so it is stored only when the input is
        // literally "unknown". For example, " Form " becomes "form", "UNKNOWN" and "bogus" are
        // omitted, and "unknown" is kept.
        if (!"unknown".equals(pageState) || "unknown".equals(source.optString("lastPageState"))) {
            put(target, "lastPageState", pageState);
        }
        String provider = allowed(source.optString("lastProvider", ""),
                new String[]{"native", "miba", "unknown"});
        // Same rule as lastPageState: an unrecognised provider is omitted, and only the literal
        // "unknown" is stored as such.
        if (!"unknown".equals(provider) || "unknown".equals(source.optString("lastProvider"))) {
            put(target, "lastProvider", provider);
        }
        for (String name : new String[]{"credentialDispatchStarted", "documentReadyObserved",
                "submissionConfirmed", "tokenResponseObserved"}) {
            if (source.opt(name) instanceof Boolean) put(target, name, source.optBoolean(name));
        }
    }

    /**
     * Requires code session_main_maintenance, component session and source pjn, all normalised
     * before comparing.
     */
    private static void appendMaintenanceFields(JSONObject target, JSONObject source) {
        if (!"session_main_maintenance".equals(safeEventCode(source.optString("code")))
                || !"session".equals(safeComponent(source.optString("component")))
                || !"pjn".equals(safeSource(source.optString("source")))) return;
        String terminal = allowed(source.optString("maintenanceTerminal"), new String[]{
                "not-started", "authenticated", "challenge", "rejected", "confirmation-required",
                "identity-unverified", "inconclusive", "login-required", "manual-logout",
                "transient", "admission-busy", "cancelled", "skipped", "closed", "failed",
                "await-timeout"});
        if (!"unknown".equals(terminal)) put(target, "maintenanceTerminal", terminal);
        String phase = allowed(source.optString("maintenancePhase"), new String[]{
                "admission", "portal", "navigation-guard", "native-form", "miba-broker", "miba-form",
                "native-submit", "miba-submit", "token-proof", "userinfo-proof", "complete"});
        if (!"unknown".equals(phase)) put(target, "maintenancePhase", phase);
        for (String name : new String[]{"mainProofObserved", "maintenanceDocumentReady",
                "maintenanceDeadline", "maintenanceAwaitTimeout", "maintenanceAwaitInterrupted",
                "maintenanceCleanupStarted", "maintenanceCleanupComplete"}) {
            if (source.opt(name) instanceof Boolean) put(target, name, source.optBoolean(name));
        }
        for (String name : new String[]{"maintenanceNavigationMs", "maintenanceReadyMs",
                "maintenanceProofMs", "maintenanceTerminalMs", "maintenanceCleanupMs"}) {
            // Each duration is first clamped by metric and then capped at 120000, so 500000 is
            // stored as 120000.
            if (hasNumber(source, name)) put(target, name, Math.min(120000L, metric(source, name)));
        }
    }

    /**
     * The code and component here are compared raw and exactly, covering case_read timings and
     * coordination_stage detail.
     */
    private static void appendPerformanceFields(JSONObject target, JSONObject source) {
        String code = source.optString("code", "");
        if ("case_read".equals(code) && "scan".equals(source.optString("component"))) {
            for (String name : new String[]{"readerMs", "persistenceMs", "handoffMs", "readerMaxMs"}) {
                if (hasNumber(source, name)) put(target, name, metric(source, name));
            }
            // sampleCount is capped at 10.
            if (hasNumber(source, "sampleCount")) put(target, "sampleCount", Math.min(10L, metric(source, "sampleCount")));
        }
        if ("coordination_stage".equals(code) && "coordination".equals(source.optString("component"))) {
            String stage = allowed(source.optString("stage"), new String[]{"enqueue", "start", "state", "heartbeat", "claim", "defer", "finish"});
            if (!"unknown".equals(stage)) put(target, "stage", stage);
            // Writes "reason", replacing the general reason written earlier by sanitizeEvent; see
            // the note there on why the two do not conflict.
            String reason = allowed(source.optString("reason"), new String[]{"pickup_busy", "scanner_mutex_busy",
                    "reader_busy", "manual_preflight_busy", "local_backoff", "local_response", "local_failure",
                    "http_conflict", "http_rate_limited", "http_server_error", "http_client_error",
                    "http_response", "response_rejected"});
            if (!"unknown".equals(reason)) put(target, "reason", reason);
            // Any numeric type is accepted, but it must be a whole number in 100..599; 503.0 is
            // stored as 503, while 503.5 is dropped.
            Object status = source.opt("httpStatus");
            if (status instanceof Number) {
                double value = ((Number) status).doubleValue();
                if (value >= 100 && value <= 599 && value == (int) value) put(target, "httpStatus", (int) value);
            }
        }
    }

    /**
     * Triggered by the raw code manual_preflight, regardless of component.
     */
    private static void appendCooperationFields(JSONObject target, JSONObject source) {
        if (!"manual_preflight".equals(source.optString("code"))) return;
        String phase = allowed(source.optString("phase"), new String[]{
                "scanner-wait", "session-recovery", "session-check", "session-ok", "login-required",
                "collaborator-check", "collaborator-ready", "collaborator-unconfirmed",
                "collaborator-choice", "collaborator-busy", "collaborator-result"});
        String availability = allowed(source.optString("availability"), new String[]{
                "available", "busy", "checking_session", "login_required", "unavailable", "unconfirmed"});
        if (!"unknown".equals(phase)) put(target, "phase", phase);
        if (!"unknown".equals(availability)) put(target, "availability", availability);
        String state = allowed(source.optString("preparationState"),
                new String[]{"waiting", "ready", "unconfirmed", "cancelled", "consumed", "expired", "disabled"});
        if (!"unknown".equals(state)) put(target, "preparationState", state);
        // eligibleCount is capped at 20 after metric clamping.
        if (hasNumber(source, "eligibleCount")) put(target, "eligibleCount", Math.min(20L, metric(source, "eligibleCount")));
    }

    private static void appendManualStartFields(JSONObject target, JSONObject source) {
        if (!"manual_start_rejected".equals(source.optString("code"))) return;
        // rejectionCode is written for every manual_start_rejected event, as mapped by
        // ManualScanStartGate.publicErrorCode, before the component check below.
        put(target, "rejectionCode", ManualScanStartGate.publicErrorCode(source.optString("rejectionCode", "")));
        // The stage, flags and blocker states are added only when the component is exactly "scan".
        if (!"scan".equals(source.optString("component"))) return;
        String stage = allowed(source.optString("rejectionStage"), new String[]{
                "notice-visibility", "notice-existing", "notice-foreground", "reservation-existing",
                "retained-presentation", "start-preparation"});
        if (!"unknown".equals(stage)) put(target, "rejectionStage", stage);
        for (String field : new String[]{"manualReserved", "manualWorkerActive", "manualRetained",
                "manualResumable", "manualReaderActive", "manualCloudPending"}) {
            if (source.opt(field) instanceof Boolean) put(target, field, source.optBoolean(field));
        }
        for (String field : new String[]{"manualBlockerState", "manualBlockerJob"}) {
            String value = allowed(source.optString(field), new String[]{
                    "none", "unavailable", "queued", "waiting-session", "running", "preflight",
                    "session-check", "session-recovery", "session-ok", "loading", "scanning", "case",
                    "case-done", "failed-item", "skipping", "saving", "pausing", "paused",
                    "interrupted", "completed", "partial", "failed", "error", "canceled",
                    "preempted", "login-required", "dismissed"});
            if (!"unknown".equals(value)) put(target, field, value);
        }
    }

    /**
     * Uses opt with equals, so a non-string code or component fails the guard instead of being
     * converted to a string.
     */
    private static void appendManualPreparationCheckpointFields(JSONObject target, JSONObject source) {
        if (!"manual_preparation_checkpoint".equals(source.opt("code"))
                || !"scan".equals(source.opt("component"))) return;
        // Stage and edge must be actual strings; other types map to "unknown" and are omitted.
        String stage = source.opt("stage") instanceof String ? allowed(source.optString("stage"), new String[]{
                "native-ack", "ack", "scope", "discard-result", "settings", "settings-fetch",
                "settings-project", "cancel-reader", "notification-permission", "cloud-meta",
                "cloud-refresh", "cloud-reconcile", "cloud-pull", "startup-complete", "novelty-quota",
                "historical-quota", "payload", "clear-errors", "intent", "native-start"}) : "unknown";
        String edge = source.opt("edge") instanceof String
                ? allowed(source.optString("edge"), new String[]{"start", "end", "error"})
                : "unknown";
        if (!"unknown".equals(stage)) put(target, "stage", stage);
        if (!"unknown".equals(edge)) put(target, "edge", edge);
        Object raw = source.opt("sequence");
        // The sequence must be a finite whole number from 1 to 64; for example, 3.0 is stored as
        // 3, while 3.5, 0 and NaN are dropped.
        if (raw instanceof Number) {
            double sequence = ((Number) raw).doubleValue();
            if (Double.isFinite(sequence) && sequence >= 1 && sequence <= 64 && sequence == Math.rint(sequence))
                put(target, "sequence", (int) sequence);
        }
    }

    /**
     * Adds assist counters and guard timings for coordination events with one of the six listed
     * codes.
     */
    private static void appendAssistMetrics(JSONObject target, JSONObject source) {
        if (!"coordination".equals(source.optString("component"))) return;
        String code = safeEventCode(source.optString("code"));
        if (!"worker_started".equals(code) && !"worker_finished".equals(code)
                && !"manual_preflight".equals(code)
                && !"session_authenticated".equals(code)
                && !"session_lost".equals(code)
                && !"session_inconclusive".equals(code)) return;
        // candidateCount is capped at 3 and guardCount at 10000, after metric clamping.
        if (hasNumber(source, "candidateCount")) put(target, "candidateCount", Math.min(3L, metric(source, "candidateCount")));
        if (hasNumber(source, "guardCount")) put(target, "guardCount", Math.min(10_000L, metric(source, "guardCount")));
        // probeEvidence is kept only when PjnSessionProbePolicy.evidence returns a non-empty
        // value, the raw source is exactly "pjn", and attempt is positive. On reload, attempt
        // survives as a metric, so the same check can pass again.
        final String probeEvidence = PjnSessionProbePolicy.evidence(source.optString("probeEvidence", ""));
        if (!probeEvidence.isEmpty() && "pjn".equals(source.optString("source", ""))
                && source.optInt("attempt", 0) > 0)
            put(target, "probeEvidence", probeEvidence);
        // Every guard and probe timing is capped at 60000 after metric clamping.
        for (String name : new String[]{"guardMs", "probeMs", "cleanupMs", "guardIdentityMs", "guardPolicyMs", "guardInboxMs", "guardWaitMs"})
            if (hasNumber(source, name)) put(target, name, Math.min(60_000L, metric(source, name)));
    }

    /**
     * Trims the input and lowercases it with Locale.ROOT, then returns the canonical list entry. A
     * null input or no match yields "unknown", so every caller compares against that sentinel.
     */
    private static String allowed(String value, String[] allowed) {
        String candidate = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (String allowedValue : allowed) if (allowedValue.equals(candidate)) return allowedValue;
        return "unknown";
    }

    /**
     * Only Number instances count; numeric strings and booleans do not.
     */
    private static boolean hasNumber(JSONObject source, String name) {
        return source != null && source.has(name) && source.opt(name) instanceof Number;
    }

    /**
     * Reads the value as a long, with fractions truncated and 0 if it is unreadable, then clamps
     * it to 0..MAX_METRIC.
     */
    private static long metric(JSONObject source, String name) {
        return Math.max(0, Math.min(MAX_METRIC, source.optLong(name, 0)));
    }

    /**
     * Returns the trimmed first value if it is not blank, otherwise the trimmed second value or
     * "". Blank jobId therefore falls through to runId.
     */
    private static String firstNonEmpty(String first, String second) {
        return first != null && !first.trim().isEmpty() ? first.trim() : (second == null ? "" : second.trim());
    }

    /**
     * Produces lowercase hex of the SHA-256 of the trimmed UTF-8 text, cut to limit characters.
     * With limit 20 that is the first 10 digest bytes. Blank input or any failure returns "",
     * which makes the caller skip the field.
     */
    private static String hash(String value, int limit) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            // Masking with 0xff keeps negative bytes as two hex digits instead of a sign-extended
            // value.
            for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.substring(0, Math.min(limit, result.length()));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Accepts a stored hash only if it is 1 to limit hex digits after normalisation, so values
     * that hash could have produced survive a reload.
     */
    private static String safeHash(String value, int limit) {
        String candidate = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!candidate.matches("[0-9a-f]{1," + limit + "}")) return "";
        return candidate.substring(0, Math.min(limit, candidate.length()));
    }

    /**
     * Swallows JSONException and any other failure from put, so one bad value leaves its field out
     * instead of aborting the whole sanitisation.
     */
    private static void put(JSONObject object, String name, Object value) {
        try { object.put(name, value); } catch (Exception ignored) {}
    }
}
