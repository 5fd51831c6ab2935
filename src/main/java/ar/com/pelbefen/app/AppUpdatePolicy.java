/*
 * Holds the fixed values of the update channel and pure checks used around it. A downloaded
 * manifest is validated strictly into a Release. Request ids are accepted only in canonical
 * lowercase UUID form. Statuses are classified as cancelable or terminal, and stored state is
 * matched against attempts and install callbacks. Also computes download percent, compares a built
 * APK with the release, and decides whether a silent install is eligible.
 */
package ar.com.pelbefen.app;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class AppUpdatePolicy {
    static final String MANIFEST_URL = "https://updates.example/android-release.json";
    static final String ORIGIN = "https://updates.example";
    static final String APP_ID = "ar.com.pelbefen.app";
    static final String CERTIFICATE = "3f9526a21c0326f2ee8ee09bab3c657aa08d0f7b91a0fe70d2e2bde9b3b1514c";
    /**
     * The manifest is capped at 16 KiB. release() requires an APK size strictly below 25 MiB.
     * ATTEMPT_MS is four minutes, that is 240000 ms.
     */
    static final int MAX_MANIFEST_BYTES = 16 * 1024;
    static final long MAX_APK_BYTES = 25L * 1024L * 1024L;
    static final long ATTEMPT_MS = 4L * 60L * 1000L;

    /**
     * Immutable view of a validated manifest. url() joins ORIGIN, /downloads/ and the apk name,
     * and json() rebuilds the manifest shape with the fixed schema, id and certificate.
     */
    final static class Release {
        final String version; final int versionCode; final String apk; final long bytes; final String sha256; final int minSdk;
        Release(String version, int code, String apk, long bytes, String sha256, int minSdk) { this.version=version; this.versionCode=code; this.apk=apk; this.bytes=bytes; this.sha256=sha256; this.minSdk=minSdk; }
        String url() { return ORIGIN + "/downloads/" + apk; }
        JSONObject json() throws Exception {
            return new JSONObject()
                .put("schemaVersion",1).put("applicationId",APP_ID).put("version",version)
                .put("versionCode",versionCode).put("apk",apk).put("bytes",bytes)
                .put("sha256",sha256).put("minSdk",minSdk).put("certificateSha256",CERTIFICATE);
        }
    }

    private AppUpdatePolicy() {}
    static Release release(JSONObject manifest) {
        // Rejects the manifest unless schemaVersion is exactly 1 and minSdk exactly 24, and
        // applicationId and certificateSha256 equal the constants.
        if (manifest == null || integer(manifest.opt("schemaVersion")) != 1 || !APP_ID.equals(manifest.opt("applicationId")) || integer(manifest.opt("minSdk")) != 24 || !CERTIFICATE.equals(manifest.opt("certificateSha256"))) throw invalid();
        Object version = manifest.opt("version"), apk = manifest.opt("apk"), sha = manifest.opt("sha256");
        // integer returns -1 for a missing or non-whole value, so such a versionCode or bytes
        // fails the positivity checks below.
        long code = integer(manifest.opt("versionCode")), bytes = integer(manifest.opt("bytes"));
        // Example: version "1.4.2", versionCode 37 needs apk "PelbeFen-Android-1.4.2-build37.apk".
        // Bounding code keeps the int cast below exact.
        if (!(version instanceof String) || !((String)version).matches("[0-9]+\\.[0-9]+\\.[0-9]+") || ((String)version).length() > 48
            || code <= 0 || code > Integer.MAX_VALUE || bytes <= 0 || bytes >= MAX_APK_BYTES
            || !(sha instanceof String) || !((String)sha).matches("[a-f0-9]{64}")
            || !("PelbeFen-Android-" + version + "-build" + code + ".apk").equals(apk)) throw invalid();
        // minSdk is passed as 24 because the check above already required exactly that value.
        return new Release((String)version,(int)code,(String)apk,bytes,(String)sha,24);
    }
    /**
     * Accepts only a Number whose finite double value equals its long value. For example 37 gives
     * 37, while 37.5 gives -1 because 37.5 differs from 37; a String "37" or NaN also gives -1.
     */
    private static long integer(Object value) {
        if (!(value instanceof Number)) return -1;
        Number number = (Number)value; double raw = number.doubleValue(); long whole = number.longValue();
        return Double.isFinite(raw) && raw == whole ? whole : -1;
    }
    /**
     * The regex admits only lowercase hex in 8-4-4-4-12 groups, and the UUID round trip must
     * reproduce the input exactly. Anything else maps to an empty string, which callers treat as
     * invalid.
     */
    static String requestId(String value) {
        if (value == null || !value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) return "";
        try { return UUID.fromString(value).toString().equals(value) ? value : ""; } catch (IllegalArgumentException error) { return ""; }
    }
    static boolean cancelable(String status) {
        return "checking".equals(status) || "downloading".equals(status) || "verifying".equals(status)
            || "permission".equals(status) || "ready".equals(status);
    }

    static boolean terminal(String status) {
        return "completed".equals(status) || "cancelled".equals(status)
            || "failed".equals(status) || "idle".equals(status);
    }

    /**
     * Both ids must be valid, both must equal the stored requestId and attempt, and the stored
     * status must be exactly active.
     */
    static boolean attemptMatches(JSONObject state, String requestId, String attempt) {
        return state != null && !requestId(requestId).isEmpty()
            && !requestId(attempt).isEmpty()
            && requestId.equals(state.optString("requestId"))
            && attempt.equals(state.optString("attempt"))
            && "active".equals(state.optString("status"));
    }

    static boolean callbackMatches(
        JSONObject state, String token, int session
    ) {
        // A missing sessionId reads as -1, which never equals an accepted session of at least 0. A
        // missing status reads as idle, which is terminal, so the match fails.
        return state != null
            && !requestId(state.optString("requestId")).isEmpty()
            && !requestId(token).isEmpty()
            && token.equals(state.optString("callbackToken"))
            && session >= 0
            && session == state.optInt("sessionId", -1)
            && ("installing".equals(state.optString("stage"))
            || "confirmation".equals(state.optString("stage")))
            && !terminal(state.optString("status", "idle"));
    }

    static boolean orphanedPreparation(
        String requestId, String destination, String active,
        String stored
    ) {
        // True only for the literal id preparing_install, when destination equals neither the
        // active path nor the stored one.
        return "preparing_install".equals(requestId)
            && !destination.equals(active)
            && !destination.equals(stored);
    }

    /**
     * For example, 5000000 of 20000000 gives 25. A non-positive total, a negative loaded value or
     * loaded above total gives 0.
     */
    static int percent(long loaded, long total) {
        return total <= 0 || loaded < 0 || loaded > total
            ? 0 : (int)(loaded * 100 / total);
    }
    /**
     * Both the installed and the signing certificate must equal CERTIFICATE, and size and hash
     * must equal the manifest values.
     */
    static boolean artifactMatches(Release expected, String packageName, long code, String version, int minSdk, String installedCertificate, String signedCertificate, long size, String sha256) { return expected != null && APP_ID.equals(packageName) && expected.versionCode == code && expected.version.equals(version) && expected.minSdk == minSdk && CERTIFICATE.equals(installedCertificate) && CERTIFICATE.equals(signedCertificate) && expected.bytes == size && expected.sha256.equals(sha256); }
    /**
     * Masking with 0xff keeps bytes non-negative, so byte -1 becomes ff, giving the lowercase form
     * that release() requires of sha256.
     */
    static String hex(byte[] raw) { StringBuilder out = new StringBuilder(raw.length * 2); for (byte value : raw) out.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return out.toString(); }
    static IllegalArgumentException invalid() { return new IllegalArgumentException("release_invalid"); }

    static boolean silentEligible(int sdk, int installer, boolean allowed) {
        // Minimum installer value per sdk: 31–32 need 29, 33 needs 30, 34 needs 31, 35 needs 33,
        // 36 needs 34, and 37 needs 35. The trailing 31 applies only below sdk 31, which the range
        // check rejects anyway.
        int required = sdk >= 37 ? 35 : sdk >= 36 ? 34 : sdk >= 35 ? 33
            : sdk >= 34 ? 31 : sdk >= 33 ? 30 : sdk >= 31 ? 29 : 31;
        // Only sdk 31 through 37 can qualify, and only when allowed is true. For example, sdk 34
        // with installer 31 passes, while installer 30 fails.
        return sdk >= 31 && allowed && sdk <= 37 && installer >= required;
    }
}
