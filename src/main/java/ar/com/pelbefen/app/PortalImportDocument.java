package ar.com.pelbefen.app;

/** Owner-bound proof that the expected picker document has initial native DOM state. */
final class PortalImportDocument {
    private long generation;
    private String loadedUrl = "";

    /** Owner gate for WebView callbacks: still current and on the expected URL. */
    static boolean currentCallback(boolean current, String url, String expectedUrl) {
        return current
                && url != null && !url.isEmpty()
                && url.equals(expectedUrl);
    }

    /** Starts or restarts the picker document; old native callbacks become non-current. */
    long started() {
        // ready stays false until the restarted document finishes again.
        loadedUrl = "";
        // Callbacks carrying an earlier generation fail accepts from now on.
        return ++generation;
    }

    /** Records a finished picker document when it is the expected URL. */
    boolean finished(String url, String expectedUrl) {
        // A finish for another URL leaves the previous state untouched.
        if (url == null || url.isEmpty() || !url.equals(expectedUrl)) return false;
        loadedUrl = url;
        return true;
    }

    boolean ready(String expectedUrl) {
        return !loadedUrl.isEmpty() && loadedUrl.equals(expectedUrl);
    }

    /** Accepts only the newest started/finished picker document. */
    boolean accepts(long callbackGeneration, String url, String expectedUrl) {
        // The callback generation must be the newest, and both its URL and the finished URL must
        // equal the expected one.
        return callbackGeneration == generation && url != null
                && url.equals(expectedUrl) && ready(expectedUrl);
    }
}
