/*
 * Keeps a process-wide pool of at most three paused WebViews, each tied to an application context,
 * owner key, account epoch, intent, realm, account and revision. `acquire` checks that the
 * caller's operation and account are still valid, retires stale or conflicting entries, then
 * reuses an exact match or creates a view with network loads blocked, and hands out a `Lease`. The
 * lease holder calls `activate` to open the network and `release` to either destroy the view or
 * park it idle. An idle view is parked under a timer that retires it after two minutes. All
 * changes to `ENTRIES` run on the main thread, either directly or posted through `MAIN`.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Broker for portal WebViews, keyed per context, account, realm and intent. */
final class CourtBrowserSessionBroker {
    /**
     * An entry with no active lease whose `idleAt` is at least this old is retired by the next
     * `acquire` sweep or by its delayed timer.
     */
    private static final long IDLE_TTL_MS = 120_000L;
    /**
     * Caps the whole pool, not each context; once it is full, `acquire` evicts the longest-idle
     * entry.
     */
    private static final int MAX_CONTEXTS = 3;
    static final Factory DEFAULT_FACTORY = context -> new WebView(context);

    interface Factory { WebView create(Context context); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered map from key to entry; `retire` is the only place entries are removed.
     */
    private static final LinkedHashMap<Key, Entry> ENTRIES = new LinkedHashMap<>();

    private CourtBrowserSessionBroker() {}

    /**
     * Must run on the main thread. It returns a lease that holds the entry exclusively, or throws
     * `IllegalStateException` when the operation is stale, the account changed or the browser is
     * busy.
     */
    static Lease acquire(Context context, String realm, String ownerKey, long accountEpoch,
                         String intent, ScanWorkerProcessMutex.Permit permit,
                         BooleanSupplier current, Factory factory) throws Exception {
        requireMain();
        // Keys hold the application context and compare it by reference, so calls from different
        // activities share the same entries.
        Context app = context.getApplicationContext();
        CourtAccountsPolicy.realm(realm);
        // The intent must be 1 to 1024 characters with no control characters, so "scan\n" is
        // rejected. Every failed precondition gives the same message.
        if (intent == null || intent.isEmpty() || intent.length() > 1024
                || intent.matches("(?s).*[\\p{Cntrl}].*")
                || factory == null || current == null
                || !ScanWorkerProcessMutex.ownedBy(permit)
                || !current.getAsBoolean()
                || !AutoScanManager.sessionBindingMatchesSnapshot(
                app, ownerKey, accountEpoch, false)) {
            throw new IllegalStateException("La operacion judicial ya no esta vigente.");
        }
        CourtAccountsStore.Use captured = CourtAccountsStore.captureIdentity(app, realm);
        boolean changed;
        try {
            // If a comparison throws, the captured identity is closed before the exception
            // propagates.
            changed = !ownerKey.equals(captured.ownerKey)
                    || accountEpoch != captured.accountEpoch
                    || !captured.isCurrent(app);
        } catch (RuntimeException e) {
            captured.close();
            throw e;
        }
        if (changed) {
            captured.close();
            throw new IllegalStateException("La cuenta judicial cambio.");
        }
        Key key = new Key(app, ownerKey, accountEpoch, intent,
                realm, captured.accountId, captured.revision);
        try {
            Entry entry = null;
            // Iterates over a copy because `retire` removes entries from `ENTRIES`.
            for (Entry candidate : new ArrayList<>(ENTRIES.values())) {
                boolean stale = candidate.retired
                        || (candidate.active == null
                        && SystemClock.elapsedRealtime() - candidate.idleAt >= IDLE_TTL_MS);
                // For this context, a different owner or epoch makes an entry stale whatever its
                // realm. For example, an entry with epoch 5 is retired when epoch 6 acquires. A
                // new account or revision makes it stale only within the same realm.
                if (candidate.key.context == app) {
                    if (!candidate.key.ownerKey.equals(ownerKey)
                            || candidate.key.epoch != accountEpoch
                            || (candidate.key.realm.equals(realm)
                            && (!candidate.key.account.equals(key.account)
                            || candidate.key.revision != key.revision))) {
                        stale = true;
                    }
                }
                // Order matters here: stale entries are destroyed first, an exact key match is
                // kept for reuse, and an idle entry for the same realm but another intent is
                // retired.
                if (stale) retire(candidate);
                else if (candidate.key.equals(key)) entry = candidate;
                else if (candidate.key.context == app && candidate.key.realm.equals(realm)) {
                    // Same context and realm share one site profile; a different
                    // intent never gets a second WebView for it.
                    if (candidate.active != null) {
                        throw new IllegalStateException("El navegador del portal ya esta en uso.");
                    }
                    retire(candidate);
                }
            }
            // An exact match that is still leased is not shared.
            if (entry != null && entry.active != null) {
                throw new IllegalStateException("El navegador del portal ya esta en uso.");
            }
            if (entry == null) {
                // Evicts the idle entry with the smallest `idleAt`. For example, with three
                // entries idle since 10 s and 40 s plus one leased, the 10 s entry goes and the
                // loop stops at size 2.
                while (ENTRIES.size() >= MAX_CONTEXTS) {
                    Entry victim = null;
                    for (Entry candidate : ENTRIES.values()) {
                        if (candidate.active == null
                                && (victim == null || candidate.idleAt < victim.idleAt)) {
                            victim = candidate;
                        }
                    }
                    if (victim == null) {
                        throw new IllegalStateException("Los navegadores judiciales estan en uso.");
                    }
                    retire(victim);
                }
                // A new view starts blocked and paused, so it loads nothing until
                // `Lease.activate`. If that setup throws, the view is destroyed and the `finally`
                // block closes the identity.
                WebView view = factory.create(app);
                if (view == null) throw new IllegalStateException("No pude abrir el navegador judicial.");
                try {
                    view.getSettings().setBlockNetworkLoads(true);
                    view.onPause();
                } catch (RuntimeException e) {
                    try { view.destroy(); } catch (RuntimeException ignored) {}
                    throw e;
                }
                // The entry now owns the identity; clearing `captured` keeps the `finally` block
                // from closing it.
                entry = new Entry(key, captured, view);
                captured = null;
                ENTRIES.put(key, entry);
            }
            Lease lease = new Lease(entry, permit, current);
            entry.active = lease;
            // Idle timers compare against the generation, so bumping it turns any timer still
            // pending from an earlier release into a no-op.
            entry.generation++; // invalidates older idle timers
            // The lease is checked again after binding. `release(false)` then retires the entry,
            // destroying a view that was just created.
            if (!lease.isCurrent()) {
                lease.release(false);
                throw new IllegalStateException("La cuenta judicial cambio.");
            }
            return lease;
        } finally {
            // The identity is owned by the entry once stored; otherwise it is released here.
            if (captured != null) captured.close();
        }
    }

