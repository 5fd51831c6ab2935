/*
 * Runs a two-step handshake with a sign-up page and yields the account token it finally hands
 * over. handle accepts a message only from the fixed origin, in the top frame, on one of two
 * account pages. Each message passes a size limit, the flat-object scanner and then the org.json
 * parser. A "registration-ready" message gets back a context reply carrying the nonce, deviceId
 * and clientVersion, and it sets ready. A later "registration-complete" with the same nonce yields
 * an acceptance reply plus the token, userId and trial notice, after which the instance accepts
 * nothing. close() stops all further handling, and every rejection returns null.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

final class PublicRegistrationHandoff {
    static final String ORIGIN = "https://signup.example";
    /**
     * 16 * 1024 = 16384; handle applies it both to the UTF-16 char count and to the UTF-8 byte
     * count.
     */
    static final int MAX_MESSAGE_BYTES = 16 * 1024;

    /**
     * reply is the JSON text to send back; token and userId are null and trialNotice is "" for the
     * context reply to a ready message.
     */
    static final class Result {
        final String reply;
        final String token;
        final String userId;
        final String trialNotice;

        private Result(String reply, String token, String userId, String trialNotice) {
            this.reply = reply;
            this.token = token;
            this.userId = userId;
            this.trialNotice = trialNotice;
        }
    }

    private final String nonce;
    private final String deviceId;
    private final String clientVersion;

    /**
     * Set by a successful ready reply and required before a completion is accepted; only close()
     * clears it.
     */
    private boolean ready;
    /**
     * Set once a completion is accepted; from then on handle returns null for every message.
     */
    private boolean consumed;
    private boolean closed;

    /**
     * Each value must be non-blank, free of control characters and within its char limit (128,
     * 256, 128), or construction fails.
     */
    PublicRegistrationHandoff(String nonce, String deviceId, String clientVersion) {
        if (!nonEmpty(nonce, 128)
                || !nonEmpty(deviceId, 256)
                || !nonEmpty(clientVersion, 128)) {
            throw new IllegalArgumentException("Missing registration context");
        }
        this.nonce = nonce;
        this.deviceId = deviceId;
        this.clientVersion = clientVersion;
    }

    Result handle(String data, String sourceOrigin, boolean topFrame, String pageUrl) {
        if (closed || consumed || !topFrame || !ORIGIN.equals(sourceOrigin)
                || !isRegistrationPage(pageUrl)) {
            return null;
        }
        // The cheap char-length check runs before encoding; the byte check then catches wide text,
        // e.g. 6000 three-byte characters are 18000 bytes and are rejected. isFlatObject turns
        // away nested objects, arrays, numbers and booleans before any parsing.
        if (data == null || data.length() > MAX_MESSAGE_BYTES
                || data.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES
                || !isFlatObject(data)) return null;
        final JSONObject message;
        try {
            JSONTokener tokens = new JSONTokener(data);
            Object parsed = tokens.nextValue();
            // nextClean() returning 0 means only whitespace follows the object, so input such as
            // {"type":"x"}z is rejected.
            if (!(parsed instanceof JSONObject) || tokens.nextClean() != 0) return null;
            message = (JSONObject) parsed;
        } catch (Exception e) {
            return null;
        }

        // string() gives null for a missing or non-string value, so such a type matches neither
        // branch below.
        String type = string(message, "type");
        // A repeated ready message builds a fresh context reply each time, until a completion is
        // accepted or close() is called.
        if ("registration-ready".equals(type)) {
            try {
                JSONObject reply = new JSONObject()
                        .put("type", "registration-context")
                        .put("nonce", nonce)
                        .put("deviceId", deviceId)
                        .put("clientVersion", clientVersion);
                // Flip the gate only after the reply has been constructed.
                ready = true;
                return new Result(reply.toString(), null, null, "");
            } catch (Exception e) {
                return null;
            }
        }
        // A completion is honoured only after a ready reply and only when it echoes this
        // instance's nonce.
        if (!"registration-complete".equals(type) || !ready
                || !nonce.equals(string(message, "nonce"))) return null;

        String userId = string(message, "userId");
        String token = string(message, "token");
        if (!validToken(token) || !nonEmpty(userId, 256)) return null;
        // An absent trialNotice becomes ""; a present non-string value becomes null and then fails
        // validTrialNotice.
        String trialNotice = message.has("trialNotice")
                ? string(message, "trialNotice") : "";
        if (!validTrialNotice(trialNotice)) return null;

        try {
            // The returned reply does not echo the token.
            JSONObject reply = new JSONObject()
                    .put("type", "registration-accepted")
                    .put("nonce", nonce);
            // Set just before returning, so only the first accepted completion ever hands out a
            // token.
            consumed = true;
            return new Result(reply.toString(), token, userId, trialNotice);
        } catch (Exception e) {
            return null;
        }
    }

    void close() {
        closed = true;
        ready = false;
    }

    static boolean validTrialNotice(String value) {
        return "".equals(value)
                || "trial-review-required".equals(value)
                || "trial-unavailable".equals(value);
    }

    /**
     * Requires https, host signup.example in any case, no user info, the default port or 443, and
     * the exact raw path /account.html or /account; the query and fragment are not checked. A null
     * or malformed URL throws inside the try and yields false.
     */
    static boolean isRegistrationPage(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "signup.example".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("/account.html".equals(uri.getRawPath())
                    || "/account".equals(uri.getRawPath()));
        } catch (Exception e) {
            return false;
        }
    }

    private static String string(JSONObject message, String key) {
        Object value = message.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The maximum counts UTF-16 chars; a value made only of spaces counts as empty.
     */
    private static boolean nonEmpty(String value, int maximum) {
        if (value == null || value.length() > maximum || value.trim().isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Accepts 16 to 8192 characters drawn only from ASCII letters, digits, '.', '_' and '-'.
     */
    private static boolean validToken(String value) {
        if (value == null || value.length() < 16 || value.length() > 8192) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-';
            if (!safe) return false;
        }
        return true;
    }

    // Accepts only a single object whose keys and values are all JSON strings.
    private static boolean isFlatObject(String value) {
        // Trace for {"a":"b"}: skip to '{', read the key string, expect ':', read the value
        // string, then read '}' and require only whitespace up to the end. {"a":1} fails when
        // endString finds no quote at '1'.
        int i = skipSpace(value, 0);
        if (i >= value.length() || value.charAt(i++) != '{') return false;
        i = skipSpace(value, i);
        if (i < value.length() && value.charAt(i) == '}') {
            i = skipSpace(value, i + 1);
            return i == value.length();
        }
        // Each pass reads one key:value pair followed by ',' or '}'; a trailing comma, as in
        // {"a":"b",}, fails when endString meets '}'.
        while (i < value.length()) {
            i = endString(value, i);
            if (i < 0) return false;
            i = skipSpace(value, i);
            if (i >= value.length() || value.charAt(i++) != ':') return false;
            i = endString(value, skipSpace(value, i));
            if (i < 0) return false;
            i = skipSpace(value, i);
            if (i >= value.length()) return false;
            char delimiter = value.charAt(i++);
            if (delimiter == '}') return skipSpace(value, i) == value.length();
            if (delimiter != ',') return false;
            i = skipSpace(value, i);
        }
        // Reached only when the input ends right after a comma.
        return false;
    }

    /**
     * Skips just the four JSON whitespace characters and returns the first index that is not one
     * of them, or the length.
     */
    private static int skipSpace(String value, int index) {
        while (index < value.length() && " \t\r\n".indexOf(value.charAt(index)) >= 0) index++;
        return index;
    }

    private static int endString(String value, int index) {
        if (index >= value.length() || value.charAt(index++) != '"') return -1;
        while (index < value.length()) {
            char c = value.charAt(index++);
            if (c == '"') return index;
            if (c < 0x20) return -1;
            if (c != '\\') continue;
            if (index >= value.length()) return -1;
            c = value.charAt(index++);
            if (c == 'u') {
                if (index + 4 > value.length()) return -1;
                for (int i = 0; i < 4; i++) {
                    char h = value.charAt(index++);
                    if ((h < '0' || h > '9') && (h < 'a' || h > 'f')
                            && (h < 'A' || h > 'F')) return -1;
                }
            } else if ("\"\\/bfnrt".indexOf(c) < 0) {
                return -1;
            }
        }
        return -1;
    }
}
