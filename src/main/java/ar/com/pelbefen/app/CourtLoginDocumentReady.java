/*
 * Tells the caller when the top-level page after a court login has really loaded, using a WebView
 * document-start script and a web message listener limited to the realm's origins. Each document
 * posts one message carrying the nonce, its URL, performance.timeOrigin and readyState. The
 * listener delivers it to the Callback when the URL equals what the view shows. For EJE, when only
 * the one-time login parameters have since been removed, it first verifies that in the page via
 * cleanupGuard. Expected use is to construct, call install once, call navigationStarted whenever a
 * navigation begins, and close when done. The counters below let stale asynchronous checks be
 * discarded.
 */
package ar.com.pelbefen.app;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Correlates a real post-login document with its navigation URL and performance origin.
 */
final class CourtLoginDocumentReady implements AutoCloseable {
    /**
     * documentStartedAt is the page's performance.timeOrigin, so it identifies one document load.
     */
    interface Callback { void ready(WebView view, String url, double documentStartedAt); }

    /**
     * Name of the object injected into the page, which the script posts to when present.
     */
    private static final String LISTENER = "pelbefenCourtLoginReadyNative";
    private final WebView view;
    private final BooleanSupplier current;
    private final Callback callback;
    private final Set<String> origins;
    /**
     * Random per instance and embedded in the injected script. Messages lacking it are dropped.
     */
    private final String nonce = UUID.randomUUID().toString();
    private boolean closed, listening;
    private ScriptHandler script;
    /**
     * Stamp of the last delivered document. Each new stamp must be strictly larger, so a document
     * is delivered at most once and older documents are ignored.
     */
    private double latestDocument;
    /**
     * Stamp currently under in-page verification, or 0 for none. It stops a repeated message from
     * starting a second check.
     */
    private double pendingDocument;
    /**
     * Incremented by navigationStarted. A verification that captured an older value is discarded.
     */
    private int navigationGeneration;
    /**
     * Incremented by each direct delivery, verification start and navigation. Only the most recent
     * verification may deliver or clear pendingDocument.
     */
    private int deliverySerial;

    CourtLoginDocumentReady(
        WebView view, String realm, BooleanSupplier current, Callback callback) {
        this.view = view;
        this.current = current;
        this.callback = callback;
        // An unknown realm gives an empty set, so install refuses.
        this.origins = origins(realm);
    }

