/*
 * Builds the stored result record of an automatic scan cycle from three JSON snapshots: the cycle
 * (its cases, retry cases and failures), the live progress counters and the report of new
 * movements. build assembles a fresh record. When the cycle names the previous record's cycle id
 * as the one it retries, build instead merges the retry into a copy of that previous record.
 * selectRetryCases picks the cases to run again for one source, and groupLoginFailures summarizes
 * retry entries per source. Sources are recognized only as "pjn", "mev" or "eje" through
 * normalizeSource, and every method works on JSON passed in and keeps no state between calls.
 */
package ar.com.pelbefen.app;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class AutoScanResultPolicy {
    private AutoScanResultPolicy() {}

    /**
     * Null snapshots are treated as empty objects, so every field falls back to its default.
     * Counters are clamped at zero, scope becomes "all" only for a case-insensitive "all" and
     * otherwise "favorites", and a null status is recorded as "failed". Example: progress
     * {processed 4, succeeded 3, failed 1} with five cycle cases and no progress total gives total
     * 5, processed 4, checked 4, succeeded 3 and failed 1.
     */
    static JSONObject build(
            JSONObject cycle,
            JSONObject progress,
            JSONObject report,
            JSONObject previous,
            String scope,
            String status,
            String error
    ) {
        JSONObject result = new JSONObject();
        JSONObject source = cycle == null ? new JSONObject() : cycle;
        JSONObject progressSnapshot = progress == null ? new JSONObject() : progress;
        JSONObject reportSnapshot = report == null ? new JSONObject() : report;
        // Both arrays are re-parsed copies, so the record never shares array objects with the
        // cycle unless re-parsing fails and the original is used.
        JSONArray retryCases = copyArray(source.optJSONArray("retryCases"));
        JSONArray failures = copyArray(source.optJSONArray("failureDetails"));
        JSONArray news = newsList(reportSnapshot.optJSONObject("cases"));
        // The cycle's jobId wins; the progress jobId is the fallback, and "" if neither is
        // present. The same value is stored as both cycleId and runId.
        String cycleId = source.optString("jobId", progressSnapshot.optString("jobId", ""));
        String retryOf = source.optString("retryOfCycleId", "");
        try {
            // processed and checked come from the same progress value, and "index" stands in when
            // "processed" is absent.
            result.put("version", 1)
                    .put("kind", "automatic")
                    .put("cycleId", cycleId)
                    .put("runId", cycleId)
                    .put("retryOfCycleId", retryOf)
                    .put("scope", "all".equalsIgnoreCase(scope) ? "all" : "favorites")
                    .put("startedAt", iso(source.optLong("createdAt", System.currentTimeMillis())))
                    .put("completedAt", iso(System.currentTimeMillis()))
                    .put("status", status == null ? "failed" : status)
                    .put("total", Math.max(0, progressSnapshot.optInt("total", caseCount(source))))
                    .put("processed", Math.max(0, progressSnapshot.optInt(
                            "processed",
                            progressSnapshot.optInt("index", 0))))
                    .put("checked", Math.max(0, progressSnapshot.optInt(
                            "processed",
                            progressSnapshot.optInt("index", 0))))
                    .put("succeeded", Math.max(0, progressSnapshot.optInt("succeeded", 0)))
                    .put("failed", Math.max(0, progressSnapshot.optInt("failed", 0)))
                    .put("skipped", Math.max(0, progressSnapshot.optInt("skipped", 0)))
                    .put("newMovements", Math.max(0, reportSnapshot.optInt("count", 0)))
                    .put("noveltyCases", news.length())
                    .put("news", news)
                    .put("error", error == null ? "" : error)
                    .put("retryCases", retryCases)
                    .put("loginFailures", groupLoginFailures(retryCases))
                    .put("failures", failures);
            // Runs after the main fields are written, so the failure markers are added only when
            // the progress snapshot carries a recognized stage and source.
            copyOperationalFailure(result, progressSnapshot);
        } catch (Exception ignored) {}
        // A retry is merged only when it names a cycle and that cycle is the previous record's
        // cycleId. A retryOfCycleId pointing elsewhere, or a null previous, yields a standalone
        // record.
        if (!retryOf.isEmpty() && previous != null
                && retryOf.equals(previous.optString("cycleId", ""))) {
            return mergeRetry(
                    previous,
                    result,
                    source.optString("retrySource", ""),
                    attemptedCases(source.optJSONArray("cases"), progressSnapshot)
            );
        }
        return result;
    }

    /**
     * Returns copies of the entries of cases whose source matches the requested one and whose "id"
     * appears as a "caseId" among the report's retry entries for that source. A non-empty
     * selectedIds narrows this further. An unrecognized source, or a null report or cases, yields
     * an empty array. The order follows cases.
     */
    static JSONArray selectRetryCases(JSONObject report, JSONArray cases, String source, JSONArray selectedIds) {
        JSONArray result = new JSONArray();
        if (report == null || cases == null) return result;
        String wanted = normalizeSource(source);
        if (wanted.isEmpty()) return result;
        Set<String> candidateIds = new HashSet<>();
        JSONArray retryCases = report.optJSONArray("retryCases");
        if (retryCases != null) {
            for (int index = 0; index < retryCases.length(); index++) {
                JSONObject item = retryCases.optJSONObject(index);
                if (item != null && wanted.equals(normalizeSource(item.optString("source", "")))) {
                    candidateIds.add(item.optString("caseId", ""));
                }
            }
        }
        Set<String> requestedIds = new HashSet<>();
        if (selectedIds != null) {
            for (int index = 0; index < selectedIds.length(); index++) {
                String id = selectedIds.optString(index, "").trim();
                if (!id.isEmpty()) requestedIds.add(id);
            }
        }
        for (int index = 0; index < cases.length(); index++) {
            JSONObject item = cases.optJSONObject(index);
            if (item != null && wanted.equals(normalizeSource(item.optString("source", "")))) {
                String id = item.optString("id", "");
                // Only cases listed as retryable for this source, optionally narrowed to the requested ids.
                if (candidateIds.contains(id)
                        && (requestedIds.isEmpty() || requestedIds.contains(id))) {
                    try {
                        // A re-parsed copy keeps the caller's case objects separate from the
                        // returned array; the original object is used only if re-parsing fails.
                        result.put(new JSONObject(item.toString()));
                    } catch (Exception ignored) {
                        result.put(item);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts entries whose kind is empty or "login_required" and whose source is recognized,
     * producing one group per source. The output order is always pjn, mev, eje, whatever the input
     * order. Example: entries for pjn A, eje B and pjn C give [{pjn, count 2, caseIds [A, C]},
     * {eje, count 1, caseIds [B]}].
     */
    static JSONArray groupLoginFailures(JSONArray retryCases) {
        JSONObject groups = new JSONObject();
        if (retryCases != null) {
            for (int index = 0; index < retryCases.length(); index++) {
                JSONObject item = retryCases.optJSONObject(index);
                String source = normalizeSource(item == null ? "" : item.optString("source", ""));
                String kind = item == null
                        ? ""
                        : item.optString("kind", "").trim().toLowerCase(Locale.ROOT);
                if ((kind.isEmpty() || "login_required".equals(kind)) && !source.isEmpty()) {
                    try {
                        JSONObject group = groups.optJSONObject(source);
                        if (group == null) {
                            group = new JSONObject()
                                    .put("source", source)
                                    .put("count", 0)
                                    .put("message", "No se detecto una sesion iniciada.")
                                    .put("caseIds", new JSONArray());
                        }
                        group.put("count", group.optInt("count", 0) + 1);
                        String caseId = item.optString("caseId", "");
                        // An entry without a caseId still raises the count, so count can exceed
                        // caseIds' length.
                        if (!caseId.isEmpty()) group.optJSONArray("caseIds").put(caseId);
                        groups.put(source, group);
                    } catch (Exception ignored) {}
                }
            }
        }
        JSONArray result = new JSONArray();
        for (String source : new String[] {"pjn", "mev", "eje"}) {
            JSONObject group = groups.optJSONObject(source);
            if (group != null) result.put(group);
        }
        return result;
    }

    /**
     * Starts from a copy of the previous record, so cycleId, startedAt, total and scope stay as
     * first recorded. Retry entries and failures of the retried source whose ids were attempted
     * are replaced by the retry's own lists. processed and checked take the larger value capped at
     * the previous total, succeeded is summed and capped, and skipped and newMovements are summed.
     * Example: previous failed 3, with 2 of its retry entries attempted, and the retry failing 1,
     * gives failed 3 - 2 + 1 = 2.
     */
    private static JSONObject mergeRetry(
            JSONObject previous,
            JSONObject retry,
            String retrySource,
            JSONArray attemptedCases
    ) {
        JSONObject result;
        try {
            // If the previous record cannot be re-parsed, the merge starts from an empty object
            // and keeps only the fields written below.
            result = new JSONObject(previous.toString());
        } catch (Exception ignored) {
            result = new JSONObject();
        }
        String source = normalizeSource(retrySource);
        JSONArray oldRetries = previous.optJSONArray("retryCases");
        Set<String> attemptedIds = caseIds(attemptedCases, source);
        JSONArray remaining = withoutAttempted(oldRetries, source, attemptedIds);
        JSONArray currentRetries = retry.optJSONArray("retryCases");
        for (int index = 0; currentRetries != null && index < currentRetries.length(); index++) {
            remaining.put(currentRetries.opt(index));
        }
        // Counted on the previous retry list before replacement. Each attempted retry entry takes
        // one away from the previous failed total.
        int retriedFailures = countAttempted(oldRetries, source, attemptedIds);
        JSONArray updatedFailures = withoutAttempted(
                previous.optJSONArray("failures"),
                source,
                attemptedIds
        );
        JSONArray currentFailures = retry.optJSONArray("failures");
        for (int index = 0; currentFailures != null && index < currentFailures.length(); index++) {
            updatedFailures.put(currentFailures.opt(index));
        }
        // News from both runs is combined per case rather than appended, so a case seen in both
        // appears once with summed counts.
        JSONArray news = mergeNews(previous.optJSONArray("news"), retry.optJSONArray("news"));
        try {
            // The status test reads "failed" from result after the put above in this chain has
            // run. It therefore sees the merged count, and "completed" needs no remaining retries,
            // zero merged failures and no retry error.
            result.put("runId", retry.optString("runId", ""))
                    .put("retryOfCycleId", previous.optString("cycleId", ""))
                    .put("completedAt", retry.optString("completedAt", ""))
                    .put("processed", Math.min(
                            previous.optInt("total", Integer.MAX_VALUE),
                            Math.max(previous.optInt("processed", 0), retry.optInt("processed", 0))
                    ))
                    .put("checked", Math.min(
                            previous.optInt("total", Integer.MAX_VALUE),
                            Math.max(previous.optInt("checked", 0), retry.optInt(
                                    "checked",
                                    retry.optInt("processed", 0)
                            ))
                    ))
                    .put("succeeded", Math.min(
                            previous.optInt("total", Integer.MAX_VALUE),
                            previous.optInt("succeeded", 0) + retry.optInt("succeeded", 0)
                    ))
                    .put("failed", Math.max(
                            0,
                            previous.optInt("failed", 0)
                                    - retriedFailures
                                    + retry.optInt("failed", 0)
                    ))
                    .put("skipped", previous.optInt("skipped", 0) + retry.optInt("skipped", 0))
                    .put("newMovements", previous.optInt("newMovements", 0)
                            + retry.optInt("newMovements", 0))
                    .put("news", news)
                    .put("noveltyCases", news.length())
                    .put("retryCases", remaining)
                    .put("loginFailures", groupLoginFailures(remaining))
                    .put("failures", updatedFailures)
                    .put("error", retry.optString("error", ""))
                    .put("status", remaining.length() == 0
                            && result.optInt("failed", 0) == 0
                            && retry.optString("error", "").isEmpty()
                            ? "completed"
                            : "completed-with-errors");
            // The previous record's failure markers are dropped first, so only markers present on
            // the retry record survive the merge.
            result.remove("operationalFailure");
            result.remove("failureStage");
            result.remove("failureSource");
            copyOperationalFailure(result, retry);
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Copies the markers only when operationalFailure is the Boolean true, the source is
     * recognized and the stage is one of the six listed. A string "true" or an unknown stage
     * leaves result untouched.
     */
    private static void copyOperationalFailure(JSONObject result, JSONObject progress) {
        String stage = progress.optString("failureStage", "");
        String source = normalizeSource(progress.optString("failureSource", ""));
        if (Boolean.TRUE.equals(progress.opt("operationalFailure"))
                && !source.isEmpty()
                && Arrays.asList(
                        "session-recovery",
                        "session-check",
                        "login-required",
                        "preflight",
                        "scan",
                        "saving"
                ).contains(stage)) {
            try {
                result.put("operationalFailure", true)
                        .put("failureStage", stage)
                        .put("failureSource", source);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Emits one entry per key of cases. An object value supplies title and count, while a bare
     * value is read as the count and the title defaults to "Expediente".
     */
    private static JSONArray newsList(JSONObject cases) {
        JSONArray result = new JSONArray();
        if (cases == null) return result;
        Iterator<String> keys = cases.keys();
        while (keys.hasNext()) {
            String caseId = keys.next();
            Object value = cases.opt(caseId);
            JSONObject summary = value instanceof JSONObject
                    ? (JSONObject) value
                    : new JSONObject();
            try {
                result.put(new JSONObject()
                        .put("caseId", caseId)
                        .put("title", summary.optString("title", "Expediente"))
                        .put("count", value instanceof JSONObject
                                ? summary.optInt("count", 0)
                                : cases.optInt(caseId, 0)));
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Sums counts per caseId across both arrays, treating negative counts as zero; a later entry's
     * title replaces an earlier one. Example: previous {A, 2} and current {A, 3} give A with count
     * 5. Entries without a caseId are skipped.
     */
    private static JSONArray mergeNews(JSONArray previous, JSONArray current) {
        JSONObject merged = new JSONObject();
        for (JSONArray source : new JSONArray[] {previous, current}) {
            if (source == null) continue;
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item == null) continue;
                String caseId = item.optString("caseId", "");
                if (caseId.isEmpty()) continue;
                try {
                    JSONObject existing = merged.optJSONObject(caseId);
                    if (existing == null) existing = new JSONObject();
                    existing.put("title", item.optString("title", existing.optString("title", "Expediente")));
                    existing.put("count", existing.optInt("count", 0)
                            + Math.max(0, item.optInt("count", 0)));
                    merged.put(caseId, existing);
                } catch (Exception ignored) {}
            }
        }
        return newsList(merged);
    }

    /**
     * Keeps every object entry except those of sourceName whose caseId was attempted; non-object
     * entries are dropped. When sourceName is "", only entries whose source is also unrecognized
     * can be removed.
     */
    private static JSONArray withoutAttempted(JSONArray source, String sourceName, Set<String> attemptedIds) {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            String caseId = item.optString("caseId", "");
            if (!sourceName.equals(normalizeSource(item.optString("source", "")))
                    || !attemptedIds.contains(caseId)) {
                result.put(item);
            }
        }
        return result;
    }

    private static int countAttempted(JSONArray source, String sourceName, Set<String> attemptedIds) {
        int result = 0;
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null && sourceName.equals(normalizeSource(item.optString("source", "")))
                    && attemptedIds.contains(item.optString("caseId", ""))) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Uses "id" and falls back to "caseId", trimmed, so both case objects and retry entries yield
     * ids.
     */
    private static Set<String> caseIds(JSONArray cases, String sourceName) {
        Set<String> ids = new HashSet<>();
        for (int index = 0; cases != null && index < cases.length(); index++) {
            JSONObject item = cases.optJSONObject(index);
            if (item != null && sourceName.equals(normalizeSource(item.optString("source", "")))) {
                String id = item.optString("id", item.optString("caseId", "")).trim();
                if (!id.isEmpty()) ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Treats the first N entries of cases as attempted, with N taken from processed or else index.
     * Example: processed 3 over five cases returns the first three.
     */
    private static JSONArray attemptedCases(JSONArray cases, JSONObject progress) {
        JSONArray result = new JSONArray();
        int attempted = Math.max(0, progress == null
                ? 0
                : progress.optInt("processed", progress.optInt("index", 0)));
        for (int index = 0; cases != null && index < cases.length() && index < attempted; index++) {
            Object item = cases.opt(index);
            if (item != null) result.put(item);
        }
        return result;
    }

    /**
     * A null source gives a new empty array.
     */
    private static JSONArray copyArray(JSONArray source) {
        try {
            return source == null ? new JSONArray() : new JSONArray(source.toString());
        } catch (Exception ignored) {
            return source == null ? new JSONArray() : source;
        }
    }

    private static int caseCount(JSONObject cycle) {
        JSONArray cases = cycle.optJSONArray("cases");
        return cases == null ? 0 : cases.length();
    }

    /**
     * Any value other than the three known sources, including null, becomes "", which the callers
     * treat as no source.
     */
    private static String normalizeSource(String source) {
        String value = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        return "pjn".equals(value) || "mev".equals(value) || "eje".equals(value) ? value : "";
    }

    /**
     * Formats as a UTC timestamp with milliseconds, and negative inputs clamp to the epoch. A
     * fresh formatter per call means no SimpleDateFormat instance, which is not thread-safe, is
     * shared.
     */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Math.max(0L, millis)));
    }
}
