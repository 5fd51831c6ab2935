package ar.com.pelbefen.app;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** What the API transport may call: the app's own API hosts under /license-api/, over HTTPS. */
final class PelbefenApiTransportPolicy {
    private static final String PREFIX = "/license-api/";
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "api-one.example",
            "api-two.example",
            "api.scan-cloud.example",
            "license-primary.example",
            "license-backup.example",
            "scan-primary.example",
            "scan-fallback.example"
    ));
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
            "GET", "HEAD", "POST", "PUT", "PATCH", "DELETE"));
    private static final String[] REQUEST_HEADERS = {
            "Accept",
            "Authorization",
            "Content-Type",
            "If-Match",
            "If-None-Match",
            "X-Request-Id",
            "X-License-Device",
            "X-Extension-Version",
            "X-Pelbefen-Content-SHA256",
            "X-Pelbefen-Scan-Commit"
    };
    private static final int DEFAULT_CONNECT_MS = 15_000;
    private static final int MAX_CONNECT_MS = 30_000;
    private static final int DEFAULT_READ_MS = 30_000;
    private static final int MAX_READ_MS = 120_000;
    private static final int MIN_TIMEOUT_MS = 1_000;

    private PelbefenApiTransportPolicy() {}

    /**
     * HTTPS on an allowed host, default port, no user info or fragment, and a path under
     * /license-api/. Anything else throws IllegalArgumentException.
     */
    static URI requireAllowedUri(String raw) {
        URI uri;
        try {
            uri = new URI(raw == null ? "" : raw.trim());
        } catch (Exception error) {
            throw new IllegalArgumentException("La URL de la API no es valida.");
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath();
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !HOSTS.contains(host)
                || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || path == null
                || !path.startsWith(PREFIX)) {
            throw new IllegalArgumentException("La URL no pertenece a la API de PelbeFen.");
        }
        return uri;
    }

    static String requireMethod(String raw) {
        String method = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (!METHODS.contains(method)) {
            throw new IllegalArgumentException("Metodo HTTP no permitido.");
        }
        return method;
    }

    /**
     * The path must name an operation below /license-api/: non-empty segments of unreserved
     * characters, none of them "." or "..", so it cannot resolve outside the API.
     */
    static void requireAllowedOperation(URI uri, String method) {
        requireMethod(method);
        String operation = uri.getRawPath().substring(PREFIX.length());
        if (operation.isEmpty()) {
            throw new IllegalArgumentException("Operacion de la API no permitida.");
        }
        for (String segment : operation.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)
                    || !segment.matches("[A-Za-z0-9._~-]+")) {
                throw new IllegalArgumentException("Operacion de la API no permitida.");
            }
        }
    }

    /** Resolves Location against the current URL; the target passes the same checks as a request. */
    static URI requireAllowedRedirect(URI current, String location, String method) {
        URI next;
        try {
            next = current.resolve(new URI(location.trim()));
        } catch (Exception error) {
            throw new IllegalArgumentException("Redireccion no valida.");
        }
        URI allowed = requireAllowedUri(next.toString());
        requireAllowedOperation(allowed, method);
        return allowed;
    }

    static boolean sameHost(URI first, URI second) {
        return first.getHost() != null && first.getHost().equalsIgnoreCase(second.getHost())
                && port(first) == port(second);
    }

    static boolean isRedirectStatus(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /** 0 or less takes the default; other values are clamped, e.g. 500 becomes 1000. */
    static int connectTimeout(int requestedMs) {
        return timeout(requestedMs, DEFAULT_CONNECT_MS, MAX_CONNECT_MS);
    }

    static int readTimeout(int requestedMs) {
        return timeout(requestedMs, DEFAULT_READ_MS, MAX_READ_MS);
    }

    /** The allowed spelling of a caller's header name, or null when it may not be sent. */
    static String canonicalRequestHeader(String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        for (String allowed : REQUEST_HEADERS) {
            if (allowed.equalsIgnoreCase(trimmed)) return allowed;
        }
        return null;
    }

    private static int timeout(int requestedMs, int fallback, int maximum) {
        if (requestedMs <= 0) return fallback;
        return Math.max(MIN_TIMEOUT_MS, Math.min(maximum, requestedMs));
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
