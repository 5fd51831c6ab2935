/*
 * Stores pending scan-cloud commit jobs for one account. A JSON index of job entries lives under
 * KEY in SecureStorePlugin, and upload bodies are files in the no-backup directory. The index is
 * stamped with the owner key, account epoch and credential fingerprint, and read swaps a
 * mismatched index for an empty one, so jobs never carry over between accounts. save and stage
 * write only inside AutoScanManager.runIfSessionBindingCurrent and only while the fingerprint
 * still matches the current credential. Otherwise they throw the captured exception, or
 * scan_outbox_owner_changed if none was captured.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class ScanCloudOutbox {
  static final String KEY = "pelbefen-native-scan-commit-outbox-v1";
  private ScanCloudOutbox() {}

  /**
   * Returns the stored entry for key, or an empty object when the job, the jobs map or a matching
   * index is absent.
   */
  static JSONObject load(Context context, AutoScanManager.SessionBinding binding, String fingerprint, String key) throws Exception {
    final JSONObject store = read(context, binding, fingerprint); final JSONObject jobs = store.optJSONObject("jobs"); final JSONObject current = jobs == null ? null : jobs.optJSONObject(key);
    return current == null ? new JSONObject() : current;
  }

  static void save(Context context, AutoScanManager.SessionBinding binding, String fingerprint, String key, JSONObject entry) throws Exception {
    final AtomicReference<Exception> failure = new AtomicReference<>();
    // A false result with no captured exception means the session binding or the credential
    // fingerprint changed.
    if (!AutoScanManager.runIfSessionBindingCurrent(context, binding.ownerKey, binding.accountEpoch, false, () -> {
      try {
        if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(context))) return false;
        // Rewrites the whole index on each call, and a null entry deletes the job. If read
        // returned a fresh index because the owner changed, this write drops the previous owner's
        // jobs.
        final JSONObject store = read(context, binding, fingerprint); final JSONObject jobs = store.optJSONObject("jobs") == null ? new JSONObject() : store.optJSONObject("jobs"); if (entry == null) jobs.remove(key); else jobs.put(key, entry); store.put("jobs", jobs);
        SecureStorePlugin.writeValue(context, KEY, store.toString()); return true;
      } catch (Exception unexpected) { failure.set(unexpected); return false; }
    })) throw failure.get() != null ? failure.get() : new IOException("scan_outbox_owner_changed");
  }

  private static JSONObject read(Context context, AutoScanManager.SessionBinding binding, String fingerprint) throws Exception {
    // An empty stored value counts as no index; malformed JSON throws.
    final String raw = SecureStorePlugin.readValue(context, KEY); final JSONObject store = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    // Owner key, account epoch and fingerprint must all match. A missing epoch reads as -1, and a
    // missing owner key or fingerprint reads as empty.
    if (binding.ownerKey.equals(store.optString("ownerKey", "")) && binding.accountEpoch == store.optLong("accountEpoch", -1L) && fingerprint.equals(store.optString("fingerprint", ""))) return store;
    return new JSONObject().put("ownerKey", binding.ownerKey).put("accountEpoch", binding.accountEpoch).put("fingerprint", fingerprint).put("jobs", new JSONObject());
  }

  static File bodyFile(Context context, String jobId) throws IOException { return bodyFile(context, jobId, false); }

  static File bodyFile(Context context, String jobId, boolean recovery) throws IOException {
    // The id must be auto, manual or coord plus 36 hex digits or hyphens, which keeps file names
    // inside the outbox directory. The directory is created when needed.
    if (jobId == null || !jobId.matches("(?:auto|manual|coord)-[a-fA-F0-9-]{36}")) throw new IOException("scan_job_invalid"); final File directory = new File(context.getNoBackupFilesDir(), "pelbefen-scan-cloud-outbox-v1"); if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("scan_outbox_unavailable");
    // The recovery flag picks a separate file, so a normal body and a recovery body for the same
    // job can both exist.
    return new File(directory, jobId + (recovery ? ".recovery.upload" : ".upload"));
  }

  static void stage(Context context, AutoScanManager.SessionBinding binding, String fingerprint, String jobId, byte[] body) throws Exception { stage(context, binding, fingerprint, jobId, body, false); }

  static void stage(Context context, AutoScanManager.SessionBinding binding, String fingerprint, String jobId, byte[] body, boolean recovery) throws Exception {
    final AtomicReference<Exception> failure = new AtomicReference<>();
    if (!AutoScanManager.runIfSessionBindingCurrent(context, binding.ownerKey, binding.accountEpoch, false, () -> {
      // AtomicFile writes to a side file and replaces the target only on finishWrite, so an error
      // leaves the previous body intact. failWrite discards the partial write.
      try { if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(context))) return false; final AtomicFile target = new AtomicFile(bodyFile(context, jobId, recovery)); FileOutputStream stream = null; try { stream = target.startWrite(); stream.write(body); target.finishWrite(stream); return true; } catch (Exception unexpected) { if (stream != null) target.failWrite(stream); throw unexpected; } }
      catch (Exception unexpected) { failure.set(unexpected); return false; }
    })) throw failure.get() != null ? failure.get() : new IOException("scan_outbox_owner_changed");
  }

  static byte[] body(Context context, String jobId) throws Exception { return body(context, jobId, false); }

  static byte[] body(Context context, String jobId, boolean recovery) throws Exception {
    // Missing or empty files and files over 50 MiB (52,428,800 bytes) are rejected before the
    // whole body is loaded into memory.
    final File file = bodyFile(context, jobId, recovery); if (!file.isFile() || file.length() <= 0L || file.length() > 52_428_800L) throw new IOException("scan_outbox_body_invalid");
    try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) { final byte[] buffer = new byte[65_536]; int count; while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count); return output.toByteArray(); }
  }

  /**
   * Removes both the normal and the recovery body for the job.
   */
  static void clearBody(Context context, String jobId) { clearBody(context, jobId, false); clearBody(context, jobId, true); }

  /**
   * Errors, including an invalid job id, are ignored.
   */
  static void clearBody(Context context, String jobId, boolean recovery) { try { new AtomicFile(bodyFile(context, jobId, recovery)).delete(); } catch (Exception ignored) {} }

  static void clearAll(Context context) {
    // Drops the whole index and every body file, including AtomicFile side files ending in .new or
    // .bak. The directory is not created here, so listFiles returns null when it is absent.
    SecureStorePlugin.removeValue(context, KEY); final File[] files = new File(context.getNoBackupFilesDir(), "pelbefen-scan-cloud-outbox-v1").listFiles((directory, name) -> name.matches("(?:auto|manual|coord)-[a-fA-F0-9-]{36}(?:\\.recovery)?\\.upload(?:\\.(?:new|bak))?"));
    if (files != null) for (final File file : files) file.delete();
  }
}
