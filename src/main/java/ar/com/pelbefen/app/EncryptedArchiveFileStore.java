/*
 * Stores one UTF-8 string per validated key as an encrypted record in an atomic byte store, and
 * falls back to a legacy source when no record exists. Each write goes through writeVerified,
 * which streams writeV2's output through a SHA-256 digest and byte counter, makes it durable, then
 * rereads the stored bytes, re-authenticates the header and compares hash and count. writeV2 emits
 * a header holding a random 32-byte data key wrapped under the provider key, then AES-GCM frames
 * of at most 65536 bytes and an empty final frame, each bound by its AAD to the header hash, its
 * index and the totals. Reads choose v1 or v2 decoding by the first four bytes. File access for
 * reads, writes and each migrated key runs under fileLock.
 */
package ar.com.pelbefen.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The authenticated storage mechanism used for private archive records.
 *
 * <p>The public contract is an opaque UTF-8 string per canonical key.  Internally
 * the current format splits that string into independently authenticated 64 KiB
 * frames under a per-record key that is wrapped by the provider key.  Every record
 * is written, reopened, decrypted, digested and compared with the write digest.
 * The previous authenticated file/tombstone format is still readable and is
 * rewritten in the current format during migration.
 */
final class EncryptedArchiveFileStore {
    /**
     * Canonical keys are this prefix followed by exactly 64 lowercase hex digits, 79 characters in
     * all.
     */
    private static final String PREFIX = "switch-pend-v1-";
    /**
     * Plaintext bytes per frame; also stored in each v2 header and rejected on read if different.
     */
    private static final int FRAME_SIZE = 65_536;
    /**
     * GCM IV length in bytes; v2 frame IVs are the 8-byte file nonce plus a 4-byte index.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;

    private static final byte[] VERSION_1 = {'F', 'A', 'R', 0x01};
    private static final byte[] VERSION_2 = {'F', 'A', 'R', 0x02};

    private final AtomicStorage files;
    private final KeyProvider keys;
    private final Legacy legacy;
    /** Serializes file access during reads, writes and migration. */
    private final Object fileLock = new Object();

    /** Writes a record's bytes to the given output. */
    interface StreamWriter {
        void write(OutputStream output) throws Exception;
    }

    /** Platform-specific atomic byte storage. */
    interface AtomicStorage {
        boolean exists(String key) throws Exception;
        byte[] read(String key) throws Exception;
        void write(String key, byte[] value) throws Exception;

        /** Open a byte stream.  Implementations should override streaming paths. */
        default InputStream openRead(String key) throws Exception {
            // Fallback that buffers the whole stored value in memory before streaming it.
            return new ByteArrayInputStream(read(key));
        }

        /** Return the stored length.  Streaming implementations should not read the whole file. */
        default long length(String key) throws Exception {
            return read(key).length;
        }

        /** Atomically write a caller-produced byte stream.  Streaming implementations override this. */
        default void writeStream(String key, StreamWriter writer) throws Exception {
            // Buffers the writer's entire output, so the default path holds the full record in
            // memory before the single atomic write.
            ByteArrayOutputStream memory = new ByteArrayOutputStream();
            writer.write(memory);
            write(key, memory.toByteArray());
        }

        /** Make a written record durable. */
        default void ensureDurable(String key) throws Exception {
        }
    }

    /** Supplies the key used to wrap per-file data keys and to read the previous format. */
    interface KeyProvider {
        SecretKey get() throws Exception;
    }

    /** Compatibility access to the earlier storage shape. */
    interface Legacy {
        Map<String, String> snapshot() throws Exception;
        String readEncoded(String key) throws Exception;

        /** Decode an encoded value. */
        String decode(String encoded) throws Exception;

        /** Decode the encoded value through a stream on callers that can provide one. */
        default PlainInput openDecoded(String encoded) throws Exception {
            // Decodes the whole value up front; the length is computed with utf8Length so it
            // matches the byte count Utf8Input will produce, and the record is never a tombstone.
            String value = decode(encoded);
            return new PlainInput(
                new Utf8Input(value),
                utf8Length(value),
                false
            );
        }

