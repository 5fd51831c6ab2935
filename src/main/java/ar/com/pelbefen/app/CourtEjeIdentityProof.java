/*
 * Confirms the identity behind a bearer token by calling the EJE userinfo endpoint on a background
 * thread and sending the outcome to a callback. verify decodes the token payload locally and
 * checks it, then sends the same Authorization header to userinfo with a 5-second call timeout. It
 * reads at most 64 KiB of the reply and accepts a username only when the server's sub matches the
 * token's sub. close may run on another thread: it sets cancelled and cancels the in-flight call,
 * and after that the callback gets an unconfirmed result.
 */
package ar.com.pelbefen.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Confirma el username contra el endpoint userinfo de EJE, exigiendo que el claim sub
 * coincida con el del token local.
 */
final class CourtEjeIdentityProof implements AutoCloseable {
    interface Callback {
        void complete(Result result);
    }

    static final String ISSUER = "https://eje.juscaba.gob.ar/auth/realms/IOL-CABA";
    private static final int MAX_RESPONSE = 64 * 1024;
    private final OkHttpClient client;
    /**
     * Volatile so that close, running on another thread, sees the call currently in flight.
     */
    private volatile Call connection;
    private volatile boolean cancelled;

    CourtEjeIdentityProof() {
        this(CourtAnonymousHttpClient.create());
    }

    CourtEjeIdentityProof(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Each call starts its own thread. The callback runs exactly once, from finally, even after an
     * early return or an exception.
     */
    void verify(String authHeader, Callback callback) {
        new Thread(() -> {
            Result result = new Result(false, "");
            try {
                JSONObject local = claims(authHeader);
                if (cancelled || !validGrant(local, System.currentTimeMillis())) return;
                // callTimeout limits the whole call to 5 seconds, including the body read.
                OkHttpClient limited = client.newBuilder().callTimeout(5, TimeUnit.SECONDS).build();
                Call running = limited.newCall(new Request.Builder()
                    .url(ISSUER + "/protocol/openid-connect/userinfo").get()
                    .header("Accept", "application/json").header("Cache-Control", "no-store")
                    .header("Authorization", authHeader).build());
                connection = running;
                // If close ran before connection was assigned, it found nothing to cancel; this
                // check stops the request from being executed.
                if (cancelled) return;
                try (Response response = running.execute()) {
                    // Solo un 401 marca la sesion como perdida; cualquier otra
                    // respuesta deja la identidad sin confirmar.
                    if (response.code() == 401 && !cancelled) result = new Result(false, "", true);
                    else if (response.code() == 200 && response.body() != null && !cancelled) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        InputStream source = response.body().byteStream();
                        byte[] buffer = new byte[2048];
                        int read;
                        while (!cancelled && (read = source.read(buffer)) >= 0) {
                            // A body over 64 KiB leaves the default unconfirmed result, with
                            // sessionLost false.
                            if (body.size() + read > MAX_RESPONSE) return;
                            body.write(buffer, 0, read);
                        }
                        if (!cancelled) result = verifyUser(local,
                            new JSONObject(body.toString(StandardCharsets.UTF_8.name())),
                            System.currentTimeMillis());
                    }
                }
            } catch (Exception ignored) {
            } finally {
                Call pending = connection;
                connection = null;
                if (pending != null) pending.cancel();
                // Cancellation overrides any result, including a 401 sessionLost.
                callback.complete(cancelled ? new Result(false, "") : result);
            }
        }, "pelbefen-eje-identity").start();
    }

    /**
     * Expects "Bearer " followed by three dot-separated parts and decodes the middle part as
     * base64url JSON. A header over 16 KiB, or any failure, gives an empty object, which
     * validGrant rejects.
     */
    static JSONObject claims(String authHeader) {
        try {
            if (authHeader == null || authHeader.length() > 16 * 1024
                || !authHeader.startsWith("Bearer ")) return new JSONObject();
            String[] parts = authHeader.substring(7).split("\\.");
            if (parts.length != 3) return new JSONObject();
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * exp is in seconds and is compared with now / 1000. With exp 1700 and now 1,700,999 ms the
     * check is 1700 > 1700, which is false, so the token counts as expired.
     */
    static boolean validGrant(JSONObject claims, long now) {
        return ISSUER.equals(claims.optString("iss")) && "iol-ui".equals(claims.optString("azp"))
            && !claims.optString("sub").isEmpty() && claims.optLong("exp") > now / 1000L;
    }

    /**
     * The local token must still be valid and its sub must equal the userinfo sub. If
     * preferred_username is "u1" and username is empty, the result is "u1"; "u1" against "u2" is
     * rejected.
     */
    static Result verifyUser(JSONObject local, JSONObject userInfo, long now) {
        if (!validGrant(local, now) || !local.optString("sub").equals(userInfo.optString("sub"))) {
            return new Result(false, "");
        }
        String realm = userInfo.optString("preferred_username").trim();
        String eje = userInfo.optString("username").trim();
        // Si ambos vienen y difieren se rechaza; si no, se toma el no vacio.
        if (!realm.isEmpty() && !eje.isEmpty() && !realm.equals(eje)) return new Result(false, "");
        String username = realm.isEmpty() ? eje : realm;
        // Tope de longitud y sin caracteres de control.
        if (username.isEmpty() || username.length() > 320
            || username.matches("(?s).*[\\p{Cntrl}].*")) return new Result(false, "");
        return new Result(true, username);
    }

    @Override
    public void close() {
        cancelled = true;
        Call running = connection;
        if (running != null) running.cancel();
    }

    static final class Result {
        final boolean confirmed;
        final String username;

        /** Solo se marca ante un 401 del endpoint userinfo. */
        final boolean sessionLost;

        Result(boolean confirmed, String username) {
            this(confirmed, username, false);
        }

        Result(boolean confirmed, String username, boolean sessionLost) {
            this.confirmed = confirmed;
            this.username = username;
            this.sessionLost = sessionLost;
        }
    }
}
