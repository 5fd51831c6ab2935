package ar.com.pelbefen.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity {
    private boolean autoLoginCompleted;
    private boolean autoLoginMode;
    private AutoScanEngine autoLoginTargetProbe;
    private boolean bulkPausedForLogin;
    private long caseNavigationEpoch;
    private CourtAutoLoginController courtAccountLogin;
    private boolean courtBoundaryInspection;
    private long courtBoundaryInspectionSerial;
    private long courtDocumentOrder;
    private long courtDocumentStartedAt;
    private long courtLoginDocument;
    private JSONObject currentBulkCase;
    private long lastCourtBoundaryInspectionAt;
    private int manualLoginGeneration;
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private boolean movementAccessPending;
    private boolean movementLoginPending;
    private boolean scannerRunning;
    private WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EjeWebViewAuthCapture ejeAuthCapture = new EjeWebViewAuthCapture();
    private final PortalActivityLifecycle activityLifecycle = new PortalActivityLifecycle();
    private final CourtLogoutObserver courtLogoutObserver = new CourtLogoutObserver();
    private String courtCredentialRealm = "";
    private String courtLoginIntentId = "";
    private long courtLoginAttemptDocument = -1L;
    private final CourtAccountsManualBoundary courtManualBoundary = new CourtAccountsManualBoundary();
    private long courtBoundaryInspectionDocument = -1L;
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private String autoLoginSource = "";
    private String autoLoginJobId = "";
    private String manualPreparationToken = "";
    private final PortalLoginProbeCycle autoLoginProbeCycle = new PortalLoginProbeCycle();
    private String pendingMovementSource = "";
    private String manualLoginSource = "";

    private void probeAutoLoginAgainstPendingCase() {
        if (!autoLoginMode || webView == null || !accountBindingStillCurrent()) return;
        JSONObject candidate;
        try {
            // An active manual preparation takes precedence over the stored job.
            if (!manualPreparationToken.isEmpty()) {
                candidate = ManualScanPreflight.pendingCase(
                        manualPreparationToken, accountOwnerAtCreate, accountEpochAtCreate);
            } else {
                JSONObject job = ScanResultStore.readJob(this, autoLoginJobId);
                JSONArray cases = job.optJSONArray("cases");
                // Once preflight has completed, "index" is used. Before that, "preflightCaseIndex"
                // is used, falling back to "index". Negative values clamp to 0, so
                // preflightCompleted=false with preflightCaseIndex=3 picks case 3, and index=-2
                // picks case 0.
                int phaseIndex = Math.max(0, job.optBoolean("preflightCompleted", false)
                        ? job.optInt("index", 0)
                        : job.optInt("preflightCaseIndex", job.optInt("index", 0)));
                JSONObject pending = cases == null ? null : cases.optJSONObject(phaseIndex);
                // The case is parsed into a new object, so adding "sessionProbeOnly" does not
                // touch the job's own case.
                candidate = pending == null || !autoLoginSource.equals(supportedSource(pending.optString("source")))
                        ? null : new JSONObject(pending.toString());
                if (candidate != null) {
                    try {
                        candidate.put("sessionProbeOnly", true);
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception error) {
            // Any failure reading the job or the preparation ends in the plain login assistant.
            candidate = null;
        }
        if (candidate == null) {
            focusLoginFields();
            return;
        }
        PortalLoginProbeCycle.Ticket ticket = autoLoginProbeCycle.begin(SystemClock.elapsedRealtime());
        // When the cycle gives no ticket, nothing happens, not even focusing the fields.
        if (ticket == null) return;
        long observedDocument = courtLoginDocument;
        AutoScanEngine probe = new AutoScanEngine(this);
        autoLoginTargetProbe = probe;
        probe.scanPrepared(candidate, (preflight, error, cancelled) -> {
            // The result counts only if this ticket completes and this probe is still the active
            // one. A reset or a newer probe makes it a no-op.
            if (!autoLoginProbeCycle.complete(ticket) || autoLoginTargetProbe != probe) return;
            autoLoginTargetProbe = null;
            // The probe is discarded if the login document changed while it ran, even if it
            // succeeded.
            if (!autoLoginMode || isFinishing() || isDestroyed()
                    || observedDocument != courtLoginDocument || !accountBindingStillCurrent()) return;
            if (cancelled || error != null || preflight == null || !preflight.optBoolean("ok", false)) {
                // The probe did not confirm a session; restore the login assistant.
                focusLoginFields();
                return;
            }
            // A successful preflight is not enough; the source's session credential must also be
            // ready.
            if (!PortalPolicy.sessionCredentialReady(autoLoginSource, ejeAuthorizationHeader())) {
                focusLoginFields();
                return;
            }
            rememberVerifiedAutoLoginPreflight();
            completeAutoLogin(preflight.optString("pageUrl", webView == null ? "" : webView.getUrl()));
        });
    }

    private void resetAutoLoginTargetProbe() {
        autoLoginProbeCycle.reset();
        AutoScanEngine active = autoLoginTargetProbe;
        autoLoginTargetProbe = null;
        if (active != null) active.cancel();
    }

    private void rememberVerifiedAutoLoginPreflight() {
        if (autoLoginJobId == null || autoLoginJobId.isEmpty()) return;
        try {
            JSONObject job = ScanResultStore.readJob(this, autoLoginJobId);
            if (PortalScanPreflightPlan.advanceVerifiedSource(job, autoLoginSource))
                ScanResultStore.updateJob(this, job);
        } catch (Exception ignored) {}
    }

    private void completeAutoLogin(String url) {
        // autoLoginCompleted is set only after the scan resumes, so a repeat call after success is
        // ignored.
        if (!autoLoginMode || autoLoginCompleted || isFinishing() || isDestroyed()) return;
        if (!manualPreparationToken.isEmpty() && !ManualScanPreflight.isCurrent(
                manualPreparationToken, accountOwnerAtCreate, accountEpochAtCreate)) {
            cancelAutoLoginAndFinish("La preparacion ya no esta activa.");
            return;
        }
        if (!PortalPolicy.sessionCredentialReady(autoLoginSource, ejeAuthorizationHeader())) return;
        emitLoginState(autoLoginSource, "authenticated", url);
        rememberAuthenticatedCourtSession(autoLoginSource, url);

        if (!manualPreparationToken.isEmpty()) {
            retirePreparationBrowser();
        }
        // The authenticated state is already emitted and remembered before resuming. If resuming
        // fails, the activity is cancelled with that session still recorded.
        if (!resumeScanAfterLogin()) {
            cancelAutoLoginAndFinish(
                    "No pude reanudar la actualizacion porque ya hay otro escaneo manual en curso.");
            return;
        }
        autoLoginCompleted = true;
        Toast.makeText(this, "Sesion iniciada. PelbeFen continua el escaneo.",
                Toast.LENGTH_SHORT).show();
        finish();
        // The activity closes without a transition animation.
        overridePendingTransition(0, 0);
    }

    /** True when the current page belongs to the source and no longer looks like its login. */
    private boolean loginLooksAuthenticated(String source, JSONObject result) {
        String provider = supportedSource(source);
        Uri current = Uri.parse(webView == null || webView.getUrl() == null
                ? "" : webView.getUrl());
        if (!provider.equals(PortalPolicy.sourceForUri(current))
                || resultSignalsLogin(result)
                || PortalPolicy.looksLikeLogin(current,
                        webView == null ? "" : webView.getTitle())) return false;
        if (looksLikeCase(result)) return true;
        String host = current.getHost() == null ? "" : current.getHost().toLowerCase(Locale.ROOT);
        String path = current.getPath() == null ? "" : current.getPath().toLowerCase(Locale.ROOT);
        // The leading dot keeps hosts that merely end in "scw.pjn.gov.ar" without being a
        // subdomain from matching.
        if ("pjn".equals(provider)) return host.equals("scw.pjn.gov.ar") || host.endsWith(".scw.pjn.gov.ar");
        // For example, ".../loguin.asp" counts as login and ".../busqueda.asp" as authenticated.
        if ("mev".equals(provider)) return !path.matches(".*/(?:loguin|login|posloguin)\\.asp$");
        if ("eje".equals(provider)) return path.contains("/iol-ui/u/")
                && !path.contains("/auth/")
                && PortalPolicy.sessionCredentialReady(provider, ejeAuthorizationHeader());
        // Any other provider never counts as authenticated here.
        return false;
    }

    private void focusLoginFields() {
        if (webView == null) return;
        final Uri current = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        // Assist only on trusted court pages or on an EJE authentication page while it is in progress.
        boolean ejeCallback = PortalPolicy.isAllowedEjeAuthenticationUri(current)
                && ejeAuthenticationInProgress();
        if (!PortalPolicy.isTrustedCourtUri(current) && !ejeCallback) return;
        // Source of the login currently in progress.
        String source = autoLoginMode ? autoLoginSource
                : (movementLoginPending ? pendingMovementSource
                : (bulkPausedForLogin && currentBulkCase != null
                ? currentBulkCase.optString("source") : manualLoginSource));
        boolean mevSource = "mev".equals(supportedSource(source));
        boolean mevLogin = mevSource && PortalPolicy.isMevLoginUri(current);
        // On MEV, assist only on its login page.
        if (mevSource && !mevLogin) return;
        // The optional sweep hides the matched elements plus the nearest ancestor within four
        // levels that is fixed-position or whose id or class matches. It installs one
        // MutationObserver per window to repeat the sweep. __pelbefenLoginAssistApplied makes the
        // rest run once per page. The MEV branch needs form#frmLoguin with both fields, adds its
        // enlarging style only once, and returns before the generic branch. Elsewhere, focus waits
        // 80 ms and is skipped if the user already focused a field. With no fields, one matching
        // entry button is clicked at most once per page.
        final String assistScript = "(function(){try{"
                + (PortalPolicy.shouldSuppressEjeLoginAssistant(current.getScheme(), current.getHost(),
                current.getPort(), current.getPath(), ejeAuthenticationInProgress())
                ? "var pelbefenHideBoti=function(node){if(!node||node===document.body||node===document.documentElement)return;"
                + "try{node.style.setProperty('display','none','important');"
                + "node.style.setProperty('pointer-events','none','important');"
                + "node.style.setProperty('width','0','important');"
                + "node.style.setProperty('height','0','important');"
                + "node.setAttribute('aria-hidden','true');}catch(_){}};"
                + "var pelbefenSweepBoti=function(){try{"
                + "var nodes=Array.from(document.querySelectorAll('#visibleBoti,#hiddenBoti,iframe[name=\\\"Botmaker\\\"],iframe[src*=\\\"botmaker\\\" i]'));"
                + "nodes.forEach(function(node){pelbefenHideBoti(node);var parent=node.parentElement;"
                + "for(var depth=0;parent&&depth<4&&parent!==document.body&&parent!==document.documentElement;depth++,parent=parent.parentElement){"
                + "var signal=String(parent.id||'')+' '+String(parent.className||'');var fixed=false;"
                + "try{fixed=getComputedStyle(parent).position==='fixed';}catch(_){}"
                + "if(fixed||/(?:boti|botmaker)/i.test(signal)){foliarHideBoti(parent);break;}"
                + "}});}catch(_){}};foliarSweepBoti();"
                + "if(!window.__pelbefenBotiObserver&&document.documentElement){"
                + "window.__pelbefenBotiObserver=new MutationObserver(pelbefenSweepBoti);"
                + "window.__pelbefenBotiObserver.observe(document.documentElement,{childList:true,subtree:true});}"
                : "")
                + "if(window.__pelbefenLoginAssistApplied)return 'done';"
                + (mevLogin
                ? "var form=document.querySelector('form#frmLoguin');"
                + "if(!form)return 'missing';"
                + "var p=form.querySelector('input[type=password]');"
                + "var u=form.querySelector('input[name*=usuario i],input[id*=usuario i],input[name*=user i],input[id*=user i],input[type=text]');"
                + "if(!u||!p)return 'missing';"
                + "window.__pelbefenLoginAssistApplied=true;"
                + "try{if(document.body)document.body.removeAttribute('onload');"
                + "if(document.activeElement&&form.contains(document.activeElement))document.activeElement.blur();}catch(_){}"
                + "var css=document.getElementById('__pelbefenMevLoginCss');"
                + "if(!css){css=document.createElement('style');css.id='__pelbefenMevLoginCss';"
                + "css.textContent='#frmLoguin p{display:grid!important;grid-template-columns:minmax(0,1fr)!important;"
                + "align-items:center!important;justify-items:center!important;gap:10px!important;"
                + "max-width:700px!important;margin:8px auto!important;white-space:normal!important}"
                + "#frmLoguin input,#frmLoguin select,#frmLoguin button{font-size:28px!important;min-height:58px!important;"
                + "width:92%!important;max-width:640px!important;margin:4px auto!important;"
                + "box-sizing:border-box!important}';document.head.appendChild(css);}"
                + "form.scrollIntoView({block:'center',inline:'nearest'});return 'fields';" : "")
                + (!mevLogin
                ? "var p=document.querySelector('input[type=password]');"
                + "var u=document.querySelector('input[autocomplete=username],"
                + "input[name*=usuario i],input[id*=usuario i],"
                + "input[name*=user i],input[id*=user i],"
                + "input[type=email],input[type=text]');" : "")
                + "var target=u||p;"
                + "if(target){window.__pelbefenLoginAssistApplied=true;"
                + "(target.closest('form')||target).scrollIntoView({block:'center',inline:'center'});"
                + (mevLogin
                ? "return 'fields';"
                : "setTimeout(function(){if(document.activeElement&&/^(?:INPUT|SELECT|TEXTAREA)$/.test("
                + "document.activeElement.tagName))return;try{target.focus({preventScroll:true});}"
                + "catch(_){target.focus();}},80);return 'fields';") + "}"
                + "if(!window.__pelbefenLoginEntryOpened){var nodes=Array.from(document.querySelectorAll("
                + "'button,a,input[type=button],input[type=submit]'));"
                + "var entry=nodes.find(function(n){var t=String(n.innerText||n.value||n.title||'')"
                + ".replace(/\\s+/g,' ').trim().toUpperCase();"
                + "return /^(?:INGRESAR|INICIAR SESION|ACCEDER|ENTRAR|LOGIN)$/.test(t);});"
                + "if(entry){window.__pelbefenLoginAssistApplied=true;window.__pelbefenLoginEntryOpened=true;"
                + "entry.scrollIntoView({block:'center'});entry.click();return 'opened';}}"
                + "return 'missing';}catch(_){return 'error';}})()";
        // These snapshots let the delayed task detect a navigation or a login-state change.
        final String expectedUrl = current.toString();
        final long epoch = caseNavigationEpoch;
        final int generation = manualLoginGeneration;
        final boolean expectedAutoLogin = autoLoginMode;
        final boolean expectedBulkLogin = bulkPausedForLogin;
        final boolean expectedManualLogin = manualLoginPending || manualLoginStarted;
        final boolean expectedMovementLogin = movementLoginPending || movementAccessPending;
        // After a short delay, inject only if the page and the login state are unchanged.
        handler.postDelayed(() -> {
            // This runs 180 ms later on the main looper. Each login flag is checked in one
            // direction only: a flow active at scheduling must still be active, while a flow that
            // started since does not cancel the injection.
            if (webView == null || isFinishing() || isDestroyed()) return;
            Uri latest = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
            if (!expectedUrl.equals(latest.toString())
                    || epoch != caseNavigationEpoch
                    || (expectedAutoLogin && !autoLoginMode)
                    || (expectedBulkLogin && !bulkPausedForLogin)
                    || (expectedManualLogin
                    && (generation != manualLoginGeneration
                    || (!manualLoginPending && !manualLoginStarted)))
                    || (expectedMovementLogin
                    && !movementLoginPending && !movementAccessPending)) return;
            // With no login flow active, inject only if the page still looks like a login or an
            // EJE authentication is in progress.
            if (!expectedAutoLogin && !expectedBulkLogin
                    && !expectedManualLogin && !expectedMovementLogin
                    && !PortalPolicy.looksLikeLogin(latest, webView.getTitle())
                    && !(PortalPolicy.isAllowedEjeAuthenticationUri(latest)
                    && ejeAuthenticationInProgress())) return;
            webView.evaluateJavascript(assistScript, result -> { });
        }, 180L);
    }

    private void rememberCourtSession(String realm, String url) {
        CourtSessionManager.notePortal(getApplicationContext(),
                realm == null ? "" : realm, url == null ? "" : url);
    }

    private void createCourtAccountLogin(boolean manualIntent, boolean freshUserIntent) {
        if (courtCredentialRealm.isEmpty() || courtLoginIntentId.isEmpty()
                || !accountBindingStillCurrent()) return;
        if (!manualPreparationToken.isEmpty() && ManualScanPreflight.suppressesAutomaticLogin(
                manualPreparationToken, accountOwnerAtCreate, accountEpochAtCreate,
                courtCredentialRealm)) return;
        // Only one controller exists at a time, so the previous one is closed before being
        // replaced.
        if (courtAccountLogin != null) courtAccountLogin.close();
        CourtAutoLoginController created = new CourtAutoLoginController(
                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate,
                courtCredentialRealm, manualIntent, courtLoginIntentId);
        courtAccountLogin = created;
        // When the controller closes while the activity is not resumed, the pause or stop handling
        // is re-applied without it.
        created.afterClose(() -> {
            ManualScanPreflight.loginControllerClosed(
                    manualPreparationToken, accountOwnerAtCreate,
                    accountEpochAtCreate, created);
            if (!isFinishing() && !isDestroyed()
                    && !activityLifecycle.isResumed()) {
                activityLifecycle.onPauseOrStop(activityLifecycleEffects, false);
            }
        });
        created.bindAuthCapture(ejeAuthCapture);
        // This records the document the attempt began on. Rearming compares it with later finished
        // documents.
        courtLoginAttemptDocument = courtLoginDocument;
        // A controller the preparation refuses to bind is closed at once. Later callers check
        // isClosed.
        if (!manualPreparationToken.isEmpty()
                && !ManualScanPreflight.bindLoginController(
                manualPreparationToken, accountOwnerAtCreate,
                accountEpochAtCreate, created)) {
            created.close();
        }
        // Fresh user intent is granted only outside a manual preparation.
        if (manualPreparationToken.isEmpty() && freshUserIntent)
            created.allowFreshUserIntent();
        // A controller created while the activity is not resumed gets the same pause handling it
        // would have received in onPause.
        if (!activityLifecycle.isResumed() && !created.isClosed())
            activityLifecycle.onPauseOrStop(activityLifecycleEffects, true);
    }

    private void observeCourtLoginPage(WebView view, String url) {
        if (courtAccountLogin == null || courtAccountLogin.isClosed()
                || !accountBindingStillCurrent()) return;
        courtLoginAttemptDocument = courtLoginDocument;
        courtAccountLogin.onPageFinished(view, url);
    }

    private void rearmCourtLoginOnVerifiedForm(WebView view, String url, String realm, String state, long finishedDocument) {
        // MEV and EJE also require the logout observer to be installed before rearming.
        if (courtAccountLogin == null || !courtCredentialRealm.equals(realm)
                || scannerRunning || isFinishing() || isDestroyed()
                || webView != view || !url.equals(view.getUrl())
                || finishedDocument != courtLoginDocument
                || !CourtAccountsPolicy.trusted(realm, url)
                || (("mev".equals(realm) || "eje".equals(realm))
                && !courtLogoutObserver.isInstalled())
                || !CourtAutoLoginRearm.mayRearm(
                courtAccountLogin.isClosed(), courtAccountLogin.result(),
                state, courtLoginAttemptDocument, finishedDocument,
                accountBindingStillCurrent())) return;

        // The new controller is non-manual. Since the page has already loaded, it is given both
        // the start and the finish of the current URL.
        createCourtAccountLogin(false, false);
        if (courtAccountLogin != null && !courtAccountLogin.isClosed()) {
            courtAccountLogin.onPageStarted(url);
            observeCourtLoginPage(view, url);
        }
    }

    private void observeCourtAccountBoundary(WebView view, String url) {
        // A second inspection of the same document is skipped while one is in flight. A new
        // document may start its own inspection even though the older flag is still set.
        if (view == null || isFinishing() || isDestroyed() || !accountBindingStillCurrent()
                || (courtBoundaryInspection
                && courtBoundaryInspectionDocument == courtLoginDocument)) return;
        String realm = stringExtra("court_account_realm");
        if (realm.isEmpty()) realm = PortalPolicy.sourceForUri(Uri.parse(url == null ? "" : url));
        if (!CourtAccountsPolicy.trusted(realm, url)) return;
        final String finalRealm = realm;
        final long inspectedDocument = courtLoginDocument;
        final long inspectedNavigation = caseNavigationEpoch;
        // The serial is bumped before the script is injected, so a callback from any earlier
        // injection that is still pending becomes stale.
        final long boundaryInspectionSerial = ++courtBoundaryInspectionSerial;
        final CourtLogoutEvidence pendingRevocation = CourtLogoutEvidence.capture(
                getApplicationContext(), accountOwnerAtCreate,
                accountEpochAtCreate, finalRealm);
        courtBoundaryInspectionDocument = inspectedDocument;
        courtBoundaryInspection = true;
        lastCourtBoundaryInspectionAt = System.currentTimeMillis();
        String pageScript = CourtAutoLoginController.pageScript(finalRealm, url);
        // The PJN catalog proof is added only when the flow returns to court import.
        String script = returnsToCourtImport() && "pjn".equals(finalRealm)
                ? CourtImportLoginReturn.withPjnCatalogProof(
                pageScript, url) : pageScript;
        try {
            view.evaluateJavascript(script, jsonResult -> {
                // Only the newest inspection may act or clear the in-flight flag. A callback from
                // an older inspection returns here and leaves the flag to the newer one.
                if (boundaryInspectionSerial != courtBoundaryInspectionSerial) return;
                courtBoundaryInspection = false;
                if (!accountBindingStillCurrent() || webView != view
                        || isFinishing()
                        || isDestroyed()) return;
                if (inspectedDocument != courtLoginDocument
                        || inspectedNavigation != caseNavigationEpoch
                        || !url.equals(view.getUrl())) {
                    // The page changed during the inspection; inspect the current one.
                    handler.post(() -> {
                        if (webView == view) {
                            observeCourtAccountBoundary(view, view.getUrl());
                        }
                    });
                    return;
                }
                JSONObject result = CourtAutoLoginController.decode(jsonResult);
                String state = result.optString("state");
                if (courtManualBoundary.observe(finalRealm, state,
                        courtAccountLogin != null
                                && courtAccountLogin.hasUnacknowledgedSubmission(
                                finalRealm), true)) {
                    CourtAccountsStore.manualLoginCompleted(getApplicationContext(),
                            accountOwnerAtCreate, accountEpochAtCreate, finalRealm);
                }
                if ("authenticated".equals(state)) {
                    // A pending revocation is confirmed only by evidence newer than the document
                    // start, with a scope equal to the realm and provider evidence present.
                    if (pendingRevocation != null
                            && pendingRevocation.newerDocument(
                            getApplicationContext(), courtDocumentStartedAt)
                            && finalRealm.equals(result.optString("scope"))
                            && result.optBoolean("providerEvidence"))
                        pendingRevocation.confirm(getApplicationContext(), "authenticated");
                    courtLogoutObserver.arm(view, finalRealm, url, inspectedDocument,
                            courtDocumentOrder, result, ejeAuthCapture.logoutSession());
                    if (courtAccountLogin != null) {
                        courtAccountLogin.acknowledgeSubmission();
                    }
                    if ("pjn-main".equals(result.optString("scope")))
                        CourtSessionManager.notePjnMainEvidence(
                                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate);
                    returnToCourtImportAfterLogin(view, url, finalRealm, result,
                            inspectedDocument);
                } else if ("catalog-ready".equals(state)) {
                    returnToCourtImportAfterLogin(view, url, finalRealm, result,
                            inspectedDocument);
                }
                // Rearming is considered for every state, after the authenticated or catalog-ready
                // handling.
                rearmCourtLoginOnVerifiedForm(view, url, finalRealm, state,
                        inspectedDocument);
            });
        } catch (RuntimeException ignored) {
            // The flag is cleared only if this is still the newest inspection, so a stale failure
            // cannot unblock a newer one.
            if (boundaryInspectionSerial == courtBoundaryInspectionSerial)
                courtBoundaryInspection = false;
        }
    }

}
