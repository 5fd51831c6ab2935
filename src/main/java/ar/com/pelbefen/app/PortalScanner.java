/*
 * Runs a scanner script inside a WebView that shows an allowed court portal, and reports a JSON
 * result or an error message through a Callback. scan checks the account binding and the page URL.
 * invoke then starts the page-side scanner, and if the page answers 'install-required' it retries
 * once with the scanner source injected from assets. poll reads window.__pelbefenNativeScan every
 * 250 ms until it sees done, error or a timeout. complete hands EJE scan and update results to
 * EjeApiScanner. A generation counter and a snapshot of the owner key and session epoch let every
 * asynchronous step drop out once cancel or a newer scan has replaced it.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

final class PortalScanner {
    /**
     * Usually exactly one argument is non-null, but a poll timeout passes both timeoutResult() and
     * an error message.
     */
    interface Callback { void onComplete(JSONObject result, String error); }

    /**
     * Must equal PelbeFenScanner.version on the page; any other value makes the page answer
     * 'install-required' and triggers one reinstall.
     */
    private static final int SCANNER_VERSION = 11;
    /**
     * With MAX_POLLS this caps polling at about 360 × 250 ms = 90 seconds, plus the time each
     * script evaluation takes.
     */
    private static final int POLL_INTERVAL_MS = 250;
    private static final int MAX_POLLS = 360;
    /**
     * Static, so all instances share it; loadScannerSource gives it a loader that reads an asset
     * path as UTF-8 text.
     */
    private static final ImmutableScannerSource SOURCE_CACHE = new ImmutableScannerSource();

    private final Context context;
    private final Handler handler;
    /**
     * Owner and epoch are fixed at construction, and bindingStillCurrent compares them with
     * AutoScanManager before each step.
     */
    private final String expectedOwner;
    private final long expectedEpoch;
    // Bumped on every new scan or cancel so stale callbacks are ignored.
    private int generation;

    /**
     * Takes the owner key and epoch active right now, so a later account or session change stops
     * any scan made by this instance.
     */
    PortalScanner(Context context, Handler handler) {
        this(context, handler, AutoScanManager.activeOwnerKeySnapshot(context),
                AutoScanManager.activeSessionEpochSnapshot(context));
    }

    PortalScanner(Context context, Handler handler, String ownerKey, long sessionEpoch) {
        // Holds the application context, so the scanner does not keep a short-lived context alive.
        this.context = context.getApplicationContext();
        this.handler = handler;
        // A null owner is stored as an empty string before it is compared.
        this.expectedOwner = ownerKey == null ? "" : ownerKey;
        this.expectedEpoch = sessionEpoch;
    }
    /**
     * Together with invocationWebView, this records where the latest scan left page globals, so
     * invalidateInvocation can remove them.
     */
    private String invocationId;
    private WebView invocationWebView;

    /**
     * Makes every pending evaluate and poll callback stale, so none of them calls the callback,
     * and then clears the page globals.
     */
    void cancel() {
        generation++;
        invalidateInvocation();
    }

    /**
     * The fields are cleared before the script runs, so a second call finds nothing to clear. The
     * JavaScript runs on the handler's looper: directly if the caller is already on it, otherwise
     * posted to it.
     */
    private void invalidateInvocation() {
        WebView target = invocationWebView;
        String id = invocationId;
        invocationWebView = null;
        invocationId = null;
        if (target == null || id == null) return;
        Runnable clear = () -> {
            try {
                // A RuntimeException here is swallowed, so cancel and a new scan are not
                // interrupted by a WebView that no longer accepts scripts.
                target.evaluateJavascript(CANCELLATION_SCRIPT + "("
                        + JSONObject.quote(id) + ");", null);
            } catch (RuntimeException ignored) {}
        };
        if (Looper.myLooper() == handler.getLooper()) {
            clear.run();
        } else {
            handler.post(clear);
        }
    }

    /**
     * The callback can run synchronously, before scan returns, when the binding or the URL check
     * fails.
     */
    void scan(WebView webView, String mode, JSONObject pageOptions, Callback callback) {
        if (!bindingStillCurrent()) {
            callback.onComplete(null,
                    "La cuenta de PelbeFen cambio y el escaneo fue detenido.");
            return;
        }
        String currentUrl = webView == null ? null : webView.getUrl();
        // A null URL becomes an empty string so Uri.parse has input; a null webView is rejected on
        // the next line.
        Uri current = Uri.parse(currentUrl == null ? "" : currentUrl);
        if (webView == null || !PortalPolicy.isTrustedCourtUri(current)) {
            callback.onComplete(null, "La pagina actual no pertenece a un portal judicial permitido.");
            return;
        }
        // Clears the previous scan's page state before its generation is superseded by the
        // increment below.
        invalidateInvocation();
        int scanGeneration = ++generation;
        String scanId = UUID.randomUUID().toString();
        invocationWebView = webView;
        invocationId = scanId;
        try {
            // Copies through toString, so the puts below do not change the caller's pageOptions.
            JSONObject options = pageOptions == null ? new JSONObject() : new JSONObject(pageOptions.toString());
            options.put("mode", mode == null ? "detect" : mode);
            options.put("source", PortalPolicy.sourceForUri(current));
            options.put("url", current.toString());
            options.put("nativeApp", true);
            // The first attempt does not inject the source; it only calls an already installed
            // scanner.
            invoke(webView, scanGeneration, scanId, options, callback, false);
        } catch (Exception ex) {
            callback.onComplete(null, ex.getMessage() == null ? "No pude cargar el escaner movil." : ex.getMessage());
        }
    }

    private void invoke(WebView webView, int scanGeneration, String scanId,
                        JSONObject options, Callback callback, boolean retry) {
        // A superseded scan returns without calling the callback.
        if (scanGeneration != generation) return;
        if (!bindingStillCurrent()) {
            callback.onComplete(null,
                    "La cuenta de PelbeFen cambio y el escaneo fue detenido.");
            return;
        }
        // For id abc and options {"mode":"scan"}, this produces INVOCATION_SCRIPT followed by
        // ("abc",{"mode":"scan"},11);
        String invocation = INVOCATION_SCRIPT + "(" + JSONObject.quote(scanId) + ","
                + options + "," + SCANNER_VERSION + ");";
        try {
            // On retry the scanner source is injected first, guarded against page changes.
            String script = retry
                    ? INSTALLATION_GUARD + "("
                            + JSONObject.quote(scanId) + ",function(){"
                            + loadScannerSource() + "\n;return " + invocation + "});"
                    : invocation;
            // evaluateJavascript hands back the JSON encoding of the script's return value, so the
            // string 'install-required' arrives with quotes, as "\"install-required\"".
            webView.evaluateJavascript(script, value -> {
                if (scanGeneration != generation) return;
                if (!bindingStillCurrent()) {
                    callback.onComplete(null,
                            "La cuenta de PelbeFen cambio y el escaneo fue detenido.");
                    return;
                }
                // Returned by INSTALLATION_GUARD when the install request id no longer matches,
                // meaning the page reloaded or another scan ran in between.
                if ("\"document-changed\"".equals(value)) {
                    callback.onComplete(null, "La pagina cambio durante la preparacion del escaneo.");
                    return;
                }
                // Only one reinstall is attempted; if the injected scanner still reports a version
                // mismatch, the scan fails.
                if ("\"install-required\"".equals(value)) {
                    if (retry) {
                        callback.onComplete(null, "Scanner PelbeFen no disponible.");
                    } else {
                        invoke(webView, scanGeneration, scanId, options, callback, true);
                    }
                    return;
                }
                // Any other reply, normally "\"started\"", begins polling at attempt 0.
                poll(webView, scanGeneration, scanId, 0, options, callback);
            });
        } catch (Exception ex) {
            callback.onComplete(null, ex.getMessage() == null ? "No pude cargar el escaner movil." : ex.getMessage());
        }
    }

    private void poll(WebView webView, int scanGeneration, String scanId, int attempt,
                      JSONObject options, Callback callback) {
        if (scanGeneration != generation) return;
        if (!bindingStillCurrent()) {
            callback.onComplete(null,
                    "La cuenta de PelbeFen cambio y el escaneo fue detenido.");
            return;
        }
        if (attempt >= MAX_POLLS) {
            callback.onComplete(timeoutResult(), "El portal tardo demasiado en responder al escaneo.");
            return;
        }
        // If another scan's id, or none, is stored, the script reports state 'stale'. That is
        // neither done nor error, so polling continues until MAX_POLLS.
        String script = "(function(){var s=window.__pelbefenNativeScan;"
                + "if(!s||s.id!==" + JSONObject.quote(scanId)
                + ")return JSON.stringify({state:'stale'});"
                + "return JSON.stringify(s);})()";
        webView.evaluateJavascript(script, raw -> {
            if (scanGeneration != generation) return;
            try {
                // The reply is a JSON string that contains JSON text, and decodeObject unwraps
                // both layers.
                JSONObject snapshot = decodeObject(raw);
                String state = snapshot.optString("state", "pending");
                if ("done".equals(state)) {
                    Object value = snapshot.opt("value");
                    // The page value may arrive as an object or as JSON text; anything else
                    // becomes an empty result.
                    JSONObject result = value instanceof JSONObject
                            ? (JSONObject) value
                            : value instanceof String
                              ? decodeObject((String) value)
                              : new JSONObject();
                    complete(webView, scanGeneration, options, result, callback);
                    return;
                }
                if ("error".equals(state)) {
                    callback.onComplete(null, snapshot.optString("error", "No pude escanear la pagina."));
                    return;
                }
            } catch (Exception ignored) {
            }
            // The attempt counter advances only here, so the timeout counts polls actually
            // scheduled.
            handler.postDelayed(() -> poll(webView, scanGeneration, scanId, attempt + 1, options, callback),
                    POLL_INTERVAL_MS);
        });
    }

    /**
     * Detect mode, non-EJE sources, a null result and results flagged loginRequired are passed
     * through unchanged; only EJE scan or update goes on to the API scanner.
     */
    private void complete(WebView webView, int scanGeneration, JSONObject options, JSONObject result,
                          Callback callback) {
        if (!bindingStillCurrent()) {
            callback.onComplete(null,
                    "La cuenta de PelbeFen cambio y el escaneo fue detenido.");
            return;
        }
        String mode = options == null ? "detect" : options.optString("mode", "detect").toLowerCase(Locale.ROOT);
        String source = options == null ? "" : options.optString("source", "").toLowerCase(Locale.ROOT);
        if (!"eje".equals(source) || (!"scan".equals(mode) && !"update".equals(mode))
                || result == null || result.optBoolean("loginRequired", false)) {
            callback.onComplete(result == null ? new JSONObject() : result, null);
            return;
        }
        // Sends the WebView's cookies for the EJE host and its user agent, so the API requests
        // look like the user's browsing session.
        String exactCookies = cleanHeader(CookieManager.getInstance()
                .getCookie("https://eje.juscaba.gob.ar/"));
        String userAgent = webView == null
                ? ""
                : cleanHeader(webView.getSettings().getUserAgentString());
        // The API scanner gets its own copy of the owner and epoch, so it can apply the same
        // binding check.
        EjeApiScanner.scan(context, expectedOwner, expectedEpoch, options, result, exactCookies, userAgent,
                handler, (scanned, error, loginRequired) -> {
                if (scanGeneration != generation) return;
                if (loginRequired) {
                    // Changes the page result in place, marking it as needing login with the
                    // scanner's reason or a default one.
                    JSONObject next = result == null ? new JSONObject() : result;
                    try {
                        next.put("ok", false).put("loginRequired", true);
                        next.put("reason", error == null ? "EJE requiere iniciar sesion." : error);
                    } catch (Exception ignored) {
                    }
                    callback.onComplete(next, null);
                } else if (scanned != null) {
                    callback.onComplete(scanned, null);
                } else {
                    callback.onComplete(null, "No pude completar todas las actuaciones de EJE. "
                            + (error == null || error.trim().isEmpty()
                               ? "EJE no devolvio todas las paginas."
                               : error.trim()));
                }
        });
    }

    /**
     * Strips CR and LF so the value stays on a single header line. Anything over 16,384 characters
     * after trimming becomes an empty string.
     */
    private static String cleanHeader(String value) {
        if (value == null) return "";
        String clean = value.replace("\r", "").replace("\n", "").trim();
        return clean.length() > 16_384 ? "" : clean;
    }

    private boolean bindingStillCurrent() {
        return AutoScanManager.sessionBindingMatchesSnapshot(
                context, expectedOwner, expectedEpoch, false);
    }

    /**
     * For example "{\"a\":1}" decodes to a String, and the nested parse returns {"a":1}. Input
     * that yields no object at either level throws.
     */
    private JSONObject decodeObject(String raw) throws Exception {
        Object decoded = new JSONTokener(raw == null ? "null" : raw).nextValue();
        if (decoded instanceof JSONObject) return (JSONObject) decoded;
        if (decoded instanceof String) {
            Object nested = new JSONTokener((String) decoded).nextValue();
            if (nested instanceof JSONObject) return (JSONObject) nested;
        }
        throw new IllegalArgumentException("Resultado de scanner invalido.");
    }
    
    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    private String loadScannerSource() throws IOException {
        return SOURCE_CACHE.get(path -> {
            try (InputStream input = context.getAssets().open(path);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8 * 1_024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        });
    }
    /**
     * Runs install only while the page still holds the request id written by the invocation
     * script. Deleting the id first lets one request trigger at most one install.
     */
    static final String INSTALLATION_GUARD = "(function(id,install){\n"
            + "  if(window.__pelbefenScannerInstallRequest!==id)return 'document-changed';\n"
            + "  delete window.__pelbefenScannerInstallRequest;\n"
            + "  return install();\n"
            + "})\n";
    
    /**
     * Each promise callback checks current(), so a scan that was cancelled or replaced never
     * overwrites __pelbefenNativeScan. isCurrentScan lets the page scanner check whether it is still
     * the active scan.
     */
    static final String INVOCATION_SCRIPT = "(function(id,input,version){\n"
            + "  var api=window.PelbeFenScanner;\n"
            + "  if(!api||api.version!==version||typeof api.scanCurrentPage!=='function'){\n"
            + "    window.__pelbefenScannerInstallRequest=id;\n"
            + "    return 'install-required';\n"
            + "  }\n"
            + "  window.__pelbefenNativeScan={id:id,state:'pending'};\n"
            + "  function current(){return window.__pelbefenNativeScan"
            + "&&window.__pelbefenNativeScan.id===id;}\n"
            + "  input.isCurrentScan=current;\n"
            + "  try{\n"
            + "    Promise.resolve(api.scanCurrentPage(input)).then(function(value){\n"
            + "      if(!current())return;\n"
            + "      window.__pelbefenNativeScan={id:id,state:'done',value:value||{}};\n"
            + "    },function(error){if(current())window.__pelbefenNativeScan={id:id,state:'error',error:"
            + "String(error&&error.message||error||'Error de escaneo')};});\n"
            + "  }catch(error){if(current())window.__pelbefenNativeScan={id:id,state:'error',error:"
            + "String(error&&error.message||error||'Error de escaneo')};}\n"
            + "  return 'started';\n"
            + "})\n";
    
    /**
     * Deletes the globals only when they carry this id, so a newer scan's state is left in place.
     */
    static final String CANCELLATION_SCRIPT = "(function(id){\n"
            + "  var current=window.__pelbefenNativeScan;\n"
            + "  if(current&&current.id===id)delete window.__pelbefenNativeScan;\n"
            + "  if(window.__pelbefenScannerInstallRequest===id)"
            + "delete window.__pelbefenScannerInstallRequest;\n"
            + "})\n";
    /**
     * The flags are ok=false, timedOut=true and errorCode 'portal-timeout'. put on these literal
     * values is not expected to throw; the catch is there only because put declares JSONException.
     */
    static JSONObject timeoutResult() {
        JSONObject result = new JSONObject();
        try { result.put("ok", false).put("timedOut", true).put("errorCode", "portal-timeout"); }
        catch (Exception ignored) {}
        return result;
    }
}
