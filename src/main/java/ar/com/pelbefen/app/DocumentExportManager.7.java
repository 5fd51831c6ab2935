package ar.com.pelbefen.app;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentExportManager {
    private static final Pattern CHARSET_PATTERN = Pattern.compile("(?i)charset\\s*=\\s*[\\\"']?([A-Za-z0-9._-]+)");
    /**
     * The backreference needs a closing tag of the same name, and the lazy match ends at the first
     * one, so a nested tag of the same name leaves its tail.
     */
    private static final Pattern HTML_NO_CONTENT = Pattern.compile("(?is)<!--.*?-->|<(script|style|noscript|template|svg|canvas|iframe|object|head)\\b[^>]*>.*?</\\1\\s*>");
    /**
     * The backreference requires the closing quote to match the opening one, or no quotes at all.
     */
    private static final Pattern HTML_PASSWORD = Pattern.compile("(?is)<input\\b[^>]*type\\s*=\\s*([\\\"']?)password\\1");

    private static final class RawDownload {
        final File file;
        final String contentType;
        final String finalUrl;
        final long transferredBytes;

        RawDownload(File file, String contentType, String finalUrl, long transferredBytes) {
            this.file = file;
            this.contentType = contentType;
            this.finalUrl = finalUrl;
            this.transferredBytes = transferredBytes;
        }
    }

    private static RawDownload downloadRaw(
            Context context,
            String rawUrl,
            String pageUrl,
            long previousBytes,
            String expectedSource,
            DocumentExportGuard guard,
            ExportTransferBudget transferBudget) throws Exception {
        URL url = new URL(rawUrl);
        // Redirects are followed by hand, so every hop (up to nine requests) has its domain and
        // judicial source re-checked before any cookie or token is sent to it.
        for (int redirect = 0; redirect <= 8; redirect++) {
            guard.verify(context);
            Uri requestUri = Uri.parse(url.toString());
            if (!PortalPolicy.isAllowedHttpUri(requestUri)) {
                throw new IOException("El portal redirigio fuera de los dominios permitidos.");
            }
            String source = PortalPolicy.sourceForUri(requestUri);
            // An empty expectedSource accepts any allowed source, and a non-empty one pins every
            // redirect to it.
            if (!expectedSource.isEmpty() && !source.equals(expectedSource)) {
                throw new IOException("El portal redirigio hacia otro sistema judicial.");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            guard.registerConnection(connection);
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(60000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/pdf,text/html;q=0.9,*/*;q=0.7");
                connection.setRequestProperty("User-Agent", safeHeader(CourtBrowserContext.userAgent(context)));
                if (PortalPolicy.isAllowedHttpUri(Uri.parse(pageUrl))) {
                    connection.setRequestProperty("Referer", safeHeader(pageUrl));
                }
                String cookie = safeHeader(CookieManager.getInstance().getCookie(url.toString()));
                if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                String ejeAuthorization = "";
                if (PortalPolicy.isEjeApiUri(requestUri)) {
                    ejeAuthorization = guard.ejeAuthorization(context);
                    if (ejeAuthorization.isEmpty()) {
                        connection.disconnect();
                        throw new IOException(loginMessage("eje"));
                    }
                    connection.setRequestProperty("Authorization", safeHeader(ejeAuthorization));
                }
                int status = connection.getResponseCode();
                final String requestUrl = url.toString();
                final Map<String, List<String>> headers = connection.getHeaderFields();
                // Response cookies are stored before the status is acted on, so a Set-Cookie on a
                // redirect is in place when the next hop reads its cookies.
                guard.runWhileCurrent(context, () -> rememberCookies(requestUrl, headers));
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("El portal devolvio una redireccion incompleta.");
                    }
                    // Location may be relative, so it is resolved against the current URL.
                    url = new URL(url, location);
                    continue;
                }
                if (status == 401 || status == 403) {
                    if (!ejeAuthorization.isEmpty()) {
                        // The token just sent was refused, so only that token is handed back for
                        // clearing.
                        guard.clearEjeAuthorization(context, ejeAuthorization);
                    }
                    connection.disconnect();
                    throw new IOException(loginMessage(source));
                }
                if (status < 200 || status >= 300) {
                    connection.disconnect();
                    throw new IOException("El portal respondio HTTP " + status + ".");
                }
                long declared = connection.getContentLengthLong();
                // A missing length gives -1, which passes both checks, so the per-chunk check
                // below is what enforces the limit. 104857600 is 100 MiB for one file, and
                // 367001600 is 350 MiB counting previousBytes.
                if (declared > 104857600L || previousBytes + declared > 367001600L) {
                    connection.disconnect();
                    throw new IOException("La descarga supera el limite de seguridad.");
                }
                if (transferBudget != null) {
                    transferBudget.checkAvailable(declared);
                }
                File output = null;
                try {
                    File directory = acquisitionDirectory(context, guard);
                    // isDirectory is checked again after mkdirs so that a directory created
                    // concurrently still counts as success.
                    if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                        connection.disconnect();
                        throw new IOException("No pude preparar la descarga.");
                    }
                    String contentType = connection.getContentType() == null ? "" : connection.getContentType();
                    long total = 0L;
                    output = File.createTempFile("movement-", ".download", directory);
                    try (
                            InputStream input = new BufferedInputStream(connection.getInputStream());
                            OutputStream stream = new BufferedOutputStream(new FileOutputStream(output))
                    ) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            // Verifying on every chunk lets a cancelled export stop mid-stream
                            // instead of after the whole body.
                            guard.verify(context);
                            total += read;
                            // The total is checked before the write, so an over-limit chunk never
                            // reaches the file.
                            if (total > 104857600L || previousBytes + total > 367001600L) {
                                throw new IOException("La descarga supera el limite de seguridad.");
                            }
                            if (transferBudget != null) {
                                transferBudget.consume(read);
                            }
                            stream.write(buffer, 0, read);
                        }
                    }
                    connection.disconnect();
                    return new RawDownload(output, contentType, url.toString(), total);
                } catch (Exception | Error failure) {
                    // A partial download is never left behind.
                    if (output != null) {
                        output.delete();
                    }
                    throw failure;
                }
            } finally {
                // This runs on every exit, including the redirect continue, so each hop's
                // connection is unregistered before the next one opens.
                guard.unregisterConnection(connection);
                connection.disconnect();
            }
        }
        throw new IOException("El portal redirigio demasiadas veces.");
    }

    /**
     * The candidates are tried in order: without the download parameter, then a PJN viewer.seam
     * with download=true, then the original. The set drops repeats, so an original with no
     * download parameter appears once. A URL that is not allowed gives an empty list.
     */
    private static List<String> downloadCandidates(String sourceUrl) {
        Set<String> values = new LinkedHashSet<>();
        Uri original = Uri.parse(sourceUrl == null ? "" : sourceUrl);
        if (!PortalPolicy.isAllowedHttpUri(original)) return new ArrayList<>();
        Uri withoutDownload = withoutQueryParameter(original, "download");
        values.add(withoutDownload.toString());
        String targetPath = withoutDownload.getPath() == null ? "" : withoutDownload.getPath();
        if ("pjn".equals(PortalPolicy.sourceForUri(withoutDownload))
                && targetPath.toLowerCase(Locale.ROOT).endsWith("/viewer.seam")) {
            values.add(withoutDownload.buildUpon().appendQueryParameter("download", "true").build().toString());
        }
        values.add(original.toString());
        return new ArrayList<>(values);
    }

    /**
     * Entries whose URLs differ only by the download parameter count as one, and the first one
     * wins. Items without a url are dropped, and null input gives an empty result before sorting.
     */
    private static JSONArray sortedUniqueMovements(JSONArray movements) throws Exception {
        JSONArray unique = new JSONArray();
        Set<String> urls = new LinkedHashSet<>();
        JSONArray source = movements == null ? new JSONArray() : movements;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String url = value(item, "url", "");
            if (url.isEmpty()) continue;
            Uri parsed = Uri.parse(url);
            String key = PortalPolicy.isAllowedHttpUri(parsed) ? withoutQueryParameter(parsed, "download").toString() : url;
            if (urls.add(key)) unique.put(item);
        }
        return DocumentExportNames.numberSorted(unique);
    }

    private static Uri withoutQueryParameter(Uri uri, String parameter) {
        try {
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                // The parameter match ignores case, so "Download" is removed too.
                if (name.equalsIgnoreCase(parameter)) continue;
                for (String value : uri.getQueryParameters(name)) builder.appendQueryParameter(name, value);
            }
            return builder.build();
        } catch (Exception ignored) {
            return uri;
        }
    }

    private static boolean looksLikeHtml(File raw, String contentType) throws IOException {
        String type = String.valueOf(contentType).toLowerCase(Locale.ROOT);
        if (type.matches(".*(?:text/html|application/xhtml).*")) return true;
        if (raw == null || !raw.isFile()) return false;
        byte[] head = readAtMost(raw, 1024);
        // ISO-8859-1 maps every byte to one character, so sniffing the first 1024 bytes never
        // fails on binary data such as a PDF.
        String text = new String(head, StandardCharsets.ISO_8859_1).trim().toLowerCase(Locale.ROOT);
        return text.startsWith("<!doctype html")
                || text.startsWith("<html")
                || text.matches("(?s).*<(?:html|head|body|form)\\b.*");
    }

    private static String readHtml(File raw, String contentType) throws Exception {
        if (raw == null || !raw.isFile()) {
            throw new IOException("El portal devolvio un documento vacio.");
        }
        if (raw.length() > 8388608L) {
            throw new IOException("La pagina MEV supera el limite de conversion segura.");
        }
        // Reading one byte past 8 MiB (8388608) catches a file that grew after the length check.
        byte[] bytes = readAtMost(raw, (int) Math.min(Integer.MAX_VALUE, 8388609L));
        if (bytes.length > 8388608L) {
            throw new IOException("La pagina MEV supera el limite de conversion segura.");
        }
        // The Content-Type goes first so that its charset wins over a meta tag in the first 8192
        // bytes.
        String sample = contentType + " "
                + new String(bytes, 0, Math.min(bytes.length, 8192), StandardCharsets.ISO_8859_1);
        Matcher charset = CHARSET_PATTERN.matcher(sample);
        if (charset.find()) {
            try {
                return new String(bytes, Charset.forName(charset.group(1)));
            } catch (Exception ignored) {
                // Unknown declared charset: fall back to UTF-8, then windows-1252.
            }
        }
        String utf8 = new String(bytes, StandardCharsets.UTF_8);
        // A U+FFFD means the bytes were not valid UTF-8, so windows-1252 is tried next.
        if (!utf8.contains("\uFFFD")) return utf8;
        try {
            return new String(bytes, Charset.forName("windows-1252"));
        } catch (Exception ignored) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * This returns fewer bytes at end of file. The buffer's starting size is capped at 64 KiB, so
     * a large limit does not allocate up front.
     */
    private static byte[] readAtMost(File file, int maximumBytes) throws IOException {
        try (
                InputStream input = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximumBytes, 64 * 1024))
        ) {
            byte[] buffer = new byte[16 * 1024];
            while (output.size() < maximumBytes) {
                int wanted = Math.min(buffer.length, maximumBytes - output.size());
                int read = input.read(buffer, 0, wanted);
                if (read < 0) break;
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static boolean looksLikeLoginDocument(Uri uri, String bodyText) {
        String textSample = String.valueOf(bodyText == null ? "" : bodyText);
        if (PortalPolicy.looksLikeLogin(uri, "")) return true;
        if (HTML_PASSWORD.matcher(textSample).find()) return true;
        // Only the first 12000 characters of visible text are searched.
        String plain = htmlToPlainText(textSample, 12_000).toLowerCase(Locale.ROOT);
        if (plain.matches("(?s).*(?:no\\s+authori[sz](?:e|ed)?|unauthorized|forbidden|"
                + "access denied|token expirado|sesion vencida|sesi[o\u00f3]n vencida).*")) {
            return true;
        }
        boolean loginPhrase = plain.matches("(?s).*(?:iniciar sesi[o\u00f3]n|ingresar al sistema|"
                + "acceder al sistema|autenticarse).*?");
        // The credential test needs a user-type word somewhere before a password-type word.
        boolean credentials = plain.matches("(?s).*(?:usuario|correo|documento).*?(?:contrase[n\u00f1]a|password|clave).*?");
        // A login phrase counts only together with credential words, so a page that merely
        // mentions logging in is not treated as a login page.
        return loginPhrase && credentials;
    }

    private static boolean isLoginError(Exception failure) {
        // This matches the texts built by loginMessage, so those failures are recognised as login
        // errors.
        String text = String.valueOf(failure == null ? "" : failure.getMessage()).toLowerCase(Locale.ROOT);
        return text.matches("(?s).*(?:inicia sesi[o\u00f3]n|sesion del portal|sesi[o\u00f3]n del portal|"
                + "falta iniciar|autenticaci[o\u00f3]n).*?");
    }

    private static String loginMessage(String sourceId) {
        String label = String.valueOf(sourceId == null ? "" : sourceId).toUpperCase(Locale.ROOT);
        if (label.isEmpty()) return "La sesion del portal vencio. Volve al portal e inicia sesion.";
        return "Falta iniciar sesion en " + label + ". Volve al portal, inicia sesion y reintenta.";
    }

    private static String htmlToPlainText(String html, int maximumCharacters) {
        String withBlocks = HTML_NO_CONTENT.matcher(String.valueOf(html == null ? "" : html)).replaceAll(" ")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(?:p|div|li|tr|h[1-6]|section|article)\\s*>", "\n");
        String text = Html.fromHtml(withBlocks, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00A0', ' ')
                .replace("\r", "");
        StringBuilder output = new StringBuilder(Math.min(maximumCharacters, text.length()));
        Set<String> recentLines = new LinkedHashSet<>();
        // Case-insensitive repeats among the last 80 distinct lines are skipped.
        for (String line : text.split("\\n+")) {
            String clean = line.replaceAll("\\s+", " ").trim();
            if (clean.isEmpty() || isMevBoilerplate(clean)) continue;
            String normalized = clean.toLowerCase(Locale.ROOT);
            if (recentLines.contains(normalized)) continue;
            recentLines.add(normalized);
            // Insertion order makes this drop the oldest remembered line.
            if (recentLines.size() > 80) recentLines.remove(recentLines.iterator().next());
            int remaining = maximumCharacters - output.length();
            if (remaining <= 0) break;
            if (output.length() > 0) output.append('\n');
            // The last line kept may be cut partway so the output stays within maximumCharacters.
            output.append(clean, 0, Math.min(clean.length(), remaining));
        }
        return output.toString().trim();
    }

    private static boolean isMevBoilerplate(String text) {
        return MevExportPolicy.isBoilerplateText(text);
    }

}
