/*
 * Wipes a court account's browser session for its realm and throws if that cannot be fully done.
 * It closes the realm's browser, then runs a cleanup through AutoScanManager's session-binding
 * gate. The cleanup drops stored evidence, the realm's entry in the cookie vault and EJE tokens,
 * expires WebView cookies across origin, path and domain variants, and deletes web storage.
 * Finally it checks that no cookie remains. Any exception or check failure inside the cleanup
 * returns false, which becomes an IllegalStateException.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

final class CourtAccountsCookies {
    private CourtAccountsCookies() {}

    static void clear(Context context, JSONObject account) throws Exception {
        // The owner key and account epoch from this binding scope every later clearing step.
        AutoScanManager.SessionBinding binding =
                CourtAccountsStore.requireOwner(context, account);
        String realm = CourtAccountsPolicy.realm(account.optString("realm"));
        // If the realm's browser cannot be closed, nothing is cleared.
        if (!CourtBrowserSessionBroker.closeRealmBlocking(context, realm)) {
            throw new IllegalStateException("No pude cerrar el navegador judicial anterior.");
        }
        // A false result here, whether from the gate itself or from the cleanup callback, leads to
        // the exception below.
        if (!AutoScanManager.runIfSessionBindingCurrent(context, binding.ownerKey,
                binding.accountEpoch, false, () -> {
                    try {
                if ("pjn".equals(realm)) {
                    CourtSessionManager.clearPjnMainEvidence(context,
                            binding.ownerKey, binding.accountEpoch);
                }
                // The vault is JSON whose "sources" object is keyed by realm, so only this realm's
                // entry is dropped and other realms survive. The vault is rewritten even when
                // "sources" is absent.
                if ("pjn".equals(realm) || "mev".equals(realm)) {
                    String cookieValues =
                            SecureStorePlugin.readValue(context, "pelbefen-court-cookie-vault-v1");
                    if (!cookieValues.isEmpty()) {
                        JSONObject vault = new JSONObject(cookieValues);
                        JSONObject sources = vault.optJSONObject("sources");
                        if (sources != null) {
                            sources.remove(realm);
                        }
                        SecureStorePlugin.writeValue(context, "pelbefen-court-cookie-vault-v1",
                                vault.toString());
                    }
                }
                if ("eje".equals(realm)) {
                    // A failed refresh-store clear aborts before the EJE authorization is removed.
                    if (!EjeRefreshStore.clear(context)) return false;
                    EjeAuthStore.clearAuthorizationForBinding(
                            context, binding.ownerKey, binding.accountEpoch);
                }
                CookieManager manager = CookieManager.getInstance();
                for (String origin : origins(realm)) {
                    // The LinkedHashSet collapses a name seen under several paths into one entry.
                    Set<String> names = new LinkedHashSet<>();
                    for (String path : paths()) {
                        String value = manager.getCookie(origin + path);
                        if (value == null) value = "";
                        // A header such as "a=1; b=2" splits into "a=1" and " b=2". A separator
                        // index of 0 or less skips pairs with no name or no '='. Trimming then
                        // yields the names "a" and "b".
                        for (String pair : value.split(";")) {
                            int separator = pair.indexOf('=');
                            if (separator > 0) {
                                String name;
                                try {
                                    name = pair.substring(0, separator);
                                } catch (Exception exception) {
                                    return false;
                                }
                                names.add(name.trim());
                            }
                        }
                    }
                    // Gives, for example, sso.pjn.gov.ar for the Domain attributes below.
                    String host = new URI(origin).getHost();
                    // Expire every cookie name on every known path and domain variant.
                    for (String name : names) {
                        // The name is concatenated into a Set-Cookie string, so anything outside 1
                        // to 128 token characters aborts the whole cleanup.
                        if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")) {
                            return false;
                        }
                        for (String path : paths()) {
                            // The variants are host-only, Domain=host, Domain=.host, and for PJN
                            // the shared parent .pjn.gov.ar. Other realms repeat Domain=host in
                            // that slot.
                            for (String domain : new String[] {
                                    "", "; Domain=" + host, "; Domain=." + host,
                                    "pjn".equals(realm) ? "; Domain=.pjn.gov.ar"
                                            : "; Domain=" + host
                            }) {
                                // Both Max-Age=0 and a past Expires date are sent for each
                                // variant.
                                manager.setCookie(origin + path, name + "=; Max-Age=0; "
                                        + "Expires=Thu, 01 Jan 1970 00:00:00 GMT; "
                                        + "Path=" + path + domain + "; Secure");
                            }
                        }
                    }
                    WebStorage.getInstance().deleteOrigin(origin);
                }
                // Cookies are flushed before the check reads them back.
                manager.flush();
                // Verify that no cookie survived the cleanup.
                for (String origin : origins(realm)) {
                    for (String path : paths()) {
                        // Any non-blank leftover fails the call, but steps already done, such as
                        // the vault edit and deleted storage, are not undone.
                        String remaining = manager.getCookie(origin + path);
                        if (remaining != null && !remaining.trim().isEmpty()) {
                            return false;
                        }
                    }
                }
                return true;
                    } catch (Exception exception) {
                        return false;
                    }
                })) {
            throw new IllegalStateException("No pude cerrar la sesion judicial anterior de forma segura. Cerrala desde el portal e intenta nuevamente.");
        }
    }

    /**
     * Any realm value other than pjn, mev or scba-notificaciones falls through to the EJE origin.
     */
    static String[] origins(String realm) {
        if ("pjn".equals(realm)) {
            return new String[] {
                    "https://portalpjn.pjn.gov.ar",
                    "https://sso.pjn.gov.ar",
                    "https://sso2.pjn.gov.ar",
                    "https://scw.pjn.gov.ar"
            };
        }
        if ("mev".equals(realm)) return new String[] {"https://mev.scba.gov.ar"};
        if ("scba-notificaciones".equals(realm)) {
            return new String[] {"https://notificaciones.scba.gov.ar"};
        }
        return new String[] {"https://eje.juscaba.gob.ar"};
    }

    /**
     * A new array is built on each call, and every path is tried on every origin of the realm,
     * including both slash forms of each prefix.
     */
    private static String[] paths() {
        return new String[] {
                "/", "/scw", "/scw/", "/auth", "/auth/", "/auth/realms/pjn",
                "/auth/realms/pjn/", "/auth/realms/IOL-CABA",
                "/auth/realms/IOL-CABA/", "/iol-ui", "/iol-ui/",
                "/InterfazBootstrap", "/InterfazBootstrap/"
        };
    }
}
