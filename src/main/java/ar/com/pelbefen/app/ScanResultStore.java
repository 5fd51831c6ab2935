package ar.com.pelbefen.app;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-device store of scan jobs and their case results under files/pelbefen-scan-v1. A job is
 * jobs/<jobId>.json. A result is results/<ref>.json, an envelope {ref, jobId, caseId, source,
 * createdAt, ownerKey, payload}; ref is jobId + "." + 13-digit createdAt + "-" + 8 hex, so a job's
 * results list by prefix in creation order. A result the page has acknowledged is renamed to
 * <ref>.consumed while its job still owes a native cloud commit, and deleted otherwise. Every
 * change holds the ScanResultStore.class lock, which other classes also take around their
 * read-modify-write of a job.
 */
final class ScanResultStore {
    private static final String MISSING = "No encontre el trabajo de actualizacion.";
    private static final String PENDING = ".json";
    private static final String CONSUMED = ".consumed";
    private static final long MAX_RESULT_BYTES = 8L * 1024L * 1024L;
    /** Results up to this size are returned inline by consume, within INLINE_TOTAL per call. */
    private static final long INLINE_BYTES = 256L * 1024L;
    private static final long INLINE_TOTAL = 1024L * 1024L;
    private static final int MAX_CHUNK_BYTES = 1024 * 1024;
    private static final ScanJobPresentationCache PRESENTATION =
            new ScanJobPresentationCache(16, 512 * 1024);

    private ScanResultStore() {}

    // ---- jobs ----

    static JSONObject createJob(Context context, JSONArray cases) throws Exception {
        JSONObject job = newJob(context, "auto-" + UUID.randomUUID(), cases);
        writeNew(context, job);
        return job;
    }

    static JSONObject createManualJob(Context context, JSONArray cases, JSONObject run,
            String deviceId) throws Exception {
        JSONObject job = newJob(context, "manual-" + UUID.randomUUID(), cases);
        ScanParticipationPolicy.writeNewJob(job, run, deviceId, value -> writeNew(context, value));
        return job;
    }

    static JSONObject createCoordinatedJob(Context context, JSONArray cases, JSONObject run,
            String deviceId) throws Exception {
        JSONObject job = newJob(context, "coord-" + UUID.randomUUID(), cases);
        ScanParticipationPolicy.writeNewJob(job, run, deviceId, value -> writeNew(context, value));
        return job;
    }

    /** A container for the results of one manual portal session; it has no cases to read. */
    static void createManualSessionJob(Context context, String jobId) throws Exception {
        JSONObject job = newJob(context, jobId, new JSONArray())
                .put("status", "completed")
                .put("manualSession", true);
        writeNew(context, job);
    }

    /** Reads take no lock: AtomicFile replaces the file whole, so a read sees one version. */
    static JSONObject readJob(Context context, String jobId) throws Exception {
        File file = jobFile(context, jobId);
        if (!file.isFile()) throw new IOException(MISSING);
        return new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
    }

    static JSONObject readJobIfExists(Context context, String jobId) throws Exception {
        return jobFile(context, jobId).isFile() ? readJob(context, jobId) : null;
    }

