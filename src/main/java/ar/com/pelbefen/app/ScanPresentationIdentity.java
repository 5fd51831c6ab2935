package ar.com.pelbefen.app;

import org.json.JSONException;
import org.json.JSONObject;

/** The coordinated run a scan state is presented under: run id, mode and command sequence. */
final class ScanPresentationIdentity {
    private static final String[] FIELDS = {
            "coordinationRunId", "coordinationMode", "coordinationCommandSeq"};

    private ScanPresentationIdentity() {}

    /** Copies only the identity fields present in source; a null side copies nothing. */
    static void copy(JSONObject target, JSONObject source) throws JSONException {
        if (target == null || source == null) return;
        for (String field : FIELDS) {
            if (source.has(field)) target.put(field, source.opt(field));
        }
    }

    /**
     * The identity of the first of primary and fallback that names a run, taken whole so fields
     * of two runs never mix. Empty when neither names one.
     */
    static JSONObject resolve(JSONObject primary, JSONObject fallback) {
        JSONObject identity = new JSONObject();
        for (JSONObject source : new JSONObject[]{primary, fallback}) {
            if (source == null || source.optString("coordinationRunId", "").isEmpty()) continue;
            try {
                copy(identity, source);
            } catch (JSONException ignored) {
            }
            break;
        }
        return identity;
    }
}
