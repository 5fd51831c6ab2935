package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/** Logout fence for EJE; keeps only hashed fingerprints of retired credentials. */
final class EjeLogoutSession {
    private static final String FILE = "pelbefen-eje-logout-v1";
    private static final int MAX_REVOKED = 96;
    private static boolean loaded, dirty;
    private static final LinkedHashSet<String> retired = new LinkedHashSet<>();

    final String owner;
    final long epoch;
    private final String access, refresh, session;
    private EjeLogoutSession(String owner, long epoch, String access,
                             String refresh, String session) {
        this.owner = owner; this.epoch = epoch; this.access = access;
        this.refresh = refresh; this.session = session;
    }

    static EjeLogoutSession observe(String owner, long epoch, String access,
                                    String refresh, String sessionHint) {
        if (owner == null || owner.isEmpty() || epoch < 0
                || access == null || access.isEmpty()) return null;
        String sessionId = sessionId(access, sessionHint);
        return new EjeLogoutSession(owner, epoch, key(owner, epoch, "a", access),
                key(owner, epoch, "r", refresh), key(owner, epoch, "s", sessionId));
    }

    boolean matchesAccess(String candidate) {
        return same(access, key(owner, epoch, "a", candidate))
                || same(session, key(owner, epoch, "s", tokenSession(candidate)));
    }

    boolean matchesRefresh(String candidateRefresh, String sessionStateCandidate) {
        return same(refresh, key(owner, epoch, "r", candidateRefresh))
                || same(session, key(owner, epoch, "s",
                        sessionId(candidateRefresh, sessionStateCandidate)));
    }

    private static boolean same(String stored, String seen) {
        return !stored.isEmpty() && stored.equals(seen);
    }

    static synchronized void load(Context context) {
        if (loaded) return;
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String raw = prefs.getString("revoked", "");
        if (raw != null && raw.length() <= MAX_REVOKED * 65) {
            for (String entry : raw.split(",")) {
                if (entry.matches("[0-9a-f]{64}")) retired.add(entry);
            }
        }
        loaded = true;
    }

    static synchronized void retire(EjeLogoutSession identity) {
        if (identity == null) return;
        for (String value : new String[] {identity.access, identity.refresh, identity.session}) {
            if (!value.isEmpty() && retired.add(value)) dirty = true;
        }
        while (retired.size() > MAX_REVOKED) retired.remove(retired.iterator().next());
    }

    static synchronized boolean needsPersistence() { return dirty; }

    static synchronized void persist(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        dirty = !prefs.edit().putString("revoked", TextUtils.join(",", retired)).commit();
    }

    static synchronized boolean retiredAccess(String owner, long epoch, String token) {
        return !retired.isEmpty()
                && (retired.contains(key(owner, epoch, "a", token))
                || retired.contains(key(owner, epoch, "s", tokenSession(token))));
    }

    static synchronized boolean retiredRefresh(String owner, long epoch,
                                               String refreshToken,
                                               String sessionStateCandidate) {
        return !retired.isEmpty()
                && (retired.contains(key(owner, epoch, "r", refreshToken))
                || retired.contains(key(owner, epoch, "s",
                        sessionId(refreshToken, sessionStateCandidate))));
    }

    private static String sessionId(String token, String hint) {
        return validSessionId(hint) ? hint : tokenSession(token);
    }

    private static boolean validSessionId(Object value) {
        return value instanceof String && ((String) value).length() <= 512
                && !"null".equals(value) && !"undefined".equals(value)
                && ((String) value).matches("[A-Za-z0-9._~-]+");
    }

    private static String tokenSession(String accessToken) {
        try {
            if (accessToken == null || accessToken.length() > 16 * 1024) return "";
            String[] parts = accessToken.split("\\.", -1);
            if (parts.length != 3) return "";
            byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            Object sid = payload.opt("sid");
            if (!validSessionId(sid)) sid = payload.opt("session_state");
            return validSessionId(sid) ? (String) sid : "";
        } catch (Exception illegibleJwt) {
            return "";
        }
    }

    private static String key(String owner, long epoch, String kind, String token) {
        if (token == null || token.isEmpty() || owner == null || owner.isEmpty()) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((owner + "\u0000" + epoch + "\u0000" + kind + "\u0000")
                    .getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : hash) {
                out.append(Character.forDigit((b >>> 4) & 0x0f, 16))
                        .append(Character.forDigit(b & 0x0f, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