    /** The job with each case reduced to id and source, from a small cache. */
    static JSONObject readJobPresentation(Context context, String jobId) throws Exception {
        return PRESENTATION.read(jobFile(context, jobId), file -> new JSONObject(
                new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8)));
    }

    /** Rewrites an existing job; a deleted job is not brought back. */
    static synchronized void updateJob(Context context, JSONObject job) throws Exception {
        File file = jobFile(context, job.getString("jobId"));
        if (!file.isFile()) throw new IOException(MISSING);
        writeJob(context, job);
    }

    /** Removes the job, all of its results and its staged cloud upload. Never throws. */
    static synchronized void deleteJob(Context context, String jobId) {
        try {
            File file = jobFile(context, jobId);
            new AtomicFile(file).delete();
            PRESENTATION.invalidate(file);
            for (File result : results(context, jobId, true)) result.delete();
        } catch (Exception ignored) {
            // An invalid id names no stored job.
        }
        ScanCloudOutbox.clearBody(context, jobId);
    }

    /** A missing or unreadable job counts as canceled, since it cannot go on. */
    static boolean isCanceled(Context context, String jobId) {
        try {
            JSONObject job = readJobIfExists(context, jobId);
            return job == null || job.optBoolean("canceled", false);
        } catch (Exception unreadable) {
            return true;
        }
    }

    /** Flags the job canceled; a job not yet in a final status also takes status canceled. */
    static synchronized void cancelJob(Context context, String jobId) throws Exception {
        JSONObject job = readJobIfExists(context, jobId);
        if (job == null) return;
        job.put("canceled", true);
        if (!ScanCloudCommitWorker.terminalLocalJob(job)) job.put("status", "canceled");
        writeJob(context, job);
    }

    /**
     * A terminal job is marked for deletion once its results are consumed, and deleted right away
     * when nothing is pending and no cloud commit is owed.
     */
    static synchronized void deleteTerminalJobIfResultsConsumed(Context context, String jobId)
            throws Exception {
        JSONObject job = readJobIfExists(context, jobId);
        if (job == null || !ScanCloudCommitWorker.terminalLocalJob(job)) return;
        if (!job.optBoolean("deleteWhenConsumed", false)) {
            job.put("deleteWhenConsumed", true);
            writeJob(context, job);
        }
        deleteIfSettled(context, job);
    }

    /**
     * Restarts the job's progress for a restarted lease: counters, failures, checkpoints, sync
     * and cloud-commit state are cleared, and results already acknowledged are dropped.
     */
    static synchronized void resetCoordinationJob(Context context, String jobId) throws Exception {
        JSONObject job = readJob(context, jobId);
        List<String> cleared = new ArrayList<>();
        for (Iterator<String> keys = job.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("nativeCloud")) cleared.add(key);
        }
        cleared.addAll(Arrays.asList(ScanPartialCheckpoint.FIELD, "summary",
                "deleteWhenConsumed", ScanReaderSessionHandoff.FIELD));
        for (String key : cleared) job.remove(key);
        job.put("index", 0).put("succeeded", 0).put("failed", 0).put("skipped", 0)
                .put("failureDetails", new JSONArray())
                .put("coordinationSyncPending", false)
                .put("coordinationPendingSources", new JSONArray())
                .put("canceled", false)
                .put("status", "queued");
        writeJob(context, job);
        for (File result : results(context, jobId, true)) {
            if (result.getName().endsWith(CONSUMED)) result.delete();
        }
    }

    /** The newest job of the active owner for the run that has cases of the source. */
    static synchronized JSONObject findCoordinatedJob(Context context, String runId, String source)
            throws Exception {
        String owner = AutoScanManager.activeOwnerKeySnapshot(context);
        String wanted = ScanCoordinationPolicy.source(source == null ? "" : source);
        JSONObject found = null;
        for (JSONObject job : jobs(context)) {
            if (owner.isEmpty() || !owner.equals(job.optString("ownerKey"))
                    || runId == null || runId.isEmpty()
                    || !runId.equals(job.optString("coordinationRunId"))
                    || !hasSource(job, wanted)) continue;
            if (found == null || job.optLong("createdAt", 0L) > found.optLong("createdAt", 0L)) {
                found = job;
            }
        }
        return found;
    }

    /**
     * Deletes the owner's jobs created under this or an earlier epoch that hold no pending work
     * and no unconsumed result.
     */
    static synchronized void retireEmptyAccountSwitchJobs(Context context, String owner,
            long epoch, String fingerprint) throws Exception {
        for (JSONObject job : jobs(context)) {
            String jobId = job.optString("jobId", "");
            if (!owner.equals(job.optString("ownerKey"))
                    || !fingerprint.equals(job.optString("credentialFingerprint"))
                    || job.optLong("accountEpoch", epoch) > epoch
                    || AccountSwitchReadiness.pendingJob(job)
                    || !results(context, jobId, false).isEmpty()) continue;
            deleteJob(context, jobId);
        }
    }

    /**
     * Stores an archived result again under its content-derived job. A replay of the same result
     * finds its job and ref already present and changes nothing.
     */
    static synchronized void importAccountSwitchResult(Context context, JSONObject archived)
            throws Exception {
        String jobId = archived.getString("jobId");
        String owner = archived.getString("ownerKey");
        long createdAt = Math.max(0L, archived.optLong("createdAt", 0L));
        JSONObject payload = archived.getJSONObject("payload");
        String ref = jobId + "." + String.format(Locale.ROOT, "%013d", createdAt) + "-00000000";
        if (!jobFile(context, jobId).isFile()) {
            boolean ok = payload.optBoolean("ok", true);
            JSONObject job = new JSONObject()
                    .put("jobId", jobId)
                    .put("ownerKey", owner)
                    .put("credentialFingerprint", NativeLicenseGate.credentialFingerprint(context))
                    .put("cases", new JSONArray().put(new JSONObject()
                            .put("id", archived.optString("caseId", ""))
                            .put("source", archived.optString("source", ""))))
                    .put("index", 1).put("succeeded", ok ? 1 : 0).put("failed", ok ? 0 : 1)
                    .put("skipped", 0).put("failureDetails", new JSONArray())
                    .put("status", "completed").put("canceled", false)
                    .put("coordinationRunId", archived.optString("coordinationRunId", ""))
                    .put("silent", archived.optBoolean("silent", true))
                    .put("purpose", archived.optString("purpose", ""))
                    .put("accountSwitchRecovered", true)
                    .put("deleteWhenConsumed", true)
                    .put("createdAt", createdAt);
            writeJob(context, job);
        }
        if (resultFile(context, ref, PENDING).isFile()
                || resultFile(context, ref, CONSUMED).isFile()) return;
        writeResult(context, ref, jobId, archived.optString("caseId", ""),
                archived.optString("source", ""), createdAt, owner, payload);
    }

    // ---- results ----

    /** Stores one case result of a job owned by the active owner and returns its ref. */
    static String saveResult(Context context, String jobId, String caseId, String source,
            JSONObject detail) throws Exception {
        String owner = AutoScanManager.activeOwnerKeySnapshot(context);
        synchronized (ScanResultStore.class) {
            JSONObject job = readJob(context, jobId);
            if (owner.isEmpty() || !owner.equals(job.optString("ownerKey"))) {
                throw new IllegalStateException("scan_owner_mismatch");
            }
            return newResult(context, jobId, caseId, source, owner, detail);
        }
    }

    /**
     * Saves the result of the case at index and the advanced job together while the session
     * binding is current. A stored job already past index means the case was saved before. A
     * cancel stored meanwhile is kept on the job. Returns {job, ref}.
     */
    static JSONObject saveCompletedCase(Context context, JSONObject job, int index, String caseId,
            String source, JSONObject payload, String ownerKey, long accountEpoch)
            throws Exception {
        JSONObject[] saved = new JSONObject[1];
        Exception[] failure = new Exception[1];
        boolean bound = AutoScanManager.runIfSessionBindingCurrent(
                context, ownerKey, accountEpoch, false, () -> {
                    try {
                        synchronized (ScanResultStore.class) {
                            JSONObject stored = readJob(context, job.getString("jobId"));
                            if (!ownerKey.equals(stored.optString("ownerKey"))
                                    || !ownerKey.equals(job.optString("ownerKey"))) return false;
                            if (stored.optInt("index", 0) > index) {
                                throw new IOException("scan_case_already_saved");
                            }
                            if (stored.optBoolean("canceled", false)) job.put("canceled", true);
                            String ref = newResult(context, job.getString("jobId"), caseId,
                                    source, ownerKey, payload);
                            writeJob(context, job);
                            saved[0] = new JSONObject().put("job", job).put("ref", ref);
                        }
                        return true;
                    } catch (Exception error) {
                        failure[0] = error;
                        return false;
                    }
                });
        if (failure[0] != null) throw failure[0];
        if (!bound || saved[0] == null) throw new IllegalStateException("scan_owner_mismatch");
        return saved[0];
    }

    /**
     * Lists up to limit (1 to 50) unacknowledged results of the job, or of every job of the active
     * owner when jobId is empty, oldest first, optionally only the given refs. Results small
     * enough come with their payload, and with deleteAfterRead are acknowledged at once; larger
     * ones are marked chunked and are read with readChunk, then acknowledged.
     */
    static JSONObject consume(Context context, String jobId, JSONArray refs,
            boolean deleteAfterRead, int limit) throws Exception {
        String owner = AutoScanManager.activeOwnerKeySnapshot(context);
        if (owner.isEmpty()) throw new IllegalStateException("scan_owner_mismatch");
        synchronized (ScanResultStore.class) {
            Map<String, JSONObject> owned = new HashMap<>();
            if (!jobId.isEmpty() && jobFile(context, jobId).isFile()
                    && ownedJob(context, jobId, owner, owned) == null) {
                throw new IllegalStateException("scan_owner_mismatch");
            }
            Set<String> wanted = refs == null || refs.length() == 0 ? null : strings(refs);
            List<File> candidates = new ArrayList<>();
            for (File file : results(context, jobId, false)) {
                String ref = refOf(file);
                if ((wanted == null || wanted.contains(ref))
                        && ownedJob(context, jobIdOf(ref), owner, owned) != null) {
                    candidates.add(file);
                }
            }
            JSONArray list = new JSONArray();
            Set<String> touched = new HashSet<>();
            long inline = 0L;
            int count = Math.min(candidates.size(), Math.max(1, Math.min(50, limit)));
            for (int index = 0; index < count; index++) {
                File file = candidates.get(index);
                String ref = refOf(file);
                JSONObject item = new JSONObject().put("ref", ref).put("jobId", jobIdOf(ref))
                        .put("byteLength", file.length());
                if (file.length() > INLINE_BYTES || inline + file.length() > INLINE_TOTAL) {
                    list.put(item.put("chunked", true));
                    continue;
                }
                inline += file.length();
                JSONObject envelope = readEnvelope(file);
                list.put(item.put("chunked", false)
                        .put("caseId", envelope.optString("caseId", ""))
                        .put("source", envelope.optString("source", ""))
                        .put("createdAt", envelope.optLong("createdAt", 0L))
                        .put("payload", envelope.getJSONObject("payload")));
                if (deleteAfterRead) {
                    consumeResult(context, owned.get(jobIdOf(ref)), file);
                    touched.add(jobIdOf(ref));
                }
            }
            int remaining = candidates.size();
            for (String id : touched) {
                remaining -= countFor(list, id);
                deleteIfSettled(context, readJobIfExists(context, id));
            }
            return new JSONObject().put("jobId", jobId).put("results", list)
                    .put("remaining", remaining).put("hasMore", candidates.size() > count);
        }
    }

    /** Acknowledges the given refs of the active owner's jobs. Unknown refs are skipped. */
    static JSONObject acknowledge(Context context, JSONArray refs) throws Exception {
        String owner = AutoScanManager.activeOwnerKeySnapshot(context);
        if (owner.isEmpty()) throw new IllegalStateException("scan_owner_mismatch");
        synchronized (ScanResultStore.class) {
            Map<String, JSONObject> owned = new HashMap<>();
            Set<String> touched = new HashSet<>();
            JSONArray acknowledged = new JSONArray();
            for (String ref : strings(refs)) {
                if (!validRef(ref)) continue;
                File file = resultFile(context, ref, PENDING);
                JSONObject job = ownedJob(context, jobIdOf(ref), owner, owned);
                if (job == null || !file.isFile()) continue;
                consumeResult(context, job, file);
                touched.add(jobIdOf(ref));
                acknowledged.put(ref);
            }
            for (String id : touched) deleteIfSettled(context, readJobIfExists(context, id));
            return new JSONObject().put("acknowledged", acknowledged.length())
                    .put("refs", acknowledged);
        }
    }

    /**
     * Reads up to maxBytes (at most 1 MiB) of an unacknowledged result envelope from offset, as
     * Base64; complete once the end is reached.
     */
    static JSONObject readChunk(Context context, String ref, int offset, int maxBytes)
            throws Exception {
        String owner = AutoScanManager.activeOwnerKeySnapshot(context);
        if (maxBytes <= 0) throw new IllegalArgumentException("maxBytes debe ser positivo.");
        synchronized (ScanResultStore.class) {
            if (!validRef(ref)) throw new IOException("No encontre el resultado pendiente.");
            File file = resultFile(context, ref, PENDING);
            if (owner.isEmpty() || ownedJob(context, jobIdOf(ref), owner, new HashMap<>()) == null
                    || !file.isFile()) {
                throw new IOException("No encontre el resultado pendiente.");
            }
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                long total = input.length();
                if (offset < 0 || offset > total) {
                    throw new IllegalArgumentException("Offset fuera del resultado.");
                }
                byte[] bytes = new byte[(int) Math.min(Math.min(maxBytes, MAX_CHUNK_BYTES),
                        total - offset)];
                input.seek(offset);
                input.readFully(bytes);
                long next = offset + bytes.length;
                return new JSONObject().put("ref", ref).put("offset", offset)
                        .put("nextOffset", next).put("totalBytes", total)
                        .put("complete", next == total)
                        .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            }
        }
    }

    // ---- native cloud commit ----

    static boolean usesNativeCloudCommit(Context context, String jobId) {
        try {
            return ScanCloudCommitRecovery.nativeCommit(readJobIfExists(context, jobId));
        } catch (Exception unreadable) {
            return false;
        }
    }

    /** Ids of the active owner's jobs that owe a commit and are queued for one. */
    static synchronized JSONArray pendingCoordinatedJobIds(Context context) {
        JSONArray ids = new JSONArray();
        for (JSONObject job : ownerJobs(context)) {
            if (ScanCloudCommitRecovery.retain(job) && ScanCloudCommitRecovery.queued(job)) {
                ids.put(job.optString("jobId"));
            }
        }
        return ids;
    }

    /** The commit state of the active owner's native-commit jobs. Never throws. */
    static JSONObject cloudCommitState(Context context) {
        JSONObject state = new JSONObject();
        try {
            AutoScanManager.SessionBinding binding =
                    AutoScanManager.activeSessionBindingSnapshot(context, false);
            JSONArray list = new JSONArray();
            synchronized (ScanResultStore.class) {
                for (JSONObject job : ownerJobs(context)) {
                    if (ScanCloudCommitRecovery.nativeCommit(job)) {
                        list.put(ScanCloudCommitRecovery.publicJob(job));
                    }
                }
            }
            state.put("ownerBinding", binding == null ? "" : binding.ownerKey)
                    .put("accountEpoch", binding == null ? -1L : binding.accountEpoch)
                    .put("jobs", list);
        } catch (Exception ignored) {
            // An unreadable store reports no jobs.
        }
        return state;
    }

    /**
     * Runs the recovery schedule over the binding's jobs. A job written by someone else since it
     * was read here is left for the next pass.
     */
    static JSONObject reconcileCloudRecovery(Context context,
            AutoScanManager.SessionBinding binding, String fingerprint, boolean manualSync,
            boolean startAllowed, boolean wifi) throws Exception {
        JSONArray list = new JSONArray();
        Map<String, Long> versions = new HashMap<>();
        synchronized (ScanResultStore.class) {
            for (JSONObject job : jobs(context)) {
                if (!binding.ownerKey.equals(job.optString("ownerKey"))
                        || !fingerprint.equals(job.optString("credentialFingerprint"))) continue;
                list.put(job);
                versions.put(job.optString("jobId"), job.optLong("updatedAt", 0L));
            }
        }
        return ScanCloudRecoveryDispatch.reconcile(list, System.currentTimeMillis(), manualSync,
                startAllowed, new ScanCloudRecoveryDispatch.Port() {
                    @Override public void check() throws Exception {
                        if (!AutoScanManager.sessionBindingMatchesSnapshot(context,
                                binding.ownerKey, binding.accountEpoch, false)
                                || !fingerprint.equals(
                                        NativeLicenseGate.credentialFingerprint(context))) {
                            throw new IOException("scan_owner_mismatch");
                        }
                    }

                    @Override public boolean originals(JSONObject job) {
                        return hasRecoveryCoverage(context, job);
                    }

                    @Override public boolean available(JSONObject job) {
                        return wifi || !ScanParticipationPolicy.requiresWifi(context, job);
                    }

                    @Override public void save(JSONObject job) throws Exception {
                        synchronized (ScanResultStore.class) {
                            JSONObject stored = readJobIfExists(context, job.getString("jobId"));
                            Long seen = versions.get(job.getString("jobId"));
                            if (stored == null || seen == null
                                    || !binding.ownerKey.equals(stored.optString("ownerKey"))
                                    || stored.optLong("updatedAt", 0L) != seen) return;
                            writeJob(context, job);
                        }
                    }
                });
    }

    /** A manual retry; the job must still be recoverable at the revision the caller saw. */
    static void requestCloudRecovery(Context context, String jobId, String runId, long revision)
            throws Exception {
        String owner = AutoScanManager.activeOwnerKeySnapshot(context);
        synchronized (ScanResultStore.class) {
            JSONObject job = readJob(context, jobId);
            if (owner.isEmpty() || !owner.equals(job.optString("ownerKey"))) {
                throw new IOException("scan_owner_mismatch");
            }
            if (ScanCloudCommitRecovery.request(job, runId, revision,
                    System.currentTimeMillis())) {
                writeJob(context, job);
            }
        }
    }

    static synchronized void failNativeCloudCommit(Context context, String jobId, String error)
            throws Exception {
        JSONObject job = readJob(context, jobId);
        ScanCloudCommitRecovery.failed(job, error, System.currentTimeMillis());
        writeJob(context, job);
    }

    /** Records confirmed sources; once the whole job is saved its settled results are released. */
    static synchronized void markNativeCloudCommitted(Context context, String jobId,
            JSONArray sources) throws Exception {
        JSONObject job = readJob(context, jobId);
        boolean complete = ScanCloudCommitRecovery.confirmedSources(job, sources,
                System.currentTimeMillis());
        writeJob(context, job);
        if (complete) released(context, job);
    }

    static synchronized void markNativeCloudDataSaved(Context context, String jobId)
            throws Exception {
        JSONObject job = readJob(context, jobId);
        ScanCloudCommitRecovery.saved(job, false, System.currentTimeMillis());
        writeJob(context, job);
        released(context, job);
    }

    /** Marks the job's checkpoint for the item's source prepared, if it is still that checkpoint. */
    static synchronized void checkpointPrepared(Context context, String jobId, JSONObject item)
            throws Exception {
        JSONObject job = readJob(context, jobId);
        JSONObject checkpoints = job.optJSONObject(ScanPartialCheckpoint.FIELD);
        JSONObject checkpoint = checkpoints == null ? null
                : checkpoints.optJSONObject(item.getString("source"));
        if (checkpoint == null || !checkpoint.optString("checkpointId")
                .equals(item.getString("checkpointId"))) return;
        checkpoint.put("prepared", true);
        writeJob(context, job);
    }

    /**
     * The stored envelopes of the cases in the job's read prefix, acknowledged or not, the newest
     * per case, in case order.
     */
    static synchronized JSONArray coordinatedEnvelopes(Context context, String jobId)
            throws Exception {
        JSONObject job = readJob(context, jobId);
        JSONArray cases = job.optJSONArray("cases");
        int prefix = cases == null ? 0 : Math.max(0, Math.min(cases.length(), job.optInt("index", 0)));
        Map<String, JSONObject> newest = new HashMap<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < prefix; index++) {
            ids.add(cases.getJSONObject(index).optString("id", ""));
        }
        for (File file : results(context, jobId, true)) {
            JSONObject envelope = readEnvelope(file);
            if (ids.contains(envelope.optString("caseId", ""))) {
                newest.put(envelope.getString("caseId"), envelope);
            }
        }
        JSONArray envelopes = new JSONArray();
        for (int index = 0; index < prefix; index++) {
            JSONObject envelope = newest.remove(cases.getJSONObject(index).optString("id", ""));
            if (envelope != null) envelopes.put(envelope);
        }
        return envelopes;
    }

    /**
     * Whether every case read so far (up to a sealed checkpoint's prefix) has a stored result or
     * a recorded failure, so the job could be rebuilt from local data.
     */
    static synchronized boolean hasRecoveryCoverage(Context context, JSONObject job) {
        try {
            Set<String> written = new HashSet<>();
            for (File file : results(context, job.getString("jobId"), true)) {
                written.add(readEnvelope(file).optString("caseId", ""));
            }
            written.remove("");
            return ScanCloudCommitRecovery.hasCoverage(ScanPartialCheckpoint.commitJob(job), written);
        } catch (Exception unavailable) {
            return false;
        }
    }

    // ---- storage ----

    private static JSONObject newJob(Context context, String jobId, JSONArray cases)
            throws Exception {
        AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(context, false);
        if (binding == null || binding.ownerKey.isEmpty()) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        long now = System.currentTimeMillis();
        return new JSONObject()
                .put("jobId", jobId)
                .put("ownerKey", binding.ownerKey)
                .put("accountEpoch", binding.accountEpoch)
                .put("credentialFingerprint", NativeLicenseGate.credentialFingerprint(context))
                .put("cases", cases == null ? new JSONArray() : new JSONArray(cases.toString()))
                .put("index", 0).put("succeeded", 0).put("failed", 0).put("skipped", 0)
                .put("failureDetails", new JSONArray())
                .put("status", "queued")
                .put("canceled", false)
                .put("createdAt", now);
    }

    private static synchronized void writeNew(Context context, JSONObject job) throws IOException {
        try {
            if (jobFile(context, job.getString("jobId")).isFile()) {
                throw new IOException("scan_job_exists");
            }
            writeJob(context, job);
        } catch (JSONException invalid) {
            throw new IOException("scan_job_invalid", invalid);
        }
    }

    private static void writeJob(Context context, JSONObject job) throws IOException,
            JSONException {
        File file = jobFile(context, job.getString("jobId"));
        job.put("updatedAt", System.currentTimeMillis());
        write(file, job.toString().getBytes(StandardCharsets.UTF_8));
        PRESENTATION.written(file, job);
    }

    private static String newResult(Context context, String jobId, String caseId, String source,
            String owner, JSONObject payload) throws Exception {
        long createdAt = System.currentTimeMillis();
        String ref = jobId + "." + String.format(Locale.ROOT, "%013d", createdAt) + "-"
                + UUID.randomUUID().toString().substring(0, 8);
        writeResult(context, ref, jobId, caseId, source, createdAt, owner, payload);
        return ref;
    }

    private static void writeResult(Context context, String ref, String jobId, String caseId,
            String source, long createdAt, String owner, JSONObject payload) throws Exception {
        byte[] bytes = new JSONObject()
                .put("ref", ref)
                .put("jobId", jobId)
                .put("caseId", caseId == null ? "" : caseId)
                .put("source", source == null ? "" : source)
                .put("createdAt", createdAt)
                .put("ownerKey", owner)
                .put("payload", payload == null ? new JSONObject() : payload)
                .toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_RESULT_BYTES) throw new IOException("scan_result_too_large");
        write(resultFile(context, ref, PENDING), bytes);
    }

    /** Deletes the result, or keeps it as consumed while the job still owes a cloud commit. */
    private static void consumeResult(Context context, JSONObject job, File file)
            throws IOException {
        if (ScanCloudCommitRecovery.retain(job)) {
            File consumed = resultFile(context, refOf(file), CONSUMED);
            if (!file.renameTo(consumed)) throw new IOException("scan_result_storage");
        } else if (!file.delete() && file.exists()) {
            throw new IOException("scan_result_storage");
        }
    }

    /** Drops acknowledged results once the job owes no commit, then deletes it if settled. */
    private static void released(Context context, JSONObject job) throws Exception {
        if (ScanCloudCommitRecovery.retain(job)) return;
        for (File result : results(context, job.getString("jobId"), true)) {
            if (result.getName().endsWith(CONSUMED)) result.delete();
        }
        deleteIfSettled(context, job);
    }

    private static void deleteIfSettled(Context context, JSONObject job) throws Exception {
        if (job == null || !job.optBoolean("deleteWhenConsumed", false)
                || !ScanCloudCommitWorker.terminalLocalJob(job)
                || ScanCloudCommitRecovery.retain(job)) return;
        String jobId = job.getString("jobId");
        if (results(context, jobId, false).isEmpty()) deleteJob(context, jobId);
    }

    /** The job when it belongs to owner, else null; lookups are remembered in owned. */
    private static JSONObject ownedJob(Context context, String jobId, String owner,
            Map<String, JSONObject> owned) throws Exception {
        if (!owned.containsKey(jobId)) {
            JSONObject job = readJobIfExists(context, jobId);
            owned.put(jobId, job != null && owner.equals(job.optString("ownerKey")) ? job : null);
        }
        return owned.get(jobId);
    }

    private static List<JSONObject> ownerJobs(Context context) {
        List<JSONObject> owned = new ArrayList<>();
        String owner = AutoScanManager.activeOwnerKeySnapshot(context);
        String fingerprint = NativeLicenseGate.credentialFingerprint(context);
        if (owner.isEmpty()) return owned;
        for (JSONObject job : jobs(context)) {
            if (owner.equals(job.optString("ownerKey"))
                    && fingerprint.equals(job.optString("credentialFingerprint"))) owned.add(job);
        }
        return owned;
    }

    /** Every readable job, oldest first; unreadable files are skipped. */
    private static List<JSONObject> jobs(Context context) {
        List<JSONObject> jobs = new ArrayList<>();
        File[] files = new File(root(context), "jobs").listFiles(
                (directory, name) -> name.endsWith(PENDING));
        if (files == null) return jobs;
        for (File file : files) {
            try {
                jobs.add(readJob(context, file.getName().substring(
                        0, file.getName().length() - PENDING.length())));
            } catch (Exception unreadable) {
                // A damaged job file is left for deleteJob.
            }
        }
        jobs.sort((left, right) -> Long.compare(
                left.optLong("createdAt", 0L), right.optLong("createdAt", 0L)));
        return jobs;
    }

    /**
     * The job's result files (every owner's when jobId is empty), in creation order; consumed
     * ones only when asked.
     */
    private static List<File> results(Context context, String jobId, boolean withConsumed) {
        String prefix = jobId == null || jobId.isEmpty() ? "" : jobId + ".";
        File[] files = new File(root(context), "results").listFiles((directory, name) ->
                name.startsWith(prefix) && validRef(refOf(name))
                        && (name.endsWith(PENDING) || withConsumed && name.endsWith(CONSUMED)));
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort((left, right) -> {
            String a = refOf(left);
            String b = refOf(right);
            int byTime = a.substring(a.indexOf('.')).compareTo(b.substring(b.indexOf('.')));
            return byTime != 0 ? byTime : a.compareTo(b);
        });
        return list;
    }

    private static JSONObject readEnvelope(File file) throws Exception {
        return new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
    }

    private static boolean hasSource(JSONObject job, String source) {
        JSONArray cases = job.optJSONArray("cases");
        for (int index = 0; cases != null && index < cases.length(); index++) {
            JSONObject item = cases.optJSONObject(index);
            if (item != null && source.equals(
                    ScanCoordinationPolicy.source(item.optString("source", "")))) return true;
        }
        return source.isEmpty();
    }

    /** Inline results of the job in this answer; with deleteAfterRead they were consumed. */
    private static int countFor(JSONArray list, String jobId) {
        int count = 0;
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (!item.optBoolean("chunked", true) && jobId.equals(item.optString("jobId"))) count++;
        }
        return count;
    }

    private static Set<String> strings(JSONArray values) {
        Set<String> set = new HashSet<>();
        for (int index = 0; values != null && index < values.length(); index++) {
            set.add(values.optString(index, ""));
        }
        return set;
    }

    private static File root(Context context) {
        return new File(context.getFilesDir(), "pelbefen-scan-v1");
    }

    /** Job ids are at most 96 of [A-Za-z0-9_-], so they never hold a dot or a separator. */
    private static File jobFile(Context context, String jobId) throws IOException {
        if (jobId == null || !jobId.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("scan_job_invalid");
        }
        return new File(new File(root(context), "jobs"), jobId + PENDING);
    }

    private static File resultFile(Context context, String ref, String suffix) throws IOException {
        if (!validRef(ref)) throw new IOException("scan_result_invalid");
        return new File(new File(root(context), "results"), ref + suffix);
    }

    private static boolean validRef(String ref) {
        return ref != null && ref.matches("[A-Za-z0-9_-]{1,96}\\.[0-9]{13}-[0-9a-f]{8}");
    }

    private static String refOf(File file) {
        return refOf(file.getName());
    }

    private static String refOf(String name) {
        return name.endsWith(PENDING) ? name.substring(0, name.length() - PENDING.length())
                : name.endsWith(CONSUMED) ? name.substring(0, name.length() - CONSUMED.length())
                : name;
    }

    private static String jobIdOf(String ref) {
        return ref.substring(0, ref.indexOf('.'));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("scan_store_unavailable");
        }
        AtomicFile target = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = target.startWrite();
            stream.write(bytes);
            target.finishWrite(stream);
        } catch (IOException failure) {
            if (stream != null) target.failWrite(stream);
            throw failure;
        }
    }
}
