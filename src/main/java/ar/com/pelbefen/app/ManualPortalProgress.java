/*
 * Builds per-source progress rows for a run without a coordinationRunId, counting cases as
 * processed in array order. The processed count comes from progress.processed, then
 * progress.index, then run.index, clamped to the case count. Example: cases pjn, pjn, mev with
 * processed 2 give pjn 2 of 2 and mev 0 of 1.
 */
package ar.com.pelbefen.app;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManualPortalProgress {

    private ManualPortalProgress() {}

    static JSONArray project(JSONObject run, JSONObject progress) {
        JSONArray result = new JSONArray();
        if (run == null || !run.optString("coordinationRunId", "").isEmpty()) return result;
        JSONArray cases = run.optJSONArray("cases");
        if (cases == null) return result;
        int processed = Math.max(0, Math.min(cases.length(), progress == null
                ? run.optInt("index", 0)
                : progress.optInt("processed", progress.optInt("index", run.optInt("index", 0)))));
        String phase = progress == null ? run.optString("status", "")
                : progress.optString("phase", progress.optString("status", ""));
        String active = progress == null ? "" : ScanCoordinationPolicy.source(progress.optString("source", ""));
        // Only loading, scanning and case phases can mark a source active, and a source with all
        // cases processed is never active.
        boolean running = "loading".equals(phase) || "scanning".equals(phase) || "case".equals(phase);
        Map<String, int[]> totals = new LinkedHashMap<>();
        for (int i = 0; i < cases.length(); i++) {
            JSONObject current = cases.optJSONObject(i);
            String source = current == null ? "" : ScanCoordinationPolicy.source(current.optString("source", ""));
            // A single case whose normalized source is empty discards the whole projection.
            if (source.isEmpty()) return new JSONArray();
            int[] counts = totals.computeIfAbsent(source, ignored -> new int[2]);
            counts[0]++;
            if (i < processed) counts[1]++;
        }
        try {
            for (Map.Entry<String, int[]> entry : totals.entrySet()) {
                int[] counts = entry.getValue();
                result.put(new JSONObject().put("source", entry.getKey())
                        .put("total", counts[0]).put("processed", counts[1])
                        .put("active", running && entry.getKey().equals(active)
                                && counts[1] < counts[0]));
            }
        } catch (Exception ex) {
            return new JSONArray();
        }
        return result;
    }
}
