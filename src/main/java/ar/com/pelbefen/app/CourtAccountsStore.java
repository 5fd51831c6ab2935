/*
 * Keeps the saved court login accounts for each signed-in owner and judicial realm, together with
 * the selected account, the auto-login flag and automatic-recovery bookkeeping, in one JSON
 * document stored under KEY through SecureStorePlugin. Reads and read-modify-write cycles run
 * under LOCK, and every write goes through writeUse or writeBound, which write only while the
 * owner's session binding still matches. Callers work through a Use. acquireUse registers an
 * exclusive one, and captureIdentity or captureIdentities take snapshots. Each Use records owner,
 * epoch, realm, selected account and revision, and later calls check isCurrent before reading
 * credentials or recording results. Account edits are refused while an exclusive Use is open. A
 * manual or voluntary logout bumps a per-boundary counter that makes older Uses stale, and it
 * keeps the realm closed in this process until the pause has been written.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and helpers; the private constructor keeps it from being instantiated.
 */
final class CourtAccountsStore {

  /**
   * Storage key for the whole document: every owner, every realm and all their accounts live in
   * this single value, so each write replaces all of it.
   */
  static final String KEY = "pelbefen-judicial-accounts-v1";

  /**
   * Guards USES, UNPERSISTED_BOUNDARIES, the recovery-source cache fields and every
   * read-modify-write of the stored document; Use.isCurrent also takes it when it must reread the
   * store.
   */
  private static final Object LOCK = new Object();
  /**
   * Exclusive Uses that are currently open. Only acquireUse adds to it, and only after it is
   * empty, so at most one exclusive Use is registered at a time; snapshot Uses built with
   * exclusive false are never added.
   */
  private static final Set<Use> USES = new HashSet<>();
  /**
   * Bumped by every selection-affecting mutate and by every manual pause; a Use whose remembered
   * generation still equals this value can skip rereading the store in isCurrent.
   */
  private static final AtomicLong IDENTITY_GENERATION = new AtomicLong();
  /**
   * Per owner, epoch and realm counter incremented by each manual or voluntary pause. A Use copies
   * the value at capture, so any later pause makes it stale at once; it is read without LOCK from
   * isCurrentFast, hence the concurrent map.
   */
  private static final ConcurrentHashMap<String, Long> MANUAL_BOUNDARIES =
    new ConcurrentHashMap<>();
  // Boundaries whose pause could not be persisted; access to them stays
  // closed in this process.
  private static final Set<String> UNPERSISTED_BOUNDARIES = new HashSet<>();
  /**
   * Incremented by writeUse and writeBound on every write attempt; recoverySources compares it
   * with recoverySourcesGeneration to decide whether its cached list is still valid.
   */
  private static long recoveryMetadataGeneration;
  /**
   * Cache key and cached JSON for recoverySources. The starting -1 generation can never equal
   * recoveryMetadataGeneration, which starts at 0 and only grows, so the first call always
   * rebuilds the cache.
   */
  private static long recoverySourcesGeneration = -1;
  private static long recoverySourcesEpoch = -1;
  private static String recoverySourcesOwner = "";
  private static String recoverySourcesJson = "[]";
  /**
   * Fields that describe one account's recovery phase: rememberRecovery saves them per account,
   * resetRecovery removes them, and chooseFuture restores them. The attempt-ticket fields,
   * revision and configurationPending are not among them.
   */
  private static final String[] ACCOUNT_RECOVERY_FIELDS = {
    "state",
    "attempts",
    "nextAttemptAt",
    "pauseReason",
    "manualLogout",
    "recoveryEpisodeKey",
    "ejeLoginProvider"
  };

  private CourtAccountsStore() {}

  /**
   * Returns the exclusive Use for a realm, or throws if another import or access holds one. The
   * owner check runs before the lock; inside it, stale Uses are discarded, exclusivity and the
   * durable boundary are checked, and the selected account and revision are captured before the
   * Use is registered.
   */
  static Use acquireUse(Context context, String realm) throws Exception {
    CourtAccountsPolicy.realm(realm);
    AutoScanManager.SessionBinding expected = requireOwner(context, null);
    synchronized (LOCK) {
      discardStaleUses(context);
      if (!USES.isEmpty()) {
        throw new IllegalStateException("Hay una importacion o acceso judicial en curso.");
      }
      requireDurableBoundary(expected, realm);
      Use use = new Use(
        expected,
        realm,
        realmState(read(context), expected.ownerKey, realm)
      );
      // Rechecks the session binding after the store read so that an owner or epoch change between
      // requireOwner and this point is not admitted into USES.
      if (!AutoScanManager.sessionBindingMatchesSnapshot(
        context,
        expected.ownerKey,
        expected.accountEpoch,
        false
      )) {
        throw new SecurityException("La cuenta PelbeFen cambio.");
      }
      USES.add(use);
      return use;
    }
  }

  // A non-exclusive snapshot of the selected identity; it does not block
  // other uses.
  static Use captureIdentity(Context context, String realm) throws Exception {
    CourtAccountsPolicy.realm(realm);
    AutoScanManager.SessionBinding expected = requireOwner(context, null);
    synchronized (LOCK) {
      requireDurableBoundary(expected, realm);
      return new Use(
        expected,
        realm,
        realmState(read(context), expected.ownerKey, realm),
        false
      );
    }
  }

  /**
   * Builds snapshot Uses for several realms at once. The count may not exceed
   * CourtAccountsPolicy.REALMS, and duplicates are rejected, for example {"pjn", "pjn"}. The array
   * is cloned so that the checked realms are the ones used.
   */
  static Use[] captureIdentities(Context context, String... rawRealms) throws Exception {
    if (rawRealms == null || rawRealms.length == 0 || rawRealms.length > CourtAccountsPolicy.REALMS.length) {
      throw new IllegalArgumentException("El portal judicial no es valido.");
    }
    String[] realms = rawRealms.clone();
    Set<String> unique = new HashSet<>();
    for (String realm : realms) {
      CourtAccountsPolicy.realm(realm);
      if (!unique.add(realm)) throw new IllegalArgumentException("El portal judicial no es valido.");
    }
    AutoScanManager.SessionBinding expected = requireOwner(context, null);
    // Every realm's boundary is checked before any Use is built, so one realm with an unpersisted
    // pause fails the whole call.
    synchronized (LOCK) {
      // One durable-boundary decision applies to the entire catalog.
      for (String realm : realms) requireDurableBoundary(expected, realm);
      // A single read feeds every Use, so all snapshots come from the same stored version of the
      // document.
      JSONObject state = read(context);
      Use[] uses = new Use[realms.length];
      for (int index = 0; index < realms.length; index += 1) {
        uses[index] = new Use(
          expected,
          realms[index],
          realmState(state, expected.ownerKey, realms[index]),
          false
        );
      }
      // Re-verifies the owner and epoch after the read, both against the credential owner and
      // against the session snapshot, before the Uses are handed out.
      requireOwner(context, new JSONObject()
        .put("ownerKey", expected.ownerKey)
        .put("accountEpoch", expected.accountEpoch));
      if (!AutoScanManager.sessionBindingMatchesSnapshot(
        context,
        expected.ownerKey,
        expected.accountEpoch,
        false
      )) throw new SecurityException("La cuenta PelbeFen cambio.");
      return uses;
    }
  }

  /**
   * True only when a fresh snapshot of the realm still names the same selected account and
   * revision; a null accountId is compared as "". Any exception, such as no signed-in owner, an
   * unpersisted boundary or a failed read, gives false.
   */
  static boolean identityMatches(
    Context context,
    String realm,
    String accountId,
    long revision
  ) {
    try {
      Use current = captureIdentity(context, realm);
      return current.accountId.equals(accountId == null ? "" : accountId)
        && current.revision == revision;
    } catch (Exception ignored) {
      // A vanished native store is not equivalent to the old identity.
    }
    return false;
  }

  /**
   * Removes Uses that are closed or whose owner session binding no longer matches. Revision and
   * boundary are not checked here, so an exclusive Use whose identity went stale keeps blocking
   * until it is closed. Callers hold LOCK.
   */
  private static void discardStaleUses(Context context) {
    USES.removeIf((use) -> use.closed || !AutoScanManager.sessionBindingMatchesSnapshot(
      context,
      use.ownerKey,
      use.accountEpoch,
      false
    ));
  }

  /**
   * True while an exclusive Use is open, after stale ones have been purged.
   */
  static boolean busy(Context context) {
    synchronized (LOCK) {
      discardStaleUses(context);
      return !USES.isEmpty();
    }
  }

