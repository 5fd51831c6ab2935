/*
 * Builds and checks per-source lists of selected case references for scan requests that carry the
 * "selected_catalog_v1" flag, then uses those lists to pick the exact candidates a worker may
 * claim. On the request side, addToManualRequest writes each source's sorted refs, and
 * requireAccepted checks that the response's tasks echo the request id, case counts and catalog
 * digests. On the claim side, select narrows candidates to one task's exact ref set and re-derives
 * its digest. selectForClaim merges those selections with plain per-source candidates for
 * unflagged tasks. Every rejection is an IOException with one fixed message.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanSelectedCatalog {
    private ScanSelectedCatalog() {}

    /**
     * Null-safe: a null task or a missing flag both read as false.
     */
    static boolean enabled(JSONObject task) {
        return task != null && task.optBoolean("selected_catalog_v1", false);
    }

    /**
     * The TreeSet sorts the refs, so the same candidates in any order give the same array.
     * Example: three candidates of this source with distinct ids give three sorted refs, while two
     * that share an id throw.
     */
    static JSONArray refs(String requestId, String source, JSONArray candidates) throws Exception {
        TreeSet<String> refs = new TreeSet<>();
        // getJSONObject throws on an entry that is not an object, so one malformed candidate fails
        // the whole list.
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            JSONObject candidate = candidates.getJSONObject(i);
            // The candidate's source is normalised before the comparison, but the source parameter
            // is compared as given.
            if (!source.equals(ScanCoordinationPolicy.source(candidate.optString("source", "")))) continue;
            String ref = ScanCoordinationPolicy.createSelectedCaseRef(
                    requestId, source, privateId(candidate)
            );
            // A repeated ref rejects the whole list rather than dropping one candidate.
            if (ref.isEmpty() || !refs.add(ref)) throw invalid();
        }
        // An empty result, or more than 10,000 refs, is invalid.
        if (refs.isEmpty() || refs.size() > 10_000) throw invalid();
        return new JSONArray(refs);
    }

    /**
     * Mutates the request in place. If a later source fails, the earlier sources keep their
     * written refs, but the flag stays unset because it is written last.
     */
    static void addToManualRequest(JSONObject request, JSONArray candidates) throws Exception {
        if (!"manual".equals(request.optString("mode", ""))) throw invalid();
        String requestId = request.getString("request_id");
        JSONArray sources = request.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            JSONArray refs = refs(requestId, source.getString("source"), candidates);
            // Example: total_cases 5 with only 4 matching candidates throws.
            if (refs.length() != source.getInt("total_cases")) throw invalid();
            source.put("selected_case_refs", refs);
        }
        request.put("selected_catalog_v1", true);
    }

    /**
     * Returns at once for requests without the flag. The request sources must already hold
     * catalog_digest, which addToManualRequest does not write; getString throws otherwise.
     */
    static void requireAccepted(JSONObject response, JSONObject request) throws Exception {
        if (!request.optBoolean("selected_catalog_v1", false)) return;
        if (response == null
                || !request.optString("request_id").equals(response.optString("request_id"))) {
            throw invalid();
        }
        JSONArray sources = request.getJSONArray("sources");
        JSONArray tasks = response.optJSONArray("tasks");
        if (tasks == null || tasks.length() != sources.length()) throw invalid();
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            JSONObject task = ScanPortalRetry.task(response, source.getString("source"));
            // enabled also rejects a null task, which covers a source that has no task in the
            // response.
            if (!enabled(task)
                    || task.optInt("total_cases", -1) != source.getInt("total_cases")
                    || !source.getString("catalog_digest")
                    .equals(task.optString("catalog_digest"))) {
                throw invalid();
            }
        }
    }

    /**
     * True when some flagged task has no selected_case_refs array, so select would pass exactRefs
     * a null array for that task.
     */
    static boolean needsExactRun(JSONObject response) {
        JSONArray tasks = response == null ? null : response.optJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (enabled(task) && task.optJSONArray("selected_case_refs") == null) return true;
        }
        return false;
    }

    static JSONArray select(
            JSONObject response,
            JSONObject task,
            JSONArray candidates
    ) throws Exception {
        if (!enabled(task)) throw invalid();
        String requestId = response.optString("request_id", "");
        String source = ScanCoordinationPolicy.source(task.optString("source", ""));
        int expected = task.optInt("total_cases", -1);
        // total_cases below 1 is rejected, as is a missing request id or source.
        if (requestId.isEmpty() || source.isEmpty() || expected < 1) throw invalid();
        Set<String> exact = ScanPartialCheckpoint.exactRefs(
                task.optJSONArray("selected_case_refs"), expected
        );
        HashSet<String> found = new HashSet<>();
        JSONArray items = new JSONArray();
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            JSONObject candidate = candidates.optJSONObject(i);
            if (candidate == null || !source.equals(
                    ScanCoordinationPolicy.source(candidate.optString("source", ""))
            )) continue;
            String ref = ScanCoordinationPolicy.createSelectedCaseRef(
                    requestId, source, privateId(candidate)
            );
            // A candidate outside the exact set is skipped quietly, but a second candidate with a
            // ref already found throws.
            if (!exact.contains(ref)) continue;
            if (!found.add(ref)) throw invalid();
            items.put(candidate);
        }
        // Three checks must all hold: the count equals total_cases, every expected ref was found,
        // and the digest over the items in candidate order equals the task's digest.
        if (items.length() != expected
                || !found.equals(exact)
                || !ScanCoordinationPolicy.createCatalogDigest(requestId, source, items)
                .equals(task.optString("catalog_digest", ""))) throw invalid();
        return items;
    }

    /**
     * If no task is flagged, the same candidates array is returned untouched; otherwise a new
     * array is built task by task.
     */
    static JSONArray selectForClaim(JSONObject response, JSONArray candidates) throws Exception {
        JSONArray tasks = response == null ? null : response.optJSONArray("tasks");
        boolean selected = false;
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            selected |= enabled(tasks.optJSONObject(i));
        }
        if (!selected) return candidates;
        JSONArray out = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null) continue;
            if (enabled(task)) {
                try {
                    JSONArray items = select(response, task, candidates);
                    for (int j = 0; j < items.length(); j++) out.put(items.get(j));
                } catch (Exception ignore) {}
                continue;
            }
            for (int j = 0; candidates != null && j < candidates.length(); j++) {
                JSONObject item = candidates.optJSONObject(j);
                // Unlike select, this compares the raw source strings without normalising them.
                if (item != null && task.optString("source").equals(item.optString("source"))) {
                    out.put(item);
                }
            }
        }
        return out;
    }

    /**
     * Prefers coordinationPrivateId, then id, then caseId; if none is present it yields an empty
     * string, which makes refs throw.
     */
    private static String privateId(JSONObject value) {
        String coordinationId = value.optString("coordinationPrivateId", "");
        if (!coordinationId.isEmpty()) return coordinationId;
        return value.optString("id", value.optString("caseId", ""));
    }

    private static IOException invalid() {
        return new IOException("scan_selected_catalog_invalid");
    }
}
