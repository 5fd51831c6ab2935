/*
 * Keeps private files for upload bodies and response bodies in a no-backup directory, keyed by
 * random references held in two in-memory maps. An upload goes beginUpload, then appendUpload in
 * order until the declared size is reached, then acquireUpload leases it to one request and
 * consumeUpload deletes it; releaseUpload drops an upload that is not leased. A response file
 * comes from createResponseTarget and is then read whole by readInlineAndRelease, or read in
 * pieces by readResponseChunk and dropped by releaseResponse. Methods that touch the maps
 * synchronize on the store, and after close the begin, append, acquire, create and read-chunk
 * calls throw IllegalStateException.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Private files for chunked request bodies and large responses of PelbefenApiTransportPlugin.
 * References live only as long as this store; files left by an earlier process are deleted.
 */
final class PelbefenApiTransportStore {
    /** Same ceiling as the plugin's request body limit (50 MiB). */
    private static final long MAX_UPLOAD_BYTES = 52_428_800L;
    /**
     * Caps each readResponseChunk read at 1 MiB whatever the caller asks, which also bounds the
     * array it allocates.
     */
    private static final int MAX_READ_BYTES = 1_048_576;

    /**
     * Snapshot for the caller; a zero-byte upload is already complete when beginUpload returns it.
     */
    static final class UploadProgress {
        final String ref;
        final long nextOffset;
        final long totalBytes;
        final boolean complete;

        UploadProgress(String ref, long nextOffset, long totalBytes) {
            this.ref = ref;
            this.nextOffset = nextOffset;
            this.totalBytes = totalBytes;
            this.complete = nextOffset == totalBytes;
        }
    }

    /** A complete upload held by one request; consumeUpload deletes it. */
    static final class UploadLease {
        final String ref;
        final File file;
        final long byteLength;

        UploadLease(String ref, File file, long byteLength) {
            this.ref = ref;
            this.file = file;
            this.byteLength = byteLength;
        }
    }

    static final class ResponseTarget {
        final String ref;
        final File file;

        ResponseTarget(String ref, File file) {
            this.ref = ref;
            this.file = file;
        }
    }

    /**
     * Mutable state behind a reference: written counts bytes appended so far, and leased, set by
     * acquireUpload, blocks further appends, a release and a second acquire.
     */
    private static final class Upload {
        final File file;
        final long total;
        long written;
        boolean leased;

        Upload(File file, long total) {
            this.file = file;
            this.total = total;
        }
    }

    private final File directory;
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, File> responses = new HashMap<>();
    private boolean closed;

