/*
 * Builds, stores and clears the case list that background scan coordination runs over, and narrows
 * case lists for automatic requests. update drops excluded entries with newScanCasesSnapshot, then
 * filters PJN entries with sharedBatchCases, then keeps only cases whose URL passes the portal
 * checks. It stores the capped list with the active owner key under KEY, then schedules and
 * enqueues coordination work. forFrozenAuto reuses sharedBatchCases to cut a case list down to the
 * exact PJN batch a request declared. update and clear are static synchronized, so they share the
 * class lock and cannot run at the same time.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanCoordinationCatalog {
    /**
     * Secure-store key for the catalog payload. update writes it and clear removes it.
     */
    static final String KEY = "pelbefen-scan-coordination-catalog-v1";

    private ScanCoordinationCatalog() {}

    /**
     * Returns an empty array when context is null, when any step throws, or when the binding check
     * fails. Callers cannot tell these cases apart.
     */
    static JSONArray idleCapabilitySources(Context context) {
        JSONArray sources = new JSONArray();
        if (context == null) return sources;
        try {
            Context appContext = context.getApplicationContext();
            String activeOwnerKey = AutoScanManager.activeOwnerKeySnapshot(appContext);
            long activeSessionEpoch = AutoScanManager.activeSessionEpochSnapshot(appContext);
            String[] catalogSources = SecureStorePlugin.readCatalogCapabilitySources(
                    appContext, activeOwnerKey, activeSessionEpoch
            );
            // Only use the sources if the owner and session epoch did not change
            // while the catalog was being read.
            if (AutoScanManager.exportSessionBindingMatchesSnapshot(
                    appContext, activeOwnerKey, activeSessionEpoch)) {
                for (String source : catalogSources) sources.put(source);
            }
        } catch (Exception e) {
            // Best effort: any failure yields an empty list.
        }
        return sources;
    }

    /**
     * Limits the number of cases update stores after filtering, not the number of input entries.
     * Any eligible cases after the 5000th are dropped.
     */
    private static final int MAX_NEW_SCAN_CASES = 5000;

    /**
     * Skips non-object entries and entries whose scanExcluded is the Boolean true. A string "true"
     * does not exclude an entry. A null input gives an empty array.
     */
    static JSONArray newScanCasesSnapshot(JSONArray snapshot) {
        JSONArray result = new JSONArray();
        for (int i = 0; snapshot != null && i < snapshot.length(); i++) {
            JSONObject item = snapshot.optJSONObject(i);
            if (item == null || Boolean.TRUE.equals(item.opt("scanExcluded"))) continue;
            result.put(item);
        }
        return result;
    }

    /**
     * Non-PJN items always pass. A PJN item is dropped when it has identityConflict. It is kept
     * when it is verified and has non-empty scopes. Otherwise it is kept only if its url, or
     * stableUrl, parses as a URI that PortalImportPjnReference.permanent accepts. Null entries are
     * skipped.
     */
    static JSONArray sharedBatchCases(JSONArray source) {
        JSONArray result = new JSONArray();
        for (int i = 0; source != null && i < source.length(); i += 1) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            // The portal field is used when source is absent.
            String origin = ScanCoordinationPolicy.source(
                    item.optString("source", item.optString("portal"))
            );
            if ("pjn".equals(origin)) {
                if (item.optBoolean("identityConflict")) continue;
                if (PortalImportPjnReference.verified(item)
                        && PortalImportPjnReference.scopes(item).length() > 0) {
                    // Verified references with scopes are kept as they are.
                } else {
                String stableUrl = item.optString("url", item.optString("stableUrl", ""));
                try {
                    if (!PortalImportPjnReference.permanent(new URI(stableUrl))) continue;
                } catch (URISyntaxException invalidUrl) {
                    // A URL that does not parse drops the item rather than failing the whole
                    // batch.
                    continue;
                }
                }
            }
            result.put(item);
        }
        // The original array is returned when nothing was filtered out.
        return source == null || source.length() != result.length() ? result : source;
    }

    /**
     * Narrows only automatic, background_assist_v1, non-retry requests. Every other request gets
     * source back unchanged. Only the first PJN task in tasks is examined, since the loop returns
     * on it.
     */
    static JSONArray forFrozenAuto(JSONObject request, JSONArray source) {
        if (request == null || source == null || !"automatic".equals(request.optString("mode"))
                || !request.optBoolean("background_assist_v1") || ScanPortalRetry.isRetry(request)) {
            return source;
        }
        JSONArray tasks = request.optJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.length(); i += 1) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null || !"pjn".equals(task.optString("source"))) continue;
            int scope = task.optInt("total_cases", 0);
            int captured = ScanCoordinationManager.countsBySource(source).getOrDefault("pjn", 0);
            // Example: total_cases 10 with 12 captured PJN cases goes on to filtering, while 10 or
            // fewer captured, or a scope of 0, returns source.
            if (scope <= 0 || captured <= scope) return source;
            JSONArray exact = sharedBatchCases(source);
            int shared = ScanCoordinationManager.countsBySource(exact).getOrDefault("pjn", 0);
            String declared = ScanCoordinationPolicy.createCatalogDigest(
                    request.optString("request_id"), "pjn", exact
            );
            // The filtered list is used only if its PJN count equals the scope and the recomputed
            // digest equals a non-empty catalog_digest. Otherwise the full source is kept.
            return shared == scope && declared.equals(task.optString("catalog_digest"))
                    && !task.optString("catalog_digest").isEmpty()
                    ? exact : source;
        }
        return source;
    }

    /**
     * Throws scan_owner_mismatch when the bound owner is empty or not the active one. On success
     * the stored payload replaces the previous catalog as a whole.
     */
    static synchronized JSONObject update(Context context, JSONObject arguments) throws Exception {
        Context appContext = context.getApplicationContext();
        // The owner bound in the arguments must match the active owner.
        String ownerKey = AutoScanManager.ownerBinding(arguments);
        String activeOwnerKey = AutoScanManager.activeOwnerKeySnapshot(appContext);
        if (ownerKey.isEmpty() || !ownerKey.equals(activeOwnerKey)) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        JSONArray snapshot = newScanCasesSnapshot(
                arguments == null ? null : arguments.optJSONArray("cases")
        );
        JSONArray allCases = sharedBatchCases(snapshot);
        JSONArray cases = new JSONArray();
        // At most MAX_NEW_SCAN_CASES cases are stored.
        for (int i = 0; allCases != null && i < allCases.length() && cases.length() < MAX_NEW_SCAN_CASES; i += 1) {
            JSONObject item = allCases.optJSONObject(i);
            if (item == null) continue;
            String source = ScanCoordinationPolicy.source(item.optString("source", item.optString("portal", "")));
            String url = item.optString("url", item.optString("stableUrl", ""));
            // Keep only direct case URIs or verified PJN references.
            if (source.isEmpty()
                    || (!PortalPolicy.isDirectCaseUri(Uri.parse(url), source)
                    && (!"pjn".equals(source) || !PortalImportPjnReference.verified(item)))) continue;
            // Each field falls back to an alternate key. title defaults to "Expediente", and a
            // missing knownMovementKeys becomes an empty array.
            JSONObject scan = new JSONObject();
            scan.put("id", item.optString("id", item.optString("caseId", "")));
            scan.put("title", item.optString("title", item.optString("caseTitle", "Expediente")));
            scan.put("source", source);
            scan.put("url", url);
            scan.put("caseNumber", item.optString("caseNumber", item.optString("number", "")));
            scan.put("allowHistorical", item.optBoolean("allowHistorical", false));
            scan.put("latestMovementKey", item.optString("latestMovementKey", ""));
            scan.put("knownMovementKeys", item.optJSONArray("knownMovementKeys") == null
                    ? new JSONArray() : item.optJSONArray("knownMovementKeys"));
            scan.put("favorite", item.optBoolean("favorite", false));
            PortalImportPjnReference.copy(item, scan);
            cases.put(scan);
        }
        JSONObject payload = new JSONObject();
        payload.put("ownerKey", activeOwnerKey);
        payload.put("updatedAt", System.currentTimeMillis());
        payload.put("cases", cases);
        // The write comes before scheduling, so if writeValue throws, no work is scheduled and the
        // caller sees the exception.
        SecureStorePlugin.writeValue(appContext, KEY, payload.toString());
        ScanCoordinationManager.ensureScheduled(appContext);
        ScanCoordinationManager.enqueueNow(appContext);
        // count is the number of cases stored, after filtering and the cap.
        return new JSONObject().put("updated", true).put("count", cases.length());
    }

    static synchronized void clear(Context context) {
        SecureStorePlugin.removeValue(context.getApplicationContext(), KEY);
    }
}
