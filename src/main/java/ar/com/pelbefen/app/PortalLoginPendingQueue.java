/*
 * Keeps a per-portal record, inside a scan job's JSON, of sources whose remaining cases are
 * waiting on a login, and decides when each may be checked or resumed. defer creates or refreshes
 * a record. beginObservation claims a verification check, spacing checks 30 s apart.
 * observationExpired ends watching after a time budget or an attempt limit. resume drops the
 * record once a new server fingerprint is reported. reorderPendingSuffix moves unprocessed cases
 * of pending sources behind runnable ones, keeping preflight indexes on the same cases. Every
 * mutating entry point first requires valid (structure and counters) and mutable (job still live,
 * no cloud coordination in progress).
 */
package ar.com.pelbefen.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalLoginPendingQueue {
    /**
     * Job key holding a JSON object keyed by source name, one record per source.
     */
    static final String FIELD = "pendingLoginSources";
    /**
     * Minimum spacing between verification checks. Also the offset used to backdate waitStartedAt.
     */
    private static final long RETRY_DELAY_MS = 30_000L;
    static final long WAIT_BUDGET_MS = 5 * 60_000L;
    static final int MAX_VERIFICATIONS = 3;
    /**
     * 2^53 − 1, the largest integer a JSON double holds exactly. It bounds every stored number.
     */
    private static final long MAX_SAFE = 9_007_199_254_740_991L;
    /**
     * Records whose reason is outside this set fail valid.
     */
    private static final Set<String> REASONS = new HashSet<>(Arrays.asList(
            "login-required", "missing", "disabled", "challenge", "rejected",
            "identity-unverified", "account-change", "transient", "navigation-guard",
            "admission-busy", "backoff", "attempt-limit", "uncertain-send"
    ));
    /**
     * Reasons under which a source is watched automatically ("verify-only"). Other reasons need a
     * manual login and never expire in observationExpired.
     */
    private static final Set<String> RETRYABLE = new HashSet<>(Arrays.asList(
            "transient", "navigation-guard", "admission-busy", "backoff",
            "attempt-limit", "uncertain-send"
    ));

    private PortalLoginPendingQueue() {}

    /**
     * Returns true only when the stored record actually changed. It returns false for an invalid
     * or finished job, an unknown source or reason, an identity mismatch, or when no unprocessed
     * case of the source remains.
     */
    static boolean defer(
            JSONObject job,
            String source,
            String reason,
            String ownerKey,
            long accountEpoch,
            String accountId,
            long revision,
            long now
    ) throws Exception {
        if (!mutable(job) || !valid(job) || !source(source) || !REASONS.contains(reason) ||
                !identity(job, ownerKey, accountEpoch, accountId, revision) || !number(now) ||
                remaining(job, source) == 0) return false;
        JSONObject pending = job.optJSONObject(FIELD);
        if (pending == null) pending = new JSONObject();
        // All records share one account epoch, so a record from another epoch blocks any new
        // deferral.
        for (Iterator<String> keys = pending.keys(); keys.hasNext(); ) {
            if (pending.getJSONObject(keys.next()).getLong("accountEpoch") != accountEpoch)
                return false;
        }
        JSONObject previous = pending.optJSONObject(source);
        // An existing record from a different owner, epoch, account or revision is never
        // overwritten.
        if (previous != null && !matches(previous, ownerKey, accountEpoch, accountId, revision))
            return false;
        String previousReason = previous == null ? "" : previous.getString("reason");
        // "uncertain-send" sticks, and any other non-retryable previous reason is kept. For
        // example, previous "rejected" with new "transient" stays "rejected", while previous
        // "backoff" with new "rejected" becomes "rejected".
        String nextReason = "uncertain-send".equals(previousReason) ? previousReason :
                !previousReason.isEmpty() && !RETRYABLE.contains(previousReason) ? previousReason :
                        reason;
        // A refresh never moves the next check earlier than one already scheduled.
        long nextAt = Math.max(now, previous == null ? 0L : previous.getLong("nextAt"));
        JSONObject next = new JSONObject()
                .put("ownerKey", ownerKey)
                .put("accountEpoch", accountEpoch)
                .put("accountId", accountId)
                .put("revision", revision)
                .put("reason", nextReason)
                .put("nextAt", nextAt)
                .put("waitStartedAt", previous == null ? Math.max(0L, now - RETRY_DELAY_MS) :
                        waitStartedAt(previous))
                .put("verificationAttempts", previous == null ? 0 :
                        previous.optInt("verificationAttempts", 0));
        // A record whose serialized form is identical counts as no change and is not written.
        if (previous != null && previous.toString().equals(next.toString())) return false;
        pending.put(source, next);
        job.put(FIELD, pending);
        return true;
    }

    /**
     * Invalid input counts as expired. Only retryable reasons expire: after 3 verification
     * attempts, or 5 minutes past a positive wait start, or when the start lies more than 60 s in
     * the future. For example, start 1000000 and now 1300000 give a gap of 300000 ≥ 300000, so it
     * has expired.
     */
    static boolean observationExpired(JSONObject job, String source, long now) {
        if (!valid(job) || !source(source) || !number(now)) return true;
        JSONObject pending = job.optJSONObject(FIELD);
        JSONObject record = pending == null ? null : pending.optJSONObject(source);
        if (record == null || !RETRYABLE.contains(record.optString("reason"))) return false;
        long started = waitStartedAt(record);
        return record.optInt("verificationAttempts", 0) >= MAX_VERIFICATIONS ||
                started > 0L && (now >= started
                        ? now - started >= WAIT_BUDGET_MS
                        : started - now > RETRY_DELAY_MS * 2L);
    }

    /**
     * Claims one verification slot only when not expired, cases remain, and nextAt has been
     * reached. The record is modified in place inside the job's pending object.
     */
    static boolean beginObservation(JSONObject job, String source, long now) throws Exception {
        if (!mutable(job) || !valid(job) || !source(source) || !number(now) ||
                observationExpired(job, source, now)) return false;
        JSONObject pending = job.optJSONObject(FIELD);
        JSONObject record = pending == null ? null : pending.optJSONObject(source);
        if (record == null || remaining(job, source) <= 0 || record.getLong("nextAt") > now)
            return false;
        if (RETRYABLE.contains(record.getString("reason"))) {
            // For a record with no waitStartedAt and nextAt 0, the fallback gives 0, so the wait
            // start becomes now.
            record.put("waitStartedAt", waitStartedAt(record) > 0L ? waitStartedAt(record) : now);
            record.put("verificationAttempts", record.optInt("verificationAttempts", 0) + 1);
        }
        // Applies to every reason, so even manual ones are not rechecked within 30 s. The clamp
        // keeps the value within MAX_SAFE.
        record.put("nextAt", Math.min(MAX_SAFE, now + RETRY_DELAY_MS));
        return true;
    }

    /**
     * Records without the field fall back to nextAt minus one retry delay, floored at 0.
     */
    private static long waitStartedAt(JSONObject record) {
        return record.has("waitStartedAt") ? record.optLong("waitStartedAt") :
                Math.max(0L, record.optLong("nextAt") - RETRY_DELAY_MS);
    }

    /**
     * Stable partition of the cases from index on; the processed prefix keeps its positions.
     * mapping takes each old position to its new one. Returns whether any case moved.
     */
    static boolean reorderPendingSuffix(JSONObject job) throws Exception {
        if (!mutable(job) || !valid(job)) return false;
        JSONArray cases = job.getJSONArray("cases");
        JSONArray reordered = new JSONArray();
        int current = job.getInt("index");
        int[] mapping = new int[cases.length()];
        JSONObject pending = job.optJSONObject(FIELD);
        for (int index = 0; index < current; index++) {
            mapping[index] = index;
            reordered.put(cases.get(index));
        }
        boolean changed = false;
        // Unprocessed cases of non-pending sources go first, pending sources after them.
        for (boolean deferred : new boolean[]{false, true}) {
            for (int index = current; index < cases.length(); index++) {
                JSONObject item = cases.getJSONObject(index);
                if ((pending != null && pending.has(item.getString("source"))) != deferred) continue;
                // reordered.length() is the new position and index the old one. For cases [a:pjn,
                // b:mev, c:pjn] at index 0 with pjn pending, the result is [b, a, c] and mapping
                // is {0→1, 1→0, 2→2}.
                if (reordered.length() != index) changed = true;
                mapping[index] = reordered.length();
                reordered.put(item);
            }
        }
        // Every preflight value is checked before anything is written, so a throw leaves the cases
        // untouched.
        if (changed) {
            JSONArray preflight = job.optJSONArray("preflightPlan");
            if (job.has("preflightPlan") && preflight == null)
                throw new IllegalArgumentException("pending_preflight_invalid");
            JSONArray rewrittenPreflight = preflight == null ? null : new JSONArray();
            for (int index = 0; preflight != null && index < preflight.length(); index++) {
                JSONObject target = preflight.optJSONObject(index);
                // Each plan entry needs a whole, non-negative caseIndex pointing at a case of the
                // same source.
                if (target == null || !integer(target.opt("caseIndex")))
                    throw new IllegalArgumentException("pending_preflight_invalid");
                int caseIndex = target.getInt("caseIndex");
                if (caseIndex >= cases.length() || !target.optString("source")
                        .equals(cases.getJSONObject(caseIndex).optString("source")))
                    throw new IllegalArgumentException("pending_preflight_invalid");
                rewrittenPreflight.put(new JSONObject(target.toString()).put("caseIndex",
                        mapping[caseIndex]));
            }
            // -1 stands for absent. A stored -1 passes and is left as is.
            int preflightIndex = -1;
            if (job.has("preflightCaseIndex")) {
                Object raw = job.opt("preflightCaseIndex");
                // Fractions such as 2.5 are rejected.
                if (!(raw instanceof Number) ||
                        ((Number) raw).doubleValue() != ((Number) raw).intValue())
                    throw new IllegalArgumentException("pending_preflight_invalid");
                preflightIndex = ((Number) raw).intValue();
                if (preflightIndex < -1 || preflightIndex >= cases.length())
                    throw new IllegalArgumentException("pending_preflight_invalid");
            }
            job.put("cases", reordered);
            if (rewrittenPreflight != null) job.put("preflightPlan", rewrittenPreflight);
            // The stored index is moved to that case's new position.
            if (preflightIndex >= 0) job.put("preflightCaseIndex", mapping[preflightIndex]);
        }
        return changed;
    }

    /**
     * Invalid input counts as deferred. Otherwise a source is deferred while it has a record and
     * unprocessed cases.
     */
    static boolean isDeferred(JSONObject job, String source) {
        if (!source(source) || !valid(job)) return true;
        JSONObject pending = job.optJSONObject(FIELD);
        return pending != null && pending.has(source) && remaining(job, source) > 0;
    }

    /**
     * True when any unprocessed case belongs to a source without a record. False for finished or
     * invalid jobs.
     */
    static boolean hasRunnable(JSONObject job) {
        if (!mutable(job) || !valid(job)) return false;
        JSONArray cases = job.optJSONArray("cases");
        JSONObject pending = job.optJSONObject(FIELD);
        for (int index = job.optInt("index", 0); index < cases.length(); index++) {
            if (pending == null || !pending.has(cases.optJSONObject(index).optString("source")))
                return true;
        }
        return false;
    }

    /**
     * Lists sources in the fixed order pjn, mev, eje, and only those with remaining cases.
     * Credentials are never marked for automatic retry.
     */
    static JSONArray pendingSources(JSONObject job) {
        JSONArray output = new JSONArray();
        if (!valid(job)) return output;
        JSONObject pending = job.optJSONObject(FIELD);
        if (pending == null) return output;
        try {
        for (String source : new String[]{"pjn", "mev", "eje"}) {
            JSONObject record = pending.optJSONObject(source);
            int count = remaining(job, source);
            if (record != null && count > 0) {
                String reason = record.getString("reason");
                boolean watching = RETRYABLE.contains(reason);
                output.put(new JSONObject()
                        .put("source", source)
                        .put("count", count)
                        .put("reason", reason)
                        .put("nextAt", record.getLong("nextAt"))
                        .put("retryable", watching)
                        .put("recoveryMode", watching ? "verify-only" : "manual")
                        .put("autoRetryCredentials", false));
            }
        }
        } catch (Exception ignored) {
            // A read error gives an empty list rather than a partial one.
            return new JSONArray();
        }
        return output;
    }

    /**
     * Requires the new-fingerprint flag and an exact identity match with the stored record. It
     * does not check whether cases remain.
     */
    static boolean resume(
            JSONObject job,
            String source,
            String ownerKey,
            long accountEpoch,
            String accountId,
            long revision,
            boolean hasNewServerFingerprint
    ) throws Exception {
        if (!hasNewServerFingerprint || !mutable(job) || !valid(job) || !source(source) ||
                !identity(job, ownerKey, accountEpoch, accountId, revision)) return false;
        JSONObject pending = job.optJSONObject(FIELD);
        JSONObject record = pending == null ? null : pending.optJSONObject(source);
        if (record == null || !matches(record, ownerKey, accountEpoch, accountId, revision))
            return false;
        pending.remove(source);
        // The key is dropped once its last record is removed.
        if (pending.length() == 0) job.remove(FIELD);
        return true;
    }

    /**
     * False when canceled, in a terminal status, holding any partial checkpoint (or a non-object
     * value under that key), with any listed flag set, or with a non-empty commit state.
     */
    private static boolean mutable(JSONObject job) {
        if (job == null || job.optBoolean("canceled", false) || Arrays.asList(
                "completed", "canceled", "dismissed", "preempted"
        ).contains(job.optString("status"))) return false;
        JSONObject partial = job.optJSONObject("coordinationPartialCheckpoints");
        if (partial != null && partial.length() > 0) return false;
        if (job.has("coordinationPartialCheckpoints") && partial == null) return false;
        for (String key : new String[]{
                "coordinationSyncPending", "nativeCloudRecoveryRequested",
                "nativeCloudFailureReportPending", "nativeCloudRecoverable",
                "nativeCloudFinalizationFailed", "nativeCloudCommitted",
                "nativeCloudDataSaved", "nativeCloudFinalizationSettled"
        }) {
            if (job.optBoolean(key, false)) return false;
        }
        return job.optString("nativeCloudCommitState", "").isEmpty();
    }

    /**
     * index must equal succeeded + failed + skipped, with missing counts read as 0, and must not
     * exceed the number of cases. With 5 cases, succeeded 2, failed 1 and no skipped, index must
     * be 3. Each source:id pair must be unique. Any exception yields false.
     */
    private static boolean valid(JSONObject job) {
        try {
            if (job == null || !text(job.optString("ownerKey"), 320, false) ||
                    !text(job.optString("jobId"), 240, false) ||
                    !text(job.optString("credentialFingerprint"), 320, false)) return false;
            JSONArray cases = job.optJSONArray("cases");
            if (cases == null || cases.length() == 0 || cases.length() > 1_000 ||
                    !integer(job.opt("index"))) return false;
            long index = job.getLong("index");
            long accounted = 0L;
            for (String key : new String[]{"succeeded", "failed", "skipped"}) {
                Object raw = job.has(key) ? job.opt(key) : 0L;
                if (!integer(raw)) return false;
                accounted += ((Number) raw).longValue();
            }
            if (index > cases.length() || index != accounted) return false;
            Set<String> seen = new HashSet<>();
            for (int iterator = 0; iterator < cases.length(); iterator++) {
                JSONObject item = cases.optJSONObject(iterator);
                if (item == null || !source(item.optString("source"))) return false;
                String id = item.optString("id");
                if (!text(id, 240, false) ||
                        !seen.add(item.getString("source") + ":" + item.getString("id"))) return false;
            }
            JSONObject pending = job.optJSONObject(FIELD);
            if (pending == null) return !job.has(FIELD);
            long epoch = -1L;
            for (Iterator<String> keys = pending.keys(); keys.hasNext(); ) {
                String source = keys.next();
                JSONObject record = pending.optJSONObject(source);
                // Each record must belong to the job's owner, have a positive epoch, a known
                // reason, whole numbers, and at most 3 attempts. All records must share one epoch.
                if (!source(source) || record == null ||
                        !job.getString("ownerKey").equals(record.opt("ownerKey")) ||
                        !integer(record.opt("accountEpoch")) || record.getLong("accountEpoch") <= 0L ||
                        !integer(record.opt("revision")) ||
                        !(record.opt("accountId") instanceof String) ||
                        !text(record.getString("accountId"), 240, true) ||
                        !integer(record.opt("nextAt")) || !REASONS.contains(record.optString("reason")))
                    return false;
                if (record.has("waitStartedAt") && !integer(record.opt("waitStartedAt")) ||
                        record.has("verificationAttempts") && (!integer(record.opt("verificationAttempts")) ||
                        record.getLong("verificationAttempts") > MAX_VERIFICATIONS)) return false;
                if (epoch >= 0L && epoch != record.getLong("accountEpoch")) return false;
                epoch = record.getLong("accountEpoch");
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Counts the unprocessed cases, from index on, whose source matches.
     */
    private static int remaining(JSONObject job, String source) {
        JSONArray cases = job.optJSONArray("cases");
        int count = 0;
        for (int index = job.optInt("index", 0); cases != null && index < cases.length(); index++)
            if (source.equals(cases.optJSONObject(index).optString("source"))) count++;
        return count;
    }

    /**
     * accountId may be empty but not longer than 240 chars or carrying control characters. The
     * epoch must be positive and within MAX_SAFE.
     */
    private static boolean identity(
            JSONObject job,
            String ownerKey,
            long accountEpoch,
            String accountId,
            long revision
    ) {
        return ownerKey != null && ownerKey.equals(job.optString("ownerKey")) &&
                accountEpoch > 0L && number(accountEpoch) && text(accountId, 240, true) && number(revision);
    }

    /**
     * Missing stored numbers read as -1, so they never match inputs that identity already bounded
     * to 0 or more.
     */
    private static boolean matches(
            JSONObject record,
            String ownerKey,
            long accountEpoch,
            String accountId,
            long revision
    ) {
        return ownerKey.equals(record.optString("ownerKey")) &&
                accountEpoch == record.optLong("accountEpoch", -1L) &&
                accountId.equals(record.optString("accountId")) &&
                revision == record.optLong("revision", -1L);
    }

    private static boolean source(String source) {
        return "pjn".equals(source) || "mev".equals(source) || "eje".equals(source);
    }

    /**
     * Accepts non-negative whole numbers up to MAX_SAFE. 3.0 passes; 3.5 and -1 fail.
     */
    private static boolean integer(Object value) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0D && number <= MAX_SAFE && number == ((Number) value).longValue();
    }

    /**
     * Length is counted in chars. (?s) lets the pattern span line breaks, so a control character
     * anywhere, newlines included, is rejected.
     */
    private static boolean text(String value, int maxCodePoints, boolean allowEmpty) {
        return value != null && (allowEmpty || !value.isEmpty()) && value.length() <= maxCodePoints &&
                !value.matches("(?s).*\\p{Cntrl}.*");
    }

    private static boolean number(long value) {
        return value >= 0L && value <= MAX_SAFE;
    }
}
