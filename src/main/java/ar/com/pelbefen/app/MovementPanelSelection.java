/*
 * Tracks which movements of one panel context are checked for a batched download. bind resets both
 * sets when the context changes. reconcile rebuilds the downloadable keys from the current
 * movement list and drops selections that are no longer present. toggle flips only keys that are
 * available in a bound, non-empty context.
 */
package ar.com.pelbefen.app;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Panel-scoped selection for batched movement downloads. */
final class MovementPanelSelection {
    private String contextId = "";
    private final Set<String> selected = new HashSet<>();
    private final Set<String> available = new HashSet<>();

    void bind(String nextContextId) {
        String next = nextContextId == null ? "" : nextContextId;
        // Rebinding the same id keeps the current selection.
        if (!next.equals(contextId)) {
            clear();
            available.clear();
            contextId = next;
        }
    }

    void reconcile(JSONArray movements) {
        available.clear();
        for (int index = 0; movements != null && index < movements.length(); index++) {
            JSONObject item = movements.optJSONObject(index);
            // A movement is downloadable only if it has a non-blank document address under one of
            // these names and a key.
            if (item == null || first(item, "url", "link", "documentUrl", "pdfUrl").isEmpty()) continue;
            String key = first(item, "movementKey", "key");
            if (!key.isEmpty()) available.add(key);
        }
        selected.retainAll(available);
    }

    void toggle(String movementKey) {
        if (contextId.isEmpty() || !available.contains(movementKey)) return;
        if (!selected.remove(movementKey)) selected.add(movementKey);
    }

    void clear() { selected.clear(); }
    int size() { return selected.size(); }
    boolean contains(String movementKey) { return selected.contains(movementKey); }

    private static String first(JSONObject item, String... names) {
        for (String name : names) {
            // The first trimmed, non-blank value that is not the literal text "null" wins.
            String value = item.optString(name, "").trim();
            if (!value.isEmpty() && !"null".equals(value)) return value;
        }
        return "";
    }
}
