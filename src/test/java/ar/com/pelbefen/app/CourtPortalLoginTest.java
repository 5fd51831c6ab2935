/*
 * Drives the CourtAccounts plugin's authenticate and openPortal calls through the AppHost bridge,
 * then plays the portal's part by loading URLs into PortalActivity's WebView and answering the
 * scripts the app evaluates there. Every test but the last runs signInWithAccount first: it stores
 * the auth token and owner, binds the portal browser to that owner, reads the account epoch and
 * saves a PJN account. options copies that owner and epoch into each later request, so it is only
 * usable after sign-in. advance lets queued bridge work and delayed looper tasks run between page
 * answers. The waiting-login tests post the call, wait for the portal to open, and read their
 * answer once it finishes.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 4: CourtAccounts.authenticate/openPortal through PortalActivity and its login controller. */
@RunWith(AppHostRunner.class)
public class CourtPortalLoginTest {
    /**
     * Set by signInWithAccount; the user-agent test starts a local host of its own instead.
     */
    private AppHost host;
    /**
     * Account epoch read from CourtAccounts.list before the account is saved; openPortal with
     * epoch + 1 is refused in the recovery test.
     */
    private long epoch;

    private void signInWithAccount() throws Exception {
        host = AppHost.start();
        // The owner stored here, the one bound on the next line and the ownerKey that options
        // sends are the same string.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "token-1"));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "t1-login-owner"));
        host.call("PortalBrowser", "bindOwner", new JSONObject().put("ownerBinding", "t1-login-owner"));
        // Read before save, because save itself goes through options and needs the epoch.
        epoch = host.call("CourtAccounts", "list", null).getJSONObject("data").getLong("accountEpoch");
        JSONObject saved = host.call("CourtAccounts", "save", options("pjn").put("username", "20123456789").put("password", "clave"));
        assertTrue(saved.toString(), saved.getBoolean("success"));
    }

    /**
     * Builds a new object on each call, so a test can add fields to one request without them
     * reaching the next.
     */
    private JSONObject options(String realm) throws Exception {
        return new JSONObject().put("ownerKey", "t1-login-owner").put("accountEpoch", epoch).put("realm", realm);
    }

