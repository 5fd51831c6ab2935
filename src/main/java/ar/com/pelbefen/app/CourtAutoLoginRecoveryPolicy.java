/*
 * Stateless checks that classify or filter login-flow URLs and saved auto-login state for the
 * court portals: the pjn SCW host, the eje IOL-CABA realm, and the miba and mail realms on the
 * Buenos Aires login host. Every URL method parses with java.net.URI and catches any parse or
 * decode exception, turning it into that method's rejecting value (empty string, false, "invalid"
 * or "other"). observedNavigationRoute defers to navigationRoute for anything that is not an EJE
 * app page. The parameter checks share the private query helper, which treats a repeated name as
 * empty. The JSONObject predicates read only opt accessors, so a missing key counts as false,
 * empty or zero.
 */
package ar.com.pelbefen.app;

import java.net.URI;

import org.json.JSONObject;

final class CourtAutoLoginRecoveryPolicy {
    private CourtAutoLoginRecoveryPolicy() {}

    /**
     * Accepts only a plain-http SCW URL with no port, user info or fragment, and returns it with
     * the scheme switched to https; any other value yields "". The path must be /scw or /scw/ with
     * no query, or home.seam or homePrivado.seam with either no query or exactly one cid of 1 to
     * 18 digits.
     */
    static String securePjnHomeReturn(String value) {
        // The length cap is checked before parsing, so an oversized value is never handed to the
        // URI parser.
        if (value == null || value.length() > 512) return "";
        try {
            URI uri = new URI(value);
            // The ternary binds inside its own parentheses. For /scw and /scw/ it rejects any
            // query. For other paths it rejects when the path is not one of the two home pages, or
            // when a query is present but is not a lone cid, so "cid=42" passes and "cid=42&x=1"
            // fails.
            if (!"http".equals(uri.getScheme())
                    || !"scw.pjn.gov.ar".equals(uri.getHost())
                    || uri.getPort() != -1
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || ("/scw".equals(uri.getRawPath())
                        || "/scw/".equals(uri.getRawPath())
                        ? uri.getRawQuery() != null
                        : !"/scw/home.seam".equals(uri.getPath())
                        && !"/scw/homePrivado.seam".equals(uri.getRawPath())
                        || uri.getRawQuery() != null
                        && !uri.getRawQuery().matches("cid=[0-9]{1,18}"))) {
                return "";
            }
            // The scheme is known to be http, so the first colon ends it. Splicing "https" before
            // that colon changes only the scheme and keeps the rest of the original text byte for
            // byte.
            return "https" + value.substring(value.indexOf(':'));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns a reason label for a navigation made by the given client. The label is "invalid" for
     * unparseable URLs, for URLs with no host or path, for URLs with user info, and for ports
     * other than the default or 443. The admissibleMibaRoute flag is computed by the caller and
     * only decides between the two miba labels.
     */
    static String navigationReason(String client, String url,
            boolean admissibleMibaRoute) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String path = uri.getPath();
            boolean defaultPort = uri.getPort() == -1 || uri.getPort() == 443;
            if (host == null || path == null || uri.getUserInfo() != null
                    || !defaultPort) return "invalid";
            // This test comes before the https check, so that pjn pages on the http SCW host get a
            // specific label instead of "untrusted-scheme". For example,
            // consultaListaFavoritos.seam becomes "scw-http-catalog", and any other SCW path
            // becomes "scw-http-other".
            if ("pjn".equals(client)
                    && "http".equals(uri.getScheme())
                    && "scw.pjn.gov.ar".equals(host)) {
                if ("/scw/home.seam".equals(path)) return "scw-http-home";
                return path.matches(
                        "/scw/consultaLista(?:Favoritos|Relacionados)\\.seam")
                        ? "scw-http-catalog" : "scw-http-other";
            }
            if (!"https".equals(uri.getScheme())) return "untrusted-scheme";
            if ("eje".equals(client)
                    && "login.buenosaires.gob.ar".equals(host)) {
                return admissibleMibaRoute ? "miba-route"
                        : "miba-flow-not-owned";
            }
            return "foreign-origin";
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    /**
     * Maps a URL to a "client-action" label using only its host and path; scheme and port are not
     * checked. For example, a miba realm path ending in login-actions/authenticate gives
     * "miba-authenticate".
     */
    static String navigationRoute(String value) {
        if (value == null || value.length() > 16384) return "invalid";
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            String path = uri.getPath();
            if (host == null || path == null || uri.getUserInfo() != null) {
                return "invalid";
            }
            String client = "";
            if ("login.buenosaires.gob.ar".equals(host)
                    && path.startsWith("/auth/realms/miba/")) {
                client = "miba";
            } else if ("login.buenosaires.gob.ar".equals(host)
                    && path.startsWith("/auth/realms/mail/")) {
                client = "mail";
            } else if ("eje.juscaba.gob.ar".equals(host)
                    && path.startsWith("/auth/realms/IOL-CABA/")) {
                client = "eje";
            }
            // A host or realm outside the three known combinations gives "other".
            if (client.isEmpty()) return "other";
            // The eje client lives under the IOL-CABA realm directory, so the prefix is rebuilt
            // from the realm name. Its length then matches exactly the prefix that startsWith
            // accepted, which makes the substring safe.
            String prefix = "/auth/realms/" + ("eje".equals(client)
                    ? "IOL-CABA" : client) + "/";
            String rest = path.substring(prefix.length());
            if ("protocol/openid-connect/auth".equals(rest)) {
                return client + "-auth";
            }
            for (String action : new String[] {"authenticate", "required-action",
                    "first-broker-login", "reset-credentials", "consent",
                    "restart", "action-token", "registration"}) {
                if (("login-actions/" + action).equals(rest)) {
                    return client + "-" + action;
                }
            }
            for (String action : new String[] {
                    "after-first-broker-login", "after-post-broker-login"}) {
                if (("broker/" + action).equals(rest)) {
                    return client + "-" + action;
                }
            }
            // The broker paths below are recognised only for the realm that owns them. For
            // example, broker/mail/login under the eje realm falls through to "eje-other".
            if ("miba".equals(client)
                    && "login-actions/post-broker-login".equals(rest)) {
                return "miba-post-broker-login";
            }
            if ("miba".equals(client)
                    && "broker/mail/login".equals(rest)) {
                return "miba-mail-login";
            }
            if ("miba".equals(client)
                    && "broker/mail/endpoint".equals(rest)) {
                return "miba-mail-endpoint";
            }
            if ("eje".equals(client)
                    && "broker/miba/login".equals(rest)) {
                return "eje-miba-login";
            }
            if ("eje".equals(client)
                    && "broker/miba/endpoint".equals(rest)) {
                return "eje-miba-endpoint";
            }
            // Any other path under a known realm gives "<client>-other", such as "mail-other".
            return client + "-other";
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    /**
     * Recognises EJE app pages first: https, no explicit port and no user info, with paths under
     * /iol-ui/p/ (public) or /iol-ui/u/ (private). Every other URL, including EJE URLs with other
     * paths, gets the navigationRoute label.
     */
    static String observedNavigationRoute(String value) {
        if (value == null || value.length() > 16384) return "invalid";
        try {
            URI uri = new URI(value);
            if ("https".equals(uri.getScheme())
                    && "eje.juscaba.gob.ar".equals(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getUserInfo() == null) {
                if (uri.getPath().startsWith("/iol-ui/p/")) return
                        "eje-app-public";
                if (uri.getPath().startsWith("/iol-ui/u/")) return
                        "eje-app-private";
            }
        } catch (Exception ignored) {
            return "invalid";
        }
        return navigationRoute(value);
    }

    /**
     * Reports the client_id of a URL on the Buenos Aires login host or the EJE host. The result is
     * "missing" when no client_id appears, and "other" for other hosts, user info, a repeated
     * client_id, or a value outside the three known clients.
     */
    static String navigationClientKind(String value) {
        if (value == null || value.length() > 16384) return "other";
        try {
            URI uri = new URI(value);
            if (uri.getUserInfo() != null
                    || !"login.buenosaires.gob.ar".equals(uri.getHost())
                            && !"eje.juscaba.gob.ar".equals(uri.getHost())) {
                return "other";
            }
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            int count = 0;
            String client = "";
            // Names are URL-decoded before comparing, so an encoded client_id still counts. A
            // second occurrence blanks the value and raises count past 1:
            // "client_id=a&client_id=iol-ui" ends as "other". An empty query splits into one empty
            // entry and ends as "missing".
            for (String entry : query.split("&")) {
                String[] pair = entry.split("=", 2);
                if (!"client_id".equals(java.net.URLDecoder
                        .decode(pair[0], "UTF-8"))) continue;
                if (++count == 1) {
                    client = pair.length == 2 ? java.net.URLDecoder
                            .decode(pair[1], "UTF-8") : "";
                } else {
                    client = "";
                }
            }
            if (count == 0) return "missing";
            return count == 1 && java.util.Arrays.asList("mail-idp",
                    "portal-litigante", "iol-ui").contains(client)
                    ? client : "other";
        } catch (Exception ignored) {
            return "other";
        }
    }

    /**
     * Classifies an https URL with a host and no user info by two things: whether port 443 is
     * written out, and whether a fragment is present. For example, an explicit 443 plus a fragment
     * gives "explicit-443-fragment". Any other port or scheme is "invalid".
     */
    static String navigationGuardShape(String value) {
        if (value == null || value.length() > 16384) return "invalid";
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return "invalid";
            }
            if (uri.getPort() == 443) return uri.getRawFragment() == null
                    ? "explicit-443" : "explicit-443-fragment";
            return uri.getRawFragment() == null ? "plain" : "fragment";
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    /**
     * Validates an EJE OpenID Connect authorization request and returns it with prompt=login
     * forced, or "" if any check fails. A URL that already carries prompt is returned unchanged
     * only when that prompt is exactly "login".
     */
    static String forcedEjeAuthenticationUrl(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme())
                    || !"eje.juscaba.gob.ar".equals(uri.getHost())
                    || uri.getPort() != -1 || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || !"/auth/realms/IOL-CABA/protocol/openid-connect/auth"
                            .equals(uri.getPath())) return "";
            java.util.Set<String> names = new java.util.HashSet<>();
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            // Every decoded parameter name must be unique and on the allowlist. An empty query
            // splits into one empty name, which is not allowed, so a URL without a query is
            // rejected.
            for (String pair : query.split("&")) {
                String name = java.net.URLDecoder.decode(
                        pair.split("=", 2)[0], "UTF-8");
                if (!names.add(name) || !java.util.Arrays.asList("client_id",
                        "redirect_uri", "state", "nonce", "response_mode",
                        "response_type", "scope", "prompt", "code_challenge",
                        "code_challenge_method").contains(name)) return "";
            }
            // The required values are client_id iol-ui, response_type code, response_mode query or
            // fragment, and non-empty state and nonce. The redirect must then be the private EJE
            // start page with no query or fragment.
            if (!"iol-ui".equals(query(uri, "client_id"))
                    || !"code".equals(query(uri, "response_type"))
                    || !java.util.Arrays.asList("query", "fragment")
                            .contains(query(uri, "response_mode"))
                    || query(uri, "state").isEmpty()
                    || query(uri, "nonce").isEmpty()) return "";
            URI redirect = new URI(query(uri, "redirect_uri"));
            if (!"https".equals(redirect.getScheme())
                    || !"eje.juscaba.gob.ar".equals(redirect.getHost())
                    || redirect.getPort() != -1
                    || redirect.getUserInfo() != null
                    || redirect.getQuery() != null
                    || redirect.getFragment() != null
                    || !"/iol-ui/u/inicio".equals(redirect.getPath())) return "";
            String prompt = query(uri, "prompt");
            if (names.contains("prompt")) return "login".equals(prompt)
                    ? value : "";
            // Appending with "&" is sound because the checks above guarantee a non-empty query.
            return value + "&prompt=login";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * True only when auto-login is on, an account is selected, and the logout is flagged manual
     * with state "manual-logout" and pause reason "voluntary".
     */
    static boolean releaseVoluntary(JSONObject state, long now) {
        return state.optBoolean("autoLogin")
                && !state.optString("selectedId").isEmpty()
                && state.optBoolean("manualLogout")
                && "manual-logout".equals(state.optString("state"))
                && "voluntary".equals(state.optString("pauseReason"));
    }

    /**
     * Requires both later timestamps to follow started, and the earlier of them to be more than
     * 250 after it. For example, started 1000, at 1300 and decision 1200 give a minimum of 1200, a
     * gap of 200, and so false.
     */
    static boolean mayWaitForAdmission(long started, long at,
            long decision) {
        return started >= 0 && at > started && decision > started
                && Math.min(at, decision) - started > 250L;
    }

    /**
     * Permits one fallback for the dispatched native attempt whose id equals the token. It needs
     * auto-login on, no manual logout, a selected account, exactly one attempt, no fallback
     * already recorded, and no strong pause state.
     */
    static boolean fallbackAllowed(JSONObject state, String token) {
        return token != null && !token.isEmpty()
                && token.equals(state.optString("loginAttemptId"))
                && "native".equals(state.optString("loginAttemptProvider"))
                && state.optBoolean("loginAttemptDispatched")
                && state.optBoolean("autoLogin")
                && !state.optBoolean("manualLogout")
                && !state.optString("selectedId").isEmpty()
                && state.optInt("attempts") == 1
                && !state.optBoolean("loginAttemptFallback")
                && !strongPause(state.optString("state"));
    }

    /**
     * These five pause states block the native-login fallback in fallbackAllowed.
     */
    static boolean strongPause(String pauseState) {
        return "challenge".equals(pauseState) || "rejected".equals(pauseState)
                || "manual-logout".equals(pauseState)
                || "account-change".equals(pauseState)
                || "identity-unverified".equals(pauseState);
    }

    /**
     * Both values are trimmed, and a blank expected value never matches. A blank observed value
     * defers to mayReuseEstablishedPage; otherwise the match is exact and case-sensitive, so "
     * 20-1 " against "20-1" is true.
     */
    static boolean identityMatches(String expectedValue, String observedValue,
            boolean mayReuseEstablishedPage) {
        String observed = observedValue == null ? "" : observedValue.trim();
        String expected = expectedValue == null ? "" : expectedValue.trim();
        return !expected.isEmpty() && (observed.isEmpty()
                ? mayReuseEstablishedPage : observed.equals(expected));
    }

    /**
     * The server must have confirmed a non-blank identity. anyAccount skips the comparison;
     * otherwise trimmed, case-sensitive equality with a non-blank expected value is required.
     */
    static boolean ejeServerIdentityMatches(String serverIdentity,
            String expectedIdentity, boolean serverConfirmed,
            boolean anyAccount) {
        return serverConfirmed && serverIdentity != null
                && !serverIdentity.trim().isEmpty()
                && (anyAccount || expectedIdentity != null
                        && !expectedIdentity.trim().isEmpty()
                        && serverIdentity.trim().equals(expectedIdentity.trim()));
    }

    /**
     * Accepts https Buenos Aires login URLs with no port, user info or fragment, in three cases.
     * The first is the miba broker mail login page. The second is the auth, authenticate or
     * broker-endpoint paths of the mail or miba realms; in the mail realm these need client_id
     * mail-idp. The third applies to the mail auth path, which also needs a redirect_uri to the
     * miba broker mail endpoint.
     */
    static boolean mibaNavigation(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme())
                    || !"login.buenosaires.gob.ar".equals(uri.getHost())
                    || uri.getPort() != -1 || uri.getUserInfo() != null
                    || uri.getFragment() != null) return false;
            String path = uri.getPath();
            if ("/auth/realms/miba/broker/mail/login".equals(path)) {
                // The 8192-character cap applies only to this branch.
                if (value.length() > 8192
                        || !singleQuery(uri, "client_id", "portal-litigante")
                        || query(uri, "session_code").isEmpty()
                        || query(uri, "tab_id").isEmpty()) return false;
                java.util.Set<String> names = new java.util.HashSet<>();
                // With the value checks above, the loop requires exactly client_id, session_code
                // and tab_id, each once, and no other name.
                for (String pair : (uri.getRawQuery() == null ? ""
                        : uri.getRawQuery()).split("&")) {
                    String name = java.net.URLDecoder.decode(
                            pair.split("=", 2)[0], "UTF-8");
                    if (!java.util.Arrays.asList("client_id", "session_code",
                            "tab_id").contains(name) || !names.add(name)) {
                        return false;
                    }
                }
                return names.size() == 3;
            }
            if (!path.matches("/auth/realms/(?:mail|miba)/(?:"
                    + "protocol/openid-connect/auth"
                    + "|login-actions/authenticate"
                    + "|broker/mail/endpoint)")) {
                return false;
            }
            if (path.startsWith("/auth/realms/mail/")
                    && !singleQuery(uri, "client_id", "mail-idp")) return false;
            if (!path.equals("/auth/realms/mail/protocol/openid-connect/auth")) {
                return true;
            }
            String redirect = query(uri, "redirect_uri");
            URI redirectUri = new URI(redirect);
            return "https".equals(redirectUri.getScheme())
                    && "login.buenosaires.gob.ar".equals(redirectUri.getHost())
                    && redirectUri.getPort() == -1
                    && redirectUri.getUserInfo() == null
                    && redirectUri.getQuery() == null
                    && redirectUri.getFragment() == null
                    && "/auth/realms/miba/broker/mail/endpoint"
                            .equals(redirectUri.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts the miba post-broker page or its after-post-broker endpoint, each with its own
     * allowlist of parameter names. Every name must appear at most once and carry a non-blank
     * decoded value. client_id must be present and equal to portal-litigante, because portal
     * starts false and only that parameter can set it.
     */
    static boolean mibaPostBrokerNavigation(String value) {
        if (value == null || value.length() > 8192) return false;
        try {
            URI uri = new URI(value);
            boolean endpoint = "/auth/realms/miba/broker/after-post-broker-login"
                    .equals(uri.getRawPath());
            if (!"https".equals(uri.getScheme())
                    || !"login.buenosaires.gob.ar".equals(uri.getHost())
                    || uri.getPort() != -1 || uri.getUserInfo() != null
                    || uri.getRawFragment() != null
                    || !endpoint && !"/auth/realms/miba/login-actions/post-broker-login"
                    .equals(uri.getRawPath())) return false;
            java.util.List<String> allowed = endpoint
                    ? java.util.Arrays.asList("client_id", "session_code",
                            "tab_id", "client_data")
                    : java.util.Arrays.asList("client_id", "session_code",
                            "execution", "tab_id", "client_data",
                            "auth_session_id");
            java.util.Set<String> names = new java.util.HashSet<>();
            boolean portal = false;
            for (String pair : (uri.getRawQuery() == null ? ""
                    : uri.getRawQuery()).split("&")) {
                String[] parts = pair.split("=", 2);
                String name = java.net.URLDecoder.decode(parts[0], "UTF-8");
                if (!names.add(name) || !allowed.contains(name)
                        || parts.length != 2 || java.net.URLDecoder
                                .decode(parts[1], "UTF-8").trim().isEmpty()) {
                    return false;
                }
                if ("client_id".equals(name)) portal = "portal-litigante"
                        .equals(java.net.URLDecoder.decode(parts[1], "UTF-8"));
            }
            return portal;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * query returns "" for a missing or repeated name, so with a non-empty expected value this
     * holds only for a single matching occurrence.
     */
    private static boolean singleQuery(URI uri, String name,
            String expected) {
        return expected.equals(query(uri, name));
    }

    /**
     * Returns the decoded value of the single occurrence of a name. The result is "" when the name
     * is absent, has no "=", is repeated (as in "a=1&a=2"), or fails to decode.
     */
    private static String query(URI uri, String name) {
        try {
            String value = null;
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (!name.equals(java.net.URLDecoder
                        .decode(parts[0], "UTF-8"))) continue;
                if (value != null) return "";
                value = parts.length < 2 ? "" : java.net.URLDecoder
                        .decode(parts[1], "UTF-8");
            }
            return value == null ? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Requires permission, either a pjn hint or an eje route, attempts from 0 to 5, and at more
     * than 250 after started.
     */
    static boolean mayWaitForEjeProof(boolean allowed, boolean pjnHint,
            boolean ejeRoute, int attempts, long started, long at) {
        return allowed && (pjnHint || ejeRoute) && attempts >= 0
                && attempts < 6 && started < at && at - started > 250L;
    }
}
