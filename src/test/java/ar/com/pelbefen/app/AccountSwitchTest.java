/*
 * Drives the PortalBrowser account-switch steps through a fresh AppHost, as the page would, and
 * checks what each step answers. The flow binds an owner, holds the switch in a foreground
 * service, stops, drains and prepares, signs the old owner out and binds the next one, checking
 * the account epoch at each turn. Each step carries the owner, the epoch and a request id. A wrong
 * epoch or owner is answered scan_owner_mismatch, and a request id that doesn't match the open
 * stop is answered account_switch_stop_superseded. Owner keys are compared trimmed and
 * lower-cased.
 */
package ar.com.pelbefen.app;

import static ar.com.pelbefen.app.AutoScanTest.autoConfig;
import static ar.com.pelbefen.app.AutoScanTest.data;
import static ar.com.pelbefen.app.AutoScanTest.error;
import static ar.com.pelbefen.app.AutoScanTest.owner;
import static ar.com.pelbefen.app.AutoScanTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 16: binding the signed-in owner and switching to another account. */
@RunWith(AppHostRunner.class)
public class AccountSwitchTest {
    /**
     * One request id ties the hold, checkpoints, stop, drain, prepare and release of the first
     * test together; the second test shows other ids being refused.
     */
    private static final String REQUEST = "switch-request-0001";

    /**
     * The epoch must equal the owner's current binding epoch (1 after the first bind) or the step
     * is refused as scan_owner_mismatch.
     */
    private static JSONObject request(String ownerKey, long epoch, String requestId) throws Exception {
        return owner(ownerKey).put("accountEpoch", epoch).put("requestId", requestId);
    }

    /**
     * Goes through AppHost.call's three-argument form, so each step waits up to 10 s for its
     * answer.
     */
    private static JSONObject call(AppHost host, String method, JSONObject options) throws Exception {
        return host.call("PortalBrowser", method, options);
    }

    @Test
    public void switchHoldsStopsPreparesAndBindsTheNextAccount() throws Exception {
        AppHost host = AppHost.start();
        signIn(host, "owner-a", "token-a");
        // The first binding after signing in answers epoch 1; every later step of this switch
        // names that epoch.
        assertEquals(1, data(call(host, "bindOwner", owner("owner-a"))).getLong("accountEpoch"));
        data(call(host, "configureAutoScan", autoConfig("owner-a")));

        // The hold starts the foreground service; the system then runs it.
        String hold = host.post("PortalBrowser", "beginAccountSwitchHold", new JSONObject().put("requestId", REQUEST));
        // The hold only asks the system to start the service, so this polls up to 100 times 50 ms
        // (about 5 s), with startServices doing the system's part, until a service has been
        // started.
        List<Service> services = new ArrayList<>();
        for (int i = 0; i < 100 && services.isEmpty(); i++) {
            host.waitFor(50);
            services = host.startServices();
        }
        assertEquals(AccountSwitchForegroundService.class, services.get(0).getClass());
        // The hold was posted, not called, so its answer is found by its callback id among the
        // drained messages; drain consumes every other message it returns.
        JSONObject held = null;
        for (int i = 0; i < 50 && held == null; i++) {
            host.waitFor(50);
            held = host.drain().stream().filter(m -> hold.equals(m.optString("callbackId"))).findFirst().orElse(null);
        }
        assertTrue(String.valueOf(held), data(held).getBoolean("held"));
        // A checkpoint is recorded while the hold is open; the same kind of checkpoint after
        // endAccountSwitchHold is refused (recorded false) at the end of the test.
        assertTrue(data(call(host, "accountSwitchCheckpoint", new JSONObject().put("requestId", REQUEST)
                .put("stage", "stop").put("edge", "start").put("sequence", 1).put("jsElapsedMs", 120))).getBoolean("recorded"));

        // Stop, drain state, metadata drain and prepare all name owner-a at epoch 1 with the same
        // request id; prepare is refused unless this stop came first and is not yet released.
        assertTrue(data(call(host, "beginAccountSwitchStop", request("owner-a", 1, REQUEST))).getBoolean("stopped"));
        JSONObject drain = data(call(host, "getAccountSwitchDrainState", request("owner-a", 1, REQUEST)));
        assertTrue(drain.toString(), drain.getBoolean("ready"));
        assertEquals(0, data(call(host, "drainAccountSwitchMetadata", request("owner-a", 1, REQUEST))).getInt("requests"));
        JSONObject prepared = data(call(host, "prepareAccountSwitch", request("owner-a", 1, REQUEST).put("allowPending", true)));
        assertTrue(prepared.getBoolean("prepared"));
        assertTrue(prepared.getBoolean("pendingArchived"));
        // While the switch is open the old account is no longer current: no epoch, no new settings.
        JSONObject switching = data(call(host, "getAutoScanSettings", owner("owner-a")));
        assertFalse(switching.has("accountEpoch"));
        assertFalse(switching.has("signedOut"));
        assertEquals("scan_owner_mismatch", error(call(host, "configureSessionMaintenance", new JSONObject().put("enabled", false))));
        // Nothing shows as archived while the old owner is still bound; the same query reports it
        // once the owner has been signed out.
        assertFalse(data(call(host, "getAccountSwitchArchiveState", request("owner-a", 1, REQUEST))).getBoolean("pendingArchived"));

        // The page signs the old account out; its archived state is then retired under the next epoch.
        assertFalse(data(call(host, "bindOwner", new JSONObject())).has("accountEpoch"));
        assertTrue(data(call(host, "getAutoScanSettings", new JSONObject())).getBoolean("signedOut"));
        assertTrue(data(call(host, "getAccountSwitchArchiveState", request("owner-a", 1, REQUEST))).getBoolean("pendingArchived"));
        // The old account's remembered court sessions are purged.
        JSONObject sessions = new JSONObject();
        // Keeps polling, up to 100 times 50 ms, while the pjn session is missing or still
        // remembered; the purge runs in the background after the sign-out.
        for (int i = 0; i < 100 && (!sessions.has("pjn") || sessions.optJSONObject("pjn").optBoolean("remembered")); i++) {
            host.waitFor(50);
            sessions = data(call(host, "getBackgroundExecutionStatus", null)).getJSONObject("sessions");
        }
        assertFalse(sessions.getJSONObject("pjn").getBoolean("remembered"));
        signIn(host, "owner-b", "token-b");
        JSONObject next = data(call(host, "bindOwner", owner("owner-b")));
        // Epoch 1 went to owner-a, the sign-out retired it under the next epoch, and owner-b's
        // binding takes the one after that: 3.
        assertEquals(3, next.getLong("accountEpoch"));
        // Owner-b starts with auto scan disabled, and owner-a's earlier configuration is no longer
        // reported as enabled.
        assertFalse(next.getBoolean("enabled"));
        assertFalse(data(call(host, "getAutoScanSettings", owner("owner-a"))).getBoolean("enabled"));
        // The release still names the old owner and epoch 1, as the stop it ends did.
        assertTrue(data(call(host, "releaseAccountSwitchStop", request("owner-a", 1, REQUEST))).getBoolean("released"));
        data(call(host, "endAccountSwitchHold", new JSONObject().put("requestId", REQUEST)));
        assertFalse(data(call(host, "accountSwitchCheckpoint", new JSONObject().put("requestId", REQUEST)
                .put("stage", "stop").put("edge", "end").put("sequence", 2).put("jsElapsedMs", 400))).getBoolean("recorded"));
    }