    /**
     * Returns false when closed, already installed, the realm has no origins, or either WebView
     * feature is missing. A failure during setup closes the instance for good.
     */
    boolean install() {
        if (closed || listening || origins.isEmpty()
            || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
            || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return false;
        }
        try {
            WebViewCompat.addWebMessageListener(view, LISTENER, origins,
                (sourceView, message, sourceUri, mainFrame, reply) -> {
                    // Messages from another view or a subframe, or arriving when the supplier says
                    // this flow is no longer current, are dropped.
                    if (closed || sourceView != view || !mainFrame || !current.getAsBoolean()) return;
                    // Web messages are untrusted: bound the payload before parsing it.
                    String data = message == null ? "" : message.getData();
                    if (data == null || data.length() > 8192) return;
                    try {
                        JSONObject payload = new JSONObject(data);
                        Object number = payload.opt("documentStartedAt");
                        String reportedUrl = payload.optString("url");
                        String callerOrigin = sourceUri == null ? "" : sourceUri.toString();
                        URI reported = new URI(reportedUrl);
                        if (!"pelbefen-login-ready".equals(payload.optString("type"))
                            || !nonce.equals(payload.optString("nonce"))
                            || !(number instanceof Number)
                            || !Double.isFinite(((Number) number).doubleValue())
                            || !"https".equals(reported.getScheme())
                            || reported.getPort() != -1 || reported.getUserInfo() != null
                            || !origins.contains(callerOrigin)
                            || !("https://" + reported.getHost()).equals(callerOrigin)
                            || !Arrays.asList("interactive", "complete")
                            .contains(payload.optString("readyState"))) return;
                        double documentStartedAt = ((Number) number).doubleValue();
                        // Zero or negative stamps and stamps not newer than the last delivery are
                        // ignored.
                        if (documentStartedAt <= 0 || documentStartedAt <= latestDocument) return;
                        // Deliver directly when the reported URL is the one the view shows.
                        String currentUrl = view.getUrl();
                        if (reportedUrl.equals(currentUrl)) {
                            // A direct delivery bumps the serial, which cancels any verification
                            // still waiting for its result.
                            deliverySerial++;
                            pendingDocument = 0;
                            latestDocument = documentStartedAt;
                            callback.ready(view, reportedUrl, documentStartedAt);
                            return;
                        }
                        // A mismatched URL is only worth checking in the EJE cleanup case. A stamp
                        // already being verified is not checked twice.
                        if (!ejeCleanupCandidate(reportedUrl, currentUrl)
                            || documentStartedAt == pendingDocument) return;
                        // The page may have removed the login parameters from the address since
                        // it reported; let JavaScript verify that exact cleanup transition.
                        int generation = navigationGeneration;
                        int verification = ++deliverySerial;
                        String expectedUrl = currentUrl;
                        pendingDocument = documentStartedAt;
                        view.evaluateJavascript(
                            cleanupGuard(reportedUrl, expectedUrl, documentStartedAt), result -> {
                            try {
                                // Every condition is re-checked in the asynchronous result,
                                // because a navigation, close, newer delivery or URL change may
                                // have happened meanwhile.
                                if (closed || generation != navigationGeneration
                                    || verification != deliverySerial
                                    || !current.getAsBoolean()
                                    || !expectedUrl.equals(view.getUrl())
                                    || documentStartedAt <= latestDocument
                                    || !readyResult(result)) return;
                                latestDocument = documentStartedAt;
                                callback.ready(view, expectedUrl, documentStartedAt);
                            } catch (RuntimeException ignored) {
                            } finally {
                                // A newer verification keeps its own pending stamp. Only the one
                                // that set it clears it.
                                if (verification == deliverySerial) pendingDocument = 0;
                            }
                        });
                    } catch (Exception ignored) {
                        // Malformed messages are ignored.
                    }
                });
            // Set before the script is added, so close removes the listener if adding the script
            // throws.
            listening = true;
            script = WebViewCompat.addDocumentStartJavaScript(view, script(nonce), origins);
            return true;
        } catch (Exception ignored) {
            close();
            return false;
        }
    }

    /**
     * Cancels any pending verification. latestDocument is kept, so later documents must still
     * carry larger stamps.
     */
    void navigationStarted() { navigationGeneration++; deliverySerial++; pendingDocument = 0; }

