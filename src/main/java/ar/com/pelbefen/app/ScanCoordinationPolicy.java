/*
 * Static rules that normalize, validate and compare the values used to coordinate scans: portal
 * sources, session states, error codes, case references, progress counters and control commands.
 * Raw strings first go through text(), which trims them, collapses whitespace and caps their
 * length. They are then mapped onto fixed vocabularies with fallback values, so bad input yields
 * an empty string or a default code rather than an exception. Case identifiers are normalized and
 * hashed with SHA-256 into 64-character hex references, which caseRef() then accepts. Progress
 * merging and command checks build on these helpers. No mutable state is shared, so methods can be
 * called in any order.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers live here; the private constructor blocks instantiation.
 */
final class ScanCoordinationPolicy {
    /**
     * Result codes of terminalNotificationKind.
     */
    static final int TERMINAL_NOTIFICATION_NONE = 0;
    static final int TERMINAL_NOTIFICATION_NEWS = 1;
    static final int TERMINAL_NOTIFICATION_FINAL = 2;
    /**
     * Besides bounding device age, this also sets how far into the future fresh() accepts a
     * timestamp, for both device and session checks.
     */
    static final long DEVICE_FRESH_MS = 5L * 60_000L;
    static final long SESSION_FRESH_MS = 10L * 60_000L;
    /**
     * Upper bound for every case counter in Progress; newMovements is capped at Integer.MAX_VALUE
     * instead.
     */
    static final int MAX_CASES = 100_000;
    /**
     * Matches the 64 hex digits that sha256Hex produces.
     */
    private static final Pattern CASE_REF = Pattern.compile("^[0-9a-f]{64}$", Pattern.CASE_INSENSITIVE);
    /**
     * Also covers Unicode space separators and U+FEFF, which a plain \s does not match by default.
     */
    private static final Pattern UNICODE_WHITESPACE =
            Pattern.compile("[\\s\\p{Z}\\uFEFF]+");
    /**
     * Closed vocabulary for errorCode(); any other code collapses to scan_failed.
     */
    private static final Set<String> ERROR_CODES = new HashSet<>(Arrays.asList(
            "canceled",
            "cloud_commit_timeout",
            "cloud_sync_failed",
            "human_verification",
            "identity_mismatch",
            "inconclusive",
            "lease_expired",
            "login_required",
            "network_error",
            "no_direct_link",
            "parse_error",
            "portal_other_case",
            "portal_session_closed",
            "portal_timeout",
            "portal_unavailable",
            "portal_maintenance",
            "scan_failed",
            "skipped",
            "transient_failure",
            "unsupported"
    ));

    private ScanCoordinationPolicy() {
    }

    /**
     * Missing timestamps (zero or negative) count as expired, and so does a deadline equal to now:
     * lease 1000 at now 1000 gives true.
     */
    static boolean isLeaseExpired(long leaseExpiresAt, long nowMillis) {
        return leaseExpiresAt <= 0L || nowMillis <= 0L || leaseExpiresAt <= nowMillis;
    }

    /**
     * An empty selection never matches, so 0 eligible and 0 selected gives false.
     */
    static boolean hasExactEligibleCatalog(int eligibleCases, int selectedCases) {
        return selectedCases > 0 && eligibleCases == selectedCases;
    }

