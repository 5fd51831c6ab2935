/*
 * Keeps resumable copies of downloaded documents on disk, one directory per 64-hex attempt under a
 * shared root. Each attempt directory holds a session.json, plus a .data file and a .json commit
 * record for each document key. open prunes other attempts, clears leftover .part files, and loads
 * or creates the session; contains, restore and save then work only while session.json still
 * matches this instance's binding, expiry and token. save copies a backup into the store and
 * commits its hash and size, and restore copies it back out to a temporary file, returning it only
 * if the hash still matches. One process-wide lock serializes every operation, and byte counters
 * enforce per-file, per-attempt and whole-root limits.
 */
package ar.com.pelbefen.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentExportCheckpoints {

    /**
     * Per-document cap of 100 MiB, enforced both before saving and while copying.
     */
    static final long MAX_FILE_BYTES = 100L * 1024L * 1024L;
    /**
     * Cap on bytes retained in one attempt directory, counting data files, commit records and the
     * session file.
     */
    static final long MAX_JOB_BYTES = 350L * 1024L * 1024L;
    /**
     * Cap for the whole root across all attempts; when this would be exceeded, save prunes other
     * attempts before giving up.
     */
    static final long MAX_BYTES = 512L * 1024L * 1024L;
    /**
     * Written into session.json and into every commit record; reads reject any other schema value.
     */
    static final int SCHEMA = 1;

    /**
     * Checked at entry, between copy chunks and after writes; throwing from verify aborts the
     * current operation.
     */
    interface Fence {
        void verify() throws IOException;
    }

    /**
     * Result of restore: a freshly copied file owned by the caller, plus the metadata object that
     * was passed to save.
     */
    static final class Entry {
        final File file;
        final JSONObject metadata;

        Entry(File file, JSONObject metadata) {
            this.file = file;
            this.metadata = metadata;
        }
    }

    /**
     * Static, so all instances and purge share one monitor within the process, serializing access
     * to the whole root.
     */
    private static final Object LOCK = new Object();

    private final File root;
    private final File directory;
    private final String binding;
    private final long expiresAt;
    private final Fence fence;
    /**
     * Random per attempt and stored in session.json; a later open of the same attempt reads it
     * back, and each operation requires session.json to still carry this token.
     */
    private String sessionToken;
    /**
     * Bytes in this attempt directory, measured at open and then adjusted by save and removeEntry
     * rather than rescanned.
     */
    private long retainedBytes;
    /**
     * Bytes in the whole root, rescanned at open and after pruning and otherwise adjusted
     * incrementally.
     */
    private long budgetBytes;

    private DocumentExportCheckpoints(
            File root,
            File directory,
            String binding,
            long expiresAt,
            Fence fence
    ) {
        this.root = root;
        this.directory = directory;
        this.binding = binding;
        this.expiresAt = expiresAt;
        this.fence = fence;
    }

    /**
     * Hashes the canonical form of the request, guard snapshot and optional court identity, so key
     * order in the record does not change the binding; a missing request or guard surfaces as an
     * IOException.
     */
    static String binding(JSONObject record) throws IOException {
        try {
            JSONObject canonical = new JSONObject()
                    .put("schema", SCHEMA)
                    .put("request", record.getJSONObject("request"))
                    .put("guard", record.getJSONObject("guardSnapshot"))
                    .put("court", record.optJSONObject("checkpointCourtIdentity"));
            return digest(canonical(canonical));
        } catch (Exception exception) {
            throw new IOException("No pude verificar el progreso de descarga.", exception);
        }
    }

    /**
     * The newline separates the event key from the canonical movement JSON before hashing, giving
     * a 64-hex key that save and metadata accept.
     */
    static String documentKey(JSONObject movement, String eventKey) throws IOException {
        try {
            return digest(eventKey + "\n" + canonical(movement));
        } catch (Exception exception) {
            throw new IOException("Movimiento invalido.", exception);
        }
    }

    static DocumentExportCheckpoints open(
            File parent,
            String attempt,
            String binding,
            long expiresAt,
            Fence fence
    ) throws IOException {
        synchronized (LOCK) {
            fence.verify();
            // Both identifiers must be lowercase 64-hex, which also keeps attempt usable as a
            // single path component.
            if (!attempt.matches("[a-f0-9]{64}")
                    || !binding.matches("[a-f0-9]{64}")
                    || expiresAt <= System.currentTimeMillis()) {
                throw new IOException("El progreso de descarga vencio.");
            }
            // The second isDirectory covers the directory appearing between the first check and
            // mkdirs.
            if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("No pude conservar los documentos.");
            }
            File root = parent.getCanonicalFile();
            File directory = child(root, attempt);
            // Runs before the current attempt directory is created. With zero required, it deletes
            // only other attempts whose session is expired or unreadable, unless the root is
            // already over MAX_BYTES.
            prune(root, attempt, 0);
            if (!directory.isDirectory() && !directory.mkdir()) {
                throw new IOException("No pude conservar los documentos.");
            }
            // Staged copies left by an interrupted save or atomic write are never valid, so they
            // are discarded; committed .data and .json files are kept for resumption.
            File[] staged = directory.listFiles((item, name) -> name.matches("(?:[a-f0-9]{64}|session)(?:\\.json)?\\.part"));
            if (staged != null) {
                for (File partial : staged) {
                    child(directory, partial.getName()).delete();
                }
            }
            DocumentExportCheckpoints checkpoints =
                    new DocumentExportCheckpoints(root, directory, binding, expiresAt, fence);
            File session = child(directory, "session.json");
            // Reopening an attempt reuses its stored token and then checks that the stored binding
            // and expiry match the caller's.
            if (session.exists()) {
                try {
                    checkpoints.sessionToken = read(session).getString("sessionToken");
                } catch (Exception exception) {
                    throw new IOException("Progreso invalido.", exception);
                }
                checkpoints.verifySession();
            } else {
                checkpoints.sessionToken = java.util.UUID.randomUUID().toString();
                try {
                    // atomic refuses to overwrite, so if session.json appears in the meantime the
                    // open fails instead of replacing another token.
                    atomic(session, new JSONObject()
                            .put("schema", SCHEMA)
                            .put("binding", binding)
                            .put("expiresAt", expiresAt)
                            .put("sessionToken", checkpoints.sessionToken)
                            .toString()
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception exception) {
                    throw new IOException("No pude conservar el progreso de descarga.", exception);
                }
            }
            fence.verify();
            // Includes session.json and any committed entries from earlier runs.
            checkpoints.retainedBytes = bytes(directory);
            checkpoints.budgetBytes = bytes(root);
            return checkpoints;
        }
    }

    boolean contains(String key) {
        synchronized (LOCK) {
            try {
                verifySession();
                // Any failure, including an invalid key or an expired session, reads as not
                // contained.
                return metadata(key) != null;
            } catch (IOException ignored) {
                return false;
            }
        }
    }

    /**
     * Returns null when nothing usable is stored; a stored file whose size or hash disagrees with
     * its commit record is deleted so that a later save can replace it.
     */
    Entry restore(String key, File destinationDirectory) throws IOException {
        synchronized (LOCK) {
            fence.verify();
            verifySession();
            JSONObject metadata = metadata(key);
            if (metadata == null) {
                return null;
            }
            File stored = child(directory, key + ".data");
            if (!stored.isFile() || stored.length() != metadata.optLong("bytes", -1L)) {
                removeEntry(key);
                return null;
            }
            if (!destinationDirectory.isDirectory()
                    && !destinationDirectory.mkdirs()
                    && !destinationDirectory.isDirectory()) {
                throw new IOException("No pude recuperar los documentos.");
            }
            // A unique temporary name keeps concurrent restores into the same destination from
            // colliding.
            File restored = File.createTempFile(
                    "movement-resumed-", ".download", destinationDirectory);
            // Ownership of the temporary file passes to the caller only on a hash match; every
            // other exit, including exceptions, deletes it.
            boolean published = false;
            try {
                String actual = copy(stored, restored, fence);
                fence.verify();
                verifySession();
                if (actual.equals(metadata.optString("sha256"))) {
                    published = true;
                    return new Entry(restored, metadata.optJSONObject("metadata"));
                }
                removeEntry(key);
                return null;
            } finally {
                if (!published) {
                    restored.delete();
                }
            }
        }
    }

    /**
     * Returns false when the document cannot be kept (bad key, empty or oversized backup, limits
     * reached, copy or commit failure) and true when it is stored or was already committed; fence
     * and session failures throw.
     */
    boolean save(String key, File backup, JSONObject metadata) throws IOException {
        synchronized (LOCK) {
            fence.verify();
            verifySession();
            if (!key.matches("[a-f0-9]{64}")
                    || !backup.isFile()
                    || backup.length() <= 0
                    || backup.length() > MAX_FILE_BYTES) {
                return false;
            }
            // An existing valid commit makes saving idempotent.
            if (metadata(key) != null) {
                return true;
            }
            File stored = child(directory, key + ".data");
            File committed = child(directory, key + ".json");
            // Clears a commit record that metadata rejected, along with any orphaned data; if the
            // data file cannot be deleted, the key stays unusable.
            removeEntry(key);
            if (stored.exists()) {
                return false;
            }
            long size = backup.length();
            // The extra 32 KiB reserves room for the commit record, whose size is capped at that
            // value below. Example: a 10 MiB backup reserves 10,518,528 bytes, so with 340 MiB
            // already retained the total is 367,034,368, which exceeds the 367,001,600-byte job
            // cap, and save returns false.
            long reserved = size + 32L * 1024L;
            if (retainedBytes + reserved > MAX_JOB_BYTES) {
                return false;
            }
            if (budgetBytes + reserved > MAX_BYTES) {
                // Frees space by deleting other attempts oldest first, then rescans because prune
                // does not report what it removed.
                prune(root, directory.getName(), reserved);
                budgetBytes = bytes(root);
            }
            if (budgetBytes + reserved > MAX_BYTES) {
                return false;
            }
            File staged = child(directory, key + ".part");
            try {
                String hash = copy(backup, staged, fence);
                fence.verify();
                verifySession();
                // The .data file appears only after a full, synced copy, and the commit record is
                // written after it, so a commit record never points at a partial file.
                if (!staged.renameTo(stored)) {
                    return false;
                }
                byte[] bytes = new JSONObject()
                        .put("schema", SCHEMA)
                        .put("binding", binding)
                        .put("bytes", size)
                        .put("sha256", hash)
                        .put("metadata", metadata == null ? new JSONObject() : metadata)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                if (bytes.length > 32 * 1024) {
                    throw new IOException("Progreso demasiado grande.");
                }
                atomic(committed, bytes);
                fence.verify();
                verifySession();
                // Both counters grow by the data plus the record actually written, not by the
                // reservation.
                retainedBytes += size + bytes.length;
                budgetBytes += size + bytes.length;
                return true;
            } catch (Exception exception) {
                // Removing both files leaves the key absent rather than half committed; the fence
                // and session checks that follow let those failures propagate instead of returning
                // false.
                stored.delete();
                committed.delete();
                fence.verify();
                verifySession();
                return false;
            } finally {
                // After a successful rename the staged file no longer exists, so this delete only
                // matters on failure paths.
                staged.delete();
            }
        }
    }

    /**
     * Throws for a malformed key, but returns null for a missing, unreadable or mismatched record,
     * which callers treat as not stored.
     */
    private JSONObject metadata(String key) throws IOException {
        if (key == null || !key.matches("[a-f0-9]{64}")) {
            throw new IOException("Documento invalido.");
        }
        File committed = child(directory, key + ".json");
        if (!committed.isFile()) {
            return null;
        }
        try {
            JSONObject metadata = read(committed);
            // The record must carry this schema and binding, a size in 1..MAX_FILE_BYTES, a 64-hex
            // hash and a metadata object.
            return metadata.optInt("schema") == SCHEMA
                    && binding.equals(metadata.optString("binding"))
                    && metadata.optLong("bytes") > 0
                    && metadata.optLong("bytes") <= MAX_FILE_BYTES
                    && metadata.optString("sha256").matches("[a-f0-9]{64}")
                    && metadata.optJSONObject("metadata") != null
                    ? metadata : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Expiry is checked against the clock on every call, so an instance stops working at expiresAt
     * even if its files remain.
     */
    private void verifySession() throws IOException {
        if (System.currentTimeMillis() >= expiresAt) {
            throw new IOException("El progreso de descarga vencio.");
        }
        // The mismatch exception is caught by the same handler, so every failure surfaces as the
        // outer exception with the specific reason as its cause.
        try {
            JSONObject session = read(child(directory, "session.json"));
            if (session.optInt("schema") != SCHEMA
                    || !binding.equals(session.optString("binding"))
                    || session.optLong("expiresAt") != expiresAt
                    || !session.optString("sessionToken").equals(sessionToken)) {
                throw new IOException("La descarga cambio.");
            }
        } catch (Exception exception) {
            throw new IOException("El progreso de descarga ya no esta disponible.", exception);
        }
    }

    private void removeEntry(String key) throws IOException {
        File committed = child(directory, key + ".json");
        File stored = child(directory, key + ".data");
        // Lengths are taken before deleting, and only files whose delete succeeded are subtracted.
        long removed = committed.length();
        if (!committed.delete()) {
            removed = 0L;
        }
        long data = stored.length();
        if (stored.delete()) {
            removed += data;
        }
        // Clamped so that subtracting can never make a counter negative.
        retainedBytes = Math.max(0L, retainedBytes - removed);
        budgetBytes = Math.max(0L, budgetBytes - removed);
    }

    /**
     * Deletes an attempt's directory and ignores errors; any open instance for that attempt then
     * fails verifySession because session.json is gone.
     */
    static void purge(File parent, String attempt) {
        synchronized (LOCK) {
            try {
                if (attempt.matches("[a-f0-9]{64}")) {
                    deleteTree(child(parent.getCanonicalFile(), attempt));
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Visits other attempts oldest first by modification time. It deletes each attempt whose
     * session is expired or unreadable, and also deletes live ones while the root plus required
     * bytes exceeds MAX_BYTES.
     */
    private static void prune(File root, String activeAttempt, long required)
            throws IOException {
        File[] attempts = root.listFiles((item, name) -> name.matches("[a-f0-9]{64}")
                && !name.equals(activeAttempt));
        if (attempts == null) {
            return;
        }
        java.util.Arrays.sort(attempts, java.util.Comparator.comparingLong(
                File::lastModified));
        for (File attempt : attempts) {
            boolean live;
            try {
                JSONObject session = read(child(attempt, "session.json"));
                live = session.optLong("expiresAt") > System.currentTimeMillis();
            } catch (Exception ignored) {
                live = false;
            }
            // bytes(root) is rescanned for each attempt, so live attempts stop being deleted as
            // soon as enough space is free.
            if (!live || bytes(root) + required > MAX_BYTES) {
                deleteTree(child(root, attempt.getName()));
            }
        }
    }

    /**
     * Recursive size of the regular files below; directory entries themselves count as zero.
     */
    private static long bytes(File file) throws IOException {
        File[] children = file.listFiles();
        long value = 0L;
        if (children != null) {
            for (File item : children) {
                // Routing each name through child makes the scan throw on entries whose canonical
                // path leaves the directory, such as links that resolve elsewhere.
                File safe = child(file, item.getName());
                value += safe.isDirectory() ? bytes(safe) : safe.length();
            }
        }
        return value;
    }

    /**
     * Resolves name under parent and requires the canonical result to sit directly inside the
     * canonical parent, rejecting separators, dot segments and links that resolve elsewhere.
     */
    private static File child(File parent, String name) throws IOException {
        File candidate = new File(parent, name).getCanonicalFile();
        if (!parent.getCanonicalFile().equals(candidate.getParentFile())) {
            throw new IOException("Ruta de progreso invalida.");
        }
        return candidate;
    }

    /**
     * Deletes children depth first so that the directory is empty when it is deleted; failures are
     * not reported.
     */
    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File item : children) {
                deleteTree(child(file, item.getName()));
            }
        }
        file.delete();
    }

    private static JSONObject read(File file) throws Exception {
        // Records are capped at 32 KiB, and the length check is repeated while reading in case the
        // file grows.
        if (!file.isFile() || file.length() > 32L * 1024L) {
            throw new IOException("Progreso invalido.");
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) >= 0) {
                if (output.size() + read > 32 * 1024) {
                    throw new IOException("Progreso invalido.");
                }
                output.write(chunk, 0, read);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    private static void atomic(File file, byte[] bytes) throws IOException {
        // The temporary name ends in .part, which open's cleanup pattern matches for the files
        // written here.
        File temporary = child(file.getParentFile(), file.getName() + ".part");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.getFD().sync();
            }
            // Refuses to replace an existing file, so callers must delete the target first; the
            // data is synced before the rename makes it visible.
            if (file.exists() || !temporary.renameTo(file)) {
                throw new IOException("No pude confirmar el progreso.");
            }
        } finally {
            // After a successful rename, this finds nothing to delete.
            temporary.delete();
        }
    }

    private static String copy(File source, File target, Fence fence)
            throws IOException {
        // Hashes the bytes as they are written, so the returned SHA-256 describes exactly what
        // landed in target.
        MessageDigest digest = sha256();
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            long total = 0L;
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Checked per 64 KiB chunk so that a long copy can be aborted midway.
                fence.verify();
                total += read;
                if (total > MAX_FILE_BYTES) {
                    throw new IOException("Documento demasiado grande.");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
            output.getFD().sync();
        }
        return hex(digest.digest());
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception exception) {
            throw new IOException("No pude verificar el documento.", exception);
        }
    }

    private static String digest(String text) throws IOException {
        return hex(sha256().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Produces two lowercase digits per byte, high nibble first; masking with 0xff turns a signed
     * byte such as -81 into 175, giving 'a' and 'f'.
     */
    private static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] value = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int part = bytes[index] & 0xff;
            value[index * 2] = alphabet[part >>> 4];
            value[index * 2 + 1] = alphabet[part & 0x0f];
        }
        return new String(value);
    }

    /**
     * Produces JSON with object keys sorted and no whitespace, so equal content hashes equally
     * regardless of key order, while arrays keep their order. Example: {"b":1,"a":"x"} becomes
     * {"a":"x","b":1}.
     */
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String[] names = new String[object.length()];
            int count = 0;
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                names[count++] = keys.next();
            }
            java.util.Arrays.sort(names);
            StringBuilder builder = new StringBuilder("{");
            for (String name : names) {
                if (builder.length() > 1) {
                    builder.append(',');
                }
                builder.append(JSONObject.quote(name)).append(':')
                        .append(canonical(object.get(name)));
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) {
                    builder.append(',');
                }
                builder.append(canonical(array.get(index)));
            }
            return builder.append(']').toString();
        }
        // Strings are quoted and escaped; numbers, booleans and the JSON null fall back to
        // String.valueOf.
        return value instanceof String
                ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