    /**
     * host.idle runs pending bridge work first; idleFor then moves the main looper's clock by ms,
     * so tasks posted with up to that delay run, and advance(0) runs only those already due.
     */
    private void advance(long ms) {
        host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void authenticateOpensThePortalAndLogsTheSelectedAccountIn() throws Exception {
        signInWithAccount();
        // The synchronous call answers "opened" at once; host.launch then starts the activity it
        // asked for.
        JSONObject opened = host.call("CourtAccounts", "authenticate", options("pjn"));
        assertEquals(opened.toString(), "opened", opened.getJSONObject("data").getString("status"));
        Activity portal = host.launch();
        Intent intent = portal.getIntent();
        assertEquals(PortalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://portalpjn.pjn.gov.ar/", intent.getStringExtra("portal_url"));
        assertEquals("pjn", intent.getStringExtra("court_account_realm"));
        WebView web = (WebView) AppHost.findView(portal, v -> v instanceof WebView);
        assertEquals("https://portalpjn.pjn.gov.ar/", shadowOf(web).getLastLoadedUrl());
        // The portal loads its login form; the attempt holds the account meanwhile.
        AppHost.load(web, web.getUrl());
        advance(0);
        // While the login attempt is under way, saving a different PJN account is refused with
        // this message.
        JSONObject busy = host.call("CourtAccounts", "save", options("pjn").put("username", "20999999999").put("password", "x"));
        assertEquals(busy.toString(), "Termina el escaneo, la importacion o el acceso judicial antes de cambiar estas cuentas.",
                busy.getJSONObject("error").getString("message"));
        // AppHost.answer replies to the app's script containing the marker text: first the page
        // reports its form, then the script that carries the username is answered as submitted.
        AppHost.answer("inspectionDocumentReady", "{\"state\":\"form\"}");
        advance(0);
        AppHost.answer("20123456789", "{\"state\":\"submitted\"}");
        // Moves the clock 800 ms before the page reports it is signed in, so any step the
        // controller delays after submitting is due by then.
        advance(800);
        AppHost.answer("inspectionDocumentReady",
                "{\"state\":\"authenticated\",\"scope\":\"pjn-scw\",\"scwAccountEvidence\":true,\"username\":\"20123456789\"}");
        advance(0);
        // In these tests the realms array lists pjn at index 0 and eje at index 2.
        JSONObject pjn = host.call("CourtAccounts", "list", null).getJSONObject("data").getJSONArray("realms").getJSONObject(0);
        assertEquals(pjn.toString(), "authenticated", pjn.getString("state"));
    }

    @Test
    public void aSavedEjeAccountSignsInOnceThePagePassesItsTokenResponse() throws Exception {
        signInWithAccount();
        host.call("CourtAccounts", "save", options("eje").put("username", "juan.perez").put("password", "clave"));
        host.call("CourtAccounts", "authenticate", options("eje"));
        WebView web = (WebView) AppHost.findView(host.launch(), v -> v instanceof WebView);
        // The portal sends the user to its sign-in form, which the app fills in and submits.
        AppHost.load(web, "https://eje.juscaba.gob.ar/auth/realms/IOL-CABA/protocol/openid-connect/auth?client_id=iol-ui");
        // Unlike AppHost.answer, page waits up to 5 s for the matching script to appear.
        page(web, "inspectionDocumentReady", new JSONObject().put("state", "form").put("loginFormDocumentStartedAt", 1.5e12));
        page(web, "pelbefen-owned-submit", new JSONObject().put("state", "submitted"));
        // Back on the portal, the app's page script passes the sign-in's token response to the app.
        AppHost.load(web, "https://eje.juscaba.gob.ar/iol-ui/u/inicio?state=s1&code=c1");
        long now = System.currentTimeMillis();
        String claims = new JSONObject().put("iss", "https://eje.juscaba.gob.ar/auth/realms/IOL-CABA").put("azp", "iol-ui")
                .put("sub", "u-1").put("preferred_username", "juan.perez").put("exp", now / 1000 + 300).toString();
        // Three dot-joined segments: a fixed header, the claims in unpadded base64url and a fixed
        // signature; exp is now / 1000 + 300, so the token expires five minutes after now, in
        // seconds.
        String token = "Bearer eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".c2ln";
        // post returns null when no listener by this name accepts the loaded page's origin, so
        // this also checks that the listener was added for the eje.juscaba.gob.ar origin.
        assertNotNull(DeviceWebMessages.post(web, "pelbefenEjeAuthNative", new JSONObject().put("type", "token-response")
                .put("requestMethod", "POST").put("requestStartedAt", now).put("authorization", token)
                .put("tokenEndpoint", "https://eje.juscaba.gob.ar/auth/realms/IOL-CABA/protocol/openid-connect/token").toString()));
        JSONObject signedIn = new JSONObject().put("state", "authenticated").put("providerEvidence", true);
        // A copy, so documentStartedAt stays out of signedIn, which is reused as the page state
        // below.
        page(web, "currentDocumentUrl", new JSONObject(signedIn.toString()).put("documentStartedAt", 1.6e12));
        page(web, "authorization:String(s.authorization", new JSONObject().put("authorization", token));
        page(web, "capture:JSON.parse", new JSONObject().put("capture", new JSONObject().put("authorization", token)).put("page", signedIn));
        JSONObject eje = host.call("CourtAccounts", "list", null).getJSONObject("data").getJSONArray("realms").getJSONObject(2);
        assertEquals(eje.toString(), "authenticated", eje.getString("state"));
    }

    /** The page answers the app's latest script containing marker (waiting up to 5 s) with this JSON text. */
    private void page(WebView web, String marker, JSONObject value) throws Exception {
        // host.answer gives null when no script with the marker arrives within the timeout, and
        // that fails here with the marker named.
        assertNotNull("no script with " + marker, host.answer(web, marker, value.toString(), 5_000));
    }

    @Test
    public void aWaitingLoginReturnsOnceTheUserHasSignedInOnThePortal() throws Exception {
        signInWithAccount();
        // host.post returns a callback id instead of waiting; the answer is read later from
        // host.drain.
        String id = host.post("CourtAccounts", "authenticate", options("mev").put("waitForReturn", true));
        Activity portal = portalOpened();
        Intent intent = portal.getIntent();
        assertEquals("https://mev.scba.gov.ar/POSLoguin.asp", intent.getStringExtra("portal_url"));
        // A second authenticate while the first waits for the portal is refused.
        assertEquals("No pude abrir el acceso judicial. Termina las tareas pendientes y revisa la cuenta elegida.",
                host.call("CourtAccounts", "authenticate", options("mev")).getJSONObject("error").getString("message"));
        WebView web = (WebView) AppHost.findView(portal, v -> v instanceof WebView);
        AppHost.load(web, web.getUrl());
        // With no saved MEV account the user signs in by hand; the portal lands on its search page.
        String landing = "https://mev.scba.gov.ar/busqueda.asp";
        AppHost.load(web, landing);
        advance(0);
        // JSONObject.quote adds the quotes, so the marker matches the script that compares
        // location.href with the landing URL.
        AppHost.answer("location.href!==" + JSONObject.quote(landing), "{\"state\":\"authenticated\",\"scope\":\"mev\"}");
        advance(0);
        JSONObject answer = returned(portal, id);
        assertEquals(answer.toString(), "returned", answer.getString("status"));
        assertEquals("mev", answer.getString("realm"));
    }

    /** The portal the waiting login opened, once it is the current screen (at most 5 s). */
    private Activity portalOpened() throws Exception {
        // Loops until host.launch gives an activity other than the current one or 5 s pass; if
        // none starts, it returns host.activity and the callers' assertions fail.
        Activity portal = host.activity;
        for (long end = System.currentTimeMillis() + 5_000; portal == host.activity && System.currentTimeMillis() < end; ) {
            host.waitFor(20);
            portal = host.launch();
        }
        return portal;
    }

    /** The portal closed with its result, and the waiting call's answer. */
    private JSONObject returned(Activity portal, String id) throws Exception {
        // The portal must be finishing, and launching again must give back the main activity
        // before the answer is looked for.
        assertTrue(portal.isFinishing());
        assertEquals("the portal's result went back", host.activity, host.launch());
        advance(0);
        JSONObject answer = null;
        // Keeps the last drained message whose callbackId matches the posted call, ignoring the
        // rest.
        for (JSONObject message : host.drain()) if (id.equals(message.optString("callbackId"))) answer = message;
        assertNotNull("no answer after the portal returned", answer);
        return answer.getJSONObject("data");
    }

    @Test
    public void aWaitingEjeLoginReturnsOnceThePageHoldsItsAuthorization() throws Exception {
        signInWithAccount();
        String id = host.post("CourtAccounts", "authenticate", options("eje").put("waitForReturn", true));
        Activity portal = portalOpened();
        String landing = "https://eje.juscaba.gob.ar/iol-ui/u/inicio";
        assertEquals(landing, portal.getIntent().getStringExtra("portal_url"));
        WebView web = (WebView) AppHost.findView(portal, v -> v instanceof WebView);
        // The user signed in by hand; the portal's page keeps the access token in its session storage.
        AppHost.load(web, landing);
        advance(0);
        // The session-storage read is answered with the bearer value the page holds.
        AppHost.answer("getItem('pelbefenEjeAndroidAuthV1')||'{}');return String(", "Bearer eje-access-token");
        advance(0);
        AppHost.answer("location.href!==" + JSONObject.quote(landing), "{\"state\":\"authenticated\",\"scope\":\"eje\"}");
        advance(0);
        JSONObject answer = returned(portal, id);
        assertEquals(answer.toString(), "returned", answer.getString("status"));
        assertEquals("eje", answer.getString("realm"));
        portal.destroy();
    }

    @Test
    public void recoveryRequestsMustMatchTheAccountStateTheyWereMadeFor() throws Exception {
        signInWithAccount();
        JSONObject pjn = host.call("CourtAccounts", "list", null).getJSONObject("data").getJSONArray("realms").getJSONObject(0);
        // expected pins the selected account id, revision and recovery token that list reports for
        // pjn.
        JSONObject expected = options("pjn").put("expectedAccountId", pjn.getString("selectedId"))
                .put("expectedJudicialRevision", pjn.getLong("revision")).put("expectedRecoveryToken", pjn.getString("recoveryToken"));
        // Each row gives a field, its value as JSON text and the error code expected, then
        // optionally a second field and value; for example, recoveryMode "confirmed" with revision
        // 99 is expected to give court-account-changed.
        String[][] refusals = {
            {"waitForReturn", "\"true\"", "court-account-invalid-request"},
            {"expectedAccountId", "\"x\"", "court-account-invalid-request"},
            {"recoveryMode", "\"confirmed\"", "court-account-changed", "expectedJudicialRevision", "99"},
            {"recoveryMode", "\"confirmed\"", "court-account-changed", "expectedRecoveryToken", "\"" + "0".repeat(64) + "\""},
            {"recoveryMode", "\"automatic\"", "court-account-confirmation-required"},
        };
        for (String[] refusal : refusals) {
            // Invalid-request rows start from plain options; the others start from a fresh copy of
            // expected, so fields never leak between rows.
            JSONObject body = refusal[2].equals("court-account-invalid-request") ? options("pjn") : new JSONObject(expected.toString());
            // nextValue turns "\"true\"" into the string true rather than a boolean, and "99" into
            // a number.
            body.put(refusal[0], new JSONTokener(refusal[1]).nextValue());
            if (refusal.length > 3) body.put(refusal[3], new JSONTokener(refusal[4]).nextValue());
            JSONObject answer = host.call("CourtAccounts", "authenticate", body);
            assertFalse(answer.toString(), answer.getBoolean("success"));
            assertEquals(answer.toString(), refusal[2], answer.getJSONObject("error").getString("code"));
        }
        // None of the refused calls started an activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        JSONObject confirmed = host.call("CourtAccounts", "authenticate", new JSONObject(expected.toString()).put("recoveryMode", "confirmed"));
        assertEquals(confirmed.toString(), "opened", confirmed.getJSONObject("data").getString("status"));
        // A confirmed recovery marks the portal intent as explicit.
        assertTrue(shadowOf(host.activity).getNextStartedActivity().getBooleanExtra("court_account_explicit", false));
        JSONObject portal = host.call("CourtAccounts", "openPortal", options("mev"));
        assertEquals(portal.toString(), "opened", portal.getJSONObject("data").getString("status"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("https://mev.scba.gov.ar/POSLoguin.asp", intent.getStringExtra("portal_url"));
        // With true as the default, this passes only when the extra is present and false.
        assertFalse(intent.getBooleanExtra("court_account_explicit", true));
        // openPortal with an epoch other than the current one is refused with this message.
        assertEquals("No pude abrir la validacion. Termina las tareas pendientes y volve a intentar.",
                host.call("CourtAccounts", "openPortal", options("mev").put("accountEpoch", epoch + 1)).getJSONObject("error").getString("message"));
    }

    @Test
    public void portalBrowserCarriesTheAppTokenOnceInItsUserAgent() throws Exception {
        AppHost host = AppHost.start();
        String agent = CourtBrowserContext.userAgent(host.context());
        assertTrue(agent, agent.endsWith(" PelbeFenMobile/0.3"));
        // A stored agent, with an older token and its suffix, gets the current token once.
        assertEquals(agent, CourtBrowserContext.canonicalUserAgent(agent));
        // The older token and the KeepAlive after it are dropped and the current token appended:
        // "Mozilla/5.0 PelbeFenMobile/0.2 KeepAlive" becomes "Mozilla/5.0 PelbeFenMobile/0.3".
        assertEquals("Mozilla/5.0 PelbeFenMobile/0.3",
                CourtBrowserContext.canonicalUserAgent("Mozilla/5.0 PelbeFenMobile/0.2 KeepAlive"));
    }
}