    /**
     * Sums per-task confirmed counts and caps the sum at the state's total_cases. A null state or
     * missing tasks array yields 0.
     */
    static int confirmedCases(JSONObject state) {
        JSONArray tasks = state == null ? null : state.optJSONArray("tasks");
        int confirmed = 0;
        if (tasks != null) {
            for (int index = 0; index < tasks.length(); index += 1) {
                JSONObject task = tasks.optJSONObject(index);
                int taskConfirmed;
                // The checkpoint branch is tested first, so a checkpointed task is counted by
                // confirmed_cases even if it is also completed.
                if (task != null && task.optBoolean("partial_checkpoint_v1", false) && task.has("confirmed_cases")) {
                    taskConfirmed = Math.max(0, Math.min(
                            task.optInt("total_cases", 0),
                            task.optInt("confirmed_cases", 0)));
                } else if (task != null
                        && "completed".equals(task.optString("status", ""))
                        && task.optLong("committed_cloud_version", 0L) > 0L) {
                    // Processed is capped to the task total before errors are subtracted: total 5,
                    // processed 7, errors 2 gives 3. The outer max keeps the result at zero or
                    // above.
                    taskConfirmed = Math.max(0, Math.min(
                            task.optInt("total_cases", 0),
                            task.optInt("processed_cases", 0))
                                    - task.optInt("error_cases", 0));
                } else {
                    // Tasks that are neither checkpointed nor completed with a positive cloud
                    // version add nothing.
                    continue;
                }
                confirmed += taskConfirmed;
            }
        }
        // A missing or negative total becomes 0, which forces the result to 0.
        int total = Math.max(0, state == null ? 0 : state.optInt("total_cases", 0));
        return Math.min(total, confirmed);
    }

    static boolean isSourceComplete(int totalCases, int processedCases) {
        // A zero total is never complete, even with processed cases.
        return totalCases > 0 && processedCases >= totalCases;
    }

    static String source(String value) {
        // Lowercased after the 12-character cap; only pjn, mev and eje survive, and anything else
        // becomes "".
        String source = text(value, 12).toLowerCase(java.util.Locale.ROOT);
        return "pjn".equals(source) || "mev".equals(source) || "eje".equals(source) ? source : "";
    }

    static String sessionState(String value) {
        // Several synonyms fold into the two known states, matched case-insensitively.
        String state = text(value, 40).toLowerCase(java.util.Locale.ROOT);
        if ("authenticated".equals(state)
                || "confirmed".equals(state)
                || "open".equals(state)) {
            return "authenticated";
        }
        if ("closed".equals(state)
                || "login_required".equals(state)
                || "logged_out".equals(state)) {
            return "closed";
        }
        // Unknown session values are reported as inconclusive.
        return "inconclusive";
    }

    static String releaseReason(String value) {
        // Only the two non-transient reasons are kept as given; any other value, including null,
        // becomes transient_failure.
        String reason = text(value, 40).toLowerCase(java.util.Locale.ROOT);
        return "login_required".equals(reason) || "non_retryable".equals(reason)
                ? reason
                : "transient_failure";
    }

    static String errorCode(String value) {
        // Runs of hyphens and spaces become one underscore, so "Network-Error" maps to
        // network_error.
        String code = text(value, 80).toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[-\\s]+", "_");
        return ERROR_CODES.contains(code) ? code : "scan_failed";
    }

    static String caseRef(String value) {
        // The input is cut to 64 characters before matching, and the result is lowercase or "".
        String ref = text(value, 64).toLowerCase(java.util.Locale.ROOT);
        return CASE_REF.matcher(ref).matches() ? ref : "";
    }

    static String createCaseRef(String licenseId, String caseId) {
        // The license id is used untrimmed here and joined to the normalized case id with a
        // newline. Either part being empty gives "".
        String scope = licenseId == null ? "" : licenseId;
        String privateCaseId = normalizePrivateCaseId(caseId);
        if (scope.isEmpty() || privateCaseId.isEmpty()) return "";
        return sha256Hex(scope + "\n" + privateCaseId,
                "scan_case_ref_unavailable");
    }

    // The reference is the SHA-256 of a domain-separated value built from the
    // license identity, the source and the normalized case identifier.
    static String createSelectedCaseRef(String licenseId,
                                        String source,
                                        String caseId) {
        // Unlike createCaseRef, the license id is trimmed, and the source must be one of the three
        // accepted values or no reference is made.
        String scope = licenseId == null ? "" : licenseId.trim();
        String normalizedSource = source(source);
        String privateCaseId = normalizePrivateCaseId(caseId);
        if (scope.isEmpty() || normalizedSource.isEmpty()
                || privateCaseId.isEmpty()) return "";
        return sha256Hex("scan-selection-v1\n"
                        + scope + "\n"
                        + normalizedSource + "\n"
                        + privateCaseId,
                "scan_selected_catalog_unavailable");
    }