    @Test
    public void switchStepsRefuseAStaleOrForeignBinding() throws Exception {
        AppHost host = AppHost.start();
        signIn(host, "owner-a", "token-a");
        data(call(host, "bindOwner", owner("owner-a")));
        // A request id like "short" is refused at the hold with a user-facing message rather than
        // an error code.
        assertEquals("El cambio de cuenta ya terminó o sigue en curso.",
                error(call(host, "beginAccountSwitchHold", new JSONObject().put("requestId", "short"))));
        // Epoch 2 is ahead of the bound epoch 1, so the step is refused for the owner binding
        // before the request id is looked at.
        assertEquals("scan_owner_mismatch", error(call(host, "beginAccountSwitchStop", request("owner-a", 2, "switch-request-0002"))));
        // The right owner and epoch with a different request id is refused as superseded, not as a
        // mismatch.
        assertEquals("account_switch_stop_superseded", error(call(host, "beginAccountSwitchStop", request("owner-a", 1, "bad id"))));
        // Epoch 0 is refused as well, even for the drain-state query.
        assertEquals("scan_owner_mismatch", error(call(host, "getAccountSwitchDrainState", request("owner-a", 0, "switch-request-0002"))));
        // Prepare with an unknown id answers scan_owner_mismatch, unlike stop, which answered
        // superseded for the same id.
        assertEquals("scan_owner_mismatch", error(call(host, "prepareAccountSwitch", request("owner-a", 1, "bad id"))));
        // Preparing needs the stop of the same request first.
        assertEquals("account_switch_stop_superseded", error(call(host, "prepareAccountSwitch", request("owner-a", 1, "switch-request-0002"))));
        // A stop that has been released no longer lets prepare go ahead: the next prepare for this
        // id is still superseded.
        data(call(host, "beginAccountSwitchStop", request("owner-a", 1, "switch-request-0002")));
        data(call(host, "releaseAccountSwitchStop", request("owner-a", 1, "switch-request-0002")));
        assertEquals("account_switch_stop_superseded", error(call(host, "prepareAccountSwitch", request("owner-a", 1, "switch-request-0002"))));
        // The stored session belongs to another owner than the bound one.
        signIn(host, "owner-b", "token-b");
        // The stored sign-in is now owner-b while owner-a is bound, so a new stop for owner-a is
        // refused.
        assertEquals("scan_owner_mismatch", error(call(host, "beginAccountSwitchStop", request("owner-a", 1, "switch-request-0003"))));
        // The refusal leaves owner-a's binding in place: its settings still carry an epoch.
        assertTrue(data(call(host, "getAutoScanSettings", owner("owner-a"))).has("accountEpoch"));
    }

    @Test
    public void anOwnerWithCapitalLettersIsBoundAsTheStoredSignInReadsIt() throws Exception {
        AppHost host = AppHost.start();
        signIn(host, "Owner-A@Mail.com", "token-a");
        // The requested binding has surrounding spaces and capitals; it is stored trimmed and
        // lower-cased, matching the stored sign-in.
        JSONObject bound = data(call(host, "bindOwner", owner(" Owner-A@Mail.com ")));
        assertEquals("owner-a@mail.com", bound.getString("ownerBinding"));
        assertEquals(1, bound.getLong("accountEpoch"));
        // The court accounts compare the binding with the stored owner, trimmed and lower-cased.
        JSONObject accounts = data(host.call("CourtAccounts", "list", null));
        assertEquals("owner-a@mail.com", accounts.getString("ownerKey"));
        assertEquals(1, accounts.getLong("accountEpoch"));
    }
}
