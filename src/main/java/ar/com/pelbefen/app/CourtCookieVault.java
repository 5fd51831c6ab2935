/*
 * Stores one snapshot of cookie name/value pairs for each court source ("pjn" or "mev") in
 * SecureStorePlugin under a single key, and later writes any missing cookies back into the WebView
 * CookieManager. The stored root holds ownerKey, accountEpoch, updatedAt and a sources object that
 * maps each source to its url, capturedAt and cookies. captureSource and clearSource run their
 * work through AutoScanManager.runIfSessionBindingCurrent for the caller's owner and epoch, and
 * restore uses the active binding that AutoScanManager reports. Each read-modify-write of the
 * stored JSON holds LOCK, so two captures running at the same time don't drop each other's source.
 * Snapshots older than 36 hours are ignored.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guarda en SecureStorePlugin un snapshot de las cookies de PJN y MEV ligado al dueño y a la
 * época de la sesión, y lo devuelve al CookieManager mientras el snapshot no haya expirado.
 */
final class CourtCookieVault {
    /**
     * Storage key for the whole vault; clear deletes this entry for every source at once.
     */
    static final String KEY = "pelbefen-court-cookie-vault-v1";

    /**
     * TEMPORARY_FAILURE means the store read failed or a CookieManager call threw, so a retry may
     * succeed; NO_USABLE_SNAPSHOT means stored data is absent, expired or bound to another owner
     * or epoch.
     */
    enum RestoreStatus {
        RESTORED,
        ALREADY_PRESENT,
        NO_USABLE_SNAPSHOT,
        TEMPORARY_FAILURE
    }

    /**
     * 36 hours, or 129,600,000 ms; it applies both to the root's updatedAt and to each source's
     * capturedAt.
     */
    private static final long MAX_AGE_MS = 36L * 60L * 60L * 1000L;
    /**
     * Five minutes; an identical capture inside this window returns true without rewriting the
     * store.
     */
    private static final long SAME_VALUE_WRITE_INTERVAL_MS = 5L * 60L * 1000L;
    private static final int MAX_COOKIES_PER_SOURCE = 32;
    private static final int MAX_COOKIE_NAME = 128;
    private static final int MAX_COOKIE_VALUE = 4096;
    /**
     * Combined value length over all cookies kept from one header, equal to six maximum-length
     * values.
     */
    private static final int MAX_TOTAL_VALUE_CHARS = 24576;
    /**
     * Guards the read, change and write of the stored JSON; it is static, so it only orders
     * threads in this process.
     */
    private static final Object LOCK = new Object();

    private CourtCookieVault() {
    }

