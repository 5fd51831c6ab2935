/*
 * Freezes, commits, proves and submits per-source partial scan checkpoints stored in a scan job's
 * JSON. canResume decides whether a lease may continue an unsealed job, and freeze records an
 * immutable checkpoint for a processed prefix of the job's cases. All checkpoints in one job must
 * share that prefix length. commitJob then trims the job to that prefix. body and submit send a
 * checkpoint to the coordination service. matches, proofMatches, pendingMatches and confirmed
 * accept a server reply only when every count, digest and case-ref set agrees with the local
 * checkpoint, including a recomputed outcome digest.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanPartialCheckpoint {
    /**
     * Width of the window after a checkpoint's frozenAt during which needsPrepare still reports
     * it; at exactly 120000 ms after freezing it returns false.
     */
    static final long PREPARE_WINDOW_MS = 120000L;
    static final String FIELD = "coordinationPartialCheckpoints";
    static final String CAPS = "coordinationPartialCapabilities";

    private ScanPartialCheckpoint(){}

    /**
     * A job counts as sealed as soon as any source has a checkpoint, even an empty-looking one, as
     * long as the checkpoints object has at least one key.
     */
    static boolean sealed(JSONObject job){
        JSONObject checkpoints = job == null ? null : job.optJSONObject(FIELD);
        return checkpoints != null && checkpoints.length() > 0;
    }

    /**
     * Any failed check or thrown JSON or catalog error yields false, so a malformed job or lease
     * is never resumed.
     */
    static boolean canResume(JSONObject job, ScanCoordinationManager.Lease lease) {
        if (job == null || lease == null || !lease.partialCheckpoint || sealed(job)) {
            return false;
        }
        try {
            JSONObject epochs = job.getJSONObject("coordinationLeaseEpochs");
            // The lease must carry the epoch currently recorded for its source; a missing entry
            // reads as 0 and fails against any nonzero epoch.
            if (epochs.optLong(lease.source, 0L) != lease.epoch) {
                return false;
            }
            JSONArray cases = job.getJSONArray("cases");
            int index = job.getInt("index");
            // The cursor must equal succeeded+failed+skipped; missing succeeded and failed default
            // to -1 each, giving -2, which can never match a nonnegative index.
            if (index < 0 || index > cases.length() || index != job.optInt("succeeded", -1)
                    + job.optInt("failed", -1) + job.optInt("skipped", 0)) {
                return false;
            }
            // The lease's remaining refs and the refs rebuilt from the current cases must be the
            // same exact set, so adding, removing or renaming a case for this source blocks
            // resumption.
            Set<String> leaseRefs = exactRefs(lease.remainingRefs, lease.total);
            Set<String> currentRefs = exactRefs(catalogRefs(
                    cases, lease.source, lease.caseRefSalt), lease.total);
            if (!currentRefs.equals(leaseRefs)) {
                return false;
            }
            int processed = ScanCoordinationRuntime.counts(job, lease.source).getInt("processed");
            // The lease cannot claim more processed cases than the job now counts for the source.
            return lease.processed >= 0 && lease.processed <= processed;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds the sorted ref list for one source's cases, hashing each with the salt; the private
     * id is preferred and the plain id is the fallback. It throws on an empty or duplicate ref and
     * when the source has 0 or more than 10000 cases.
     */
    static JSONArray catalogRefs(JSONArray cases, String source, String saltHex)
            throws Exception {
        TreeSet<String> refs = new TreeSet<>();
        int count = 0;
        if (cases != null) {
            for (int index = 0; index < cases.length(); index++) {
                JSONObject item = cases.getJSONObject(index);
                if (!source.equals(item.optString("source", ""))) {
                    continue;
                }
                count++;
                String ref = ScanCoordinationPolicy.createCaseRef(
                        saltHex, item.optString("coordinationPrivateId",
                                item.optString("id", "")));
                if (ref.isEmpty() || !refs.add(ref)) {
                    throw new IOException("scan_checkpoint_catalog_invalid");
                }
            }
        }
        if (count == 0 || count > 10000) {
            throw new IOException("scan_checkpoint_catalog_invalid");
        }
        return new JSONArray(refs);
    }

    /**
     * Checks that a ref array has exactly the expected size, at most 10000, and that every entry
     * is non-empty, unique and already in the normalized form caseRef returns, so it is stored
     * verbatim.
     */
    static Set<String> exactRefs(JSONArray arr, int expected) throws Exception {
        Set<String> refs = new HashSet<>();
        if (arr == null || arr.length() != expected || expected < 0 || expected > 10000) {
            throw new IOException("scan_checkpoint_catalog_invalid");
        }
        for (int index = 0; index < arr.length(); index++) {
            String value = arr.optString(index, "");
            String normalized = ScanCoordinationPolicy.caseRef(value);
            if (!normalized.equals(value) || normalized.isEmpty() || !refs.add(normalized)) {
                throw new IOException("scan_checkpoint_catalog_invalid");
            }
        }
        return refs;
    }

    /**
     * Returns a copy of the job cut to its first prefix cases, with the cursor set to prefix and
     * only the failure details whose caseId is in that prefix. The prefix must lie between 1 and
     * both the case count and the current index. The copy is made by reparsing the JSON text, so
     * the caller's job is left unchanged.
     */
    static JSONObject prefixJob(JSONObject job, int prefix) throws Exception {
        JSONArray cases = job.getJSONArray("cases");
        JSONArray selected = new JSONArray();
        JSONArray failures = new JSONArray();
        if (prefix <= 0 || prefix > cases.length() || prefix > job.optInt("index", -1)) {
            throw new IOException("scan_checkpoint_prefix_invalid");
        }
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < prefix; index++) {
            JSONObject caseObject = cases.getJSONObject(index);
            // Duplicate case ids within the prefix are rejected because the failure filter keys on
            // id.
            if (!ids.add(caseObject.getString("id"))) {
                throw new IOException("scan_checkpoint_prefix_invalid");
            }
            selected.put(caseObject);
        }
        JSONArray originalFailures = job.optJSONArray("failureDetails");
        if (originalFailures != null) {
            for (int index = 0; index < originalFailures.length(); index++) {
                JSONObject failure = originalFailures.getJSONObject(index);
                if (ids.contains(failure.optString("caseId", ""))) {
                    failures.put(failure);
                }
            }
        }
        return new JSONObject(job.toString())
                .put("cases", selected)
                .put("index", prefix)
                .put("failureDetails", failures);
    }

    static JSONObject freeze(JSONObject job, String source, String salt,
                             long epoch, int epochTotal) throws Exception {
        JSONObject checkpoints = job.optJSONObject(FIELD);
        if (checkpoints == null) {
            checkpoints = new JSONObject();
        }
        // An existing checkpoint for the source makes freeze idempotent: it is returned unchanged
        // only if the epoch matches and the job cursor has not moved past its prefix, otherwise
        // the call throws.
        JSONObject existing = checkpoints.optJSONObject(source);
        if (existing != null) {
            if (existing.optLong("leaseEpoch", -1L) != epoch) {
                throw new IOException("scan_checkpoint_epoch_changed");
            }
            if (existing.optInt("prefixLength", -1) != job.optInt("index", -2)) {
                throw new IOException("scan_checkpoint_prefix_invalid");
            }
            return existing;
        }
        int prefixLength = job.optInt("index", 0);
        // Nothing has been processed yet, so there is no checkpoint to freeze.
        if (prefixLength <= 0) {
            return null;
        }
        // Every other source's checkpoint must cover the same prefix length, because commitJob
        // cuts the whole job at a single prefix.
        Iterator<String> keys = checkpoints.keys();
        while (keys.hasNext()) {
            if (checkpoints.getJSONObject(keys.next())
                    .optInt("prefixLength", -1) != prefixLength) {
                throw new IOException("scan_checkpoint_prefix_invalid");
            }
        }
        JSONObject prefix = prefixJob(job, prefixLength);
        JSONObject counts = ScanCoordinationRuntime.counts(prefix, source);
        // A prefix with no processed cases for this source yields no checkpoint rather than an
        // empty one.
        if (counts.optInt("processed", 0) <= 0) {
            return null;
        }
        // The epoch must be positive and the processed count cannot exceed the epoch total; for
        // example 7 processed with epochTotal 5 throws.
        if (epoch <= 0 || counts.getInt("processed") > epochTotal) {
            throw new IOException("scan_checkpoint_prefix_invalid");
        }
        JSONObject result = ScanCoordinationRuntime.outcomeManifest(prefix, source, salt);
        if (result == null) {
            throw new IOException("scan_checkpoint_prefix_invalid");
        }
        JSONObject checkpoint = new JSONObject()
                .put("checkpointId", UUID.randomUUID().toString())
                .put("source", source)
                .put("leaseEpoch", epoch)
                .put("epochTotal", epochTotal)
                .put("frozenAt", System.currentTimeMillis())
                .put("prefixLength", prefixLength)
                .put("counts", counts)
                .put("result", result)
                .put("outcomeDigest", ScanCoordinationRuntime.outcomeDigest(result));
        if (ScanCommitNovelty.enabled(job)) {
            checkpoint.put("noveltyCommitV1", true);
        }
        JSONObject capabilities = job.optJSONObject(CAPS);
        JSONObject capability = capabilities == null ? null
                : capabilities.optJSONObject(source);
        if (capability == null || capability.optString("catalogDigest", "").isEmpty()) {
            throw new IOException("scan_checkpoint_catalog_invalid");
        }
        checkpoint.put("catalogDigest", capability.getString("catalogDigest"));
        // Only a partial checkpoint, with fewer processed cases than the epoch total, gets the
        // reader session handoff observation attached.
        if (counts.getInt("processed") < epochTotal) {
            ScanReaderSessionHandoff.addObservation(checkpoint,
                    ScanReaderSessionHandoff.published(
                            job, job.optString("coordinationRunId"), source, epoch));
        }
        // Freezing mutates the passed job by storing the checkpoint under its source.
        checkpoints.put(source, checkpoint);
        job.put(FIELD, checkpoints);
        return checkpoint;
    }

    /**
     * With no checkpoints the job is returned as is; otherwise every checkpoint's prefixLength
     * must agree and equal the current index, and the job is cut to that prefix.
     */
    static JSONObject commitJob(JSONObject job) throws Exception {
        JSONObject checkpoints = job.optJSONObject(FIELD);
        if (checkpoints == null || checkpoints.length() == 0) {
            return job;
        }
        Iterator<String> keys = checkpoints.keys();
        int prefix = -1;
        while (keys.hasNext()) {
            int current = checkpoints.getJSONObject(keys.next()).getInt("prefixLength");
            if (prefix >= 0 && prefix != current) {
                throw new IOException("scan_checkpoint_prefix_invalid");
            }
            prefix = current;
        }
        if (prefix != job.optInt("index", -1)) {
            throw new IOException("scan_checkpoint_prefix_invalid");
        }
        return prefixJob(job, prefix);
    }

    static JSONArray proofContexts(JSONObject job) throws Exception {
        JSONArray contexts = new JSONArray();
        JSONObject checkpoints = job.optJSONObject(FIELD);
        if (checkpoints == null) {
            return contexts;
        }
        Iterator<String> keys = checkpoints.keys();
        while (keys.hasNext()) {
            // Each checkpoint is copied before runId is added, so the job's stored checkpoints are
            // not changed.
            JSONObject checkpoint = new JSONObject(
                    checkpoints.getJSONObject(keys.next()).toString());
            checkpoint.put("runId", job.getString("coordinationRunId"));
            contexts.put(checkpoint);
        }
        return contexts;
    }

    /**
     * True only for an unprepared object frozen at a positive time with now in [frozenAt,
     * frozenAt+120000); for example frozenAt 1000 and now 120999 gives true, while 121000 gives
     * false.
     */
    static boolean needsPrepare(JSONObject job, long now) {
        return job != null && !job.optBoolean("prepared", false)
                && job.optLong("frozenAt", 0L) > 0L && now >= job.optLong("frozenAt")
                && now - job.optLong("frozenAt") < PREPARE_WINDOW_MS;
    }

    /**
     * A job or source with no checkpoint yields false through the null branch of the single-object
     * overload.
     */
    static boolean needsPrepare(JSONObject job, String source, long now) {
        JSONObject checkpoints = job == null ? null : job.optJSONObject(FIELD);
        return needsPrepare(checkpoints == null ? null : checkpoints.optJSONObject(source), now);
    }

    static JSONObject body(JSONObject pending, String deviceId, String receipt,
                           long cloudVersion) throws Exception {
        JSONObject counts = pending.getJSONObject("counts");
        JSONObject body = new JSONObject()
                .put("partial_checkpoint_v1", true)
                .put("checkpoint_id", pending.getString("checkpointId"))
                .put("lease_token", pending.getString("leaseToken"))
                .put("lease_epoch", pending.getLong("leaseEpoch"))
                .put("source", pending.getString("source"))
                .put("device_id", deviceId)
                .put("total_cases", pending.getInt("epochTotal"))
                .put("processed_cases", counts.getInt("processed"))
                .put("error_cases", counts.getInt("errors"))
                .put("novelty_cases", counts.getInt("novelty"))
                .put("new_movements", counts.getInt("movements"))
                .put("outcome_digest", pending.getString("outcomeDigest"))
                .put("result", pending.getJSONObject("result"));
        if (pending.optBoolean("noveltyCommitV1", false)) {
            body.put("novelty_commit_v1", true);
        }
        if (pending.has("session_loss_observed_at")) {
            body.put("session_loss_observed_at",
                    pending.getString("session_loss_observed_at"));
        }
        // Commit fields are added only when both a non-empty receipt and a positive cloud version
        // are supplied.
        if (receipt != null && !receipt.isEmpty() && cloudVersion > 0) {
            body.put("scan_commit_receipt", receipt)
                    .put("cloud_version", cloudVersion)
                    .put("cloud_committed", true);
        }
        return body;
    }

    static boolean proofMatches(JSONObject pending, JSONObject proof, String deviceId) {
        return matches(pending, proof, deviceId, true);
    }

    static boolean pendingMatches(JSONObject pending, JSONObject checkpoint,
                                  String deviceId) {
        return matches(pending, checkpoint, deviceId, false);
    }

    /**
     * When committed is true the proof must also carry a positive committed_cloud_version;
     * otherwise the same identity, count and digest checks apply to a pending reply.
     */
    private static boolean matches(JSONObject pending, JSONObject proof,
            String deviceId, boolean committed) {
        if (pending == null || proof == null || !pending.has("checkpointId")
                || !ScanCommitNovelty.proofMatches(pending, proof, committed)) {
            return false;
        }
        JSONObject counts = pending.optJSONObject("counts");
        if (counts == null
                || !pending.optString("checkpointId").equals(proof.optString("checkpoint_id"))
                || !pending.optString("runId").equals(proof.optString("run_id"))
                || !pending.optString("source").equals(proof.optString("source"))
                || deviceId == null || !deviceId.equals(proof.optString("device_id"))
                || pending.optLong("leaseEpoch", 0L) <= 0
                || pending.optLong("leaseEpoch") != proof.optLong("lease_epoch", -1L)
                || committed && proof.optLong("committed_cloud_version", 0L) <= 0
                || pending.optInt("epochTotal", -1) != proof.optInt("total_cases", -2)
                || counts.optInt("processed", -1) != proof.optInt("processed_cases", -2)
                || counts.optInt("errors", -1) != proof.optInt("error_cases", -2)
                || pending.optString("catalogDigest", "").isEmpty()
                || !pending.optString("catalogDigest", "")
                        .equals(proof.optString("catalog_digest", ""))
                || pending.optString("outcomeDigest").isEmpty()
                || !pending.optString("outcomeDigest")
                        .equals(proof.optString("outcome_digest"))) {
            return false;
        }
        try {
            JSONArray confirmedArray = proof.getJSONArray("confirmed_case_refs");
            JSONArray failedArray = proof.getJSONArray("failed_case_refs");
            // Confirmed refs must number processed minus errors and failed refs must number
            // errors; for example processed 5 with errors 2 needs 3 confirmed and 2 failed refs,
            // and no ref may appear in both sets.
            Set<String> confirmed = exactRefs(confirmedArray,
                    counts.getInt("processed") - counts.getInt("errors"));
            Set<String> failed = exactRefs(failedArray, counts.getInt("errors"));
            for (String ref : failed) {
                if (confirmed.contains(ref)) {
                    return false;
                }
            }
            // Both sets are sorted before hashing so the recomputed digest matches the one from
            // freeze no matter how the server ordered the refs.
            JSONObject outcome = new JSONObject()
                    .put("confirmed_case_refs", new JSONArray(new TreeSet<>(confirmed)))
                    .put("failed_case_refs", new JSONArray(new TreeSet<>(failed)));
            return ScanCoordinationRuntime.outcomeDigest(outcome)
                    .equals(pending.getString("outcomeDigest"));
        } catch (Exception ignored) {
            return false;
        }
    }

    static ScanCoordinationClient.Response submit(
            JSONObject pending, String deviceId, String receipt, long cloudVersion,
            Guard guard, Exchange exchange) throws Exception {
        // The guard is checked before building the request, before sending it and after the reply,
        // so a failing check aborts between steps.
        guard.check();
        ScanCoordinationClient.RequestSpec spec = ScanCoordinationClient.checkpointTaskRequest(
                pending.getString("runId"), pending.getString("source"),
                body(pending, deviceId, receipt, cloudVersion));
        guard.check();
        ScanCoordinationClient.Response response = exchange.execute(spec);
        guard.check();
        boolean committed = response.status == 200 && proofMatches(
                pending, response.payload.optJSONObject("checkpoint_confirmation"), deviceId);
        // A 202 pending reply is accepted only when no receipt was sent; with a receipt only a
        // matching 200 confirmation succeeds.
        boolean localPending = receipt == null || receipt.isEmpty()
                ? response.status == 202 && pendingMatches(pending,
                        response.payload.optJSONObject("pending_checkpoint"), deviceId)
                : false;
        // An unsuccessful response, or a successful one whose proof matches neither as committed
        // nor as pending, is raised as UnconfirmedException.
        if (!response.isSuccessful() || !committed && !localPending) {
            throw new UnconfirmedException(response);
        }
        return response;
    }

    /**
     * Looks for a matching committed confirmation in any task of the same run and source; the
     * first match is enough.
     */
    static boolean confirmed(JSONObject pending, JSONObject run, String deviceId) {
        if (run == null || !pending.optString("runId", "").equals(run.optString("id", ""))) {
            return false;
        }
        JSONArray tasks = run.optJSONArray("tasks");
        if (tasks == null) {
            return false;
        }
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            if (task == null || !pending.optString("source", "")
                    .equals(task.optString("source", ""))) {
                continue;
            }
            JSONArray confirmations = task.optJSONArray("checkpoint_confirmations");
            if (confirmations == null) {
                continue;
            }
            for (int codeIndex = 0; codeIndex < confirmations.length(); codeIndex++) {
                if (proofMatches(pending, confirmations.optJSONObject(codeIndex), deviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    interface Guard {
        void check() throws Exception;
    }

    interface Exchange {
        ScanCoordinationClient.Response execute(ScanCoordinationClient.RequestSpec spec)
                throws Exception;
    }

    static final class UnconfirmedException extends IOException {
        final int httpStatus;
        final boolean capabilityClosed;

        UnconfirmedException(ScanCoordinationClient.Response response) {
            super("scan_complete_unconfirmed");
            httpStatus = response.status;
            // capabilityClosed marks a 409 reply whose error is scan_lease_stale, as distinct from
            // other unconfirmed outcomes.
            capabilityClosed = response.status == 409
                    && "scan_lease_stale".equals(response.payload.optString("error", ""));
        }
    }
}
