package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Replays the write staged in an outbox attempt with exactly the bytes that were recorded. */
final class ScanPublicationReplay {
    private static final String[] WRITE_FIELDS = {"writeId", "baseVersion", "sha256",
            "uploadKind", "patchStatusV1", "noveltyPublications", "patchBodyFingerprint"};

    interface Writer<R> {
        R write(boolean patch, long baseVersion, String writeId, byte[] body,
                JSONArray uploadContexts) throws Exception;
    }

    private ScanPublicationReplay() {}

    /**
     * Sends the saved body again under the recorded write id and base version. The commit proofs
     * are rebuilt from the same contexts and publications; no contexts means none are sent.
     */
    static <R> R execute(JSONObject outbox, JSONArray contexts, byte[] saved,
            ScanCloudMergeHost.Guard guard, Writer<R> writer) throws Exception {
        guard.check();
        JSONArray uploadContexts = contexts.length() == 0 ? contexts
                : ScanCommitNovelty.uploadContexts(contexts,
                        outbox.optJSONObject("noveltyPublications"));
        return writer.write("patch".equals(outbox.optString("uploadKind")),
                outbox.getLong("baseVersion"), outbox.getString("writeId"), saved,
                uploadContexts);
    }

    /**
     * Drops the fields of the write so it can never be replayed; contexts and fingerprints of the
     * attempt stay.
     */
    static void retireRejected(JSONObject outbox) {
        for (String field : WRITE_FIELDS) outbox.remove(field);
    }
}