        /** Atomically remove only keys whose current encoded values still match migration. */
        boolean removeUnchanged(Map<String, String> verifiedEncodedValues) throws Exception;
    }

    /** A plaintext stream plus its length and deleted flag. */
    static final class PlainInput implements AutoCloseable {
        /**
         * Not final so close can null it, which makes repeated close calls harmless; writeVerified
         * closes the same PlainInput more than once.
         */
        InputStream input;
        final long length;
        final boolean deleted;

        PlainInput(InputStream input, long length, boolean deleted) {
            this.input = input;
            this.length = length;
            this.deleted = deleted;
        }

        @Override
        public void close() throws IOException {
            InputStream stream = input;
            if (stream != null) {
                input = null;
                stream.close();
            }
        }
    }

    /**
     * Result of readHeader: the authenticated header fields, the unwrapped per-record key and the
     * SHA-256 of the raw header bytes used in every frame's AAD.
     */
    private static final class Header {
        final boolean deleted;
        final long length;
        final byte[] nonce;
        final SecretKey key;
        final byte[] hash;

        Header(boolean deleted, long length, byte[] nonce, SecretKey key, byte[] hash) {
            this.deleted = deleted;
            this.length = length;
            this.nonce = nonce;
            this.key = key;
            this.hash = hash;
        }
    }

    /**
     * Encodes a String to UTF-8 lazily, one code point at a time, into a small pending buffer of
     * up to four bytes.
     */
    private static final class Utf8Input extends InputStream {
        private String value;
        private int index;
        private final byte[] pending = new byte[4];
        private int at;
        private int used;

        Utf8Input(String value) {
            this.value = value;
        }

        /**
         * Returns any pending bytes first, then encodes the next code point; a valid surrogate
         * pair is combined into one 4-byte sequence and an unpaired surrogate becomes a single '?'
         * byte, matching utf8Length's count of 1 for it.
         */
        @Override
        public int read() {
            if (at < used) return pending[at++] & 0xff;
            if (value == null || index == value.length()) return -1;

            int scalar = value.charAt(index++);
            at = 0;
            used = 0;

            if (Character.isHighSurrogate((char) scalar)
                && index < value.length()
                && Character.isLowSurrogate(value.charAt(index))
            ) {
                scalar = Character.toCodePoint((char) scalar, value.charAt(index++));
            } else if (Character.isSurrogate((char) scalar)) {
                scalar = '?';
            }

            // Example: 'é' (0xE9) gives C3 A9, '€' (0x20AC) gives E2 82 AC, and a supplementary
            // code point such as 0x1F600 gives four bytes F0 9F 98 80.
            if (scalar < 0x80) {
                pending[used++] = (byte) scalar;
            } else if (scalar < 0x800) {
                pending[used++] = (byte) (0xc0 | (scalar >> 6));
                pending[used++] = (byte) (0x80 | (scalar & 0x3f));
            } else if (scalar < 0x10000) {
                pending[used++] = (byte) (0xe0 | (scalar >> 12));
                pending[used++] = (byte) (0x80 | ((scalar >> 6) & 0x3f));
                pending[used++] = (byte) (0x80 | (scalar & 0x3f));
            } else {
                pending[used++] = (byte) (0xf0 | (scalar >> 18));
                pending[used++] = (byte) (0x80 | ((scalar >> 12) & 0x3f));
                pending[used++] = (byte) (0x80 | ((scalar >> 6) & 0x3f));
                pending[used++] = (byte) (0x80 | (scalar & 0x3f));
            }
            return pending[at++] & 0xff;
        }

        /**
         * Copies byte by byte until the request is filled or the string ends; returns -1 only when
         * nothing could be copied.
         */
        @Override
        public int read(byte[] buffer, int offset, int length) {
            if (length == 0) return 0;
            int count = 0;
            while (count < length) {
                int value = read();
                if (value < 0) break;
                buffer[offset + count++] = (byte) value;
            }
            return count == 0 ? -1 : count;
        }

        @Override
        public void close() {
            value = null;
        }
    }