    /**
     * Closes this context's entries with the given intent in every realm.
     */
    static boolean closeIntent(Context context, String intent) {
        return closeMatching(context, null, intent);
    }

    /** Closes every browser of this context for the given realm. */
    static boolean closeRealmBlocking(Context context, String realm) {
        return closeMatching(context, realm, null);
    }

    /** Closes every browser owned by this context. */
    static boolean closeContextBlocking(Context context) {
        return closeMatching(context, null, null);
    }

    /**
     * A null realm or intent matches anything. Returns true when the work ran on the main thread,
     * or finished there within three seconds. It returns false for a null context, a failed post,
     * a timeout or an interrupt.
     */
    private static boolean closeMatching(Context context, String realm, String intent) {
        if (context == null) return false;
        Context app = context.getApplicationContext();
        Runnable close = () -> {
            for (Entry entry : new ArrayList<>(ENTRIES.values())) {
                if (entry.key.context == app
                        && (realm == null || entry.key.realm.equals(realm))
                        && (intent == null || entry.key.intent.equals(intent))) {
                    retire(entry);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            close.run();
            return true;
        }
        CountDownLatch done = new CountDownLatch(1);
        // Off the main thread: hand the work to the main thread and wait at most three seconds.
        if (!MAIN.post(() -> { try { close.run(); } finally { done.countDown(); } })) return false;
        try {
            // A timeout does not cancel the posted work; it may still run later.
            return done.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that `await` cleared.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Idempotent. It clears the lease and bumps the generation to cancel idle timers before
     * tearing down the view. Each teardown step swallows its own failure, so `destroy` and the
     * identity close still run.
     */
    private static void retire(Entry entry) {
        if (entry.retired) return;
        entry.retired = true;
        entry.active = null;
        entry.generation++;
        ENTRIES.remove(entry.key);
        try { entry.view.setWebViewClient(null); } catch (RuntimeException ignored) {}
        try { entry.view.setWebChromeClient(null); } catch (RuntimeException ignored) {}
        try { entry.view.getSettings().setBlockNetworkLoads(true); } catch (RuntimeException ignored) {}
        try { entry.view.stopLoading(); } catch (RuntimeException ignored) {}
        try { entry.view.destroy(); } catch (RuntimeException ignored) {}
        entry.identity.close();
    }

    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("El navegador judicial requiere el hilo principal.");
        }
    }

    /**
     * A lease is valid only while it is the entry's active lease, is not closed, still owns its
     * permit, its supplier returns true and the identity is current.
     */
    static final class Lease {
        private final Entry entry;
        private final ScanWorkerProcessMutex.Permit permit;
        private final BooleanSupplier current;
        private boolean closed;

        private Lease(Entry entry, ScanWorkerProcessMutex.Permit permit, BooleanSupplier current) {
            this.entry = entry;
            this.permit = permit;
            this.current = current;
        }

        boolean isCurrent() {
            if (closed || entry.retired || entry.active != this
                    || !ScanWorkerProcessMutex.ownedBy(permit)) return false;
            try {
                // If the supplier or the identity check throws, the lease counts as not current.
                return Boolean.TRUE.equals(current.getAsBoolean())
                        && entry.identity.isCurrent(entry.key.context);
            } catch (RuntimeException expectedNegativeCapability) {
                // A failing check counts as not current.
                return false;
            }
        }

        /**
         * Gives out the view only while the lease is current, so a holder cannot keep using a view
         * after losing it.
         */
        WebView view() {
            requireMain();
            if (!isCurrent()) throw new IllegalStateException("El navegador judicial ya no pertenece a esta operacion.");
            return entry.view;
        }

        /**
         * Opens the network and resumes the view; needed after `acquire` because views are handed
         * out blocked and paused.
         */
        void activate() {
            requireMain();
            if (!isCurrent()) throw new IllegalStateException("La operacion judicial ya no esta vigente.");
            entry.view.getSettings().setBlockNetworkLoads(false);
            entry.view.onResume();
        }

        /**
         * The profile is kept only when asked for and the entry is still this lease's with a
         * current identity; otherwise the view is destroyed. A second call does nothing, and so
         * does a call after the entry has passed to a newer lease.
         */
        void release(boolean retainProfile) {
            requireMain();
            if (closed) return;
            boolean retain = false;
            if (retainProfile) {
                try {
                    retain = !entry.retired
                            && entry.active == this && entry.identity.isCurrent(entry.key.context);
                } catch (RuntimeException ignored) {}
            }
            closed = true;
            if (entry.active != this) return;
            entry.active = null;
            if (!retain) {
                retire(entry);
                return;
            }
            // Parks the view as `acquire` creates it: no clients, no network, no history, paused.
            // If any step fails, the entry is retired instead.
            try {
                entry.view.setWebViewClient(null);
                entry.view.setWebChromeClient(null);
                entry.view.getSettings().setBlockNetworkLoads(true);
                entry.view.stopLoading();
                entry.view.clearHistory();
                entry.view.onPause();
            } catch (RuntimeException ex) {
                retire(entry);
                return;
            }
            // `idleAt` drives both eviction order and the time-to-live check.
            entry.idleAt = SystemClock.elapsedRealtime();
            // Example: released at 0 s with generation 3, re-acquired at 60 s (4) and released at
            // 70 s (5). The 120 s timer sees 5 ≠ 3 and does nothing, while the 190 s timer retires
            // the entry if it is still idle.
            final int generation = ++entry.generation;
            MAIN.postDelayed(() -> {
                if (!entry.retired && entry.active == null && entry.generation == generation
                        && SystemClock.elapsedRealtime() - entry.idleAt >= IDLE_TTL_MS) {
                    retire(entry);
                }
            }, IDLE_TTL_MS);
        }
    }

    /**
     * `active`, `idleAt`, `generation` and `retired` change only on the main thread.
     */
    private static final class Entry {
        final Key key;
        final CourtAccountsStore.Use identity;
        final WebView view;
        Lease active;
        long idleAt;
        int generation;
        boolean retired;

        Entry(Key key, CourtAccountsStore.Use identity, WebView view) {
            this.key = key;
            this.identity = identity;
            this.view = view;
        }
    }

    /**
     * The context is compared by reference and hashed with `identityHashCode`, which keeps
     * `hashCode` consistent with `equals`.
     */
    private static final class Key {
        final Context context;
        final String ownerKey;
        final long epoch;
        final String intent;
        final String realm;
        final String account;
        final long revision;

        Key(Context context, String ownerKey, long epoch, String intent,
                String realm, String account, long revision) {
            this.context = context;
            this.ownerKey = ownerKey; this.epoch = epoch; this.intent = intent;
            this.realm = realm;
            this.account = account; this.revision = revision;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Key)) return false;
            Key k = (Key) other;
            return context == k.context && ownerKey.equals(k.ownerKey)
                    && epoch == k.epoch && intent.equals(k.intent)
                    && realm.equals(k.realm)
                    && account.equals(k.account) && revision == k.revision;
        }

        @Override public int hashCode() {
            return Objects.hash(System.identityHashCode(context), ownerKey, epoch,
                    intent, realm, account, revision);
        }
    }
}
