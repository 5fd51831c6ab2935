/*
 * Checks the CourtAccounts bridge, which stores court-portal logins per signed-in owner and per
 * realm. Each call made through the helper carries the ownerKey and the accountEpoch that list
 * returned after sign-in. Answers hold realms with their accounts, selectedId, autoLogin,
 * configurationPending and revision. The tests cover the full lifecycle, isolation by owner and
 * epoch, refused changes that leave the stored accounts unchanged, and selecting another account
 * closing a portal opened for the realm.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 3: CourtAccounts.list/save/remove/select/choose/configureAutoLogin for the signed-in owner. */
@RunWith(AppHostRunner.class)
public class CourtAccountsTest {
    /**
     * Set by signIn, or by hand in the isolation test.
     */
    private AppHost host;
    /**
     * The epoch list reported. Calls made with any other value are refused as an account change.
     */
    private long epoch;

    private void signIn() throws Exception {
        host = AppHost.start();
        host.signIn("t1-accounts-owner", "token-1");
        epoch = host.call("CourtAccounts", "list", null).getJSONObject("data").getLong("accountEpoch");
    }

    /**
     * Starts from the owner key, epoch and realm, then adds the alternating key and value pairs.
     * An odd number of pairs would throw on the missing value.
     */
    private JSONObject call(String method, String realm, Object... pairs) throws Exception {
        JSONObject options = new JSONObject().put("ownerKey", "t1-accounts-owner").put("accountEpoch", epoch).put("realm", realm);
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return host.call("CourtAccounts", method, options);
    }

    /**
     * Returns the realm's entry from the answer's realms array, or fails with the whole answer
     * when it is absent.
     */
    private static JSONObject realm(JSONObject answer, String realm) throws Exception {
        JSONArray realms = answer.getJSONObject("data").getJSONArray("realms");
        for (int i = 0; i < realms.length(); i++) if (realm.equals(realms.getJSONObject(i).getString("realm"))) return realms.getJSONObject(i);
        throw new AssertionError(answer.toString());
    }