  /**
   * Returns the active session binding only when it has a non-empty owner key equal to
   * NativeLicenseGate's credential owner binding and the credential fingerprint is non-empty. With
   * a payload, its ownerKey and accountEpoch must also match; a missing accountEpoch reads as -1
   * and therefore fails against any other epoch.
   */
  static AutoScanManager.SessionBinding requireOwner(Context context, JSONObject payload) {
    AutoScanManager.SessionBinding active = AutoScanManager.activeSessionBindingSnapshot(
      context,
      false
    );
    if (active == null ||
        active.ownerKey.isEmpty() ||
        !active.ownerKey.equals(NativeLicenseGate.credentialOwnerBinding(context)) ||
        NativeLicenseGate.credentialFingerprint(context).isEmpty()) {
      throw new SecurityException("Inicia sesion en PelbeFen para administrar tus cuentas judiciales.");
    }
    // Several methods call this a second time with the owner they started with, so that a sign-in
    // change during the store read is caught before the result is used.
    if (payload != null &&
        (!active.ownerKey.equals(payload.optString("ownerKey")) ||
          active.accountEpoch != payload.optLong("accountEpoch", -1))) {
      throw new SecurityException("La cuenta PelbeFen cambio. Volve a abrir las cuentas judiciales.");
    }
    return active;
  }

  /**
   * Builds the public view of every realm in CourtAccountsPolicy.REALMS for the current owner. The
   * returned ownerKey and accountEpoch are what a caller sends back as the payload of mutate and
   * the other checked calls, where requireOwner compares them.
   */
  static JSONObject list(Context context) throws Exception {
    AutoScanManager.SessionBinding owner = requireOwner(context, null);
    synchronized (LOCK) {
      JSONObject state = read(context);
      JSONArray realms = new JSONArray();
      for (String realm : CourtAccountsPolicy.REALMS) {
        realms.put(publicRealm(realm, realmState(state, owner.ownerKey, realm)));
      }
      requireOwner(context, new JSONObject()
        .put("ownerKey", owner.ownerKey)
        .put("accountEpoch", owner.accountEpoch));
      return new JSONObject()
        .put("ownerKey", owner.ownerKey)
        .put("accountEpoch", owner.accountEpoch)
        .put("realms", realms);
    }
  }

  /**
   * Copies only id, label and username of each account, so passwords stay out of the result.
   * Absent fields get defaults: selectedId "", booleans false, revision and nextAttemptAt 0, and
   * state "ready". getString throws if a stored account lacks id, label or username.
   */
  static JSONObject publicRealm(String realm, JSONObject state) throws Exception {
    JSONArray accounts = state.optJSONArray("accounts");
    JSONArray publicAccounts = new JSONArray();
    for (int index = 0; accounts != null && index < accounts.length(); index += 1) {
      JSONObject account = accounts.getJSONObject(index);
      publicAccounts.put(new JSONObject()
        .put("id", account.getString("id"))
        .put("label", account.getString("label"))
        .put("username", account.getString("username")));
    }
    return new JSONObject()
      .put("realm", realm)
      .put("accounts", publicAccounts)
      .put("selectedId", state.optString("selectedId"))
      .put("autoLogin", state.optBoolean("autoLogin"))
      .put("configurationPending", state.optBoolean("configurationPending"))
      .put("manualLogout", state.optBoolean("manualLogout"))
      .put("state", state.optString("state", "ready"))
      .put("autoLoginStatus", autoLoginStatus(state, System.currentTimeMillis()))
      .put(
        "automaticRecoveryState",
        CourtAccountsPolicy.automaticRecoveryState(
          state,
          find(accounts, state.optString("selectedId")) != null,
          System.currentTimeMillis()
        )
      )
      .put("revision", state.optLong("revision"))
      .put("nextAttemptAt", state.optLong("nextAttemptAt"))
      .put("recoveryToken", CourtAccountsPolicy.recoveryToken(state));
  }

  /**
   * Callback that receives the authentication decision; it runs while LOCK is held, and calls it
   * makes back into this class from the same thread re-enter the lock.
   */
  interface AuthenticationAction {
    void run(CourtAccountsPolicy.AuthenticationDecision decision) throws Exception;
  }

  // The decision is made and acted on under the store lock while no scan or
  // access holds a use.
  static void withAuthenticationDecision(
    Context context,
    JSONObject payload,
    CourtAccountsPolicy.RecoveryRequest recovery,
    AuthenticationAction action
  ) throws Exception {
    // The owner and the realm both come from the payload, so a payload from an earlier sign-in is
    // refused before anything is read.
    AutoScanManager.SessionBinding owner = requireOwner(context, payload);
    String realm = CourtAccountsPolicy.realm(payload.optString("realm"));
    synchronized (LOCK) {
      discardStaleUses(context);
      if (!USES.isEmpty()) {
        throw new IllegalStateException(
          "Cierra el acceso o la importacion judicial antes de iniciar sesion."
        );
      }
      requireDurableBoundary(owner, realm);
      JSONObject state = realmState(read(context), owner.ownerKey, realm);
      // The policy is told whether the selected id still names a saved account; an empty or
      // dangling selectedId counts as absent.
      CourtAccountsPolicy.AuthenticationDecision decision = CourtAccountsPolicy.authenticationDecision(
        state,
        find(
          state.optJSONArray("accounts"),
          state.optString("selectedId")
        ) != null,
        recovery,
        System.currentTimeMillis()
      );
      // Last owner check immediately before the action, so the action never runs for a binding
      // that changed during the read.
      requireOwner(context, payload);
      action.run(decision);
    }
  }

  /**
   * Status checks run in a fixed order, and the first match wins. Example: autoLogin true,
   * selectedId "a", manualLogout false and state "ready" give "retry-limit" when attempts is 2,
   * "backoff" when attempts is 1 and nextAttemptAt is later than now, and otherwise "enabled". The
   * selected id is not checked against the saved accounts here.
   */
  static String autoLoginStatus(JSONObject state, long now) {
    if (!state.optBoolean("autoLogin") || state.optString("selectedId").isEmpty()) {
      return "disabled";
    }
    if (state.optBoolean("manualLogout")) return "manual-logout";
    String realmState = state.optString("state");
    if ("rejected".equals(realmState) ||
        "challenge".equals(realmState) ||
        "identity-unverified".equals(realmState)) {
      return realmState;
    }
    if (state.optInt("attempts") >= 2) return "retry-limit";
    if (state.optLong("nextAttemptAt") > now) return "backoff";
    return "enabled";
  }

