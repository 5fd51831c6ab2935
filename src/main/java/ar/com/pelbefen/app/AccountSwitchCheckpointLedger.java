/*
 * Checks and records timing checkpoints for one account switch, returning a Frame for each
 * accepted checkpoint and null for each rejected one. Sequence, JS elapsed and native elapsed only
 * move forward, each stage:edge pair is accepted at most once, and at most LIMIT pairs are kept.
 * Durations are measured from the JS time recorded at the stage's start edge.
 */
package ar.com.pelbefen.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Monotonic, bounded latency ledger for account-switch checkpoints. */
final class AccountSwitchCheckpointLedger {

  static final int LIMIT = 64;

  private final long started;
  private final Set<String> emitted = new HashSet<>();
  private final Map<String, Long> starts = new HashMap<>();
  private int sequence;
  private long jsElapsed;
  private long nativeElapsed;

  AccountSwitchCheckpointLedger(long startedElapsedMs) {
    started = Math.max(0L, startedElapsedMs);
  }

  static boolean stageAllowed(String stage) {
    if (stage == null) return false;
    switch (stage) {
      case "selection":
      case "validation":
      case "remember":
      case "freeze":
      case "source-binding":
      case "bind-local":
      case "settle":
      case "verify":
      case "preferences":
      case "local-features":
      case "archive":
      case "retirement":
      case "recovery":
      case "logout":
      case "prepare":
      case "stop":
      case "drain":
      case "release":
      case "activate":
      case "login":
      case "hydrate":
      case "final":
      case "manual-ready":
        return true;
      default:
        return false;
    }
  }

  synchronized Frame capture(
      String stage, String edge, int ordinal, double stamp, long nativeErtMs) {
    // Rejects unknown stages or edges, ordinals that do not increase or exceed LIMIT, a full
    // ledger, and stamps that are not whole milliseconds from 0 to 180000; a stamp of 12.5 fails
    // the rint check.
    if (!stageAllowed(stage)
        || (!"start".equals(edge) && !"end".equals(edge) && !"error".equals(edge))
        || ordinal <= sequence
        || ordinal > LIMIT
        || emitted.size() >= LIMIT
        || !Double.isFinite(stamp)
        || stamp < 0d
        || stamp > 180000d
        || stamp != Math.rint(stamp)) {
      return null;
    }
    long js = (long) stamp;
    // Native time is measured from the ledger's construction, so a native stamp earlier than that
    // or more than 180000 ms after it is rejected, as is a JS stamp that goes backwards.
    if (js < jsElapsed
        || nativeErtMs < started
        || nativeErtMs - started > 180000L) {
      return null;
    }
    String identity = stage + ':' + edge;
    if (!emitted.add(identity)) return null;

    sequence = ordinal;
    jsElapsed = js;
    nativeElapsed = Math.max(nativeElapsed, nativeErtMs - started);
    if ("start".equals(edge)) starts.put(stage, jsElapsed);
    // For "final" the duration is the whole JS elapsed time; otherwise it is the time since the
    // stage's start edge, so a start at 400 and an end at 1150 give 750, and a start edge or an
    // edge with no recorded start gives 0.
    long completed = "final".equals(stage)
        ? jsElapsed
        : Math.max(0L, jsElapsed - starts.getOrDefault(stage, jsElapsed));
    return new Frame(stage, edge, sequence, jsElapsed, nativeElapsed, completed);
  }

  static final class Frame {
    final String stage;
    final String edge;
    final int sequence;
    final long jsElapsedMs;
    final long nativeElapsedMs;
    final long durationMs;

    Frame(
        String stage,
        String edge,
        int sequence,
        long jsElapsedMs,
        long nativeElapsedMs,
        long durationMs) {
      this.stage = stage;
      this.edge = edge;
      this.sequence = sequence;
      this.jsElapsedMs = jsElapsedMs;
      this.nativeElapsedMs = nativeElapsedMs;
      this.durationMs = durationMs;
    }
  }
}
