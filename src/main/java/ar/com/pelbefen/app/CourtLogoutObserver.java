/*
 * Watches a WebView showing one of two court portals for a voluntary logout by the user, then
 * confirms that logout on the page that follows. install registers a web message listener for the
 * two portal origins, and armDocument injects a click script carrying a fresh random nonce that
 * the script posts back when a trusted click hits the portal's logout control. An accepted nonce
 * retires the armed evidence into pending, records the logout in CourtAccountsStore and runs the
 * viewer callback. landing then injects a second script with its own nonce, and inspectLanding
 * reads the account state and confirms the pending evidence. Static maps shared by all instances
 * record which viewer armed each portal last, and only that viewer may act.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class CourtLogoutObserver {
  private static final String BRIDGE = "pelbefenCourtLogoutNative";
  /**
   * Maps a source to "owner:epoch:source:viewer" of the newest arming; it is read and written only
   * while synchronized on itself, together with latestStart.
   */
  private static final Map<String, String> latestView = new HashMap<>();
  /**
   * Start value of that newest arming; an older start within the same scope is refused in
   * armDocument.
   */
  private static final Map<String, Long> latestStart = new HashMap<>();
  private static final AtomicLong nextDocument = new AtomicLong();

  /**
   * nonce is the 36-character value the click script must post back; empty means disarmed, since
   * accepts needs length 36. realm, documentUrl and documentId describe the armed document.
   */
  private String nonce = "", realm = "", documentUrl = "";
  private long documentId = -1;
  private String landingNonce = "", landingUrl = "";
  private long landingDocument = -1;
  /**
   * Last page that landing saw matching the view's URL; navigationStarted empties it.
   */
  private String lastPage = "";
  private long lastDocument = -1;
  /**
   * Random per-instance id that tells this observer apart from others in latestView.
   */
  private final String viewer = UUID.randomUUID().toString();
  private String privateScope = "";
  private long epoch;
  private String owner;
  private Context context;
  private WebView installed;
  private Runnable stopped;
  private EjeLogoutSession ejeSession;
  /**
   * armed is the evidence captured at arming; pending is what retire returned, waiting for landing
   * confirmation.
   */
  private CourtLogoutEvidence armed, pending;
  private long armedManualBoundary, pendingManualBoundary;

  void install(Context activityContext, WebView view, String rebindOwner, long rebindEpoch,
    Runnable clearViewer) {
    // Installs at most once; while installed, further calls do nothing.
    if (installed != null || view == null) return;
    context = activityContext.getApplicationContext();
    owner = rebindOwner;
    epoch = rebindEpoch;
    stopped = clearViewer;
    try {
      // Without listener support installed stays null, so isInstalled is false and every method
      // that compares a view with installed returns early.
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
      WebViewCompat.addWebMessageListener(view, BRIDGE, new HashSet<>(Arrays
          .asList("https://mev.scba.gov.ar", "https://eje.juscaba.gob.ar")),
        (messageView, message, sourceOrigin, isMainFrame, reply) -> {
          var data = message == null ? "" : message.getData();
          var origin = sourceOrigin == null ? "" : sourceOrigin.toString();
          // Landing reports are checked first, against landingNonce, which never equals nonce
          // because each comes from its own UUID.
          if (messageView == installed && accepts(landingNonce, data, realm, origin,
              isMainFrame)) {
            inspectLanding(messageView, landingUrl, landingDocument);
            return;
          }
          if (messageView != installed || !accepts(nonce,
                message == null ? "" : message.getData(), realm,
                sourceOrigin == null ? "" : sourceOrigin.toString(), isMainFrame)
              || !AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)) return;
          // Cleared before the later checks, so the same click message cannot be accepted twice
          // even when those checks fail.
          nonce = "";
          if (!currentPrivateViewer()) return;
          // For eje the store must also confirm the logout for the saved session; otherwise the
          // attempt is traced as inconclusive and nothing is recorded.
          if ("eje".equals(realm)
              && !EjeRefreshStore.observedLogout(context, ejeSession)) {
            armed.trace(context, "viewer_logout_checked", "inconclusive", "identity_mismatch");
            return;
          }
          if (!retireArmed()) return;
          CourtAccountsStore.voluntaryLogout(context, realm, owner, epoch);
          // Read after voluntaryLogout, so it reflects any change that call makes; uninstall hands
          // it to the readback.
          pendingManualBoundary = CourtAccountsStore.manualBoundaryVersion(owner, epoch, realm);
          if (stopped != null) stopped.run();
          // Re-runs landing for the last reported page, so a landing page that loaded before the
          // message arrived is still inspected; after a new navigation lastPage is empty and will
          // not match.
          landing(messageView, lastPage, lastDocument);
        });
      installed = view;
    } catch (RuntimeException ignored) {
      installed = null;
    }
  }

  boolean isInstalled() { return installed != null; }

  /**
   * Drops the landing state so a script from the previous document cannot be confirmed, and
   * returns a new id from the shared counter, starting at 1.
   */
  long navigationStarted(long document) {
    lastDocument = document;
    lastPage = "";
    landingNonce = "";
    landingUrl = "";
    landingDocument = -1;
    return nextDocument.incrementAndGet();
  }

  void arm(WebView view, String source, String page, long document, long start, JSONObject state,
    EjeLogoutSession session) {
    // Arms only an authenticated state, and for mev only when mevLogoutToLogin is set.
    if (!"authenticated".equals(state.optString("state"))
        || !("eje".equals(source)
          || ("mev".equals(source) && state.optBoolean("mevLogoutToLogin")))) return;
    armDocument(view, source, page, document, start, session, false, true);
  }

  void watchEje(WebView view, String page, long document, long start, EjeLogoutSession session,
      boolean current) {
    // For a current document the page must still be the one the view shows.
    if (view == null || !EjeLogoutNavigation.isPrivateEje(page)
        || (current && !page.equals(view.getUrl()))) return;
    armDocument(view, "eje", page, document, start, session, current, false);
  }

  private void armDocument(WebView view, String source, String page, long document, long start,
      EjeLogoutSession session, boolean preserveScript, boolean checkBoundary) {
    if (view == null || view != installed || !CourtAccountsPolicy.trusted(source, page)
        || !AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)) return;
    String scope = owner + ":" + epoch + ":" + source + ":";
    synchronized (latestView) {
      // Example: if this scope last armed with start 10, start 9 returns here while 10 or 11 takes
      // over; a different owner or epoch always takes over.
      if (latestView.getOrDefault(source, "").startsWith(scope)
          && start < latestStart.getOrDefault(source, 0L)) return;
      privateScope = scope;
      latestStart.put(source, start);
      latestView.put(source, privateScope + viewer);
    }
    // Stale pending evidence is dropped, along with its landing nonce.
    if (pending != null && !pending.current(context)) {
      pending = null;
      landingNonce = "";
    }
    boolean sameDocument = document == documentId && page.equals(documentUrl)
      && source.equals(realm);
    if (!sameDocument || session != null) ejeSession = "eje".equals(source) ? session : null;
    // If the manual boundary moved since arming the same document, the nonce is cleared to force a
    // fresh capture below.
    if (sameDocument && pending == null && checkBoundary && armedManualBoundary
        != CourtAccountsStore.manualBoundaryVersion(owner, epoch, source))
      nonce = "";
    // A new document recaptures and injects; the same document with pending evidence does nothing;
    // an empty nonce recaptures; a live nonce with preserveScript re-injects it, and the script
    // replaces its earlier listener.
    if (!sameDocument || (pending == null && (nonce.isEmpty() || preserveScript))) {
      if (!sameDocument || nonce.isEmpty()) {
        armed = CourtLogoutEvidence.capture(context, owner, epoch, source);
        armedManualBoundary = CourtAccountsStore.manualBoundaryVersion(owner, epoch, source);
        realm = source;
        documentUrl = page;
        documentId = document;
        nonce = UUID.randomUUID().toString();
      }
      try {
        view.evaluateJavascript(script(source, page, nonce), ignored -> { });
      } catch (RuntimeException ignored) {
        // A failed injection leaves the observer disarmed.
        nonce = "";
      }
    }
  }

  /**
   * True only while the armed evidence is current, the boundary is unchanged and latestView still
   * names this viewer, so a newer arming elsewhere disables it.
   */
  private boolean currentPrivateViewer() {
    if (armed == null || !armed.current(context)
        || armedManualBoundary != CourtAccountsStore.manualBoundaryVersion(owner, epoch, realm))
      return false;
    synchronized (latestView) {
      return (privateScope + viewer).equals(latestView.get(realm));
    }
  }

  private boolean retireArmed() {
    if (!currentPrivateViewer()) return false;
    // New pending evidence needs a new landing script, so the landing fields are reset.
    pending = armed.retire(context);
    if (pending != null) {
      landingDocument = -1;
      landingUrl = landingNonce = "";
    }
    return pending != null;
  }

  /**
   * Same effect as an accepted eje click, but only for the armed document still on screen and only
   * when no logout is pending.
   */
  void officialEjeLogout(WebView view, long document) {
    if (view != installed || document != documentId || !"eje".equals(realm)
        || !documentUrl.equals(view.getUrl()) || pending != null || !retireArmed()) return;
    nonce = "";
    CourtAccountsStore.voluntaryLogout(context, realm, owner, epoch);
    pendingManualBoundary = CourtAccountsStore.manualBoundaryVersion(owner, epoch, realm);
    if (stopped != null) stopped.run();
  }

  void landing(WebView view, String page, long document) {
    if (view != null && view == installed && page != null && page.equals(view.getUrl())) {
      lastPage = page;
      lastDocument = document;
    }
    // Needs current pending evidence, a different document than the armed one, a landing URL for
    // the realm and no earlier script for this document and URL.
    if (view == null || view != installed || pending == null || !pending.current(context)
        || document == documentId || page == null || !page.equals(view.getUrl())
      || !landingFor(realm, page) || (document == landingDocument && page.equals(landingUrl))) return;
    landingDocument = document;
    landingUrl = page;
    landingNonce = UUID.randomUUID().toString();
    // The script inspects at once and again 120 ms after DOM changes, and posts the nonce once:
    // when the state reads closed, on the ninth inspection or after 5 seconds; the Java side then
    // makes the real check.
    String landingScript = "(function(){" + "if(location.href!=="
      + JSONObject.quote(page) + ")return;" + "var n="
      + JSONObject.quote(landingNonce)
      + ",observer,timer,queued=false,count=0,stopped=false;"
      + "function done(){stopped=true;observer.disconnect();clearTimeout(timer);}" + "function report(){"
      + "if(stopped)return;done();window." + BRIDGE + ".postMessage(n);}" + "function inspect(){"
      + "queued=false;if(stopped||location.href!==" + JSONObject.quote(page) + "){done();return;}"
      + "if(++count>8){report();return;}" + "if(JSON.parse("
      + AutoScanEngine.readerAccountStateScript(realm, page)
      + ").readerAccountState==='closed'){report();}" + "}" + "observer=new MutationObserver(()=>{"
      + "if(!queued&&!stopped){queued=true;setTimeout(inspect,120);}" + "});"
      + "if(document.documentElement)observer.observe("
      + "document.documentElement,{childList:true,subtree:true});"
      + "timer=setTimeout(report,5000);inspect();})()";
    try {
      view.evaluateJavascript(landingScript, null);
    } catch (RuntimeException ignored) { }
  }

  /**
   * Example: an eje auth URL with query "client_id=iol-ui&x=1" passes, but "client_id=iol-ui2"
   * fails because the whole parameter must match.
   */
  static boolean landingFor(String source, String page) {
    try {
      var uri = new URI(page);
      // Any explicit port fails, even 443, as do user info and a fragment.
      if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null
        || uri.getPort() != -1 || uri.getFragment() != null) return false;
      if ("mev".equals(source)) return uri.getRawQuery() == null
        && "mev.scba.gov.ar".equals(uri.getHost())
        && "/loguin.asp".equalsIgnoreCase(uri.getRawPath());
      if (!"eje".equals(source) || !"eje.juscaba.gob.ar".equals(uri.getHost())) return false;
      if (uri.getRawQuery() == null)
        return "/iol-ui/p/inicio".equals(uri.getRawPath())
          || "/iol-ui/u/inicio".equals(uri.getRawPath());
      return ("/auth/realms/IOL-CABA/protocol/openid-connect/auth".equals(uri.getRawPath())
          || "/auth/realms/IOL-CABA/login-actions/authenticate".equals(uri.getRawPath()))
        && Arrays.asList(uri.getRawQuery().split("&"))
          .contains("client_id=iol-ui");
    } catch (Exception ignored) {
      return false;
    }
  }

  private void inspectLanding(WebView view, String page, long document) {
    var confirming = pending;
    // Clearing landingNonce means a repeated report with that nonce is no longer accepted.
    if (confirming == null || !confirming.current(context) || !page.equals(view.getUrl())) return;
    landingNonce = "";
    view.evaluateJavascript(AutoScanEngine.readerAccountStateScript(realm, page), response -> {
      // The read is asynchronous, so the result is dropped if the view, pending evidence or
      // document changed meanwhile.
      if (view != installed || confirming != pending || document != landingDocument
          || document != lastDocument || !page.equals(view.getUrl())) return;
      if ("closed".equals(CourtAutoLoginController.decode(response)
          .optString("readerAccountState"))) {
        // Only a successful confirm clears pending.
        if (confirming.confirm(context, "closed")) pending = null;
      } else if (confirming.current(context)) {
        confirming.trace(context, "viewer_logout_checked", "inconclusive", "portal_response");
      }
    });
  }

  void uninstall(WebView view) {
    // An eje logout still unconfirmed is passed to a background readback before the state is
    // cleared.
    if (view != null && view == installed && pending != null && "eje".equals(realm)
        && pending.current(context))
      CourtLogoutReadback.afterViewerClosed(context, pending, pendingManualBoundary);
    nonce = "";
    documentUrl = "";
    realm = "";
    documentId = -1;
    stopped = null;
    ejeSession = null;
    armed = null;
    pending = null;
    landingNonce = "";
    landingUrl = "";
    landingDocument = -1;
    // owner, epoch, privateScope and lastPage are not reset here.
    if (installed != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      try {
        WebViewCompat.removeWebMessageListener(installed, BRIDGE);
      } catch (RuntimeException ignored) { }
    }
    installed = null;
    context = null;
  }

  static boolean accepts(String nonce, String data, String realm, String origin,
      boolean mainFrame) {
    String expectedOrigin = "mev".equals(realm) ? "https://mev.scba.gov.ar"
      : ("eje".equals(realm) ? "https://eje.juscaba.gob.ar" : "");
    return mainFrame && (!expectedOrigin.isEmpty()) && expectedOrigin.equals(origin)
      && nonce != null && nonce.length() == 36 && nonce.equals(data);
  }

  static String script(String realm, String page, String nonce) {
    // Runs only in the top frame at the armed URL, listens for clicks in the capture phase,
    // accepts only trusted clicks on a visible mev "desconectarse" login link or an eje header
    // "cerrar sesión" button, then posts the nonce once and removes itself.
    return "(function(){try{if(window!==top||location.href!=="
      + JSONObject.quote(page)
      + ")return;" + "var realm=" + JSONObject.quote(realm) + ",nonce="
      + JSONObject.quote(nonce) + ";"
      + "if(window.__pelbefenCourtLogoutListener)document.removeEventListener('click',"
      + "window.__pelbefenCourtLogoutListener,true);"
      + "var signal=function(e){try{if(!e.isTrusted||!e.target||!e.target.closest)return;var node,valid=false;"
      + "if(realm==='mev'){" + "node=e.target.closest('a[href]');"
      + "if(node&&/^desconectarse$/i.test(String(node.textContent||'').trim())){"
      + "var u=new URL(node.getAttribute('href'),location.href);" + "valid=u.protocol==='https:'"
      + "&&u.hostname==='mev.scba.gov.ar'&&!u.port&&!u.username&&!u.password"
      + "&&!u.search&&!u.hash&&u.pathname.toLowerCase()==='/loguin.asp';}" + "}"
      + "if(realm==='eje'&&/^\\/iol-ui\\/u\\//.test(location.pathname)){"
      + "node=e.target.closest('iol-encabezado#topFixed .dropdown-menu button');"
      + "valid=!!node&&/^cerrar sesi[o\u00f3]n$/i.test("
      + "String(node.textContent||'').replace(/\\s+/g,' ').trim());}"
      + "if(!valid||!node.getClientRects().length||!window." + BRIDGE + ")return;"
      + "window." + BRIDGE + ".postMessage(nonce);document.removeEventListener('click',signal,true);"
      + "}catch(_){}};window.__pelbefenCourtLogoutListener=signal;"
      + "document.addEventListener('click',signal,true);" + "}catch(_){}})()";
  }
}