  /**
   * Applies one account edit (save, remove, choose, select or configure) to the payload's realm.
   * The whole store is read, the realm state is edited in place and then written once through
   * writeBound, which throws if the binding changed. Early returns for no-op edits skip both the
   * write and the revision bump.
   */
  static void mutate(Context context, JSONObject payload, String action) throws Exception {
    AutoScanManager.SessionBinding owner = requireOwner(context, payload);
    String realm = CourtAccountsPolicy.realm(payload.optString("realm"));
    synchronized (LOCK) {
      discardStaleUses(context);
      if (!USES.isEmpty()) {
        throw new IllegalStateException(
          "Cierra el acceso o la importacion judicial antes de cambiar sus cuentas."
        );
      }
      JSONObject store = read(context);
      JSONObject state = realmState(store, owner.ownerKey, realm);
      JSONArray accounts = state.optJSONArray("accounts");
      if (accounts == null) accounts = new JSONArray();
      // An empty id on save means creating a new account; for the other actions it matches no
      // account and fails.
      String id = payload.optString("id", "");
      String selectedId = state.optString("selectedId");
      boolean selectedChanged = false;
      if ("save".equals(action)) {
        String username = CourtAccountsPolicy.safeText(payload.optString("username"), 320);
        // Reject a username that is already saved under another account.
        requireUniqueUsername(accounts, id, username);
        String label = CourtAccountsPolicy.safeText(payload.optString("label", username), 120);
        // The password is not passed through safeText, and an empty one means keep the saved
        // password.
        String password = payload.optString("password", "");
        if (password.length() > 4096) throw new IllegalArgumentException("La contrasena es demasiado larga.");
        JSONObject saved = find(accounts, id);
        boolean created = saved == null;
        // A non-empty id that no longer matches fails, so an account removed meanwhile is not
        // silently recreated under a new id.
        if (!id.isEmpty() && saved == null) throw new IllegalArgumentException("La cuenta judicial ya no existe.");
        if (password.isEmpty()) password = saved == null ? "" : saved.optString("password");
        if (password.isEmpty()) throw new IllegalArgumentException("Ingresa la contrasena judicial.");
        // A save that repeats the stored username, password and label returns without writing or
        // bumping the revision.
        if (saved != null &&
            username.equals(saved.optString("username")) &&
            password.equals(saved.optString("password")) &&
            label.equals(saved.optString("label"))) {
          return;
        }
        // Only username or password changes count; a label-only edit keeps the recovery state and
        // the selection untouched.
        boolean credentialsChanged = saved != null &&
          (!username.equals(saved.optString("username")) ||
            !password.equals(saved.optString("password")));
        JSONObject account;
        if (saved == null) {
          // A realm holds at most 12 accounts per owner; new accounts get a random UUID as their
          // id.
          if (accounts.length() >= 12) throw new IllegalArgumentException("Alcanzaste el limite de cuentas guardadas para este portal.");
          id = UUID.randomUUID().toString();
          account = new JSONObject().put("id", id);
          accounts.put(account);
        } else {
          account = saved;
        }
        account.put("label", label).put("username", username).put("password", password);
        state.put("accounts", accounts);
        // New credentials invalidate what was learned about the old ones. The account's remembered
        // recovery is dropped, and if it is the selected account its live recovery and proofs are
        // reset and it is marked pending until a proof clears the flag.
        if (credentialsChanged) {
          forgetRecovery(state, id);
          if (id.equals(selectedId)) {
            resetRecovery(state);
            clearIdentityProofs(state);
            state.put("configurationPending", true);
            selectedChanged = true;
          }
        }
        // The first account saved into a realm with no selection is chosen at once. The length is
        // checked after the put, so it is 1 exactly when this account is the only one.
        if (created && selectedId.isEmpty() && accounts.length() == 1) {
          chooseFuture(state, id);
          selectedChanged = true;
        }
      } else if ("remove".equals(action)) {
        if (find(accounts, id) == null) throw new IllegalArgumentException("La cuenta judicial ya no existe.");
        // Rebuilds the array without the removed id instead of deleting in place.
        JSONArray remaining = new JSONArray();
        for (int index = 0; index < accounts.length(); index += 1) {
          if (!id.equals(accounts.getJSONObject(index).getString("id"))) {
            remaining.put(accounts.getJSONObject(index));
          }
        }
        accounts = remaining;
        state.put("accounts", accounts);
        forgetRecovery(state, id);
        // Removing the selected account leaves the realm with no selection, auto-login off and
        // nothing pending.
        if (id.equals(selectedId)) {
          resetRecovery(state);
          clearIdentityProofs(state);
          state.put("selectedId", "").put("autoLogin", false)
            .put("configurationPending", false);
          selectedChanged = true;
        }
      } else if ("choose".equals(action)) {
        // Choosing the already-selected account is a no-op. Otherwise chooseFuture saves the
        // current account's recovery, restores the target's remembered one and marks it pending.
        if (find(accounts, id) == null) throw new IllegalArgumentException("La cuenta judicial ya no existe.");
        if (id.equals(selectedId)) return;
        requireDurableBoundary(owner, realm);
        chooseFuture(state, id);
        selectedChanged = true;
      } else if ("select".equals(action)) {
        // Unlike choose, select discards the target's remembered recovery and starts it neutral
        // and not pending. It also skips the durable-boundary check, and a successful write
        // reopens the boundary further down.
        if (find(accounts, id) == null) throw new IllegalArgumentException("La cuenta judicial ya no existe.");
        // Remember the previous account's recovery state and start the
        // selected one from a neutral state.
        if (!id.equals(selectedId)) rememberRecovery(state);
        // Only a re-select of the same account keeps a "miba" provider preference. Example:
        // re-selecting the selected eje account with ejeLoginProvider "miba" resets attempts but
        // keeps "miba"; switching to another account drops it.
        String retainedProvider = id.equals(selectedId)
          ? state.optString("ejeLoginProvider")
          : "";
        forgetRecovery(state, id);
        resetRecovery(state);
        clearIdentityProofs(state);
        if ("miba".equals(retainedProvider)) state.put("ejeLoginProvider", retainedProvider);
        state.put("selectedId", id).put("configurationPending", false);
        selectedChanged = true;
      } else if ("configure".equals(action)) {
        // enabled must be a real JSON boolean; the string "true" or a missing value is rejected.
        if (!(payload.opt("enabled") instanceof Boolean)) {
          throw new IllegalArgumentException("Indica si queres usar auto-login.");
        }
        boolean enabled = payload.optBoolean("enabled");
        // Enabling needs a selection that names a saved account. A dangling selectedId, or no
        // selection with two or more accounts, is rejected; with exactly one account and no
        // selection, that account is chosen first.
        if (enabled && find(accounts, selectedId) == null) {
          // With a single saved account and no selection, choose it
          // implicitly before enabling.
          if (!selectedId.isEmpty() || accounts.length() != 1) {
            throw new IllegalArgumentException("Elegi una cuenta judicial primero.");
          }
          requireDurableBoundary(owner, realm);
          chooseFuture(state, accounts.getJSONObject(0).getString("id"));
          selectedChanged = true;
        } else if (enabled == state.optBoolean("autoLogin")) {
          return;
        }
        state.put("autoLogin", enabled);
        selectedChanged = true;
      } else {
        throw new IllegalArgumentException("Operacion no valida.");
      }
      state.put("accounts", accounts);
      // A selection-affecting edit bumps the realm revision, so Uses captured earlier fail
      // isCurrent. It drops any in-flight attempt ticket and bumps the generation that makes Uses
      // recheck.
      if (selectedChanged) {
        // The revision invalidates identity uses taken before this change.
        state.put("revision", state.optLong("revision") + 1);
        clearAttemptTicket(state);
        IDENTITY_GENERATION.incrementAndGet();
      }
      putRealm(store, owner.ownerKey, realm, state);
      writeBound(context, owner, store);
      // Runs only after writeBound returned, since it throws on failure. A persisted select
      // therefore reopens a realm whose pause could not be written.
      if ("select".equals(action)) {
        UNPERSISTED_BOUNDARIES.remove(
          boundaryKey(owner.ownerKey, owner.accountEpoch, realm)
        );
      }
    }
  }

  /**
   * Drops one account's remembered recovery and removes the container once it is empty, so an
   * empty accountRecovery never stays stored.
   */
  private static void forgetRecovery(JSONObject state, String accountId) {
    JSONObject memories = state.optJSONObject("accountRecovery");
    if (memories == null) return;
    memories.remove(accountId);
    if (memories.length() == 0) state.remove("accountRecovery");
  }

  /**
   * Saves the selected account's current recovery fields under its id. It returns without change
   * when the selection names no saved account.
   */
  private static void rememberRecovery(JSONObject state) throws Exception {
    String selectedId = state.optString("selectedId");
    JSONArray accounts = state.optJSONArray("accounts");
    if (find(accounts, selectedId) == null) return;
    JSONObject existing = state.optJSONObject("accountRecovery");
    JSONObject memories = new JSONObject();
    JSONObject selectedMemory = new JSONObject();
    // Keep only memories of accounts that are still saved.
    for (int index = 0; accounts != null && index < accounts.length(); index += 1) {
      String id = accounts.getJSONObject(index).optString("id");
      JSONObject memory = existing == null ? null : existing.optJSONObject(id);
      if (memory != null) memories.put(id, recoveryFields(memory));
    }
    selectedMemory = recoveryFields(state);
    memories.put(selectedId, selectedMemory);
    state.put("accountRecovery", memories);
  }

  /**
   * Copies only the listed recovery keys that are present; absent keys stay absent rather than
   * being defaulted.
   */
  private static JSONObject recoveryFields(JSONObject source) throws Exception {
    JSONObject target = new JSONObject();
    for (String key : ACCOUNT_RECOVERY_FIELDS) {
      if (source.has(key)) target.put(key, source.opt(key));
    }
    // "authenticated" is a current proof, not a resumable phase after an
    // account switch. Store it as "ready" with the account's other recovery
    // evidence.
    if ("authenticated".equals(target.optString("state"))) {
      target.put("state", "ready");
    }
    return target;
  }