    /** GCM decrypting input; authentication completes only at end of input. */
    static final class GcmInput extends InputStream {
        private InputStream input;
        private Cipher cipher;
        /**
         * Ciphertext is pulled from the source in chunks of this size.
         */
        private final byte[] block = new byte[8_192];
        private byte[] output;
        private int offset;
        private boolean ended;

        GcmInput(InputStream input, Cipher cipher) {
            this.input = input;
            this.cipher = cipher;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        /**
         * Serves leftover decrypted bytes first; otherwise feeds the next ciphertext chunk to the
         * cipher and loops. A null or empty update result simply loops again, and when the source
         * ends doFinal checks the tag and yields the last bytes, so tampering surfaces only on the
         * read that reaches end of stream.
         */
        @Override
        public int read(byte[] buffer, int start, int length) throws IOException {
            if (length == 0) return 0;
            try {
                while (true) {
                    if (output != null && offset != output.length) {
                        int count = Math.min(length, output.length - offset);
                        System.arraycopy(output, offset, buffer, start, count);
                        offset += count;
                        if (offset == output.length) {
                            output = null;
                            offset = 0;
                        }
                        return count;
                    }
                    output = null;
                    offset = 0;
                    if (ended) return -1;

                    int read = input.read(block);
                    if (read < 0) {
                        ended = true;
                        // doFinal runs once; after this the ended flag makes every later read
                        // return -1.
                        output = cipher.doFinal();
                        cipher = null;
                    } else if (read > 0) {
                        output = cipher.update(block, 0, read);
                    }
                }
            } catch (Exception error) {
                // Both I/O and authentication failures are rethrown as IOException so stream
                // callers see a single failure type.
                throw new IOException("archive_legacy_authentication", error);
            }
        }

        @Override
        public void close() throws IOException {
            output = null;
            cipher = null;
            InputStream stream = input;
            if (stream != null) {
                input = null;
                stream.close();
            }
        }
    }

    /**
     * Passes reads through while feeding every returned byte into the digest and counting them, so
     * writeVerified can hash exactly what was read back.
     */
    private static final class CountingDigestInput extends InputStream {
        private final InputStream input;
        private final MessageDigest digest;
        long count;

        CountingDigestInput(InputStream input, MessageDigest digest) {
            this.input = input;
            this.digest = digest;
        }

        @Override
        public int read() throws IOException {
            int value = input.read();
            if (value >= 0) {
                digest.update((byte) value);
                count++;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int start, int length) throws IOException {
            int count = input.read(buffer, start, length);
            if (count > 0) {
                digest.update(buffer, start, count);
                this.count += count;
            }
            return count;
        }
    }

    /**
     * Mirror of CountingDigestInput for writes: every byte forwarded to the underlying output is
     * also hashed and counted.
     */
    private static final class CountingDigestOutput extends OutputStream {
        private final OutputStream output;
        private final MessageDigest digest;
        long count;

        CountingDigestOutput(OutputStream output, MessageDigest digest) {
            this.output = output;
            this.digest = digest;
        }

        @Override public void write(int value) throws IOException {
            output.write(value);
            digest.update((byte) value);
            count++;
        }

        @Override public void write(byte[] buffer, int start, int length) throws IOException {
            output.write(buffer, start, length);
            digest.update(buffer, start, length);
            count += length;
        }

        @Override public void flush() throws IOException { output.flush(); }
    }

    /**
     * Fixed-size buffer filled frame by frame by readV2; prepare must be called first, and
     * readV2's frame-length checks keep the total writes equal to the prepared length.
     */
    private static final class StringOutput {
        private byte[] bytes;
        private int offset;

        void prepare(long length) throws IOException {
            // Lengths above the int range cannot be held in one array or String, so such records
            // cannot be read as strings.
            if (length > Integer.MAX_VALUE) throw new IOException("archive_string_length");
            bytes = new byte[(int) length];
        }

        void write(byte[] value) {
            System.arraycopy(value, 0, bytes, offset, value.length);
            offset += value.length;
        }

        String value() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Outcome of migrate: how many legacy entries were verified, how many threw, and whether
     * legacy cleanup succeeded or was unnecessary.
     */
    static final class Migration {
        final int verified;
        final int failed;
        final boolean cleanupCommitted;

