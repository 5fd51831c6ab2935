/*
 * Pulls attachment document links out of MEV page HTML and filters out navigation or template
 * text. attachmentUrls accepts a page only from an http or https scba.gov.ar host on its default
 * port. It gathers href values, quoted first call arguments and bare absolute document URLs into
 * an ordered set capped at 160. It then decodes each one, resolves it against the page address and
 * keeps those that isTrustedAttachment accepts, up to the limit.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MevExportPolicy {
    /**
     * Group 2 is the quoted href value; the \1 backreference makes it end at the same kind of
     * quote it opened with.
     */
    private static final Pattern HREF = Pattern.compile(
            "(?is)<a\\b[^>]*?href\\s*=\\s*([\\\"'])(.*?)\\1");
    /**
     * Captures the first quoted argument of window.open or of any identifier-named call, such as
     * open('x.pdf').
     */
    private static final Pattern SCRIPT_ARGUMENT = Pattern.compile(
            "(?is)(?:window\\.open|[a-z_$][a-z0-9_$]*)(?:\\s*)"
                    + "\\(\\s*([\\\"'])(.*?)\\1");
    /**
     * Stops at quotes, angle brackets, whitespace or a closing parenthesis, so a URL inside
     * onclick="f('...')" ends cleanly.
     */
    private static final Pattern ABSOLUTE_ATTACHMENT = Pattern.compile(
            "(?is)https?://docs\\.scba\\.gov\\.ar/documentos\\b[^\\\"'<>\\s)]*");

    private MevExportPolicy() { }

    static boolean isBoilerplateText(String text) {
        // Trailing dots, colons and pipes are removed before matching, so "Volver." and "Menú:"
        // count as boilerplate.
        String lower = text.toLowerCase(Locale.ROOT)
                .replaceAll("[.:|]+$", "").trim();
        if (lower.matches("(?:inicio|volver|salir|cerrar|imprimir|descargar|"
                + "menu|menú|ayuda|buscar|consulta|pasos procesales|"
                + "datos del expediente)")) return true;
        if (lower.length() > 4000 || lower.contains("javascript:")) return true;
        // A non-empty ${...} placeholder marks template text, as in "a ${x} b"; an empty "${}" is
        // skipped, and an unclosed "${" ends the scan with false.
        int start = lower.indexOf("${");
        while (start >= 0) {
            int end = lower.indexOf('}', start + 2);
            if (end < 0) return false;
            if (end > start + 2) return true;
            start = lower.indexOf("${", end + 1);
        }
        return false;
    }

    static List<String> attachmentUrls(String html, String source, int limit) {
        // The limit is clamped to 0..24, so 30 yields at most 24 links, and 0 or less yields an
        // empty list.
        int use = Math.max(0, Math.min(24, limit));
        List<String> result = new ArrayList<>();
        if (use == 0 || !isTrustedMevPage(source)) return result;
        Set<String> raw = new LinkedHashSet<>();
        String body = html == null ? "" : html;
        collectMatches(HREF, body, raw);
        collectMatches(SCRIPT_ARGUMENT, body, raw);
        Matcher absolute = ABSOLUTE_ATTACHMENT.matcher(body);
        while (absolute.find() && raw.size() < 160) raw.add(absolute.group());
        for (String item : raw) {
            String resolved = resolve(source, decodeHtml(item));
            // Different raw forms can resolve to the same address, so duplicates are dropped after
            // resolution.
            if (isTrustedAttachment(resolved) && !result.contains(resolved)) {
                result.add(resolved);
                if (result.size() >= use) break;
            }
        }
        return result;
    }

    static boolean isTrustedMevPage(String value) {
        try {
            URI uri = new URI(value == null ? "" : value.trim());
            String host = lower(uri.getHost());
            String scheme = lower(uri.getScheme());
            // The suffix check needs the leading dot, so "xscba.gov.ar" is rejected while
            // "mev.scba.gov.ar" passes; unparsable input returns false.
            return ("https".equals(scheme) || "http".equals(scheme))
                    && isDefaultPort(uri, scheme)
                    && ("scba.gov.ar".equals(host) || host.endsWith(".scba.gov.ar"));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isTrustedAttachment(String value) {
        try {
            URI uri = new URI(value == null ? "" : value.trim());
            String host = lower(uri.getHost());
            String scheme = lower(uri.getScheme());
            String path = lower(uri.getPath() == null ? "" : uri.getPath());
            // The lowercase path must end in /documentos or continue below it, so
            // "/a/documentos/9" passes and "/documentos2" fails.
            return ("https".equals(scheme) || "http".equals(scheme))
                    && isDefaultPort(uri, scheme)
                    && "docs.scba.gov.ar".equals(host)
                    && path.matches(".*/documentos(?:$|/.*)");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void collectMatches(Pattern pattern, String body,
            Set<String> destination) {
        Matcher matcher = pattern.matcher(body);
        while (matcher.find() && destination.size() < 160) {
            String value = matcher.groupCount() >= 2
                    ? matcher.group(2) : matcher.group();
            if (value != null && !value.trim().isEmpty()) destination.add(value.trim());
        }
    }

    private static String resolve(String source, String raw) {
        try {
            String value = raw.trim();
            String lower = value.toLowerCase(Locale.ROOT);
            // A javascript: link is kept only if it embeds an absolute document URL, which
            // replaces it; otherwise the empty result fails isTrustedAttachment later.
            if (lower.startsWith("javascript:")) {
                Matcher absolute = ABSOLUTE_ATTACHMENT.matcher(value);
                if (!absolute.find()) return "";
                value = absolute.group();
            }
            return new URI(source).resolve(value).normalize().toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String decodeHtml(String value) {
        // Only ampersand entities and JSON-escaped slashes are decoded, so "a?x=1&amp;y=2" becomes
        // "a?x=1&y=2".
        return (value == null ? "" : value)
                .replace("&amp;", "&")
                .replace("&AMP;", "&")
                .replace("&#38;", "&")
                .replace("&#x26;", "&")
                .replace("\\/", "/")
                .trim();
    }

    private static boolean isDefaultPort(URI uri, String scheme) {
        int port = uri == null ? -1 : uri.getPort();
        // -1 means no explicit port; https on 8443 is rejected.
        return port == -1
                || ("https".equals(scheme) && port == 443)
                || ("http".equals(scheme) && port == 80);
    }

    private static String lower(String value) {
        return (value == null ? "" : value).toLowerCase(Locale.ROOT);
    }
}
