/*
 * Supplies the Wi-Fi route for a transfer session, pinned to the network that was active when the
 * object was built. eligible passes only while that same network is still the active one and has
 * Wi-Fi without cellular transport. watch reports a different default network, loss of the pinned
 * network, or a capabilities change away from Wi-Fi-only through the invalidate callback. open
 * binds each connection to the pinned network.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.HttpURLConnection;
import java.net.URL;

/** Routes scan transfers over the network that was active, while it stays the Wi-Fi-only default. */
final class ScanCloudWifiTransport implements ScanCloudTransferSession.Route {
    private final ConnectivityManager manager;
    private final Network network;

    ScanCloudWifiTransport(Context context) {
        manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Captured once, so later network changes make eligible fail rather than follow the new
        // network.
        network = manager == null ? null : manager.getActiveNetwork();
    }

    static boolean wifiOnly(NetworkCapabilities capabilities) {
        return capabilities != null && wifiTransports(
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    static boolean wifiTransports(boolean wifi, boolean cellular) {
        return wifi && !cellular;
    }

    @Override public boolean eligible() {
        if (manager == null || network == null) return false;
        Network current = manager.getActiveNetwork();
        // Both the network identity and its current capabilities must pass, so a network that adds
        // cellular transport is rejected.
        return network.equals(current)
                && wifiOnly(manager.getNetworkCapabilities(network));
    }

    @Override public AutoCloseable watch(Runnable invalidate) {
        ConnectivityManager.NetworkCallback callback =
                new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network available) {
                // Any other network becoming the default means traffic would leave the pinned one.
                if (!network.equals(available)) invalidate.run();
            }
            @Override public void onLost(Network lost) {
                if (network.equals(lost)) invalidate.run();
            }
            @Override public void onCapabilitiesChanged(Network changed,
                    NetworkCapabilities capabilities) {
                if (network.equals(changed) && !wifiOnly(capabilities)) invalidate.run();
            }
        };
        manager.registerDefaultNetworkCallback(callback);
        // The returned handle unregisters the callback, so closing the session stops
        // notifications.
        return () -> manager.unregisterNetworkCallback(callback);
    }

    @Override public HttpURLConnection open(URL url) throws Exception {
        // Opening through the pinned network keeps the request on it even if the system default
        // changes.
        return (HttpURLConnection) network.openConnection(url);
    }
}