  /**
   * Neutral phase: state "ready", zero attempts and no cooldown, no manual logout and an empty
   * pause reason. recoveryEpisodeKey and ejeLoginProvider are removed and not reinstated, and the
   * attempt ticket is cleared too.
   */
  private static void resetRecovery(JSONObject state) throws Exception {
    // Remove every recovery field before installing the neutral phase.
    for (String key : ACCOUNT_RECOVERY_FIELDS) state.remove(key);
    state.put("state", "ready").put("attempts", 0).put("nextAttemptAt", 0)
      .put("manualLogout", false).put("pauseReason", "");
    clearAttemptTicket(state);
  }

  /**
   * Removes the per-realm proof timestamps that noteProof writes as realm + "AuthenticatedAt",
   * plus lastAuthenticatedAt.
   */
  private static void clearIdentityProofs(JSONObject state) {
    for (String realm : new String[] {
      "pjn-main", "pjn-scw", "mev", "eje", "scba-notificaciones"
    }) {
      state.remove(realm + "AuthenticatedAt");
    }
    state.remove("lastAuthenticatedAt");
  }

  /**
   * Order matters: the current account is remembered before resetRecovery wipes the fields being
   * saved. Example: switching from A (state "rejected", attempts 1) to B, remembered with attempts
   * 2, stores A's values and restores attempts 2 for B. B's memory stays in accountRecovery.
   */
  private static void chooseFuture(JSONObject state, String accountId) throws Exception {
    // Save the current account's recovery state, then restore the chosen
    // account's remembered one.
    rememberRecovery(state);
    JSONObject memories = state.optJSONObject("accountRecovery");
    JSONObject selected = memories == null ? null : memories.optJSONObject(accountId);
    resetRecovery(state);
    clearIdentityProofs(state);
    if (selected != null) {
      for (String key : ACCOUNT_RECOVERY_FIELDS) {
        if (selected.has(key)) state.put(key, selected.opt(key));
      }
    }
    // A restored "authenticated" phase is demoted, as in recoveryFields, because the proof
    // belonged to an earlier session.
    if ("authenticated".equals(state.optString("state"))) {
      state.put("state", "ready");
    }
    state.put("selectedId", accountId).put("configurationPending", true);
  }

  /**
   * Read-only check: it tells the policy whether the payload id is the non-empty selected account
   * and whether the realm is pending.
   */
  static boolean requiresSessionReset(Context context, JSONObject payload, String action)
    throws Exception {
    AutoScanManager.SessionBinding owner = requireOwner(context, payload);
    synchronized (LOCK) {
      JSONObject state = realmState(read(context), owner.ownerKey, CourtAccountsPolicy.realm(payload.optString("realm")));
      return CourtAccountsPolicy.requiresSessionReset(
        action,
        !state.optString("selectedId").isEmpty() &&
          state.optString("selectedId").equals(payload.optString("id")),
        state.optBoolean("configurationPending")
      );
    }
  }

  /**
   * True when select or choose targets a different account, when remove targets the selected one,
   * or when save changes the selected account's username or password. Example: a label-only save
   * of the selected account gives false. && binds tighter than ||, so each action's conditions
   * group on their own.
   */
  static boolean changesIdentity(Context context, JSONObject payload, String action)
    throws Exception {
    AutoScanManager.SessionBinding owner = requireOwner(context, payload);
    synchronized (LOCK) {
      JSONObject state = realmState(read(context), owner.ownerKey, CourtAccountsPolicy.realm(payload.optString("realm")));
      String selectedId = state.optString("selectedId");
      String id = payload.optString("id");
      return ("select".equals(action) || "choose".equals(action)) &&
          !id.equals(selectedId) ||
        "remove".equals(action) && !selectedId.isEmpty() && selectedId.equals(id) ||
        "save".equals(action) && !selectedId.isEmpty() && selectedId.equals(id) &&
          savedCredentialsChanged(find(state.optJSONArray("accounts"), id), payload);
    }
  }

  /**
   * Mirrors mutate's rules: an empty password means the saved one, and the username goes through
   * the same safeText limit. A missing account counts as unchanged.
   */
  private static boolean savedCredentialsChanged(JSONObject saved, JSONObject payload) {
    if (saved == null) return false;
    String username = CourtAccountsPolicy.safeText(payload.optString("username"), 320);
    String password = payload.optString("password", "");
    if (password.isEmpty()) password = saved.optString("password");
    return !username.equals(saved.optString("username")) ||
      !password.equals(saved.optString("password"));
  }

  /**
   * Returns "" when the stored selection no longer names a saved account.
   */
  static String selectedAccountId(Context context, JSONObject payload) throws Exception {
    AutoScanManager.SessionBinding owner = requireOwner(context, payload);
    String realm = CourtAccountsPolicy.realm(payload.optString("realm"));
    synchronized (LOCK) {
      JSONObject state = realmState(read(context), owner.ownerKey, realm);
      String id = state.optString("selectedId");
      return find(state.optJSONArray("accounts"), id) == null ? "" : id;
    }
  }

  /**
   * Runs mutate's existence and save checks without writing. It does not check USES, and an
   * unknown action passes here because only mutate rejects it.
   */
  static void validateMutation(Context context, JSONObject payload, String action)
    throws Exception {
    AutoScanManager.SessionBinding owner = requireOwner(context, payload);
    synchronized (LOCK) {
      JSONObject state = realmState(read(context), owner.ownerKey, CourtAccountsPolicy.realm(payload.optString("realm")));
      JSONArray accounts = state.optJSONArray("accounts");
      String id = payload.optString("id");
      JSONObject account = find(accounts, id);
      if (("select".equals(action) || "choose".equals(action) || "remove".equals(action) ||
          "save".equals(action) && !id.isEmpty()) &&
          account == null) {
        throw new IllegalArgumentException("La cuenta judicial ya no existe.");
      }
      if ("save".equals(action)) {
        String username = CourtAccountsPolicy.safeText(payload.optString("username"), 320);
        requireUniqueUsername(accounts, id, username);
        CourtAccountsPolicy.safeText(payload.optString("label", username), 120);
        String password = payload.optString("password");
        if (password.length() > 4096 ||
            password.isEmpty() && (account == null || account.optString("password").isEmpty())) {
          throw new IllegalArgumentException("Revisa la contrasena judicial.");
        }
        if (account == null && accounts != null && accounts.length() >= 12) {
          throw new IllegalArgumentException("Alcanzaste el limite de cuentas guardadas para este portal.");
        }
      }
    }
  }

  // A realm is keyed by the judicial username; the saved names are only labels.
  static void requireUniqueUsername(JSONArray accounts, String exceptId, String username) {
    for (int index = 0; accounts != null && index < accounts.length(); index += 1) {
      JSONObject account = accounts.optJSONObject(index);
      if (account == null || account.optString("id").equals(exceptId)) continue;
      if (account.optString("username").trim().equals(username.trim())) {
        throw new IllegalArgumentException(
          "Este usuario ya esta guardado. Elegi Usar o Editar en su cuenta."
        );
      }
    }
  }

  /**
   * Returns a copy of the selected account, password included, parsed from its string form so that
   * edits by the caller do not reach the stored state. Null when the Use is stale, when the policy
   * forbids an automatic attempt, or when the account was removed.
   */
  static JSONObject credentials(Context context, Use use, boolean manual) throws Exception {
    if (use == null || !use.isCurrent(context)) return null;
    synchronized (LOCK) {
      JSONObject state = realmState(read(context), use.ownerKey, use.realm);
      // A manual try bypasses the automatic-attempt policy.
      if (!manual && !CourtAccountsPolicy.mayAttempt(
        state.optBoolean("autoLogin"),
        state.optBoolean("manualLogout"),
        state.optString("state"),
        state.optLong("nextAttemptAt"),
        System.currentTimeMillis()
      )) {
        return null;
      }
      JSONObject account = find(state.optJSONArray("accounts"), use.accountId);
      return account == null ? null : new JSONObject(account.toString());
    }
  }

  /**
   * True only when the policy reports the Use's realm as "available".
   */
  static boolean automaticEligible(Context context, Use use) {
    return "available".equals(automaticRecoveryState(context, use));
  }

