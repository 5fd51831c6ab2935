/*
 * Keeps a back stack of viewed documents in which the last entry is the current one. Consecutive
 * visits to the same document collapse into a single entry. Going back never removes the last
 * remaining entry, and snapshot and restore copy the list in and out.
 */
package ar.com.pelbefen.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Historial explicito de navegacion entre documentos.
 */
final class DocumentNavigationHistory {
  /**
   * Every field is trimmed and null becomes "", so comparisons never see null.
   */
  static final class Entry {
    final String url;
    final String title;
    final String movementIdentity;
    final String mimeType;
    final String contentDisposition;
    final String referer;

    Entry(
        String url,
        String title,
        String movementIdentity,
        String mimeType,
        String contentDisposition,
        String referer
    ) {
      this.url = safe(url);
      this.title = safe(title);
      this.movementIdentity = safe(movementIdentity);
      this.mimeType = safe(mimeType);
      this.contentDisposition = safe(contentDisposition);
      this.referer = safe(referer);
    }

    /**
     * Identidad estable del documento: el movimiento cuando existe, o la ruta
     * completa en vistas generales.
     */
    private boolean sameDocument(Entry other) {
      if (other == null) return false;
      // Movement identities decide only when both are non-empty: entries at URLs x and y that
      // share movement 7 match, while an entry at x with movement 7 and one at x with no movement
      // match by URL.
      if (!movementIdentity.isEmpty() && !other.movementIdentity.isEmpty()) {
        return movementIdentity.equals(other.movementIdentity);
      }
      return url.equals(other.url);
    }

    private static String safe(String value) {
      return value == null ? "" : value.trim();
    }
  }

  private final List<Entry> entries = new ArrayList<>();

  void reset(Entry initial) {
    entries.clear();
    if (initial != null) entries.add(initial);
  }

  /**
   * Registra una navegacion. Si corresponde al mismo documento que la entrada
   * actual, la reemplaza en lugar de agregar una nueva.
   */
  void push(Entry entry) {
    if (entry == null) return;
    Entry current = current();
    // Replacing keeps the newest URL and title without growing the stack.
    if (current != null && current.sameDocument(entry)) {
      entries.set(entries.size() - 1, entry);
      return;
    }
    entries.add(entry);
  }

  boolean canGoBack() {
    return entries.size() > 1;
  }

  Entry current() {
    return entries.isEmpty() ? null : entries.get(entries.size() - 1);
  }

  Entry goBack() {
    // With zero or one entry nothing is removed, and the current entry (null when empty) is
    // returned.
    if (!canGoBack()) return current();
    entries.remove(entries.size() - 1);
    return current();
  }

  int size() {
    return entries.size();
  }

  /**
   * Later pushes do not show up in a returned snapshot.
   */
  List<Entry> snapshot() {
    return Collections.unmodifiableList(new ArrayList<>(entries));
  }

  void restore(List<Entry> restored) {
    entries.clear();
    // A null list leaves the history empty, and null elements are skipped.
    if (restored == null) return;
    for (Entry entry : restored) {
      if (entry != null) entries.add(entry);
    }
  }
}