    /**
     * Returns true if a snapshot was written or an identical recent one already exists. The source
     * must normalize to pjn or mev, the owner key must be non-empty, and the URL must be https and
     * trusted for that source by CourtSessionPolicy.
     */
    static boolean captureSource(Context context, String source, String currentUrl, String expectedOwnerKey,
                                 long expectedEpoch) {
        if (context == null) return false;
        Context app = context.getApplicationContext();
        String normalized = normalizedSource(source);
        String boundOwnerKey = expectedOwnerKey == null ? "" : expectedOwnerKey;
        // A null URL parses as an empty string with no scheme, so it fails the https check.
        Uri current = Uri.parse(currentUrl != null ? currentUrl : "");
        if (normalized.isEmpty() || boundOwnerKey.isEmpty() || !"https".equalsIgnoreCase(current.getScheme())
            || !CourtSessionPolicy.isTrustedNavigationForSource(normalized, currentUrl)) return false;
        return AutoScanManager.runIfSessionBindingCurrent(app, boundOwnerKey, expectedEpoch, true, () -> {
            String header;
            try {
                // If getCookie throws, the capture fails and the stored snapshot is left
                // unchanged.
                header = CookieManager.getInstance().getCookie(currentUrl);
            } catch (RuntimeException e) {
                return false;
            }
            JSONArray cookies = sanitizeCookieHeader(header);
            // An empty or fully rejected header returns false, so it never replaces an earlier
            // snapshot with an empty one.
            if (cookies.length() == 0) return false;
            long now = System.currentTimeMillis();
            synchronized (LOCK) {
                try {
                    ReadResult read = read(app);
                    // A failed read aborts here instead of building a fresh root, which would lose
                    // the other source's stored cookies.
                    if (read.unavailable) return false;
                    JSONObject root = read.value;
                    // A root bound to a different owner or epoch is replaced whole, for example
                    // stored epoch 3 against expected epoch 4. The other source's cookies from the
                    // old binding are dropped with it. An empty or reset root also lands here,
                    // because its epoch reads as -1.
                    if (!boundOwnerKey.equals(root.optString("ownerKey", "")) || expectedEpoch != root.optLong("accountEpoch", -1)) {
                        root = new JSONObject();
                        root.put("version", 1);
                        root.put("ownerKey", boundOwnerKey);
                        root.put("accountEpoch", expectedEpoch);
                        root.put("sources", new JSONObject());
                    }
                    JSONObject sources = root.optJSONObject("sources");
                    if (sources == null) sources = new JSONObject();
                    JSONObject existing = sources.optJSONObject(normalized);
                    // The skip needs the same names and values in the same order and an age from 0
                    // up to just under five minutes. For example, captured at 1,000,000 ms and now
                    // at 1,200,000 the write is skipped, but at 1,400,000 it happens. A negative
                    // age, when the clock has moved back, forces a write. The skip also leaves
                    // updatedAt unchanged.
                    if (existing != null && sameCookies(existing.optJSONArray("cookies"), cookies)
                        && now - existing.optLong("capturedAt", 0) >= 0
                        && now - existing.optLong("capturedAt", 0) < SAME_VALUE_WRITE_INTERVAL_MS) return true;
                    JSONObject snapshot = new JSONObject();
                    snapshot.put("url", currentUrl);
                    snapshot.put("capturedAt", now);
                    snapshot.put("cookies", cookies);
                    // Only this source's entry is replaced; the other source's entry is kept.
                    sources.put(normalized, snapshot);
                    root.put("sources", sources);
                    // restoreBound checks updatedAt against MAX_AGE_MS through
                    // snapshotBindingUsable.
                    root.put("updatedAt", now);
                    return write(app, root);
                } catch (Exception ignored) {
                    return false;
                }
            }
        });
    }

    /**
     * Callers that only need a yes/no answer get true when cookies were restored or were already
     * present.
     */
    static boolean restoreActive(Context context) {
        RestoreStatus status = restoreActiveResult(context);
        return status == RestoreStatus.RESTORED || status == RestoreStatus.ALREADY_PRESENT;
    }

    /**
     * Uses the binding AutoScanManager reports as active, not one passed in by the caller. It
     * returns NO_USABLE_SNAPSHOT when there is no binding or when runIfSessionBindingCurrent
     * returns false.
     */
    static RestoreStatus restoreActiveResult(Context context) {
        if (context == null) return RestoreStatus.NO_USABLE_SNAPSHOT;
        Context app = context.getApplicationContext();
        AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(app, true);
        if (binding == null) return RestoreStatus.NO_USABLE_SNAPSHOT;
        // A one-element array lets the lambda pass the status out, because the lambda itself must
        // return a boolean.
        RestoreStatus[] status = new RestoreStatus[]{RestoreStatus.NO_USABLE_SNAPSHOT};
        return AutoScanManager.runIfSessionBindingCurrent(app, binding.ownerKey, binding.accountEpoch, true,
            () -> {
                status[0] = restoreBound(app, binding.ownerKey, binding.accountEpoch);
                return true;
            }) ? status[0] : RestoreStatus.NO_USABLE_SNAPSHOT;
    }

