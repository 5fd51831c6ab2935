/*
 * Hands out one purge attempt per account epoch, under the object lock. A caller reuses an
 * unfinished attempt for the same epoch or a finished successful one, and otherwise gets a fresh
 * attempt. Each attempt lets one caller claim it through start, records its outcome once through
 * complete, and lets others wait on that outcome.
 */
package ar.com.pelbefen.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Tracks the current purge attempt and the account epoch it belongs to. */
final class AccountPurgeFlight {

  private Attempt active;

  synchronized Attempt acquire(long accountEpoch) {
    if (accountEpoch < 0L) return null;
    if (active != null) {
      if (!active.finished()) {
        // An unfinished attempt for another epoch yields null, so two epochs never share or
        // replace a running attempt.
        return active.epoch == accountEpoch ? active : null;
      }
      if (active.epoch == accountEpoch && active.successful) return active;
    }
    active = new Attempt(accountEpoch);
    return active;
  }

  static final class Attempt {
    final long epoch;
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean completing = new AtomicBoolean();
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile boolean successful;

    Attempt(long epoch) {
      this.epoch = epoch;
    }

    boolean start() {
      return started.compareAndSet(false, true);
    }

    boolean finished() {
      return done.getCount() == 0L;
    }

    void complete(boolean successful) {
      if (!completing.compareAndSet(false, true)) return;
      this.successful = successful;
      done.countDown();
    }

    boolean await(long timeout, TimeUnit unit) throws InterruptedException {
      return done.await(timeout, unit) && successful;
    }
  }
}
