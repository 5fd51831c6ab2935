package ar.com.pelbefen.app;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rules for retrying the failed portal sources of a finished coordinated run. */
final class ScanPortalRetry {
    private ScanPortalRetry() {}

    /** The task of the run for the normalized source, or null. */
    static JSONObject task(JSONObject run, String source) {
        String wanted = ScanCoordinationPolicy.source(source);
        JSONArray tasks = run == null ? null : run.optJSONArray("tasks");
        for (int i = 0; !wanted.isEmpty() && tasks != null && i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null && wanted.equals(ScanCoordinationPolicy.source(task.optString("source")))) {
                return task;
            }
        }
        return null;
    }

    /** A retry request or run names the run it retries. */
    static boolean isRetry(JSONObject request) {
        return request != null && (request.optBoolean("portal_retry_v1", false)
                || !request.optString("parent_run_id", "").isEmpty());
    }

    /**
     * Catalog cases of the requested sources. When the parent task lists failed case refs, only
     * those cases are taken; otherwise every case of the source is retried.
     */
    static JSONArray selectedSources(JSONObject parent, JSONArray catalog, JSONArray sources) {
        if (parent == null || sources == null || sources.length() == 0) {
            throw new IllegalArgumentException("scan_retry_sources_invalid");
        }
        String salt = parent.optString("case_ref_salt", "");
        // Outcome refs of a run without a salt are scoped by its run id (see the lease claim).
        if (salt.isEmpty()) salt = parent.optString("id", "");
        JSONArray selected = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < sources.length(); i++) {
            String source = ScanCoordinationPolicy.source(sources.optString(i, ""));
            JSONObject task = task(parent, source);
            if (task == null || !seen.add(source)) {
                throw new IllegalArgumentException("scan_retry_sources_invalid");
            }
            JSONArray failed = task.optJSONArray("failed_case_refs");
            Set<String> refs = new HashSet<>();
            for (int j = 0; failed != null && j < failed.length(); j++) {
                String ref = ScanCoordinationPolicy.caseRef(failed.optString(j, ""));
                if (!ref.isEmpty()) refs.add(ref);
            }
            for (int j = 0; catalog != null && j < catalog.length(); j++) {
                JSONObject item = catalog.optJSONObject(j);
                if (item == null || !source.equals(ScanCoordinationPolicy.source(
                        item.optString("source", item.optString("portal", ""))))) continue;
                String id = item.optString("coordinationPrivateId", item.optString("id", ""));
                if (refs.isEmpty() || refs.contains(ScanCoordinationPolicy.createCaseRef(salt, id))) {
                    selected.put(item);
                }
            }
        }
        if (selected.length() == 0) throw new IllegalArgumentException("scan_retry_sources_invalid");
        return selected;
    }
}
