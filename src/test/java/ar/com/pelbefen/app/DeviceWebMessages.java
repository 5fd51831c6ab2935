package ar.com.pelbefen.app;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * A plain stand-in for the device WebView's side of androidx.webkit (Robolectric's WebView has
 * none, so androidx.webkit finds no feature there): it offers web message listeners and
 * document-start scripts, as a current device's WebView does, and keeps what the app adds to each
 * WebView. A page posts to a listener with post(), from the origin of the page the WebView shows;
 * the listener's replies are kept in order. No page script runs here, so a document-start script is
 * accepted and never run.
 */
final class DeviceWebMessages {
    /** A listener the app added: its object name, the origins that see it and what it replied. */
    private static final class Listener {
        final String name;
        final List<String> origins;
        final InvocationHandler handler;
        final List<String> replies = Collections.synchronizedList(new ArrayList<>());
        private Object peer;

        Listener(String name, String[] origins, InvocationHandler handler) {
            this.name = name;
            this.origins = Arrays.asList(origins);
            this.handler = handler;
        }

        /** The reply proxy the listener gets with each message: what it posts back to the page is kept. */
        synchronized Object reply(Object proxy, Method method, Object[] args) throws Exception {
            if ("postMessage".equals(method.getName())) {
                replies.add((String) args[0]);
                return null;
            }
            if (!"getOrCreatePeer".equals(method.getName())) throw new UnsupportedOperationException(method.getName());
            if (peer == null) peer = ((Callable<?>) args[0]).call();
            return peer;
        }
    }

    private static final Map<WebView, List<Listener>> LISTENERS = new WeakHashMap<>();

    private DeviceWebMessages() {
    }

    /** Where androidx.webkit fetches the WebView's own support-library factory. */
    @Implements(className = "androidx.webkit.internal.WebViewGlueCommunicator", isInAndroidSdk = false)
    public static class Glue {
        @Implementation
        protected static InvocationHandler fetchGlueProviderFactoryImpl() {
            return (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getSupportedFeatures":
                        return new String[] {Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT};
                    case "createWebView":
                        return provider((WebView) args[0]);
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            };
        }
    }

    /** One WebView's side: adds and removes listeners and document-start scripts. */
    private static InvocationHandler provider(WebView web) {
        return (proxy, method, args) -> {
            synchronized (LISTENERS) {
                List<Listener> listeners = LISTENERS.computeIfAbsent(web, key -> new ArrayList<>());
                switch (method.getName()) {
                    case "addWebMessageListener":
                        if (listener(web, (String) args[0]) != null) {
                            throw new IllegalArgumentException(args[0] + " is already added");
                        }
                        listeners.add(new Listener((String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
                        return null;
                    case "removeWebMessageListener":
                        listeners.remove(listener(web, (String) args[0]));
                        return null;
                    case "addDocumentStartJavaScript":
                        // No page script runs here, so there is nothing to inject nor to stop.
                        return (InvocationHandler) (handler, remove, none) -> null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        };
    }

    private static Listener listener(WebView web, String name) {
        synchronized (LISTENERS) {
            for (Listener listener : LISTENERS.getOrDefault(web, Collections.emptyList())) {
                if (listener.name.equals(name)) return listener;
            }
            return null;
        }
    }

    /**
     * The page web shows posts data to window.&lt;name&gt; from its main frame, as its script does;
     * returns what the listener has replied to the page, growing as it replies, or null when the
     * page has no such object (no listener by that name sees the page's origin).
     */
    static List<String> post(WebView web, String name, String data) throws Exception {
        Uri page = Uri.parse(String.valueOf(web.getUrl()));
        String origin = page.getScheme() + "://" + page.getEncodedAuthority();
        Listener listener = listener(web, name);
        if (listener == null || !listener.origins.contains("*") && !listener.origins.contains(origin)) return null;
        InvocationHandler message = (proxy, method, args) -> {
            if ("getData".equals(method.getName())) return data;
            if ("getPorts".equals(method.getName())) return new InvocationHandler[0];
            throw new UnsupportedOperationException(method.getName());
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler)
                .onPostMessage(web, message, Uri.parse(origin), true, (InvocationHandler) listener::reply);
        return listener.replies;
    }

    /** What the listener name on web has replied to the page so far, oldest first (empty if none). */
    static List<String> replies(WebView web, String name) {
        Listener listener = listener(web, name);
        if (listener == null) return Collections.emptyList();
        synchronized (listener.replies) {
            return new ArrayList<>(listener.replies);
        }
    }
}