  // Lists the realms whose saved account may be recovered automatically now.
  // The eligible list is cached until the store or the owner changes.
  static JSONArray recoverySources(Context context, String originOwner, long originEpoch)
    throws Exception {
    AutoScanManager.SessionBinding expected = requireOwner(context, new JSONObject()
      .put("ownerKey", originOwner)
      .put("accountEpoch", originEpoch));
    synchronized (LOCK) {
      for (String realm : new String[] {"pjn", "mev", "eje"}) {
        requireDurableBoundary(expected, realm);
      }
      long metadataGeneration = recoveryMetadataGeneration;
      // The cache is rebuilt when any write happened since it was built or when another owner or
      // epoch asks. The policy state is evaluated at rebuild time, and only the not_before filter
      // below is re-applied on every call.
      if (metadataGeneration != recoverySourcesGeneration ||
          originEpoch != recoverySourcesEpoch ||
          !originOwner.equals(recoverySourcesOwner)) {
        JSONObject state = read(context);
        JSONArray eligible = new JSONArray();
        for (String realm : new String[] {"pjn", "mev", "eje"}) {
          JSONObject realmState = realmState(state, originOwner, realm);
          boolean selectedExists = find(realmState.optJSONArray("accounts"), realmState.optString("selectedId")) != null;
          String automaticState = CourtAccountsPolicy.automaticRecoveryState(
            realmState,
            selectedExists,
            System.currentTimeMillis()
          );
          if (Arrays.asList(
            "available",
            "voluntary-logout",
            "backoff",
            "attempt-limit"
          ).contains(automaticState)) {
            // Negative nextAttemptAt values are clamped to 0, so they count as already due.
            eligible.put(new JSONObject()
              .put("source", realm)
              .put("not_before", Math.max(0, realmState.optLong("nextAttemptAt"))));
          }
        }
        recoverySourcesJson = eligible.toString();
        recoverySourcesOwner = originOwner;
        recoverySourcesEpoch = originEpoch;
        recoverySourcesGeneration = metadataGeneration;
      }
      requireOwner(context, new JSONObject()
        .put("ownerKey", originOwner)
        .put("accountEpoch", originEpoch));
      // Only sources whose cooldown has passed are returned.
      JSONArray result = new JSONArray();
      // Example: a "backoff" source cached with not_before now + 60000 is left out until that time
      // passes, without rereading the store.
      JSONArray cached = new JSONArray(recoverySourcesJson);
      long now = System.currentTimeMillis();
      for (int index = 0; index < cached.length(); index += 1) {
        JSONObject source = cached.getJSONObject(index);
        if (source.optLong("not_before", Long.MAX_VALUE) <= now) {
          result.put(source.getString("source"));
        }
      }
      return result;
    }
  }

  /**
   * Opens or continues an automatic login episode for an exclusive Use. The Use must be current
   * and be the only registered one, and its revision and selection must still match the store. The
   * intent key combines owner, epoch, realm and sessionScan; a new episode resets the realm's
   * recovery and is returned only if that write succeeded.
   */
  static CourtLoginEpisodePolicy.Decision prepareAutomaticEpisode(
    Context context,
    Use use,
    String sessionScan,
    boolean serialResume
  ) {
    try {
      synchronized (LOCK) {
        if (use == null || !use.isCurrent(context) || USES.size() != 1 || !USES.contains(use)) {
          return CourtLoginEpisodePolicy.invalid();
        }
        requireDurableBoundary(
          requireOwner(context, new JSONObject()
            .put("ownerKey", use.ownerKey)
            .put("accountEpoch", use.accountEpoch)),
          use.realm
        );
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        if (use.revision != realmState.optLong("revision") ||
            !use.accountId.equals(realmState.optString("selectedId"))) {
          return CourtLoginEpisodePolicy.invalid();
        }
        String intentKey = CourtLoginEpisodePolicy.intentKey(
          use.ownerKey,
          use.accountEpoch,
          use.realm,
          sessionScan
        );
        CourtLoginEpisodePolicy.Decision decision = CourtLoginEpisodePolicy.decide(
          realmState.optString("recoveryEpisodeKey"),
          intentKey,
          realmState.optBoolean("autoLogin"),
          find(realmState.optJSONArray("accounts"), use.accountId) != null,
          realmState.optString("state", "ready"),
          realmState.optBoolean("manualLogout"),
          realmState.optString("pauseReason"),
          realmState.optInt("attempts"),
          realmState.optLong("nextAttemptAt"),
          System.currentTimeMillis(),
          serialResume
        );
        if (!decision.openNewEpisode) return decision;
        realmState.put("recoveryEpisodeKey", intentKey)
          .put("state", "ready")
          .put("manualLogout", false)
          .put("pauseReason", "")
          .put("attempts", 0)
          .put("nextAttemptAt", 0L);
        clearAttemptTicket(realmState);
        putRealm(state, use.ownerKey, use.realm, realmState);
        return writeUse(context, use, state) ? decision : CourtLoginEpisodePolicy.invalid();
      }
    } catch (Exception ignored) {
      // Any failure, including an owner mismatch or an unpersisted boundary, yields the invalid
      // decision rather than an exception.
      return CourtLoginEpisodePolicy.invalid();
    }
  }