    /**
     * Hashes the license, the source and the sorted normalized ids of the active cases for that
     * source. The digest therefore does not depend on array order, but duplicates still change it.
     */
    static String createCatalogDigest(String licenseId,
                                      String source,
                                      JSONArray activeCases) {
        String scope = licenseId == null ? "" : licenseId.trim();
        String normalizedSource = source(source);
        if (scope.isEmpty() || normalizedSource.isEmpty()
                || activeCases == null) return "";
        List<String> references = new ArrayList<>();
        for (int index = 0; index < activeCases.length(); index += 1) {
            JSONObject entry = activeCases.optJSONObject(index);
            // Non-object entries and entries with a missing or different source are skipped.
            if (entry == null || !normalizedSource.equals(
                    source(entry.optString("source", "")))) continue;
            String rawCaseId = entry.optString("coordinationPrivateId", "");
            // The id is taken from coordinationPrivateId first, then id, then caseId. Ids that
            // normalize to empty are dropped.
            if (rawCaseId.isEmpty()) {
                rawCaseId = entry.optString(
                        "id", entry.optString("caseId", ""));
            }
            String privateCaseId = normalizePrivateCaseId(rawCaseId);
            if (!privateCaseId.isEmpty()) references.add(privateCaseId);
        }
        // A source with no usable ids gets "" rather than the hash of an empty list.
        if (references.isEmpty()) return "";
        // Example: ids "B 2" and "a1" normalize to "b 2" and "a1" and are hashed in the order a1,
        // b 2.
        Collections.sort(references);
        return sha256Hex(scope + "\n" + normalizedSource + "\n"
                        + String.join("\n", references),
                "scan_catalog_digest_unavailable");
    }

    static String normalizePrivateCaseId(String value) {
        if (value == null) return "";
        return UNICODE_WHITESPACE
                .matcher(Normalizer.normalize(value, Normalizer.Form.NFKC))
                .replaceAll(" ")
                .trim()
                .toLowerCase(java.util.Locale.ROOT);
    }

