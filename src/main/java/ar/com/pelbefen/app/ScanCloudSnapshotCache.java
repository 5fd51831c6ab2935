/*
 * Holds at most one confirmed snapshot for the single owner, epoch and fingerprint fixed at
 * construction. confirmedRaw stores data only for that identity and a positive version, and
 * otherwise clears the cache. take hands the snapshot out once and empties the cache whether or
 * not the identity matches.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class ScanCloudSnapshotCache {
    static final class Snapshot {
        final JSONObject data;
        final long version;
        final boolean patchStatusV1;

        Snapshot(JSONObject data, long version, boolean patchStatusV1) {
            this.data = data; this.version = version; this.patchStatusV1 = patchStatusV1;
        }
    }

    private final String owner;
    private final long epoch;
    private final String fingerprint;
    private Snapshot snapshot;

    ScanCloudSnapshotCache(String owner, long epoch, String fingerprint) {
        this.owner = owner; this.epoch = epoch; this.fingerprint = fingerprint;
    }

    boolean matches(String owner, long epoch, String fingerprint) {
        return this.owner.equals(owner) && this.epoch == epoch && this.fingerprint.equals(fingerprint);
    }

    Snapshot take(String owner, long epoch, String fingerprint) {
        // The snapshot is cleared before the match test, so a mismatched request also throws it
        // away.
        Snapshot result = snapshot; snapshot = null;
        return matches(owner, epoch, fingerprint) ? result : null;
    }

    void confirmedRaw(String owner, long epoch, String fingerprint,
            JSONObject data, long version) {
        confirmedRaw(owner, epoch, fingerprint, data, version, false);
    }

    void confirmedRaw(String owner, long epoch, String fingerprint,
            JSONObject data, long version, boolean patchStatusV1) {
        // Null data, a zero or negative version, or another identity leaves the cache empty
        // instead of keeping an older snapshot.
        snapshot = matches(owner, epoch, fingerprint) && data != null && version > 0L
                ? new Snapshot(data, version, patchStatusV1) : null;
    }

    void invalidate() { snapshot = null; }
}