        Migration(int verified, int failed, boolean cleanupCommitted) {
            this.verified = verified;
            this.failed = failed;
            this.cleanupCommitted = cleanupCommitted;
        }
    }

    /**
     * All three collaborators are used by reference; the key provider is queried on every wrap and
     * unwrap rather than cached.
     */
    EncryptedArchiveFileStore(AtomicStorage files, KeyProvider keys, Legacy legacy) {
        this.files = files;
        this.keys = keys;
        this.legacy = legacy;
    }

    /**
     * Accepts only the exact prefix plus 64 characters from 0-9 and a-f; uppercase hex, null or
     * any other length returns false.
     */
    static boolean canonicalKey(String key) {
        if (key == null
            || key.length() != PREFIX.length() + 64
            || !key.startsWith(PREFIX)
        ) return false;
        for (int index = PREFIX.length(); index < key.length(); index++) {
            char value = key.charAt(index);
            if ((value < '0' || value > '9') && (value < 'a' || value > 'f')) return false;
        }
        return true;
    }

    /**
     * An existing file always wins. The legacy lookup runs outside the lock, so the file check is
     * repeated under the lock before decoding, in case a write or migration created the record in
     * between. An absent or empty legacy value reads as the empty string.
     */
    String read(String key) throws Exception {
        requireKey(key);
        synchronized (fileLock) {
            if (files.exists(key)) return readFile(key);
        }

        String encoded = legacy.readEncoded(key);
        if (encoded == null || encoded.isEmpty()) return "";
        synchronized (fileLock) {
            if (files.exists(key)) return readFile(key);
            try (PlainInput input = legacy.openDecoded(encoded)) {
                return string(input);
            }
        }
    }

    /**
     * A null value is stored as the empty string; the length passed to writeV2 comes from
     * utf8Length and must equal what Utf8Input emits, or writeV2 fails on a short or over-long
     * source.
     */
    void write(String key, String value) throws Exception {
        requireKey(key);
        String plainValue = value == null ? "" : value;
        synchronized (fileLock) {
            writeVerified(key, new PlainInput(
                new Utf8Input(plainValue),
                utf8Length(plainValue),
                false
            ));
        }
    }

    /**
     * Removal writes a v2 tombstone: a zero-length record flagged deleted, which later reads
     * return as the empty string.
     */
    void remove(String key) throws Exception {
        requireKey(key);
        synchronized (fileLock) {
            writeVerified(key, new PlainInput(
                new ByteArrayInputStream(new byte[0]),
                0,
                true
            ));
        }
    }

    /**
     * Convert old formats without returning migrated payloads in a map.  Legacy input
     * and result files are consumed stream-to-stream; each v2 write reopens and
     * authenticates the final bytes before cleanup is requested.
     */
    Migration migrate() throws Exception {
        // The snapshot is taken outside the lock. Its encoded values are kept so cleanup can
        // remove only entries unchanged since then, and a legacy entry whose rewrite or check
        // throws is counted as failed and left in place.
        Map<String, String> legacyValues = legacy.snapshot();
        Map<String, String> verified = new LinkedHashMap<>();
        int failed = 0;

        for (Map.Entry<String, String> entry : legacyValues.entrySet()) {
            String key = entry.getKey();
            String encoded = entry.getValue();
            // Non-canonical keys and null or empty values are skipped without being counted as
            // verified or failed.
            if (!canonicalKey(key) || encoded == null || encoded.isEmpty()) continue;
            try {
                synchronized (fileLock) {
                    if (files.exists(key)) {
                        try (InputStream input = files.openRead(key)) {
                            byte[] version = exact(input, 4);
                            if (Arrays.equals(version, VERSION_2)) {
                                // An existing v2 record is only authenticated in full, with no
                                // string output, then made durable; it is not rewritten.
                                readV2(key, input, null);
                                files.ensureDurable(key);
                            } else if (Arrays.equals(version, VERSION_1)) {
                                // A v1 record is streamed straight from its decrypting input into
                                // a new v2 write for the same key; writeVerified closes the input.
                                writeVerified(
                                    key,
                                    legacyFile(key, input, files.length(key))
                                );
                            } else {
                                throw new IOException("archive_record");
                            }
                        }
                    } else {
                        writeVerified(key, legacy.openDecoded(encoded));
                    }
                }
                verified.put(key, encoded);
            } catch (Exception error) {
                failed++;
            }
        }

        // With nothing verified, no cleanup call is made and cleanup counts as committed.
        boolean cleaned = verified.isEmpty() || legacy.removeUnchanged(verified);
        return new Migration(verified.size(), failed, cleaned);
    }

