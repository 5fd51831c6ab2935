package ar.com.pelbefen.app;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Request ledger keyed by request id; owners are held weakly. */
final class MovementPanelDeliveryRegistry<O, V> {
  private static final class Entry<O, V> {
    final WeakReference<O> owner;
    final V value;

    Entry(O owner, V value) {
      this.owner = new WeakReference<>(owner);
      this.value = value;
    }
  }

  private final Map<String, Entry<O, V>> entries = new LinkedHashMap<>();

  /**
   * A repeated request id replaces the earlier entry.
   */
  void put(String requestId, O owner, V value) { entries.put(requestId, new Entry<>(owner, value)); }
  V remove(String requestId) { Entry<O, V> e = entries.remove(requestId); return e == null ? null : e.value; }

  /** Removes and returns every request still owned by the given owner. */
  List<V> takeOwned(O owner) {
    List<V> owned = new ArrayList<>();
    // A null owner returns an empty list, so cleared entries are never matched.
    if (owner == null) return owned;
    entries.entrySet().removeIf(entry -> {
      // Owners are compared by identity. Entries whose owner was collected are never taken here
      // and stay until they are removed.
      if (entry.getValue().owner.get() != owner) return false;
      owned.add(entry.getValue().value); return true;
    });
    return owned;
  }
}
