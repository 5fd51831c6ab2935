package ar.com.pelbefen.app;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Least-recently-used memory cache of public static assets, bounded by total body bytes and entry
 * count. One fetch per URL runs at a time, and a URL whose fetch stored nothing is not fetched
 * again for CourtStaticResourcePolicy.NEGATIVE_TTL_MS. Times are the caller's elapsed clock.
 */
final class PublicAssetMemoryCache {
    static final class Entry {
        final byte[] body;
        final Map<String, String> headers;
        final String mime;
        final long expiresAt;

        Entry(byte[] body, Map<String, String> headers, String mime, long expiresAt) {
            this.body = body;
            this.headers = headers;
            this.mime = mime;
            this.expiresAt = expiresAt;
        }
    }

    private final int maxBytes;
    private final int maxEntries;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    private final LinkedHashMap<String, Long> refusedUntil = new LinkedHashMap<>();
    private final Set<String> fetching = new HashSet<>();
    private int retained;

    PublicAssetMemoryCache(int maxBytes, int maxEntries) {
        this.maxBytes = maxBytes;
        this.maxEntries = maxEntries;
    }

    /** The live entry for url, or null; an expired entry is dropped. */
    synchronized Entry get(String url, long now) {
        Entry entry = entries.get(url);
        if (entry == null) return null;
        if (entry.expiresAt <= now) {
            remove(url);
            return null;
        }
        return entry;
    }

    /** False while another fetch of url runs or a failed fetch of it is still remembered. */
    synchronized boolean beginFetch(String url, long now) {
        if (fetching.contains(url)) return false;
        Long until = refusedUntil.get(url);
        if (until != null) {
            if (until > now) return false;
            refusedUntil.remove(url);
        }
        fetching.add(url);
        return true;
    }

    /** Ends a fetch granted by beginFetch, storing its entry or remembering that it stored none. */
    synchronized void finishFetch(String url, Entry stored, long now) {
        if (!fetching.remove(url)) return;
        if (stored == null || stored.body.length > maxBytes || stored.expiresAt <= now) {
            refusedUntil.put(url, now + CourtStaticResourcePolicy.NEGATIVE_TTL_MS);
            Iterator<String> oldest = refusedUntil.keySet().iterator();
            while (refusedUntil.size() > maxEntries) {
                oldest.next();
                oldest.remove();
            }
            return;
        }
        remove(url);
        entries.put(url, stored);
        retained += stored.body.length;
        Iterator<Map.Entry<String, Entry>> eldest = entries.entrySet().iterator();
        while (retained > maxBytes || entries.size() > maxEntries) {
            retained -= eldest.next().getValue().body.length;
            eldest.remove();
        }
    }

    synchronized int retainedBytes() {
        return retained;
    }

    synchronized void clear() {
        entries.clear();
        refusedUntil.clear();
        retained = 0;
    }

    private void remove(String url) {
        Entry removed = entries.remove(url);
        if (removed != null) retained -= removed.body.length;
    }
}