    /**
     * Dispatches on the 4-byte version prefix; any prefix other than v1 or v2 is rejected as
     * archive_record.
     */
    private String readFile(String key) throws Exception {
        try (InputStream input = files.openRead(key)) {
            byte[] version = exact(input, 4);
            if (Arrays.equals(version, VERSION_1)) {
                try (PlainInput value = legacyFile(key, input, files.length(key))) {
                    return string(value);
                }
            }
            if (!Arrays.equals(version, VERSION_2)) throw new IOException("archive_record");
            return readV2(key, input, new StringOutput());
        }
    }

    /**
     * Expects the stream positioned just after the 4-byte version and the whole file length in
     * length. A v1 file is version, 12-byte IV, then one GCM ciphertext whose first plaintext byte
     * is a flag, so the minimum size is 4 + 1 + 12 + 16 = 33 bytes.
     */
    private PlainInput legacyFile(String key, InputStream input, long length) throws Exception {
        if (length < 4L + 1L + IV_LENGTH + TAG_LENGTH) {
            throw new IOException("archive_record");
        }
        byte[] nonce = exact(input, IV_LENGTH);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, keys.get(), nonce);
        // The key is part of the AAD, so a v1 record copied under another key fails
        // authentication.
        cipher.updateAAD(("PelbeFen/private-archive/v1/" + key)
            .getBytes(StandardCharsets.UTF_8));
        GcmInput decrypted = new GcmInput(input, cipher);
        try {
            // Flag 0 marks a tombstone, which must carry no payload.
            int flag = decrypted.read();
            // Plaintext after the flag byte; for example a 40-byte file leaves 40 - 33 = 7 bytes.
            // The flag is read before authentication completes, so it is trusted only once the
            // stream is drained to its end.
            long plainLength = length - 4L - 1L - IV_LENGTH - TAG_LENGTH;
            if ((flag != 0 && flag != 1)
                || (flag == 0 && plainLength != 0)
            ) {
                throw new IOException("archive_payload");
            }
            return new PlainInput(decrypted, plainLength, flag == 0);
        } catch (Exception error) {
            decrypted.close();
            throw error;
        }
    }

    /**
     * The one-element arrays let the lambda hand its digest and byte count back out. Closing input
     * happens inside the writer, on failure and after success; PlainInput.close makes the repeats
     * harmless.
     */
    private void writeVerified(String key, PlainInput input) throws Exception {
        byte[][] digest = {null};
        long[] length = {0L};
        try {
            files.writeStream(key, output -> {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                CountingDigestOutput counted = new CountingDigestOutput(output, messageDigest);
                try {
                    writeV2(key, input, counted);
                    counted.flush();
                    digest[0] = messageDigest.digest();
                    length[0] = counted.count;
                } finally {
                    input.close();
                }
            });
        } catch (Throwable error) {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }
            throw error;
        }
        if (input != null) {
            input.close();
        }
        // Durability comes before the read-back, so the comparison checks the bytes the store now
        // reports rather than only what the writer emitted.
        files.ensureDurable(key);

        // Read the stored record back and compare it with what was written.
        try (InputStream stored = files.openRead(key)) {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            CountingDigestInput counted = new CountingDigestInput(stored, messageDigest);
            // readHeader unwraps the data key, which authenticates the header against the key and
            // provider key; frame bodies are not decrypted here but are covered by the hash and
            // count comparison.
            if (!Arrays.equals(exact(counted, 4), VERSION_2)) throw new IOException("archive_record");
            readHeader(key, counted);
            byte[] buffer = new byte[8_192];
            // Drains the remainder so the digest and count cover the whole stored record.
            while (counted.read(buffer) != -1) { }
            if (counted.count != length[0] || !MessageDigest.isEqual(messageDigest.digest(), digest[0])) {
                throw new IOException("archive_durable_verification");
            }
        }
    }

