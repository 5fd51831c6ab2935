/*
 * Serves in-memory copies of public static assets from a fixed set of court hosts, fetched once
 * over an anonymous HTTP client and kept in one process-wide cache. intercept asks
 * CourtStaticResourcePolicy whether the request qualifies and returns a cached hit when there is
 * one. Otherwise it claims the URL with beginFetch, downloads the body under size and time limits,
 * and stores it only when ttlMs grants a positive lifetime. A per-request metrics scope gates
 * fetching, records the outcome and stops the work once it reports finished.
 */
package ar.com.pelbefen.app;

import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class CourtStaticResourceCache {
    private static final PublicAssetMemoryCache CACHE = new PublicAssetMemoryCache(
            CourtStaticResourcePolicy.MAX_CACHE_BYTES,
            CourtStaticResourcePolicy.MAX_ENTRIES);

    private static final OkHttpClient ANONYMOUS = CourtAnonymousHttpClient.create();

    private CourtStaticResourceCache() {
    }

    static WebResourceResponse intercept(
            WebResourceRequest request,
            CourtResourceMetrics.Scope metrics
    ) {
        // A null result means no response is supplied; every early exit below uses it.
        if (request == null || request.getUrl() == null || metrics == null
                || metrics.isFinished()) {
            return null;
        }
        String url = request.getUrl().toString();
        if (!CourtStaticResourcePolicy.eligible(
                url,
                request.getMethod(),
                request.isForMainFrame(),
                request.getRequestHeaders()
        )) {
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        PublicAssetMemoryCache.Entry cached = CACHE.get(url, now);
        if (cached != null) {
            if (metrics != null) metrics.cacheHit(cached.body.length);
            return response(cached);
        }
        // Once beginFetch succeeds, every exit passes through the finally block, which releases
        // the claim on this URL.
        if (!metrics.mayFetchStaticResource() || !CACHE.beginFetch(url, now)) {
            return null;
        }
        if (metrics != null) metrics.cacheMiss();

        PublicAssetMemoryCache.Entry stored = null;
        // Identity encoding keeps the byte count equal to Content-Length, and ttlMs refuses any
        // other Content-Encoding.
        Request upstreamRequest = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "identity")
                .get()
                .build();
        try (Response upstream = ANONYMOUS.newCall(upstreamRequest).execute()) {
            ResponseBody body = upstream.body();
            if (body == null || metrics.isFinished()) return null;
            Map<String, String> headers = responseHeaders(upstream.headers().toMultimap());
            long length = body.contentLength();
            long ttl = CourtStaticResourcePolicy.ttlMs(
                    upstream.code(),
                    headers,
                    url,
                    length
            );
            if (ttl <= 0) return null;
            // ttlMs returns 0 unless length is between 1 and MAX_ENTRY_BYTES (4 MiB), so the int
            // cast cannot truncate.
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) length);
            byte[] buffer = new byte[16 * 1024];
            // The 4000 ms budget starts when reading the body begins, not when the request was
            // sent.
            long deadline = SystemClock.elapsedRealtime() + 4000L;
            try (InputStream input = body.byteStream()) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (metrics != null) metrics.receivedBody(read);
                    // Stops as soon as the body would exceed its declared length; the check after
                    // the loop rejects bodies that came up short.
                    if (metrics.isFinished()
                            || output.size() + read > length
                            || SystemClock.elapsedRealtime() > deadline) return null;
                    output.write(buffer, 0, read);
                }
            }
            if (output.size() != length) return null;
            String mime = CourtStaticResourcePolicy.header(headers, "content-type")
                    .split(";", 2)[0].trim();
            // Expiry is counted from now, taken before the request, so a slow download slightly
            // shortens the entry's life.
            stored = new PublicAssetMemoryCache.Entry(
                    output.toByteArray(),
                    headers,
                    mime,
                    now + ttl
            );
            return response(stored);
        } catch (Exception ignored) {
            return null;
        } finally {
            // stored stays null on every failure path, which tells the cache the claim ended
            // without an entry.
            CACHE.finishFetch(url, stored, SystemClock.elapsedRealtime());
            if (stored == null && metrics != null) metrics.cacheRejected();
        }
    }

    static int retainedBytes() {
        return CACHE.retainedBytes();
    }

    static void clear() {
        CACHE.clear();
    }

    /**
     * Always answers 200 OK; a fresh stream per call lets one entry serve many requests.
     */
    private static WebResourceResponse response(PublicAssetMemoryCache.Entry entry) {
        return new WebResourceResponse(
                entry.mime,
                null,
                200,
                "OK",
                entry.headers,
                new ByteArrayInputStream(entry.body)
        );
    }

    /**
     * Flattens repeated headers into one value, e.g. Cache-Control lines public and max-age=60
     * become "public, max-age=60"; null keys or value lists are dropped.
     */
    private static Map<String, String> responseHeaders(
            Map<String, List<String>> source
    ) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (source == null) return headers;
        for (Map.Entry<String, List<String>> item : source.entrySet()) {
            if (item.getKey() != null && item.getValue() != null) {
                headers.put(item.getKey(), String.join(", ", item.getValue()));
            }
        }
        return headers;
    }
}
