/*
 * Reduces browser console messages and failed-request details to short, coarse labels for
 * diagnostics. consoleKind sorts a message into cors, mixed-content, tls or network, or returns an
 * empty string. requestSummary writes one key=value line that gives categories for the host and
 * path instead of their raw text. Every input is cut to a fixed length by bounded before it is
 * lowercased with Locale.ROOT, so odd locales or very long strings cannot change the matching.
 */
package ar.com.pelbefen.app;

import java.util.Locale;

final class PjnTransportDiagnostic {
    private PjnTransportDiagnostic() {
    }

    /**
     * The checks run in a fixed order and the first hit wins. A message that mentions both a CORS
     * policy and "failed to fetch" is reported as "cors". Only the first 4096 characters are
     * examined.
     */
    static String consoleKind(String message) {
        String value = bounded(message, 4_096).toLowerCase(Locale.ROOT);
        if (containsAny(value, "cors policy", "access-control-allow-origin", "cross-origin request blocked")) {
            return "cors";
        }
        if (containsAny(value, "mixed content", "mixed-content")) return "mixed-content";
        // && binds tighter than ||, so the last alternative needs both "handshake failed" and
        // "ssl" somewhere in the message.
        if (containsAny(value, "net::err_ssl_", "net::err_cert_", "ssl handshake", "tls handshake")
                || value.contains("handshake failed") && value.contains("ssl")) {
            return "tls";
        }
        if (containsAny(
                value,
                "failed to fetch",
                "networkerror when attempting to fetch",
                "net::err_connection_",
                "net::err_name_not_resolved",
                "net::err_internet_disconnected",
                "net::err_network_",
                "net::err_timed_out",
                "net::err_failed")) return "network";
        return "";
    }

    static String requestSummary(
            String scheme,
            String host,
            int port,
            String path,
            int errorCode,
            boolean mainFrame) {
        String normalizedScheme = bounded(scheme, 16).toLowerCase(Locale.ROOT);
        if (!"http".equals(normalizedScheme) && !"https".equals(normalizedScheme)) {
            normalizedScheme = "other";
        }
        // A port outside -1..65535 is reported as -1, and -1 itself passes through unchanged.
        int normalizedPort = port < -1 || port > 65_535 ? -1 : port;
        // Only codes from -16 to -1 are kept. Anything else, such as -20 or 5, becomes 0.
        int normalizedError = errorCode < -16 || errorCode > -1 ? 0 : errorCode;
        return "scheme=" + normalizedScheme
                + " host=" + hostKind(host)
                + " port=" + normalizedPort
                + " path=" + pathKind(path)
                + " error=" + normalizedError
                + " main=" + mainFrame;
    }

    private static String hostKind(String host) {
        // A null host or one longer than 254 characters counts as external. A trailing dot is
        // removed so the fully qualified form compares equal to the plain one.
        if (host == null || host.length() > 254) return "external";
        String value = host.toLowerCase(Locale.ROOT);
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        if ("scw.pjn.gov.ar".equals(value)) return "scw";
        // The pattern allows zero or more DNS labels (1 to 63 characters, alphanumeric at both
        // ends) before the portal domain suffix. The bare suffix with no subdomain therefore also
        // reports "pjn-other".
        return value.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)*pjn\\.gov\\.ar")
                ? "pjn-other"
                : "external";
    }

    private static String pathKind(String path) {
        String value = bounded(path, 2_048).toLowerCase(Locale.ROOT);
        int queryIndex = value.indexOf('?');
        int fragmentIndex = value.indexOf('#');
        // The '#' index comes from the untrimmed string, so it is applied only when the fragment
        // starts before the query. For example, "/scw/expediente.seam#x?y" becomes
        // "/scw/expediente.seam#x" and then "/scw/expediente.seam", which gives "case".
        if (queryIndex >= 0) value = value.substring(0, queryIndex);
        if (fragmentIndex >= 0 && fragmentIndex < value.length()) value = value.substring(0, fragmentIndex);
        if ("/scw/actuacioneshistoricas.seam".equals(value)) return "history";
        if ("/scw/expediente.seam".equals(value) || "/scw/consultanovedad.seam".equals(value)) {
            return "case";
        }
        // Matches login, loguin or signin, with an optional scw/ prefix and an optional .seam
        // suffix. It also matches exactly /auth or anything under /auth/.
        if (value.matches("/(?:scw/)?(?:login|loguin|signin)(?:\\.seam)?")
                || "/auth".equals(value) || value.startsWith("/auth/")) return "auth";
        return "other";
    }

    private static String bounded(String value, int max) {
        if (value == null) return "";
        return value.substring(0, Math.min(value.length(), max));
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }
}
