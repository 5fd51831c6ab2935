/*
 * Validates and normalizes portal-import input for the "pjn", "mev" and "eje" court portals:
 * request ids, owner bindings, list modes, start and allowed URLs, and each scraped catalog row.
 * item turns one raw row into a canonical JSONObject whose id and identity come from link
 * parameters or from a verified PJN reference, and returns null to reject the row. Catalog.addPage
 * feeds each row of a page through item, drops duplicate ids while merging PJN import scopes, and
 * enforces the page and item limits. PjnSession is a small state machine that asks for login until
 * the session is authenticated and opens the catalog only once.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalImportPolicy {
    /**
     * MAX_ITEMS and MAX_PAGES bound Catalog.addPage, and MAX_CASE_NUMBER_LENGTH rejects overlong
     * PJN numbers in item; MAX_DURATION_MS works out to 5 * 60 * 1000 = 300000 ms and is not read
     * in this class.
     */
    static final int MAX_ITEMS = 5000;
    static final int MAX_PAGES = 200;
    static final int MAX_CASE_NUMBER_LENGTH = 150;
    static final long MAX_DURATION_MS = 5 * 60 * 1000L;

    private PortalImportPolicy() {}

    /**
     * "mev" maps to "scba-notificaciones", "pjn" and "eje" map to themselves, and any other value,
     * including null, yields "".
     */
    static String realm(String portal) {
        if ("mev".equals(portal)) return "scba-notificaciones";
        return "pjn".equals(portal) || "eje".equals(portal) ? portal : "";
    }

    static boolean validRequestId(String request) {
        // Accepts 8 to 100 letters, digits, underscores or hyphens; null is rejected.
        return request != null && request.matches("[A-Za-z0-9_-]{8,100}");
    }

    /**
     * Returns true only when epoch is positive, ownerKey is non-empty, the stored "ownerKey" is a
     * String equal to it, and the stored "accountEpoch" parses to exactly epoch; an
     * IllegalArgumentException from that parse counts as a mismatch.
     */
    static boolean matchesOwnerBinding(JSONObject owner, String ownerKey, long epoch) {
        if (owner == null || ownerKey == null || ownerKey.isEmpty() || epoch <= 0
                || !(owner.opt("ownerKey") instanceof String)
                || !ownerKey.equals(owner.opt("ownerKey"))) return false;
        try {
            return epoch == CourtAccountsPolicy.exactNonNegativeInteger(owner.opt("accountEpoch"));
        } catch (IllegalArgumentException rejected) {
            return false;
        }
    }

    /**
     * Accepts the English or the Spanish word and always returns the Spanish form, so "both"
     * becomes "ambos"; unknown values and null give "".
     */
    static String listMode(String value) {
        if ("favorites".equals(value) || "favoritos".equals(value)) return "favoritos";
        if ("related".equals(value) || "relacionados".equals(value)) return "relacionados";
        if ("both".equals(value) || "ambos".equals(value)) return "ambos";
        return "";
    }

    /**
     * For PJN, only mode "relacionados" opens the related list, and every other mode, "ambos"
     * included, opens the favorites list; "eje" and unknown portals have no start page and get "".
     */
    static String initialUrl(String portal, String mode) {
        if ("pjn".equals(portal)) {
            return "https://scw.pjn.gov.ar/scw/consultaLista"
                    + ("relacionados".equals(mode) ? "Relacionados" : "Favoritos") + ".seam";
        }
        if ("mev".equals(portal)) return "https://notificaciones.scba.gov.ar/InterfazBootstrap/vercausas.aspx";
        return "";
    }

    /**
     * Requires https, no user info and the default or 443 port. The path is lower-cased before
     * matching, so case variants of the listing page pass, and the query and fragment are not
     * checked. Null input, parse errors and portals other than pjn or mev all yield false.
     */
    static boolean allowedPage(String portal, String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost();
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            if ("pjn".equals(portal)) {
                return "scw.pjn.gov.ar".equalsIgnoreCase(host)
                        && path.matches("/scw/consultalista(favoritos|relacionados)\\.seam");
            }
            if ("mev".equals(portal)) {
                return "notificaciones.scba.gov.ar".equalsIgnoreCase(host)
                        && path.equals("/interfazbootstrap/vercausas.aspx");
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Accepts only the official PJN SSO, portal and SCW pages passed through while a session is established. */
    static boolean pjnSessionTransition(String value) {
        // The shared trust and logout checks run first, so a logout URL is refused even when its
        // host and path would otherwise be allowed.
        if (!CourtAccountsPolicy.trusted("pjn", value) || CourtAccountsPolicy.logoutUrl(value)) return false;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            String path = uri.getPath();
            if ("sso.pjn.gov.ar".equals(host) || "sso2.pjn.gov.ar".equals(host)) {
                return path.matches("/auth/realms/pjn/(?:protocol/openid-connect/auth|login-actions/authenticate)");
            }
            if ("portalpjn.pjn.gov.ar".equals(host)) return "/".equals(path) || "/inicio".equals(path);
            if (!"scw.pjn.gov.ar".equals(host)) return false;
            // homePrivado is matched on the raw, case-sensitive path, and it passes only with no
            // fragment and either no query or a single cid of 1 to 18 digits.
            if ("/scw/homePrivado.seam".equals(uri.getRawPath())) {
                return uri.getRawFragment() == null && (uri.getRawQuery() == null
                        || uri.getRawQuery().matches("cid=[0-9]{1,18}"));
            }
            return "/scw/".equals(path) || "/scw/home.seam".equals(path);
        } catch (Exception invalid) {
            return false;
        }
    }

    static String securePjnSessionReturn(String value) {
        return CourtAutoLoginRecoveryPolicy.securePjnHomeReturn(value);
    }

    /** Upgrades only http://scw.pjn.gov.ar/scw/expediente.seam?cid=digits to https; anything else yields "". */
    static String securePjnDetailReturn(String value) {
        // The 512-character cap is checked before any parsing.
        if (value == null || value.length() > 512) return "";
        try {
            URI uri = new URI(value);
            if (!"http".equals(uri.getScheme()) || !"scw.pjn.gov.ar".equals(uri.getHost())
                    || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null
                    || !"/scw/expediente.seam".equals(uri.getPath()) || uri.getRawQuery() == null
                    || !uri.getRawQuery().matches("cid=[0-9]{1,18}")) return "";
            return "https:" + value.substring(value.indexOf(':') + 1);
        } catch (Exception invalid) {
            return "";
        }
    }

    /**
     * Collapses each run of control or whitespace characters into one space, trims, then cuts to
     * max characters; null becomes "". With max 2, "  A\n\tB " first becomes "A B" and then "A ".
     */
    static String clean(String value, int max) {
        String clean = (value == null ? "" : value).replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    static boolean digits(String value) {
        // 1 to 18 digits always fit in a long, and the all-zero check rejects "000" while still
        // accepting "007".
        return value != null && value.matches("[0-9]{1,18}") && !value.matches("0+");
    }

    /**
     * Matches the URL-decoded name case-insensitively and returns the decoded, trimmed value;
     * pairs without "=" are skipped. An absent name, conflicting repeats and decode errors all
     * give "", so callers that require a non-empty value reject such links: "eid=5&EID=5" gives
     * "5", but "eid=5&eid=6" gives "".
     */
    static String param(URI uri, String name) {
        String value = "";
        boolean seen = false;
        for (String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length != 2 || !decoded(parts[0]).equalsIgnoreCase(name)) continue;
            try {
                String candidate = URLDecoder.decode(parts[1], "UTF-8").trim();
                if (seen) {
                    // Repeated parameters must all carry the same value.
                    if (!value.equals(candidate)) return "";
                    continue;
                }
                value = candidate;
                seen = true;
            } catch (Exception invalid) {
                return "";
            }
        }
        return value;
    }

    private static String decoded(String value) {
        // A name that fails to decode becomes "", so that pair is skipped for any non-empty
        // parameter name.
        try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception ignored) { return ""; }
    }

    /**
     * Returns null on any rejection: a portal mismatch, an empty cleaned title, a link longer than
     * 4096 characters, a portal-specific identity failure, or any exception. An accepted row
     * carries id, needsLink false, rebuilt metadata holding only the validated fields, and
     * identity {kind, parts}.
     */
    static JSONObject item(String selectedPortal, JSONObject source) {
        if (source == null || !selectedPortal.equals(source.optString("portal"))) return null;
        String title = clean(source.optString("caratula"), 700);
        String rawNumber = source.optString("number");
        // A PJN number that is too long is rejected outright instead of being truncated; other
        // portals truncate to 100 characters.
        if ("pjn".equals(selectedPortal) && rawNumber.length() > MAX_CASE_NUMBER_LENGTH) return null;
        String number = clean(rawNumber,
                "pjn".equals(selectedPortal) ? MAX_CASE_NUMBER_LENGTH : 100);
        String court = clean(source.optString("court"), 250);
        String link = source.optString("link", "");
        if (title.isEmpty() || link.length() > 4096) return null;
        JSONObject metadata = source.optJSONObject("metadata");
        if (metadata == null) metadata = new JSONObject();
        try {
            JSONObject clean = new JSONObject().put("caseNumber", number).put("court", court);
            String kind;
            JSONArray parts;
            String id;
            if ("pjn".equals(selectedPortal)) {
                // The number must be an optional 2 to 12 uppercase-letter prefix, then digits,
                // "/", a 2 to 4 digit year and optional extra "/digits" parts, such as "CIV
                // 12345/2020" or "12345/2020/1". A number that does not start with a letter also
                // needs a non-empty court.
                if (!number.matches("(?:[A-Z]{2,12}\\s*-?\\s*)?[0-9]+/[0-9]{2,4}(?:/[0-9]+)*")
                        || !number.matches("^[A-Z].*") && court.isEmpty()) return null;
                JSONObject reference = PortalImportPjnReference.from(source);
                // If a pjnReference key is present in the row or its metadata but cannot be read,
                // the row is rejected rather than falling back to its link.
                if ((source.has("pjnReference") || metadata.has("pjnReference")) && reference == null) return null;
                // The reference counts as verified only when it is marked verified and exactly
                // matches the reference parsed from the cleaned number; only then are the
                // reference, the flag and the import scopes (an empty array if absent) copied.
                boolean verified = PortalImportPjnReference.verified(source)
                        && PortalImportPjnReference.exact(reference, PortalImportPjnReference.parse(number));
                if (verified)
                    clean.put("pjnReference", reference).put("pjnReferenceVerified", true)
                            .put("pjnImportScopes", metadata.optJSONArray("pjnImportScopes") == null ? new JSONArray()
                                    : metadata.optJSONArray("pjnImportScopes"));
                if (link.isEmpty()) {
                    if (!verified) return null;
                    kind = "reference";
                    parts = PortalImportPjnReference.parts(reference);
                    id = "pjn:reference:" + parts;
                } else {
                    // The link must be an https consultaNovedad.seam URL with non-empty
                    // identificacion, idCamara and eid. Any of these that also appears in metadata
                    // must equal the link value after trimming. The id is "pjn:" plus the JSON
                    // array text, for example pjn:["1","2","3"].
                    URI uri = new URI(link);
                    if (!safeLink(uri, "scw.pjn.gov.ar", "/scw/consultaNovedad.seam") || param(uri, "identificacion").isEmpty()
                            || param(uri, "idCamara").isEmpty() || param(uri, "eid").isEmpty()) return null;
                    for (String name : new String[] { "identificacion", "idCamara", "eid" })
                        if (metadata.has(name) && !metadata.optString(name).trim().equals(param(uri, name)))
                            return null;
                    clean.put("identificacion", param(uri, "identificacion")).put("idCamara", param(uri, "idCamara"))
                            .put("eid", param(uri, "eid"));
                    parts = new JSONArray().put(param(uri, "identificacion")).put(param(uri, "idCamara"))
                            .put(param(uri, "eid"));
                    id = "pjn:" + parts.toString();
                    kind = "permanent";
                }
                // A verified reference overrides the link identity, while the link parameters stay
                // in metadata, so the id depends only on the reference parts.
                if (verified) {
                    kind = "reference";
                    parts = PortalImportPjnReference.parts(reference);
                    id = "pjn:reference:" + parts;
                }
            } else if ("mev".equals(selectedPortal)) {
                URI uri = new URI(link);
                String nid = param(uri, "nidCausa");
                // pidJuzgado is upper-cased before the check, so "gam12" with nidCausa 345 gives
                // the id "mev:GAM12:345".
                String courtId = param(uri, "pidJuzgado").toUpperCase(Locale.ROOT);
                if (!safeLink(uri, "mev.scba.gov.ar", "/procesales.asp") || !digits(nid)
                        || !courtId.matches("GAM[0-9]{1,18}")) return null;
                id = "mev:" + courtId + ":" + nid;
                parts = new JSONArray().put(nid).put(courtId);
                clean.put("nidCausa", nid).put("pidJuzgado", courtId).put("importRealm",
                        "scba-notificaciones");
                kind = "case";
            } else if ("eje".equals(selectedPortal)) {
                URI uri = new URI(link);
                // The cleaned metadata cuij must equal the link's cuij exactly; both may be empty,
                // because an empty cuij skips the pattern check and param returns "" when the name
                // is absent. expId must be non-zero digits and equal the link's expId.
                String cuij = clean(metadata.optString("cuij"), 100);
                String expId = metadata.optString("expId", "");
                if (!safeLink(uri, "eje.juscaba.gob.ar", "/iol-ui/u/expedientes")
                        || !cuij.isEmpty() && !cuij.matches("[A-Za-z0-9./ -]{3,100}")
                        || !cuij.equals(param(uri, "cuij")) || !digits(expId)
                        || !expId.equals(param(uri, "expId"))) return null;
                id = "eje:id:" + expId;
                parts = new JSONArray().put(expId);
                clean.put("cuij", cuij).put("expId", expId);
                kind = "expid";
            } else return null;
            return new JSONObject().put("id", id).put("portal", selectedPortal).put("caratula", title)
                    .put("number", number).put("court", court).put("link", link)
                    .put("needsLink", false).put("metadata", clean)
                    .put("identity", new JSONObject().put("kind", kind).put("parts", parts));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean safeLink(URI uri, String host, String path) {
        // The scheme is compared case-sensitively, the host and path case-insensitively, and the
        // query is not checked here.
        return "https".equals(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost())
                && path.equalsIgnoreCase(uri.getPath()) && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getFragment() == null;
    }

    /**
     * Holds the state of one import run: signatures detect repeated pages, ids dedupe items, pages
     * counts the pages that used up the budget, and skipped counts rows that item rejected.
     */
    static final class Catalog {
        final JSONArray items = new JSONArray();
        final Set<String> ids = new HashSet<>();
        final Set<String> signatures = new HashSet<>();
        int pages;
        int skipped;

        String addPage(String portal, JSONArray source, String signature) {
            // The repeat check runs before the limit check, and an empty signature disables it.
            // The page counter goes up before the null check, so an unrecognized response still
            // uses up page budget.
            if (!signature.isEmpty() && !signatures.add(signature)) return "repeated-page";
            if (pages >= MAX_PAGES) return "page-limit";
            pages++;
            if (source == null) return "response-unrecognized";
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = PortalImportPolicy.item(portal, source.optJSONObject(index));
                if (item == null) { skipped++; continue; }
                // For a duplicate id on PJN, the new scopes are merged into the stored item's
                // scope array in order, adding only strings not already present. On other portals
                // the duplicate is dropped, and it is not counted in skipped.
                if (!ids.add(item.optString("id"))) {
                    if ("pjn".equals(portal)) for (int existing = 0; existing < items.length(); existing++) {
                        JSONObject value = items.optJSONObject(existing);
                        if (value != null && value.optString("id").equals(item.optString("id"))) {
                            JSONArray existingScopes = PortalImportPjnReference.scopes(value);
                            JSONArray incomingScopes = PortalImportPjnReference.scopes(item);
                            Set<String> seen = new HashSet<>();
                            for (int scope = 0; scope < existingScopes.length(); scope++)
                                seen.add(existingScopes.optString(scope));
                            for (int scope = 0; scope < incomingScopes.length(); scope++)
                                if (seen.add(incomingScopes.optString(scope)))
                                    existingScopes.put(incomingScopes.optString(scope));
                            try { value.getJSONObject("metadata").put("pjnImportScopes", existingScopes); }
                            catch (Exception ignored) {}
                        }
                    }
                    continue;
                }
                // The cap is checked only for new ids: the 5001st distinct item stops the page
                // with "item-limit", and the rest of that page is not read, while items already
                // stored remain.
                if (items.length() >= MAX_ITEMS) return "item-limit";
                items.put(item);
            }
            return "";
        }
    }

    static final class PjnSession {
        enum Action { WAIT, LOGIN, OPEN_CATALOG, STOP }

        private boolean catalogRequested;

        /**
         * A login-type state returns LOGIN every time, and any other state except "authenticated"
         * (including a null state) returns WAIT. The first authenticated state returns
         * OPEN_CATALOG and later ones return STOP; LOGIN does not reset the flag.
         */
        Action observe(JSONObject state) {
            String value = state == null ? "" : state.optString("state");
            if ("form".equals(value) || "manual".equals(value) || "challenge".equals(value)
                    || "rejected".equals(value)) return Action.LOGIN;
            if (!"authenticated".equals(value)) return Action.WAIT;
            if (catalogRequested) return Action.STOP;
            catalogRequested = true;
            return Action.OPEN_CATALOG;
        }
    }
}
