/*
 * Exercises the secure key-value store two ways. It goes through the app bridge, where each call
 * answers JSON with success and either data or error. It also calls SecureStorePlugin's static
 * readValue, writeValue and removeValue directly. Each test starts its own AppHost, and the direct
 * test resets the plugin's static file cache first.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 2: SecureStore.get/set/remove and the encrypted archive behind it. */
@RunWith(AppHostRunner.class)
public class SecureStoreTest {
    /**
     * Builds the request body {"key": key}. Callers chain put onto the result to add a value,
     * because JSONObject.put returns the same object.
     */
    private static JSONObject key(String key) throws Exception {
        return new JSONObject().put("key", key);
    }

    @Test
    public void setThenGetReturnsTheValueAndRemoveClearsIt() throws Exception {
        AppHost host = AppHost.start();
        JSONObject set = host.call("SecureStore", "set", key("pelbefen-auth-token").put("value", "tok-1 ñ"));
        assertTrue(set.toString(), set.getBoolean("success"));
        JSONObject got = host.call("SecureStore", "get", key("pelbefen-auth-token"));
        assertEquals(got.toString(), "tok-1 ñ", got.getJSONObject("data").getString("value"));
        assertTrue(host.call("SecureStore", "remove", key("pelbefen-auth-token")).getBoolean("success"));
        // A removed key still reads successfully, as an empty string rather than an error.
        assertEquals("", host.call("SecureStore", "get", key("pelbefen-auth-token")).getJSONObject("data").getString("value"));
    }

    @Test
    public void invalidAndNativeOnlyKeysAndMissingValuesAreRefused() throws Exception {
        AppHost host = AppHost.start();
        // Keys refused here: an empty one, one with a space, and two native-only keys. Every one
        // gets the same message.
        for (String bad : new String[] {"", "a b", "pelbefen-judicial-accounts-v1", "switch-pend-v1-x"}) {
            JSONObject answer = host.call("SecureStore", "get", key(bad));
            assertFalse(answer.getBoolean("success"));
            assertEquals("Clave segura invalida.", answer.getJSONObject("error").getString("message"));
        }
        // The request has no "value" field, so the refusal is the missing-value error.
        JSONObject noValue = host.call("SecureStore", "set", key("ui-theme"));
        assertEquals("Falta el valor seguro.", noValue.getJSONObject("error").getString("message"));
    }

    @Test
    public void nativeArchiveRecordsRoundTripAndOlderStoredValuesStayReadable() throws Exception {
        AppHost host = AppHost.start();
        android.content.Context context = host.context();
        // The store is kept once per process; each test here starts a new application, so the
        // cache left by an earlier test (another application's files) is dropped, as a new process has none.
        java.lang.reflect.Field cached = SecureStorePlugin.class.getDeclaredField("archiveFiles");
        cached.setAccessible(true);
        cached.set(null, null);
        // The key is the prefix plus 64 hex characters (16 × 4).
        String key = "switch-pend-v1-" + "0123456789abcdef".repeat(4);
        // The text mixes two-, three- and four-byte UTF-8 characters with 70,000 extra characters,
        // and it must come back exactly.
        String text = "valor ñ € \uD83D\uDE00 " + "x".repeat(70_000);
        SecureStorePlugin.writeValue(context, key, text);
        assertEquals(text, SecureStorePlugin.readValue(context, key));
        assertTrue(SecureStorePlugin.removeValue(context, key));
        assertEquals("", SecureStorePlugin.readValue(context, key));
        // A value kept by an earlier version in preferences is read through the archive's key.
        String older = "switch-pend-v1-" + "f".repeat(64);
        java.lang.reflect.Method encrypt = SecureStorePlugin.class.getDeclaredMethod("encrypt", String.class);
        encrypt.setAccessible(true);
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the read below sees the entry.
        context.getSharedPreferences("pelbefen_mobile_secure_values", 0).edit()
                .putString(older, (String) encrypt.invoke(null, "antes ñ")).commit();
        assertEquals("antes ñ", SecureStorePlugin.readValue(context, older));
    }
}
