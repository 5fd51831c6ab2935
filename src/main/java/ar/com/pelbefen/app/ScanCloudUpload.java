/*
 * Chooses the request body for publishing a snapshot: either a JSON Patch envelope against a base
 * version, or the whole snapshot as raw JSON. prepare tries the patch first. It falls back to raw
 * when patching is off, when the patch would not fit the fingerprint input limit, when the raw
 * snapshot is large, or when the patch is over the compact limit and no smaller than raw.
 * fingerprintInput wraps a chosen body for a fingerprint request.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Versioned JSON Patch is preferred before 700 KiB; RAW owns the large-body fallback. */
final class ScanCloudUpload {
    /**
     * Patch bodies up to this size are sent even when they are larger than the raw snapshot.
     */
    static final int COMPACT_LIMIT_BYTES = 256 * 1024;
    static final int RAW_SNAPSHOT_MIN_BYTES = 700 * 1024;
    final byte[] bytes;
    final boolean patch;

    private ScanCloudUpload(byte[] bytes, boolean patch) {
        this.bytes = bytes; this.patch = patch;
    }

    static byte[] patchBody(long baseVersion, JSONObject patch,
            JSONArray operations, boolean omitOperations) throws Exception {
        JSONObject body = new JSONObject()
                .put("baseVersion", baseVersion).put("patch", patch)
                .put("conflict_response", "metadata-only-v1");
        // An empty patch is marked explicitly so that it reads as a confirmation of the base
        // version.
        if (patch.length() == 0) body.put("empty_patch_confirmation_v1", true);
        if (!omitOperations) {
            body.put("scan_coordinations", operations);
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    static ScanCloudUpload prepare(JSONObject snapshot, long baseVersion,
            JSONObject patch, JSONArray coordinations, boolean omitCoordinations)
            throws Exception {
        return prepare(snapshot, baseVersion, patch, coordinations,
                omitCoordinations, true, 0);
    }

    static ScanCloudUpload prepare(JSONObject snapshot, long baseVersion,
            JSONObject patch, JSONArray coordinations, boolean omitCoordinations,
            boolean patchEnabled, int fingerprintInputLimit) throws Exception {
        // With patching off, the fingerprint limit and every size rule are skipped.
        if (!patchEnabled) return raw(snapshot);
        byte[] compact = patchBody(baseVersion, patch, coordinations,
                omitCoordinations);
        if (fingerprintInputLimit > 0
                && !fitsFingerprintInput(compact, fingerprintInputLimit))
            return raw(snapshot);
        // An empty patch that fits is sent as a confirmation without the snapshot.
        if (patch.length() == 0 && compact.length <= COMPACT_LIMIT_BYTES)
            return new ScanCloudUpload(compact, true);
        byte[] raw = snapshot.toString().getBytes(StandardCharsets.UTF_8);
        // For example, an 800 KiB raw snapshot is sent raw. A 500 KiB raw snapshot with a 300 KiB
        // patch sends the patch, since it is smaller. A 200 KiB raw snapshot with a 300 KiB patch
        // sends raw.
        if (raw.length >= RAW_SNAPSHOT_MIN_BYTES)
            return new ScanCloudUpload(raw, false);
        if (compact.length <= COMPACT_LIMIT_BYTES)
            return new ScanCloudUpload(compact, true);
        if (compact.length < raw.length)
            return new ScanCloudUpload(compact, true);
        return new ScanCloudUpload(raw, false);
    }

    private static ScanCloudUpload raw(JSONObject snapshot) {
        return new ScanCloudUpload(
                snapshot.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * For example, a 100000-byte body needs a limit of at least 201024. The long arithmetic keeps
     * a huge body from overflowing, and a null body never fits.
     */
    static boolean fitsFingerprintInput(byte[] body, int limitBytes) {
        // Room for two copies of the body plus the JSON envelope.
        return body != null && ((long)body.length * 2L + 1024L) <= limitBytes;
    }

    static JSONObject fingerprintInput(byte[] body) throws Exception {
        return new JSONObject().put("operation", "publicationFingerprint")
                .put("publicationBody", new String(body, StandardCharsets.UTF_8));
    }
}
