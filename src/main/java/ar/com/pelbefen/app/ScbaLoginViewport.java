/*
 * matches accepts only https on that host, with a default or 443 port and the exact login path in
 * any letter case. script builds a self-contained JavaScript expression to be evaluated in the
 * page. It first checks that the page is still at the expected URL and shows a password field in
 * the login form. It then sets the viewport meta and adds a marked style element once.
 */
package ar.com.pelbefen.app;

import java.util.Locale;

import org.json.JSONObject;

/** Matches the SCBA login page and builds a script that fits it to a mobile viewport. */
final class ScbaLoginViewport {
    private ScbaLoginViewport() {}

    static boolean matches(String scheme, String host, int port, String path) {
        // A null path becomes empty and never matches; only letter case is ignored, so
        // "/InterfazBootstrap/Login.aspx" matches.
        String normalizedPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        // -1 is what URI-style getPort returns when the URL names no port.
        return "https".equalsIgnoreCase(scheme)
                && "notificaciones.scba.gov.ar".equalsIgnoreCase(host)
                && (port == -1 || port == 443)
                && "/interfazbootstrap/login.aspx".equals(normalizedPath);
    }

    /** The script returns 'stale', 'missing', 'ready' or 'error'. */
    static String script(String expectedUrl) {
        // JSONObject.quote makes the URL a valid JS string literal, and location.href must equal
        // it exactly. The style element's id marks a finished run, so repeated calls return
        // 'ready' without adding a second style.
        return "(function(){try{"
                + "if(location.href!==" + JSONObject.quote(expectedUrl) + ")return 'stale';"
                + "var login=document.getElementById('login-unificado');"
                + "if(!login||!login.querySelector('input[type=password]')||!document.head)return 'missing';"
                + "if(document.getElementById('__pelbefenScbaViewport'))return 'ready';"
                + "var viewport=document.querySelector('meta[name=viewport]');"
                + "if(!viewport){viewport=document.createElement('meta');viewport.name='viewport';document.head.appendChild(viewport);}"
                + "viewport.content='width=device-width,initial-scale=1,maximum-scale=5,user-scalable=yes';"
                + "var style=document.createElement('style');style.id='__pelbefenScbaViewport';"
                + "style.textContent="
                // Let the page scroll and pinch-zoom on both axes.
                + "'html{overflow-x:auto!important;overflow-y:auto!important;touch-action:pan-x pan-y pinch-zoom!important}'+"
                // Undo the fixed body width so the page fits the device-width viewport.
                + "'body.marco{min-width:0!important;width:auto!important;box-sizing:border-box!important;touch-action:auto!important}'+"
                + "'body.marco:not(.modal-open){overflow:visible!important}'+"
                + "'#login-wrapper{box-sizing:border-box!important;max-width:100%!important;flex-wrap:wrap!important}'+"
                + "'@media(max-width:767px){#login-wrapper>.col-md-5{width:100%!important;max-width:100%!important;flex:0 0 100%!important}'+"
                + "'#login-unificado .panel{box-sizing:border-box!important;min-width:0!important}#login-unificado input{max-width:100%!important;box-sizing:border-box!important}}';"
                + "document.head.appendChild(style);return 'ready';"
                + "}catch(_){return 'error';}})()";
    }
}
