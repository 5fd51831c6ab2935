/*
 * Resolves one imported PJN case reference to its case-page address by driving a WebView through
 * the portal's case catalog. resolve loads the bundled script, opens the browser (built by the
 * factory or leased from the broker) on the first lookup scope, and starts a 600 ms poll. Each
 * fully loaded page is evaluated with the script, and page() pages through rows, moves to the next
 * scope, or opens the one exact match, whose detail page is then checked against the reference.
 * allow and upgradeDetailReturn filter navigation, valid() guards every step, and finish reports
 * through the Callback at most once before cleanup releases the browser.
 */
package ar.com.pelbefen.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PortalImportPjnResolver {
    /**
     * On success target is the case page address and reason is empty; on failure target is empty,
     * and renewAccess is true only when the portal asked for a login.
     */
    interface Callback { void done(String target, String reason, boolean renewAccess); }

    private final android.content.Context context;
    /**
     * Re-read on each valid() and finish call; once it turns false, the resolver stops with
     * "owner-changed".
     */
    private final BooleanSupplier current;
    private final String nativeIntentId;
    private final ScanWorkerProcessMutex.Permit permit;
    private final CourtBrowserSessionBroker.Factory browserFactory;
    private final Handler main = new Handler(Looper.getMainLooper());

    private WebView web;
    private CourtBrowserSessionBroker.Lease browserLease;
    /**
     * Set by finish and passed to the lease's release, so a leased browser is kept only after
     * success or a login request while the owner is still current.
     */
    private boolean retainBrowser;
    private Callback callback;
    private boolean closed;
    /**
     * Allows one script evaluation in flight at a time; cleared on page start so the next poll can
     * evaluate the new page.
     */
    private boolean evaluating;
    private String script;
    /**
     * Increased on every page start and forced reload, so callbacks from an evaluation made on an
     * earlier page are dropped.
     */
    private int generation;

    private JSONObject reference;
    private JSONArray scopes;
    private final PortalImportPolicy.PjnSession pjnSession = new PortalImportPolicy.PjnSession();
    private int scopeIndex;
    private int rowsSeen;
    private int pages;
    private long started;
    /**
     * Scope index plus page signature of the last list page handled; the same value seen again is
     * skipped so repeated polls of one page count once.
     */
    private String signature = "";
    /**
     * False while searching the catalog, true once a match was chosen and the case page is being
     * opened.
     */
    private boolean detail;
    private String originalNumber = "";
    private String selectedLink = "";
    /**
     * Reset on each new list page; poll fails with "page-timeout" once 40 s pass without one.
     */
    private long waiting;

    PortalImportPjnResolver(android.content.Context context, BooleanSupplier current) {
        // An empty intent id makes resolve build its own WebView through the default factory
        // instead of leasing one.
        this(context, current, "",
                null, CourtBrowserSessionBroker.DEFAULT_FACTORY);
    }

    PortalImportPjnResolver(android.content.Context context, BooleanSupplier current, String intent,
                            ScanWorkerProcessMutex.Permit permit,
                            CourtBrowserSessionBroker.Factory factory) {
        // Only the application context is kept, so the resolver does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.current = current;
        this.nativeIntentId = intent == null ? "" : intent;
        this.permit = permit;
        this.browserFactory = factory;
    }

    void resolve(JSONObject item, Callback callback) {
        this.callback = callback;
        reference = PortalImportPjnReference.from(item);
        scopes = PortalImportPjnReference.lookupScopes(item);
        // The reference and scopes are stored before this check; an unverified item fails before
        // any asset or browser is touched.
        if (!PortalImportPjnReference.verified(item)) {
            finish("", "identity-unverified", false);
            return;
        }
        // Both clocks start here; the five-minute limit in valid() only applies once started is
        // non-zero.
        started = waiting = SystemClock.elapsedRealtime();
        try (InputStream input = context.getAssets().open("pelbefen_portal_import.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Stops reading once the script would pass 100,000 bytes; the thrown IOException
                // is reported as "reader-unavailable".
                if (output.size() + count > 100_000) throw new IOException();
                output.write(buffer, 0, count);
            }
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            finish("", "reader-unavailable", false);
            return;
        }
        // Reading the asset can take time, so ownership is checked again before a browser is
        // created.
        if (!valid()) return;
        try {
            if (nativeIntentId.isEmpty()) {
                web = browserFactory.create(context);
            } else {
                browserLease = CourtBrowserSessionBroker.acquire(context, "pjn",
                        AutoScanManager.activeOwnerKeySnapshot(context),
                        AutoScanManager.activeSessionEpochSnapshot(context),
                        nativeIntentId, permit, current, browserFactory);
                web = browserLease.view();
            }
        } catch (Exception e) {
            finish("", "reader-unavailable", false);
            return;
        }
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(CourtBrowserContext.userAgent(context));
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks the load; only main-frame requests are filtered, subframe
                // loads proceed.
                return request.isForMainFrame() && PortalImportPjnResolver.this.navigate(request.getUrl().toString());
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String address) { return navigate(address); }
            @Override public void onPageStarted(WebView view, String address, android.graphics.Bitmap icon) {
                // Ignores callbacks from another view or a stale address, and stops once the
                // resolver is no longer valid.
                if (view == null || !PortalImportDocument.currentCallback(view == web, address, view.getUrl())
                        || !valid()) return;
                generation++;
                evaluating = false;
                // A page that was neither upgraded nor allowed is stopped; allow has already
                // called finish with the reason.
                if (!PortalImportPjnResolver.this.upgradeDetailReturn(address)
                        && !allow(address))
                    view.stopLoading();
            }
            @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                finish("", "reader-interrupted", false);
                // Returning true tells the WebView the loss was handled, so the app process is not
                // taken down with the renderer.
                return true;
            }
        });
        if (!valid()) return;
        try {
            if (browserLease != null) browserLease.activate();
            web.loadUrl(PortalImportPolicy.initialUrl("pjn", scopes.optString(0)));
        }
        catch (RuntimeException e) { finish("", "reader-unavailable", false); return; }
        // Polling starts only after the first load was issued; each poll schedules the next until
        // closed.
        main.postDelayed(this::poll, 600);
    }

    private boolean navigate(String address) {
        if (!valid()) return true;
        // A takeover counts as handled, so the original request is cancelled and the secured
        // address loads instead.
        if (upgradeDetailReturn(address)) return true;
        return !allow(address);
    }
    // Replaces a recognised login return with its secured equivalent and
    // reloads it; returns true when the original navigation was taken over.
    private boolean upgradeDetailReturn(String address) {
        // During the catalog phase a recognised session return is used first; only if none applies
        // is a catalog return tried for the current scope.
        if (reference == null || web == null || !valid()) return false;
        String returnUrl;
        if (detail) {
            returnUrl = PortalImportPolicy.securePjnDetailReturn(address);
            if (returnUrl.isEmpty()) return false;
        } else {
            returnUrl = PortalImportPolicy.securePjnSessionReturn(address);
            if (returnUrl.isEmpty()) {
                if (CourtImportLoginReturn.securePjnCatalogReturn(address).isEmpty()) {
                    return false;
                }
                returnUrl = CourtImportLoginReturn.securePjnCatalogReturn(
                        address, scopes.optString(scopeIndex));
                // The address was a catalog return but could not be secured for this scope, so the
                // run stops as a mismatch.
                if (returnUrl.isEmpty()) {
                    finish("", "page-mismatch", false);
                    return true;
                }
            }
        }
        // The forced reload must invalidate any pending evaluation of the page being left.
        generation++;
        evaluating = false;
        web.stopLoading();
        web.loadUrl(returnUrl);
        return true;
    }

    private boolean allow(String address) {
        if (!valid()) return false;
        try {
            URI uri = new URI(address);
            // A parse failure falls through to the rejection below, like an unknown address.
            if (PortalImportPolicy.allowedPage("pjn", address)) return true;
            if (!detail && PortalImportPolicy.pjnSessionTransition(address)) return true;
            // On the detail phase only the expediente or consultaNovedad pages on scw.pjn.gov.ar
            // are accepted, over https, with no user info and on the default or 443 port.
            if (detail && "https".equalsIgnoreCase(uri.getScheme())
                    && "scw.pjn.gov.ar".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getPath().matches("/scw/(?:expediente|consultaNovedad)\\.seam")) {
                return true;
            }
        } catch (Exception ignored) { }
        // A login or session step outside what was allowed ends the run asking the caller to renew
        // access; anything else is unrecognised navigation.
        boolean sessionBoundary = PortalImportPolicy.pjnSessionTransition(address);
        finish("", sessionBoundary ? "session-required" : "reader-navigation-unrecognized",
                sessionBoundary);
        return false;
    }

    /**
     * Has the side effect of finishing the run: any check that fails here reports through finish,
     * so callers simply return on false.
     */
    private boolean valid() {
        if (closed || !current.getAsBoolean()
                || (browserLease != null && !browserLease.isCurrent())) {
            finish("", "owner-changed", false);
            return false;
        }
        // 300,000 ms, that is five minutes, measured from resolve.
        if (started > 0 && SystemClock.elapsedRealtime() - started > 300_000L) {
            finish("", "time-limit", false);
            return false;
        }
        return true;
    }

    private void poll() {
        if (!valid()) return;
        if (SystemClock.elapsedRealtime() - waiting > 40_000) { finish("", "page-timeout", false); return; }
        if (!evaluating && web != null && web.getProgress() == 100) {
            // Pages the policy does not accept as catalog pages are treated as login or session
            // pages and handed to the session tracker instead.
            if (detail || PortalImportPolicy.allowedPage("pjn", web.getUrl())) {
                evaluate(detail ? "PelbeFenPortalImport.pjnDetail()" : "PelbeFenPortalImport.pjn()", this::page);
            } else {
                evaluate("JSON.parse(" + CourtAutoLoginController.pageScript("pjn", web.getUrl()) + ")",
                        this::sessionPage);
            }
        }
        if (!closed) main.postDelayed(this::poll, 600);
    }

    private void sessionPage(JSONObject item) {
        if (!valid()) return;
        // The tracker decides from the observed page whether to stop for a login, reopen the
        // catalog for the current scope, give up on a loop, or keep waiting.
        PortalImportPolicy.PjnSession.Action action = pjnSession.observe(item);
        if (action == PortalImportPolicy.PjnSession.Action.LOGIN) {
            finish("", "session-required", true);
        } else if (action == PortalImportPolicy.PjnSession.Action.OPEN_CATALOG) {
            web.loadUrl(PortalImportPolicy.initialUrl(
                    "pjn", scopes.optString(scopeIndex)));
        } else if (action == PortalImportPolicy.PjnSession.Action.STOP) {
            finish("", "session-redirect-loop", false);
        }
    }

    private void evaluate(String expression, Consumer<JSONObject> consumer) {
        if (!valid()) return;
        if (web == null || evaluating) return;
        evaluating = true;
        // The address is captured as well, so a result arriving after the page changed is
        // discarded.
        int expected = generation; String expectedUrl = web.getUrl();
        // The script is sent with every call, so its functions exist on each newly loaded page.
        web.evaluateJavascript(script + "\nJSON.stringify(" + expression + ")", value -> {
            if (closed || expected != generation) return;
            evaluating = false;
            if (!valid() || web == null
                    || expectedUrl == null || !expectedUrl.equals(web.getUrl())) return;
            try {
                // evaluateJavascript hands back the value JSON-encoded, and JSON.stringify already
                // made it a string, so the first parse yields a String that is parsed again; for
                // example "\"{\\\"a\\\":1}\"" becomes {"a":1}, while a plain true becomes
                // {"value":true}.
                Object parsed = new JSONTokener(value).nextValue();
                if (parsed instanceof String) parsed = new JSONTokener((String) parsed).nextValue();
                consumer.accept(parsed instanceof JSONObject ? (JSONObject) parsed
                        : new JSONObject().put("value", parsed));
            } catch (Exception ignored) { finish("", "response-unrecognized", false); }
        });
    }

    private void page(JSONObject item) {
        if (item.optBoolean("loginRequired") || "login-required".equals(item.optString("status"))) {
            finish("", "session-required", true);
            return;
        }
        if (detail) {
            String current = web.getUrl();
            // While the case page is still loading through other addresses this returns without
            // finishing, and polling continues.
            if (PortalPolicy.isDirectCaseUri(Uri.parse(current == null ? "" : current), "pjn")) {
                if (!PortalImportPjnReference.exact(reference, PortalImportPjnReference.parse(item.optString("number")))) {
                    finish("", "identity-mismatch", false);
                } else {
                    finish(current, "", false);
                }
            }
            return;
        }
        // An explicit false for viewAll means the catalog filter must first be switched to show
        // all cases.
        if (!"page".equals(item.optString("status")) || !item.optBoolean("viewAllReady", true)) return;
        if (!item.isNull("viewAll") && !item.optBoolean("viewAll")) {
            evaluate("PelbeFenPortalImport.allPjn()", result -> {
                if (!result.optBoolean("value")) finish("", "catalog-filter-incomplete", false);
            });
            return;
        }
        String pageSignature = scopeIndex + ":" + item.optString("signature");
        if (pageSignature.equals(signature)) return;
        signature = pageSignature;
        waiting = SystemClock.elapsedRealtime();
        // The page count runs across all scopes and is never reset, so 200 pages in total ends the
        // run.
        if (++pages > 200) { finish("", "page-limit", false); return; }
        JSONArray rows = item.optJSONArray("items");
        if (rows == null) { finish("", "response-unrecognized", false); return; }
        // rowsSeen covers only the current scope, so it can be compared with that scope's total.
        rowsSeen += rows.length();
        int matches = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && PortalImportPjnReference.exact(reference,
                    PortalImportPjnReference.parse(row.optString("number")))) {
                matches++;
                originalNumber = row.optString("number");
                selectedLink = row.optString("link");
            }
        }
        // Two exact matches in one page cannot be told apart, so nothing is opened.
        if (matches > 1) { finish("", "identity-ambiguous", false); return; }
        if (matches == 1) {
            detail = true;
            try {
                // A permanent link is loaded directly; otherwise, or if it cannot be parsed, the
                // script clicks the row with the original number.
                if (PortalImportPjnReference.permanent(new URI(selectedLink))) {
                    web.loadUrl(selectedLink);
                    return;
                }
            } catch (Exception ignored) { }
            evaluate("PelbeFenPortalImport.openPjn(" + JSONObject.quote(originalNumber) + ")", result -> {
                if (!result.optBoolean("value")) finish("", "case-open-unavailable", false);
            });
        } else if (item.optBoolean("more")) {
            if (!item.optBoolean("canAdvance")) {
                finish("", "pagination-unverified", false); return;
            }
            evaluate("PelbeFenPortalImport.nextPjn()", result -> {
                if (!result.optBoolean("value")) finish("", "pagination-unverified", false);
            });
        } else if (item.isNull("total") || !item.has("total") || rowsSeen < item.optInt("total")) {
            finish("", "pagination-unverified", false);
        } else if (++scopeIndex >= scopes.length()) {
            finish("", "case-not-found", false);
        } else {
            rowsSeen = 0;
            web.loadUrl(PortalImportPolicy.initialUrl("pjn", scopes.optString(scopeIndex)));
        }
    }

    void cancel() {
        if (closed) return;
        // retainBrowser is still false here, so a cancelled run never keeps a leased browser.
        closed = true;
        callback = null;
        cleanup();
    }

    private void finish(String target, String reason, boolean renewAccess) {
        if (closed) return;
        // Decided before closed is set and the browser released, so cleanup can hand the choice to
        // the lease.
        retainBrowser = (renewAccess || reason.isEmpty()) && current.getAsBoolean()
                && (browserLease == null || browserLease.isCurrent());
        closed = true;
        Callback value = callback;
        callback = null;
        cleanup();
        // The callback runs only after cleanup, and is cleared first, so a second finish or a late
        // cancel cannot report again.
        if (value != null) value.done(target, reason, renewAccess);
    }

    private void cleanup() {
        // Drops the pending poll so no further evaluation is started after closing.
        main.removeCallbacksAndMessages(null);
        if (web != null) {
            WebView old = web;
            web = null;
            // The client is detached first so stopping and blanking the page cannot trigger this
            // resolver's callbacks.
            old.setWebViewClient(null);
            old.stopLoading();
            // A leased browser is handed back to the broker instead of being
            // blanked and destroyed here.
            if (browserLease == null) {
                old.loadUrl("about:blank");
                old.removeAllViews();
                old.destroy();
            }
        }
        CourtBrowserSessionBroker.Lease lease = browserLease;
        browserLease = null;
        if (lease != null) lease.release(retainBrowser);
    }
}