    private static String sha256Hex(String value, String failureMessage) {
        // Any failure, including a missing SHA-256 provider, is rethrown as IllegalStateException
        // carrying the caller's message.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte current : digest) {
                // Masking with 0xff keeps negative bytes at two lowercase hex digits, so the
                // output is always 64 characters.
                builder.append(String.format(java.util.Locale.ROOT,
                        "%02x", current & 0xff));
            }
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException(failureMessage, error);
        }
    }

    static boolean isPortalClaimable(DeviceSnapshot device,
                                     String localSource,
                                     long nowMillis) {
        // Claimable needs a known run source equal to the device's source, an authenticated
        // session, a device seen within 5 minutes and a session checked within 10.
        String source = source(localSource);
        if (device == null || source.isEmpty() || nowMillis <= 0L) return false;
        // The device must report the same source as the run.
        if (!source.equals(source(device.source))) return false;
        if (!"authenticated".equals(sessionState(device.sessionState))) return false;
        return fresh(device.lastSeenAt, nowMillis, DEVICE_FRESH_MS)
                && fresh(device.sessionCheckedAt, nowMillis, SESSION_FRESH_MS);
    }

    static long nextProgressSeq(long durable, long floor) {
        // Returns one past the larger of durable and floor, with negatives raised to 0 and the
        // result held at Long.MAX_VALUE. Durable 7 and floor 3 give 8; both -1 give 1.
        long current = Math.max(0L, Math.max(durable, floor));
        return current == Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L;
    }

    static boolean shouldNotifyTerminalRun(String status,
                                           boolean enabled,
                                           boolean noveltyEligible,
                                           boolean finalEligible,
                                           boolean alreadyNotified) {
        // Status is trimmed and lowercased, so " Completed " counts as terminal.
        String value = status == null ? "" : status.trim().toLowerCase(java.util.Locale.ROOT);
        boolean terminal = "completed".equals(value)
                || "completed_with_errors".equals(value)
                || "failed".equals(value);
        return terminal && enabled && !alreadyNotified && (noveltyEligible || finalEligible);
    }

    static int terminalNotificationKind(String status,
                                        boolean enabled,
                                        boolean finalNotification,
                                        boolean noveltyEligible,
                                        boolean finalEligible,
                                        boolean alreadyNotified,
                                        int newMovements) {
        String value = status == null ? ""
                : status.trim().toLowerCase(java.util.Locale.ROOT);
        boolean terminal = "completed".equals(value)
                || "completed_with_errors".equals(value)
                || "failed".equals(value);
        // Same gate as shouldNotifyTerminalRun, but enabled is not checked here.
        if (!terminal || alreadyNotified
                || (!noveltyEligible && !finalEligible)) {
            return ScanCoordinationPolicy.TERMINAL_NOTIFICATION_NONE;
        }
        // A final notification wins even when notifications are disabled. Status "failed", enabled
        // false, final true, finalEligible true gives FINAL.
        if (finalNotification) {
            return ScanCoordinationPolicy.TERMINAL_NOTIFICATION_FINAL;
        }
        // A news notification needs notifications enabled and at least one new movement.
        return enabled && newMovements > 0
                ? ScanCoordinationPolicy.TERMINAL_NOTIFICATION_NEWS
                : ScanCoordinationPolicy.TERMINAL_NOTIFICATION_NONE;
    }

    private static boolean fresh(long timestamp, long nowMillis, long ttlMillis) {
        // Up to DEVICE_FRESH_MS of future skew is accepted. At now 1,000,000 a timestamp of
        // 1,200,000 has age -200,000, which is still fresh.
        long age = nowMillis - timestamp;
        return timestamp > 0L && age >= -DEVICE_FRESH_MS && age <= ttlMillis;
    }

    // Counters keep the larger value; the reported case reference wins when
    // present, otherwise the persisted one is kept.
    static Progress mergeProgress(Progress persisted, Progress reported) {
        // A null side is treated as all zeros, so merging with null returns the other side's
        // values.
        Progress local = persisted == null ? Progress.empty() : persisted;
        Progress remote = reported == null ? Progress.empty() : reported;
        String remoteCase = caseRef(remote.currentCaseRef);
        String mergedCase = !remoteCase.isEmpty()
                ? remoteCase
                : caseRef(local.currentCaseRef);
        // Taking the maximum means a lower reported counter never rolls progress back.
        return new Progress(
                count(Math.max(local.totalCases, remote.totalCases),
                        MAX_CASES),
                count(Math.max(local.processedCases, remote.processedCases),
                        MAX_CASES),
                count(Math.max(local.noveltyCases, remote.noveltyCases),
                        MAX_CASES),
                count(Math.max(local.newMovements, remote.newMovements),
                        Integer.MAX_VALUE),
                count(Math.max(local.errorCases, remote.errorCases),
                        MAX_CASES),
                count(Math.max(local.currentOrdinal, remote.currentOrdinal),
                        MAX_CASES),
                mergedCase);
    }

    // A command applies only once (by sequence), only for a matching source,
    // and a skip must also target the case currently being executed.
    static boolean appliesCommand(String command,
                                  long commandSeq,
                                  long processedThrough,
                                  String commandSource,
                                  String currentSource,
                                  int commandOrdinal,
                                  int currentOrdinal,
                                  String commandCaseRef,
                                  String currentCaseRef) {
        // Only the first 20 characters are read, lowercased, so "Pause" is accepted.
        String value = text(command, 20).toLowerCase(java.util.Locale.ROOT);
        // Sequences at or below processedThrough, and non-positive ones, are rejected, so a
        // replayed command has no effect.
        if (commandSeq <= processedThrough || commandSeq <= 0L) return false;
        if (!"pause".equals(value)
                && !"resume".equals(value)
                && !"cancel".equals(value)
                && !"skip".equals(value)) return false;
        String expectedSource = source(commandSource);
        String actualSource = source(currentSource);
        // A blank or unknown command source is not checked against the current source.
        if (!expectedSource.isEmpty() && !expectedSource.equals(actualSource)) {
            return false;
        }
        if (!"skip".equals(value)) return true;
        String expectedCase = caseRef(commandCaseRef);
        if (!expectedCase.isEmpty()) {
            return expectedCase.equals(caseRef(currentCaseRef));
        }
        // Without a case reference, the ordinal must match.
        return commandOrdinal > 0 && commandOrdinal == currentOrdinal;
    }

    static int count(long value, int max) {
        // Clamps into [0, max], treating a negative max as 0; count(150000, MAX_CASES) gives
        // 100000.
        long safeMax = Math.max(0, max);
        return (int) Math.max(0L, Math.min(safeMax, value));
    }

    static String text(String value, int maxChars) {
        if (value == null) return "";
        // Trims, collapses whitespace runs to one space, then cuts to maxChars. Null gives "".
        String normalized = value.trim().replaceAll("\\s+", " ");
        return normalized.length() <= maxChars ? normalized : normalized.substring(0, maxChars);
    }

    static boolean canClaimPortalTask(boolean waitingForPlannedPause,
                                      boolean pauseStillRequested,
                                      boolean portalScanBlocked) {
        // While a planned pause is pending, a claim is allowed only if the pause is still
        // requested; otherwise it is allowed unless scanning is blocked.
        return waitingForPlannedPause ? pauseStillRequested : !portalScanBlocked;
    }

    /**
     * Unnormalized device report; isPortalClaimable normalizes source and state and compares the
     * millisecond timestamps with its now.
     */
    static final class DeviceSnapshot {
        final String source;
        final String sessionState;
        final long sessionCheckedAt;
        final long lastSeenAt;

        DeviceSnapshot(String source, String sessionState,
                       long sessionCheckedAt, long lastSeenAt) {
            this.source = source;
            this.sessionState = sessionState;
            this.sessionCheckedAt = sessionCheckedAt;
            this.lastSeenAt = lastSeenAt;
        }
    }

    /**
     * The constructor clamps every counter and revalidates the reference, so any instance is in
     * range whatever it was given.
     */
    static final class Progress {
        final int totalCases;
        final int processedCases;
        final int noveltyCases;
        final int newMovements;
        final int errorCases;
        final int currentOrdinal;
        final String currentCaseRef;

        Progress(int totalCases, int processedCases, int noveltyCases,
                 int newMovements, int errorCases, int currentOrdinal,
                 String currentCaseRef) {
            this.totalCases = count(totalCases, MAX_CASES);
            this.processedCases = count(processedCases, MAX_CASES);
            this.noveltyCases = count(noveltyCases, MAX_CASES);
            this.newMovements = count(newMovements, Integer.MAX_VALUE);
            this.errorCases = count(errorCases, MAX_CASES);
            this.currentOrdinal = count(currentOrdinal, MAX_CASES);
            this.currentCaseRef = caseRef(currentCaseRef);
        }

        static Progress empty() {
            return new Progress(0, 0, 0, 0, 0, 0, "");
        }

        /**
         * Compares every field; references are compared in their normalized form.
         */
        boolean sameAs(Progress other) {
            return other != null
                    && totalCases == other.totalCases
                    && processedCases == other.processedCases
                    && noveltyCases == other.noveltyCases
                    && newMovements == other.newMovements
                    && errorCases == other.errorCases
                    && currentOrdinal == other.currentOrdinal
                    && currentCaseRef.equals(other.currentCaseRef);
        }
    }
}
