/*
 * Decides whether a scan-assist request is still valid before work continues, and throws
 * IOException("scan_assist_obsolete") when it is not. check serializes callers on the guard
 * instance, then checkLocked verifies liveness through the Port, reads the inbox and selects the
 * entry for this registration and wake. The first accepted entry's timestamp and intent are
 * pinned, so any later check that sees a different entry fails. Every Port call is timed and
 * reported through measured under a Cost category, and any failure revokes the guard for good.
 */
package ar.com.pelbefen.app;

import java.io.IOException;

final class ScanAssistLocalGuard {
  /**
   * Categories for the elapsed time of Port calls: identity and registration checks, the enabled
   * policy, inbox reads, and waiting for the guard's lock.
   */
  enum Cost {
    IDENTITY,
    POLICY,
    INBOX,
    WAIT
  }

  interface Port {
    boolean current();

    boolean registrationCurrent();

    boolean stopped();

    boolean inboxCurrent();

    long now();

    boolean enabled();

    default void measured(Cost cost, long elapsedMs) {}

    default long elapsed() {
      return System.nanoTime() / 1_000_000L;
    }

    String inbox() throws Exception;

    default Object inboxVersion() {
      return null;
    }
  }

  private final Port port;
  private final ScanAssistInboxSnapshot inboxSnapshot;
  private final String registration;
  private final String wake;
  private final boolean restore;
  /**
   * Intent and timestamp of the first accepted inbox entry; originalAt uses -1 to mean not yet
   * recorded.
   */
  private String originalIntent;
  /**
   * Set on any failure inside checkLocked; once true, requireLive rejects every later check.
   */
  private boolean revoked;
  private long originalAt = -1L;

  ScanAssistLocalGuard(
      String registration,
      String wake,
      boolean restore,
      Port port,
      ScanAssistInboxSnapshot inboxSnapshot) {
    this.registration = registration;
    this.wake = wake;
    this.restore = restore;
    this.port = port;
    this.inboxSnapshot = inboxSnapshot;
  }

  ScanAssistLocalGuard(String registration, String wake, boolean restore, Port port) {
    this(registration, wake, restore, port, new ScanAssistInboxSnapshot());
  }

  /**
   * WAIT is the time spent blocked on this instance's monitor, so concurrent callers run one at a
   * time.
   */
  void check() throws Exception {
    long started = port.elapsed();
    synchronized (this) {
      port.measured(Cost.WAIT, port.elapsed() - started);
      checkLocked();
    }
  }

  private void checkLocked() throws Exception {
    try {
      for (int attempt = 0; attempt < 3; attempt++) {
        requireLive();
        ScanAssistInboxSnapshot.Entry entry;
        long started = port.elapsed();
        try {
          String inbox = port.inbox();
          entry = inboxSnapshot.select(
              inbox, port.inboxVersion(), registration, wake);
        } finally {
          port.measured(Cost.INBOX, port.elapsed() - started);
        }
        long at = entry.at;
        // A changed timestamp or intent means the request was replaced, so the guard rejects it
        // rather than adopting the new entry.
        if (originalAt >= 0L && originalAt != at) {
          throw new IOException("scan_assist_obsolete");
        }
        if (originalIntent != null && !originalIntent.equals(entry.intent)) {
          throw new IOException("scan_assist_obsolete");
        }
        // The entry's done flag only counts when restore is false, and the age limit is taken from
        // the entry's intent.
        if (!ScanAssistInbox.pending(
            wake,
            at,
            !restore && entry.done,
            port.now(),
            ScanAssistInbox.maxAge(entry.intent))) {
          throw new IOException("scan_assist_obsolete");
        }
        if (originalAt < 0L) {
          originalAt = at;
        }
        if (originalIntent == null) {
          originalIntent = entry.intent;
        }
        requireLive();
        started = port.elapsed();
        try {
          // Only a confirmed-current inbox ends the check; otherwise the whole sequence repeats,
          // and a third miss falls through to the throw below.
          if (port.inboxCurrent()) {
            return;
          }
        } finally {
          port.measured(Cost.INBOX, port.elapsed() - started);
        }
      }
      throw new IOException("scan_assist_obsolete");
    } catch (Exception exception) {
      // Revokes before rethrowing, so one failure is permanent for this instance.
      revoked = true;
      throw exception;
    }
  }

  /**
   * Requires not revoked and not stopped, then current and registrationCurrent (short-circuiting),
   * then enabled; stopped is read again last so a stop during the slower calls is caught.
   */
  private void requireLive() throws IOException {
    if (revoked || port.stopped()) {
      throw new IOException("scan_assist_obsolete");
    }
    long started = port.elapsed();
    boolean current;
    try {
      current = port.current() && port.registrationCurrent();
    } finally {
      port.measured(Cost.IDENTITY, port.elapsed() - started);
    }
    if (!current) {
      throw new IOException("scan_assist_obsolete");
    }
    started = port.elapsed();
    boolean enabled;
    try {
      enabled = port.enabled();
    } finally {
      port.measured(Cost.POLICY, port.elapsed() - started);
    }
    if (!enabled || port.stopped()) {
      throw new IOException("scan_assist_obsolete");
    }
  }
}
