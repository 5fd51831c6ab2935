/*
 * Keeps a bounded history of scan runs for one owner as a JSON state of version, owner hash and
 * entries, and rebuilds every field through fixed whitelists each time the state is read or
 * written. record and prune first reload the retained entries of the given state. Entries survive
 * only when the stored ownerHash equals the SHA-256 prefix of the owner key, they were recorded in
 * the last seven days, and they are among the last 24. record then appends one summarized run and
 * trims the oldest. Raw job and progress objects are reduced to counts, fixed kind, status and
 * source words, and aggregated cause counts; categorize maps flags and free text to a fixed
 * category set.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanDiagnosticHistory {
    static final int VERSION = 1;
    /**
     * Cap on kept entries, applied both when stored entries are reloaded and after a new one is
     * appended.
     */
    static final int MAX_ENTRIES = 24;
    /**
     * Seven days in milliseconds (7 × 24 × 60 × 60 × 1000 = 604,800,000).
     */
    static final long RETENTION_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Upper bound for every counter; sums of cause counts saturate here instead of overflowing.
     */
    private static final int MAX_COUNT = 1000000;

    private ScanDiagnosticHistory() { }
    /**
     * Same as the full overload with no probe, so a reader stop built here never carries eje probe
     * details.
     */
    static JSONObject record(JSONObject state, String ownerKey, JSONObject job, JSONObject progress,
                             long now, String readerStopCategory) {
        return record(state, ownerKey, job, progress, now, readerStopCategory, null);
    }
    static JSONObject record(JSONObject state, String ownerKey, JSONObject job, JSONObject progress,
                             long now, String readerStopCategory, JSONObject probe) {
        String owner = opaqueHash(ownerKey, 32);
        JSONObject sanitized = baseState(owner);
        // A blank or null owner key hashes to "", so the result is an empty history with ownerHash
        // "" and any entries in the given state are dropped.
        if (owner.isEmpty()) return sanitized;
        // Retention runs before the append, so entries of another owner, older than seven days or
        // with future timestamps are gone from the result.
        JSONArray entries = retainedEntries(state, owner, now);
        JSONObject record = sanitizeRecord(job, progress, now);
        // A reader stop is attached only to coordinated runs (non-empty coordinationRunId) that
        // failed before processing any case; readerStopCategory becomes its reason after
        // safeCategory.
        if (job != null && !job.optString("coordinationRunId").isEmpty()
                && progress != null && "failed".equals(record.optString("status"))
                && record.optInt("processed") == 0) {
            copyReaderStop(record, progress.optString("source"), progress.optString("phase"),
                    readerStopCategory, probe);
        }
        entries.put(record);
        while (entries.length() > MAX_ENTRIES) entries.remove(0);
        put(sanitized, "entries", entries);
        return sanitized;
    }

    /**
     * Same reload as record without adding a run; an owner that does not match the stored
     * ownerHash gets an empty entries array.
     */
    static JSONObject prune(JSONObject state, String ownerKey, long now) {
        String owner = opaqueHash(ownerKey, 32);
        JSONObject sanitized = baseState(owner);
        if (!owner.isEmpty()) put(sanitized, "entries", retainedEntries(state, owner, now));
        return sanitized;
    }

    static JSONArray entries(JSONObject state, String ownerKey, long now) {
        return retainedEntries(state, opaqueHash(ownerKey, 32), now);
    }

    /**
     * Order of the checks decides the result. Explicit boolean flags win over text, and text is
     * matched as substrings of the joined signal, so "unauthorized" hits "auth". Worked example: a
     * message "connection timeout" returns "timeout" because the timeout check comes before the
     * network check.
     */
    static String categorize(JSONObject info) {
        // Called before null is replaced, so PortalAccessResultPolicy receives the caller's value
        // as given.
        if (PortalAccessResultPolicy.resourceDenied(info)) return "portal_response";
        if (info == null) info = new JSONObject();
        if (info.optBoolean("loginRequired", false)) return "login_required";
        if (info.optBoolean("identityMismatch", false)) return "identity_mismatch";
        if (info.optBoolean("humanValidation", false)) return "security_gate";
        if (info.optBoolean("timedOut", false)) return "timeout";
        if (info.optBoolean("cancelled", false)) return "cancelled";
        if (info.optBoolean("waitingWifi", false)) return "connectivity_policy";
        String signal = joinedSignal(info);
        if (containsAny(signal, "login", "auth", "session", "sesion", "unauthorized", "forbidden"))
            return "login_required";
        if (containsAny(signal, "identity", "mismatch", "otro expediente", "different_case"))
            return "identity_mismatch";
        if (containsAny(signal, "human", "captcha", "challenge", "validando acceso", "security_gate"))
            return "security_gate";
        // Checked ahead of the generic timeout test; otherwise "worker_timeout" would match
        // "timeout" and never become worker_stopped.
        if (containsAny(signal, "worker_timeout")) return "worker_stopped";
        if (containsAny(signal, "timeout", "timed_out", "deadline")) return "timeout";
        // Must precede the network test, since "network_policy" also contains "network".
        if (containsAny(signal, "wifi", "connectivity_policy", "network_policy"))
            return "connectivity_policy";
        if (containsAny(signal, "network", "dns", "socket", "offline", "connection")) return "network";
        if (containsAny(signal, "cancel", "stopped_by_user", "interrupted")) return "cancelled";
        if (containsAny(signal, "worker_stopped", "worker_timeout", "preempt")) return "worker_stopped";
        if (containsAny(signal, "license", "licencia", "entitlement")) return "license";
        if (containsAny(signal, "storage", "persist", "disk", "io_error")) return "storage";
        // Must precede the portal test, since "portal_response" also contains "portal".
        if (containsAny(signal, "parse", "invalid_response", "missing_movements", "portal_response"))
            return "portal_response";
        if (containsAny(signal, "portal", "http_5", "unavailable", "maintenance"))
            return "portal_unavailable";
        return "unknown";
    }

    /**
     * Builds one entry from live job and progress data with counters kept consistent: processed ≤
     * total, succeeded and failed ≤ processed. Example: total 10, processed 12, succeeded 15 gives
     * 10, 10, 10. With no total and no cases, total is 0 and processed, succeeded and failed all
     * become 0.
     */
    private static JSONObject sanitizeRecord(JSONObject job, JSONObject progress, long now) {
        if (job == null) job = new JSONObject();
        if (progress == null) progress = new JSONObject();
        long safeNow = Math.max(0L, now);
        int total = count(progress, "total", countCases(job));
        // Falls back to the progress index when no processed count is present.
        int processed = count(progress, "processed", progress.optInt("index", 0));
        processed = Math.min(total, processed);
        JSONObject out = new JSONObject();
        // Only a 24-hex-character prefix of the job id's hash is stored; an empty job id gives "".
        put(out, "runHash", opaqueHash(job.optString("jobId", progress.optString("jobId", "")), 24));
        put(out, "kind", safeKind(job.optString("kind", progress.optString("kind", ""))));
        put(out, "status", safeStatus(progress.optString("status", job.optString("status", ""))));
        // startedAt falls back to createdAt and then to now; safeTime turns negative or future
        // values into now.
        put(out, "startedAt", safeTime(job.optLong("startedAt", job.optLong("createdAt", safeNow)), safeNow));
        put(out, "completedAt", safeTime(progress.optLong("completedAt", safeNow), safeNow));
        put(out, "recordedAt", safeNow);
        put(out, "total", total);
        put(out, "processed", processed);
        put(out, "succeeded", Math.min(processed, count(progress, "succeeded", 0)));
        put(out, "failed", Math.min(processed, count(progress, "failed", 0)));
        put(out, "skipped", Math.min(total, count(progress, "skipped", 0)));
        put(out, "noveltyCases", Math.min(total, count(progress, "noveltyCases", 0)));
        put(out, "newMovements", count(progress, "newMovements", 0));
        put(out, "causes", aggregateCauses(job, progress));
        return out;
    }

    /**
     * Cause precedence: an aggregated causes array in progress wins. Otherwise every non-empty
     * array among issues, failures, errors and retryCases in progress is merged, and only if none
     * exists is the job's retryCases used. Issues with the same source and category are merged in
     * first-seen order. Example: {source:"PJN", message:"Timeout"} plus {source:"pjn",
     * code:"timeout", count:3} becomes one cause pjn/timeout with count 4.
     */
    private static JSONArray aggregateCauses(JSONObject job, JSONObject progress) {
        Map<String, Integer> causes = new LinkedHashMap<>();
        JSONArray aggregate = progress.optJSONArray("causes");
        if (aggregate != null && aggregate.length() > 0) {
            addIssues(causes, aggregate);
        } else {
            String[] fields = {"issues", "failures", "errors", "retryCases"};
            boolean added = false;
            for (String field : fields) {
                JSONArray issues = progress.optJSONArray(field);
                if (issues == null || issues.length() == 0) continue;
                addIssues(causes, issues);
                added = true;
            }
            if (!added) addIssues(causes, job.optJSONArray("retryCases"));
        }
        int failed = count(progress, "failed", 0);
        // With no itemized causes but a positive failed count, one cause is synthesized from the
        // progress object itself, counting all failures.
        if (causes.isEmpty() && failed > 0) {
            addCount(causes, safeSource(progress.optString("source", "unknown")),
                    categorize(progress), failed);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> entry : causes.entrySet()) {
            // Source and category come only from fixed words without "|", so the split always
            // yields two parts.
            String[] parts = entry.getKey().split("\\|", 2);
            JSONObject cause = new JSONObject();
            put(cause, "source", parts[0]);
            put(cause, "category", parts[1]);
            put(cause, "count", entry.getValue());
            out.put(cause);
        }
        return out;
    }

    /**
     * Non-object items are skipped; each issue is categorized from its own flags and text, and a
     * missing count means one occurrence.
     */
    private static void addIssues(Map<String, Integer> causes, JSONArray issues) {
        if (issues == null) return;
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.optJSONObject(i);
            if (issue == null) continue;
            int repeated = count(issue, "count", 1);
            addCount(causes, safeSource(issue.optString("source", "unknown")),
                    categorize(issue), repeated);
        }
    }

    private static void addCount(Map<String, Integer> causes, String source, String category,
                                 int repeated) {
        // An explicit count of 0 still counts once, because the minimum is 1; the sum is computed
        // in long and capped at MAX_COUNT.
        repeated = Math.max(1, Math.min(MAX_COUNT, repeated));
        String key = source + "|" + category;
        causes.put(key, (int) Math.min((long) MAX_COUNT,
                (long) causes.getOrDefault(key, 0) + repeated));
    }

    /**
     * Returns an empty array unless the state's ownerHash equals the given owner hash. Otherwise
     * it keeps entries recorded between now minus seven days (floored at 0) and now, each
     * re-sanitized.
     */
    private static JSONArray retainedEntries(JSONObject state, String owner, long now) {
        JSONArray out = new JSONArray();
        if (owner.isEmpty() || state == null || !owner.equals(state.optString("ownerHash", "")))
            return out;
        long safeNow = Math.max(0L, now);
        long oldest = Math.max(0L, safeNow - RETENTION_MS);
        JSONArray entries = state.optJSONArray("entries");
        // Only the last 24 stored entries are examined before the time filter, so fewer than 24
        // may come back.
        int start = Math.max(0, (entries == null ? 0 : entries.length()) - MAX_ENTRIES);
        for (int i = start; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            long recordedAt = entry.optLong("recordedAt", -1L);
            // A missing recordedAt reads as -1, which is always below oldest, so such entries are
            // dropped.
            if (recordedAt < oldest || recordedAt > safeNow) continue;
            out.put(sanitizeStoredRecord(entry, safeNow));
        }
        return out;
    }

    /**
     * Stored entries pass through the same whitelists again, so unexpected fields are dropped and
     * unknown words become "unknown". Counters are only clamped to 0..MAX_COUNT, not capped
     * against each other, and a stored cause count of 0 stays 0.
     */
    private static JSONObject sanitizeStoredRecord(JSONObject source, long now) {
        JSONObject out = new JSONObject();
        put(out, "runHash", safeHash(source.optString("runHash", ""), 24));
        put(out, "kind", safeKind(source.optString("kind", "")));
        put(out, "status", safeStatus(source.optString("status", "")));
        put(out, "startedAt", safeTime(source.optLong("startedAt", 0L), now));
        put(out, "completedAt", safeTime(source.optLong("completedAt", 0L), now));
        put(out, "recordedAt", safeTime(source.optLong("recordedAt", now), now));
        for (String field : new String[]{"total", "processed", "succeeded", "failed",
                "skipped", "noveltyCases", "newMovements"}) {
            put(out, field, count(source, field, 0));
        }
        copyStoredReaderStop(out, source);
        JSONArray causes = new JSONArray();
        JSONArray sourceCauses = source.optJSONArray("causes");
        for (int i = 0; sourceCauses != null && i < sourceCauses.length(); i++) {
            JSONObject sourceCause = sourceCauses.optJSONObject(i);
            if (sourceCause == null) continue;
            JSONObject cause = new JSONObject();
            put(cause, "source", safeSource(sourceCause.optString("source", "unknown")));
            put(cause, "category", safeCategory(sourceCause.optString("category", "unknown")));
            put(cause, "count", count(sourceCause, "count", 1));
            causes.put(cause);
        }
        put(out, "causes", causes);
        return out;
    }

    /**
     * An empty history for the given owner hash; every returned state starts from this shape.
     */
    private static JSONObject baseState(String owner) {
        JSONObject state = new JSONObject();
        put(state, "version", VERSION);
        put(state, "ownerHash", owner);
        put(state, "entries", new JSONArray());
        return state;
    }

    /**
     * The stored stop is passed as its own probe, so a valid ejeProbeStage and ejePageIssue
     * survive re-sanitizing; it is kept only while the entry is still failed with 0 processed.
     */
    static void copyStoredReaderStop(JSONObject out, JSONObject source) {
        JSONObject stop = source.optJSONObject("readerStop");
        if (stop != null && "failed".equals(out.optString("status"))
                && out.optInt("processed") == 0) {
            copyReaderStop(out, stop.optString("source"), stop.optString("phase"),
                    stop.optString("reason"), stop);
        }
    }

    private static void copyReaderStop(JSONObject out, String source, String phase,
                                       String reason, JSONObject probe) {
        JSONObject stop = new JSONObject();
        put(stop, "source", safeSource(source));
        // Phases other than session-recovery, preflight and scan are stored as unknown.
        put(stop, "phase", "session-recovery".equals(phase) || "preflight".equals(phase)
                || "scan".equals(phase) ? phase : "unknown");
        put(stop, "reason", safeCategory(reason));
        // Probe details are added only for the eje source in the preflight phase, and only for the
        // four listed stages.
        if ("eje".equals(source) && "preflight".equals(phase) && probe != null) {
            String stage = probe.optString("ejeProbeStage");
            if (Arrays.asList("eje_identity", "eje_case_lookup", "eje_case_header",
                    "eje_case_page").contains(stage)) {
                put(stop, "ejeProbeStage", stage);
                if ("eje_case_page".equals(stage)) {
                    String issue = AndroidDiagnosticRingBuffer.safeEjePageIssue(
                            probe.optString("ejePageIssue"));
                    // A page issue that sanitizes to "unknown" is left out rather than stored.
                    if (!"unknown".equals(issue)) put(stop, "ejePageIssue", issue);
                }
            }
        }
        put(out, "readerStop", stop);
    }
    /**
     * Reads a counter as long and clamps it to 0..MAX_COUNT; a null source clamps the fallback the
     * same way.
     */
    private static int count(JSONObject source, String field, int fallback) {
        if (source == null) return Math.max(0, Math.min(MAX_COUNT, fallback));
        long value = source.optLong(field, fallback);
        return (int) Math.max(0L, Math.min((long) MAX_COUNT, value));
    }

    private static int countCases(JSONObject job) {
        JSONArray cases = job.optJSONArray("cases");
        return Math.min(MAX_COUNT, cases == null ? 0 : cases.length());
    }

    private static String safeKind(String value) {
        value = normalize(value);
        if ("automatic".equals(value) || "manual".equals(value)) return value;
        return "unknown";
    }

    /**
     * Example: "Completed_With_Errors" becomes "completed-with-errors" and "canceled" becomes
     * "cancelled"; any word outside the list becomes "unknown".
     */
    private static String safeStatus(String value) {
        value = normalize(value).replace('_', '-');
        if ("canceled".equals(value)) value = "cancelled";
        for (String known : new String[]{"completed", "completed-with-errors", "failed",
                "partial", "cancelled", "interrupted", "login-required", "waiting-wifi"}) {
            if (known.equals(value)) return known;
        }
        return "unknown";
    }

    private static String safeSource(String value) {
        value = normalize(value);
        if ("pjn".equals(value) || "mev".equals(value) || "eje".equals(value)) return value;
        return "unknown";
    }

    /**
     * Accepts every value categorize can return plus portal_maintenance; anything else becomes
     * "unknown".
     */
    private static String safeCategory(String value) {
        value = normalize(value);
        for (String known : new String[]{"login_required", "identity_mismatch",
                "security_gate", "timeout", "connectivity_policy", "network", "cancelled",
                "worker_stopped", "license", "storage", "portal_response",
                "portal_unavailable", "portal_maintenance", "unknown"}) {
            if (known.equals(value)) return known;
        }
        return "unknown";
    }

    /**
     * Joins the normalized string values of the listed fields, each preceded by a space;
     * non-string values are ignored.
     */
    private static String joinedSignal(JSONObject info) {
        StringBuilder out = new StringBuilder();
        for (String field : new String[]{"category", "kind", "code", "reason", "error",
                "message", "status"}) {
            Object value = info.opt(field);
            if (value instanceof String) out.append(' ').append(normalize((String) value));
        }
        return out.toString();
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lowercase hex of SHA-256 over the trimmed UTF-8 text, cut to length (at most 64 characters);
     * blank input or any exception gives "".
     */
    private static String opaqueHash(String value, int length) {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(safe.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return out.substring(0, Math.min(length, out.length()));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * After trimming and lowercasing, accepts only 1 to length hex characters; anything else
     * becomes "".
     */
    private static String safeHash(String value, int length) {
        value = normalize(value);
        if (!value.matches("[0-9a-f]{1," + length + "}")) return "";
        return value.substring(0, Math.min(length, value.length()));
    }

    /**
     * A failing put is ignored, so the field is simply absent from the object.
     */
    private static void put(JSONObject object, String name, Object value) {
        try { object.put(name, value); } catch (Exception ignored) { }
    }

    /**
     * Negative or future timestamps are replaced by now.
     */
    private static long safeTime(long value, long now) {
        return value < 0L || value > now ? now : value;
    }
}
