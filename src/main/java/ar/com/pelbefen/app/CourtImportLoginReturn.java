/*
 * Validates the URL a PJN catalog page returns to, picks the entry URL for a court login, wraps
 * the page proof script that marks a PJN list as catalog-ready, and turns login evidence into a
 * WAIT, OPEN_SCW or RETURN action. A return URL passes the one-argument securePjnCatalogReturn and
 * then must match the selected list's path. The proof that withPjnCatalogProof produces in the
 * page is what observe later reads as evidence. One instance should follow one login, because the
 * SCW opening flag is never reset.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Decides when a court login may return to the import flow and builds the PJN catalog probe.
 */
final class CourtImportLoginReturn {
    /**
     * Query names allowed on a return URL. Each may appear at most once, and any other name
     * rejects the whole URL.
     */
    private static final String[] RETURN_QUERY =
        {"state", "session_state", "code", "iss", "cid"};

    /**
     * Set the first time observe returns OPEN_SCW, so an instance opens the SCW site at most once.
     */
    private boolean scwRequested;

    /**
     * WAIT keeps watching, OPEN_SCW asks for the SCW site after the main PJN portal authenticates,
     * and RETURN lets the import flow resume.
     */
    enum Action { WAIT, OPEN_SCW, RETURN }

    static String securePjnCatalogReturn(String value) {
        // Oversized input is refused before parsing.
        if (value == null || value.length() > 8192) return "";
        try {
            URI uri = new URI(value);
            if (!"http".equals(uri.getScheme())
                || !"scw.pjn.gov.ar".equals(uri.getHost())
                || uri.getUserInfo() != null
                || uri.getPort() != -1 || uri.getFragment() != null
                || !uri.getPath().matches(
                    "/scw/consultaLista(?:Favoritos|Relacionados)\\.seam")) {
                return "";
            }
            // A missing query yields no names, so a bare list URL is accepted.
            String rawQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            Set<String> names = new HashSet<>();
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                // Only the name before the first "=" is checked, after decoding, so "%63id=1"
                // counts as "cid". Values are not inspected.
                String name = URLDecoder.decode(pair.split("=", 2)[0], "UTF-8");
                // A repeated name fails Set.add, so "cid=1&cid=2" is rejected.
                if (!Arrays.asList(RETURN_QUERY).contains(name) || !names.add(name)) {
                    return "";
                }
            }
            // The scheme has been checked to be exactly "http", so the first colon is the scheme
            // separator and everything after it is kept unchanged.
            return "https" + value.substring(value.indexOf(':'));
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Accepts the return URL only when it points at the selected PJN list. */
    static String securePjnCatalogReturn(String value, String initialList) {
        String proof = securePjnCatalogReturn(value);
        String selectedMode = PortalImportPolicy.listMode(initialList);
        // The "ambos" mode is refused because the proof must match a single list's path.
        if (proof.isEmpty() || selectedMode.isEmpty()
            || "ambos".equals(selectedMode)) return "";
        try {
            // Only the paths are compared. The query kept in the proof, such as cid, does not
            // affect the match.
            return new URI(proof).getPath().equals(
                new URI(PortalImportPolicy.initialUrl("pjn", selectedMode)).getPath())
                ? proof : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Goes straight to the selected list's page for an authenticated PJN list, and throws on an
     * unrecognized list. Every other court gets its login URL.
     */
    static String entryUrl(String court, String selectedList, boolean authenticatedList) {
        if (authenticatedList && "pjn".equals(court)) {
            String list = PortalImportPolicy.listMode(selectedList);
            if (list.isEmpty()) {
                throw new IllegalArgumentException("El listado PJN no es valido.");
            }
            return PortalImportPolicy.initialUrl("pjn", list);
        }
        return CourtAutoLoginController.loginUrl(court);
    }

    /**
     * Wraps the collector's proof expression: an inconclusive result on a PJN SCW list page
     * becomes catalog-ready when exactly one visible data table and the menu's logout link exist.
     */
    static String withPjnCatalogProof(String proofExpression, String initialUrl) {
        // The proofExpression must evaluate to a JSON string. The page proof comes back unchanged
        // unless it is inconclusive without strictSurface. A URL differing from initialUrl in any
        // character yields "stale". The visible helper checks up to 48 ancestors and returns true
        // only after reaching the root, so deeper nodes count as hidden. It reads only the first
        // 12 alerts, 10 tables, 10 menu forms and 30 links. The logout actionMethod must be the
        // page name with .seam replaced by .xhtml, e.g.
        // "consultaListaFavoritos.xhtml:identity.logout". Any exception returns the original
        // proof.
        return "(function(){var proof=JSON.parse(" + proofExpression
            + ");if(proof.state!=='inconclusive'||proof.strictSurface)"
            + "return JSON.stringify(proof);try{if(location.href!==" + quote(initialUrl)
            + ")return JSON.stringify({state:'stale'});var u=new URL(location.href);"
            + "if(u.protocol!=='https:'||u.hostname!=='scw.pjn.gov.ar'||u.port||u.username||u.password"
            + "||!/^\\/scw\\/consultaLista(?:Favoritos|Relacionados)\\.seam$/.test(u.pathname))"
            + "return JSON.stringify(proof);"
            + "var visible=n=>{if(!n||!n.getClientRects().length)return false;var r=n.getBoundingClientRect();"
            + "if(r.width<=0||r.height<=0)return false;var p=n,i=0;for(;p&&i++<48;p=p.parentElement){"
            + "var s=getComputedStyle(p);if(p.hidden||p.getAttribute('aria-hidden')==='true'"
            + "||s.display==='none'||s.visibility!=='visible'||Number(s.opacity)===0)return false;"
            + "if(/hidden|clip/.test(s.overflowX+' '+s.overflowY)){var box=p.getBoundingClientRect();"
            + "if((/hidden|clip/.test(s.overflowX)&&box.width<=0)||(/hidden|clip/.test(s.overflowY)&&box.height<=0))"
            + "return false;}}return !p;};"
            + "if(Array.from(document.querySelectorAll('[role=alert],.alert-warning,.alert-danger,.ui-messages-error'))"
            + ".slice(0,12).filter(visible).some(n=>/sesi[o\u00f3]n.{0,60}(?:expir|caduc|venc|finaliz)|"
            + "session.{0,40}(?:expired|timeout)/i.test(String(n.textContent||'').slice(0,400))))"
            + "return JSON.stringify(proof);"
            + "var tables=Array.from(document.querySelectorAll('table[id*=dataTable]'))"
            + ".slice(0,10).filter(visible);"
            + "if(tables.length!==1)return JSON.stringify(proof);"
            // Only the menu form's logout link counts as proof of an authenticated session.
            + "var logout=Array.from(document.querySelectorAll('form[id$=\":menuNavigation\"]'))"
            + ".slice(0,10).some(form=>Array.from(form.querySelectorAll('a[href]'))"
            + ".slice(0,30).some(a=>{try{var x=new URL(a.getAttribute('href'),location.href),"
            + "keys=Array.from(x.searchParams.keys());"
            // The link must stay on the same page and carry only a unique actionMethod and cid.
            + "return /^Cerrar sesi[o\u00f3]n$/i.test(String(a.textContent||'').trim())"
            + "&&x.origin===u.origin&&!x.username&&!x.password&&!x.hash&&x.pathname===u.pathname"
            + "&&new Set(keys).size===keys.length"
            + "&&keys.includes('actionMethod')"
            + "&&keys.every(k=>k==='actionMethod'||k==='cid')"
            + "&&x.searchParams.get('actionMethod')===u.pathname.slice(u.pathname.lastIndexOf('/')+1)"
            + ".replace(/\\.seam$/,'.xhtml')+':identity.logout';}catch(_){return false;}}));"
            + "return JSON.stringify(logout?{state:'catalog-ready',scope:'pjn-scw'}:proof);"
            + "}catch(_){return JSON.stringify(proof);}})()";
    }

    Action observe(String realm, String url, JSONObject evidence, boolean active,
                   boolean ejeRouteReady) {
        // Nothing advances for an inactive flow, missing evidence, or a realm and URL pair that
        // CourtAccountsPolicy rejects.
        if (!active || evidence == null || !CourtAccountsPolicy.trusted(realm, url)) {
            return Action.WAIT;
        }
        // "catalog-ready" only counts for PJN. Every other realm needs the "authenticated" state.
        boolean ready = "pjn".equals(realm)
            && "catalog-ready".equals(evidence.optString("state"));
        if (!ready && !"authenticated".equals(evidence.optString("state"))) return Action.WAIT;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String path = uri.getPath();
            String scope = evidence.optString("scope");
            if ("pjn".equals(realm)) {
                if (ready) {
                    // A catalog-ready proof returns only on one of the two exact list paths. A
                    // catalog-ready proof elsewhere keeps waiting rather than falling back to the
                    // authenticated rules.
                    if ("pjn-scw".equals(scope) && "scw.pjn.gov.ar".equals(host)
                        && ("/scw/consultaListaRelacionados.seam".equals(path)
                        || "/scw/consultaListaFavoritos.seam".equals(path))) {
                        return Action.RETURN;
                    }
                    return Action.WAIT;
                }
                // After the first OPEN_SCW, a later pjn-main report falls to the SCW check below,
                // which fails on the portal host and gives WAIT.
                if ("pjn-main".equals(scope)
                    && "portalpjn.pjn.gov.ar".equals(host) && !scwRequested) {
                    scwRequested = true;
                    return Action.OPEN_SCW;
                }
                // An authenticated SCW session may return from any page under /scw/.
                return "pjn-scw".equals(scope) && "scw.pjn.gov.ar".equals(host)
                    && path.startsWith("/scw/") ? Action.RETURN : Action.WAIT;
            }
            if ("eje".equals(realm)) {
                // EJE also needs a continuation path under /iol-ui/u/ and the caller's
                // ejeRouteReady signal.
                return "eje".equals(scope) && "eje.juscaba.gob.ar".equals(host)
                    && path.startsWith("/iol-ui/u/") && ejeRouteReady
                    ? Action.RETURN : Action.WAIT;
            }
            if ("mev".equals(realm)) {
                return "mev".equals(scope) && "mev.scba.gov.ar".equals(host)
                    ? Action.RETURN : Action.WAIT;
            }
            if ("scba-notificaciones".equals(realm)) {
                return "scba-notificaciones".equals(scope)
                    && "notificaciones.scba.gov.ar".equals(host)
                    ? Action.RETURN : Action.WAIT;
            }
        } catch (Exception ignored) {
            // Fail closed on a malformed URL.
        }
        // Unknown realms, and the fall-through after a URL parse error, end here.
        return Action.WAIT;
    }

    /** A JSON string literal emitted by JSONObject is also a safe JS expression. */
    private static String quote(String value) {
        return JSONObject.quote(value);
    }
}
