/*
 * Exercises the public account screen and licence presentation through the PortalBrowser plugin.
 * openPublicPage opens that screen only for known pages and answers when the screen closes. The
 * sign-up page passes its new account back through web messages tied to a nonce. Licence denials
 * remembered for the bound owner make the portal's scan button lead to the plans page. The screen
 * is also built directly with Robolectric to check which links it keeps and which it hands to an
 * outside browser.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 23: public pages and licence presentation. */
@RunWith(AppHostRunner.class)
public class PublicPagesTest {
    /** The screen the app launched (waiting up to 5 s for it), or the main one when none came. */
    private static Activity launched(AppHost host) throws Exception {
        // Starts from the main activity so the loop can tell when launch yields a new one. 250
        // rounds of 20 ms give the 5 s bound.
        Activity screen = host.activity;
        for (int i = 0; i < 250 && screen == host.activity; i++) {
            host.waitFor(20);
            screen = host.launch();
        }
        return screen;
    }

    /** The openPublicPage call's answer, which comes when the page closes. */
    private static JSONObject answer(AppHost host, String callbackId) throws Exception {
        JSONObject answer = host.awaitAnswer(callbackId, 5_000, null);
        assertNotNull("openPublicPage answers when the page closes", answer);
        return answer;
    }

    @Test
    public void registerPageOpensTheSignUpScreenAndUnknownPagesAreRefused() throws Exception {
        AppHost host = AppHost.start();
        // An unknown page name fails straight away with a user-facing message and opens nothing.
        JSONObject refused = host.call("PortalBrowser", "openPublicPage", new JSONObject().put("page", "admin"));
        assertFalse(refused.getBoolean("success"));
        assertEquals("La pagina de PelbeFen no esta disponible.", refused.getJSONObject("error").getString("message"));

        String callbackId = host.post("PortalBrowser", "openPublicPage",
                new JSONObject().put("page", "register").put("deviceId", "device-1"));
        Activity screen = launched(host);
        assertEquals(PublicAccountActivity.class, screen.getClass());
        // The page name and device id reach the screen as intent extras.
        assertEquals("register", screen.getIntent().getStringExtra("pelbefen_public_page"));
        assertEquals("device-1", screen.getIntent().getStringExtra("pelbefen_public_device_id"));
        // The user closes it with Back: it reports no registration.
        host.back();
        assertTrue(screen.isFinishing());
        // After Back, launch returns the main activity again, so no other screen is pending.
        assertEquals("the screen's result went back", host.activity, host.launch());
        JSONObject answer = answer(host, callbackId);
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getBoolean("closed"));
        assertEquals("register", data.getString("page"));
        // A Back close carries no registration key, which is how a caller tells it apart from a
        // completed sign-up.
        assertFalse(data.has("registration"));
    }

    @Test
    public void theSignUpPageHandsTheNewAccountBackThroughItsMessages() throws Exception {
        AppHost host = AppHost.start();
        String callbackId = host.post("PortalBrowser", "openPublicPage",
                new JSONObject().put("page", "register").put("deviceId", "device-1"));
        Activity screen = launched(host);
        WebView page = (WebView) AppHost.findView(screen, v -> v instanceof WebView);
        AppHost.load(page, page.getUrl());
        // The page asks for the device's context, then reports the account it created with that nonce.
        JSONObject context = new JSONObject(DeviceWebMessages.post(page, "PelbefenRegistration", "{\"type\":\"registration-ready\"}").get(0));
        assertEquals("device-1", context.getString("deviceId"));
        DeviceWebMessages.post(page, "PelbefenRegistration", new JSONObject().put("type", "registration-complete")
                .put("nonce", context.getString("nonce")).put("userId", "user-1").put("token", "registration-token-0001").toString());
        // A valid completion finishes the screen by itself, without Back.
        assertTrue(screen.isFinishing());
        assertEquals(host.activity, host.launch());
        JSONObject answer = answer(host, callbackId);
        JSONObject registration = answer.getJSONObject("data").getJSONObject("registration");
        assertEquals("registration-token-0001", registration.getString("token"));
        assertEquals("user-1", registration.getString("userId"));
    }

    @Test
    public void licenceDenialsAreKeptForTheBoundAccountAndLeadToThePlansPage() throws Exception {
        AppHost host = AppHost.start();
        // Stores a token and an owner, then binds owner-a to get the epoch that denials are
        // checked against.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "session-token-a"));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-a"));
        long epoch = host.call("PortalBrowser", "bindOwner", new JSONObject().put("ownerBinding", "owner-a"))
                .getJSONObject("data").getLong("accountEpoch");
        JSONObject denials = new JSONObject().put("scan", new JSONObject().put("action", "scan").put("reason", "feature_not_in_plan"));
        long now = System.currentTimeMillis();
        // Denials are kept only when owner, epoch and freshness all match. A different owner, a
        // later epoch, or a check six minutes old is each refused, while the current check is
        // remembered.
        assertFalse(remembered(host, "owner-b", epoch, now, denials));
        assertFalse(remembered(host, "owner-a", epoch + 1, now, denials));
        assertFalse(remembered(host, "owner-a", epoch, now - 6 * 60_000L, denials));
        assertTrue(remembered(host, "owner-a", epoch, now, denials));

        // The portal's scan button now explains the plan and offers the plans page.
        String url = "https://scw.pjn.gov.ar/scw/expediente.seam?cid=1";
        host.call("PortalBrowser", "open", new JSONObject().put("url", url));
        Activity portal = host.launch();
        WebView web = (WebView) AppHost.findView(portal, v -> v instanceof WebView && url.equals(((WebView) v).getUrl()));
        AppHost.load(web, url);
        // The scanner reports an eligible case page, so the button is shown and only the
        // remembered denial blocks it.
        answerScan(host, web, new JSONObject().put("ok", true).put("isCase", true).put("panelEligible", true)
                .put("source", "pjn").put("caseNumber", "CAF 1234/2020"));
        Button scan = (Button) AppHost.findView(portal, v -> v instanceof Button
                && "Escanear y guardar".contentEquals(((Button) v).getText()));
        // The blocked state shows in the content description, while the label keeps its normal
        // text.
        assertTrue(String.valueOf(scan.getContentDescription()).contains("Bloqueado por tu plan"));
        scan.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Función no incluida en tu plan", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button opens the public screen on its plans page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        Activity screen = host.launch();
        Intent plans = screen.getIntent();
        assertEquals(PublicAccountActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("plans", plans.getStringExtra("pelbefen_public_page"));
        WebView page = (WebView) AppHost.findView(screen, v -> v instanceof WebView);
        assertEquals("https://signup.example/plans", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void signUpScreenKeepsItsSiteAndHandsOtherLinksToTheBrowser() throws Exception {
        AppHost host = AppHost.start();
        PublicAccountActivity screen = Robolectric.buildActivity(PublicAccountActivity.class,
                new Intent(host.context(), PublicAccountActivity.class).putExtra("pelbefen_public_page", "plans")).setup().get();
        WebView page = (WebView) AppHost.findView(screen, v -> v instanceof WebView);
        // Another path on the screen's own site stays in the WebView: false lets the load go on.
        assertFalse(navigate(page, "https://signup.example/checkout?plan=pro"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A different host, a different port, and plain http each count as another site. Each is
        // handed to an ACTION_VIEW intent carrying the same URL.
        for (String link : new String[]{"https://pay.example/checkout", "https://signup.example:8443/", "http://signup.example/"}) {
            assertTrue(link, navigate(page, link));
            Intent browser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link, browser.getDataString());
        }
        // An intent: link is blocked but starts nothing.
        assertTrue(navigate(page, "intent://pay#Intent;scheme=https;end"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A page name outside the known set makes the screen finish as soon as it is set up.
        assertTrue("an unknown page closes the screen", Robolectric.buildActivity(PublicAccountActivity.class,
                new Intent(host.context(), PublicAccountActivity.class).putExtra("pelbefen_public_page", "settings"))
                .setup().get().isFinishing());
    }

    /** A main-frame navigation as the WebView reports it; true when the screen keeps it out. */
    private static boolean navigate(WebView web, String url) {
        // A gesture-backed main-frame GET, as a tapped link produces.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private static boolean remembered(AppHost host, String owner, long epoch, long checkedAt, JSONObject denials)
            throws Exception {
        // remembered reports whether the app stored these denials for later presentation.
        return host.call("PortalBrowser", "configureLicensePresentation", new JSONObject().put("ownerBinding", owner)
                .put("accountEpoch", epoch).put("checkedAt", checkedAt).put("denials", denials))
                .getJSONObject("data").getBoolean("remembered");
    }

    /** The portal page's scanner answering the app's next scan invocation, then its first poll. */
    private static void answerScan(AppHost host, WebView web, JSONObject value) throws Exception {
        // The helper returns false when no scan invocation came within 5 s. The extra 200 ms lets
        // the first poll apply the answer.
        assertTrue("no scan invocation", host.answerScan(web, value, 5_000));
        host.waitFor(200);
    }
}
