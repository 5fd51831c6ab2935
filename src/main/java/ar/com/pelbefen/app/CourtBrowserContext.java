/*
 * Keeps one user-agent string for the court WebView: the platform default, cleaned and with the
 * app's product token appended. It is cached in a volatile static field and saved to private
 * shared preferences. initialize enables cookies, then fills both stores when nothing is cached.
 * userAgent answers from the cache, then from preferences, and on the main thread retries
 * initialize; failing that, it returns the bare token.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

final class CourtBrowserContext {
    private static final String PREFS = "pelbefen_court_browser_context_v1";
    private static final String USER_AGENT = "userAgent";
    private static final String PRODUCT_TOKEN = "PelbeFenMobile/0.3";
    /**
     * Empty means not yet resolved. volatile makes a value set on one thread visible to callers on
     * others.
     */
    private static volatile String cachedUserAgent = "";

    private CourtBrowserContext() {}

    static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        try {
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.flush();
        } catch (RuntimeException ignored) {
            // WebView unavailable; cookie settings are left as they are.
        }
        // Cookie acceptance is applied on every call, but the default user agent is fetched only
        // until one has been cached.
        if (!cachedUserAgent.isEmpty()) return;
        String userAgent = "";
        try {
            userAgent = canonicalUserAgent(
                    WebSettings.getDefaultUserAgent(appContext));
        } catch (RuntimeException ignored) {
            // Leave the cache empty so a later call can retry.
        }
        if (!userAgent.isEmpty()) {
            cachedUserAgent = userAgent;
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(USER_AGENT, userAgent).apply();
        }
    }

    static String userAgent(Context context) {
        if (!cachedUserAgent.isEmpty()) return cachedUserAgent;
        Context appContext = context.getApplicationContext();
        String persisted = canonicalUserAgent(
                appContext.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE).getString(USER_AGENT, ""));
        // An empty or missing preference canonicalises to the bare token, so that value means
        // nothing useful was saved and it is not cached.
        if (!PRODUCT_TOKEN.equals(persisted)) {
            cachedUserAgent = persisted;
            return persisted;
        }
        // Only the main thread tries to fetch the default user agent. Other threads get the bare
        // token uncached, so a later call can still pick up the real value.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initialize(appContext);
            if (!cachedUserAgent.isEmpty()) return cachedUserAgent;
        }
        return PRODUCT_TOKEN;
    }

    /**
     * Drops line breaks and any earlier PelbeFenMobile token, with its optional BackgroundScan or
     * KeepAlive suffix, then appends the current token once. For example, "Mozilla/5.0
     * PelbeFenMobile/0.2 KeepAlive" becomes "Mozilla/5.0 PelbeFenMobile/0.3".
     */
    static String canonicalUserAgent(String entry) {
        String value = entry == null ? "" : entry.replace("\r", "")
                .replace("\n", " ").trim();
        // The match is case-insensitive, so any casing of an old token is removed. The second
        // replace collapses the gaps it leaves, and an empty result becomes the bare token.
        value = value.replaceAll(
                "(?i)\\s*PelbeFenMobile/[^\\s]+(?:\\s+(?:BackgroundScan|KeepAlive))?",
                "").replaceAll("\\s+", " ").trim();
        return value.isEmpty() ? PRODUCT_TOKEN : value + " " + PRODUCT_TOKEN;
    }
}
