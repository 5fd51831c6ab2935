/*
 * Decides which requests and responses the static asset cache may handle. eligible screens the
 * request: a GET sub-resource on default-port HTTPS to one of four hosts, with no credential,
 * range or cache-bypass headers, whose path is a plain static file name carrying a hex hash or a
 * single version query. ttlMs screens the response and turns max-age minus Age into a lifetime
 * capped at six hours, returning 0 to refuse storage.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CourtStaticResourcePolicy {
    static final int MAX_ENTRY_BYTES = 4 * 1024 * 1024;
    static final int MAX_CACHE_BYTES = 12 * 1024 * 1024;
    static final int MAX_ENTRIES = 96;
    /**
     * 6 hours = 21,600,000 ms.
     */
    static final long MAX_TTL_MS = 6L * 60L * 60L * 1_000L;
    static final long NEGATIVE_TTL_MS = 60L * 60L * 1_000L;

    /**
     * 8 to 64 lowercase hex digits bounded by a separator or string end, e.g. "/app.3f9a1c2b.js"
     * matches while "/app.js" does not.
     */
    private static final Pattern HASHED_NAME =
            Pattern.compile("(?:^|[./_-])[a-f0-9]{8,64}(?:[./_-]|$)");
    /**
     * Finds max-age as a whole comma-separated directive, optionally quoted, capturing its digits.
     */
    private static final Pattern MAX_AGE =
            Pattern.compile("(?:^|,)\\s*max-age\\s*=\\s*\"?(\\d+)\"?\\s*(?:,|$)");

    private CourtStaticResourcePolicy() {
    }

    /**
     * True when not cacheable or dispatch is exactly "any"; e.g. (true, null) gives false.
     */
    static boolean allowsUnboundExtraFetch(boolean cacheable, String dispatch) {
        return !cacheable || "any".equals(dispatch);
    }

    static boolean eligible(
            String rawUrl,
            String method,
            boolean mainFrame,
            Map<String, String> requestHeaders
    ) {
        if (mainFrame || !"GET".equals(method) || rawUrl == null || rawUrl.length() > 1024) {
            return false;
        }
        // header matches names case-insensitively and treats a blank value as absent.
        for (String forbidden : new String[]{
                "authorization", "cookie", "range", "proxy-authorization"
        }) {
            if (!header(requestHeaders, forbidden).isEmpty()) return false;
        }
        String requestCacheControl = header(requestHeaders, "cache-control").toLowerCase(Locale.ROOT);
        if (requestCacheControl.contains("no-cache") || requestCacheControl.contains("no-store")
                || !header(requestHeaders, "pragma").isEmpty()) {
            return false;
        }

        final URI url;
        try {
            url = new URI(rawUrl);
        } catch (Exception ignored) {
            return false;
        }
        if (!"https".equalsIgnoreCase(url.getScheme())
                || url.getRawUserInfo() != null
                || url.getRawFragment() != null
                || (url.getPort() != -1 && url.getPort() != 443)) {
            return false;
        }
        String host = lower(url.getHost());
        if (!"scw.pjn.gov.ar".equals(host)
                && !"portalpjn.pjn.gov.ar".equals(host)
                && !"mev.scba.gov.ar".equals(host)
                && !"eje.juscaba.gob.ar".equals(host)) {
            return false;
        }

        // The raw path is checked so percent-encoded characters are refused outright rather than
        // decoded past these filters.
        String path = lower(url.getRawPath());
        if (path.contains("%") || path.contains(";") || path.contains("..")
                || path.matches(".*(?:auth|login|loguin|captcha|challenge|security|validando|cdn-cgi|turnstile|recaptcha|incapsula|akamai|botdetect).*")) {
            return false;
        }
        if (!path.matches(".*\\.(?:js|css|woff2?|ttf|png|jpe?g|gif|webp|ico)$")) {
            return false;
        }
        // A present query decides alone, e.g. "/main.css?v=12" passes but "/main.css?v=12&x=1"
        // fails; without a query the name must carry a hash.
        boolean hasStableHash = HASHED_NAME.matcher(path).find();
        String query = url.getRawQuery();
        if (query != null) {
            return query.matches("(?i)(?:v|ver|version|hash)=[a-z0-9._-]{1,64}");
        }
        return hasStableHash;
    }

    static long ttlMs(
            int statusCode,
            Map<String, String> responseHeaders,
            String rawUrl,
            long contentLength
    ) {
        if (statusCode != 200 || contentLength <= 0 || contentLength > MAX_ENTRY_BYTES) {
            return 0;
        }
        String cacheControl = lower(header(responseHeaders, "cache-control"));
        // public must be its own directive, while the others are substring tests, so e.g. "public,
        // private" is refused.
        if (!Pattern.compile("(?:^|,)\\s*public\\s*(?:,|$)").matcher(cacheControl).find()
                || cacheControl.contains("private")
                || cacheControl.contains("no-store")
                || cacheControl.contains("no-cache")) {
            return 0;
        }
        if (!header(responseHeaders, "set-cookie").isEmpty()
                || !header(responseHeaders, "set-cookie2").isEmpty()
                || !header(responseHeaders, "www-authenticate").isEmpty()) {
            return 0;
        }
        String vary = lower(header(responseHeaders, "vary"));
        // Vary is accepted only when absent or exactly accept-encoding.
        if (!vary.isEmpty() && !"accept-encoding".equals(vary)) return 0;
        String contentEncoding = lower(header(responseHeaders, "content-encoding"));
        if (!contentEncoding.isEmpty() && !"identity".equals(contentEncoding)) return 0;
        String mime = header(responseHeaders, "content-type");
        if (!mimeMatches(rawUrl, mime)) return 0;

        Matcher matcher = MAX_AGE.matcher(cacheControl);
        if (!matcher.find()) return 0;
        final long maxAge;
        final long age;
        try {
            maxAge = Long.parseLong(matcher.group(1));
            String rawAge = header(responseHeaders, "age");
            // A negative Age is clamped to 0; a non-numeric or overflowing value lands in the
            // catch and refuses.
            age = rawAge.isEmpty() ? 0 : Math.max(0, Long.parseLong(rawAge));
        } catch (Exception ignored) {
            return 0;
        }
        // Example: max-age=3600 with Age 600 gives 3,000,000 ms; max-age=86400 with no Age is
        // capped at 21,600 s.
        if (maxAge <= age) return 0;
        long effectiveSeconds = Math.min(MAX_TTL_MS / 1_000L, maxAge - age);
        return effectiveSeconds * 1_000L;
    }

    /**
     * Compares the lowercased extension before any query with the media type before any
     * parameters; an unlisted extension or null URL gives false.
     */
    static boolean mimeMatches(String rawUrl, String contentTypeHeader) {
        if (rawUrl == null) return false;
        String path = lower(rawUrl.split("\\?", 2)[0]);
        String mime = lower(contentTypeHeader).split(";", 2)[0].trim();
        if (path.endsWith(".js")) return "application/javascript".equals(mime)
                || "text/javascript".equals(mime);
        if (path.endsWith(".css")) return "text/css".equals(mime);
        if (path.endsWith(".woff2")) return "font/woff2".equals(mime);
        if (path.endsWith(".woff")) return "font/woff".equals(mime)
                || "application/font-woff".equals(mime);
        if (path.endsWith(".ttf")) return "font/ttf".equals(mime);
        if (path.endsWith(".png")) return "image/png".equals(mime);
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg".equals(mime);
        }
        if (path.endsWith(".gif")) return "image/gif".equals(mime);
        if (path.endsWith(".webp")) return "image/webp".equals(mime);
        return path.endsWith(".ico") && ("image/x-icon".equals(mime)
                || "image/vnd.microsoft.icon".equals(mime));
    }

    /**
     * Returns the trimmed value of the first case-insensitive name match, or "" when the map is
     * null, the header is missing or its value is null.
     */
    static String header(Map<String, String> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue() == null ? "" : entry.getValue().trim();
                }
            }
        }
        return "";
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