    /**
     * The maps start empty, so files from an earlier process can never be reached by a reference
     * and are deleted here.
     */
    PelbefenApiTransportStore(Context context) throws IOException {
        directory = new File(context.getApplicationContext().getNoBackupFilesDir(),
                "pelbefen-api-transport-v1");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("transport_storage_unavailable");
        }
        deleteAll();
    }

    synchronized UploadProgress beginUpload(long expectedBytes) throws IOException {
        requireOpen();
        // Zero is accepted and gives an empty file that can be acquired at once.
        if (expectedBytes < 0 || expectedBytes > MAX_UPLOAD_BYTES) {
            throw new IllegalArgumentException("byteLength debe estar entre 0 y 50 MiB.");
        }
        // The reference is also the file name; the up- and rs- prefixes keep upload and response
        // files apart in the one directory.
        String ref = "up-" + UUID.randomUUID();
        File file = new File(directory, ref);
        if (!file.createNewFile()) throw new IOException("No pude preparar la carga privada.");
        uploads.put(ref, new Upload(file, expectedBytes));
        return new UploadProgress(ref, 0, expectedBytes);
    }

    /** Chunks are appended in order: offset must equal the bytes written so far. */
    synchronized UploadProgress appendUpload(String ref, long offset, String dataBase64)
            throws IOException {
        requireOpen();
        Upload upload = upload(ref);
        if (upload.leased) throw new IllegalStateException("La carga privada ya esta en uso.");
        // Only the exact next offset is accepted, so a resent chunk is refused instead of being
        // appended twice, e.g. after 300 bytes only offset 300 passes.
        if (offset != upload.written) {
            throw new IllegalArgumentException("El chunk no continua la carga privada.");
        }
        byte[] bytes = Base64.decode(dataBase64 == null ? "" : dataBase64, Base64.DEFAULT);
        // Checked before writing, so an oversized chunk leaves the file untouched, e.g. total
        // 1000, written 900 and a 200-byte chunk is refused.
        if (upload.written + bytes.length > upload.total) {
            throw new IllegalArgumentException("El chunk supera el tamano declarado.");
        }
        try (FileOutputStream output = new FileOutputStream(upload.file, true)) {
            output.write(bytes);
        }
        // The counter moves only after the write returns without throwing.
        upload.written += bytes.length;
        return new UploadProgress(ref, upload.written, upload.total);
    }

    /** False for an unknown reference; an upload held by a request cannot be released. */
    synchronized boolean releaseUpload(String ref) {
        Upload upload = uploads.get(ref);
        if (upload == null) return false;
        if (upload.leased) throw new IllegalStateException("La carga privada esta en uso.");
        uploads.remove(ref);
        upload.file.delete();
        return true;
    }

    synchronized UploadLease acquireUpload(String ref) {
        requireOpen();
        Upload upload = upload(ref);
        if (upload.leased) throw new IllegalStateException("La carga privada ya esta en uso.");
        // Only a fully written upload may be lent to a request.
        if (upload.written != upload.total) {
            throw new IllegalStateException("La carga privada esta incompleta.");
        }
        upload.leased = true;
        return new UploadLease(ref, upload.file, upload.total);
    }

    /** Ends a lease and deletes its upload; null and repeated calls do nothing. */
    synchronized void consumeUpload(UploadLease lease) {
        if (lease == null) return;
        Upload upload = uploads.get(lease.ref);
        // The map entry is removed only while it still names the lease's file; the file is deleted
        // either way, and this also works after close.
        if (upload != null && upload.file.equals(lease.file)) uploads.remove(lease.ref);
        lease.file.delete();
    }

    synchronized ResponseTarget createResponseTarget() throws IOException {
        requireOpen();
        String ref = "rs-" + UUID.randomUUID();
        File file = new File(directory, ref);
        if (!file.createNewFile()) throw new IOException("response_target_unavailable");
        responses.put(ref, file);
        return new ResponseTarget(ref, file);
    }

    /**
     * Not synchronized itself; the file is discarded in the finally block even when reading it
     * fails.
     */
    byte[] readInlineAndRelease(ResponseTarget target) throws IOException {
        try {
            return Files.readAllBytes(target.file.toPath());
        } finally {
            discardResponse(target);
        }
    }

    synchronized void discardResponse(ResponseTarget target) {
        if (target == null) return;
        responses.remove(target.ref);
        target.file.delete();
    }

    /** Up to maxBytes (at most 1 MiB) from offset, as Base64; complete once the end is reached. */
    synchronized JSONObject readResponseChunk(String ref, long offset, int maxBytes)
            throws Exception {
        requireOpen();
        File file = responses.get(ref);
        if (file == null) throw new IllegalArgumentException("Respuesta privada desconocida.");
        if (maxBytes <= 0) throw new IllegalArgumentException("maxBytes debe ser positivo.");
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long total = input.length();
            if (offset < 0 || offset > total) {
                throw new IllegalArgumentException("Offset fuera de la respuesta privada.");
            }
            // Length is the smallest of maxBytes, 1 MiB and the bytes left, e.g. total 3,000,000,
            // offset 2,500,000 and maxBytes 2,000,000 read 500,000 bytes; offset equal to total
            // gives empty data marked complete.
            byte[] bytes = new byte[(int) Math.min(Math.min(maxBytes, MAX_READ_BYTES), total - offset)];
            input.seek(offset);
            input.readFully(bytes);
            long next = offset + bytes.length;
            return new JSONObject()
                    .put("responseRef", ref)
                    .put("offset", offset)
                    .put("nextOffset", next)
                    .put("totalBytes", total)
                    .put("complete", next == total)
                    .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
    }

    synchronized boolean releaseResponse(String ref) {
        File file = responses.remove(ref);
        if (file == null) return false;
        file.delete();
        return true;
    }

    /**
     * Forgets every reference and empties the directory; release, consume and discard calls still
     * run afterwards.
     */
    synchronized void close() {
        closed = true;
        uploads.clear();
        responses.clear();
        deleteAll();
    }

    private Upload upload(String ref) {
        Upload upload = uploads.get(ref);
        if (upload == null) throw new IllegalArgumentException("Carga privada desconocida.");
        return upload;
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("El almacenamiento privado esta cerrado.");
    }

    private void deleteAll() {
        File[] files = directory.listFiles();
        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
