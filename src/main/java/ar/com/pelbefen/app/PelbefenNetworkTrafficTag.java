package ar.com.pelbefen.app;

import android.net.TrafficStats;

import java.util.Locale;

/**
 * Tags the calling thread's sockets with one value per API operation (method and path without
 * query) until close, which restores the thread's previous tag.
 */
final class PelbefenNetworkTrafficTag implements AutoCloseable {
    private static final int BASE = 0x50460000;

    private final int previous;

    private PelbefenNetworkTrafficTag(int tag) {
        previous = TrafficStats.getThreadStatsTag();
        TrafficStats.setThreadStatsTag(tag);
    }

    static PelbefenNetworkTrafficTag open(String method, String path) {
        String operation = path == null ? "" : path.split("\\?", 2)[0];
        String key = (method == null ? "" : method.toUpperCase(Locale.ROOT)) + " " + operation;
        return new PelbefenNetworkTrafficTag(BASE | (key.hashCode() & 0xFFFF));
    }

    @Override
    public void close() {
        TrafficStats.setThreadStatsTag(previous);
    }
}
