/*
 * Shows one sign-up site page, chosen through PublicAccountPolicy, in a WebView. HTTPS navigation
 * on the handoff origin stays in the view, and other web links go to a browser. For the register
 * page it adds a web message listener, limited to that origin, before loading the page. Each page
 * message goes to PublicRegistrationHandoff, its reply is posted back, and a result carrying a
 * token ends the activity with RESULT_OK. The result starts as RESULT_CANCELED, so every early
 * finish or back press reports cancellation, and onDestroy closes the handoff and removes the
 * listener before destroying the view.
 */
package ar.com.pelbefen.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.UUID;

/**
 * Shows one public page of the sign-up site (extra pelbefen_public_page). For "register" the page
 * hands the new account back through PublicRegistrationHandoff, and the activity returns it with
 * RESULT_OK.
 */
public final class PublicAccountActivity extends AppCompatActivity {
    static final String EXTRA_PAGE = "pelbefen_public_page";
    static final String EXTRA_DEVICE_ID = "pelbefen_public_device_id";
    private static final String LISTENER = "PelbefenRegistration";

    private WebView web;
    private PublicRegistrationHandoff handoff;
    private boolean listening;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Set first so that each finish() path below, including an unknown page or a failed
        // listener setup, reports cancellation unless registered() later replaces the result.
        setResult(RESULT_CANCELED);
        String page = getIntent().getStringExtra(EXTRA_PAGE);
        String url = PublicAccountPolicy.initialUrl(page);
        // initialUrl gives "" for anything other than "register" or "plans", a null extra
        // included, so the activity closes before any WebView is created.
        if (url.isEmpty()) {
            finish();
            return;
        }
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation inside this view; leaveSite decides for
                // each URL.
                return leaveSite(request.getUrl());
            }
        });
        // The listener is added here, before loadUrl at the end of onCreate, and if it cannot be
        // set up the activity closes instead of showing a page that could not hand the account
        // back.
        if ("register".equals(page) && !listenForRegistration()) {
            Toast.makeText(this, "No pude preparar el registro en este dispositivo.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(web);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when no
                // history is left.
                if (web.canGoBack()) web.goBack();
                else finish();
            }
        });
        web.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The handoff is closed and the listener removed before the WebView is destroyed; a
        // failure while removing the listener is ignored so teardown still completes.
        if (handoff != null) handoff.close();
        if (web != null) {
            if (listening) {
                try {
                    WebViewCompat.removeWebMessageListener(web, LISTENER);
                } catch (RuntimeException ignored) {
                }
            }
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * The sign-up site stays in this view over HTTPS; other web links open in the browser and
     * anything else is refused.
     */
    private boolean leaveSite(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if ("https".equalsIgnoreCase(scheme)
                && PublicRegistrationHandoff.ORIGIN.equalsIgnoreCase("https://" + uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null) {
            return false;
        }
        // Other http or https links go to a browsable activity, and if starting it throws, the
        // link does nothing. Non-web schemes are never launched, and every case here returns true
        // so the view itself never loads them.
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (RuntimeException ignored) {
            }
        }
        return true;
    }

    /** False when the device id is missing or the WebView cannot pass messages from the page. */
    private boolean listenForRegistration() {
        try {
            // Each activity instance gets a new random UUID and a client label of "mobile-" plus
            // the versionName; getPackageInfo or the constructor can throw, which the catch below
            // turns into false.
            handoff = new PublicRegistrationHandoff(
                    UUID.randomUUID().toString(),
                    getIntent().getStringExtra(EXTRA_DEVICE_ID),
                    "mobile-" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
            WebViewCompat.addWebMessageListener(web, LISTENER,
                    Collections.singleton(PublicRegistrationHandoff.ORIGIN),
                    (view, message, sourceOrigin, mainFrame, reply) -> {
                        PublicRegistrationHandoff current = handoff;
                        // Messages that arrive while finishing, or that come from any view other
                        // than this one, are dropped without a reply.
                        if (current == null || view != web || isFinishing()) return;
                        PublicRegistrationHandoff.Result result = current.handle(
                                message == null ? null : message.getData(),
                                sourceOrigin == null ? "" : sourceOrigin.toString(),
                                mainFrame,
                                web.getUrl());
                        // A null result gets no reply; otherwise the reply is posted first, and
                        // only a result carrying a token ends the activity.
                        if (result == null) return;
                        reply.postMessage(result.reply);
                        if (result.token != null) registered(result);
                    });
            // Recorded so onDestroy removes the listener only when it was actually added.
            listening = true;
            return true;
        } catch (Exception unavailable) {
            return false;
        }
    }

    private void registered(PublicRegistrationHandoff.Result result) {
        // The extras carry the token, user id and trial notice from the handoff result, tagged
        // with the register page.
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_PAGE, "register")
                .putExtra("pelbefen_registration_token", result.token)
                .putExtra("pelbefen_registration_user", result.userId)
                .putExtra("pelbefen_registration_trial_notice", result.trialNotice));
        finish();
    }
}
