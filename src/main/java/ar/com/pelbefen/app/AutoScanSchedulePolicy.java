/*
 * Decides, from a settings JSON object, how automatic scans are scheduled across devices: whether
 * the schedule is shared, whether the shared transport is used, whether this device executes, and
 * whether a job may resume. accepts decides whether a schedule read from the account replaces the
 * local one, comparing revision, generation, next run time and individual settings with snake_case
 * keys preferred over camelCase. wakeAt and refreshWake turn the settings into the next local wake
 * time, and refreshWake writes "nextRunAt" and "localWakeAt" back into the same object.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/**
 * Static predicates only; the private constructor prevents instances.
 */
final class AutoScanSchedulePolicy {
    private AutoScanSchedulePolicy() {}

    static boolean shared(JSONObject settings) {
        /* Shared from schedule version 2 on, or whenever devices coordinate. */
        return settings != null
                && (settings.optInt("sharedScheduleVersion", 0) >= 2
                || settings.optBoolean("coordinateAcrossDevices", false));
    }

    /** Coordinated devices, or enabled version 2 schedules, use the shared transport. */
    static boolean transport(JSONObject settings) {
        // Unlike shared, a version 2 schedule needs "enabled" here. Example: version 2, disabled
        // and uncoordinated is shared but does not use the transport.
        return settings != null
                && (settings.optBoolean("coordinateAcrossDevices", false)
                || (settings.optInt("sharedScheduleVersion", 0) >= 2
                && settings.optBoolean("enabled", false)));
    }

    /** Uncoordinated version 2 schedules run only on the designated executor device. */
    static boolean executor(JSONObject settings, String deviceId) {
        // Null settings, older versions and coordinated settings all return true. An uncoordinated
        // version 2 schedule with an empty executor id runs on no device.
        if (settings != null
                && settings.optInt("sharedScheduleVersion", 0) >= 2
                && !settings.optBoolean("coordinateAcrossDevices", false)) {
            String id = settings.optString("autoExecutorDeviceId", "");
            return !id.isEmpty() && id.equals(deviceId);
        }
        return true;
    }

    /** Without the shared transport any job resumes; otherwise only prepared retries or coordinated runs. */
    static boolean canResumeJob(JSONObject settings, JSONObject scheduledJob) {
        // A job with a non-blank coordinationRunId may resume even without a prepared retry.
        return !transport(settings)
                || explicitRetry(settings, scheduledJob)
                || (scheduledJob != null
                && !scheduledJob.optString("coordinationRunId", "").trim().isEmpty());
    }

    /**
     * The job must name the cycle it retries, and its jobId must equal preparedRetryJobId exactly,
     * without trimming.
     */
    static boolean explicitRetry(JSONObject settings, JSONObject scheduledJob) {
        return settings != null
                && scheduledJob != null
                && !scheduledJob.optString("retryOfCycleId", "").isEmpty()
                && !scheduledJob.optString("jobId", "").isEmpty()
                && scheduledJob.optString("jobId", "")
                .equals(settings.optString("preparedRetryJobId", ""));
    }

    /**
     * Settings must be non-null. True only for an explicit manual retry whose prepared job id is
     * the current job or the pending continuation job.
     */
    static boolean hasRetryContinuation(JSONObject settings) {
        String retryJobId = settings.optString("preparedRetryJobId", "");
        return settings.optBoolean("explicitManualRetry", false)
                && !retryJobId.isEmpty()
                && (
                retryJobId.equals(settings.optString("jobId", ""))
                        || retryJobId.equals(settings.optString("continuationJobId", ""))
        );
    }

    /** The coordinator owns scheduled automatic runs unless a retry is prepared. */
    static boolean coordinatorOwnsScheduledAuto(JSONObject settings) {
        return transport(settings)
                && settings.optString("preparedRetryJobId", "").trim().isEmpty();
    }