    private static RestoreStatus restoreBound(Context app, String expectedOwnerKey, long expectedEpoch) {
        ReadResult read;
        // Only the read holds LOCK. The cookie writes below run without it, so a capture may
        // change the store after this read.
        synchronized (LOCK) { read = read(app); }
        if (read.unavailable) return RestoreStatus.TEMPORARY_FAILURE;
        JSONObject root = read.value;
        long now = System.currentTimeMillis();
        // At root level, updatedAt is passed in the capturedAt position, so the whole vault
        // expires 36 hours after its last write.
        if (!snapshotBindingUsable(root.optString("ownerKey", ""), root.optLong("accountEpoch", -1),
            root.optLong("updatedAt", 0), expectedOwnerKey, expectedEpoch, now)) return RestoreStatus.NO_USABLE_SNAPSHOT;
        JSONObject sources = root.optJSONObject("sources");
        if (sources == null) return RestoreStatus.NO_USABLE_SNAPSHOT;
        int restored = 0;
        int alreadyPresent = 0;
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // Sources are restored in a fixed order, pjn then mev; any other key in sources is
        // ignored.
        for (String name : new String[]{"pjn", "mev"}) {
            JSONObject source = sources.optJSONObject(name);
            if (source == null) continue;
            String targetUrl = source.optString("url", "");
            Uri target = Uri.parse(targetUrl);
            long capturedAt = source.optLong("capturedAt", 0);
            // Each source repeats the capture checks: its stored URL must still be https and
            // trusted, and capturedAt must be positive, not in the future and at most 36 hours
            // old. A source that fails is skipped and does not stop the loop.
            if (!"https".equalsIgnoreCase(target.getScheme()) || !CourtSessionPolicy.isTrustedNavigationForSource(name, targetUrl)
                || capturedAt <= 0 || now < capturedAt || now - capturedAt > MAX_AGE_MS) continue;
            JSONArray cookies = source.optJSONArray("cookies");
            if (cookies == null || cookies.length() == 0) continue;
            String currentHeader;
            try {
                currentHeader = manager.getCookie(targetUrl);
            } catch (RuntimeException e) {
                return RestoreStatus.TEMPORARY_FAILURE;
            }
            // Only cookies whose name is absent from the current header are set. A name that is
            // present with a different value is left as it is and counted as present.
            JSONArray missing = missingSnapshotCookies(cookies, currentHeader);
            // The difference also counts snapshot entries that were dropped as null or unsafe,
            // because they are missing from missing as well.
            alreadyPresent += Math.max(0, cookies.length() - missing.length());
            for (int index = 0; index < missing.length(); index++) {
                JSONObject item = missing.optJSONObject(index);
                if (item == null) continue;
                // https is always true here, so each restored cookie carries Secure.
                String header = cookieForRestore(name, true, item.optString("name", ""), item.optString("value", ""));
                if (header.isEmpty()) continue;
                try {
                    manager.setCookie(targetUrl, header);
                    restored++;
                } catch (RuntimeException e) {
                    // Cookies set before the throw stay in the manager, but they are not flushed.
                    return RestoreStatus.TEMPORARY_FAILURE;
                }
            }
        }
        if (restored > 0) {
            // Flush only runs when something was set; if it fails the result is TEMPORARY_FAILURE,
            // even though the cookies are in memory.
            try { manager.flush(); } catch (RuntimeException e) { return RestoreStatus.TEMPORARY_FAILURE; }
        }
        if (restored > 0) return RestoreStatus.RESTORED;
        return alreadyPresent > 0 ? RestoreStatus.ALREADY_PRESENT : RestoreStatus.NO_USABLE_SNAPSHOT;
    }

    /**
     * Removes the stored snapshot without checking the owner or epoch binding.
     */
    static boolean clear(Context context) {
        if (context == null) return false;
        synchronized (LOCK) {
            return SecureStorePlugin.removeValue(context.getApplicationContext(), KEY);
        }
    }

    /**
     * The stored root must match the caller's owner and epoch, otherwise it is left untouched and
     * false is returned. A source that is absent counts as already cleared and returns true.
     * Removing the last source deletes the key instead of writing an empty root.
     */
    static boolean clearSource(Context context, String source, String expectedOwnerKey, long expectedEpoch) {
        if (context == null) return false;
        Context app = context.getApplicationContext();
        String normalized = normalizedSource(source);
        String boundOwnerKey = expectedOwnerKey == null ? "" : expectedOwnerKey;
        if (normalized.isEmpty() || boundOwnerKey.isEmpty()) return false;
        return AutoScanManager.runIfSessionBindingCurrent(app, boundOwnerKey, expectedEpoch, true, () -> {
            synchronized (LOCK) {
                try {
                    ReadResult read = read(app);
                    if (read.unavailable) return false;
                    JSONObject root = read.value;
                    if (!boundOwnerKey.equals(root.optString("ownerKey", "")) || expectedEpoch != root.optLong("accountEpoch", -1)) return false;
                    JSONObject sources = root.optJSONObject("sources");
                    if (sources == null || !sources.has(normalized)) return true;
                    sources.remove(normalized);
                    if (sources.length() == 0) return SecureStorePlugin.removeValue(app, KEY);
                    root.put("sources", sources);
                    root.put("updatedAt", System.currentTimeMillis());
                    return write(app, root);
                } catch (Exception ignored) {
                    return false;
                }
            }
        });
    }

