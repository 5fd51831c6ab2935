/*
 * Decides which navigations belong to a logout flow across the EJE and identity realms, and how to
 * describe blocked ones. officialLogout maps a GET from a private EJE page to the legacy host's
 * logout path, with the expected redirect, onto the fixed OFFICIAL_LOGOUT URL.
 * startsOfficialLogout recognizes that URL being requested from such a page. Chain is a
 * per-document state machine: after that start it admits only the expected redirect sequence
 * within 30 seconds. It remembers the state parameter of each logout request so that each callback
 * must echo it. blockedDestination builds a description that masks unrecognized paths.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class EjeLogoutNavigation {
    /**
     * The only non-empty result of officialLogout; Chain treats a GET for it from a private EJE
     * page as the start of a logout.
     */
    private static final String OFFICIAL_LOGOUT = "https://eje.juscaba.gob.ar/auth/realms/"
            + "IOL-CABA/protocol/openid-connect/logout?redirect_uri="
            + "https%3A%2F%2Feje.juscaba.gob.ar%2Fiol-ui%2Fp%2Finicio";
    private static final String EJE_CALLBACK = "https://eje.juscaba.gob.ar/auth/realms/"
            + "IOL-CABA/broker/miba/endpoint/logout_response";
    private static final String MIBA_LOGOUT = "https://login.buenosaires.gob.ar/auth/realms/"
            + "miba/protocol/openid-connect/logout";
    private static final String MAIL_LOGOUT = "https://login.buenosaires.gob.ar/auth/realms/"
            + "mail/protocol/openid-connect/logout";
    private static final String MIBA_CALLBACK = "https://login.buenosaires.gob.ar/auth/realms/"
            + "miba/broker/mail/endpoint/logout_response";
    private static final String PUBLIC_RETURN = "https://eje.juscaba.gob.ar/iol-ui/p/inicio";
    /**
     * Compared case-insensitively with the target host and path in officialLogout.
     */
    private static final String LEGACY_HOST = "identity.dom.unitech.com.ar";
    private static final String LOGOUT_PATH = "/auth/realms/iol-caba/protocol/openid-connect/logout";

    private EjeLogoutNavigation() {}

    /**
     * Returns OFFICIAL_LOGOUT or an empty string; any URI or decoding failure also gives empty.
     */
    static String officialLogout(String pageUrl, String targetUrl, String method) {
        if (!"GET".equals(method)) return "";
        try {
            URI page = new URI(pageUrl == null ? "" : pageUrl);
            if (!"https".equalsIgnoreCase(page.getScheme())
                    || !"eje.juscaba.gob.ar".equalsIgnoreCase(page.getHost())) {
                return "";
            }
            // The page must be a private EJE path on the default HTTPS port.
            if (page.getPort() != -1 && page.getPort() != 443
                    || page.getRawUserInfo() != null
                    || page.getRawPath() == null
                    || !page.getRawPath().startsWith("/iol-ui/u/")
                    || !page.normalize().getRawPath().equals(page.getRawPath())) {
                return "";
            }
            URI target = new URI(targetUrl == null ? "" : targetUrl);
            boolean secure = "https".equalsIgnoreCase(target.getScheme());
            // The port must be the default for the scheme: http on 80 passes, while https on 80 is
            // refused.
            if ((!secure && !"http".equalsIgnoreCase(target.getScheme()))
                    || !LEGACY_HOST.equalsIgnoreCase(target.getHost())
                    || target.getPort() != -1
                    && target.getPort() != (secure ? 443 : 80)
                    || target.getRawUserInfo() != null
                    || target.getRawFragment() != null
                    || !LOGOUT_PATH.equalsIgnoreCase(target.getRawPath())) {
                return "";
            }
            // Only a single redirect_uri parameter pointing back to the public page is accepted.
            String query = target.getRawQuery();
            if (query == null || query.indexOf('&') >= 0 || query.indexOf(';') >= 0
                    || !query.startsWith("redirect_uri=")) {
                return "";
            }
            // Decoding lets a percent-encoded redirect compare equal to the plain PUBLIC_RETURN.
            String redirect = URLDecoder.decode(
                    query.substring("redirect_uri=".length()), "UTF-8");
            if (!PUBLIC_RETURN.equals(redirect)) return "";
            return OFFICIAL_LOGOUT;
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean isPrivateEje(String rawUrl) {
        try {
            URI uri = new URI(rawUrl == null ? "" : rawUrl);
            // Same page test as officialLogout: HTTPS on the default port, no user info, under
            // /iol-ui/u/, and no dot segments.
            return "https://eje.juscaba.gob.ar".equals(secureOrigin(uri))
                    && uri.getRawPath() != null
                    && uri.getRawPath().startsWith("/iol-ui/u/")
                    && uri.normalize().getRawPath().equals(uri.getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean startsOfficialLogout(String pageUrl, String requestedUrl, String method) {
        return "GET".equals(method)
                && OFFICIAL_LOGOUT.equals(requestedUrl)
                && isPrivateEje(pageUrl);
    }

    private static String secureOrigin(URI uri) {
        // Empty for non-HTTPS, a missing host, user info, or an explicit port other than 443; the
        // host is lowercased so the comparisons ignore its case.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getRawUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) {
            return "";
        }
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT);
    }

    private static String secureEndpoint(URI uri) {
        String origin = secureOrigin(uri);
        // The query is excluded; a fragment makes the result empty, so it matches none of the
        // endpoint constants.
        return origin.isEmpty() || uri.getRawFragment() != null ? "" : origin + uri.getRawPath();
    }

    /**
     * Null means refuse: a query over 16 KiB, any ';', a part without a name, or a repeated name.
     * Example: "a=1&a=2" and "a=1&" both give null, the latter because split with -1 keeps the
     * trailing empty part.
     */
    private static Map<String, String> query(URI uri) throws Exception {
        Map<String, String> result = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) return result;
        if (raw.length() > 16 * 1024 || raw.indexOf(';') >= 0) return null;
        for (String part : raw.split("&", -1)) {
            int split = part.indexOf('=');
            if (split < 1) return null;
            String name = part.substring(0, split);
            if (result.containsKey(name)) return null;
            result.put(name, URLDecoder.decode(part.substring(split + 1), "UTF-8"));
        }
        return result;
    }

    /**
     * Exactly one of redirect_uri or post_logout_redirect_uri must be present and equal the
     * expected callback. state must be 1 to 1024 characters, and the only other names allowed are
     * id_token_hint and client_id.
     */
    private static boolean logoutQuery(Map<String, String> query, String expectedRedirect) {
        boolean hasRedirect = query.containsKey("redirect_uri");
        boolean hasLegacyRedirect = query.containsKey("post_logout_redirect_uri");
        if (hasRedirect == hasLegacyRedirect) return false;
        String redirect = query.get(hasRedirect ? "redirect_uri" : "post_logout_redirect_uri");
        if (!expectedRedirect.equals(redirect)) return false;
        String state = query.get("state");
        if (state == null || state.isEmpty() || state.length() > 1024) return false;
        for (String name : query.keySet()) {
            if (!"redirect_uri".equals(name) && !"post_logout_redirect_uri".equals(name)
                    && !"state".equals(name) && !"id_token_hint".equals(name)
                    && !"client_id".equals(name)) return false;
        }
        return true;
    }

    private static boolean callbackQuery(Map<String, String> query, String expectedState) {
        // The callback may carry nothing but the expected state.
        return query.size() == 1
                && expectedState != null && !expectedState.isEmpty()
                && expectedState.equals(query.get("state"));
    }

    /**
     * Hosts outside the simple pattern are reported without detail. Paths other than the known
     * endpoints are replaced by a placeholder, and the query and fragment are never included.
     */
    static String blockedDestination(String rawUrl) {
        try {
            URI uri = new URI(rawUrl == null ? "" : rawUrl);
            String host = uri.getHost();
            if (host == null || !host.matches("[A-Za-z0-9.-]{1,120}")) {
                return "destino no reconocido";
            }
            String endpoint = secureEndpoint(uri);
            boolean knownPath = EJE_CALLBACK.equals(endpoint) || MIBA_LOGOUT.equals(endpoint)
                    || MAIL_LOGOUT.equals(endpoint) || MIBA_CALLBACK.equals(endpoint)
                    || PUBLIC_RETURN.equals(endpoint)
                    || LOGOUT_PATH.equalsIgnoreCase(uri.getRawPath());
            String path = knownPath ? uri.getRawPath() : "/[ruta protegida]";
            String scheme = "https".equalsIgnoreCase(uri.getScheme()) ? "https"
                    : "http".equalsIgnoreCase(uri.getScheme()) ? "http" : "otro";
            return scheme + "://" + host + path;
        } catch (Exception ignored) {
            return "destino no reconocido";
        }
    }

    /**
     * Tracks one logout attempt: the current step, the last URL admitted, the document serial it
     * is tied to, and a deadline set once at the start and never extended.
     */
    static final class Chain {
        private String step = "";
        private String acceptedUrl = "";
        private long document = -1;
        private long expiresAt;
        private String ejeState = "";
        private String mibaState = "";

        void clear() {
            step = "";
            acceptedUrl = "";
            document = -1;
            expiresAt = 0;
            ejeState = "";
            mibaState = "";
        }

        boolean allow(String pageUrl, String targetUrl, String method,
                      long documentSerial, long nowMs) {
            // Anything but a GET, or negative inputs, ends the chain.
            if (!"GET".equals(method) || nowMs < 0 || documentSerial < 0) {
                clear();
                return false;
            }
            // A stale chain is dropped and this call refused; a later call may start a new chain.
            if (!step.isEmpty() && !active(nowMs, documentSerial)) {
                clear();
                return false;
            }
            if (startsOfficialLogout(pageUrl, targetUrl, method)) {
                // A repeated start while still at "eje" is allowed; at a later step it is refused
                // but the chain is kept.
                if (step.isEmpty()) {
                    clear();
                    step = "eje";
                    acceptedUrl = targetUrl;
                    document = documentSerial;
                    expiresAt = nowMs + 30_000L;
                }
                return "eje".equals(step);
            }
            if (!active(nowMs, documentSerial)) {
                clear();
                return false;
            }
            // A repeat of the last admitted URL is allowed without advancing.
            if (targetUrl != null && targetUrl.equals(acceptedUrl)) return true;
            try {
                URI target = new URI(targetUrl == null ? "" : targetUrl);
                String endpoint = secureEndpoint(target);
                Map<String, String> query = query(target);
                if (query == null) {
                    clear();
                    return false;
                }
                String nextStep = "";
                // Steps run eje → miba → mail → miba-return → eje-return, with miba also allowed
                // to jump straight to eje-return. Each logout step stores its state, and the
                // matching callback must carry only that state.
                if ("eje".equals(step) && MIBA_LOGOUT.equals(endpoint)
                        && logoutQuery(query, EJE_CALLBACK)) {
                    nextStep = "miba";
                    ejeState = query.get("state");
                } else if ("miba".equals(step) && MAIL_LOGOUT.equals(endpoint)
                        && logoutQuery(query, MIBA_CALLBACK)) {
                    nextStep = "mail";
                    mibaState = query.get("state");
                } else if ("mail".equals(step) && MIBA_CALLBACK.equals(endpoint)
                        && callbackQuery(query, mibaState)) {
                    nextStep = "miba-return";
                } else if (("miba".equals(step) || "miba-return".equals(step))
                        && EJE_CALLBACK.equals(endpoint)
                        && callbackQuery(query, ejeState)) {
                    nextStep = "eje-return";
                } else if (("eje".equals(step) || "eje-return".equals(step))
                        && PUBLIC_RETURN.equals(targetUrl)) {
                    clear();
                    return true;
                }
                if (!nextStep.isEmpty()) {
                    step = nextStep;
                    acceptedUrl = targetUrl;
                    return true;
                }
            } catch (Exception ignored) {}
            // Any unmatched target or exception ends the chain.
            clear();
            return false;
        }

        /**
         * The next page must carry exactly the following serial and the last admitted URL. For
         * example, at document 4, a start with serial 5 on acceptedUrl moves document to 5, while
         * serial 6 clears the chain.
         */
        void pageStarted(String url, long documentSerial, long nowMs) {
            if (step.isEmpty()) return;
            if (nowMs < 0 || nowMs >= expiresAt
                    || documentSerial != document + 1 || url == null || !url.equals(acceptedUrl)) {
                clear();
            } else {
                document = documentSerial;
            }
        }

        private boolean active(long nowMs, long documentSerial) {
            return !step.isEmpty() && nowMs >= 0 && nowMs < expiresAt
                    && document == documentSerial;
        }
    }
}
