/*
 * Parses recovery requests from JSON, checks them against the stored account model and decides
 * whether a court login may go ahead automatically or only after confirmation. A request's id,
 * revision and token must equal the model's selectedId, revision and recoveryToken(model), so a
 * change to any hashed field rejects requests issued earlier. Separate static checks cover portal
 * realms, which URLs are trusted per portal, logout links, whether an automatic attempt may run,
 * which recovery state to report and whether an observed identity matches. Every method works only
 * on its arguments; the class keeps no mutable state.
 */
package ar.com.pelbefen.app;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rules for judicial accounts, automatic login recovery and trusted portal URLs. */
final class CourtAccountsPolicy {
    /**
     * realm() returns these exact instances, and CourtAutoLoginOpenIntent accepts only these
     * realms.
     */
    static final String[] REALMS = {"pjn", "mev", "eje", "scba-notificaciones"};
    static final int MAX_ACCOUNTS = 12;
    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes.
     */
    static final long RETRY_BACKOFF_MS = 5L * 60L * 1000L;
    /**
     * 2^53 − 1, the largest integer a JavaScript number holds exactly; it is the upper bound for
     * revisions.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    private CourtAccountsPolicy() {}

    /**
     * Carries a machine-readable code next to the user message; since it extends
     * IllegalArgumentException, generic argument-error handlers still catch it.
     */
    static final class RecoveryException extends IllegalArgumentException {
        final String code;

        RecoveryException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Account state the client expects when it asks for a recovery. */
    static final class RecoveryRequest {
        final String mode;
        final String expectedAccountId;
        final long expectedJudicialRevision;
        final String expectedRecoveryToken;
        final boolean waitForReturn;

        RecoveryRequest(String mode, String accountId, long revision, String token, boolean wait) {
            this.mode = mode;
            this.expectedAccountId = accountId;
            this.expectedJudicialRevision = revision;
            this.expectedRecoveryToken = token;
            this.waitForReturn = wait;
        }
    }

    /** Parses a recovery request; a body without a recovery mode is a legacy request. */
    static RecoveryRequest recoveryRequest(JSONObject body) {
        // A missing body is rejected like any malformed request, never treated as legacy.
        if (body == null) throw invalidRecoveryRequest();
        final boolean wait;
        // When present, waitForReturn must be a real JSON boolean, so the string "true" or the
        // number 1 is rejected; an absent key means false.
        if (body.has("waitForReturn")) {
            if (!(body.opt("waitForReturn") instanceof Boolean)) throw invalidRecoveryRequest();
            wait = Boolean.TRUE.equals(body.opt("waitForReturn"));
        } else wait = false;
        // Without a mode, any expected field is rejected, so a client cannot send half an
        // expectation and have it ignored.
        if (!body.has("recoveryMode")) {
            if (body.has("expectedAccountId") || body.has("expectedJudicialRevision")
                    || body.has("expectedRecoveryToken")) throw invalidRecoveryRequest();
            return new RecoveryRequest("legacy", "", -1L, "", wait);
        }
        Object mode = body.opt("recoveryMode");
        Object account = body.opt("expectedAccountId");
        Object token = body.opt("expectedRecoveryToken");
        // The token must be exactly 64 lowercase hex characters, the form recoveryToken produces;
        // the account id may be empty, which matches an empty selection.
        if (!(mode instanceof String) || !("automatic".equals(mode) || "confirmed".equals(mode))
                || !(account instanceof String) || !(token instanceof String)
                || !((String) token).matches("[a-f0-9]{64}")) throw invalidRecoveryRequest();
        // The revision is validated last; a missing key gives null, which is not a Number and is
        // rejected.
        return new RecoveryRequest((String) mode, (String) account,
                exactNonNegativeInteger(body.opt("expectedJudicialRevision")), (String) token, wait);
    }

    /**
     * The value goes through its decimal text, so 3.0 gives 3, while 3.5 and 1e20 throw
     * ArithmeticException and NaN throws NumberFormatException; −1 and 2^53 fail the range check.
     */
    static long exactNonNegativeInteger(Object value) {
        // Only exact integers within JavaScript's safe integer range are accepted.
        if (!(value instanceof Number)) throw invalidRecoveryRequest();
        try {
            BigDecimal number = new BigDecimal(value.toString());
            long revision = number.longValueExact();
            if (revision < 0 || revision > MAX_SAFE_INTEGER) throw invalidRecoveryRequest();
            return revision;
        } catch (ArithmeticException | NumberFormatException e) {
            throw invalidRecoveryRequest();
        }
    }

    /**
     * Every malformed-request path throws this same code, so the client cannot tell which field
     * failed.
     */
    private static RecoveryException invalidRecoveryRequest() {
        return new RecoveryException("court-account-invalid-request",
                "La solicitud de acceso judicial no es valida. Volve a abrir Importar.");
    }

