package ar.com.pelbefen.app;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Novelty commit v1: the new movements a cloud write publishes are counted per source, named by a
 * publication id tied to the write id, sent with the write and expected back in the completion
 * proof.
 */
final class ScanCommitNovelty {
    static final String FLAG = "noveltyCommitV1";
    static final String PUBLICATION = "noveltyPublication";

    private ScanCommitNovelty() {}

    /** Set on a job whose coordination run accepts novelty commits. */
    static boolean enabled(JSONObject job) {
        return job != null && job.optBoolean(FLAG, false);
    }

    /**
     * The merge host reports {caseId: {movements}} for the batch. Every id must be a case of the
     * batch and every count a whole number of at least 0; anything else rejects the batch. The
     * result adds the case's source to each entry. A missing report gives an empty object.
     */
    static JSONObject validateBatch(JSONArray scanCases, JSONObject noveltyByCase) throws Exception {
        JSONObject result = new JSONObject();
        if (noveltyByCase == null) return result;
        Map<String, String> sources = new HashMap<>();
        for (int index = 0; index < scanCases.length(); index++) {
            JSONObject scanCase = scanCases.getJSONObject(index);
            sources.put(scanCase.getString("id"), scanCase.optString("source", ""));
        }
        for (Iterator<String> ids = noveltyByCase.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject entry = noveltyByCase.optJSONObject(id);
            Object raw = entry == null ? null : entry.opt("movements");
            if (!sources.containsKey(id) || !(raw instanceof Number)
                    || ((Number) raw).doubleValue() != ((Number) raw).longValue()
                    || ((Number) raw).longValue() < 0L) {
                throw new IOException("scan_merge_rejected");
            }
            result.put(id, new JSONObject()
                    .put("source", sources.get(id))
                    .put("movements", ((Number) raw).longValue()));
        }
        return result;
    }

    /** One publication per enabled context whose source has cases with new movements. */
    static JSONObject publications(JSONArray contexts, JSONObject noveltyByCase, String writeId)
            throws Exception {
        JSONObject publications = new JSONObject();
        for (int index = 0; index < contexts.length(); index++) {
            JSONObject context = contexts.getJSONObject(index);
            if (!context.optBoolean(FLAG, false)) continue;
            String source = context.getString("source");
            int cases = 0;
            long movements = 0L;
            for (Iterator<String> ids = noveltyByCase.keys(); ids.hasNext(); ) {
                JSONObject entry = noveltyByCase.getJSONObject(ids.next());
                long count = entry.optLong("movements", 0L);
                if (source.equals(entry.optString("source")) && count > 0L) {
                    cases++;
                    movements += count;
                }
            }
            if (cases > 0) {
                publications.put(source, new JSONObject()
                        .put("publication_id", writeId + ":" + source)
                        .put("novelty_cases", cases)
                        .put("new_movements", movements));
            }
        }
        return publications;
    }

    /** The write's commit proofs, with the novelty flag and each source's publication. */
    static JSONArray uploadContexts(JSONArray contexts, JSONObject publications) throws Exception {
        JSONArray proofs = ScanCloudCommitWorker.commitContexts(contexts);
        for (int index = 0; index < contexts.length(); index++) {
            JSONObject context = contexts.getJSONObject(index);
            if (!context.optBoolean(FLAG, false)) continue;
            JSONObject proof = proofs.getJSONObject(index).put("novelty_commit_v1", true);
            JSONObject publication = publications == null ? null
                    : publications.optJSONObject(context.getString("source"));
            if (publication != null) proof.put("novelty_publication", publication);
        }
        return proofs;
    }

    /** A copy of the context carrying the publication its completion must confirm. */
    static JSONObject expectedPublication(JSONObject context, JSONObject publications)
            throws Exception {
        JSONObject expected = new JSONObject(context.toString());
        JSONObject publication = publications == null ? null
                : publications.optJSONObject(context.getString("source"));
        if (publication != null && context.optBoolean(FLAG, false)) {
            expected.put(PUBLICATION, new JSONObject(publication.toString()));
        }
        return expected;
    }

    /**
     * Without novelty commit there is nothing to check. Otherwise the proof must echo the flag,
     * and a committed proof must name exactly the expected publication, or none when nothing was
     * published.
     */
    static boolean proofMatches(JSONObject pending, JSONObject proof, boolean committed) {
        if (!pending.optBoolean(FLAG, false)) return true;
        if (proof == null || !proof.optBoolean("novelty_commit_v1", false)) return false;
        if (!committed) return true;
        JSONObject publication = pending.optJSONObject(PUBLICATION);
        return (publication == null ? "" : publication.optString("publication_id", ""))
                .equals(proof.optString("novelty_publication_id", ""));
    }
}
