package ar.com.pelbefen.app;

import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * HTTP client that never carries the court portals' cookies or credentials: no cookie jar, no
 * authenticators, no HTTP cache, and redirects are returned instead of followed. Callers derive
 * their own timeouts with newBuilder(), which shares the connection pool.
 */
final class CourtAnonymousHttpClient {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .cache(null)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    private CourtAnonymousHttpClient() {}

    static OkHttpClient create() {
        return CLIENT;
    }
}
