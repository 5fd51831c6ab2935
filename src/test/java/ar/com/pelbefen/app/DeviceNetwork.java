package ar.com.pelbefen.app;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * The device's network, as a phone's resolves and connects on its own: through this machine's
 * resolver and sockets, where the platform's calls for a network are missing from the JVM. What
 * it opens goes the JVM's way, so the stand-ins' proxy still serves it. Its socket factory is
 * the framework's own, which creates its sockets here and binds them to this network.
 */
@Implements(Network.class)
public class DeviceNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
