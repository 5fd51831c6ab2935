/*
 * Keeps per-source viewer logout state for "mev" and "eje" in shared preferences, scoped by owner
 * and account epoch and versioned by a revision counter. capture snapshots the current revision,
 * and retire and confirm write new states through transition. transition runs inside the
 * session-binding guard and writes only if the stored revision still equals the snapshot, so
 * concurrent holders cannot overwrite each other. heldForActive, preventsClaim and project read a
 * held state for the active session to block claims or rewrite reported status.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class CourtLogoutEvidence {
    /**
     * revision is the stored generation seen when this instance was made.
     */
    final String owner, source;
    final long epoch, revision;
    private CourtLogoutEvidence(String owner, long epoch, String source, long revision) {
        this.owner = owner;
        this.epoch = epoch;
        this.source = source;
        this.revision = revision;
    }

    static boolean supports(String source) { return "mev".equals(source) || "eje".equals(source); }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pelbefen_court_sessions_v1", Context.MODE_PRIVATE);
    }

    /**
     * Gives prefixes such as "mev.viewerLogout.", followed by "owner", "epoch", "revision", "at"
     * and "state".
     */
    private String key() { return source + ".viewerLogout."; }

    /**
     * A missing epoch reads as -1.
     */
    private boolean hasScope(SharedPreferences prefs) {
        return owner.equals(prefs.getString(key() + "owner", ""))
                && epoch == prefs.getLong(key() + "epoch", -1L);
    }

    /**
     * Another owner's or epoch's revision counts as 0 for this scope.
     */
    private long generation(SharedPreferences prefs) {
        return hasScope(prefs) ? prefs.getLong(key() + "revision", 0L) : 0L;
    }

    /**
     * The temporary instance with revision 0 exists only to read the generation under this scope;
     * an unsupported source or empty owner gives null.
     */
    static CourtLogoutEvidence capture(Context context, String owner, long epoch, String source) {
        if (!supports(source) || owner == null || owner.isEmpty()) return null;
        return new CourtLogoutEvidence(owner, epoch, source,
                new CourtLogoutEvidence(owner, epoch, source, 0L).generation(prefs(context)));
    }

    /**
     * False once the binding changes or any transition has bumped the revision since capture.
     */
    boolean current(Context context) {
        return AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)
                && revision == generation(prefs(context));
    }

    /**
     * The returned instance carries revision + 1, matching what transition wrote, so it can be
     * confirmed next.
     */
    CourtLogoutEvidence retire(Context context) {
        return transition(context, "retired", false) ? new CourtLogoutEvidence(owner, epoch, source, revision + 1) : null;
    }

    /**
     * Only "authenticated" or "closed" are accepted. When nothing is held there is nothing to
     * write, so the result just rechecks currency.
     */
    boolean confirm(Context context, String signal) {
        if (!"authenticated".equals(signal) && !"closed".equals(signal) || !current(context)) return false;
        if (!holds(context)) return current(context);
        return transition(context, signal, true);
    }

    /**
     * Writing "authenticated" stores an empty state, so the hold ends.
     */
    private boolean holds(Context context) {
        SharedPreferences p = prefs(context);
        return hasScope(p) && !p.getString(key() + "state", "").isEmpty();
    }

    private boolean transition(Context context, String value, boolean committedProbe) {
        // One-element array so the lambda can report whether a write committed.
        boolean[] committed = new boolean[] {false};
        boolean bound = AutoScanManager.runIfSessionBindingCurrent(context, owner, epoch, false, () -> {
            SharedPreferences p = prefs(context);
            if (revision != generation(p)) return false;
            // Repeating "closed" returns true without writing or bumping the revision, leaving
            // committed false, so no trace or probe follows.
            if ("closed".equals(value) && hasScope(p)
                    && "closed".equals(p.getString(key() + "state", ""))) return true;
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = p.edit()
                    .putString(key() + "owner", owner)
                    .putLong(key() + "epoch", epoch)
                    .putLong(key() + "revision", revision + 1)
                    .putLong(key() + "at", now)
                    .putString(key() + "state", "authenticated".equals(value) ? "" : value);
            // "retired" zeroes authentication and coordination times. "closed" and "authenticated"
            // record an outcome and reset suspected-loss counters, with "closed" zeroing
            // lastAuthenticatedAt.
            if (!"authenticated".equals(value) && !"closed".equals(value)) {
                editor.putLong(source + ".lastAuthenticatedAt", 0)
                        .putLong(source + ".lastCoordinationEvidenceAt", 0);
            } else {
                String outcome = "closed".equals(value) ? "SESSION_LOST" : "AUTHENTICATED";
                editor.putLong(source + ".lastCompletedAt", now)
                        .putLong(source + ".lastCoordinationEvidenceAt", now)
                        .putLong(source + ".lastAuthenticatedAt", "closed".equals(value) ? 0 : now)
                        .putString(source + ".lastOutcome", outcome)
                        .putString(source + ".lastSignal", outcome)
                        .putInt(source + ".suspectedLossCount", 0)
                        .putLong(source + ".lastSuspectedLossAt", 0);
            }
            if (!editor.commit()) return false;
            committed[0] = true;
            return true;
        });
        // Tracing and the probe notification happen only after a real commit, and the probe only
        // for confirm.
        if (bound && committed[0]) {
            if ("retired".equals(value)) {
                trace(context, "viewer_logout_retired", "ok", "completed");
            } else {
                trace(context, "viewer_logout_checked",
                        "closed".equals(value) ? "ok" : "authenticated",
                        "closed".equals(value) ? "login_required" : "completed");
            }
            if (committedProbe) {
                ScanCoordinationManager.sessionProbeFinished(
                        context, owner, epoch, NativeLicenseGate.credentialFingerprint(context));
            }
        }
        return bound;
    }

    /**
     * Traces only while the active binding is this owner and epoch; diagnostic failures are
     * ignored.
     */
    void trace(Context context, String code, String outcome, String reason) {
        AutoScanManager.SessionBinding active =
                AutoScanManager.activeSessionBindingSnapshot(context, false);
        if (active == null || !owner.equals(active.ownerKey) || epoch != active.accountEpoch) return;
        try {
            AndroidDiagnosticStore.append(context, new JSONObject()
                    .put("component", "session").put("code", code).put("source", source)
                    .put("outcome", outcome).put("reason", reason), active);
        } catch (Exception ignored) {
        }
    }

    /**
     * The first state check ignores scope; holds then verifies owner and epoch for the active
     * session.
     */
    private static CourtLogoutEvidence heldForActive(Context context, String source) {
        if (!supports(source)
                || prefs(context).getString(source + ".viewerLogout.state", "").isEmpty()) return null;
        CourtLogoutEvidence evidence = capture(context,
                AutoScanManager.activeOwnerKeySnapshot(context),
                AutoScanManager.activeSessionEpochSnapshot(context), source);
        return evidence != null && evidence.holds(context) ? evidence : null;
    }

    static boolean preventsClaim(Context context, String source) {
        return heldForActive(context, source) != null;
    }

    /**
     * Strictly later than the stored check time, which defaults to 0.
     */
    boolean newerDocument(Context context, long observedAt) {
        return current(context) && observedAt > prefs(context).getLong(key() + "at", 0L);
    }

    /**
     * "closed" reports SESSION_LOST with coordination evidence at the check time; any other held
     * state, such as "retired", reports INCONCLUSIVE with 0.
     */
    static void project(Context context, String source, JSONObject json) throws Exception {
        CourtLogoutEvidence evidence = heldForActive(context, source);
        if (evidence == null) return;
        SharedPreferences prefs = prefs(context);
        long checkedAt = prefs.getLong(evidence.key() + "at", 0L);
        boolean closed = "closed".equals(prefs.getString(evidence.key() + "state", ""));
        if (evidence.current(context)) json.put("lastAuthenticatedAt", 0)
                .put("lastCompletedAt", checkedAt)
                .put("lastCoordinationEvidenceAt", closed ? checkedAt : 0L)
                .put("lastOutcome", closed ? "SESSION_LOST" : "INCONCLUSIVE")
                .put("lastSignal", closed ? "SESSION_LOST" : "INCONCLUSIVE")
                .put("suspectedLossCount", 0);
    }
}
