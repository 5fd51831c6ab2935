/*
 * Merges the cases of a signed scan job into the stored case map by sending them in batches to
 * ScanCloudMergeHost and folding each result back into the shared data. merge checks the job with
 * eligibleCases, groups uploaded chunks by case and builds a trimmed identity catalog that goes
 * with every batch. Batches are cut by count and estimated byte size, and adaptiveBatch halves a
 * batch whose host call hits a size or time limit. Each accepted batch writes its changed cases
 * into data before the next one is built, so later batches see earlier results.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"PMD.AvoidAccessibilityAlteration", "PMD.NullAssignment", "PMD.StringLiteralsShouldBeInConstants"})
final class ScanCloudBatchMerge {
    // Key in the data object of the stored case map, keyed by case id.
    static final String CASES = "causasForkStandaloneCases";
    // Key of the settings object; only its caseDeleteTombstones entry is read here.
    static final String SETTINGS = "causasForkStandaloneSettings";
    // Top-level fields copied from each stored case into the identity catalog; fields a case lacks
    // are left out.
    private static final String[] IDENTITY_FIELDS = {
        "id", "caseId", "source", "portal", "stableUrl", "customUrl", "permanentUrl",
        "lastUrl", "firstUrl", "pageUrl", "url", "link", "caseNumber", "number",
        "numero", "caseNumberTokens", "numberTokens", "identityKeys", "variantMarkers",
        "nidCausa", "pidJuzgado", "expId", "customTitle", "title", "caratula", "pageTitle"
    };
    // Fields copied from a stored case's metadata object, nested under metadata in its catalog
    // entry.
    private static final String[] METADATA_FIELDS = {
        "source", "stableUrl", "url", "identificacion", "identification", "idCamara",
        "chamberId", "eid", "entryId", "nidCausa", "pidJuzgado", "courtCode", "cuij",
        "expId", "caseNumber", "caseNumbers", "variantMarkers", "title", "caratula"
    };

    private ScanCloudBatchMerge() {
    }

    // Maps each stored case id to a reduced copy holding only identity and metadata fields;
    // entries whose value is not a JSON object are skipped, and a case without metadata gets no
    // metadata key.
    static JSONObject identityCatalog(JSONObject cases) throws Exception {
        JSONObject catalog = new JSONObject();
        for (Iterator<String> ids = cases.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject source = cases.optJSONObject(id);
            if (source == null) {
                continue;
            }
            JSONObject identity = project(source, IDENTITY_FIELDS);
            JSONObject metadata = source.optJSONObject("metadata");
            if (metadata != null) {
                identity.put("metadata", project(metadata, METADATA_FIELDS));
            }
            catalog.put(id, identity);
        }
        return catalog;
    }

    // Copies only the listed fields that exist in source, keeping their stored values.
    private static JSONObject project(JSONObject source, String[] fields) throws Exception {
        JSONObject output = new JSONObject();
        for (String name : fields) {
            if (source.has(name)) {
                output.put(name, source.get(name));
            }
        }
        return output;
    }

    // Checks a signed job against the per-source results and returns the job's cases whose source
    // has a result. Every result needs a source that ScanCoordinationPolicy accepts, no source may
    // repeat, and at least one result is required.
    static JSONArray eligibleCases(JSONObject signed, JSONArray results) throws Exception {
        Set<String> sources = new HashSet<>();
        for (int index = 0; index < results.length(); index++) {
            String source = results.getJSONObject(index).getString("source");
            if (ScanCoordinationPolicy.source(source).isEmpty() || !sources.add(source)) {
                throw new IOException("scan_merge_rejected");
            }
        }
        if (sources.isEmpty()) {
            throw new IOException("scan_merge_rejected");
        }
        JSONArray cases = signed.getJSONArray("cases");
        JSONArray eligible = new JSONArray();
        Set<String> ids = new HashSet<>();
        Map<String, Integer> counts = new HashMap<>();
        // Cases before this position count as published; with no index, -1 makes any matching case
        // fail the check below.
        int published = signed.optInt("index", -1);
        for (int i = 0; i < cases.length(); i++) {
            JSONObject scanCase = cases.getJSONObject(i);
            // The id falls back to caseId; every case, matching or not, needs a non-empty id that
            // appears only once.
            String id = scanCase.optString("id", scanCase.optString("caseId", ""));
            if (id.isEmpty() || !ids.add(id)) {
                throw new IOException("scan_merge_rejected");
            }
            if (!sources.contains(scanCase.optString("source", ""))) {
                continue;
            }
            // A matching case must sit before the published index, e.g. with index 3 only
            // positions 0 to 2 may hold cases of a result source.
            if (i >= published) {
                throw new IOException("scan_merge_rejected");
            }
            eligible.put(scanCase);
            String source = scanCase.getString("source");
            counts.put(source, counts.getOrDefault(source, 0) + 1);
        }
        // Each result must match at least one case, and when it carries a counts receipt the match
        // count must equal its total; a receipt without total reads as -1 and is rejected.
        for (int index = 0; index < results.length(); index++) {
            JSONObject result = results.getJSONObject(index);
            int matched = counts.getOrDefault(result.getString("source"), 0);
            JSONObject receipt = result.optJSONObject("counts");
            if (matched == 0 || (receipt != null && matched != receipt.optInt("total", -1))) {
                throw new IOException("scan_merge_rejected");
            }
        }
        return eligible;
    }

    // Same as the full merge, with no progress reporting.
    static JSONObject merge(Context context, JSONObject data, JSONObject signed, JSONArray chunks,
            JSONArray results, ScanCloudMergeHost.Guard guard) throws Exception {
        return merge(context, data, signed, chunks, results, guard, ScanCloudMergeHost.NO_PROGRESS);
    }

    // Returns the data, a patch holding cases and casePatches only when non-empty, and novelty per
    // case; data itself is changed in place as batches succeed.
    static JSONObject merge(Context context, JSONObject data, JSONObject signed, JSONArray chunks,
            JSONArray results, ScanCloudMergeHost.Guard guard, ScanCloudMergeHost.Progress progress) throws Exception {
        JSONObject cases = data.optJSONObject(CASES);
        if (cases == null) {
            throw new IOException("scan_merge_rejected");
        }
        JSONObject catalog = identityCatalog(cases);
        JSONArray scanCases = eligibleCases(signed, results);
        Map<String, List<JSONObject>> chunksByCase = new HashMap<>();
        Set<String> signedIds = new HashSet<>();
        JSONArray signedCases = signed.getJSONArray("cases");
        for (int i = 0; i < signedCases.length(); i++) {
            JSONObject signedCase = signedCases.getJSONObject(i);
            signedIds.add(signedCase.optString("id", signedCase.optString("caseId", "")));
        }
        // Every chunk must name a case of the signed job and carry its jobId and ownerKey; chunks
        // of cases outside the result sources pass here but are never sent, since batches hold
        // only eligible cases.
        for (int index = 0; index < chunks.length(); index++) {
            JSONObject chunk = chunks.getJSONObject(index);
            String id = chunk.optString("caseId", "");
            if (!signedIds.contains(id)
                    || !signed.getString("jobId").equals(chunk.optString("jobId", ""))
                    || !signed.getString("ownerKey").equals(chunk.optString("ownerKey", ""))) {
                throw new IOException("scan_merge_rejected");
            }
            chunksByCase.computeIfAbsent(id, key -> new ArrayList<>()).add(chunk);
        }
        JSONObject updatedCases = new JSONObject();
        JSONObject outputCases = new JSONObject();
        JSONObject outputPatches = new JSONObject();
        JSONObject noveltyByCase = new JSONObject();
        JSONArray batch = new JSONArray();
        int catalogBytes = catalog.toString().getBytes(StandardCharsets.UTF_8).length;
        // The budget leaves room for the catalog, sent with every batch, plus 128 KiB, but never
        // drops below 128 KiB; e.g. a host limit of 4,194,304 bytes and a 1,048,576-byte catalog
        // give 3,014,656 bytes.
        int inputLimit = Math.max(128 * 1024, ScanCloudMergeHost.inputByteLimit() - catalogBytes - 128 * 1024);
        int inputBytes = 0;
        for (int index = 0; index < scanCases.length(); index++) {
            guard.check();
            JSONObject scanCase = scanCases.getJSONObject(index);
            // A case's estimated size counts its own JSON, the stored cases under its id and
            // coordination private id, and all its chunks.
            int caseBytes = scanCase.toString().getBytes(StandardCharsets.UTF_8).length;
            // The set keeps one stored case from being counted twice when both keys are equal.
            for (String key : new HashSet<>(Arrays.asList(
                    scanCase.optString("id", ""), scanCase.optString("coordinationPrivateId", "")))) {
                JSONObject stored = cases.optJSONObject(key);
                if (stored != null) {
                    caseBytes += stored.toString().getBytes(StandardCharsets.UTF_8).length;
                }
            }
            for (JSONObject chunk : chunksByCase.getOrDefault(scanCase.getString("id"), Collections.emptyList())) {
                caseBytes += chunk.toString().getBytes(StandardCharsets.UTF_8).length;
            }
            // Flush the current batch once it holds 32 cases or the next case would exceed the input budget.
            if (batch.length() > 0 && (batch.length() >= 32 || inputBytes + caseBytes > inputLimit)) {
                mergeBatch(context, data, signed, batch, chunksByCase, catalog,
                        updatedCases, outputCases, outputPatches, noveltyByCase, guard, progress);
                batch = new JSONArray();
                inputBytes = 0;
            }
            // A case that alone exceeds the budget still forms a batch of its own, since a flush
            // needs a non-empty batch.
            batch.put(scanCase);
            inputBytes += caseBytes;
        }
        // The last partial batch is merged after the loop.
        if (batch.length() > 0) {
            mergeBatch(context, data, signed, batch, chunksByCase, catalog,
                    updatedCases, outputCases, outputPatches, noveltyByCase, guard, progress);
        }
        JSONObject patch = new JSONObject();
        if (outputCases.length() > 0) {
            patch.put("cases", outputCases);
        }
        if (outputPatches.length() > 0) {
            patch.put("casePatches", outputPatches);
        }
        return new JSONObject()
                .put("data", data)
                .put("patch", patch)
                .put("noveltyByCase", noveltyByCase);
    }

    // Runs one batch through adaptiveBatch so size or time failures shrink it; all batches share
    // the same accumulators.
    private static void mergeBatch(Context context, JSONObject data, JSONObject signed, JSONArray scanCases,
            Map<String, List<JSONObject>> chunksByCase, JSONObject catalog, JSONObject updatedCases,
            JSONObject outputCases, JSONObject outputPatches, JSONObject noveltyByCase,
            ScanCloudMergeHost.Guard guard, ScanCloudMergeHost.Progress progress) throws Exception {
        adaptiveBatch(scanCases, guard,
                batch -> mergeBatchAttempt(context, data, signed, batch, chunksByCase, catalog,
                        updatedCases, outputCases, outputPatches, noveltyByCase, guard, progress));
    }

    // Runs the attempt on the whole batch; when it fails with an error splitBatch accepts and more
    // than one case remains, it retries the first half, then the second, recursively. A single
    // case or any other error is rethrown.
    static void adaptiveBatch(JSONArray batch, ScanCloudMergeHost.Guard guard,
            BatchAttempt attempt) throws Exception {
        guard.check();
        try {
            attempt.run(batch);
        } catch (Exception error) {
            // Checked again so a stop or owner change is reported instead of the merge error.
            guard.check();
            if (batch.length() <= 1 || !ScanCloudCommitErrors.splitBatch(error.getMessage())) {
                throw error;
            }
            JSONArray left = new JSONArray();
            JSONArray right = new JSONArray();
            // The left half gets the rounded-down half, e.g. five cases split into two and three.
            for (int index = 0; index < batch.length(); index++) {
                (index < batch.length() / 2 ? left : right).put(batch.get(index));
            }
            adaptiveBatch(left, guard, attempt);
            adaptiveBatch(right, guard, attempt);
        }
    }

    // One merge try over a batch; throwing a split error makes adaptiveBatch retry with smaller
    // halves.
    interface BatchAttempt {
        void run(JSONArray batch) throws Exception;
    }

    // Builds the host input for one batch, calls ScanCloudMergeHost.merge and validates its answer
    // before writing data or accumulators, so a failed or rejected attempt leaves them unchanged
    // for a smaller retry.
    private static void mergeBatchAttempt(Context context, JSONObject data, JSONObject signed,
            JSONArray scanCases, Map<String, List<JSONObject>> chunksByCase, JSONObject catalog,
            JSONObject updatedCases, JSONObject outputCases, JSONObject outputPatches,
            JSONObject noveltyByCase, ScanCloudMergeHost.Guard guard,
            ScanCloudMergeHost.Progress progress) throws Exception {
        JSONObject storedCases = data.getJSONObject(CASES);
        JSONObject storedInput = new JSONObject();
        JSONObject tombstoneInput = new JSONObject();
        JSONObject settings = data.optJSONObject(SETTINGS);
        JSONObject tombstones = settings == null ? null : settings.optJSONObject("caseDeleteTombstones");
        JSONArray caseChunks = new JSONArray();
        JSONArray requiredSources = new JSONArray();
        Set<String> requiredSourceIds = new HashSet<>();
        for (int index = 0; index < scanCases.length(); index++) {
            JSONObject scanCase = scanCases.getJSONObject(index);
            String id = scanCase.getString("id");
            // Stored cases and delete tombstones are sent under both the case id and its
            // coordination private id.
            for (String key : new String[] {id, scanCase.optString("coordinationPrivateId", "")}) {
                if (storedCases.has(key)) {
                    storedInput.put(key, storedCases.get(key));
                }
                if (tombstones != null && tombstones.has(key)) {
                    tombstoneInput.put(key, tombstones.get(key));
                }
            }
            // Each source is listed once, in the order first seen.
            if (requiredSourceIds.add(scanCase.getString("source"))) {
                requiredSources.put(scanCase.getString("source"));
            }
            for (JSONObject chunk : chunksByCase.getOrDefault(id, Collections.emptyList())) {
                caseChunks.put(chunk);
            }
        }
        // Only these job fields are passed on, plus the filtered failures and the batch's own
        // cases.
        JSONObject inputSigned = project(signed, new String[] {
            "jobId", "ownerKey", "coordinationRunId", "completedAt"
        });
        Set<String> caseIds = new HashSet<>();
        for (int index = 0; index < scanCases.length(); index++) {
            caseIds.add(scanCases.getJSONObject(index).getString("id"));
        }
        JSONArray failureDetails = new JSONArray();
        JSONArray sourceFailures = signed.optJSONArray("failureDetails");
        if (sourceFailures != null) {
            // Only the failures of cases in this batch are passed on, reduced to case id and source.
            for (int index = 0; index < sourceFailures.length(); index++) {
                JSONObject failure = sourceFailures.optJSONObject(index);
                if (failure != null && caseIds.contains(failure.optString("caseId", ""))) {
                    failureDetails.put(project(failure, new String[] {"caseId", "source"}));
                }
            }
        }
        inputSigned.put("failureDetails", failureDetails);
        // index equals the batch size, so every case sent lies inside the published range.
        inputSigned.put("cases", scanCases).put("index", scanCases.length());
        JSONObject merged = ScanCloudMergeHost.merge(context, new JSONObject()
                .put("job", inputSigned)
                .put("envelopes", caseChunks)
                .put("requiredSources", requiredSources)
                .put("identityCatalog", catalog)
                .put("data", new JSONObject()
                        .put(CASES, storedInput)
                        .put(SETTINGS, new JSONObject()
                                .put("caseDeleteTombstones", tombstoneInput))), guard, progress);
        // Novelty is validated against this batch's cases before anything is stored.
        JSONObject novelty = ScanCommitNovelty.validateBatch(
                scanCases, merged.optJSONObject("noveltyByCase"));
        JSONObject patch = merged.getJSONObject("patch");
        // The host patch may hold only cases, and each changed id must be a stored case sent with
        // this batch whose new value is an object.
        for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            if (!"cases".equals(keys.next())) {
                throw new IOException("scan_merge_rejected");
            }
        }
        JSONObject changed = patch.optJSONObject("cases");
        if (changed != null) {
            for (Iterator<String> ids = changed.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (!storedInput.has(id) || !(changed.get(id) instanceof JSONObject)) {
                    throw new IOException("scan_merge_rejected");
                }
            }
        }
        // Fragments are accepted only for cases that are also in the full changed set.
        JSONObject iterationPatches = validateUploadPatch(merged.optJSONObject("uploadPatch"), changed);
        for (Iterator<String> keys = novelty.keys(); keys.hasNext(); ) {
            String id = keys.next();
            noveltyByCase.put(id, novelty.get(id));
        }
        if (changed != null) {
            for (Iterator<String> it = changed.keys(); it.hasNext(); ) {
                String id = it.next();
                accumulateUpload(id, changed.getJSONObject(id), iterationPatches, outputCases, outputPatches);
                // Writing back into the stored cases lets later batches and the returned data see
                // this result.
                storedCases.put(id, changed.get(id));
                updatedCases.put(id, changed.get(id));
            }
        }
    }

    // Returns the host's per-case fragments, or an empty object when there is no upload patch or
    // no casePatches; no other key is allowed, and each fragment must be an object for a case in
    // changedCases.
    static JSONObject validateUploadPatch(JSONObject uploadPatch, JSONObject changedCases)
            throws Exception {
        if (uploadPatch == null) {
            return new JSONObject();
        }
        for (Iterator<String> keys = uploadPatch.keys(); keys.hasNext(); ) {
            if (!"casePatches".equals(keys.next())) {
                throw new IOException("scan_merge_rejected");
            }
        }
        if (!uploadPatch.has("casePatches")) {
            return new JSONObject();
        }
        JSONObject casePatches = uploadPatch.optJSONObject("casePatches");
        if (casePatches == null) {
            throw new IOException("scan_merge_rejected");
        }
        for (Iterator<String> ids = casePatches.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (changedCases == null || !changedCases.has(id) || casePatches.optJSONObject(id) == null) {
                throw new IOException("scan_merge_rejected");
            }
        }
        return casePatches;
    }

    // Picks whole case or fragment for output. Example: case A changed in one batch with a
    // fragment goes to outputPatches; when a later batch changes A again, the fragment is dropped
    // and A's full value goes to fullCases, which then wins for every later change.
    static void accumulateUpload(String id, JSONObject value, JSONObject iterationPatches,
            JSONObject fullCases, JSONObject outputPatches) throws Exception {
        // A full replacement supersedes every earlier fragment; a fragment is retained only while
        // the case is still excluded from the full-case output snapshot.
        if (fullCases.has(id) || outputPatches.has(id) || !iterationPatches.has(id)) {
            outputPatches.remove(id);
            fullCases.put(id, value);
        } else {
            outputPatches.put(id, iterationPatches.getJSONObject(id));
        }
    }

}
