/*
 * Decides whether a remote coordinated-run execution may overwrite the local run fields kept in a
 * JSONObject, and moves those fields between objects. prepareLocalRun resets revision, command
 * sequence and status when a different run id arrives, so the checks in accepts start from a clean
 * baseline. preserve copies the coordination fields when both objects share an owner key.
 * terminal, startedAt and retiresExecution supply the status and timestamp rules used by these
 * checks.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class CoordinatedRunPresentationPolicy {
    private CoordinatedRunPresentationPolicy() {}

    static void prepareLocalRun(JSONObject local, JSONObject remote) throws Exception {
        String incomingId = remote == null ? "" : remote.optString("coordinationRunId", "");
        // An empty incoming id, or the same run id, leaves local untouched. Only a switch to a new
        // run resets it.
        if (incomingId.isEmpty() || incomingId.equals(local.optString("coordinationRunId", ""))) {
            return;
        }
        // Revision -1 lets any remote revision of 0 or more pass the strict revision check in
        // accepts. The run id itself is not written here.
        local.put("coordinationRunRevision", -1)
             .put("coordinationCommandSeq", 0)
             .put("coordinationRunStatus", "")
             .put("coordinationStartedAt", remote.optString("startedAt", ""));
    }

    static void preserve(JSONObject local, JSONObject remote) throws Exception {
        // Two objects that both lack ownerKey compare as "" and count as the same owner.
        if (!local.optString("ownerKey", "").equals(remote.optString("ownerKey", ""))) {
            return;
        }
        for (String key : new String[] {
                "coordinationRunId", "coordinationRunRevision", "coordinationRunStatus",
                "coordinationStartedAt", "coordinationCommandSeq", "coordinationJobRunId",
        }) {
            // Keys absent from remote keep their local values rather than being removed.
            if (remote.has(key)) local.put(key, remote.opt(key));
        }
    }

    static boolean terminal(String status) {
        return "completed".equals(status)
                || "completed_with_errors".equals(status)
                || "failed".equals(status)
                || "canceled".equals(status);
    }

    static boolean accepts(JSONObject local, JSONObject remote) {
        if (remote == null || remote.optString("id", "").isEmpty()) return false;
        if (!"automatic".equals(remote.optString("mode", ""))) return false;
        String localId = local.optString("coordinationRunId", "");
        // For a different run, accept if local has no run yet, or if the remote start parses
        // positive and is not earlier than the local start. For example, local 1000 and remote
        // 1000 is accepted, but an unparseable remote start of 0 is rejected.
        if (!localId.equals(remote.optString("id", ""))) {
            long localStartedAt = AutoScanManager.parseIsoTimestamp(
                    local.optString("coordinationStartedAt", local.optString("startedAt", "")));
            long remoteStartedAt = AutoScanManager.parseIsoTimestamp(startedAt(remote));
            return localId.isEmpty() || (remoteStartedAt > 0L && remoteStartedAt >= localStartedAt);
        }
        long localRevision = local.optLong("coordinationRunRevision", -1L);
        // The revision must strictly increase: with local 5, a remote 5 is rejected and a remote 6
        // passes.
        if (remote.optLong("revision", 0L) <= localRevision) return false;
        long remoteCommandSequence = remote.optLong("command_seq", 0L);
        long localCommandSequence = local.optLong("coordinationCommandSeq", 0L);
        if (remoteCommandSequence < localCommandSequence) return false;
        // Once the local status is terminal, only another terminal status can replace it, so a
        // finished run is not shown as running again.
        return !terminal(local.optString("coordinationRunStatus", ""))
                || terminal(remote.optString("status", ""));
    }

    static String startedAt(JSONObject execution) {
        String startedAt = execution.optString("started_at", "");
        // The literal string "null" is treated like a missing value, and created_at is used
        // instead.
        if (startedAt.isEmpty() || "null".equals(startedAt)) {
            return execution.optString("created_at", "");
        }
        return startedAt;
    }

    static boolean retiresExecution(String currentId, long currentCommandSequence,
                                    JSONObject execution) {
        // True only for the current run's own execution that has reached a terminal status at or
        // beyond the current command sequence.
        return execution != null
                && !currentId.isEmpty()
                && currentId.equals(execution.optString("id", ""))
                && execution.optLong("command_seq", 0L) >= currentCommandSequence
                && terminal(execution.optString("status", ""));
    }
}