    @Test
    public void savedAccountsAreListedConfiguredSelectedChosenAndRemoved() throws Exception {
        signIn();
        // The first saved account becomes the selected one, and its password isn't returned.
        JSONObject saved = call("save", "pjn", "username", "20123456789", "password", "secreto", "label", "Estudio");
        JSONObject pjn = realm(saved, "pjn");
        assertEquals(saved.toString(), 1, pjn.getJSONArray("accounts").length());
        String id = pjn.getJSONArray("accounts").getJSONObject(0).getString("id");
        assertFalse(pjn.getJSONArray("accounts").getJSONObject(0).has("password"));
        assertEquals(id, pjn.getString("selectedId"));
        JSONObject configured = call("configureAutoLogin", "pjn", "enabled", true);
        assertTrue(configured.toString(), realm(configured, "pjn").getBoolean("autoLogin"));
        // Selecting the account that is already selected leaves configurationPending false.
        JSONObject selected = call("select", "pjn", "id", id);
        assertTrue(selected.toString(), selected.getBoolean("success"));
        assertFalse(realm(selected, "pjn").getBoolean("configurationPending"));
        // The second saved account is appended at index 1.
        String other = realm(call("save", "pjn", "username", "20222222222", "password", "otra"), "pjn")
                .getJSONArray("accounts").getJSONObject(1).getString("id");
        // Unlike select, choose makes the account selected but marks configuration as pending.
        JSONObject chosen = call("choose", "pjn", "id", other);
        assertEquals(chosen.toString(), other, realm(chosen, "pjn").getString("selectedId"));
        assertTrue(realm(chosen, "pjn").getBoolean("configurationPending"));
        JSONObject removed = call("remove", "pjn", "id", other);
        JSONObject listed = realm(host.call("CourtAccounts", "list", null), "pjn");
        assertEquals(removed.toString(), 1, listed.getJSONArray("accounts").length());
        assertEquals(id, listed.getJSONArray("accounts").getJSONObject(0).getString("id"));
        // Removing the selected account clears the selection and turns auto-login off; the
        // remaining account isn't selected in its place.
        assertEquals("", listed.getString("selectedId"));
        assertFalse(listed.getBoolean("autoLogin"));
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void accountsBelongToTheSignedInOwnerAndItsCurrentEpoch() throws Exception {
        host = AppHost.start();
        assertEquals("No pude leer tus cuentas judiciales. Inicia sesion en PelbeFen.",
                error(host.call("CourtAccounts", "list", null)));
        // Signs in by hand through the SecureStore keys and the owner binding, instead of
        // host.signIn.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "token-1"));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "t1-accounts-owner"));
        host.call("PortalBrowser", "bindOwner", new JSONObject().put("ownerBinding", "t1-accounts-owner"));
        epoch = host.call("CourtAccounts", "list", null).getJSONObject("data").getLong("accountEpoch");
        assertTrue(call("save", "mev", "username", "juan", "password", "x").getBoolean("success"));
        // An epoch one above the current one is refused as a changed account.
        epoch += 1;
        assertEquals("La cuenta PelbeFen cambio. Volve a abrir las cuentas judiciales.",
                error(call("save", "mev", "username", "pedro", "password", "x")));
        // Another owner signs in on the device: it sees none of the first owner's accounts.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "t1-accounts-other"));
        host.call("PortalBrowser", "bindOwner", new JSONObject().put("ownerBinding", "t1-accounts-other"));
        // list takes its owner key from the current binding.
        JSONObject other = host.call("CourtAccounts", "list", null);
        assertEquals(other.toString(), "t1-accounts-other", other.getJSONObject("data").getString("ownerKey"));
        assertEquals(0, realm(other, "mev").getJSONArray("accounts").length());
    }

    @Test
    public void invalidChangesAreRefusedAndLeaveTheAccountsAsTheyWere() throws Exception {
        signIn();
        String id = realm(call("save", "eje", "username", "juan", "password", "x"), "eje")
                .getJSONArray("accounts").getJSONObject(0).getString("id");
        assertEquals("Este usuario ya esta guardado. Elegi Usar o Editar en su cuenta.",
                error(call("save", "eje", "username", " juan ", "password", "y")));
        assertEquals("Revisa la contrasena judicial.", error(call("save", "eje", "username", "pedro")));
        // A username containing a newline is refused as incomplete.
        assertEquals("Completa los datos de la cuenta judicial.", error(call("save", "eje", "username", "a\nb", "password", "y")));
        assertEquals("El portal judicial no es valido.", error(call("save", "otro", "username", "pedro", "password", "y")));
        assertEquals("La cuenta judicial ya no existe.", error(call("remove", "eje", "id", "nope")));
        assertEquals("La cuenta judicial ya no existe.", error(call("select", "eje", "id", "nope")));
        // The string "true" is refused: enabled must be a boolean.
        assertEquals("Indica si queres usar auto-login.", error(call("configureAutoLogin", "eje", "enabled", "true")));
        // Starts at 1 because juan already fills one slot, so the loop brings the realm to exactly
        // MAX_ACCOUNTS.
        for (int i = 1; i < CourtAccountsPolicy.MAX_ACCOUNTS; i++) {
            assertTrue(call("save", "eje", "username", "u" + i, "password", "x").getBoolean("success"));
        }
        assertEquals("Alcanzaste el limite de cuentas guardadas para este portal.",
                error(call("save", "eje", "username", "u99", "password", "x")));
        JSONObject eje = realm(host.call("CourtAccounts", "list", null), "eje");
        assertEquals(CourtAccountsPolicy.MAX_ACCOUNTS, eje.getJSONArray("accounts").length());
        // The first account stays selected through all the refusals and additions, and auto-login
        // stays off.
        assertEquals(id, eje.getString("selectedId"));
        assertFalse(eje.getBoolean("autoLogin"));
    }

    @Test
    public void selectingAnotherAccountClosesTheRealmsOpenPortal() throws Exception {
        signIn();
        call("save", "pjn", "username", "20111111111", "password", "x");
        JSONObject two = realm(call("save", "pjn", "username", "20222222222", "password", "y"), "pjn");
        String second = two.getJSONArray("accounts").getJSONObject(1).getString("id");
        assertTrue(call("openPortal", "pjn").getBoolean("success"));
        // The launched activity is the portal that openPortal started for the realm.
        Activity portal = host.launch();
        assertFalse(portal.isFinishing());
        JSONObject selected = call("select", "pjn", "id", second);
        assertEquals(selected.toString(), second, realm(selected, "pjn").getString("selectedId"));
        // A select raises the realm's revision by one.
        assertEquals(two.getLong("revision") + 1, realm(selected, "pjn").getLong("revision"));
        // Once the main looper is idle, the portal activity is finishing.
        host.idle();
        assertTrue(portal.isFinishing());
    }
}
