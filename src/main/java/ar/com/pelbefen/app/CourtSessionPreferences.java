/*
 * Stores two user switches, whether the feature is on and whether mobile data may be used, in
 * private SharedPreferences, both defaulting to true. The switches also feed a connectivity check
 * that permits work on Wi-Fi only when mobile data is disallowed. A helper runs two clear
 * operations and reports whether both succeeded.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class CourtSessionPreferences {
    private static final String PREFS =
            "pelbefen_app_court_session_preferences_v1";

    private CourtSessionPreferences() { }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", true);
    }

    static boolean allowMobileData(Context context) {
        return prefs(context).getBoolean("allowMobileData", true);
    }

    /**
     * Exceptions from put are swallowed, so a failure returns whatever keys were already added.
     */
    static JSONObject snapshot(Context context) {
        JSONObject snapshot = new JSONObject();
        try {
            snapshot.put("enabled", enabled(context));
            snapshot.put("allowMobileData", allowMobileData(context));
        } catch (Exception ignored) { }
        return snapshot;
    }

    static boolean write(Context context, boolean enabled,
                         boolean allowMobileData) {
        // commit writes synchronously and returns whether the write succeeded, which this method
        // passes on.
        return prefs(context).edit()
                .putBoolean("enabled", enabled)
                .putBoolean("allowMobileData", allowMobileData)
                .commit();
    }

    static boolean networkAllowed(Context context) {
        // When mobile data is allowed, this returns true without asking the system whether any
        // network is connected.
        if (allowMobileData(context)) return true;
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null
                    : manager.getNetworkCapabilities(network);
            // At this point allowMobileData is read a second time and is false unless changed
            // meanwhile, so only an active Wi-Fi network with internet capability passes.
            return networkAllowed(
                    allowMobileData(context),
                    capabilities != null
                            && capabilities.hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    capabilities != null
                            && capabilities.hasTransport(
                                    NetworkCapabilities.TRANSPORT_WIFI));
        } catch (RuntimeException ignored) {
            // Any runtime failure while querying connectivity is treated as no network.
            return false;
        }
    }

    static boolean clearRetainedCopies(BooleanSupplier clearLive,
                                       BooleanSupplier clearRetained) {
        // Both suppliers run even if the first fails, so retained copies are cleared regardless;
        // true only if both report success.
        boolean liveCleared = clearLive.getAsBoolean();
        boolean retainedCleared = clearRetained.getAsBoolean();
        return liveCleared && retainedCleared;
    }

    static boolean networkAllowed(boolean allowMobileData,
                                  boolean hasInternet,
                                  boolean usingWifi) {
        return hasInternet && (allowMobileData || usingWifi);
    }
}
