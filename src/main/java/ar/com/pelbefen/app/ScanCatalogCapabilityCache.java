/*
 * Caches the source list derived from a court-state string for one scan owner and epoch, with a
 * generation object guarding against stale writes. capture returns a Ticket snapshot; a ticket
 * without cached sources is the only kind complete accepts, and complete stores the list only if
 * generation, state, owner and epoch are unchanged. Each invalidate, each successful complete and
 * each matching failed call installs a new generation, so every earlier ticket becomes unusable.
 */
package ar.com.pelbefen.app;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanCatalogCapabilityCache {
  /**
   * Immutable snapshot of the cache key and generation at capture; cachedCopy hands out a clone,
   * not the stored array.
   */
  static final class Ticket {
    private final Object generation;
    private final String encoded;
    private final String owner;
    private final long epoch;
    private final String[] cached;
    private Ticket(Object generation, String encoded, String owner, long epoch, String[] cached) {
      this.generation = generation; this.encoded = encoded; this.owner = owner;
      this.epoch = epoch; this.cached = cached;
    }
    String encoded() { return encoded; }
    boolean hasCached() { return cached != null; }
    String[] cachedCopy() { return cached == null ? null : cached.clone(); }
  }

  private String encoded;
  private String owner;
  private long epoch;
  private String[] sources;
  private Object generation = new Object();

  synchronized Ticket capture(String courtState, String scanOwner, long scanEpoch) {
    String state = courtState == null ? "" : courtState;
    // An empty state or owner clears the cache and returns an empty cached list, so hasCached is
    // true and complete rejects the ticket.
    if (state.isEmpty() || scanOwner == null || scanOwner.isEmpty()) {
      invalidate();
      return new Ticket(generation, state, scanOwner, scanEpoch, new String[0]);
    }
    // A changed key clears the sources and generation, then records the new key; the returned
    // ticket then has no cached list.
    if (!state.equals(encoded) || !scanOwner.equals(owner) || scanEpoch != epoch) {
      invalidate();
      encoded = state;
      owner = scanOwner;
      epoch = scanEpoch;
    }
    return new Ticket(generation, state, scanOwner, scanEpoch,
      sources == null ? null : sources.clone());
  }

  static String[] project(String courtState, String scanOwner) throws Exception {
    // A null state throws; an owner mismatch returns null, distinct from an empty array. Sources
    // are normalised by ScanCoordinationPolicy.source, empty results dropped, and duplicates kept
    // once in first-seen order.
    if (courtState == null) throw new IllegalStateException("scan_catalog_unavailable");
    JSONObject state = new JSONObject(courtState);
    if (!scanOwner.equals(state.optString("ownerKey", ""))) return null;
    LinkedHashSet<String> catalog = new LinkedHashSet<>();
    JSONArray cases = state.optJSONArray("cases");
    for (int index = 0; cases != null && index < cases.length(); index++) {
      JSONObject record = cases.optJSONObject(index);
      String source = record == null
          ? "" : ScanCoordinationPolicy.source(record.optString("source", ""));
      if (!source.isEmpty()) catalog.add(source);
    }
    return catalog.toArray(new String[0]);
  }

  synchronized String[] complete(Ticket ticket, String expectedEncoded, String[] complete) {
    // The generation is compared by identity; since complete itself replaces it, one ticket can
    // complete only once.
    if (ticket == null || ticket.hasCached() || ticket.owner == null
        || ticket.generation != generation || !ticket.encoded.equals(expectedEncoded)
        || !ticket.encoded.equals(encoded) || !ticket.owner.equals(owner)
        || ticket.epoch != epoch) {
      throw new IllegalStateException("scan_catalog_changed");
    }
    // A null list clears the cache and yields an empty result.
    if (complete == null) {
      invalidate();
      return new String[0];
    }
    // More than three raw entries are rejected before normalising or removing duplicates.
    if (complete.length > 3) throw new IllegalArgumentException("scan_catalog_sources");
    LinkedHashSet<String> catalog = new LinkedHashSet<>();
    for (String raw : complete) {
      String source = ScanCoordinationPolicy.source(raw);
      if (!source.isEmpty()) catalog.add(source);
    }
    sources = catalog.toArray(new String[0]);
    // The new generation stops tickets captured before this write from overwriting it.
    generation = new Object();
    return sources.clone();
  }

  synchronized Object generationToken() { return generation; }

  synchronized void failed(Ticket ticket) {
    if (ticket != null) failed(ticket.generation);
  }

  synchronized void failed(Object expectedGeneration) {
    // A failure reported with an older generation leaves newer cached sources intact.
    if (expectedGeneration == generation) invalidate();
  }

  synchronized void invalidate() {
    generation = new Object();
    encoded = null;
    owner = null;
    epoch = 0;
    sources = null;
  }
}
