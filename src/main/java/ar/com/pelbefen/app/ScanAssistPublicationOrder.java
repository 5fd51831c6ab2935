/*
 * Tracks the in-flight wake publications, each keyed by owner, epoch and fingerprint, and decides
 * before idle whether idle work may be deferred. Changes to flights bump a shared revision.
 * Callers take a Snapshot first, and beforeIdle answers REBUILD if the revision moved since then.
 * begin registers a flight, prepared installs the sources it may rely on, and beforeIdle checks
 * network, authority and session state before marking flights deferred. finish removes a flight
 * and leaves a Refresh for a deferred one, which refresh() returns until acknowledged() drops it.
 * clear() bumps clearVersion, so later prepared, finish and grantCurrent calls refuse any flight
 * begun before the clear.
 */
package ar.com.pelbefen.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/** Tracks in-flight wake publications and decides whether idle work may be deferred. */
final class ScanAssistPublicationOrder {
    /**
     * Live flights, at most 8, since begin refuses a ninth. Flights whose window no longer covers
     * the clock are pruned by begin and beforeIdle.
     */
    private final List<Flight> flights = new ArrayList<>();
    /**
     * Pending refreshes left by finished deferred flights. finish keeps at most one per owner,
     * epoch and fingerprint and at most 8 in all, evicting the oldest.
     */
    private final List<Refresh> refreshes = new ArrayList<>();
    /**
     * Incremented only by clear(). Each flight copies it at begin, so a mismatch means the flight
     * predates a clear.
     */
    private long clearVersion;
    /**
     * Bumped under the lock when flights are added, removed, revoked or re-observed, or a refresh
     * is recorded. A Snapshot holding an older value makes beforeIdle return REBUILD.
     */
    private long revision;

    /**
     * Captures the revision together with any pending Refresh for the key. The nested refresh call
     * is fine because Java monitors are reentrant.
     */
    synchronized Snapshot snapshot(String owner, long epoch, String fingerprint) {
        return new Snapshot(revision, refresh(owner, epoch, fingerprint));
    }

    synchronized Flight begin(
            String owner,
            long epoch,
            String fingerprint,
            long began,
            long expires,
            String networkMode,
            String transport,
            JSONObject sessions,
            Guard claim
    ) throws Exception {
        // Drops flights whose window does not contain the new start time. For example, a flight
        // with began 1000 and expires 5000 is dropped by a begin at 5000 (expires is exclusive) or
        // at 900. The revision moves only if something was removed, and this pruning happens even
        // when the checks below then refuse the flight.
        if (flights.removeIf(flight -> began < flight.began || began >= flight.expires)) {
            revision++;
        }
        // A refused flight yields null, not an exception. The window must be positive and at most
        // 120000: began 1000 with expires 121000 is accepted, while 121001 is refused. The list
        // must also hold fewer than 8 flights.
        if (owner == null || owner.isEmpty() || fingerprint == null || fingerprint.isEmpty() || expires <= began
                || expires - began > 120000L
                || sessions == null || claim == null || flights.size() >= 8) return null;
        Flight flight = new Flight(
                owner,
                epoch,
                fingerprint,
                began,
                expires,
                networkMode,
                transport,
                sessions,
                claim
        );
        flight.clearVersion = clearVersion;
        flights.add(flight);
        revision++;
        return flight;
    }

    /**
     * Takes a fresh snapshot, so only changes made while this call runs can force REBUILD.
     */
    Decision beforeIdle(
            String owner,
            long epoch,
            String fingerprint,
            JSONObject sessions,
            JSONObject status,
            LongSupplier minimumTime
    ) {
        return beforeIdle(snapshot(owner, epoch, fingerprint),
                owner, epoch, fingerprint, sessions, status, minimumTime);
    }

