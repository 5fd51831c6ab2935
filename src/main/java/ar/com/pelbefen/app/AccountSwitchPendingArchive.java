/*
 * Before an account switch, this code saves the departing owner's pending scan, upload and export
 * state, and it can later reimport archived results for that owner. The Context-based capture
 * gathers secure-store values and shared preferences into metadata and decides whether
 * coordination work is still pending. It then passes the source folders to the File-based capture,
 * which copies and hashes files under a no-backup root, writes a manifest and appends its id to a
 * per-owner index. A retirement marker written afterwards is what retirementState and retired
 * check. restore walks the index, verifies each archived result by length and SHA-256, hands
 * rebuilt envelopes to an Importer, then marks manifests imported in a completion ledger. Every
 * key written through Store is PREFIX followed by a SHA-256 hex digest, and a Guard is checked
 * between steps so that a changed identity aborts the work.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountSwitchPendingArchive {
    /**
     * Every key written through Store starts with this prefix, which is how privateKey recognises
     * them.
     */
    private static final String PREFIX = "switch-pend-v1-";

    private AccountSwitchPendingArchive() {
    }

    /** Returns whether a secure-store key belongs to the account-switch archive. */
    static boolean privateKey(String key) {
        // A null key returns false instead of throwing.
        return key != null && key.startsWith(PREFIX);
    }

    /** Derives the secure-store key for one archive manifest. */
    private static String manifestKey(String ownerDigest, String archiveId) throws Exception {
        // Hashing "ownerDigest/archiveId" keeps the raw archive id out of the key, and each
        // archive gets its own key.
        return PREFIX + digest((ownerDigest + "/" + archiveId).getBytes(StandardCharsets.UTF_8));
    }

    /** Adapts SecureStorePlugin to the Store interface. */
    private static Store secureStore(Context app) {
        // Each call forwards to SecureStorePlugin with the context given here.
        return new Store() {
            @Override
            public String read(String key) throws Exception {
                return SecureStorePlugin.readValue(app, key);
            }

            @Override
            public void write(String key, String value) throws Exception {
                SecureStorePlugin.writeValue(app, key, value);
            }
        };
    }

    /**
     * Copies the manual, Auto, upload and export recovery state into a no-backup archive and records a
     * retirement marker for the switch request.
     */
    static void capture(Context context, String owner, long epoch, String switchRequestId, String fingerprint,
                        JSONObject autoMetadata, Guard guard) throws Exception {
        JSONObject metadata = new JSONObject().put("auto", autoMetadata);
        JSONObject secure = new JSONObject();
        String[] secureKeys = {"pelbefen-native-scan-commit-outbox-v1", "pelbefen-scan-controls-v1",
                "pelbefen-manual-activity-v1", "scan_manual_priority_v1",
                "scan_manual_preparation_v2",
                "pelbefen-scan-coordination-identity-v1"};
        // Values are stored raw; org.json put with a null value leaves the key absent.
        for (String key : secureKeys) secure.put(key, SecureStorePlugin.readValue(context, key));
        metadata.put("secure", secure);
        JSONObject prefs = new JSONObject();
        String[] preferences = {"pelbefen_manual_scan_v1", "pelbefen_shared_presentation_v1",
                "pelbefen_background_pdf_usage_v1", "pelbefen_document_export_receipts_v1"};
        for (String name : preferences) {
            // getAll gives a snapshot of each preference file, so later changes are not reflected
            // in the metadata.
            prefs.put(name, new JSONObject(context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll()));
        }
        metadata.put("preferences", prefs);
        boolean coordinationPending = false;
        // The coordination identity key is archived above but is left out of this readiness scan.
        for (String key : new String[]{"pelbefen-native-scan-commit-outbox-v1", "pelbefen-scan-controls-v1",
                "pelbefen-manual-activity-v1", "scan_manual_priority_v1",
                "scan_manual_preparation_v2"})
            try {
                // pendingMetadata returns true for keys it does not know, and a parse failure
                // lands in the catch below.
                coordinationPending |= AccountSwitchReadiness.pendingMetadata(secure.optString(key), key,
                        System.currentTimeMillis());
            } catch (Exception invalid) {
                coordinationPending = true; // Fail closed; the raw value is kept in the metadata.
            }
        // A failure to query the presentation manager is also counted as pending.
        try { coordinationPending |= ScanPresentationManager.accountSwitchPending(context); } catch (Exception ignored) { coordinationPending = true; }
        // The inner capture reads this flag to decide whether an archive with no files is still
        // worth publishing.
        metadata.put("pending", coordinationPending);
        // Insertion order fixes the copy order, and each key becomes an archive subfolder name
        // that must pass child's name pattern.
        Map<String, File> folders = new LinkedHashMap<>();
        File scanRoot = new File(context.getFilesDir(), "pelbefen-scan-v1");
        folders.put("results", new File(scanRoot, "results"));
        folders.put("jobs", new File(scanRoot, "jobs"));
        folders.put("uploads", new File(context.getNoBackupFilesDir(), "pelbefen-scan-cloud-outbox-v1"));
        folders.put("exports", new File(context.getFilesDir(), "pelbefen-export-jobs"));
        // An artifact group with the same name as a group above replaces that folder.
        folders.putAll(DocumentExportJobs.accountSwitchPendingArtifacts(context));
        // The returned archive id is not needed here; an empty result still leads to the marker
        // below.
        capture(root(context), secureStore(context), owner, epoch, metadata, folders, guard);
        // Checking here keeps the marker from being written when the identity changed during the
        // copy.
        guard.check();
        // The marker is written with captured=true even when nothing was pending and no archive
        // was published.
        writeVerified(secureStore(context), retirementKey(owner, epoch, switchRequestId), new JSONObject()
                .put("owner", owner)
                .put("epoch", epoch)
                .put("requestId", switchRequestId)
                .put("fingerprint", fingerprint)
                .put("captured", true));
        guard.check();
    }

    /**
     * Reports whether the superseded owner's pending state was archived, checking the account-switch
     * credential before and after reading the retirement marker.
     */
    static JSONObject retirementState(Context context, JSONObject superseded, ExportCredentialWitness.Value credential)
            throws Exception {
        // The application context is used for every store access in this method.
        Context app = context.getApplicationContext();
        String owner = superseded.optString("ownerBinding", "");
        String requestId = superseded.optString("requestId", "");
        long epoch = superseded.optLong("accountEpoch", -1);
        // A missing owner, a negative epoch, or a request id outside the 1 to 120 allowed
        // characters is rejected before any store access.
        if (owner.isEmpty() || epoch < 0 || !requestId.matches("[A-Za-z0-9._:-]{1,120}")) {
            throw new SecurityException("scan_owner_mismatch");
        }
        // The credential check, the marker read and both session snapshots run while holding the
        // AutoScanManager class monitor.
        synchronized (AutoScanManager.class) {
            AutoScanManager.requireAccountSwitchCredential(app, owner, credential);
            JSONObject marker = json(SecureStorePlugin.readValue(app, retirementKey(owner, epoch, requestId)));
            boolean retired = retired(marker, owner, epoch, requestId, credential.fingerprint(),
                    AutoScanManager.activeSessionEpochSnapshot(app),
                    AutoScanManager.sessionTransitionActiveSnapshot(app));
            // This second check makes a credential change during the read throw instead of
            // reporting a stale result.
            AutoScanManager.requireAccountSwitchCredential(app, owner, credential);
            return new JSONObject().put("ownerBinding", owner).put("accountEpoch", epoch)
                    .put("requestId", requestId).put("pendingArchived", retired);
        }
    }

    /** Fails closed unless the captured transition is no longer current and its marker remains exact. */
    static boolean retired(JSONObject marker, String owner, long epoch, String requestId, String fingerprint,
                           long activeEpoch, boolean sessionTransitionActive) {
        // Every condition must hold. For example, with a marker for owner A, epoch 4, the same
        // request id and fingerprint, active epoch 5 and no transition, the result is true; with
        // active epoch 4, or with the transition flag set, it is false.
        return marker != null && marker.optBoolean("captured", false)
                && !sessionTransitionActive && epoch >= 0 && activeEpoch >= 0 && activeEpoch != epoch
                && owner != null && !owner.isEmpty() && owner.equals(marker.optString("owner"))
                && epoch == marker.optLong("epoch", -1) && requestId != null && !requestId.isEmpty()
                && requestId.equals(marker.optString("requestId"))
                && fingerprint != null && !fingerprint.isEmpty()
                && fingerprint.equals(marker.optString("fingerprint"));
    }

    private static String retirementKey(String owner, long epoch, String requestId) throws Exception {
        // The marker key hashes "retirement/owner/epoch/requestId", so each switch request has its
        // own marker.
        return PREFIX + digest(("retirement/" + owner + "/" + epoch + "/" + requestId)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reimports archived results from earlier epochs for the active owner, while the session binding
     * and export credential stay current.
     */
    static void restoreResults(Context context, String owner, long epoch) throws Exception {
        // Restoring is allowed only when the live binding matches both the owner and the epoch
        // passed in.
        AutoScanManager.SessionBinding active = AutoScanManager.activeSessionBindingSnapshot(context, false);
        if (active == null || !owner.equals(active.ownerKey) || epoch != active.accountEpoch)
            throw new SecurityException("scan_owner_mismatch");
        // The credential is captured once here, and every guard call compares the current
        // credential against it.
        ExportCredentialWitness.Value credential = SecureStorePlugin.captureExportCredential(context);
        Guard guard = () -> {
            AutoScanManager.requireAccountSwitchCredential(context, owner, credential);
            if (!AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false))
                throw new SecurityException("scan_owner_mismatch");
        };
        restore(root(context), secureStore(context), owner, epoch, guard, archived -> {
            Exception[] failure = new Exception[1];
            // The callback returns a boolean, so an exception is kept in failure[0] and rethrown
            // after the call returns.
            boolean current = AutoScanManager.runIfSessionBindingCurrent(context, owner, epoch, false, () -> {
                try {
                    // Locks are taken in this order: the ScanResultStore class monitor first, then
                    // the store lock, with the guard rechecked inside both.
                    synchronized (ScanResultStore.class) {
                        SecureStorePlugin.withStoreLock(() -> {
                            guard.check();
                            ScanResultStore.importAccountSwitchResult(context, archived);
                            return true;
                        });
                    }
                    return true;
                } catch (Exception error) {
                    failure[0] = error;
                    return false;
                }
            });
            // A real import error is rethrown before the binding result, so it is not reported as
            // an owner mismatch.
            if (failure[0] != null) throw failure[0];
            if (!current) throw new SecurityException("scan_owner_mismatch");
        });
        guard.check();
    }

    /** Selects the non-backed-up root for account-switch archives. */
    private static File root(Context context) {
        // Archives live in the no-backup directory.
        return new File(context.getNoBackupFilesDir(), "pelbefen-account-switch-pending-v1");
    }

    /**
     * Copies and hashes the source files into a new archive, then publishes its manifest by writing the
     * owner index last. Returns the archive id, or an empty string when nothing was pending.
     */
    static String capture(File root, Store secure, String owner, long epoch, JSONObject metadata,
                          Map<String, File> sources, Guard guard) throws Exception {
        // This repeats the owner and epoch preconditions because the method can be called with any
        // Store and root.
        if (owner == null || owner.isEmpty() || epoch < 0) throw new SecurityException("scan_owner_mismatch");
        guard.check();
        String ownerDigest = digest(owner.getBytes(StandardCharsets.UTF_8));
        // An id such as "7-<uuid>" starts with the epoch, and its characters pass child's name
        // pattern.
        String archiveId = epoch + "-" + UUID.randomUUID();
        File archive = child(child(root, ownerDigest), archiveId);
        JSONArray files = new JSONArray();
        for (Map.Entry<String, File> entry : sources.entrySet()) {
            guard.check();
            File source = entry.getValue();
            // Sources that do not exist are skipped.
            if (!source.exists()) continue;
            // A single-file source is copied alone, and its parent becomes the folder that
            // containment is checked against.
            File sourceFolder = source.isFile() ? source.getParentFile() : source;
            File[] children = source.isFile() ? new File[]{source} : source.listFiles();
            // listFiles returns null when the directory cannot be read, and this aborts the
            // capture.
            if (children == null) throw new IOException("No pude leer los pendientes de esta cuenta.");
            for (File child : children) {
                guard.check();
                // A subdirectory or a link that resolves outside the folder aborts the whole
                // capture instead of being skipped.
                if (!child.isFile() || !sourceFolder.getCanonicalFile().equals(child.getCanonicalFile().getParentFile()))
                    throw new IOException("Los pendientes locales no tienen una ruta valida.");
                // child enforces the name pattern, so a file name containing a space also aborts
                // the capture.
                File target = child(child(archive, entry.getKey()), child.getName());
                copy(child, target, guard);
                // Size and hash are taken from the copy, which copy has already checked against
                // the source.
                files.put(new JSONObject().put("group", entry.getKey()).put("name", child.getName())
                        .put("bytes", target.length()).put("sha256", digest(target)));
            }
        }
        guard.check();
        // A missing flag defaults to pending, so metadata of unknown state is still archived.
        boolean hasRecoverableMetadata = metadata.optBoolean("pending", true);
        // An empty string means no manifest or index entry was written; any files already copied
        // stay on disk.
        if (files.length() == 0 && !hasRecoverableMetadata) return "";
        JSONObject manifest = new JSONObject().put("owner", owner).put("epoch", epoch).put("id", archiveId)
                .put("files", files).put("metadata", metadata).put("imported", false);
        String key = manifestKey(ownerDigest, archiveId);
        writeVerified(secure, key, manifest); // Not reachable until the index below names it.
        // A missing index reads as an empty object, and a new archives array is started.
        JSONObject index = json(secure.read(PREFIX + ownerDigest));
        JSONArray manifests = index.optJSONArray("archives");
        if (manifests == null) manifests = new JSONArray();
        manifests.put(archiveId);
        guard.check();
        // Writing the index is the publishing step, because restore finds manifests only through
        // it.
        writeVerified(secure, PREFIX + ownerDigest, new JSONObject().put("owner", owner).put("archives", manifests));
        guard.check();
        return archiveId;
    }

    /**
     * Imports the results of each archive from an epoch before the current one once, marking the manifest
     * imported and recording it in the owner's completion ledger.
     */
    static void restore(File root, Store secure, String owner, long currentEpoch, Guard guard, Importer importer) throws Exception {
        if (owner == null || owner.isEmpty()) throw new SecurityException("scan_owner_mismatch");
        guard.check();
        String ownerDigest = digest(owner.getBytes(StandardCharsets.UTF_8));
        JSONObject index = json(secure.read(PREFIX + ownerDigest));
        // With no index for this owner there is nothing to restore.
        if (index.length() == 0) return;
        if (!owner.equals(index.optString("owner"))) throw new SecurityException("scan_owner_mismatch");
        JSONArray manifests = index.getJSONArray("archives");
        // The completion ledger key is derived from "completed/owner", separate from the index
        // key.
        String completedKey = PREFIX + digest(("completed/" + owner).getBytes(StandardCharsets.UTF_8));
        JSONObject completed = completedImports(secure, completedKey, owner);
        JSONObject completedIds = completed.getJSONObject("ids");
        boolean completedChanged = false;
        for (int i = 0; i < manifests.length(); i++) {
            guard.check();
            String archiveId = manifests.getString(i);
            String key = manifestKey(ownerDigest, archiveId);
            // Archives already in the ledger are skipped without reading their manifests.
            if (Boolean.TRUE.equals(completedIds.opt(archiveId))) continue;
            JSONObject manifest = json(secure.read(key));
            // A missing manifest reads as an empty object and fails this check, which aborts the
            // restore.
            if (!owner.equals(manifest.optString("owner")) || !archiveId.equals(manifest.optString("id")))
                throw new SecurityException("scan_owner_mismatch");
            // An imported manifest that the ledger lacks is added to the ledger without importing
            // again.
            if (manifest.optBoolean("imported", false)) {
                completedIds.put(archiveId, true);
                completedChanged = true;
                continue;
            }
            long epoch = manifest.getLong("epoch");
            // With a current epoch of 5, an archive from epoch 5 is skipped and one from epoch 4
            // is restored; skipped archives stay out of the ledger and are considered again on the
            // next call.
            if (epoch >= currentEpoch) continue; // Work from the current epoch is not restored.
            File archive = child(child(root, ownerDigest), archiveId);
            JSONArray files = manifest.getJSONArray("files");
            for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
                guard.check();
                JSONObject entry = files.getJSONObject(fileIndex);
                String group = entry.getString("group");
                // Only .json files in the results group are imported; other groups are left in the
                // archive.
                if (!"results".equals(group) || !entry.getString("name").endsWith(".json")) continue;
                File resultFile = child(child(archive, "results"), entry.getString("name"));
                // A length or hash mismatch aborts the whole restore, and this archive is left
                // unmarked.
                if (resultFile.length() != entry.getLong("bytes") || !digest(resultFile).equals(entry.getString("sha256")))
                    throw new IOException("No pude verificar el resultado local conservado.");
                JSONObject result;
                // Unparsable results are skipped and still count toward marking the archive
                // imported.
                try { result = readResult(resultFile); } catch (JSONException invalid) { continue; }
                // These are the same checks replayEnvelope makes, so here a failing result is
                // skipped rather than thrown.
                if (!owner.equals(result.optString("ownerKey")) || result.optJSONObject("payload") == null
                        || !result.optString("ref").matches("[A-Za-z0-9._-]{1,120}")) continue;
                JSONObject envelope = replayEnvelope(owner, result);
                guard.check();
                importer.result(envelope);
            }
            guard.check();
            // The manifest is marked only after every file is handled; if the restore fails
            // midway, the archive is retried, and replays reuse the same content-derived job ids.
            manifest.put("imported", true);
            writeVerified(secure, key, manifest);
            guard.check();
            completedIds.put(archiveId, true);
            completedChanged = true;
        }
        // The ledger is written once, after the loop, and only when an entry was added.
        if (completedChanged) {
            guard.check();
            writeVerified(secure, completedKey, completed);
            guard.check();
        }
    }

    /** Reads the local completion ledger, treating unreadable data as empty. */
    private static JSONObject completedImports(Store secure, String key, String owner) throws Exception {
        try {
            JSONObject completed = json(secure.read(key));
            // A ledger with another version, another owner or no ids map is replaced, just like an
            // unreadable one.
            if (completed.optInt("version") == 1 && owner.equals(completed.optString("owner"))
                    && completed.optJSONObject("ids") != null) return completed;
        } catch (Exception ignored) {
            // Corrupt ledgers are replaced; replayEnvelope derives the job id from content.
        }
        return new JSONObject().put("version", 1).put("owner", owner).put("ids", new JSONObject());
    }

    /** Rebuilds the import envelope and its content-derived job id from an archived result. */
    static JSONObject replayEnvelope(String owner, JSONObject result) throws Exception {
        if (!owner.equals(result.optString("ownerKey")) || result.optJSONObject("payload") == null
                || !result.optString("ref").matches("[A-Za-z0-9._-]{1,120}"))
            throw new IOException("scan_archive_owner_mismatch");
        JSONObject envelope = new JSONObject();
        // Only these fields are copied, and only those present in the result.
        for (String field : new String[]{"ref", "caseId", "source", "createdAt", "ownerKey", "payload"})
            if (result.has(field)) envelope.put(field, result.get(field));
        // The job id is a hash of ref, so replaying the same result always yields the same job id.
        envelope.put("jobId", "archived-" + digest(result.getString("ref").getBytes(StandardCharsets.UTF_8)));
        envelope.put("nativeCommit", false).put("coordinationRunId", "")
                .put("silent", true).put("purpose", "library-update").put("accountSwitchRecovered", true);
        return envelope;
    }

    private static JSONObject json(String raw) throws Exception {
        // Null or empty input becomes an empty object, while malformed JSON still throws.
        return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
    }

    private static void writeVerified(Store secure, String key, JSONObject value) throws Exception {
        String serialized = value.toString();
        secure.write(key, serialized);
        // Reading the value back and comparing it turns a silent write failure into an
        // IOException.
        if (!serialized.equals(secure.read(key))) throw new IOException("No pude confirmar los pendientes en el almacenamiento local.");
    }

    private static File child(File parent, String name) throws IOException {
        // Only letters, digits, '.', '_' and '-' are allowed, up to 160 characters, and "." and
        // ".." are rejected.
        if (name == null || !name.matches("[A-Za-z0-9._-]{1,160}") || name.equals(".") || name.equals(".."))
            throw new IOException("scan_archive_path_invalid");
        // Canonical paths resolve links, and the result must sit directly inside the parent.
        File result = new File(parent, name).getCanonicalFile();
        if (!parent.getCanonicalFile().equals(result.getParentFile())) throw new IOException("scan_archive_path_invalid");
        return result;
    }

    /** Copies through a streaming SHA-256 with flush/fsync, then verifies length and digest of the copy. */
    private static void copy(File source, File target, Guard guard) throws Exception {
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
            throw new IOException("scan_archive_storage");
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        // Opening the output this way truncates any existing target.
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                guard.check();
                output.write(buffer, 0, read);
                hash.update(buffer, 0, read);
                total += read;
            }
            output.flush();
            // The data is synced to disk before close, so the length and digest checks below read
            // persisted bytes.
            output.getFD().sync();
        }
        // The streamed byte count must equal both file lengths, and the hash taken while copying
        // must equal a fresh hash of the target.
        if (total != source.length() || total != target.length() || !hex(hash.digest()).equals(digest(target)))
            throw new IOException("scan_archive_copy_incomplete");
    }

    /** Reads a size-bounded result file completely before parsing it. */
    private static JSONObject readResult(File file) throws Exception {
        // Results must be non-empty and at most 8,388,608 bytes (8 × 1024 × 1024), which also
        // keeps the int cast below in range.
        if (!file.isFile() || file.length() <= 0 || file.length() > 8_388_608L) throw new IOException("scan_archive_result_invalid");
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                // If the file ends early, the loop stops and the length check below reports it.
                if (read < 0) break;
                offset += read;
            }
            if (offset != bytes.length) throw new IOException("scan_archive_result_incomplete");
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static String digest(File file) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) hash.update(buffer, 0, read);
        }
        return hex(hash.digest());
    }

    /** Hashes bytes with SHA-256 and returns the lowercase hexadecimal digest. */
    private static String digest(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Renders bytes as locale-independent two-digit lowercase hexadecimal. */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff stops sign extension, so a byte of -1 prints as "ff".
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /** Key-value persistence used for manifests, indexes and markers. */
    interface Store {
        String read(String key) throws Exception;
        void write(String key, String value) throws Exception;
    }

    /** Identity/lifetime check called before, throughout and after file and JSON persistence. */
    interface Guard { void check() throws Exception; }

    /** Receives each rebuilt import envelope. */
    interface Importer { void result(JSONObject envelope) throws Exception; }
}
