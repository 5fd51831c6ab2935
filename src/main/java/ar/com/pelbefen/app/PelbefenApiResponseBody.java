/*
 * Copies one HTTP response body into an output stream. It enforces separate limits on raw wire
 * bytes and decoded bytes, checks the declared length, and hashes the decoded content. Only
 * identity or gzip encoding is accepted. Raw bytes are counted by the nested CountingInputStream,
 * which throws as soon as the wire limit is passed, even partway through decompression. Result
 * reports both byte counts, the SHA-256 of the decoded bytes and whether gzip was used.
 */
package ar.com.pelbefen.app;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/** Bounded, hashed, decoded copy for the single supported API response body. */
final class PelbefenApiResponseBody {
    static final class Result {
        /**
         * Decoded byte count. wireBytes counts raw bytes before decompression, and the two are
         * equal when not compressed.
         */
        final long logicalBytes;
        final long wireBytes;
        final String sha256;
        final boolean compressed;

        Result(long logicalBytes, long wireBytes, String sha256, boolean compressed) {
            this.logicalBytes = logicalBytes;
            this.wireBytes = wireBytes;
            this.sha256 = sha256;
            this.compressed = compressed;
        }
    }

    static final class ResponseTooLargeException extends IOException {
        ResponseTooLargeException() { super("response_too_large"); }
    }

    private PelbefenApiResponseBody() {}

    static Result copy(InputStream raw, OutputStream output, String rawEncoding,
            long expectedRawBytes, long maximumLogicalBytes,
            long maximumWireBytes) throws IOException {
        if (output == null) throw new IllegalArgumentException("output_required");
        if (maximumLogicalBytes < 0 || maximumWireBytes < 0) {
            throw new IllegalArgumentException("invalid_response_limit");
        }
        String encoding = normalizedEncoding(rawEncoding);
        boolean compressed = "gzip".equals(encoding);
        // An empty or "identity" value means no decoding and "gzip" means decompression. Anything
        // else, such as "br", is rejected.
        if (!encoding.isEmpty() && !"identity".equals(encoding) && !compressed) {
            throw new IOException("unsupported_content_encoding");
        }
        // A negative expectedRawBytes means the length is unknown: it passes this check and skips
        // the mismatch check below.
        if (expectedRawBytes > maximumWireBytes) throw new ResponseTooLargeException();
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception error) {
            throw new IOException("sha256_unavailable", error);
        }
        if (raw == null) {
            // A missing body yields zero counts and the SHA-256 of empty input.
            return new Result(0L, 0L, hexadecimal(digest.digest()), compressed);
        }
        CountingInputStream wire = new CountingInputStream(raw, maximumWireBytes);
        // Closing the decoding stream closes the counting wrapper and the raw stream with it.
        // Reading the gzip header already counts against the wire limit.
        try (InputStream decoded = compressed ? new GZIPInputStream(wire) : wire) {
            byte[] buffer = new byte[16 * 1024];
            long logical = 0L;
            while (true) {
                int read = decoded.read(buffer);
                if (read < 0) break;
                logical += read;
                // The limit is checked before writing, so output never receives more than
                // maximumLogicalBytes. With a limit of 20000 and 16384-byte reads, the first chunk
                // is written and the second throws at 32768.
                if (logical > maximumLogicalBytes) throw new ResponseTooLargeException();
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
            // The declared length is compared with raw bytes after the whole stream has been read,
            // not with the decoded size.
            if (expectedRawBytes >= 0 && wire.count() != expectedRawBytes) {
                throw new IOException("response_length_mismatch");
            }
            // The hash covers the decoded bytes written to output, not the compressed wire form.
            return new Result(logical, wire.count(), hexadecimal(digest.digest()),
                    compressed);
        }
    }

    private static String normalizedEncoding(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String hexadecimal(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    private static final class CountingInputStream extends FilterInputStream {
        private final long maximum;
        private long count;

        CountingInputStream(InputStream source, long maximum) {
            super(source);
            this.maximum = maximum;
        }

        long count() { return count; }

        @Override public int read() throws IOException {
            int value = super.read();
            // End-of-stream (-1) is not counted, only real bytes.
            if (value >= 0) add(1);
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            // Zero-length or end-of-stream reads leave the count unchanged.
            if (read > 0) add(read);
            return read;
        }

        private void add(long amount) throws ResponseTooLargeException {
            count += amount;
            // Reaching the maximum exactly is allowed, and only exceeding it throws.
            if (count > maximum) throw new ResponseTooLargeException();
        }
    }
}
