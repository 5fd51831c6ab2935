/*
 * Turns a JSON array of movements into Entry objects and holds the selection and filter state
 * (query, type, pinnedOnly, deliveryMode) that the dialog reads and writes directly. Rows with no
 * document link, with no key, or with a key already seen are dropped, and each kept entry starts
 * selected. visible() applies the filters, and prepareDelivery freezes the current selection into
 * a DeliveryRequest.
 */
package ar.com.pelbefen.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class MovementPdfSelectorModel {
    static final class Entry {
        final String key, title, type, details, searchText; final boolean pinned;
        /**
         * Each field takes the first alias that is not empty. The type is upper-cased so the type
         * filter can compare it exactly. For example, an empty date, type "escrito" and folio "5"
         * give the details "· ESCRITO · Fs. 5" after trim.
         */
        Entry(JSONObject item) {
            key = first(item, "movementKey", "key");
            title = first(item, "description", "detail", "detalle", "title", "label", "summary");
            type = first(item, "type", "kind", "category", "tipo").toUpperCase(Locale.ROOT);
            pinned = item.optBoolean("pinned", false);
            String date = first(item, "date", "fecha");
            String folio = first(item, "folio", "fojas", "fs");
            details = (date + (type.isEmpty() ? "" : " · " + type) + (folio.isEmpty() ? "" : " · Fs. " + folio)).trim();
            StringBuilder text = new StringBuilder(title).append(' ').append(details);
            // The search text also covers fields that are never displayed, so a search can match a
            // row whose shown text does not contain the term.
            for (String k : new String[]{"time","presentationDate","presentationTime","presentedAt","summary","note","source"}) text.append(' ').append(first(item, k));
            searchText = normalized(text.toString());
        }
    }
    static final class DeliveryRequest {
        final String outputMode; private final String keysJson;
        /**
         * The keys are stored as a JSON string, and selectedKeys parses a new array on every call,
         * so callers cannot change the snapshot.
         */
        DeliveryRequest(String outputMode, JSONArray keys) { this.outputMode = outputMode; keysJson = keys.toString(); }
        JSONArray selectedKeys() { try { return new JSONArray(keysJson); } catch (Exception e) { throw new IllegalStateException("Invalid selector snapshot", e); } }
    }
    final List<Entry> entries = new ArrayList<>(); private final Set<String> selected = new HashSet<>(); String query = ""; String type = ""; boolean pinnedOnly;
    String deliveryMode = "merged";
    /**
     * A null source gives an empty model, and only the first row with a given key is kept.
     */
    MovementPdfSelectorModel(JSONArray source) { Set<String> seen = new HashSet<>(); for (int i = 0; source != null && i < source.length(); i++) { JSONObject row = source.optJSONObject(i); if (row == null || first(row, "url", "link", "documentUrl", "pdfUrl").isEmpty()) continue; Entry entry = new Entry(row); if (entry.key.isEmpty() || !seen.add(entry.key)) continue; entries.add(entry); selected.add(entry.key); } }
    /**
     * The three filters must all pass, and the needle is normalized the same way as searchText.
     */
    List<Entry> visible() { String needle = normalized(query); List<Entry> result = new ArrayList<>(); for (Entry entry : entries) if ((!pinnedOnly || entry.pinned) && (type.isEmpty() || type.equals(entry.type)) && (needle.isEmpty() || entry.searchText.contains(needle))) result.add(entry); return result; }
    /**
     * The TreeSet removes duplicate types and sorts them.
     */
    String[] types() { Set<String> values = new TreeSet<>(); for (Entry entry : entries) if (!entry.type.isEmpty()) values.add(entry.type); return values.toArray(new String[0]); }
    void selectAll(boolean value) { selected.clear(); if (value) { pinnedOnly = false; for (Entry entry : entries) selected.add(entry.key); } }
    void togglePinned() { pinnedOnly = !pinnedOnly; if (pinnedOnly) { selected.clear(); for (Entry entry : entries) if (entry.pinned) selected.add(entry.key); } }
    /**
     * Keys that match no entry are ignored. For a known key, the call deselects it if it is
     * selected and selects it otherwise.
     */
    void toggle(String key) { for (Entry entry : entries) if (entry.key.equals(key)) { if (!selected.remove(key)) selected.add(key); return; } }
    boolean selected(Entry entry) { return selected.contains(entry.key); }
    int selectedCount() { return selected.size(); }
    /**
     * Keys come out in the order of the entries, not the order in which they were selected.
     */
    JSONArray selectedKeys() { JSONArray result = new JSONArray(); for (Entry entry : entries) if (selected.contains(entry.key)) result.put(entry.key); return result; }
    /**
     * Returns null when nothing is selected or when the mode is not one of the two known modes.
     */
    DeliveryRequest prepareDelivery(String mode) { if (selected.isEmpty() || !("original".equals(mode) || "branded".equals(mode))) return null; return new DeliveryRequest(mode, selectedKeys()); }
    void closeSearch() { query = ""; type = ""; }
    static String dataExplanation(String generator) { return "Incluye descripción del movimiento, fojas y fecha de presentación, cuando estén disponibles." + ("mev".equalsIgnoreCase(generator) ? " Generado con plantilla Tramitex." : ""); }
    /**
     * Values are trimmed, and the literal string "null" counts as missing, so the next alias is
     * tried.
     */
    private static String first(JSONObject object,String...keys){ for (String k : keys){String v=object.optString(k,"").trim(); if(!v.isEmpty()&&!"null".equals(v)) return v;} return ""; }
    /**
     * Decomposes characters and strips combining marks, so "Resolución" becomes "resolucion", then
     * lowercases and collapses runs of whitespace.
     */
    private static String normalized(String value){ return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim(); }
}