    /**
     * Works in three steps. First it collects the unrevoked flights that match the key under the
     * lock. Then it evaluates network, guard and session state for each outside the lock, since
     * Guard.current may block or throw. Finally it rechecks everything under the lock. Returns
     * NONE when no flight matches, REBUILD on any failure or concurrent change, and DEFERRED only
     * when every collected flight stays valid.
     */
    Decision beforeIdle(
            Snapshot snapshot,
            String owner,
            long epoch,
            String fingerprint,
            JSONObject sessions,
            JSONObject status,
            LongSupplier minimumTime
    ) {
        List<Flight> owned;
        synchronized (this) {
            if (snapshot == null || snapshot.revision != revision) return Decision.REBUILD;
            owned = new ArrayList<>();
            for (Flight candidate : flights) {
                if (!candidate.revoked && candidate.matches(owner, epoch, fingerprint)) owned.add(candidate);
            }
        }
        if (owned.isEmpty()) return Decision.NONE;
        for (Flight flight : owned) {
            // Both flags start at false, so an exception below leaves authority not current, and
            // the flight is then revoked with authorityRevoked set.
            boolean authorityCurrent = false;
            boolean changedOutsidePublicationOrder = false;
            try {
                Observation observation = flight.observation;
                JSONObject network = status.optJSONObject("network");
                // The flight counts as current only when the live transport and collaboration
                // network mode equal the values recorded at begin and the guard still reports
                // current. A status without a network object fails this test.
                boolean current = network != null
                        && flight.transport.equals(network.optString("transport"))
                        && flight.networkMode.equals(status.optString("collaboration_network_mode"))
                        && flight.guard.current();
                changedOutsidePublicationOrder = negativeChanged(observation, sessions);
                authorityCurrent = current;
            } catch (Exception failed) {
                // Authority or encoding failure must rebuild and fail closed, not kill the wake worker.
            }
            // Revalidates under the lock because other threads may have changed the flights while
            // the checks ran unlocked.
            synchronized (this) {
                long now = minimumTime.getAsLong();
                if (snapshot.revision != revision || !flights.contains(flight)) return Decision.REBUILD;
                // Returns on the first failing flight, and later flights in the list are not
                // examined. Only an authority failure sets authorityRevoked, which makes a later
                // prepared refuse the flight. A session change only sets revoked, which prepared
                // may clear again. The revision bump sends every other snapshot holder to REBUILD
                // as well.
                if (!authorityCurrent || changedOutsidePublicationOrder) {
                    if (!authorityCurrent) flight.authorityRevoked = true;
                    flight.revoked = true;
                    revision++;
                    return Decision.REBUILD;
                }
                // A flight whose window no longer covers now is removed outright instead of being
                // revoked.
                if (now < flight.began || now >= flight.expires) {
                    flights.remove(flight);
                    revision++;
                    return Decision.REBUILD;
                }
            }
        }
        // The lock was released between iterations, so all collected flights are rechecked against
        // a fresh time before any is marked deferred.
        synchronized (this) {
            long now = minimumTime.getAsLong();
            if (snapshot.revision != revision) return Decision.REBUILD;
            for (Flight flight : owned) {
                if (!flights.contains(flight) || flight.revoked || now < flight.began || now >= flight.expires) {
                    return Decision.REBUILD;
                }
            }
            // Marking a flight deferred does not bump the revision. It only makes finish record a
            // Refresh for that flight.
            for (Flight flight : owned) flight.deferred = true;
            return Decision.DEFERRED;
        }
    }

    /** Reports whether an observed source lost its session or moved to a different unauthenticated state. */
    private static boolean negativeChanged(Observation observation, JSONObject current) {
        // A missing live session map counts as a change.
        if (current == null) return true;
        for (String source : observation.sources) {
            JSONObject stored = observation.sessions.optJSONObject(source);
            JSONObject live = current.optJSONObject(source);
            // A source absent from the live map counts as a change only if the stored observation
            // had it.
            if (live == null) {
                if (stored != null) return true;
                continue;
            }
            String state = live.optString("state");
            String checkedAt = live.optString("checked_at");
            // An authenticated live state never counts as a change. Any other state counts unless
            // both state and checked_at equal the stored values: stored and live "expired" at T1
            // is unchanged, while live "expired" at T2 is a change. A missing field reads as "" on
            // both sides.
            boolean unproven = !"authenticated".equals(state);
            boolean unchanged = stored != null
                    && state.equals(stored.optString("state"))
                    && checkedAt.equals(stored.optString("checked_at"));
            if (unproven && !unchanged) return true;
        }
        return false;
    }