    /** SHA-256 hex digest of the recovery-relevant account state. */
    static String recoveryToken(JSONObject model) {
        // Positional array, so the digest does not depend on field names.
        JSONArray canonical = new JSONArray()
                .put("pelbefen-court-recovery-v1")
                .put(model.optString("selectedId"))
                .put(model.optLong("revision"))
                .put(model.optString("state", "ready"))
                .put(model.optBoolean("autoLogin"))
                .put(model.optBoolean("manualLogout"))
                .put(model.optInt("attempts"))
                .put(model.optLong("nextAttemptAt"))
                .put(model.optString("pauseReason"))
                .put(model.optString("ejeLoginProvider"))
                .put(model.optString("recoveryEpisodeKey"))
                .put(model.optBoolean("configurationPending"));
        // Absent fields hash as "", 0 or false, and state defaults to "ready", so a missing state
        // and an explicit "ready" give the same token. Changing the order or the first label
        // changes every token.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, high nibble first; for byte 0xAF, (b >>>
            // 4) & 15 = 10 gives 'a' and b & 15 = 15 gives 'f', so 32 bytes give 64 characters.
            for (byte b : digest) {
                out.append(Character.forDigit((b >>> 4) & 15, 16))
                        .append(Character.forDigit(b & 15, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new IllegalStateException("No pude validar el estado del acceso judicial.");
        }
    }

    /**
     * explicit is false only for automatic-mode decisions; resetIdentity depends on the mode, as
     * set below.
     */
    static final class AuthenticationDecision {
        final String selectedId;
        final boolean resetIdentity;
        final boolean explicit;

        AuthenticationDecision(String selectedId, boolean resetIdentity, boolean explicit) {
            this.selectedId = selectedId;
            this.resetIdentity = resetIdentity;
            this.explicit = explicit;
        }
    }

    static AuthenticationDecision authenticationDecision(JSONObject model, boolean activeConfigured,
                                                         RecoveryRequest request, long now) {
        String selected = model.optString("selectedId");
        // Legacy keeps the selection only when the active account is configured, and resetIdentity
        // follows that same flag.
        if ("legacy".equals(request.mode)) {
            // Requests without a recovery mode are not checked against the expected state.
            return new AuthenticationDecision(activeConfigured ? selected : "", activeConfigured, true);
        }
        // An empty selection passes when the expected id is also empty, but a selected account
        // without an active configuration counts as changed.
        if (!selected.equals(request.expectedAccountId)
                || model.optLong("revision") != request.expectedJudicialRevision
                || !recoveryToken(model).equals(request.expectedRecoveryToken)
                || (!selected.isEmpty() && !activeConfigured)) {
            throw new RecoveryException("court-account-changed",
                    "La cuenta judicial o su estado cambio. Revisa la cuenta antes de continuar.");
        }
        if ("automatic".equals(request.mode)) {
            // Automatic mode with no selection returns an empty, non-reset decision instead of
            // failing.
            if (selected.isEmpty()) return new AuthenticationDecision("", false, false);
            String state = model.optString("state");
            boolean released = CourtAutoLoginRecoveryPolicy.releaseVoluntary(model, now);
            boolean legacyVoluntary = CourtLoginEpisodePolicy.legacyChallengeBoundary(
                    state, model.optBoolean("manualLogout"), model.optString("pauseReason"));
            // A manual logout blocks automatic login unless releaseVoluntary or the legacy
            // challenge boundary allows it; a manual-account-change pause is lifted only by the
            // legacy boundary.
            boolean unavailable = "rejected".equals(state)
                    || "identity-unverified".equals(state)
                    || "account-change".equals(state)
                    || ("manual-account-change".equals(model.optString("pauseReason")) && !legacyVoluntary)
                    || (!released && !legacyVoluntary
                    && (model.optBoolean("manualLogout") || "manual-logout".equals(state)));
            if (!activeConfigured || !model.optBoolean("autoLogin") || unavailable) {
                throw new RecoveryException("court-account-confirmation-required",
                        "Confirma la cuenta judicial antes de iniciar sesion.");
            }
            return new AuthenticationDecision(selected, false, false);
        }
        // Confirmed mode resets the identity whenever an account is selected.
        return new AuthenticationDecision(selected, !selected.isEmpty(), true);
    }

    static String realm(String portal) {
        // Unknown or null portals throw instead of falling back to a default realm.
        for (String realm : REALMS) if (realm.equals(portal)) return realm;
        throw new IllegalArgumentException("El portal judicial no es valido.");
    }

    static boolean requiresSessionReset(String action, boolean selected, boolean selectedAccountsAvailable) {
        // Selecting always resets the session; removing one resets it only when the account is
        // selected and no selected accounts remain available.
        return "select".equals(action) || ("remove".equals(action) && selected && !selectedAccountsAvailable);
    }

    static boolean trusted(String portal, String url) {
        try {
            URI uri = new URI(url);
            // The host is lowercased so case variants compare equal; a URI without a host gives
            // "", which matches no portal.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
            if ("pjn".equals(portal)) return host.equals("portalpjn.pjn.gov.ar")
                    || host.equals("sso.pjn.gov.ar") || host.equals("sso2.pjn.gov.ar")
                    || host.equals("scw.pjn.gov.ar");
            if ("mev".equals(portal)) return host.equals("mev.scba.gov.ar");
            if ("scba-notificaciones".equals(portal)) return host.equals("notificaciones.scba.gov.ar");
            // Hosts compare exactly, so subdomains and unknown portals are rejected.
            return "eje".equals(portal) && host.equals("eje.juscaba.gob.ar");
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the URL is a portal logout link. */
    static boolean logoutUrl(String url) {
        try {
            URI uri = new URI(url);
            // A URI with no path throws here, which is caught and yields false.
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            if (trusted("pjn", url) && "scw.pjn.gov.ar".equals(uri.getHost())
                    && uri.getPath().matches("/scw/consultaLista(?:Favoritos|Relacionados)\\.seam")) {
                // SCW list pages sign out through a single "<view>.xhtml:identity.logout" action.
                String view = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1).replace(".seam", ".xhtml");
                // For /scw/consultaListaFavoritos.seam the required action is
                // "consultaListaFavoritos.xhtml:identity.logout".
                String action = view + ":identity.logout";
                int matches = 0;
                boolean actionMatches = false;
                String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
                // Every actionMethod parameter is counted, but actionMatches keeps only the last
                // one, so a duplicate fails the single-match test.
                for (String pair : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (!"actionMethod".equals(URLDecoder.decode(parts[0], "UTF-8"))) continue;
                    matches++;
                    actionMatches = parts.length == 2
                            && action.equals(URLDecoder.decode(parts[1], "UTF-8"));
                }
                // An SCW page that fails the action test falls through to the generic path
                // pattern.
                if (matches == 1 && actionMatches) return true;
            }
            // A segment must start with a keyword followed by the end or one of . / _ -;
            // "/app/Logout.do" matches, "/logoutput" does not.
            return path.matches(".*(?:/|^)(?:logout|logoff|salir|cerrarsesion|desconectar)(?:[./_-].*|$)");
        } catch (Exception e) {
            return false;
        }
    }

    static boolean mayAttempt(boolean accountsAvailable, boolean blocked, String pauseReason,
                              long nextAttemptAt, long now) {
        // An attempt is allowed at exactly nextAttemptAt, not only after it.
        return accountsAvailable && !blocked
                && !CourtAutoLoginRecoveryPolicy.strongPause(pauseReason)
                && now >= nextAttemptAt;
    }

    static String automaticRecoveryState(JSONObject model, boolean selectionTrusted, long now) {
        // Checks run in a fixed priority: missing beats disabled, which beats every state-based
        // result.
        if (!selectionTrusted || model.optString("selectedId").isEmpty()) return "missing";
        if (!model.optBoolean("autoLogin")) return "disabled";
        String state = model.optString("state");
        if ("rejected".equals(state) || "challenge".equals(state)) return state;
        if ("account-change".equals(state) || "identity-unverified".equals(state)) {
            return "account-change";
        }
        if (!model.optBoolean("manualLogout") && !"manual-logout".equals(state)) {
            // The attempt limit wins over backoff; with attempts 1 and nextAttemptAt 1000, now 999
            // gives "backoff" and now 1000 gives "available".
            return model.optInt("attempts") >= 2 ? "attempt-limit"
                    : model.optLong("nextAttemptAt") > now ? "backoff" : "available";
        }
        // A manual logout reads as voluntary only when releaseVoluntary allows it; otherwise it
        // reads as an account change.
        if (CourtAutoLoginRecoveryPolicy.releaseVoluntary(model, now)) return "voluntary-logout";
        return "account-change";
    }

    /**
     * Outside PJN SCW logins with a PIN identity any identity matches; otherwise the
     * observed CUIT/CUIL must have 11 digits and equal the selected one.
     */
    static boolean observedScwIdentityMatches(String portal, String provider, String pinIdentity,
                                              String selectedUserIdentifier, String observedIdentifier) {
        // Other portals or providers, and a null or empty PIN identity, skip the identity check
        // entirely.
        if (!"pjn".equals(portal) || !"pjn-scw".equals(provider) || pinIdentity == null
                || pinIdentity.isEmpty()) return true;
        String observed = observedIdentifier == null ? "" : observedIdentifier.trim();
        String selected = selectedUserIdentifier == null ? "" : selectedUserIdentifier.trim();
        // After trimming, the observed value must be exactly 11 digits; equality then implies the
        // selected value has that form too.
        return observed.matches("[0-9]{11}") && observed.equals(selected);
    }

    static String safeText(String value, int max) {
        String text = value == null ? "" : value.trim();
        // After trimming, a text is rejected when empty, longer than max UTF-16 units or holding a
        // control character; (?s) lets the match run across line breaks, so an inner newline is
        // caught.
        if (text.isEmpty() || text.length() > max || text.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IllegalArgumentException("Completa los datos de la cuenta judicial.");
        }
        return text;
    }
}