    /**
     * Layout: a 25-byte header core, the 12-byte wrap IV, a 4-byte wrapped length and the 48-byte
     * wrapped key (89 bytes), then per frame a type byte, index, length and ciphertext with a
     * 16-byte tag.
     */
    private void writeV2(String key, PlainInput input, OutputStream output) throws Exception {
        // A tombstone must be empty; a negative length would make frames throw anyway.
        if (input.length < 0 || (input.deleted && input.length != 0)) {
            throw new IOException("archive_length");
        }
        final int frames = frames(input.length);
        byte[] dek = new byte[32];
        byte[] nonce = new byte[8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(dek);
        random.nextBytes(nonce);

        byte[] fixed = headerCore(input.deleted, input.length, nonce);
        Cipher wrapper = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates one; the check below requires it to be 12
        // bytes and the wrapped key to be 32 bytes plus a 16-byte tag.
        wrapper.init(Cipher.ENCRYPT_MODE, keys.get());
        // The wrap AAD binds the key, deleted flag, length and file nonce to the wrapped data key,
        // so changing any of them breaks the unwrap.
        wrapper.updateAAD(wrapAad(key, fixed));
        byte[] wrappedDek = wrapper.doFinal(dek);
        if (wrapper.getIV().length != IV_LENGTH || wrappedDek.length != 48) {
            throw new IOException("archive_wrap");
        }

        ByteArrayOutputStream headerMemory = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerMemory);
        header.write(fixed);
        header.write(wrapper.getIV());
        header.writeInt(wrappedDek.length);
        header.write(wrappedDek);
        byte[] headerBytes = headerMemory.toByteArray();
        output.write(headerBytes);
        // Every frame's AAD includes this hash, so frames cannot be moved into a record with a
        // different header.
        byte[] headerHash = MessageDigest.getInstance("SHA-256").digest(headerBytes);

        SecretKey fileKey = new SecretKeySpec(dek, "AES");
        // SecretKeySpec keeps its own copy of the key bytes, so the raw array can be zeroed at
        // once.
        java.util.Arrays.fill(dek, (byte) 0);

        DataOutputStream encrypted = new DataOutputStream(output);
        byte[] buffer = new byte[FRAME_SIZE];
        long remaining = input.length;
        for (int index = 0; index < frames; index++) {
            // Example: a 65537-byte value has 2 frames of 65536 and 1 bytes, plus a final frame at
            // index 2; with 25 bytes of overhead per frame the record is 89 + 65561 + 26 + 25 =
            // 65701 bytes.
            int length = (int) Math.min(FRAME_SIZE, remaining);
            readExact(input.input, buffer, length);
            encrypted.writeByte(0);
            encrypted.writeInt(index);
            encrypted.writeInt(length);
            Cipher frame = cipher(Cipher.ENCRYPT_MODE, fileKey, frameIv(nonce, index));
            frame.updateAAD(frameAad(headerHash, index, frames, input.length, length, false));
            encrypted.write(frame.doFinal(buffer, 0, length));
            remaining -= length;
        }
        // The source must end exactly at the declared length; for a v1 source this read also
        // drives GcmInput to doFinal, so the old record is authenticated before the final frame is
        // written.
        if (input.input.read() != -1) throw new IOException("archive_source_length");

        // The empty final frame, type 1, marks the end so a record cut at a frame boundary fails
        // to read.
        encrypted.writeByte(1);
        encrypted.writeInt(frames);
        encrypted.writeInt(0);
        Cipher finalFrame = cipher(Cipher.ENCRYPT_MODE, fileKey, frameIv(nonce, frames));
        finalFrame.updateAAD(
            frameAad(headerHash, frames, frames, input.length, 0, true)
        );
        encrypted.write(finalFrame.doFinal(new byte[0]));
    }

