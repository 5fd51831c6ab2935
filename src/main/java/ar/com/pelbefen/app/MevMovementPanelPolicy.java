/*
 * Finds the recorded movement in a panel session whose official proveido.asp document URL has
 * exactly the same query as the viewer URL. Before searching, it checks that the session is bound
 * to the given owner, epoch and case, and that the viewer's case and court ids agree with the
 * session's procesales.asp case URL. pageAllowsPanel separately gates the panel on a page result,
 * while the private helpers parse and compare URLs.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/** Pure provenance checks for native analysis of one validated MEV document. */
final class MevMovementPanelPolicy {
    private MevMovementPanelPolicy() {}

    static JSONObject findMovement(MovementPanelSessionStore.Session session,
            String ownerKey, long accountEpoch, String caseId, String viewerUrl) {
        // Every failed precondition in this method yields null rather than an exception.
        if (!bound(session, ownerKey, accountEpoch, caseId)) return null;
        URI proveido = officialUri(viewerUrl, "/proveido.asp");
        URI procesales = officialUri(session.caseUrl, "/procesales.asp");
        if (proveido == null || procesales == null) return null;
        Map<String, String> documentQuery = query(proveido);
        Map<String, String> caseQuery = query(procesales);
        // An empty viewer query cannot identify a document, and the case URL must carry nidcausa
        // to compare against.
        if (documentQuery == null || documentQuery.isEmpty()
                || caseQuery == null || value(caseQuery, "nidcausa").isEmpty()) return null;
        String[] caseKeys = {"pidcausa", "nidcausa", "scodi"};
        // Each of pidcausa, nidcausa and scodi, when present in the viewer query, must equal the
        // case's nidcausa; viewer pidcausa=55 against case nidcausa=55 passes, while 56 returns
        // null.
        for (String key : caseKeys) {
            if (!value(documentQuery, key).isEmpty()
                    && !value(documentQuery, key).equals(value(caseQuery, "nidcausa"))) return null;
        }
        // A court id present on both sides must match.
        if (!value(documentQuery, "pidjuzgado").isEmpty()
                && !value(caseQuery, "pidjuzgado").isEmpty()
                && !value(documentQuery, "pidjuzgado").equals(value(caseQuery, "pidjuzgado"))) {
            return null;
        }
        for (int index = 0; index < session.movements.length(); index++) {
            JSONObject movement = session.movements.optJSONObject(index);
            if (movement == null) continue;
            String movementUrl = "";
            // The first non-blank value among url, link, documentUrl and pdfUrl is used.
            for (String key : new String[]{"url", "link", "documentUrl", "pdfUrl"}) {
                movementUrl = movement.optString(key, "").trim();
                if (!movementUrl.isEmpty()) break;
            }
            URI uri = officialUri(movementUrl, "/proveido.asp");
            if (uri == null) continue;
            // TreeMap equality ignores parameter order but requires the same names and values, so
            // "a=1&b=2" matches "b=2&a=1" while an extra parameter does not.
            if (documentQuery.equals(query(uri))) return movement;
        }
        return null;
    }

    static boolean bound(MovementPanelSessionStore.Session session, String ownerKey,
            long accountEpoch, String caseId) {
        // Epoch 0 is accepted; negative epochs and empty owner or case ids are not.
        return session != null && "mev".equals(session.source)
                && ownerKey != null && !ownerKey.isEmpty()
                && ownerKey.equals(session.ownerKey)
                && accountEpoch >= 0 && accountEpoch == session.accountEpoch
                && caseId != null && !caseId.isEmpty()
                && caseId.equals(session.caseId);
    }

    /** Only a clean, non-null MEV page result allows the panel. */
    static boolean pageAllowsPanel(JSONObject page) {
        return page != null
                && "mev".equals(page.optString("source", ""))
                && !PortalAccessResultPolicy.login(page, "mev")
                && !page.optBoolean("securityChallenge", false)
                && !PortalAccessResultPolicy.resourceDenied(page)
                && !page.optBoolean("identityMismatch", false)
                && page.optString("error", "").isEmpty();
    }

    private static URI officialUri(String value, String path) {
        try {
            URI uri = new URI(value == null ? "" : value.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!("https".equals(scheme) || "http".equals(scheme))
                    || !"mev.scba.gov.ar".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || !(uri.getPort() == -1
                    || uri.getPort() == ("https".equals(scheme) ? 443 : 80))
                    || !path.equalsIgnoreCase(uri.getPath())) return null;
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Map<String, String> query(URI uri) {
        try {
            Map<String, String> values = new TreeMap<>();
            String raw = uri.getRawQuery();
            if (raw == null || raw.isEmpty()) return values;
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                // Names are decoded and lowercased, so "PIDCAUSA" and "pidcausa" collide; decoding
                // also turns + into a space.
                String name = URLDecoder.decode(pair[0], "UTF-8").toLowerCase(Locale.ROOT);
                String value = URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8");
                // A duplicate or empty name makes the whole query ambiguous, so null is returned,
                // as it is for a malformed percent escape.
                if (name.isEmpty() || values.containsKey(name)) return null;
                values.put(name, value);
            }
            return values;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String value(Map<String, String> values, String key) {
        // Absent and empty parameters are treated alike.
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
