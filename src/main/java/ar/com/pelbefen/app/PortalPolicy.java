/*
 * Decides which addresses the app's WebView may load, and classifies pages from three court
 * portals. Host checks lower-case the scheme and host, then accept an allowed domain or any
 * subdomain of it. One authentication realm is accepted only while an EJE scan is active, through
 * isAllowedNavigationUri. Other methods do four jobs: map a host to a portal label ("pjn", "mev",
 * "eje"); spot login, access-denied, human-verification and document responses from URL parts,
 * titles and headers; recognise direct case URLs; and build identity strings for cases from their
 * query parameters. Several Uri overloads split the address into scheme, host, port and path and
 * hand them to a String overload that does the work.
 */
package ar.com.pelbefen.app;

import android.net.Uri;

import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Restricts WebView navigation to the official court domains. */
final class PortalPolicy {
    /**
     * Entries are compared against lower-cased hosts, so they must be lower-case. A host matches
     * an entry when it is equal to it, or when it ends in a dot followed by the entry. A host that
     * only ends with the same letters, without the dot, does not match.
     */
    private static final Set<String> ALLOWED_DOMAINS = new HashSet<>(Arrays.asList(
        "pjn.gov.ar", "scba.gov.ar", "juscaba.gob.ar"
    ));

    /**
     * Holds only static methods and is never instantiated.
     */
    private PortalPolicy() {}

    /** Navigation is allowed only toward trusted court portals. */
    static boolean isAllowedHttpUri(Uri u) {
        // Uses the same rule as isTrustedCourtUri: http or https on an allowed domain, with no
        // check on port or path.
        return isTrustedCourtUri(u);
    }

    /** Authentication realm used by EJE on login.buenosaires.gob.ar. */
    static boolean isAllowedEjeAuthenticationUri(Uri u) {
        // isHttpUri first rejects null, host-less and non-http(s) URIs, so the string checks below
        // always receive a real scheme and host.
        if (!isHttpUri(u)) return false;
        return isAllowedEjeAuthenticationLocation(
            u.getScheme(),
            u.getHost(),
            u.getPort(),
            u.getPath()
        );
    }

    /** HTTPS on the default port only, limited to the MAIL and MIBA realms. */
    static boolean isAllowedEjeAuthenticationLocation(
        String scheme,
        String host,
        int port,
        String path
    ) {
        // Null parts become empty strings, so the equality checks below return false instead of
        // throwing.
        String normalizedScheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        if (!"https".equals(normalizedScheme)) return false;
        // Uri.getPort returns -1 when the address has no port, so both an implicit port and an
        // explicit 443 pass.
        if (port != -1 && port != 443) return false;
        String normalizedHost = host == null ? "" : host.toLowerCase(Locale.ROOT);
        if (!"login.buenosaires.gob.ar".equals(normalizedHost)) return false;
        // The path is lower-cased, so realm names match in any case. The trailing slash in each
        // prefix stops a realm whose name merely begins with mail or miba from matching.
        String normalizedPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return normalizedPath.startsWith("/auth/realms/mail/")
            || normalizedPath.startsWith("/auth/realms/miba/");
    }

    /** The EJE login assistant stays hidden on the MI BA/MAIL realms while an EJE scan is active. */
    static boolean shouldSuppressEjeLoginAssistant(
        String scheme,
        String host,
        int port,
        String path,
        boolean ejeScanActive
    ) {
        // Uses the same location rule and the same flag as the realm branch of
        // isAllowedNavigationUri, so the assistant is hidden exactly where the realm is navigable
        // only because a scan is running.
        return ejeScanActive
            && isAllowedEjeAuthenticationLocation(scheme, host, port, path);
    }

    /**
     * Trusted court locations are always allowed; the EJE authentication realm only
     * while an EJE scan is active.
     */
    static boolean isAllowedNavigationUri(Uri uri, boolean ejeScanActive) {
        // A null URI is refused here instead of being split into null parts.
        if (uri == null) return false;
        return isAllowedNavigationUri(
            uri.getScheme(),
            uri.getHost(),
            uri.getPort(),
            uri.getPath(),
            ejeScanActive
        );
    }