  static boolean mayObservePausedPjnAccount(Context context, Use use) {
    // Cheap checks run before the lock and are repeated inside it, since the Use may go stale
    // meanwhile.
    if (use == null || !"pjn".equals(use.realm) || use.accountId.isEmpty() || !use.isCurrent(context)) {
      return false;
    }
    try {
      synchronized (LOCK) {
        if (!use.isCurrent(context)) return false;
        JSONObject state = realmState(read(context), use.ownerKey, use.realm);
        // Only an active challenge on the selected, opted-in account with
        // saved credentials may be observed.
        return use.accountId.equals(state.optString("selectedId"))
          && state.optBoolean("autoLogin")
          && !state.optBoolean("manualLogout")
          && "challenge".equals(state.optString("state"))
          && find(state.optJSONArray("accounts"), use.accountId) != null;
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns "stale" for a null or stale Use or any failure; otherwise the policy's state for the
   * Use's account.
   */
  static String automaticRecoveryState(Context context, Use use) {
    if (use == null || !use.isCurrent(context)) return "stale";
    try {
      synchronized (LOCK) {
        if (!use.isCurrent(context)) return "stale";
        JSONObject state = realmState(read(context), use.ownerKey, use.realm);
        JSONArray accounts = state.optJSONArray("accounts");
        return CourtAccountsPolicy.automaticRecoveryState(
          state,
          find(accounts, use.accountId) != null,
          System.currentTimeMillis()
        );
      }
    } catch (Exception ignored) {
      return "stale";
    }
  }

  // Reserves one native login attempt; false when none may be made.
  static boolean claimAttempt(Context context, Use use, boolean manual) {
    return !claimProviderAttempt(context, use, manual, "native").isEmpty();
  }

  /**
   * Reserves one attempt and returns its ticket id, or "" when none may be made. "native" is
   * accepted for any realm and "miba" only for eje. credentials() checks the Use and the policy
   * first under its own lock, and those checks are repeated here.
   */
  static String claimProviderAttempt(
    Context context,
    Use use,
    boolean manual,
    String provider
  ) {
    try {
      if (credentials(context, use, manual) == null) return "";
      if (!"native".equals(provider)
          && (!"eje".equals(use.realm) || !"miba".equals(provider))) return "";
      synchronized (LOCK) {
        if (!use.isCurrent(context)) return "";
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        if (!manual && !CourtAccountsPolicy.mayAttempt(
          realmState.optBoolean("autoLogin"),
          realmState.optBoolean("manualLogout"),
          realmState.optString("state"),
          realmState.optLong("nextAttemptAt"),
          System.currentTimeMillis()
        )) {
          return "";
        }
        // The attempt is reserved durably; the next automatic one waits five
        // minutes.
        int attempts = manual ? 0 : realmState.optInt("attempts");
        if (attempts >= 2) return "";
        String attemptId = UUID.randomUUID().toString();
        realmState
          .put("attempts", attempts + 1)
          .put("nextAttemptAt", System.currentTimeMillis() + CourtLoginEpisodePolicy.COOLDOWN_MS)
          .put("loginAttemptId", attemptId)
          .put("loginAttemptProvider", provider)
          .put("loginAttemptDispatched", false)
          .put("loginAttemptFallback", false);
        putRealm(state, use.ownerKey, use.realm, realmState);
        // The ticket id is returned only when the write happened, so an id never exists without
        // its stored ticket.
        return writeUse(context, use, state) ? attemptId : "";
      }
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Marks the current ticket as dispatched exactly once; a second call, a different id or an empty
   * id gives false. A null Use or id throws inside the try and also gives false.
   */
  static boolean markAttemptDispatched(Context context, Use use, String attemptId) {
    try {
      synchronized (LOCK) {
        if (!use.isCurrent(context)) return false;
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        if (attemptId.isEmpty() || !attemptId.equals(realmState.optString("loginAttemptId")) ||
            realmState.optBoolean("loginAttemptDispatched")) return false;
        realmState.put("loginAttemptDispatched", true);
        putRealm(state, use.ownerKey, use.realm, realmState);
        return writeUse(context, use, state);
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  // An EJE attempt may be followed by one MIBA fallback attempt when the
  // recovery policy allows it; the fallback consumes the second attempt.
  static String claimMibaFallback(Context context, Use use, String providerAttemptId) {
    try {
      synchronized (LOCK) {
        if (!"eje".equals(use.realm) || !use.isCurrent(context)) return "";
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        if (!CourtAutoLoginRecoveryPolicy.fallbackAllowed(
          realmState,
          providerAttemptId
        )) {
          return "";
        }
        // The fallback replaces the earlier ticket and sets attempts to 2 whatever the stored
        // count, so no further automatic attempt follows it in this episode.
        String fallbackId = UUID.randomUUID().toString();
        realmState
          .put("attempts", 2)
          .put("loginAttemptId", fallbackId)
          .put("loginAttemptProvider", "miba")
          .put("loginAttemptDispatched", false)
          .put("loginAttemptFallback", true)
          .put("nextAttemptAt", System.currentTimeMillis() + CourtLoginEpisodePolicy.COOLDOWN_MS);
        putRealm(state, use.ownerKey, use.realm, realmState);
        return writeUse(context, use, state) ? fallbackId : "";
      }
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Anything other than a current eje Use with a stored "miba" preference, including any failure,
   * gives "native".
   */
  static String preferredProvider(Context context, Use use) {
    try {
      synchronized (LOCK) {
        if (use == null || !use.isCurrent(context) || !"eje".equals(use.realm)) {
          return "native";
        }
        JSONObject state = realmState(read(context), use.ownerKey, use.realm);
        return "miba".equals(state.optString("ejeLoginProvider"))
          ? "miba"
          : "native";
      }
    } catch (Exception ignored) {
      return "native";
    }
  }

  /**
   * Stores the preference only for the current ticket, when it was dispatched and its provider was
   * miba. The write result is ignored, and resetRecovery removes the preference again on
   * reselection or neutral resets.
   */
  static void rememberMiba(Context context, Use use, String providerAttemptId) {
    try {
      synchronized (LOCK) {
        if (!use.isCurrent(context) || !"eje".equals(use.realm)) return;
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        if (!providerAttemptId.equals(realmState.optString("loginAttemptId")) ||
            !realmState.optBoolean("loginAttemptDispatched") ||
            !"miba".equals(realmState.optString("loginAttemptProvider"))) return;
        realmState.put("ejeLoginProvider", "miba");
        putRealm(state, use.ownerKey, use.realm, realmState);
        writeUse(context, use, state);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Compares the saved username of the Use's account with the observed identity through the
   * recovery policy; a stale Use, a removed account or an error gives false.
   */
  static boolean observedIdentityMatches(
    Context context,
    Use use,
    String actualIdentity,
    boolean confirmedObservation
  ) {
    try {
      synchronized (LOCK) {
        if (use == null || !use.isCurrent(context)) return false;
        JSONArray accounts = realmState(read(context), use.ownerKey, use.realm)
          .optJSONArray("accounts");
        JSONObject account = find(accounts, use.accountId);
        return account != null && CourtAutoLoginRecoveryPolicy.identityMatches(
          account.optString("username"),
          actualIdentity,
          confirmedObservation
        );
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  // Compares the identity reported by the EJE server with the saved username.
  static boolean ejeServerIdentityMatches(
    Context context,
    Use use,
    CourtEjeIdentityProof.Result proof,
    boolean recoveryAlreadyAuthorized
  ) {
    try {
      synchronized (LOCK) {
        if (use == null || !"eje".equals(use.realm) || !use.isCurrent(context)) return false;
        JSONObject account = find(
          realmState(read(context), use.ownerKey, use.realm).optJSONArray("accounts"),
          use.accountId
        );
        return account != null && CourtAutoLoginRecoveryPolicy.ejeServerIdentityMatches(
          account.optString("username"),
          proof.username,
          proof.confirmed,
          recoveryAlreadyAuthorized
        );
      }
    } catch (Exception ignored) { return false; }
  }

  // Lifts a voluntary logout pause when the recovery policy allows it.
  static boolean releaseVoluntaryLogoutForUserIntent(
    Context context,
    String ownerKey,
    long accountEpoch,
    String realm
  ) {
    try {
      synchronized (LOCK) {
        AutoScanManager.SessionBinding binding = requireOwner(
          context,
          new JSONObject()
            .put("ownerKey", ownerKey)
            .put("accountEpoch", accountEpoch)
        );
        requireDurableBoundary(binding, realm);
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, ownerKey, realm);
        if (!CourtAutoLoginRecoveryPolicy.releaseVoluntary(
          realmState,
          System.currentTimeMillis()
        )) {
          return false;
        }
        realmState
          .put("manualLogout", false)
          .put("state", "ready")
          .put("pauseReason", "")
          .put("attempts", 0)
          .put("nextAttemptAt", 0);
        clearAttemptTicket(realmState);
        putRealm(state, ownerKey, realm, realmState);
        writeBound(context, binding, state);
        return true;
      }
    } catch (Exception ignored) { return false; }
  }

  /**
   * Removes the four ticket fields that claimProviderAttempt and claimMibaFallback write.
   */
  private static void clearAttemptTicket(JSONObject state) {
    state.remove("loginAttemptId");
    state.remove("loginAttemptProvider");
    state.remove("loginAttemptDispatched");
    state.remove("loginAttemptFallback");
  }

  /**
   * Records a login result for the Use's realm. Unknown outcome strings are ignored silently, and
   * the result is written with writeUse, whose failure is ignored too.
   */
  static void outcome(Context context, Use use, String outcome) {
    // Only authentication outcomes are recorded.
    if (!Arrays.asList(
      "authenticated",
      "challenge",
      "rejected",
      "transient",
      "manual-logout",
      "identity-unverified"
    ).contains(outcome)) return;
    try {
      synchronized (LOCK) {
        if (!use.isCurrent(context)) return;
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        // Examples with configurationPending true: "authenticated" is ignored; "rejected" is
        // ignored unless the ticket was dispatched; "manual-logout" is always recorded.
        if (realmState.optBoolean("configurationPending") &&
            ("authenticated".equals(outcome) ||
              !realmState.optBoolean("loginAttemptDispatched") &&
                !"manual-logout".equals(outcome))) {
          // A pending account ignores success, and ignores other outcomes
          // unless an attempt was dispatched or the user logged out.
          return;
        }
        realmState.put("state", outcome);
        // Success drops the account's remembered recovery and clears attempts, cooldown, pause and
        // ticket. The revision is left as is, so Uses stay current.
        if ("authenticated".equals(outcome)) forgetRecovery(realmState, use.accountId);
        if ("authenticated".equals(outcome)) {
          realmState.put("attempts", 0).put("nextAttemptAt", 0)
            .put("manualLogout", false).put("pauseReason", "");
          clearAttemptTicket(realmState);
        }
        // Unlike manualLogout, this only flags the state; it does not bump the boundary counter or
        // the revision.
        if ("manual-logout".equals(outcome)) {
          realmState.put("manualLogout", true);
        }
        putRealm(state, use.ownerKey, use.realm, realmState);
        writeUse(context, use, state);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Pauses the realm for whoever is signed in now; failures, including no signed-in owner, are
   * swallowed.
   */
  static void manualLogout(Context context, String realm) {
    try {
      AutoScanManager.SessionBinding expected = requireOwner(context, null);
      manualLogout(context, realm, expected.ownerKey, expected.accountEpoch);
    } catch (Exception ignored) {
    }
  }

  /**
   * Non-voluntary pause for a given owner and epoch.
   */
  static void manualLogout(
    Context context,
    String realm,
    String originOwner,
    long originEpoch
  ) {
    pauseManualBoundary(context, realm, originOwner, originEpoch, false);
  }

  /**
   * Voluntary pause; the voluntary flag changes which pause reason and state pauseManualBoundary
   * writes.
   */
  static void voluntaryLogout(
    Context context,
    String realm,
    String ownerKey,
    long accountEpoch
  ) {
    pauseManualBoundary(context, realm, ownerKey, accountEpoch, true);
  }

  /**
   * Pauses automatic recovery for one realm. The owner is checked before the lock, and all
   * failures are swallowed. If any later step throws, the boundary stays in
   * UNPERSISTED_BOUNDARIES, and that realm refuses acquireUse, captureIdentity and choose until a
   * later pause is written or a select is saved.
   */
  private static void pauseManualBoundary(
    Context context,
    String realm,
    String originOwner,
    long originEpoch,
    boolean voluntary
  ) {
    try {
      AutoScanManager.SessionBinding owner = requireOwner(context, new JSONObject()
        .put("ownerKey", originOwner)
        .put("accountEpoch", originEpoch));
      synchronized (LOCK) {
        String boundary = boundaryKey(owner.ownerKey, owner.accountEpoch, realm);
        // Close admission for this realm before anything else; the boundary
        // stays unpersisted until the pause is written.
        MANUAL_BOUNDARIES.merge(boundary, 1L, Long::sum);
        // The counter increment makes every earlier Use for this boundary stale at once, even
        // though the pause itself is written only at the end.
        UNPERSISTED_BOUNDARIES.add(boundary);
        // Clear the realm's stored session evidence.
        if ("pjn".equals(realm)) {
          CourtSessionManager.clearPjnMainEvidence(
            context,
            owner.ownerKey,
            owner.accountEpoch
          );
        }
        if ("pjn".equals(realm) || "mev".equals(realm)) {
          CourtCookieVault.clearSource(context, realm, owner.ownerKey, owner.accountEpoch);
        }
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, owner.ownerKey, realm);
        // A voluntary logout of a realm in "challenge", unless that pause came from a manual
        // account change, clears manualLogout and the pause reason and leaves the state as
        // "challenge".
        boolean previousVoluntary = voluntary
          && "challenge".equals(realmState.optString("state"))
          && !"manual-account-change".equals(realmState.optString("pauseReason"));
        // Example: a non-voluntary pause with manualLogout true, pauseReason "voluntary" and state
        // "manual-logout" is not stronger, so it writes pauseReason "manual-account-change" and
        // state "manual-logout". When stronger, the existing state is kept with reason
        // "manual-account-change".
        boolean stronger = CourtAutoLoginRecoveryPolicy.strongPause(
          realmState.optString("state")
        ) && !"manual-logout".equals(realmState.optString("state"))
          || !voluntary
            && realmState.optBoolean("manualLogout")
            && !"voluntary".equals(realmState.optString("pauseReason"));
        // A pending account without a dispatched attempt keeps its pause fields.
        if (!realmState.optBoolean("configurationPending") ||
            realmState.optBoolean("loginAttemptDispatched")) {
          if (previousVoluntary) {
            realmState.put("manualLogout", false).put("pauseReason", "");
          } else {
            realmState.put("manualLogout", true)
              .put(
                "pauseReason",
                voluntary && !stronger
                  ? "voluntary"
                  : "manual-account-change"
              )
              .put("state", stronger ? realmState.optString("state") : "manual-logout");
          }
        }
        // The revision and the generation are bumped even when a pending realm kept its fields, so
        // Uses captured before the pause fail isCurrent.
        realmState.put("revision", realmState.optLong("revision") + 1);
        IDENTITY_GENERATION.incrementAndGet();
        putRealm(state, owner.ownerKey, realm, realmState);
        writeBound(context, owner, state);
        // Reached only after writeBound succeeded; this reopens the realm for new Uses.
        UNPERSISTED_BOUNDARIES.remove(boundary);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Newline-joined owner, epoch and realm; used both for MANUAL_BOUNDARIES and for
   * UNPERSISTED_BOUNDARIES.
   */
  private static String boundaryKey(String ownerKey, long accountEpoch, String realm) {
    return ownerKey + "\n" + accountEpoch + "\n" + realm;
  }

  /**
   * 0 until the first pause of that boundary in this process, matching the default a Use records.
   */
  static long manualBoundaryVersion(String ownerKey, long accountEpoch, String realm) {
    return MANUAL_BOUNDARIES.getOrDefault(boundaryKey(ownerKey, accountEpoch, realm), 0L);
  }

  /**
   * Throws while a pause for this owner, epoch and realm is recorded as not persisted.
   */
  private static void requireDurableBoundary(AutoScanManager.SessionBinding owner, String realm) {
    if (UNPERSISTED_BOUNDARIES.contains(boundaryKey(owner.ownerKey, owner.accountEpoch, realm))) {
      throw new IllegalStateException("No se pudo guardar el cambio de sesion judicial. Revisa sus cuentas antes de continuar.");
    }
  }

  // A completed manual login pauses automatic recovery for that realm while
  // the given binding is still current.
  static void manualLoginCompleted(
    Context context,
    String ownerKey,
    long accountEpoch,
    String realm
  ) {
    if (!AutoScanManager.sessionBindingMatchesSnapshot(
      context,
      ownerKey,
      accountEpoch,
      false
    )) return;
    manualLogout(context, realm, ownerKey, accountEpoch);
  }

  /**
   * For any realm and source other than pjn with pjn-scw, a current Use passes without comparison.
   * For that pair, the revision, the selection and the policy's identity match must all hold, and
   * the Use must still be current afterwards.
   */
  static boolean observedScwIdentityMatches(
    Context context,
    Use use,
    String source,
    String actualIdentity
  ) {
    if (use == null || !use.isCurrent(context)) return false;
    // Only PJN SCW observations are checked against the saved account.
    if (!"pjn".equals(use.realm) || !"pjn-scw".equals(source)) return true;
    try {
      synchronized (LOCK) {
        if (!use.isCurrent(context)) return false;
        JSONObject state = realmState(read(context), use.ownerKey, use.realm);
        if (use.revision != state.optLong("revision") ||
            !use.accountId.equals(state.optString("selectedId"))) return false;
        JSONObject account = find(state.optJSONArray("accounts"), use.accountId);
        String savedIdentity = account == null ? "" : account.optString("username");
        return CourtAccountsPolicy.observedScwIdentityMatches(
          use.realm,
          source,
          use.accountId,
          savedIdentity,
          actualIdentity
        ) && use.isCurrent(context);
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * A null or stale Use, or a failure, is treated as pending.
   */
  static boolean configurationPending(Context context, Use use) {
    try {
      synchronized (LOCK) {
        if (use == null || !use.isCurrent(context)) return true;
        return realmState(read(context), use.ownerKey, use.realm)
          .optBoolean("configurationPending");
      }
    } catch (Exception ignored) {
      return true;
    }
  }

  // A pending account that still carries pause or attempt state, without a
  // dispatched attempt, may not be promoted by a proof.
  private static boolean retainedProofWouldRefund(JSONObject state) {
    return state.optBoolean("configurationPending") &&
      !state.optBoolean("loginAttemptDispatched") &&
      (state.optInt("attempts") > 0 || state.optLong("nextAttemptAt") > 0 ||
        state.optBoolean("manualLogout") ||
        !state.optString("pauseReason").isEmpty() ||
        CourtAutoLoginRecoveryPolicy.strongPause(state.optString("state")));
  }

  /**
   * Accepted sources are the five names that clearIdentityProofs removes. The timestamp key is
   * built from the proof source but is stored in the Use's realm state.
   */
  static void noteProof(Context context, Use use, String realm) {
    if (!Arrays.asList(
      "pjn-main",
      "pjn-scw",
      "mev",
      "eje",
      "scba-notificaciones"
    ).contains(realm)) return;
    try {
      synchronized (LOCK) {
        if (!use.isCurrent(context)) return;
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        // Pending accounts are promoted only by noteSelectedProof.
        if (realmState.optBoolean("configurationPending")) return;
        realmState.put(realm + "AuthenticatedAt", System.currentTimeMillis());
        putRealm(state, use.ownerKey, use.realm, realmState);
        writeUse(context, use, state);
      }
    } catch (Exception ignored) {
    }
  }

  // Clears the pending flag once the selected account's identity is proven.
  static boolean noteSelectedProof(
    Context context,
    Use use,
    String realm,
    String actualIdentity,
    boolean credentialProof,
    String outcomeAttemptId
  ) {
    try {
      synchronized (LOCK) {
        if (use == null || !use.isCurrent(context)) return false;
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        JSONObject account = find(realmState.optJSONArray("accounts"), use.accountId);
        if (account == null || retainedProofWouldRefund(realmState)) return false;
        // The ternary binds last, so each branch is one whole || or && expression.
        boolean mayPromote = ("mev".equals(use.realm) || "scba-notificaciones".equals(use.realm)) &&
            use.realm.equals(realm)
          ? actualIdentity != null &&
              !actualIdentity.trim().isEmpty() &&
              CourtAutoLoginRecoveryPolicy.identityMatches(
                account.optString("username"),
                actualIdentity,
                false
              ) ||
            credentialProof &&
              outcomeAttemptId != null &&
              !outcomeAttemptId.isEmpty() &&
              outcomeAttemptId.equals(realmState.optString("loginAttemptId")) &&
              realmState.optBoolean("loginAttemptDispatched")
          : "pjn".equals(use.realm) && "pjn-scw".equals(realm) &&
            CourtAccountsPolicy.observedScwIdentityMatches(
              use.realm,
              realm,
              use.accountId,
              account.optString("username"),
              actualIdentity
            );
        // The Use is rechecked after the policy calls, since it may have gone stale meanwhile.
        if (!mayPromote || !use.isCurrent(context)) return false;
        realmState.put("configurationPending", false);
        putRealm(state, use.ownerKey, use.realm, realmState);
        return writeUse(context, use, state);
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * The identity check re-enters LOCK from the same thread, and the store is read again afterwards
   * for the pending checks and the write.
   */
  static boolean noteSelectedEjeProof(
    Context context,
    Use use,
    CourtEjeIdentityProof.Result proof,
    boolean recoveryAlreadyAuthorized
  ) {
    try {
      synchronized (LOCK) {
        if (use == null
            || !ejeServerIdentityMatches(
              context,
              use,
              proof,
              recoveryAlreadyAuthorized
            )) return false;
        JSONObject state = read(context);
        JSONObject realmState = realmState(state, use.ownerKey, use.realm);
        if (!use.isCurrent(context) || retainedProofWouldRefund(realmState)) return false;
        realmState.put("configurationPending", false);
        putRealm(state, use.ownerKey, use.realm, realmState);
        return writeUse(context, use, state);
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Missing data reads as an empty document; a value longer than 4 * 1024 * 1024 characters is
   * rejected, and malformed JSON throws from the parser.
   */
  private static JSONObject read(Context context) throws Exception {
    String stored = SecureStorePlugin.readValue(context, KEY);
    if (stored.length() > 4 * 1024 * 1024) {
      throw new IllegalStateException("El almacen de cuentas judiciales no es valido.");
    }
    return stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
  }

  /**
   * Returns the live nested object when present, so edits change the store in place. Otherwise it
   * returns a detached empty object, which is why every writer calls putRealm before writing.
   */
  static JSONObject realmState(JSONObject store, String ownerKey, String realm) {
    JSONObject owner = store.optJSONObject(ownerKey);
    JSONObject state = owner == null ? null : owner.optJSONObject(realm);
    return state == null ? new JSONObject() : state;
  }

  /**
   * Creates the owner entry on first use and attaches the realm state, which makes a detached
   * object from realmState part of the store.
   */
  static void putRealm(JSONObject store, String ownerKey, String realm, JSONObject state)
    throws Exception {
    JSONObject owner = store.optJSONObject(ownerKey);
    if (owner == null) owner = new JSONObject();
    owner.put(realm, state);
    store.put(ownerKey, owner);
  }

  /**
   * Null or empty ids never match; entries that are not objects are skipped, and the first match
   * wins.
   */
  private static JSONObject find(JSONArray accounts, String id) {
    if (id == null || id.isEmpty()) return null;
    for (int index = 0; accounts != null && index < accounts.length(); index += 1) {
      JSONObject account = accounts.optJSONObject(index);
      if (account != null && id.equals(account.optString("id"))) return account;
    }
    return null;
  }

  // Every write invalidates the cached recovery sources.
  private static boolean writeUse(Context context, Use use, JSONObject store) {
    recoveryMetadataGeneration += 1;
    return AutoScanManager.runIfSessionBindingCurrent(
      context,
      use.ownerKey,
      use.accountEpoch,
      false,
      () -> {
        try {
          SecureStorePlugin.writeValue(context, KEY, store.toString());
          return true;
        } catch (Exception ignored) {
          return false;
        }
      }
    );
  }

  /**
   * Same write as writeUse, but bound to a checked owner and throwing instead of returning false,
   * so mutate and the pause paths stop before any step that needs the write.
   */
  private static void writeBound(
    Context context,
    AutoScanManager.SessionBinding owner,
    JSONObject store
  ) throws Exception {
    recoveryMetadataGeneration += 1;
    if (!AutoScanManager.runIfSessionBindingCurrent(
      context,
      owner.ownerKey,
      owner.accountEpoch,
      false,
      () -> {
        try {
          SecureStorePlugin.writeValue(context, KEY, store.toString());
          return true;
        } catch (Exception ignored) {
          return false;
        }
      }
    )) {
      throw new IllegalStateException("No se pudo guardar la cuenta judicial. La sesion puede haber cambiado.");
    }
  }

  /**
   * Identity captured at one moment: owner, epoch, realm, selected account, revision and boundary
   * counter. Every later operation compares these with the present, so a Use never follows a
   * selection, pause or sign-in change.
   */
  static final class Use implements AutoCloseable {
    final String ownerKey;
    final long accountEpoch;
    final String realm;
    private final boolean exclusive;
    final String accountId;
    final long revision;
    private final String boundaryKey;
    private final long manualBoundary;
    /**
     * Volatile because discardStaleUses and isCurrentFast read it, and close writes it, for
     * non-exclusive Uses without holding the lock.
     */
    private volatile boolean closed;
    // Identity generation last confirmed for this use; refreshed after a
    // successful revalidation.
    private volatile long generation;

    /**
     * Exclusive by default; acquireUse uses this form, the snapshot methods the four-argument one.
     */
    Use(
      AutoScanManager.SessionBinding owner,
      String realm,
      JSONObject state
    ) {
      this(owner, realm, state, true);
    }

    Use(
      AutoScanManager.SessionBinding owner,
      String realm,
      JSONObject state,
      boolean exclusive
    ) {
      ownerKey = owner.ownerKey;
      accountEpoch = owner.accountEpoch;
      this.realm = realm;
      this.exclusive = exclusive;
      // With no selection, accountId is "" and revision 0, values that find and the match checks
      // treat as no account.
      accountId = state.optString("selectedId");
      revision = state.optLong("revision");
      boundaryKey = CourtAccountsStore.boundaryKey(ownerKey, accountEpoch, realm);
      manualBoundary = CourtAccountsStore.MANUAL_BOUNDARIES.getOrDefault(boundaryKey, 0L);
      generation = CourtAccountsStore.IDENTITY_GENERATION.get();
    }

    /**
     * Closed, paused or rebound Uses fail at once. If the generation has not moved, the Use is
     * current without a read; otherwise the store is reread under LOCK. Example: an edit in
     * another realm bumps the generation, this realm's revision is unchanged, so the Use stays
     * current and its generation is refreshed.
     */
    boolean isCurrent(Context context) {
      if (closed ||
          manualBoundary !=
            CourtAccountsStore.MANUAL_BOUNDARIES.getOrDefault(boundaryKey, 0L) ||
          !AutoScanManager.sessionBindingMatchesSnapshot(
            context,
            ownerKey,
            accountEpoch,
            false
          )) return false;
      long currentGeneration = generation;
      long nextGeneration = CourtAccountsStore.IDENTITY_GENERATION.get();
      if (currentGeneration == nextGeneration) return true;
      synchronized (LOCK) {
        try {
          JSONObject state = CourtAccountsStore.realmState(
            CourtAccountsStore.read(context),
            ownerKey,
            realm
          );
          boolean current = !closed &&
            revision == state.optLong("revision") &&
            accountId.equals(state.optString("selectedId"));
          if (current) generation = CourtAccountsStore.IDENTITY_GENERATION.get();
          return current;
        } catch (Exception ignored) {
          return false;
        }
      }
    }

    /**
     * Lock-free variant without a store read: any generation bump, even from another realm,
     * reports not current until isCurrent refreshes the generation.
     */
    boolean isCurrentFast(Context context) {
      return !closed &&
        generation == CourtAccountsStore.IDENTITY_GENERATION.get() &&
        manualBoundary ==
          CourtAccountsStore.MANUAL_BOUNDARIES.getOrDefault(boundaryKey, 0L) &&
        AutoScanManager.sessionBindingMatchesSnapshot(
          context,
          ownerKey,
          accountEpoch,
          false
        );
    }

    /**
     * Closing is idempotent. An exclusive Use leaves USES under the lock, which lets the next
     * acquireUse or mutate proceed.
     */
    @Override
    public void close() {
      if (!exclusive) {
        closed = true;
        return;
      }
      synchronized (LOCK) {
        closed = true;
        USES.remove(this);
      }
    }
  }
}