    /** Accepts an account schedule that is not older than the local one. */
    static boolean accepts(JSONObject settings, JSONObject account) {
        // Settings must be non-null, and a null account is rejected. A local version 2 schedule
        // rejects an account version below 2. A lower account revision or generation, with
        // negatives treated as zero, is rejected, and a higher revision is accepted outright. At
        // an equal revision with the account schedule already applied, version 2 demands the same
        // generation, the same next run and the same settings. Example: revision 5 against local 5
        // with an identical generation and next run but a different interval is rejected.
        if (account == null) return false;
        if (settings.optInt("sharedScheduleVersion", 0) >= 2
                && account.optInt("shared_schedule_version", account.optInt("sharedScheduleVersion", 0)) < 2) {
            return false;
        }
        long revision = Math.max(0L, account.optLong("revision", 0L));
        long local = Math.max(0L, settings.optLong("coordinationSettingsRevision", 0L));
        long accountGeneration = Math.max(
                0L,
                account.optLong("schedule_generation", account.optLong("scheduleGeneration", 0L))
        );
        long localGeneration = Math.max(0L, settings.optLong("scheduleGeneration", 0L));
        if (revision < local || accountGeneration < localGeneration) return false;
        if (revision == local && settings.optBoolean("accountScheduleApplied", false)) {
            long accountNext = AutoScanManager.parseIsoTimestamp(account.optString(
                    "next_run_at",
                    account.optString("nextRunAt", "")
            ));
            long localNext = settings.optLong("globalNextRunAt", 0L);
            if (settings.optInt("sharedScheduleVersion", 0) >= 2) {
                return accountGeneration == localGeneration
                        && accountNext == localNext
                        && sameSettings(settings, account);
            }
            // Legacy schedules accept only the same next run or a later one than a set local time.
            if (accountNext != localNext && !(accountNext > localNext && localNext > 0L)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each account field falls back to the local value when absent, so a missing field never
     * causes a mismatch. Absent intervals default to 60 and absent scopes to "all" on both sides.
     */
    private static boolean sameSettings(JSONObject local, JSONObject account) {
        boolean automatic = account.optBoolean(
                "automatic_coordination_enabled",
                account.optBoolean(
                        "automaticCoordinationEnabled",
                        account.optBoolean(
                                "coordination_enabled",
                                local.optBoolean("coordinateAcrossDevices", false)
                        )
                )
        );
        boolean manual = account.optBoolean(
                "manual_coordination_enabled",
                account.optBoolean(
                        "manualCoordinationEnabled",
                        local.optBoolean("manualCoordinateAcrossDevices", false)
                )
        );
        return account.optBoolean("enabled", local.optBoolean("enabled", false))
                == local.optBoolean("enabled", false)
                && automatic == local.optBoolean("coordinateAcrossDevices", false)
                && manual == local.optBoolean("manualCoordinateAcrossDevices", false)
                && account.optInt(
                        "interval_minutes",
                        account.optInt("intervalMinutes", local.optInt("intervalMinutes", 60))
                ) == local.optInt("intervalMinutes", 60)
                && account.optString("scope", local.optString("scope", "all"))
                .equals(local.optString("scope", "all"))
                && AutoScanWindowPolicy.same(
                        local.optJSONObject("autoWindow"),
                        account.optJSONObject("auto_window") == null
                                ? account.optJSONObject("autoWindow")
                                : account.optJSONObject("auto_window")
                )
                && account.optString(
                        "auto_executor_device_id",
                        account.optString(
                                "autoExecutorDeviceId",
                                local.optString("autoExecutorDeviceId", "")
                        )
                ).equals(local.optString("autoExecutorDeviceId", ""))
                && account.optBoolean(
                        "notify_final",
                        account.optBoolean(
                                "notifyFinal",
                                local.optBoolean("notifyFinalResult", false)
                        )
                ) == local.optBoolean("notifyFinalResult", false);
    }

    /**
     * Priority order: disabled or null gives 0; next comes a pending continuation with a job id
     * and a positive time, then a positive local retry time. Otherwise the global next run is used
     * when shared, or the local one when not. Example: continuationAt 0 with localRetryAt 900
     * gives 900.
     */
    static long wakeAt(JSONObject settings) {
        if (settings == null || !settings.optBoolean("enabled", false)) {
            return 0L;
        }
        long continuationAt = settings.optLong("continuationAt", 0L);
        if (!settings.optString("continuationJobId", "").isEmpty() && continuationAt > 0L) {
            return continuationAt;
        }
        long localRetryAt = settings.optLong("localRetryAt", 0L);
        if (localRetryAt > 0L) {
            return localRetryAt;
        }
        return settings.optLong(shared(settings) ? "globalNextRunAt" : "nextRunAt", 0L);
    }

    /**
     * Settings must be non-null. For shared schedules the global next run is first mirrored into
     * "nextRunAt", and then "localWakeAt" is recomputed from wakeAt.
     */
    static void refreshWake(JSONObject settings) throws Exception {
        if (shared(settings)) {
            settings.put("nextRunAt", settings.optLong("globalNextRunAt", 0L));
        }
        settings.put("localWakeAt", wakeAt(settings));
    }
}