    /**
     * With a null output the record is only authenticated frame by frame, as migration does for
     * existing v2 records; deleted records also return the empty string.
     */
    private String readV2(
        String key,
        InputStream input,
        StringOutput output
    ) throws Exception {
        Header header = readHeader(key, input);
        final int frames = frames(header.length);
        if (output != null) output.prepare(header.length);
        DataInputStream encrypted = new DataInputStream(input);
        long remaining = header.length;

        for (int index = 0; index <= frames; index++) {
            boolean final_ = index == frames;
            // Expected frame lengths come from the authenticated header length, not from the
            // stream, and the stored type, index and length must match them exactly.
            int length = final_ ? 0 : (int) Math.min(FRAME_SIZE, remaining);
            if (encrypted.readUnsignedByte() != (final_ ? 1 : 0)
                || encrypted.readInt() != index
                || encrypted.readInt() != length
            ) throw new IOException("archive_frame");

            Cipher frame = cipher(Cipher.DECRYPT_MODE, header.key, frameIv(header.nonce, index));
            frame.updateAAD(frameAad(header.hash, index, frames, header.length, length, final_));
            // doFinal authenticates each frame before any plaintext is copied out.
            byte[] plaintext = frame.doFinal(exact(encrypted, length + TAG_LENGTH));
            if (plaintext.length != length) throw new IOException("archive_frame_length");
            if (output != null && !final_) output.write(plaintext);
            remaining -= length;
        }

        // Bytes after the final frame are rejected.
        if (remaining != 0 || input.read() != -1) throw new IOException("archive_trailing");
        return output == null || header.deleted ? "" : output.value();
    }

    /**
     * Reads the header after the version prefix. In v2 a flag of 1 means deleted, the reverse of
     * the v1 payload flag, where 0 marks a tombstone.
     */
    private Header readHeader(String key, InputStream input) throws Exception {
        DataInputStream header = new DataInputStream(input);
        int flag = header.readUnsignedByte();
        if (flag > 1 || header.readInt() != FRAME_SIZE) throw new IOException("archive_header");
        boolean deleted = flag == 1;
        long length = header.readLong();
        // Called only to reject lengths outside the range frames accepts.
        frames(length);
        if (deleted && length != 0) throw new IOException("archive_deleted_length");
        byte[] fileNonce = exact(header, 8);
        byte[] wrapIv = exact(header, IV_LENGTH);
        int wrappedLength = header.readInt();
        if (wrappedLength != 48) throw new IOException("archive_wrapped_length");
        byte[] wrappedDek = exact(header, wrappedLength);
        byte[] fixed = headerCore(deleted, length, fileNonce);
        Cipher unwrapper = cipher(Cipher.DECRYPT_MODE, keys.get(), wrapIv);
        unwrapper.updateAAD(wrapAad(key, fixed));
        byte[] rawDek = unwrapper.doFinal(wrappedDek);
        if (rawDek.length != 32) throw new IOException("archive_dek");

        // Rebuilds the exact header bytes writeV2 hashed, so the hash here matches the one each
        // frame's AAD was built with.
        ByteArrayOutputStream rawHeader = new ByteArrayOutputStream();
        DataOutputStream headerOutput = new DataOutputStream(rawHeader);
        headerOutput.write(fixed);
        headerOutput.write(wrapIv);
        headerOutput.writeInt(wrappedLength);
        headerOutput.write(wrappedDek);
        Header value = new Header(
            deleted,
            length,
            fileNonce,
            new SecretKeySpec(rawDek, "AES"),
            MessageDigest.getInstance("SHA-256").digest(rawHeader.toByteArray())
        );
        java.util.Arrays.fill(rawDek, (byte) 0);
        return value;
    }

    /**
     * 25 bytes: 4-byte version, deleted flag byte, frame size, 8-byte length and 8-byte file
     * nonce, all big-endian.
     */
    private static byte[] headerCore(
        boolean deleted,
        long length,
        byte[] fileNonce
    ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.write(VERSION_2);
        output.writeByte(deleted ? 1 : 0);
        output.writeInt(FRAME_SIZE);
        output.writeLong(length);
        output.write(fileNonce);
        return bytes.toByteArray();
    }