    /** Accepts authenticated sources unless the second witness shows a newer unauthenticated state. */
    boolean prepared(
            Flight flight,
            JSONObject status,
            JSONObject positiveIdentities
    ) throws Exception {
        // With no flight there is nothing to prepare, so the call succeeds.
        if (flight == null) return true;
        List<String> accepted = new ArrayList<>();
        for (String source : new String[] {"pjn", "mev", "eje"}) {
            JSONObject state = status == null ? null : status.optJSONObject(source);
            // Sources that are not authenticated in the status are skipped rather than rejected,
            // and they are left out of the observation.
            if (state == null || !"authenticated".equals(state.optString("state"))) continue;
            String observedAt = state.optString("checked_at");
            JSONObject retained = positiveIdentities == null
                    ? null : positiveIdentities.optJSONObject(source);
            // Because && binds tighter than ||, the flight is revoked in three cases. The first is
            // when time() gives no positive value for the observed checked_at. The second is when
            // no retained identity exists. The third is when the retained one is not authenticated
            // and has a checked_at that is not older than the observed one, compared as strings.
            if (ScanAssistWakePolicy.time(observedAt) <= 0L || retained == null
                    || !"authenticated".equals(retained.optString("state"))
                    && !retained.optString("checked_at").isEmpty()
                    && retained.optString("checked_at").compareTo(observedAt) >= 0) {
                synchronized (this) {
                    flight.revoked = true;
                    revision++;
                }
                return false;
            }
            accepted.add(source);
        }
        // Built outside the lock. It copies positiveIdentities and limits later comparisons to the
        // accepted sources only.
        Observation observation = new Observation(
                positiveIdentities,
                accepted.toArray(new String[0])
        );
        synchronized (this) {
            // Refuses a flight that was cleared, finished or authority-revoked since begin. In
            // that case the new observation is not installed.
            if (flight.clearVersion != clearVersion || flight.finished || flight.authorityRevoked) return false;
            flight.observation = observation;
            // An empty accepted list revokes the flight. A non-empty list sets revoked back to
            // false, which un-revokes a flight that an earlier session change had revoked.
            flight.revoked = accepted.isEmpty();
            revision++;
            return true;
        }
    }

    /**
     * Returns true only when the flight was deferred and a Refresh was recorded. Finishing a
     * flight that was cleared or already finished changes nothing.
     */
    synchronized boolean finish(Flight flight) {
        if (flight == null || flight.finished || flight.clearVersion != clearVersion) return false;
        flight.finished = true;
        flights.remove(flight);
        revision++;
        if (!flight.deferred) return false;
        // Replaces any older refresh for the same key and then evicts the oldest entry at index 0
        // if 8 remain, so the list never exceeds 8.
        refreshes.removeIf(refresh -> refresh.matches(flight.owner, flight.epoch, flight.fingerprint));
        if (refreshes.size() >= 8) refreshes.remove(0);
        refreshes.add(new Refresh(flight));
        return true;
    }

    synchronized Refresh refresh(String owner, long epoch, String fingerprint) {
        for (Refresh refresh : refreshes) {
            if (refresh.matches(owner, epoch, fingerprint)) return refresh;
        }
        return null;
    }

    /**
     * Removes by object identity, since Refresh does not override equals.
     */
    synchronized void acknowledged(Refresh refresh) {
        if (refresh != null) refreshes.remove(refresh);
    }

