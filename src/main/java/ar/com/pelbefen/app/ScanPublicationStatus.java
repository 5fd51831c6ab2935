/*
 * Settles an outbox write with novelty publications whose outcome is unknown by asking the cloud
 * about it instead of resending it. supported requires patchStatusV1 and a write id. prepare
 * checks the saved body against the staged digest and builds a lookup body carrying the write id,
 * base version, kind, digest, device and coordination contexts. resolve reads the answer: it
 * stores receipts and cloud version when the write was applied, or strips the write fields through
 * ScanPublicationReplay.retireRejected when it was not, then marks the outbox resolved. prepare
 * and resolve first run guard.check.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the cloud whether an earlier write with novelty publications was applied, instead of
 * replaying it blindly.
 */
final class ScanPublicationStatus {
    /**
     * Keeps the write id beside the request body so resolve can match it against the write_id of
     * the answer.
     */
    static final class Lookup {
        final JSONObject body;
        final String writeId;

        Lookup(JSONObject body, String writeId) {
            this.body = body;
            this.writeId = writeId;
        }
    }

    private ScanPublicationStatus() {}

    static boolean supported(JSONObject outbox) {
        return outbox.optBoolean("patchStatusV1", false)
                && !outbox.optString("writeId", "").isEmpty();
    }

    /**
     * The merge host answers the publicationFingerprint operation with {fingerprint, bodySha256};
     * the digest must be that of the saved body and the fingerprint 64 lowercase hex characters.
     */
    static String verifiedPatchFingerprint(JSONObject tentative, byte[] saved) throws Exception {
        // A null answer becomes "", which fails the pattern below, so it throws
        // scan_merge_rejected rather than a NullPointerException.
        String fingerprint = tentative == null ? "" : tentative.optString("fingerprint", "");
        if (!fingerprint.matches("[0-9a-f]{64}")
                || !sha256(saved).equals(tentative.optString("bodySha256", ""))) {
            throw new IOException("scan_merge_rejected");
        }
        return fingerprint;
    }

    /** The saved body must still match the staged digest; a patch needs its fingerprint. */
    static Lookup prepare(JSONObject outbox, JSONArray contexts, byte[] saved, String ownerKey,
            String deviceId, ScanCloudMergeHost.Guard guard) throws Exception {
        guard.check();
        if (ownerKey == null || ownerKey.isEmpty()) throw new IOException("scan_owner_mismatch");
        String digest = sha256(saved);
        // A body that changed since staging would describe a different write, so the lookup is
        // refused.
        if (!digest.equals(outbox.optString("sha256", ""))) {
            throw new IOException("scan_outbox_body_invalid");
        }
        String writeId = outbox.getString("writeId");
        // A missing kind counts as raw and sends no patch_fingerprint; a patch without
        // patchBodyFingerprint throws from getString.
        String kind = outbox.optString("uploadKind", "raw");
        JSONObject body = new JSONObject()
                .put("write_id", writeId)
                .put("base_version", outbox.getLong("baseVersion"))
                .put("upload_kind", kind)
                .put("body_sha256", digest)
                .put("device_id", deviceId)
                .put("scan_coordinations", ScanCommitNovelty.uploadContexts(
                        contexts, outbox.optJSONObject("noveltyPublications")));
        if ("patch".equals(kind)) {
            body.put("patch_fingerprint", outbox.getString("patchBodyFingerprint"));
        }
        return new Lookup(body, writeId);
    }

    /**
     * Only a 200 for the same write id settles the write: "applied" keeps its receipts,
     * "not_applied" retires it. Anything else leaves the outcome unknown and throws.
     */
    static JSONObject resolve(JSONObject outbox, Lookup lookup, int status, JSONObject payload,
            ScanCloudMergeHost.Guard guard) throws Exception {
        guard.check();
        if (status != 200 || payload == null
                || !lookup.writeId.equals(payload.optString("write_id", ""))) {
            throw new IOException("scan_cloud_write_unconfirmed");
        }
        String state = payload.optString("state", "");
        if ("applied".equals(state)) {
            JSONObject receipts = payload.optJSONObject("scan_commit_receipts");
            // Reads scan_cloud_version, then version, then 0; a 0 fails the check below.
            long version = payload.optLong("scan_cloud_version", payload.optLong("version", 0L));
            if (receipts == null || receipts.length() == 0) {
                throw new IOException("scan_commit_receipt_missing");
            }
            // With baseVersion 7, a version of 5 is rejected and 7 is accepted; a missing
            // baseVersion reads as -1, so any positive version passes.
            if (version <= 0L || version < outbox.optLong("baseVersion", -1L)) {
                throw new IOException("scan_commit_receipt_invalid");
            }
            outbox.put("receipts", receipts).put("cloudVersion", version);
        } else if ("not_applied".equals(state)) {
            ScanPublicationReplay.retireRejected(outbox);
        } else {
            throw new IOException("scan_cloud_write_unconfirmed");
        }
        // Both settled branches mark the outbox, but only the applied one leaves receipts, so
        // receiptRecovered stays false after not_applied.
        return outbox.put("originalReplayResolved", true);
    }

    static boolean receiptRecovered(JSONObject outbox) {
        return outbox.optBoolean("originalReplayResolved", false)
                && outbox.optJSONObject("receipts") != null
                && outbox.optLong("cloudVersion", 0L) > 0L;
    }

    private static String sha256(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff and padding to two digits yields 64 lowercase hex characters, the form
        // compared with the staged sha256 and bodySha256.
        for (byte current : MessageDigest.getInstance("SHA-256").digest(value)) {
            out.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return out.toString();
    }
}
