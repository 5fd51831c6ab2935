package ar.com.pelbefen.app;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Reply bodies of the app's API, which answers with one JSON object. */
final class PelbefenHttpPayload {
    private PelbefenHttpPayload() {}

    /**
     * A blank body gives an empty object. A body that is not a JSON object throws JSONException,
     * except on an error status (400 and above), where it gives an empty object so the status
     * alone reports the failure.
     */
    static JSONObject parse(int status, String raw) throws JSONException {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return new JSONObject();
        Object value;
        try {
            value = new JSONTokener(text).nextValue();
        } catch (JSONException invalid) {
            value = null;
        }
        if (value instanceof JSONObject) return (JSONObject) value;
        if (status >= 400) return new JSONObject();
        throw new JSONException("payload_not_object");
    }
}
