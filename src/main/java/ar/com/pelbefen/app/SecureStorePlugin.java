/*
 * A Capacitor plugin exposes get, set and remove for named values, and static helpers give other
 * native code the same storage. Most values are AES-GCM encrypted under one Android Keystore key
 * and kept in a private SharedPreferences file as "ivBase64.cipherBase64". Keys accepted by
 * EncryptedArchiveFileStore.canonicalKey go instead to a file store in the no-backup directory. A
 * single-thread background pass migrates legacy preference entries for those keys into that store,
 * and is queued on load and on each archive access until it fully succeeds. STORE_LOCK serializes
 * every preference access with the invalidation of the credential witness, assist witnesses and
 * catalog cache that mirror stored values.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SecureStore")
public class SecureStorePlugin extends Plugin {
  private static final String PREFS_NAME = "pelbefen_mobile_secure_values";
  /**
   * Keystore alias of the only key. If the alias is absent, secretKey generates a new key, and
   * values encrypted under the old one then fail decryption.
   */
  private static final String KEY_ALIAS = "pelbefen_mobile_secure_store_v1";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  /**
   * Held around every SharedPreferences read or edit in this class and around witness and cache
   * updates, so a cached view never outlives the stored text it was taken from.
   */
  private static final Object STORE_LOCK = new Object();
  /**
   * Same literal that set and remove compare against to trigger export-owner reconciliation.
   */
  private static final String EXPORT_CREDENTIAL_KEY = "pelbefen-auth-token";
  /**
   * Built once by archiveStore with double-checked locking; volatile lets the unlocked fast path
   * see a fully constructed instance.
   */
  private static volatile EncryptedArchiveFileStore archiveFiles;
  /**
   * Becomes true only after a pass with zero failures and committed cleanup; from then on
   * queueArchiveMigration returns at once for the rest of the process.
   */
  private static volatile boolean archiveMigrationComplete;

  private static final ExportCredentialWitness EXPORT_CREDENTIAL_WITNESS =
    new ExportCredentialWitness();

  /**
   * Each assist witness is bound to exactly one preference key by assistWitness.
   */
  private static final ScanAssistStoreWitness ASSIST_IDENTITY =
    new ScanAssistStoreWitness();
  private static final ScanAssistStoreWitness ASSIST_REGISTRATION =
    new ScanAssistStoreWitness();
  private static final ScanAssistStoreWitness ASSIST_INBOX =
    new ScanAssistStoreWitness();
  /**
   * Invalidated whenever the catalog key is written or removed through the preference path.
   */
  private static final ScanCatalogCapabilityCache CATALOG_CAPABILITIES =
    new ScanCatalogCapabilityCache();
  private static final Object ARCHIVE_INIT_LOCK = new Object();
  /**
   * True while a migration task is submitted or running, so at most one pass exists at a time.
   */
  private static final java.util.concurrent.atomic.AtomicBoolean ARCHIVE_MIGRATION_QUEUED =
    new java.util.concurrent.atomic.AtomicBoolean();
  /**
   * Zero core threads and at most one, with idle threads ending after 10 seconds and room for one
   * queued task; together with the queued flag, a second task is never offered.
   */
  private static final java.util.concurrent.ThreadPoolExecutor ARCHIVE_MIGRATION =
    new java.util.concurrent.ThreadPoolExecutor(
      0,
      1,
      10L,
      java.util.concurrent.TimeUnit.SECONDS,
      new java.util.concurrent.LinkedBlockingQueue<>(1),
      new java.util.concurrent.ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, "pelbefen-private-archive-migration");
          // Daemon, so a running migration does not keep the process from exiting.
          thread.setDaemon(true);
          return thread;
        }
      });

  @Override
  public void load() {
    super.load();
    // Starts migrating legacy entries as soon as the plugin loads, before any JS call arrives.
    queueArchiveMigration(getContext());
  }

  @PluginMethod
  public void get(PluginCall call) {
    // normalizedKey has already rejected the call when it returns null, so returning is all that
    // is left.
    String key = normalizedKey(call);
    if (key == null) return;

    try {
      JSObject result = new JSObject();
      // On the preference path an absent or empty entry resolves as an empty string rather than
      // null.
      result.put("value", readValue(getContext(), key));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("No se pudo leer la sesion segura.", error);
    }
  }

  @PluginMethod
  public void set(PluginCall call) {
    String key = normalizedKey(call);
    if (key == null) return;

    String value = call.getString("value");
    // An explicit value is required. Native writeValue turns null into "", but JS callers cannot.
    if (value == null) {
      call.reject("Falta el valor seguro.");
      return;
    }

    try {
      writeValue(getContext(), key, value);
      // Runs only after the write succeeded; a failed write rejects without reconciling.
      if ("pelbefen-auth-token".equals(key) || "pelbefen-auth-owner".equals(key)) {
        PortalBrowserPlugin.reconcileDocumentExportOwner();
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo guardar la sesion segura.", error);
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String key = normalizedKey(call);
    if (key == null) return;

    // removeValue reports failure as false, so the rejection carries no underlying error.
    if (removeValue(getContext(), key)) {
      if ("pelbefen-auth-token".equals(key) || "pelbefen-auth-owner".equals(key)) {
        PortalBrowserPlugin.reconcileDocumentExportOwner();
      }
      call.resolve();
    } else {
      call.reject("No se pudo eliminar la sesion segura.");
    }
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Accepts 1 to 80 characters from letters, digits, '.', '_' and '-', and not a native-only key.
   * For example "a/b" or an 81-character key is rejected, and so is "pelbefen-scan-controls-v1".
   */
  private String normalizedKey(PluginCall call) {
    String key = call.getString("key");
    if (key == null || !key.matches("[A-Za-z0-9._-]{1,80}") || isNativeOnlyKey(key)) {
      call.reject("Clave segura invalida.");
      return null;
    }
    return key;
  }

  /**
   * Keys reserved for native code: any key AccountSwitchPendingArchive.privateKey accepts, plus
   * the fixed list below. JS get, set and remove all refuse them.
   */
  private static boolean isNativeOnlyKey(String key) {
    return AccountSwitchPendingArchive.privateKey(key)
      || "pelbefen-eje-refresh-v1".equals(key)
      || "pelbefen-court-cookie-vault-v1".equals(key)
      || "pelbefen-judicial-accounts-v1".equals(key)
      || "pelbefen-scan-coordination-identity-v1".equals(key)
      || "pelbefen-scan-session-ack-v1".equals(key)
      || "pelbefen-scan-coordination-notified-v1".equals(key)
      || "pelbefen-scan-push-registration-v1".equals(key)
      || "pelbefen-scan-push-inbox-v1".equals(key)
      || "pelbefen-scan-push-history-v1".equals(key)
      || "pelbefen-scan-push-revocations-v1".equals(key)
      || "pelbefen-native-scan-commit-outbox-v1".equals(key)
      || "pelbefen-scan-controls-v1".equals(key)
      || "pelbefen-manual-activity-v1".equals(key)
      || "pelbefen-scan-coordination-catalog-v1".equals(key);
  }

  /**
   * Canonical archive keys are read from the file store outside STORE_LOCK and skip the pattern
   * check; every other key is checked and decrypted under the lock.
   */
  static String readValue(Context context, String key) throws Exception {
    if (context != null && EncryptedArchiveFileStore.canonicalKey(key)) {
      String value = archiveStore(context).read(key);
      queueArchiveMigration(context);
      return value;
    }
    synchronized (STORE_LOCK) {
      // A null context, null key or key outside the pattern yields "" instead of an exception.
      if (context == null || key == null || !key.matches("[A-Za-z0-9._-]{1,80}")) return "";
      SharedPreferences preferences = context.getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String encoded = preferences.getString(key, "");
      // Missing or empty entries return "" without touching the Keystore.
      if (encoded == null || encoded.isEmpty()) return "";
      return decrypt(encoded);
    }
  }

  /**
   * A null value is stored as the encryption of "", which reads back the same as an absent entry.
   */
  static void writeValue(Context context, String key, String value) throws Exception {
    if (context != null && EncryptedArchiveFileStore.canonicalKey(key)) {
      archiveStore(context).write(key, value);
      queueArchiveMigration(context);
      return;
    }
    synchronized (STORE_LOCK) {
      if (context == null || key == null || !key.matches("[A-Za-z0-9._-]{1,80}")) {
        throw new IllegalArgumentException("Clave segura invalida.");
      }
      // The catalog cache is invalidated before encryption, so it is dropped even if encrypt then
      // throws; the other witnesses are invalidated only after encryption succeeds.
      if ("pelbefen-scan-coordination-catalog-v1".equals(key)) CATALOG_CAPABILITIES.invalidate();
      String encoded = encrypt(value == null ? "" : value);
      if (EXPORT_CREDENTIAL_KEY.equals(key)) EXPORT_CREDENTIAL_WITNESS.invalidate();
      ScanAssistStoreWitness assistNativeWitness = assistWitness(key);
      if (assistNativeWitness != null) assistNativeWitness.invalidate();
      SharedPreferences preferences = context.getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      // commit is synchronous and returns false on a failed write; throwing makes the plugin call
      // reject.
      if (!preferences.edit().putString(key, encoded).commit()) {
        throw new IllegalStateException("No se pudo guardar el valor seguro.");
      }
    }
  }

  /**
   * Never throws: archive errors and invalid keys both come back as false.
   */
  static boolean removeValue(Context context, String key) {
    if (context != null && EncryptedArchiveFileStore.canonicalKey(key)) {
      try {
        archiveStore(context).remove(key);
        queueArchiveMigration(context);
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }
    synchronized (STORE_LOCK) {
      if (context == null || key == null || !key.matches("[A-Za-z0-9._-]{1,80}")) return false;
      if ("pelbefen-scan-coordination-catalog-v1".equals(key)) CATALOG_CAPABILITIES.invalidate();
      if (EXPORT_CREDENTIAL_KEY.equals(key)) EXPORT_CREDENTIAL_WITNESS.invalidate();
      ScanAssistStoreWitness assistNativeWitness = assistWitness(key);
      if (assistNativeWitness != null) assistNativeWitness.invalidate();
      SharedPreferences preferences = context.getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      return preferences.edit().remove(key).commit();
    }
  }

  interface StoreOperation<T> {
    T run() throws Exception;
  }

  /**
   * Lets other classes run a compound read-modify-write under the same monitor. Java monitors are
   * reentrant, so the operation may call readValue or writeValue on the preference path without
   * deadlocking.
   */
  static <T> T withStoreLock(StoreOperation<T> operation) throws Exception {
    synchronized (STORE_LOCK) {
      return operation.run();
    }
  }

  /**
   * Cheap no-op once migration is complete. Otherwise it offers at most one pass to the executor.
   */
  private static void queueArchiveMigration(Context context) {
    if (context == null || archiveMigrationComplete) return;
    // Only the caller that flips the flag from false to true submits; concurrent callers return.
    if (!ARCHIVE_MIGRATION_QUEUED.compareAndSet(false, true)) return;
    // Only the application context is captured, so the task never holds an activity.
    final Context applicationContext = context.getApplicationContext();
    try {
      ARCHIVE_MIGRATION.execute(() -> {
        try {
          EncryptedArchiveFileStore.Migration result = archiveStore(applicationContext).migrate();
          android.util.Log.i(
            "PelbeFenStorage",
            "archive_migration code="
              + (result.failed == 0 ? "complete" : "partial")
              + " verifiedCount="
              + result.verified
              + " failedCount="
              + result.failed
              + " cleanupCommitted="
              + result.cleanupCommitted
          );
          // A partial pass leaves the flag false, so the next archive access queues another
          // attempt.
          if (result.failed == 0 && result.cleanupCommitted) archiveMigrationComplete = true;
        } catch (Exception ignored) {
          android.util.Log.w("PelbeFenStorage", "archive_migration_failed code=storage_pass");
        } finally {
          // Cleared after the pass ends, success or failure, so later accesses can queue again.
          ARCHIVE_MIGRATION_QUEUED.set(false);
        }
      });
    } catch (RuntimeException ignored) {
      ARCHIVE_MIGRATION_QUEUED.set(false);
      android.util.Log.w("PelbeFenStorage", "archive_migration_failed code=enqueue");
    }
  }

  /**
   * Creates the file store on first use, wiring file access, the Keystore key and the legacy
   * preference reader into it.
   */
  private static EncryptedArchiveFileStore archiveStore(Context context) {
    EncryptedArchiveFileStore current = archiveFiles;
    if (current != null) return current;
    synchronized (ARCHIVE_INIT_LOCK) {
      if (archiveFiles != null) return archiveFiles;
      Context app = context.getApplicationContext();
      // Files live in the no-backup directory, so they are excluded from automatic backups.
      File directory = new File(app.getNoBackupFilesDir(), "pelbefen-secure-archive-v1");
      archiveFiles = new EncryptedArchiveFileStore(
        new EncryptedArchiveFileStore.AtomicStorage() {
          // Re-checks the key and creates the directory on demand. After a failed mkdirs it checks
          // isDirectory again, so a directory created concurrently is not treated as an error.
          private AtomicFile file(String key) throws IOException {
            if (!EncryptedArchiveFileStore.canonicalKey(key)) throw new IOException("archive_key");
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
              throw new IOException("archive_directory");
            }
            return new AtomicFile(new File(directory, key));
          }
          @Override public boolean exists(String key) throws Exception {
            File base = file(key).getBaseFile();
            // A leftover ".bak" from an interrupted AtomicFile write counts as present, because
            // AtomicFile restores from it when opening for reading.
            return base.isFile() || new File(base.getPath() + ".bak").isFile();
          }
          @Override public InputStream openRead(String key) throws Exception {
            AtomicFile target = file(key);
            // Checked before openRead, since opening renames the backup back into place. When that
            // happens, both directories are fsynced so the rename survives a crash.
            boolean recovered = new File(target.getBaseFile().getPath() + ".bak").isFile();
            InputStream input = target.openRead();
            if (!recovered) return input;
            try {
              syncDirectory(directory);
              syncDirectory(directory.getParentFile());
              return input;
            } catch (Exception error) {
              // Closes the already opened stream before rethrowing, so a failed sync does not leak
              // it.
              input.close();
              throw error;
            }
          }
          @Override public long length(String key) throws Exception {
            // File.length gives 0 for a missing file; a pending ".bak" is not consulted here.
            return file(key).getBaseFile().length();
          }
          @Override public byte[] read(String key) throws Exception {
            AtomicFile target = file(key);
            boolean recovered = new File(target.getBaseFile().getPath() + ".bak").isFile();
            // Reads the whole file into memory in 8 KiB chunks.
            try (InputStream input = target.openRead(); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
              byte[] buffer = new byte[8192];
              for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
              if (recovered) {
                syncDirectory(directory);
                syncDirectory(directory.getParentFile());
              }
              return output.toByteArray();
            }
          }
          @Override public void write(String key, byte[] value) throws Exception {
            writeStream(key, output -> output.write(value));
          }
          @Override public void writeStream(
            String key,
            EncryptedArchiveFileStore.StreamWriter writer
          ) throws Exception {
            // The data is fsynced before finishWrite commits it. Any Throwable, including one from
            // the writer, calls failWrite and is rethrown.
            AtomicFile target = file(key);
            FileOutputStream output = null;
            try {
              output = target.startWrite();
              writer.write(output);
              output.getFD().sync();
              target.finishWrite(output);
            } catch (Throwable error) {
              if (output != null) target.failWrite(output);
              throw error;
            }
          }
          // Requires the committed base file, then fsyncs the directory and its parent so the new
          // directory entry is durable.
          @Override public void ensureDurable(String key) throws Exception {
            if (!file(key).getBaseFile().isFile()) throw new IOException("archive_missing_commit");
            syncDirectory(directory);
            syncDirectory(directory.getParentFile());
          }
          // Opens the directory read-only through Os to fsync it. A null parent or non-directory
          // is an IOException, not a skip.
          private void syncDirectory(File value) throws Exception {
            if (value == null || !value.isDirectory()) throw new IOException("archive_directory_sync");
            java.io.FileDescriptor descriptor =
              Os.open(value.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            try {
              Os.fsync(descriptor);
            } finally {
              Os.close(descriptor);
            }
          }
        },
        SecureStorePlugin::secretKey,
        new EncryptedArchiveFileStore.Legacy() {
          @Override public String readEncoded(String key) {
            synchronized (STORE_LOCK) {
              return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
            }
          }
          @Override public String decode(String encoded) throws Exception {
            return decrypt(encoded);
          }
          // Streams decryption of a legacy "iv.cipher" string without building the plaintext in
          // memory, and predicts its length. For a 4-byte value, GCM output is 20 bytes, encoded
          // as 28 characters with one '=', so 28/4*3 - 1 - 16 = 4. An empty value gives 24
          // characters with "==", so 18 - 2 - 16 = 0, the smallest accepted input.
          @Override public EncryptedArchiveFileStore.PlainInput openDecoded(String encoded) throws Exception {
            int separator = encoded.indexOf('.');
            // A separator at index 0 or missing means no IV text. More than 64 characters is
            // rejected before decoding.
            if (separator <= 0 || separator > 64) throw new IOException("archive_legacy_encoding");
            byte[] iv = android.util.Base64.decode(encoded.substring(0, separator), android.util.Base64.NO_WRAP);
            if (iv.length != 12) throw new IOException("archive_legacy_iv");
            int cipherChars = encoded.length() - separator - 1;
            if (cipherChars < 24 || cipherChars % 4 != 0) {
              throw new IOException("archive_legacy_encoding");
            }
            int padding = (encoded.charAt(encoded.length() - 1) == '=' ? 1 : 0)
              + (encoded.charAt(encoded.length() - 2) == '=' ? 1 : 0);
            // Decoded Base64 length minus the 16-byte GCM tag.
            long plainLength = ((long) cipherChars / 4L) * 3L - padding - 16L;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            // Base64 characters after the separator are fed byte by byte into a Base64 decoder,
            // whose output is decrypted by GcmInput.
            InputStream encoder = new AsciiValueInput(encoded, separator + 1);
            InputStream input = new EncryptedArchiveFileStore.GcmInput(
              new android.util.Base64InputStream(encoder, android.util.Base64.NO_WRAP),
              cipher
            );
            return new EncryptedArchiveFileStore.PlainInput(input, plainLength, false);
          }
          // Copies only canonical-key String entries under the lock. The map is what
          // removeUnchanged later compares against.
          @Override public java.util.Map<String, String> snapshot() {
            synchronized (STORE_LOCK) {
              java.util.Map<String, String> result = new java.util.LinkedHashMap<>();
              for (java.util.Map.Entry<String, ?> item :
                app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                  .getAll()
                  .entrySet()) {
                if (EncryptedArchiveFileStore.canonicalKey(item.getKey())
                  && item.getValue() instanceof String) {
                  result.put(item.getKey(), (String) item.getValue());
                }
              }
              return result;
            }
          }
          // Deletes an entry only if its stored text still equals the snapshot, so a value
          // rewritten since the snapshot is kept. Returns true when nothing needed deleting or the
          // commit succeeded.
          @Override public boolean removeUnchanged(java.util.Map<String, String> snapshots) {
            synchronized (STORE_LOCK) {
              SharedPreferences preferences =
                app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = preferences.edit();
              boolean changed = false;
              for (java.util.Map.Entry<String, String> item : snapshots.entrySet()) {
                if (item.getValue().equals(preferences.getString(item.getKey(), ""))) {
                  editor.remove(item.getKey());
                  changed = true;
                }
              }
              return !changed || editor.commit();
            }
          }
        }
      );
      return archiveFiles;
    }
  }

  /**
   * Reads the encoded token under the lock and hands it to the witness, together with a lazy
   * supplier of the license-gate fingerprint.
   */
  static ExportCredentialWitness.Value captureExportCredential(Context context) throws Exception {
    synchronized (STORE_LOCK) {
      if (context == null) throw new IllegalArgumentException("Falta el contexto seguro.");
      Context application = context.getApplicationContext();
      SharedPreferences preferences =
        application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String encoded = preferences.getString(EXPORT_CREDENTIAL_KEY, "");
      return EXPORT_CREDENTIAL_WITNESS.capture(
        encoded,
        () -> NativeLicenseGate.uncachedCredentialFingerprint(application)
      );
    }
  }

  static boolean exportCredentialMatches(
    Context context,
    ExportCredentialWitness.Value witness
  ) {
    synchronized (STORE_LOCK) {
      if (context == null) return false;
      SharedPreferences preferences = context.getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      // False for a null context; otherwise the witness compares the current encoded text.
      return EXPORT_CREDENTIAL_WITNESS.matches(preferences.getString(EXPORT_CREDENTIAL_KEY, ""), witness);
    }
  }

  /**
   * Null means the key has no assist witness, so writes and removes skip invalidation for it.
   */
  private static ScanAssistStoreWitness assistWitness(String key) {
    if ("pelbefen-scan-coordination-identity-v1".equals(key)) return ASSIST_IDENTITY;
    if ("pelbefen-scan-push-registration-v1".equals(key)) return ASSIST_REGISTRATION;
    if ("pelbefen-scan-push-inbox-v1".equals(key)) return ASSIST_INBOX;
    return null;
  }

  /**
   * Only the three mapped keys are allowed; any other key or a null context throws. Decryption is
   * passed as a supplier rather than done up front.
   */
  static ScanAssistStoreWitness.Value captureAssistValue(Context context, String key)
    throws Exception {
    synchronized (STORE_LOCK) {
      ScanAssistStoreWitness selected = assistWitness(key);
      if (context == null || selected == null) {
        throw new IllegalArgumentException("scan_assist_store_key");
      }
      SharedPreferences preferences = context.getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String encoded = preferences.getString(key, "");
      return selected.capture(encoded, () -> decrypt(encoded));
    }
  }

  static boolean assistValueMatches(
    Context context,
    String key,
    ScanAssistStoreWitness.Value witness
  ) {
    synchronized (STORE_LOCK) {
      ScanAssistStoreWitness selected = assistWitness(key);
      if (context == null || selected == null) return false;
      SharedPreferences preferences = context.getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      return selected.matches(preferences.getString(key, ""), witness);
    }
  }

  /**
   * Works in three phases. Under the lock it takes a ticket and returns a cached copy or decrypts.
   * It projects outside the lock, then relocks and completes the ticket with the current encoded
   * text, so the cache can tell whether the value changed meanwhile. Every failure is reported to
   * the cache before rethrowing.
   */
  static String[] readCatalogCapabilitySources(
    Context context,
    String currentUserKey,
    long nowMs
  ) throws Exception {
    ScanCatalogCapabilityCache.Ticket ticket = null;
    String plain;
    synchronized (STORE_LOCK) {
      // Taken first so a failure before any ticket exists can still be reported against this
      // generation.
      Object generation = CATALOG_CAPABILITIES.generationToken();
      try {
        // A null context clears the cache and returns an empty array; later phases therefore
        // always have a context.
        if (context == null) {
          CATALOG_CAPABILITIES.invalidate();
          return new String[0];
        }
        SharedPreferences preferences = context.getApplicationContext()
          .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ticket = CATALOG_CAPABILITIES.capture(
          preferences.getString(
            "pelbefen-scan-coordination-catalog-v1",
            ""
          ),
          currentUserKey,
          nowMs
        );
        if (ticket.hasCached()) return ticket.cachedCopy();
        plain = decrypt(ticket.encoded());
      } catch (Exception error) {
        // Without a ticket, only the generation token identifies this attempt.
        if (ticket == null) CATALOG_CAPABILITIES.failed(generation);
        else CATALOG_CAPABILITIES.failed(ticket);
        throw error;
      }
    }
    // Projection runs outside the store lock.
    String[] sources;
    try {
      sources = ScanCatalogCapabilityCache.project(plain, currentUserKey);
    } catch (Exception error) {
      synchronized (STORE_LOCK) {
        CATALOG_CAPABILITIES.failed(ticket);
      }
      throw error;
    }
    synchronized (STORE_LOCK) {
      try {
        SharedPreferences preferences = context.getApplicationContext()
          .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return CATALOG_CAPABILITIES.complete(
          ticket,
          preferences.getString(
            "pelbefen-scan-coordination-catalog-v1",
            ""
          ),
          sources
        );
      } catch (Exception error) {
        CATALOG_CAPABILITIES.failed(ticket);
        throw error;
      }
    }
  }

  /**
   * Class-level synchronization keeps concurrent first calls from both generating the key.
   * Randomized encryption is required, so encryption always uses a fresh cipher-chosen IV.
   */
  private static synchronized SecretKey secretKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(KEY_ALIAS)) {
      KeyStore.SecretKeyEntry existing = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
      return existing.getSecretKey();
    }

    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .build();
    generator.init(spec);
    return generator.generateKey();
  }

  private static String encrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, secretKey());
    // doFinal appends the GCM tag to the ciphertext; decrypt assumes a 128-bit tag.
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    String iv = android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP);
    String data = android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
    return iv + "." + data;
  }

  private static String decrypt(String encoded) throws Exception {
    // Limit 2 keeps any later dots inside the ciphertext part. A value without a dot is rejected
    // before any Keystore work.
    String[] parts = encoded.split("\\.", 2);
    if (parts.length != 2) throw new IllegalArgumentException("Valor seguro invalido.");

    byte[] iv = android.util.Base64.decode(parts[0], android.util.Base64.NO_WRAP);
    byte[] encrypted = android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // A wrong key or altered data fails here with an authentication error instead of returning
    // garbage.
    cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
    return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
  }

  /**
   * Presents a string from a start offset as a byte stream using the low 8 bits of each char,
   * which is exact for ASCII Base64 text.
   */
  private static final class AsciiValueInput extends java.io.InputStream {
    private String encoded;
    private int offset;

    AsciiValueInput(String value, int start) {
      encoded = value;
      offset = start;
    }

    @Override public int read() {
      // Returns end of stream once the string is exhausted or after close drops it.
      if (encoded == null || offset == encoded.length()) return -1;
      return encoded.charAt(offset++) & 0xff;
    }

    @Override public int read(byte[] output, int start, int length) {
      // A zero-length request returns 0 even at the end, as the InputStream contract requires.
      if (length == 0) return 0;
      int count = encoded == null ? 0 : Math.min(length, encoded.length() - offset);
      if (count == 0) return -1;
      for (int index = 0; index < count; index += 1) {
        output[start + index] = (byte) encoded.charAt(offset++);
      }
      return count;
    }

    @Override public void close() {
      // Releasing the string makes every later read report end of stream.
      encoded = null;
    }
  }

}
