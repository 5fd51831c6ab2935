/*
 * Captures the context, owner key and account epoch in force when a panel request started. A later
 * response is applied only while those still equal the current values. claim also lets at most one
 * matching response through per binding, and only when the caller reports an empty queue.
 */
package ar.com.pelbefen.app;

/** Binds asynchronous movement responses to an immutable panel-activation epoch. */
final class MovementPanelRequestBinding {
    final String contextId;
    final String ownerKey;
    final long accountEpoch;
    private boolean claimed;

    MovementPanelRequestBinding(String contextId, String ownerKey, long accountEpoch) {
        // Nulls become "", which matches() always rejects.
        this.contextId = contextId == null ? "" : contextId;
        this.ownerKey = ownerKey == null ? "" : ownerKey;
        this.accountEpoch = accountEpoch;
    }

    boolean matches(String contextId, String ownerKey, long accountEpoch) {
        return !this.contextId.isEmpty()
                && !this.ownerKey.isEmpty()
                && this.accountEpoch >= 0L
                && this.contextId.equals(contextId)
                && this.ownerKey.equals(ownerKey)
                && this.accountEpoch == accountEpoch;
    }

    boolean claim(String contextId, String ownerKey, long accountEpoch, boolean emptyQueue) {
        // A failed claim leaves the flag unset, so a later matching call can still succeed once.
        if (claimed || !emptyQueue || !matches(contextId, ownerKey, accountEpoch)) return false;
        claimed = true;
        return true;
    }
}
