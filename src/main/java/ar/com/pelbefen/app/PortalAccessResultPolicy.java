/*
 * Reads the JSON result of a portal access attempt and decides whether it denies one resource or
 * needs a fresh login. login applies its checks in order: explicit login flags, then resource
 * denial as a veto, then a scan of several free-text fields after accents are removed. For the
 * "eje" source it also counts a generic access-denied text as a login signal.
 */
package ar.com.pelbefen.app;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

final class PortalAccessResultPolicy {
    private PortalAccessResultPolicy() {}

    static boolean resourceDenied(JSONObject result) {
        // A null result is never a denial. Either the boolean flag or the exact errorCode is
        // enough.
        return result != null && (
                result.optBoolean("resourceAccessDenied", false) ||
                        "resource-access-denied".equals(
                                result.optString("errorCode", "")));
    }

    static boolean login(JSONObject result, String fallbackSource) {
        if (result == null) return false;
        if (result.optBoolean("loginRequired", false) ||
                "login-required".equalsIgnoreCase(
                        result.optString("status", ""))) {
            return true;
        }
        // Explicit login flags win over resource denial. A resource denial, in turn, rules out any
        // login inferred from text.
        if (resourceDenied(result)) return false;

        // The result's own "source" field is used in preference to the fallback, and the value is
        // lowercased for the comparison below.
        String source = result.optString("source", fallbackSource == null
                ? ""
                : fallbackSource)
                .toLowerCase(Locale.ROOT);
        // Joins status, reason, error, message and detail with spaces, and absent fields add empty
        // text. NFD decomposition followed by removing marks turns "sesión" into "sesion" before
        // matching.
        String status = Normalizer.normalize(
                result.optString("status") + " " +
                        result.optString("reason") + " " +
                        result.optString("error") + " " +
                        result.optString("message") + " " +
                        result.optString("detail"),
                Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        // Only for the "eje" source, a text that PortalPolicy.textSignalsAccessDenied accepts
        // counts as a login requirement.
        if ("eje".equals(source) &&
                PortalPolicy.textSignalsAccessDenied(status)) {
            return true;
        }

        // (?s) lets .* cross line breaks. For example, "La sesion ha expirado" matches through
        // sesion\s+(?:ha\s+)?expirad.
        return status.matches("(?s).*(?:login-required|iniciar" +
                "\\s+sesion|inicio\\s+de\\s+sesion|sesion" +
                "\\s+(?:ha\\s+)?(?:expirad|vencid|cerrad)|token" +
                "\\s+expirad|requiere\\s+autenticacion).*");
    }
}