    /** Same eje continuation path on both URLs, so only the query or fragment may differ. */
    private static boolean ejeCleanupCandidate(String reportedUrl, String currentUrl) {
        // Both URLs must be plain https on the EJE host without port or user info and share the
        // exact raw path under /iol-ui/u/. Oversized or unparsable URLs are refused.
        if (reportedUrl == null || currentUrl == null
            || reportedUrl.length() > 8192 || currentUrl.length() > 8192) return false;
        try {
            URI before = new URI(reportedUrl);
            URI after = new URI(currentUrl);
            return "https".equals(before.getScheme()) && "https".equals(after.getScheme())
                && "eje.juscaba.gob.ar".equals(before.getHost())
                && before.getHost().equals(after.getHost())
                && before.getPort() == -1 && after.getPort() == -1
                && before.getUserInfo() == null && after.getUserInfo() == null
                && before.getRawPath() != null
                && before.getRawPath().startsWith("/iol-ui/u/")
                && before.getRawPath().equals(after.getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Verify that only the exact one-time login query/fragment was removed, then require ready. */
    static String cleanupGuard(String before, String after, double stamp) {
        // cleanup accepts identical parts, or requires that deleting code, state, session_state
        // and iss removed at least one of them and left exactly the later part. For example,
        // "?code=x&tab=1" to "?tab=1" passes, and "?code=x" to "" passes. The stamp is pasted as
        // Java's double text, such as 1.7E12, which is also a valid JavaScript number. It is
        // finite and positive by the time this runs.
        return "(function(){try{var before=new URL(" + quote(before) + "),after=new URL(location.href);"
            + "var cleanup=function(a,b){if(a===b)return true;"
            + "var p=new URLSearchParams(a.slice(1)),removed=false;"
            + "for(var k of ['code','state','session_state','iss']){if(p.has(k)){p.delete(k);removed=true;}}"
            + "var rest=p.toString();return removed&&b===(rest?a[0]+rest:'');};return JSON.stringify({"
            + "ready:location.href===" + quote(after) + "&&performance.timeOrigin===" + stamp
            + "&&before.protocol==='https:'&&before.hostname==='eje.juscaba.gob.ar'&&!before.port"
            + "&&!before.username&&!before.password"
            + "&&/^\\/iol-ui\\/u\\//.test(before.pathname)&&after.origin===before.origin"
            + "&&!after.username&&!after.password"
            + "&&after.pathname===before.pathname&&cleanup(before.search,after.search)"
            + "&&cleanup(before.hash,after.hash)"
            + "&&['interactive','complete'].includes(document.readyState)});}catch(_){return JSON.stringify({ready:false});}})()";
    }

    private static boolean readyResult(String result) {
        try {
            // evaluateJavascript hands back the script's value JSON-encoded, so the JSON.stringify
            // result arrives as a string literal that must be parsed twice. A plain object is also
            // accepted, and null yields false.
            Object value = new JSONTokener(result == null ? "null" : result).nextValue();
            JSONObject object = value instanceof JSONObject ? (JSONObject) value
                : value instanceof String ? new JSONObject((String) value) : null;
            return object != null && Boolean.TRUE.equals(object.opt("ready"));
        } catch (Exception ignored) {
            return false;
        }
    }

    static String script(String nonce) {
        // Runs only in the top frame. It captures timeOrigin at document start and posts once,
        // immediately if the document is already past loading, otherwise on DOMContentLoaded.
        return "(function(){if(window.top!==window)return;var stamp=performance.timeOrigin,sent=false;"
            + "var ready=function(){if(sent||!['interactive','complete'].includes(document.readyState))return;"
            + "sent=true;if(window." + LISTENER + ")window." + LISTENER + ".postMessage(JSON.stringify({"
            + "type:'pelbefen-login-ready',nonce:" + quote(nonce) + ",url:location.href,"
            + "documentStartedAt:stamp,readyState:document.readyState}));};"
            + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',ready,{once:true});"
            + "else ready();})()";
    }

    /**
     * The page reports ready only if its exact URL, its timeOrigin and an interactive or complete
     * readyState all match.
     */
    static String guard(String url, double stamp) {
        return "(function(){return JSON.stringify({ready:location.href===" + quote(url)
            + "&&performance.timeOrigin===" + stamp
            + "&&['interactive','complete'].includes(document.readyState)});})()";
    }

    private static Set<String> origins(String realm) {
        // Origins allowed for both the message listener and the document-start script.
        if ("pjn".equals(realm)) return new HashSet<>(Arrays.asList("https://portalpjn.pjn.gov.ar",
            "https://sso.pjn.gov.ar", "https://sso2.pjn.gov.ar", "https://scw.pjn.gov.ar"));
        if ("mev".equals(realm)) return new HashSet<>(Collections.singletonList("https://mev.scba.gov.ar"));
        if ("scba-notificaciones".equals(realm)) return new HashSet<>(
            Collections.singletonList("https://notificaciones.scba.gov.ar"));
        if ("eje".equals(realm)) return new HashSet<>(Arrays.asList("https://eje.juscaba.gob.ar",
            "https://login.buenosaires.gob.ar"));
        return new HashSet<>();
    }

    private static String quote(String value) {
        return JSONObject.quote(value);
    }

    /**
     * Idempotent. Bumping the counters discards in-flight verifications, and each cleanup step
     * runs even if the other throws.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        navigationStarted();
        try { if (script != null) script.remove(); } catch (RuntimeException ignored) {}
        finally { script = null; }
        try { if (listening) WebViewCompat.removeWebMessageListener(view, LISTENER); }
        catch (RuntimeException ignored) {}
        finally { listening = false; }
    }
}
