/*
 * selected picks the single catalog item with a given id. options rebuilds that item through
 * PortalImportPolicy.item and builds reader options with no known movements. failure maps the
 * reader's result to an error code, where "" means the read is accepted. finishedAt formats the
 * completion time in UTC, and licenseFailure turns license gate results into a failure code.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates that an automatic read belongs to the selected final item and has a complete usable shape. */
final class PortalImportReadPolicy {
    private PortalImportReadPolicy() {}

    /**
     * Formats milliseconds as UTC with milliseconds, so 0 becomes "1970-01-01T00:00:00.000Z".
     */
    static String finishedAt(long now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(now));
    }

    /**
     * A missing or RETRY direct result gives "license-unavailable", and any outcome other than
     * ALLOWED gives "scan-not-allowed". The peculium result is checked only when needsPeculium is
     * set, and only a missing or RETRY result fails it.
     */
    static String licenseFailure(NativeLicenseGate.Result direct, NativeLicenseGate.Result peculium,
            boolean needsPeculium) {
        if (direct == null || direct.outcome == NativeLicenseGate.Outcome.RETRY) return "license-unavailable";
        if (direct.outcome != NativeLicenseGate.Outcome.ALLOWED) return "scan-not-allowed";
        if (needsPeculium && (peculium == null || peculium.outcome == NativeLicenseGate.Outcome.RETRY))
            return "license-unavailable";
        return "";
    }

    /**
     * Returns null unless exactly one item has the id, so duplicate ids are refused rather than
     * resolved to the first match.
     */
    static JSONObject selected(PortalImportPolicy.Catalog catalog, String id) {
        if (catalog == null || id == null || id.isEmpty()) return null;
        JSONObject found = null;
        for (int index = 0; index < catalog.items.length(); index++) {
            JSONObject current = catalog.items.optJSONObject(index);
            if (current == null || !id.equals(current.optString("id"))) continue;
            if (found != null) return null;
            found = current;
        }
        return found;
    }

    /**
     * The source is checked again through PortalImportPolicy.item, and a rejected source throws
     * IllegalArgumentException("identity-unverified"). MEV gets an empty caseNumber, and
     * requireCompleteRead is always true.
     */
    static JSONObject options(JSONObject source, boolean allowHistorical) throws Exception {
        JSONObject item = source == null ? null
                : PortalImportPolicy.item(source.optString("portal"), source);
        if (item == null) throw new IllegalArgumentException("identity-unverified");
        JSONObject options = new JSONObject()
                .put("id", item.getString("id")).put("source", item.getString("portal"))
                .put("url", item.getString("link")).put("title", item.getString("caratula"))
                .put("caseNumber", "mev".equals(item.getString("portal")) ? "" : item.optString("number"))
                .put("allowHistorical", allowHistorical) // latestMovementKey stays empty; never use a persisted cursor
                .put("latestMovementKey", "").put("knownMovementKeys", new JSONArray())
                .put("requireCompleteRead", true);
        // PJN reference fields are added only when the rebuilt item has a verified reference.
        if (PortalImportPjnReference.verified(item)) {
            options.put("pjnReference", PortalImportPjnReference.from(item))
                    .put("pjnReferenceVerified", true)
                    .put("pjnImportScopes", PortalImportPjnReference.scopes(item));
        }
        return options;
    }

    /**
     * Checks run in order, and the first match wins: login, reader navigation, missing result,
     * identity mismatch, pending access, denied access (with a MEV-specific code), incomplete
     * read, then generic failure. Only a result with ok set then goes on to the source,
     * case-detection, size and reader-method checks.
     */
    static String failure(JSONObject request, JSONObject result, String error, boolean loginRequired) {
        if (loginRequired || result != null && (result.optBoolean("loginRequired")
                || result.optBoolean("securityChallenge"))) return "login-required";
        if ("reader-navigation-unrecognized".equals(error)) return error;
        if (result == null) return "read-failed";
        if (result.optBoolean("identityMismatch")
                || "identity-mismatch".equals(result.optString("errorCode")))
            return "identity-mismatch";
        if (result.optBoolean("accessValidationPending")) return "access-validation-pending";
        if (result.optBoolean("resourceAccessDenied"))
            return request != null && "mev".equals(request.optString("portal"))
                    ? "mev-permission-denied" : "resource-access-denied";
        if (result.optBoolean("incomplete") || result.optBoolean("stoppedAtKnown")) return "incomplete-read";
        if ((error != null && !error.isEmpty()) || !result.optBoolean("ok")) return "read-failed";
        if (result.optBoolean("incomplete") || result.optBoolean("stoppedAtKnown")
                || result.optBoolean("identityMismatch")
                || result.optBoolean("resourceAccessDenied")) return "incomplete-read";
        String portal = request.optString("portal");
        if (!portal.equals(result.optString("source")) || !result.optBoolean("isCase")
                && !result.optBoolean("caseDetected")) return "identity-unverified";
        JSONArray movements = result.optJSONArray("movements");
        // The size limits are 3000 movements and 8 * 1024 * 1024 = 8388608 characters of result
        // JSON text.
        if (movements == null || movements.length() > 3000 || result.toString().length() > 8 * 1024 * 1024)
            return "read-limit";
        String method = result.optString("method");
        if ("pjn".equals(portal) && !"pjn-fetch-page".equals(method)
                && !"pjn-fetch-richfaces-pages".equals(method)
                || "mev".equals(portal) && !"mev-fetch-page".equals(method)
                        && !"mev-verified-dom".equals(method)
                || "eje".equals(portal) && !"eje-api".equals(method)) return "incomplete-read";
        // A PJN read with no movements is accepted only when emptyVerified is exactly Boolean
        // true; otherwise the identity checks still run, but their success return becomes
        // "incomplete-read".
        String incompleteEmpty = "pjn".equals(portal) && movements.length() == 0
                && !Boolean.TRUE.equals(result.opt("emptyVerified"))
                ? "incomplete-read" : "";
        try {
            URI requested = new URI(request.getString("link"));
            // For a reference identity, both request and result must be verified, and the request
            // reference must exactly match both the result's reference and the one parsed from its
            // caseNumber. The three link parameters are compared only when both URLs are permanent
            // links.
            if ("pjn".equals(portal) && "reference".equals(
                    request.getJSONObject("identity").optString("kind"))) {
                if (!PortalImportPjnReference.verified(request)
                        || !PortalImportPjnReference.verified(result)
                        || !PortalImportPjnReference.exact(PortalImportPjnReference.from(request),
                                PortalImportPjnReference.from(result))
                        || !PortalImportPjnReference.exact(PortalImportPjnReference.from(request),
                                PortalImportPjnReference.parse(result.optString("caseNumber"))))
                    return "identity-mismatch";
                // stableUrl falls back to url when absent.
                URI stable = new URI(result.optString("stableUrl", result.optString("url")));
                if (!PortalImportPjnReference.permanent(requested)
                        || !PortalImportPjnReference.permanent(stable)) return incompleteEmpty;
                for (String name : new String[] { "identificacion", "idCamara", "eid" })
                    if (!same(requested, stable, name, false)) return "identity-mismatch";
                return incompleteEmpty;
            }
            // Other identity kinds need an official pageUrl: https on the portal host, no user
            // info, and the default or 443 port.
            URI page = new URI(result.optString("pageUrl"));
            if (!officialPage(page, portal)) return "identity-unverified";
            // For PJN, the page must be expediente or consultaNovedad, the case numbers must
            // match, and the stable consultaNovedad URL must repeat the requested identificacion,
            // idCamara and eid.
            if ("pjn".equals(portal)) {
                if (!page.getPath().matches("(?i)/scw/(?:expediente|consultaNovedad)\\.seam"))
                    return "identity-unverified";
                String expected = request.optString("number");
                String actual = result.optString("caseNumber");
                if (expected.isEmpty() || actual.isEmpty()
                        || !PortalCaseRules.pageIdentityMatches(portal, portal, expected, actual))
                    return "identity-mismatch";
                URI stable = new URI(result.optString("stableUrl", result.optString("url")));
                if (!officialPage(stable, portal) || !"/scw/consultaNovedad.seam"
                        .equalsIgnoreCase(stable.getPath())) return "identity-unverified";
                for (String name : new String[] { "identificacion", "idCamara", "eid" })
                    if (!same(requested, stable, name, false)) return "identity-mismatch";
                return incompleteEmpty;
            }
            // nidCausa is compared exactly, and pidJuzgado without case, which fits item's
            // upper-casing of the court id.
            if ("mev".equals(portal)) {
                if (!"/procesales.asp".equalsIgnoreCase(page.getPath())
                        || !same(requested, page, "nidCausa", false)
                        || !same(requested, page, "pidJuzgado", true)) return "identity-mismatch";
                return incompleteEmpty;
            }
            // The requested link's expId must equal both the result metadata's expId and the page
            // URL's expId.
            if ("eje".equals(portal)) {
                JSONObject metadata = result.optJSONObject("metadata");
                String requestedId = PortalImportPolicy.param(requested, "expId");
                if (metadata == null || !requestedId.equals(metadata.optString("expId"))
                        || !same(requested, page, "expId", false)) return "identity-mismatch";
                return incompleteEmpty;
            }
        } catch (Exception ignored) {}
        return "identity-unverified";
    }

    private static boolean same(URI left, URI right, String name, boolean caseInsensitive) {
        // Both values must be non-empty, and because param returns "" for absent or conflicting
        // parameters, either case counts as a mismatch.
        String a = PortalImportPolicy.param(left, name), b = PortalImportPolicy.param(right, name);
        return !a.isEmpty() && !b.isEmpty() && (caseInsensitive
                ? a.toUpperCase(Locale.ROOT).equals(b.toUpperCase(Locale.ROOT)) : a.equals(b));
    }

    private static boolean officialPage(URI uri, String portal) {
        // Any portal other than pjn or mev maps to the EJE host; the path is left to the callers.
        String host = "pjn".equals(portal) ? "scw.pjn.gov.ar"
                : "mev".equals(portal) ? "mev.scba.gov.ar" : "eje.juscaba.gob.ar";
        return "https".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }
}
