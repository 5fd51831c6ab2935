/*
 * Decides whether a saved PJN case session, taken from MovementPanelSessionStore, may serve as the
 * context of a movement-panel navigation. capture builds an instance only for a stored
 * non-ephemeral pjn session that matches the given owner and account epoch, has a permanent case
 * URL and has a parsable case number. navigationStarted then records an epoch, confirm checks that
 * epoch's page details and marks it confirmed, and current returns the original session only when
 * both epochs match. Any failed owner, store or identity check sets retired, which is never
 * cleared and makes every later bound check fail.
 */
package ar.com.pelbefen.app;

import java.net.URI;

final class SavedPjnMovementContextCandidate {
    private final String contextId;
    private final String caseId;
    private final String number;
    private final String owner;
    private final long accountEpoch;
    private final String stableUrl;
    private final MovementPanelSessionStore.Session original;
    /**
     * -1 means no epoch yet; callers must pass positive epochs for any match.
     */
    private long navigationEpoch = -1;
    private long confirmedEpoch = -1;
    private boolean retired;

    private SavedPjnMovementContextCandidate(
            String contextId, String number, String owner,
            long accountEpoch, MovementPanelSessionStore.Session session) {
        this.contextId = contextId;
        this.number = number;
        this.owner = owner;
        this.accountEpoch = accountEpoch;
        original = session;
        caseId = session.caseId;
        stableUrl = session.caseUrl;
    }

    /**
     * Returns null when any check fails; number is checked only for being parsable here and for an
     * exact match in confirm.
     */
    static SavedPjnMovementContextCandidate capture(
            String contextId, String number, String owner, long accountEpoch) {
        MovementPanelSessionStore.Session session =
                MovementPanelSessionStore.get(contextId);
        if (session == null || session.caseId.isEmpty()
                || !"pjn".equals(session.source) || session.ephemeralCase != null
                || owner == null || owner.isEmpty() || accountEpoch < 0
                || !owner.equals(session.ownerKey)
                || accountEpoch != session.accountEpoch
                || PortalImportPjnReference.parse(number) == null
                || !permanent(session.caseUrl)) return null;
        return new SavedPjnMovementContextCandidate(
                contextId, number, owner, accountEpoch, session);
    }

    /**
     * Retires on a non-positive epoch, an unreliable signal, an epoch other than an already
     * confirmed one, or a non-empty URL that is not the same permanent case. A null or empty URL
     * keeps the candidate; e.g. with epoch 5 confirmed, navigationStarted(6, ...) retires it.
     */
    void navigationStarted(long epoch, boolean reliable, String url) {
        if (retired) return;
        if (epoch <= 0 || !reliable
                || confirmedEpoch > 0 && epoch != confirmedEpoch
                || url != null && !url.isEmpty()
                && !samePermanent(stableUrl, url)) retired = true;
        else navigationEpoch = epoch;
    }

    boolean confirm(long epoch, boolean pjn, boolean blocked, String source,
                    String confirmedNumber, String pendingUrl,
                    String committedUrl, String owner, long accountEpoch,
                    boolean ownerScoped) {
        if (!bound(owner, accountEpoch, ownerScoped)) return false;
        if (epoch <= 0 || epoch != navigationEpoch) return false;
        // A blocked page, a non-pjn source or an earlier confirmation retires the candidate; a
        // first check where pjn is false but source is "pjn" only returns false.
        if (!pjn || blocked || !"pjn".equals(source)) {
            if (confirmedEpoch > 0 || blocked || !"pjn".equals(source)) {
                retired = true;
            }
            return false;
        }
        // A case number that differs from the captured one, or cannot be parsed, retires the
        // candidate.
        if (!PortalImportPjnReference.exact(
                PortalImportPjnReference.parse(number),
                PortalImportPjnReference.parse(confirmedNumber))) {
            retired = true;
            return false;
        }
        // committedUrl must always be the same permanent case; pendingUrl must be too, unless the
        // same epoch is being confirmed again with no pending URL.
        if ((epoch != confirmedEpoch || pendingUrl != null && !pendingUrl.isEmpty())
                && !samePermanent(stableUrl, pendingUrl)
                || !samePermanent(stableUrl, committedUrl)) {
            // A mismatch that is not a permanent URL, such as an interim page, fails without
            // retiring unless an epoch was already confirmed.
            if (confirmedEpoch > 0 || permanent(pendingUrl)
                    || permanent(committedUrl)) retired = true;
            return false;
        }
        // This identity check fails without retiring.
        if (!PortalCaseRules.scanIdentityMatches(
                "pjn", source, source, stableUrl, stableUrl,
                number, confirmedNumber)) return false;
        confirmedEpoch = epoch;
        return true;
    }

    /**
     * Also runs bound, so a stale owner or a replaced session both returns null and retires.
     */
    MovementPanelSessionStore.Session current(
            long epoch, String owner, long accountEpoch, boolean ownerScoped) {
        return epoch > 0 && epoch == navigationEpoch && epoch == confirmedEpoch
                && bound(owner, accountEpoch, ownerScoped) ? original : null;
    }

    /**
     * True as soon as the navigation epoch matches, before any confirmation.
     */
    boolean requiresStrictReference(
            long epoch, String owner, long accountEpoch, boolean ownerScoped) {
        return epoch > 0 && epoch == navigationEpoch
                && bound(owner, accountEpoch, ownerScoped);
    }
    String contextId() { return contextId; }
    String caseNumber() { return number; }
    String permanentForDocumentReturn(
            String owner, long accountEpoch, boolean ownerScoped) {
        // Returns "" when the binding fails, which also retires the candidate.
        return bound(owner, accountEpoch, ownerScoped) ? stableUrl : "";
    }
    void retire() { retired = true; }

    /**
     * Each failure retires the candidate as a side effect. The store entry must be the same object
     * as the captured one (==), so a replaced session retires it even with equal contents; a null
     * entry fails that comparison before any field is read.
     */
    private boolean bound(
            String owner, long accountEpoch, boolean ownerScoped) {
        if (retired || !ownerScoped || !this.owner.equals(owner)
                || this.accountEpoch != accountEpoch) {
            retired = true;
            return false;
        }
        MovementPanelSessionStore.Session current =
                MovementPanelSessionStore.get(contextId);
        if (current != original || !this.owner.equals(current.ownerKey)
                || this.accountEpoch != current.accountEpoch
                || !caseId.equals(current.caseId)) {
            retired = true;
            return false;
        }
        return true;
    }

    private static boolean permanent(String value) {
        try {
            return PortalImportPjnReference.permanent(
                    new URI(value == null ? "" : value));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Both URLs must be permanent and agree on identificacion, idCamara and eid; a null counts as
     * "", and invalid syntax yields false.
     */
    private static boolean samePermanent(String left, String right) {
        try {
            URI a = new URI(left == null ? "" : left);
            URI b = new URI(right == null ? "" : right);
            if (!PortalImportPjnReference.permanent(a)
                    || !PortalImportPjnReference.permanent(b)) return false;
            String[] names = {"identificacion", "idCamara", "eid"};
            for (String name : names) {
                if (!PortalImportPolicy.param(a, name).equals(
                        PortalImportPolicy.param(b, name))) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