    /**
     * Turns a Cookie header into an ordered array of {name, value}, keeping the first occurrence
     * of each name. For example, "a=1; b=; a=2; =x; c" gives a=1 and b="", because the repeat, the
     * empty name and the part with no '=' are skipped.
     */
    static JSONArray sanitizeCookieHeader(String header) {
        JSONArray cookies = new JSONArray();
        if (header == null || header.trim().isEmpty()) return cookies;
        Map<String, String> unique = new LinkedHashMap<>();
        int totalChars = 0;
        for (String part : header.split(";")) {
            String pair = part == null ? "" : part.trim();
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String name = pair.substring(0, equals).trim();
            String value = pair.substring(equals + 1).trim();
            if (!safeCookieName(name) || !safeCookieValue(value) || unique.containsKey(name)) continue;
            // Stops at the first valid cookie that would be the 33rd entry or would push the total
            // value length past 24,576; everything after it is dropped. Six 4,096-character values
            // fit exactly, so a seventh non-empty value ends the loop.
            if (unique.size() >= MAX_COOKIES_PER_SOURCE || (totalChars += value.length()) > MAX_TOTAL_VALUE_CHARS) break;
            unique.put(name, value);
        }
        for (Map.Entry<String, String> entry : unique.entrySet()) {
            try {
                JSONObject cookie = new JSONObject();
                cookie.put("name", entry.getKey());
                cookie.put("value", entry.getValue());
                cookies.put(cookie);
            } catch (Exception ignored) {
            }
        }
        return cookies;
    }

    /**
     * Returns copies of the snapshot cookies whose names do not appear among the sanitized cookies
     * of currentHeader. A null or empty snapshot returns an empty array.
     */
    static JSONArray missingSnapshotCookies(JSONArray cookies, String currentHeader) {
        JSONArray missing = new JSONArray();
        if (cookies == null || cookies.length() == 0) return missing;
        HashSet<String> active = new HashSet<>();
        JSONArray currentCookies = sanitizeCookieHeader(currentHeader);
        for (int index = 0; index < currentCookies.length(); index++) {
            JSONObject current = currentCookies.optJSONObject(index);
            if (current != null) active.add(current.optString("name", ""));
        }
        for (int index = 0; index < cookies.length(); index++) {
            JSONObject cookie = cookies.optJSONObject(index);
            if (cookie == null) continue;
            String name = cookie.optString("name", "");
            String value = cookie.optString("value", "");
            if (!safeCookieName(name) || !safeCookieValue(value) || active.contains(name)) continue;
            try {
                // Copies through a toString round-trip so the result does not share objects with
                // the snapshot; if parsing fails it falls back to the original object.
                missing.put(new JSONObject(cookie.toString()));
            } catch (Exception ignored) {
                missing.put(cookie);
            }
        }
        return missing;
    }

    /**
     * Every condition must hold. The stored owner must be non-empty and equal the expected one,
     * and the epoch must be non-negative and equal. The timestamp must be positive, not later than
     * now and at most MAX_AGE_MS old. With capturedAt 1,000, the snapshot is usable at now =
     * 129,601,000 and stale one millisecond later.
     */
    static boolean snapshotBindingUsable(String storedOwnerKey, long storedEpoch, long capturedAt,
                                         String expectedOwnerKey, long expectedEpoch, long now) {
        String storedOwner = storedOwnerKey == null ? "" : storedOwnerKey;
        String currentOwner = expectedOwnerKey == null ? "" : expectedOwnerKey;
        return !storedOwner.isEmpty() && storedOwner.equals(currentOwner) && storedEpoch >= 0
            && storedEpoch == expectedEpoch && capturedAt > 0 && now >= capturedAt
            && now - capturedAt <= MAX_AGE_MS;
    }

