/*
 * Maps commit and merge error messages to a fixed set of known codes and classifies them. safe
 * passes through only listed codes and the generated strong identity mismatch reasons, turning
 * null or anything else into scan_cloud_unknown; splitBatch picks the errors for which a merge
 * batch is halved, and permanentMerge decides from the sanitized code whether a merge failure is
 * lasting.
 */
package ar.com.pelbefen.app;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.ExcessiveMethodLength", "PMD.NPathComplexity", "PMD.AvoidLiteralsInIfCondition"})
final class ScanCloudCommitErrors {
    // Built once at class load and read-only afterwards.
    private static final Set<String> STRONG_IDENTITY_REASONS = strongIdentityReasons();
    // Produces 33 codes: 24 from two sides, four observed kinds and three stored states, e.g.
    // scan_merge_identity_mismatch_strong_scan_urls_missing, plus nine from three fixed reasons,
    // each with a stored-state suffix.
    private static Set<String> strongIdentityReasons() {
        Set<String> set = new HashSet<String>();
        for (String side : new String[] {"existing_", "scan_"}) {
            for (String observed : new String[] {"urls", "metadata", "keys", "mixed"}) {
                for (String stored : new String[] {"same", "different", "missing"}) {
                    set.add("scan_merge_identity_mismatch_strong_" + side + observed + "_" + stored);
                }
            }
        }
        for (String reason : new String[] {
            "scan_merge_identity_mismatch_strong_both_conflict",
            "scan_merge_identity_mismatch_strong_disjoint",
            "scan_merge_identity_mismatch_strong_unknown"}) {
            for (String stored : new String[] {"same", "different", "missing"}) {
                set.add(reason + "_" + stored);
            }
        }
        return Collections.unmodifiableSet(set);
    }

    private ScanCloudCommitErrors() {
    }

    // Returns the input unchanged only when it is a known code, so free-form text never passes
    // through; null and unlisted strings become scan_cloud_unknown.
    static String safe(String error) {
        if (error == null) {
            return "scan_cloud_unknown";
        }
        if (STRONG_IDENTITY_REASONS.contains(error)) {
            return error;
        }
        // Codes match exactly; a known code with any extra text falls to the default.
        switch (error) {
            case "scan_cloud_write_unconfirmed":
            case "scan_cloud_conflict_retry":
            case "scan_cloud_incomplete":
            case "scan_cloud_read_failed":
            case "scan_cloud_snapshot_invalid":
            case "scan_cloud_waiting_wifi":
                return error;
            case "scan_cloud_too_large":
                return error;
            case "server_unavailable":
                return error;
            case "d1_quota_exceeded":
                return error;
            case "scan_commit_deadline":
                return error;
            case "scan_worker_deadline":
                return error;
            case "scan_merge_asset_failed":
                return error;
            case "scan_merge_timeout":
                return error;
            case "scan_merge_renderer_gone":
                return error;
            case "scan_merge_input_failed":
                return error;
            case "scan_merge_input_limit":
                return error;
            case "scan_merge_output_limit":
                return error;
            case "scan_merge_too_large":
                return error;
            case "scan_merge_memory_limit":
                return error;
            case "scan_merge_invalid_json":
                return error;
            case "scan_merge_chunk_invalid":
                return error;
            case "scan_merge_attempt_time_missing":
                return error;
            case "scan_merge_job_invalid":
                return error;
            case "scan_merge_sources_invalid":
                return error;
            case "scan_merge_results_missing":
                return error;
            case "scan_merge_reference_missing":
                return error;
            case "scan_merge_catalog_invalid":
                return error;
            case "scan_merge_incomplete":
                return error;
            case "scan_merge_case_missing":
                return error;
            case "scan_merge_case_not_assigned":
                return error;
            case "scan_merge_source_mismatch":
                return error;
            case "scan_merge_identity_mismatch":
            case "scan_merge_identity_mismatch_number":
            case "scan_merge_identity_mismatch_source":
            case "scan_merge_identity_mismatch_target":
            case "scan_merge_identity_mismatch_strong":
                return error;
            case "scan_merge_rejected":
                return error;
            case "scan_merge_outcome_mismatch":
                return error;
            case "scan_merge_owner_mismatch":
                return error;
            case "scan_merge_result_incomplete":
                return error;
            case "scan_complete_unconfirmed":
                return error;
            case "scan_commit_receipt_missing":
            case "scan_commit_receipt_invalid":
            case "scan_outbox_unavailable":
            case "scan_commit_obsolete":
            case "scan_commit_stopped":
            case "scan_commit_too_large":
            case "scan_owner_mismatch":
            case "scan_run_not_found":
            case "scan_recovery_unavailable":
            case "scan_outbox_body_invalid":
            case "scan_run_id_invalid":
            case "scan_job_invalid":
            case "scan_source_invalid":
            case "scan_snapshot_stalled":
            case "scan_snapshot_invalid":
                return error;
            default:
                return "scan_cloud_unknown";
        }
    }

    // True for the merge's input, output, size, memory and time limits, the failures a smaller
    // batch may avoid; adaptiveBatch halves a batch on these.
    static boolean splitBatch(String error) {
        return "scan_merge_input_limit".equals(error)
                || "scan_merge_output_limit".equals(error)
                || "scan_merge_too_large".equals(error)
                || "scan_merge_memory_limit".equals(error)
                || "scan_merge_timeout".equals(error);
    }

    // Sanitizes first, so unknown messages become scan_cloud_unknown and never count as permanent;
    // any other scan_merge_ code is permanent except asset, renderer and input failures, e.g.
    // scan_merge_rejected is permanent and scan_merge_renderer_gone is not.
    static boolean permanentMerge(String error) {
        String safe = safe(error);
        return safe.startsWith("scan_merge_")
                && !"scan_merge_asset_failed".equals(safe)
                && !"scan_merge_renderer_gone".equals(safe)
                && !"scan_merge_input_failed".equals(safe);
    }
}
