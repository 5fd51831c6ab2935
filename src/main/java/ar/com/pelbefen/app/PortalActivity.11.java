package ar.com.pelbefen.app;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity {
    /**
     * Bound to the main looper so that delayed steps touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PortalScanner scanner;
    private MovementPanelView movementPanel;
    private MovementBottomSheetController movementSheetController;
    private WebView webView;
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private String sessionId = "";
    private String expectedCaseId = "";
    private String expectedCaseNumber = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    private long caseNavigationEpoch;
    private long confirmedCaseNavigationEpoch = -1L;
    private final PjnStableNavigationTracker stablePjnNavigation = new PjnStableNavigationTracker();

    private Button scanButton;
    private JSONObject detectedPage;
    private JSONObject referenceRecord;
    private boolean caseExistsInLibrary;
    private LinearLayout casePanel;
    private TextView caseTitleView;
    private TextView caseStatusView;
    private ProgressBar bulkProgress;
    private boolean scannerRunning;
    private boolean bulkFinished;
    private boolean bulkPausedForLogin;
    private JSONObject bulkJob;
    private JSONObject currentBulkCase;
    private int bulkSucceeded;
    private int bulkFailed;
    private String bulkJobId = "";

    /**
     * Ignored while a scan is running, after the batch has finished, or when there is no current
     * case. The callback clears scannerRunning before any branch.
     */
    private void scanBulkCurrentPage() {
        if (scannerRunning || bulkFinished || currentBulkCase == null) {
            return;
        }
        scannerRunning = true;
        emitProgress("scanning", "Leyendo movimientos", bulkJob.optInt("index", 0), bulkJob.optJSONArray("cases").length(), null);
        scanner.scan(webView, "update", scannerOptions(), (result, error) -> {
            scannerRunning = false;
            // Cancellation is checked before anything else, so a canceled job never saves this
            // scan or advances; it closes as canceled.
            if (ScanResultStore.isCanceled(this, bulkJobId)) {
                finishBulk(false, "Actualizacion detenida.");
                return;
            }
            if (error != null) {
                advanceBulk(null, error);
                return;
            }
            // Login is tested before looksLikeCase because a login result also fails
            // looksLikeCase; checking it first pauses the batch instead of counting the case as
            // failed.
            if (isLoginRequired(result)) {
                pauseBulkForLogin(result.optString("message", "La sesion judicial vencio."), true);
                return;
            }
            if (!looksLikeCase(result)) {
                advanceBulk(result, result.optString("error", "La pagina no parece mostrar el expediente esperado."));
                return;
            }
            // A page showing a different case counts as a failed item and the batch moves on;
            // nothing from it is saved as a success.
            if (!bulkIdentityMatches(result)) {
                advanceBulk(result, "El portal mostro otro expediente. PelbeFen detuvo esta captura para no mezclar movimientos.");
                return;
            }
            saveAndEmitResult(bulkJobId, currentBulkCase.optString("id"), result, true);
        });
    }

    private void saveAndEmitResult(String jobId, String caseId, JSONObject result, boolean inBulk) {
        Uri scanUri = Uri.parse(webView.getUrl());
        String source = PortalPolicy.sourceForUri(scanUri);
        try {
            // Round-tripping through toString gives an independent copy, so attestation and the
            // stamped fields never change the caller's result.
            JSONObject copy = result == null ? new JSONObject() : new JSONObject(result.toString());
            if (!inBulk && referenceRecord != null) {
                copy = PortalImportPjnReference.attest(referenceRecord, copy);
            }
            // Only manual scans carry session, navigation epoch and page URL. Bulk results rely on
            // the job and case ids instead.
            if (!inBulk) {
                copy.put("_portalSessionId", sessionId);
                copy.put("_navigationEpoch", caseNavigationEpoch);
                copy.put("_pageUrl", webView != null && webView.getUrl() != null ? webView.getUrl() : "");
            }
            String resultRef = ScanResultStore.saveResult(this, jobId, caseId, source, copy);
            JSONObject event = baseEvent();
            event.put("jobId", jobId);
            event.put("resultRef", resultRef);
            event.put("caseId", caseId);
            event.put("source", source);
            if (!inBulk) {
                event.put("navigationEpoch", caseNavigationEpoch);
            }
            // The count is taken from the unmodified result, not the attested copy.
            event.put("movementCount", movementArray(result).length());
            emit(4, event);
            if (inBulk) {
                advanceBulk(result, null);
            } else {
                caseStatusView.setText("Expediente escaneado. Sincronizando con tu biblioteca...");
            }
        } catch (Exception error) {
            // In a batch a save error becomes a failed item and the batch continues. A manual scan
            // shows the message in the panel.
            if (inBulk) {
                advanceBulk(result, error.getMessage());
            } else {
                caseStatusView.setText(error.getMessage() == null ? "No pude guardar el resultado." : error.getMessage());
            }
        }
    }

    /**
     * Records the outcome of the case at "index", then moves on by one. For example, with index 2
     * of 5 cases, the job stores index 3, the bar shows 3 and progress reports 3/5. The job is
     * persisted before the next case is scheduled. Any exception ends the whole batch as canceled.
     */
    private void advanceBulk(JSONObject result, String error) {
        try {
            int index = bulkJob.optInt("index", 0);
            int total = bulkJob.optJSONArray("cases").length();
            if (error == null) {
                bulkSucceeded += 1;
            } else {
                bulkFailed += 1;
                JSONObject failure = result == null ? new JSONObject() : new JSONObject(result.toString());
                failure.put("ok", false);
                failure.put("error", error);
                saveBulkFailure(failure, currentBulkCase == null ? "" : currentBulkCase.optString("id"));
            }
            bulkJob.put("succeeded", bulkSucceeded);
            bulkJob.put("failed", bulkFailed);
            bulkJob.put("index", index + 1);
            ScanResultStore.updateJob(this, bulkJob);
            bulkProgress.setProgress(index + 1);
            emitProgress(error == null ? "case-done" : "failed-item", error == null ? "Expediente actualizado" : error, index + 1, total, error);
            // The 550 ms pause runs on the main-thread handler, so the next case loads after this
            // progress event has gone out.
            handler.postDelayed(this::loadBulkCase, 550);
        } catch (Exception error2) {
            finishBulk(false, error2.getMessage() == null ? "No pude continuar la actualizacion." : error2.getMessage());
        }
    }

    /**
     * Errors here are ignored so that failing to record a failure cannot stop the batch. The event
     * is flagged failed so listeners can tell it from a result.
     */
    private void saveBulkFailure(JSONObject failure, String caseId) {
        try {
            String source = currentBulkCase == null ? "" : currentBulkCase.optString("source");
            String resultRef = ScanResultStore.saveResult(this, bulkJobId, caseId, source, failure);
            JSONObject event = baseEvent();
            event.put("jobId", bulkJobId);
            event.put("resultRef", resultRef);
            event.put("caseId", caseId);
            event.put("source", source);
            event.put("failed", true);
            emit(4, event);
        } catch (Exception ignored) {
        }
    }

    /**
     * The source prefers the current bulk case's stored source, then falls back to the case URL.
     * Without a bulk case it uses the page URL.
     */
    private void pauseBulkForLogin(String message, boolean reloadLogin) {
        bulkPausedForLogin = true;
        showLoginSurface(message + " PelbeFen continuara automaticamente al detectarla.");
        String source = currentBulkCase == null ? PortalPolicy.sourceForUri(Uri.parse(webView.getUrl())) : currentBulkCase.optString("source");
        if (source.isEmpty()) {
            source = PortalPolicy.sourceForUri(Uri.parse(currentBulkCase == null ? "" : currentBulkCase.optString("url")));
        }
        emitLoginState(source, "login-required", webView.getUrl());
        emitProgress("login-required", message, bulkJob.optInt("index", 0), bulkJob.optJSONArray("cases").length(), message);
        // The login page is only loaded when the current page does not already look like a login.
        // This avoids reloading a login form the user is filling in. An empty login URL means no
        // navigation.
        if (reloadLogin && !PortalPolicy.looksLikeLogin(Uri.parse(webView.getUrl()), webView.getTitle())) {
            String loginUrl = PortalPolicy.loginUrl(source);
            if (!loginUrl.isEmpty()) {
                handler.postDelayed(() -> {
                    configurePortalViewport(Uri.parse(loginUrl));
                    webView.loadUrl(loginUrl);
                }, 350);
            }
        }
    }

    /**
     * Disables scanning while the case page reloads after login.
     */
    private void retryBulkAfterLogin() {
        if (currentBulkCase == null) return;
        scanButton.setEnabled(false);
        caseStatusView.setText("Verificando sesion y volviendo al expediente...");
        webView.loadUrl(currentBulkCase.optString("url"));
    }

    /**
     * This only runs once, guarded by bulkFinished, so later callbacks or a second cancel cannot
     * emit a second finish event. Store and event errors are swallowed, so the activity always
     * closes.
     */
    private void finishBulk(boolean completed, String message) {
        if (bulkFinished) return;
        bulkFinished = true;
        scanner.cancel();
        scannerRunning = false;
        hideBulkSurface();
        try {
            if (bulkJob != null) {
                bulkJob.put("status", completed ? "completed" : "canceled");
                bulkJob.put("canceled", !completed);
                ScanResultStore.updateJob(this, bulkJob);
                int total = bulkJob.optJSONArray("cases") == null ? 0 : bulkJob.optJSONArray("cases").length();
                // The max is at least 1, so an empty case list still gives the bar a valid range.
                bulkProgress.setMax(Math.max(1, total));
                bulkProgress.setProgress(completed ? total : bulkJob.optInt("index", 0));
            }
        } catch (Exception ignored) {
        }
        JSONObject event = baseEvent();
        try {
            event.put("jobId", bulkJobId);
            event.put("completed", completed);
            event.put("canceled", !completed);
            event.put("message", message);
            int total = bulkJob == null ? 0 : bulkJob.optJSONArray("cases") == null ? 0 : bulkJob.optJSONArray("cases").length();
            // The processed count is clamped to total. For example, an index of 6 with 5 cases
            // reports 5. A completed job always reports total.
            int processed = bulkJob == null ? 0 : Math.min(total, bulkJob.optInt("index", 0));
            event.put("total", total);
            event.put("processed", completed ? total : processed);
            event.put("succeeded", bulkSucceeded);
            event.put("failed", bulkFailed);
        } catch (Exception ignored) {
        }
        emit(5, event);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * With no job, or one already finished, this just closes. A failed cancelJob is ignored so the
     * user's cancel always ends the batch.
     */
    private void cancelBulkFromUi() {
        if (bulkJobId.isEmpty() || bulkFinished) {
            finish();
            return;
        }
        try {
            ScanResultStore.cancelJob(this, bulkJobId);
        } catch (Exception ignored) {
        }
        finishBulk(false, "Actualizacion detenida por el usuario.");
    }

    private void showDetectedCase(JSONObject result, boolean autoScanned) {
        if (!looksLikeCase(result)) {
            hideUnverifiedCasePanel();
            return;
        }
        String title = first(caseObject(result), result, "title", "caseTitle", "caratula", "number", "caseNumber");
        casePanel.setVisibility(View.VISIBLE);
        caseTitleView.setText(title.isEmpty() ? "Expediente detectado" : title);
        // For a manual detection, a restored saved PJN movement context takes over the panel and
        // nothing below runs.
        if (!autoScanned && restoreSavedPjnMovementContext()) {
            return;
        }
        JSONArray movements = movementArray(result);
        // Plural forms follow the count. For example, 1 gives "1 movimiento detectado." and 3
        // gives "3 movimientos detectados."
        caseStatusView.setText(
            autoScanned
                ? movements.length() + " movimiento" + (movements.length() == 1 ? "" : "s") + " detectado" + (movements.length() == 1 ? "" : "s") + "."
                : caseExistsInLibrary
                    ? "Expediente detectado. Podes guardarlo o actualizar sus movimientos."
                    : getString(R.string.portal_unsaved_case_help)
        );
        scanButton.setText(caseExistsInLibrary ? "Actualizar expediente" : "Escanear y guardar");
        scanButton.setVisibility(View.VISIBLE);
        scanButton.setEnabled(!scannerRunning);
        updateLicensePresentation();
        if (!autoScanned && !caseExistsInLibrary) {
            bindEphemeralCase(result, false);
        } else {
            renderMovementPreview(movements);
        }
        setPanelExpanded(!caseExistsInLibrary);
    }

    /**
     * The panel is only re-rendered when scanReady or requiredSection changes. A missing scanReady
     * counts as ready.
     */
    private void refreshDetectedScanReadiness(JSONObject result) {
        if (detectedPage == null || result == null) return;
        boolean beforeReady = detectedPage.optBoolean("scanReady", true);
        boolean nowReady = result.optBoolean("scanReady", true);
        String beforeSection = detectedPage.optString("requiredSection", "");
        String nowSection = result.optString("requiredSection", "");
        if (beforeReady == nowReady && beforeSection.equals(nowSection)) return;
        try {
            detectedPage.put("scanReady", nowReady);
            detectedPage.put("actuacionesActive", result.optBoolean("actuacionesActive", nowReady));
            detectedPage.put("requiredSection", nowSection);
        } catch (Exception ignored) {
        }
        showDetectedCase(detectedPage, false);
        emitPageState(detectedPage, "ready");
    }

    private void showLoginPanel(String message) {
        hideUnverifiedCasePanel();
        focusLoginFields();
    }

    private void hideUnverifiedCasePanel() {
        if (movementSheetController != null) movementSheetController.setState(0, false);
        if (casePanel != null) casePanel.setVisibility(View.GONE);
    }

    /**
     * During a batch the panel stays visible and only shows the message.
     */
    private void hideCasePanelUnlessBulk(String message) {
        if (bulkJobId.isEmpty()) {
            setPanelState(0);
            casePanel.setVisibility(View.GONE);
        } else {
            caseStatusView.setText(message);
        }
    }

    /**
     * The source comes from the expected source, or from the page URL when none was given.
     */
    private void renderMovementPreview(JSONArray movements) {
        String source = expectedSource;
        if (source.isEmpty() && webView != null) {
            source = PortalPolicy.sourceForUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()));
        }
        movementPanel.setMovements(movements, source);
    }

    /**
     * Besides the scanner's confirmation, this also depends on whether caseNavigationEpoch matches
     * the last confirmed epoch.
     */
    private boolean looksLikeCase(JSONObject result) {
        boolean scannerConfirmsCase = scannerConfirmsCurrentCase(result);
        return PortalCaseRules.shouldShowMovementPanel(scannerConfirmsCase, scannerConfirmsCase, resultSignalsLogin(result),
                PortalCaseRules.contextRevisionMatches(caseNavigationEpoch, confirmedCaseNavigationEpoch));
    }

    /**
     * All of these must hold: no login signal, isCase or caseDetected, panelEligible, and a
     * current URL that is a direct case URI for the source. The source comes from the result, or
     * from the URL when the result has none.
     */
    private boolean scannerConfirmsCurrentCase(JSONObject result) {
        if (result == null || resultSignalsLogin(result)) return false;
        if (!result.optBoolean("isCase", false) && !result.optBoolean("caseDetected", false)) return false;
        if (!result.optBoolean("panelEligible", false)) return false;
        Uri current = Uri.parse(webView == null || webView.getUrl() == null ? "" : webView.getUrl());
        String source = result.optString("source", PortalPolicy.sourceForUri(current));
        return PortalPolicy.isDirectCaseUri(current, source);
    }

    private boolean isLoginRequired(JSONObject result) {
        if (result == null) return false;
        return resultSignalsLogin(result);
    }

    private boolean resultSignalsLogin(JSONObject result) {
        Uri current = Uri.parse(webView == null || webView.getUrl() == null ? "" : webView.getUrl());
        String source = PortalPolicy.sourceForUri(current);
        return PortalAccessResultPolicy.login(result, source);
    }

    /**
     * Returns the first nested object found, in key order. It is never null, so callers can read
     * from it directly.
     */
    private JSONObject caseObject(JSONObject result) {
        if (result == null) return new JSONObject();
        for (String key : new String[]{"case", "caseRecord", "record"}) {
            JSONObject nested = result.optJSONObject(key);
            if (nested != null) return nested;
        }
        return new JSONObject();
    }

    /**
     * Top-level movements win over nested ones. It is never null; the result is empty when neither
     * exists.
     */
    private JSONArray movementArray(JSONObject result) {
        if (result == null) return new JSONArray();
        JSONArray root = result.optJSONArray("movements");
        if (root != null) return root;
        JSONArray nested = caseObject(result).optJSONArray("movements");
        return nested == null ? new JSONArray() : nested;
    }

    private String inferredCaseId(JSONObject result) {
        if (!expectedCaseId.isEmpty()) return expectedCaseId;
        return "";
    }

    /**
     * Without a current bulk case there is nothing to compare, so it matches. Sources are
     * lowercased before comparing.
     */
    private boolean bulkIdentityMatches(JSONObject result) {
        if (currentBulkCase == null) return true;
        String expectedSource = currentBulkCase.optString("source").toLowerCase(Locale.ROOT);
        return PortalCaseRules.scanIdentityMatches(
            expectedSource,
            PortalPolicy.sourceForUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl())),
            result == null ? "" : result.optString("source").toLowerCase(Locale.ROOT),
            PortalPolicy.directCaseIdentity(Uri.parse(currentBulkCase.optString("url", "")), expectedSource),
            PortalPolicy.directCaseIdentity(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()), expectedSource),
            currentBulkCase.optString("caseNumber", ""),
            first(caseObject(result), result, "caseNumber", "number", "identity", "caseIdentity")
        );
    }

    /**
     * When the page URL yields no identity, the identity is taken from the result's own url. With
     * a reference record, only an exact PJN reference match on a PJN page and result counts.
     */
    private boolean manualIdentityMatches(JSONObject result) {
        String pageSource = PortalPolicy.sourceForUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()));
        String resultSource = result == null ? "" : result.optString("source").toLowerCase(Locale.ROOT);
        String expectedIdentity = PortalPolicy.directCaseIdentity(Uri.parse(expectedCaseUrl), expectedSource);
        String pageIdentity = PortalPolicy.directCaseIdentity(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()), expectedSource);
        if (pageIdentity.isEmpty() && result != null) {
            pageIdentity = PortalPolicy.directCaseIdentity(Uri.parse(result.optString("url", "")), expectedSource);
        }
        String resultIdentity = first(caseObject(result), result, "caseNumber", "number", "identity", "caseIdentity");
        if (referenceRecord != null) {
            return "pjn".equals(pageSource)
                && "pjn".equals(resultSource)
                && PortalImportPjnReference.exact(
                    PortalImportPjnReference.from(referenceRecord),
                    PortalImportPjnReference.parse(resultIdentity)
                );
        }
        return PortalCaseRules.manualIdentityMatches(supportedSource(expectedSource), supportedSource(pageSource), supportedSource(resultSource), expectedIdentity, pageIdentity, expectedCaseNumber, resultIdentity);
    }

    /**
     * Accents are split off and dropped, then everything but a-z and 0-9 is removed. For example,
     * "CAF-1234/2020" becomes "caf12342020".
     */
    private String normalizedIdentity(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]", "");
    }

    /**
     * A leading y-m-d or d/m/y date is rewritten as dd/mm/yy, for example "2024-3-5" becomes
     * "05/03/24". The year keeps its last two digits. Text after the date is dropped, an unmatched
     * date is kept as trimmed, and the time is appended only when non-empty.
     */
    private String shortDateTime(String date, String time) {
        String cleanDate = date == null ? "" : date.trim();
        Matcher iso = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(cleanDate);
        Matcher latin = Pattern.compile("^(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{2}|\\d{4})").matcher(cleanDate);
        if (iso.find()) {
            cleanDate = String.format(Locale.ROOT, "%02d/%02d/%02d",
                Integer.parseInt(iso.group(3)), Integer.parseInt(iso.group(2)), Integer.parseInt(iso.group(1)) % 100);
        } else if (latin.find()) {
            cleanDate = String.format(Locale.ROOT, "%02d/%02d/%02d",
                Integer.parseInt(latin.group(1)), Integer.parseInt(latin.group(2)), Integer.parseInt(latin.group(3)) % 100);
        }
        String cleanTime = time == null ? "" : time.trim();
        return cleanTime.isEmpty() ? cleanDate : cleanDate + " " + cleanTime;
    }

    /**
     * Key order comes first: each key is tried in the first object, then the second, before moving
     * to the next key. Blank values are skipped.
     */
    private String first(JSONObject first, JSONObject second, String... keys) {
        for (String key : keys) {
            String a = first == null ? "" : first.optString(key, "").trim();
            if (!a.isEmpty()) return a;
            String b = second == null ? "" : second.optString(key, "").trim();
            if (!b.isEmpty()) return b;
        }
        return "";
    }

    private void emitPageState(JSONObject result, String webState) {
        JSONObject event = baseEvent();
        try {
            Uri uri = Uri.parse(webView != null && webView.getUrl() != null ? webView.getUrl() : "");
            event.put("url", uri.toString());
            event.put("title", webView == null ? "" : webView.getTitle());
            event.put("source", PortalPolicy.sourceForUri(uri));
            event.put("trusted", PortalPolicy.isTrustedCourtUri(uri));
            event.put("state", webState);
            event.put("navigationEpoch", caseNavigationEpoch);
            event.put("ownerBinding", accountOwnerAtCreate);
            event.put("accountEpoch", accountEpochAtCreate);
            event.put("isLogin", PortalPolicy.looksLikeLogin(uri, webView == null ? "" : webView.getTitle()));
            event.put("isCase", looksLikeCase(result));
            event.put("isCasePage", looksLikeCase(result));
            // Scanning also requires a trusted court URI, not just a detected case.
            event.put("canScan", PortalPolicy.isTrustedCourtUri(uri) && looksLikeCase(result));
            if (result != null && looksLikeCase(result)) {
                event.put("caseId", inferredCaseId(result));
                JSONObject record = caseObject(result);
                String caseTitle = first(record, result, "title", "caseTitle", "caratula", "number", "caseNumber");
                event.put("caseTitle", caseTitle);
                event.put("title", caseTitle);
                event.put("caseNumber", first(caseObject(result), result, "caseNumber", "number", "identity", "caseIdentity"));
                event.put("movementCount", movementArray(result).length());
                String stableUrl = first(caseObject(result), result, "stableUrl", "permanentUrl", "url");
                // stableUrl is only sent when it resolves to a direct case identity for the
                // result's source.
                if (!PortalPolicy.directCaseIdentity(Uri.parse(stableUrl), result.optString("source")).isEmpty()) event.put("stableUrl", stableUrl);
                // The current URL wins over the tracked observation when it is itself a stable PJN
                // case URI. It is only reported while the account binding is current and its
                // identity equals the stable URL's identity.
                String observedPermanent = stablePjnNavigation.observedForDocument(caseNavigationEpoch, System.currentTimeMillis());
                if (PortalPolicy.isStablePjnCaseUri(uri)) observedPermanent = uri.toString();
                if (accountBindingStillCurrent()
                        && !observedPermanent.isEmpty()
                        && PortalPolicy.directCaseIdentity(Uri.parse(observedPermanent), "pjn")
                            .equals(PortalPolicy.directCaseIdentity(Uri.parse(stableUrl), "pjn"))) {
                    event.put("pjnObservedPermanentUrl", observedPermanent);
                }
            }
        } catch (Exception ignored) {
        }
        emit(1, event);
    }

}