    /**
     * Builds a Set-Cookie string, or "" for an unknown source or an unsafe pair. ("pjn", true,
     * "S", "1") gives "S=1; Path=/scw; Secure; HttpOnly; SameSite=Lax", while ("mev", false, "S",
     * "1") gives "S=1; Path=/; HttpOnly; SameSite=Lax". With no Domain attribute the cookie is
     * tied to the target URL's host.
     */
    static String cookieForRestore(String source, boolean https, String name, String value) {
        String normalized = normalizedSource(source);
        if (normalized.isEmpty() || !safeCookieName(name) || !safeCookieValue(value)) return "";
        // En PJN las cookies comunes van bajo /scw; las "__Host-" exigen Path=/.
        boolean sourceScoped = "pjn".equals(normalized) && !name.startsWith("__Host-");
        String path = sourceScoped ? "/scw" : "/";
        return name + "=" + value + "; Path=" + path + (https ? "; Secure" : "") + "; HttpOnly; SameSite=Lax";
    }

    /**
     * " PJN " becomes "pjn"; any other value becomes "", which every caller treats as a rejection.
     */
    private static String normalizedSource(String source) {
        String value = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        return ("pjn".equals(value) || "mev".equals(value)) ? value : "";
    }

    /**
     * An exception from the store is reported as unavailable, and empty stored text gives an empty
     * root. Text that cannot be parsed is deleted from the store, so the next capture starts from
     * an empty root.
     */
    private static ReadResult read(Context context) {
        String raw;
        try { raw = SecureStorePlugin.readValue(context, KEY); }
        catch (Exception ignored) { return new ReadResult(new JSONObject(), true); }
        if (raw.isEmpty()) return new ReadResult(new JSONObject(), false);
        try { return new ReadResult(new JSONObject(raw), false); }
        catch (Exception ignored) {
            SecureStorePlugin.removeValue(context, KEY);
            return new ReadResult(new JSONObject(), false);
        }
    }

    /**
     * unavailable separates a failed store from one that is simply empty; writers must not
     * overwrite the stored value when it is set.
     */
    private static final class ReadResult {
        final JSONObject value;
        final boolean unavailable;
        ReadResult(JSONObject value, boolean unavailable) {
            this.value = value == null ? new JSONObject() : value;
            this.unavailable = unavailable;
        }
    }

    private static boolean write(Context context, JSONObject value) {
        try { SecureStorePlugin.writeValue(context, KEY, value.toString()); return true; }
        catch (Exception ignored) { return false; }
    }

    /**
     * The comparison depends on order, so the same pairs in a different order count as changed and
     * cause a write.
     */
    private static boolean sameCookies(JSONArray left, JSONArray right) {
        if (left == null || right == null || left.length() != right.length()) return false;
        for (int index = 0; index < left.length(); index++) {
            JSONObject first = left.optJSONObject(index);
            JSONObject second = right.optJSONObject(index);
            if (first == null || second == null || !first.optString("name", "").equals(second.optString("name", ""))
                || !first.optString("value", "").equals(second.optString("value", ""))) return false;
        }
        return true;
    }

    /**
     * Between 1 and 128 characters, using only HTTP token characters, so '=', ';', spaces and
     * separators are rejected.
     */
    private static boolean safeCookieName(String name) {
        return name != null && !name.isEmpty() && name.length() <= MAX_COOKIE_NAME
            && name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+");
    }

    /**
     * Up to 4,096 characters with no ';', no control characters below 32 and no DEL. Empty values
     * and characters above 127 are allowed.
     */
    private static boolean safeCookieValue(String value) {
        return value != null && value.length() <= MAX_COOKIE_VALUE && value.indexOf(';') < 0
            && value.indexOf('\r') < 0 && value.indexOf('\n') < 0 && value.chars().allMatch(c -> c >= 32 && c != 127);
    }
}