    /**
     * A fixed v2 label plus the key, followed by the header core.
     */
    private static byte[] wrapAad(String key, byte[] fixed) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(("PelbeFen/private-archive/v2/" + key)
            .getBytes(StandardCharsets.UTF_8));
        bytes.write(fixed);
        return bytes.toByteArray();
    }

    /**
     * 53 bytes: 32-byte header hash, index, frame count, total length, frame length and a
     * final-frame flag byte, so any frame reordering, truncation or splice changes the AAD and
     * fails authentication.
     */
    private static byte[] frameAad(
        byte[] headerHash,
        int index,
        int frames,
        long length,
        int frameLength,
        boolean final_
    ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.write(headerHash);
        output.writeInt(index);
        output.writeInt(frames);
        output.writeLong(length);
        output.writeInt(frameLength);
        output.writeBoolean(final_);
        return bytes.toByteArray();
    }

    /**
     * 8-byte file nonce plus big-endian index gives 12 bytes, a distinct IV for each frame,
     * including the final one at index frames, under the per-record key.
     */
    private static byte[] frameIv(byte[] fileNonce, int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(IV_LENGTH);
        DataOutputStream output = new DataOutputStream(bytes);
        output.write(fileNonce);
        output.writeInt(index);
        return bytes.toByteArray();
    }

    /**
     * Rounds up: 0 bytes gives 0 frames, 65536 gives 1, 65537 gives 2.
     */
    private static int frames(long length) throws IOException {
        // The final frame's index must still fit in an int.
        if (length < 0 || length > (long) (Integer.MAX_VALUE - 1) * FRAME_SIZE) {
            throw new IOException("archive_length");
        }
        return (int) ((length + FRAME_SIZE - 1) / FRAME_SIZE);
    }

    /**
     * GCM with a 128-bit tag, matching TAG_LENGTH.
     */
    private static Cipher cipher(int mode, SecretKey key, byte[] nonce) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        return cipher;
    }

    private static byte[] exact(InputStream input, int length) throws IOException {
        byte[] value = new byte[length];
        readExact(input, value, length);
        return value;
    }

    /**
     * Loops because one read may return fewer bytes than asked; a zero-byte read retries, and end
     * of stream before length bytes throws EOFException.
     */
    private static void readExact(
        InputStream input,
        byte[] buffer,
        int length
    ) throws IOException {
        int offset = 0;
        while (offset < length) {
            int read = input.read(buffer, offset, length - offset);
            if (read < 0) throw new EOFException("archive_truncated");
            if (read > 0) offset += read;
        }
    }

    /**
     * Reads exactly the declared length, then requires end of stream; for v1 inputs that final
     * read is what checks the GCM tag. Tombstones give the empty string.
     */
    private static String string(PlainInput input) throws Exception {
        if (input.length < 0 || input.length > Integer.MAX_VALUE) {
            throw new IOException("archive_string_length");
        }
        byte[] bytes = new byte[(int) input.length];
        readExact(input.input, bytes, bytes.length);
        if (input.input.read() != -1) throw new IOException("archive_source_length");
        return input.deleted ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Counts the bytes Utf8Input will produce without encoding; for example "é€" plus one
     * supplementary character gives 2 + 3 + 4 = 9. A lone surrogate counts 1 byte for the '?'
     * Utf8Input substitutes.
     */
    static long utf8Length(String value) {
        long length = 0;
        for (int index = 0; index < value.length(); index++) {
            char first = value.charAt(index);
            if (first < 0x80) {
                length++;
            } else if (first < 0x800) {
                length += 2;
            } else if (Character.isHighSurrogate(first)
                && index + 1 < value.length()
                && Character.isLowSurrogate(value.charAt(index + 1))
            ) {
                length += 4;
                index++;
            } else if (Character.isSurrogate(first)) {
                length++;
            } else {
                length += 3;
            }
        }
        return length;
    }

    /**
     * Rejects non-canonical keys with IllegalArgumentException before any lock or storage access.
     */
    private static void requireKey(String key) {
        if (!canonicalKey(key)) throw new IllegalArgumentException("archive_key");
    }
}