    /**
     * A null flight counts as current. Otherwise the flight must have been begun in the current
     * clear cycle, be unrevoked and be unfinished.
     */
    synchronized boolean grantCurrent(Flight flight) {
        return flight == null
                || flight.clearVersion == clearVersion && !flight.revoked && !flight.finished;
    }

    /**
     * Compares the second witness with the flight's observation outside the lock. If prepared
     * replaced the observation in the meantime, it returns false instead of acting on a result
     * computed against stale data.
     */
    boolean grantCurrent(Flight flight, JSONObject secondWitness) {
        if (flight == null) return true;
        Observation expected = flight.observation;
        boolean revoked = negativeChanged(expected, secondWitness);
        synchronized (this) {
            if (expected != flight.observation) return false;
            // Bumps the revision only when the flight is newly revoked, so repeated checks do not
            // invalidate snapshots.
            if (revoked && !flight.revoked) {
                flight.revoked = true;
                revision++;
            }
            return grantCurrent(flight);
        }
    }

    /**
     * Bumping both counters makes every outstanding flight fail the clearVersion checks and every
     * earlier snapshot fail the revision check.
     */
    synchronized void clear() {
        clearVersion++;
        revision++;
        flights.clear();
        refreshes.clear();
    }

    enum Decision { NONE, DEFERRED, REBUILD }
    /**
     * An exception from current() is treated the same as not current.
     */
    interface Guard { boolean current() throws Exception; }

    static final class Snapshot {
        final long revision;
        final Refresh refresh;

        Snapshot(long revision, Refresh refresh) {
            this.revision = revision;
            this.refresh = refresh;
        }
    }

    static final class Refresh {
        final String owner;
        final long epoch;
        final String fingerprint;

        Refresh(Flight flight) {
            owner = flight.owner;
            epoch = flight.epoch;
            fingerprint = flight.fingerprint;
        }

        boolean matches(String expectedOwner, long expectedEpoch, String expectedFingerprint) {
            return owner.equals(expectedOwner) && epoch == expectedEpoch
                    && fingerprint.equals(expectedFingerprint);
        }
    }

    static final class Flight {
        final String owner;
        final long epoch;
        final String fingerprint;
        final long began;
        final long expires;
        final String networkMode;
        final String transport;
        final Guard guard;
        /**
         * Volatile because beforeIdle and the two-argument grantCurrent read it without holding
         * the lock. prepared replaces it under the lock.
         */
        volatile Observation observation;
        /**
         * These flags and clearVersion are read and written only while holding the order's lock.
         */
        boolean deferred;
        boolean revoked;
        boolean authorityRevoked;
        boolean finished;
        long clearVersion;

        Flight(
                String owner,
                long epoch,
                String fingerprint,
                long began,
                long expires,
                String networkMode,
                String transport,
                JSONObject sessions,
                Guard guard
        ) throws Exception {
            this.owner = owner;
            this.epoch = epoch;
            this.fingerprint = fingerprint;
            this.began = began;
            this.expires = expires;
            this.networkMode = networkMode;
            this.transport = transport;
            // Until prepared runs, negativeChanged checks all three sources against the session
            // map captured at begin.
            this.observation = new Observation(sessions, new String[] {"pjn", "mev", "eje"});
            this.guard = guard;
        }

        boolean matches(String candidateOwner, long candidateEpoch, String candidateFingerprint) {
            return owner.equals(candidateOwner)
                    && epoch == candidateEpoch
                    && fingerprint.equals(candidateFingerprint);
        }
    }

    private static final class Observation {
        final JSONObject sessions;
        final String[] sources;

        Observation(JSONObject sessions, String[] sources) throws Exception {
            // Deep-copies the sessions by serializing and reparsing them, so later changes to the
            // caller's object cannot alter comparisons. The sources array is cloned for the same
            // reason.
            this.sessions = new JSONObject(sessions.toString());
            this.sources = sources.clone();
        }
    }
}