    static boolean isAllowedNavigationUri(
        String scheme,
        String host,
        int port,
        String path,
        boolean ejeScanActive
    ) {
        // Court domains pass whatever the port or path. The realm branch adds the stricter https,
        // port and path checks, and applies only when the flag is true.
        return isTrustedCourtLocation(scheme, host)
            || (ejeScanActive
                && isAllowedEjeAuthenticationLocation(scheme, host, port, path));
    }

    /** HTTP(S) on the allowed court domains and their subdomains. */
    static boolean isTrustedCourtUri(Uri u) {
        if (!isHttpUri(u)) return false;
        return isTrustedCourtLocation(u.getScheme(), u.getHost());
    }

    private static boolean isTrustedCourtLocation(String scheme, String host) {
        // Plain http is accepted as well as https, and the port is not examined in this check.
        String normalizedScheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        if (!"https".equals(normalizedScheme) && !"http".equals(normalizedScheme)) return false;

        String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
        // Example: host "a.b.pjn.gov.ar" ends with "." plus "pjn.gov.ar", so the loop returns
        // true. An empty host matches nothing and falls through to false.
        for (String d : ALLOWED_DOMAINS) {
            if (h.equals(d) || h.endsWith("." + d)) return true;
        }
        return false;
    }

    static boolean isHttpUri(Uri u) {
        // A host made only of whitespace is treated like a missing host.
        if (u == null || u.getHost() == null || u.getScheme() == null) return false;
        String scheme = u.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) return false;
        return !u.getHost().trim().isEmpty();
    }

    /** Identifies the portal of a trusted court URI. */
    static String sourceForUri(Uri u) {
        // Returns an empty string for any URI outside the allowed domains; callers compare this
        // result with portal labels.
        if (!isTrustedCourtUri(u)) return "";
        String h = u.getHost().toLowerCase(Locale.ROOT);
        // The labels follow ALLOWED_DOMAINS one for one. For example, any scba subdomain yields
        // "mev", which is the label that loginUrl and the case-identity methods expect.
        if (h.equals("pjn.gov.ar") || h.endsWith(".pjn.gov.ar")) return "pjn";
        if (h.equals("scba.gov.ar") || h.endsWith(".scba.gov.ar")) return "mev";
        if (h.equals("juscaba.gob.ar") || h.endsWith(".juscaba.gob.ar")) return "eje";
        return "";
    }

    /** Decides from the URL and page title whether a login or challenge page is shown. */
    static boolean looksLikeLogin(Uri u, String title) {
        // A null URI becomes empty parts and port -1, so the title alone can still signal a login
        // page.
        return looksLikeLogin(u == null ? "" : u.getScheme(),
            u == null ? "" : u.getHost(),
            u == null ? -1 : u.getPort(),
            u == null ? "" : u.getPath(),
            title);
    }

    static boolean looksLikeLogin(String scheme, String host, int port, String path, String title) {
        String validatedScheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        String validatedHost = host == null ? "" : host.toLowerCase(Locale.ROOT);
        // normalizePath adds a leading slash and turns a null or blank path into "/". The
        // portal-root check below relies on that.
        String validatedPath = normalizePath(path);
        String t = title == null ? "" : title.toLowerCase(Locale.ROOT);
        // On the EJE host, access-denied wording in either the path or the title is reported as a
        // login page.
        if ("eje.juscaba.gob.ar".equals(validatedHost)
                && textSignalsAccessDenied(validatedPath + " " + t)) return true;
        // The MEV human-verification page is treated like a login page.
        if ("mev.scba.gov.ar".equals(validatedHost)
                && textSignalsHumanVerification(validatedPath + " " + t)) return true;
        if (isMevLoginUri(validatedScheme, validatedHost, port, validatedPath)) return true;
        // This test is broader than isAllowedEjeAuthenticationLocation. It also accepts the EJE
        // host itself, any realm under /auth/realms/, and OpenID auth or login-action segments
        // anywhere in the path.
        boolean ejeRealmAuth = "https".equals(validatedScheme)
            && (port == -1 || port == 443)
            && ("eje.juscaba.gob.ar".equals(validatedHost)
                || "login.buenosaires.gob.ar".equals(validatedHost))
            && (validatedPath.startsWith("/auth/realms/")
                || validatedPath.contains("/openid-connect/auth")
                || validatedPath.contains("/login-actions/"));
        if (ejeRealmAuth) return true;

        boolean sensitivePjn = "pjn.gov.ar".equals(validatedHost)
            || validatedHost.endsWith(".pjn.gov.ar");
        // Only the exact root of that host counts; "/" passes, while "/inicio" does not.
        boolean portalPjnRoot = "portalpjn.pjn.gov.ar".equals(validatedHost)
            && "/".equals(validatedPath);
        // The PJN portal root and login-like paths under pjn.gov.ar count as login pages.
        boolean pjnLoginPath = sensitivePjn
            && (validatedPath.matches(".*/(?:login|logon|signin)(?:[./_-].*)?$")
                || validatedPath.endsWith("/j_security_check"));
        // A login-like title counts on any host.
        boolean loginTitle = t.matches("(?s).*(?:login|loguin|signin|ingresar|iniciar\\s+sesion|"
            + "inicio\\s+de\\s+sesion|acceso\\s+al\\s+sistema|identificarse|usuario\\s+y\\s+contrasena|"
            + "password|contrase).*?");
        // Any one of the three signals is enough to report a login page.
        return portalPjnRoot || pjnLoginPath || loginTitle;
    }

    static boolean isMevLoginUri(Uri uri) {
        return uri != null && isMevLoginUri(
            uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath());
    }

    /**
     * Port -1 means the URI names no port, which is accepted together with 443.
     */
    static boolean isOfficialMevLocation(String scheme, String host, int port) {
        String validatedScheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        String validatedHost = host == null ? "" : host.toLowerCase(Locale.ROOT);
        return "https".equals(validatedScheme)
            && (port == -1 || port == 443)
            && "mev.scba.gov.ar".equals(validatedHost);
    }

    /** Requires the official MEV host and a human-verification signal in the path or text. */
    static boolean isMevHumanVerificationLocation(Uri uri, String signalText) {
        return uri != null && isMevHumanVerificationLocation(uri.getScheme(), uri.getHost(),
            uri.getPort(), uri.getPath(), signalText);
    }

    static boolean isMevHumanVerificationLocation(String scheme, String host, int port,
                                                  String path, String signalText) {
        if (!isOfficialMevLocation(scheme, host, port)) return false;
        // Path separators become spaces, so a path segment such as "validando_acceso" reads as
        // "validando acceso" to the regex. Any extra page text is appended after a space.
        String signal = (path == null ? "" : path.replaceAll("[_\\-/]+", " "))
            + " " + (signalText == null ? "" : signalText);
        return textSignalsHumanVerification(signal);
    }

    static boolean isMevLoginUri(String scheme, String host, int port, String path) {
        // The comparison is exact after trimming and lower-casing. "/LOGUIN.ASP" therefore
        // matches, while "/loguin.asp/x" does not.
        String validatedPath = normalizePath(path);
        return isOfficialMevLocation(scheme, host, port)
                && "/loguin.asp".equals(validatedPath);
    }

    private static String normalizePath(String path) {
        // Example: " Loguin.asp " becomes "/loguin.asp".
        String candidate = path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
        if (candidate.isEmpty()) return "/";
        return candidate.startsWith("/") ? candidate : "/" + candidate;
    }

    /** Matches access-denied wording in English or Spanish. */
    static boolean textSignalsAccessDenied(String text) {
        String normalized = text == null ? "" : text.toLowerCase(Locale.ROOT);
        // The match covers the whole string, and the leading ".*" lets the wording appear
        // anywhere. (?s) lets "." span line breaks, so multi-line titles still match.
        return normalized.matches("(?s).*(?:no\\s+authori[sz](?:e|ed|ado|ada|ados|adas)?|"
            + "not\\s+authori[sz](?:e|ed)?|unauthori[sz](?:e|ed)?|forbidden|"
            + "access\\s+denied|acceso\\s+denegado|no\\s+autorizado).*?");
    }

    /** Accept human-verification wording with or without Spanish accents or line breaks. */
    static boolean textSignalsHumanVerification(String text) {
        // NFD decomposition followed by removing combining marks strips accents. Whitespace runs
        // then collapse to one space, so "VALIDANDO\n  ACCESO" becomes "validando acceso".
        String normalized = text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT)
            .replaceAll("\\s+", " ").trim();
        // The bounded windows allow up to 160 or 120 characters between the verb and "humano", so
        // a longer sentence still matches.
        return normalized.matches("(?s).*(?:validando\\s+acceso|"
            + "verificando.{0,160}(?:ser\\s+humano|humano)|"
            + "navegad[oa].{0,120}(?:ser\\s+humano|humano)).*");
    }

    /** EJE API path over HTTPS on the default port. */
    static boolean isEjeApiUri(Uri u) {
        if (!isTrustedCourtUri(u) || u.getHost() == null) return false;
        if (!"https".equalsIgnoreCase(u.getScheme())) return false;
        int port = u.getPort();
        // This check is stricter than isTrustedCourtUri, which also accepts http, any port and any
        // subdomain.
        if (port != -1 && port != 443) return false;
        if (!"eje.juscaba.gob.ar".equals(u.getHost().toLowerCase(Locale.ROOT))) return false;
        String path = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.ROOT);
        return path.startsWith("/iol-api/");
    }

    /** Only EJE needs a non-empty Bearer authorization header before its session is ready. */
    static boolean sessionCredentialReady(String portal, String authorizationHeader) {
        // Any portal other than EJE, including null or empty, counts as ready at once.
        String source = portal == null ? "" : portal.toLowerCase(Locale.ROOT);
        if (!"eje".equals(source)) return true;
        if (authorizationHeader == null) return false;
        String value = authorizationHeader.trim().toLowerCase(Locale.ROOT);
        // The prefix test ignores case, and the length check demands at least one character after
        // "bearer ". For example, "Bearer abc" has length 10, which is greater than 7, so the
        // result is true.
        return value.startsWith("bearer ")
            && authorizationHeader.trim().length() > "bearer ".length();
    }

    /** Detects a document from the request URL, content type or content disposition. */
    static boolean looksLikeDocument(Uri requestUri, String contentType, String contentDisposition) {
        // The three fields are joined with spaces. A ".pdf" at the end of the URL is then followed
        // by a space, which satisfies the [?#\s] boundary in the pattern.
        String s = (requestUri == null ? "" : requestUri.toString()) + " "
            + (contentType == null ? "" : contentType) + " "
            + (contentDisposition == null ? "" : contentDisposition);
        s = s.toLowerCase(Locale.ROOT);
        // Example: a URL ending in "/Acta.PDF?x=1" matches once lower-cased. A path like "/pdfs/x"
        // with no other signal does not match.
        return s.matches(".*(?:\\.pdf(?:[?#\\s]|$)|application/pdf|attachment\\s*;|"
            + "download=true|tipo(?:doc)?=pdf|/viewer\\.seam(?:[?#\\s]|$)|/ver(?:documento|archivo)(?:[./?#\\s]|$)|"
            + "/(?:documentos?|descargas?)/).*?");
    }

    /** Recognizes URLs that open a specific case on its own portal. */
    static boolean isDirectCaseUri(Uri uri, String portal) {
        if (!isTrustedCourtUri(uri)) return false;
        // A blank portal falls back to the URI's own label. A portal that is given must equal that
        // label, so a MEV URL is never classified as a PJN case.
        String source = portal == null || portal.trim().isEmpty()
            ? sourceForUri(uri) : portal.trim().toLowerCase(Locale.ROOT);
        if (!source.equals(sourceForUri(uri))) return false;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if ("pjn".equals(source)) {
            // A consultanovedad page needs all three parameters. The expediente and
            // actuacioneshistoricas pages need any one of cid, identificacion or eid.
            if (path.matches(".*/scw/consultanovedad\\.seam$")) {
                return hasQuery(uri, "identificacion") && hasQuery(uri, "idCamara")
                    && hasQuery(uri, "eid");
            }
            return path.matches(".*/scw/(?:expediente|actuacioneshistoricas)\\.seam$")
                && (hasQuery(uri, "cid") || hasQuery(uri, "identificacion")
                    || hasQuery(uri, "eid"));
        }
        if ("mev".equals(source)) {
            // hasQuery ignores case in the parameter name and requires a non-blank value.
            return path.endsWith("/procesales.asp") && hasQuery(uri, "nidCausa");
        }
        if ("eje".equals(source)) {
            if (!path.matches(".*/iol-ui/u/expedientes(?:/.*)?$")) return false;
            // Either a recognised parameter or a final path segment after "expedientes" is enough.
            // For example, "/iol-ui/u/expedientes/123" passes with no query at all.
            return hasAnyQuery(uri, "expId", "expediente", "cuij", "listaCuij", "id")
                || path.matches(".*/expedientes/[^/]+$");
        }
        return false;
    }

    static boolean isStablePjnCaseUri(Uri uri) {
        if (!"pjn".equals(sourceForUri(uri))) return false;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // Applies the same rule as the consultanovedad branch of isDirectCaseUri, which here
        // yields a three-part identity.
        return path.matches(".*/scw/consultanovedad\\.seam$")
            && hasQuery(uri, "identificacion") && hasQuery(uri, "idCamara")
            && hasQuery(uri, "eid");
    }

    static boolean isTemporaryPjnCaseUri(Uri uri) {
        if (!"pjn".equals(sourceForUri(uri))) return false;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // These cid-based URLs feed the temporary fallback in navigationCaseIdentity.
        return path.matches(".*/scw/(?:expediente|actuacioneshistoricas)\\.seam$")
            && hasQuery(uri, "cid");
    }

    /** Prefers a durable case key, falling back to the temporary PJN cid. */
    static String navigationCaseIdentity(Uri uri, String portal) {
        // A durable identity wins. The cid fallback applies only to a PJN URL that matches both
        // the given portal and isTemporaryPjnCaseUri.
        String stable = directCaseIdentity(uri, portal);
        if (!stable.isEmpty()) return stable;
        String source = portal == null || portal.trim().isEmpty()
            ? sourceForUri(uri) : portal.trim().toLowerCase(Locale.ROOT);
        if (!"pjn".equals(source) || !source.equals(sourceForUri(uri))
                || !isTemporaryPjnCaseUri(uri)) return "";
        String cid = queryValue(uri, "cid");
        // Example: cid "12-a" gives "pjn:cid:12a".
        return cid.isEmpty() ? "" : "pjn:cid:" + identityPart(cid);
    }

    /** Portal-validated identity of a direct case URL. */
    static String directCaseIdentity(Uri uri, String portal) {
        if (!isTrustedCourtUri(uri)) return "";
        String source = portal == null || portal.trim().isEmpty()
            ? sourceForUri(uri) : portal.trim().toLowerCase(Locale.ROOT);
        if (!source.equals(sourceForUri(uri))) return "";
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if ("pjn".equals(source) && path.matches(".*/scw/consultanovedad\\.seam$")) {
            String expediente = queryValue(uri, "identificacion");
            String camara = queryValue(uri, "idCamara");
            String eid = queryValue(uri, "eid");
            // If any part is missing the result is empty, never a partial key. Example:
            // identificacion "FSM 123/2020", idCamara "7" and eid "9" give "pjn:fsm1232020:7:9".
            return expediente.isEmpty() || camara.isEmpty() || eid.isEmpty() ? ""
                : "pjn:" + identityPart(expediente) + ":" + identityPart(camara)
                    + ":" + identityPart(eid);
        }
        if ("mev".equals(source) && path.endsWith("/procesales.asp")) {
            String causa = queryValue(uri, "nidCausa");
            // Example: nidCausa "00451" gives "mev:00451".
            return causa.isEmpty() ? "" : "mev:" + identityPart(causa);
        }
        if ("eje".equals(source) && path.matches(".*/iol-ui/u/expedientes(?:/.*)?$")) {
            // Identity sources are tried in order: the expId parameter, then cuij or listaCuij,
            // then the last path segment. The first non-empty one decides the prefix.
            String exp = queryValue(uri, "expId");
            if (exp.isEmpty()) exp = queryValue(uri, "expid");
            if (!exp.isEmpty()) return "eje:id:" + identityPart(exp);
            String cuij = queryValue(uri, "cuij");
            if (cuij.isEmpty()) cuij = queryValue(uri, "listaCuij");
            if (!cuij.isEmpty()) return "eje:cuij:" + identityPart(cuij);
            // The pattern runs against the lower-cased path and captures its final segment after
            // "expedientes".
            Matcher matcher = Pattern.compile(
                ".*/expedientes/([^/]+)$", Pattern.CASE_INSENSITIVE)
                .matcher(path);
            if (matcher.matches()) return "eje:path:" + identityPart(matcher.group(1));
        }
        return "";
    }

    private static String identityPart(String raw) {
        if (raw == null) return "";
        // Lower-cases the value, then keeps only ASCII letters and digits, so accented letters and
        // punctuation are dropped.
        return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static String queryValue(Uri uri, String name) {
        if (uri == null || name == null) return "";
        // Exceptions, such as the one Android's Uri throws for an opaque URI, end in an empty
        // result.
        try {
            for (String candidate : uri.getQueryParameterNames()) {
                // Names are matched ignoring case, and the first match wins when several names
                // differ only in case.
                if (!name.equalsIgnoreCase(candidate)) continue;
                String value = uri.getQueryParameter(candidate);
                // The value is trimmed, so a blank value yields an empty string.
                return value == null ? "" : value.trim();
            }
        } catch (Exception ignored) {
            return "";
        }
        return "";
    }

    private static boolean hasAnyQuery(Uri uri, String... names) {
        for (String name : names) {
            if (hasQuery(uri, name)) return true;
        }
        return false;
    }

    /**
     * A parameter with a blank value counts as absent, which is stricter than a plain presence
     * test.
     */
    private static boolean hasQuery(Uri uri, String name) {
        if (uri == null || name == null) return false;
        try {
            for (String candidate : uri.getQueryParameterNames()) {
                if (name.equalsIgnoreCase(candidate)) {
                    String value = uri.getQueryParameter(candidate);
                    return value != null && !value.trim().isEmpty();
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    /** Fixed portal entry points. */
    static String loginUrl(String source) {
        // This entry URL is the portal root that looksLikeLogin treats as a login page.
        if ("pjn".equals(source)) return "https://portalpjn.pjn.gov.ar/";
        if ("mev".equals(source)) return "https://mev.scba.gov.ar/loguin.asp";
        if ("eje".equals(source)) {
            // The state and nonce are generated fresh on each call, so no two returned EJE URLs
            // are equal.
            return "https://eje.juscaba.gob.ar/auth/realms/IOL-CABA/protocol/"
                + "openid-connect/auth?client_id=iol-ui"
                + "&redirect_uri=https%3A%2F%2Feje.juscaba.gob.ar%2Fiol-ui%2Fu%2Finicio"
                + "&state=" + randomToken() + "&nonce=" + randomToken()
                + "&response_mode=fragment&response_type=code&scope=openid";
        }
        return "";
    }

    private static String randomToken() {
        // 18 random bytes give a 36-character hex token.
        byte[] buffer = new byte[18];
        new SecureRandom().nextBytes(buffer);
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns a signed byte into 0-255, so negative bytes still print as
        // exactly two hex digits.
        for (byte value : buffer) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
