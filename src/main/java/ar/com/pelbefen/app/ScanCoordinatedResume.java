package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decides when a delivered resume control may restart the retained manual job. */
final class ScanCoordinatedResume {
    private ScanCoordinatedResume() {}

    /**
     * The control must be a resume for the snapshot's run, and the server must have moved past the
     * command sequence the control was based on without ending or pausing the run.
     */
    static boolean accepted(JSONObject control, JSONObject snapshot) {
        JSONObject request = control == null ? null : control.optJSONObject("request");
        if (request == null || snapshot == null
                || !"resume".equals(request.optString("command"))
                || control.optString("runId").isEmpty()
                || !control.optString("runId").equals(snapshot.optString("id"))) return false;
        String status = snapshot.optString("status");
        return ("running".equals(status) || "pending".equals(status))
                && snapshot.optLong("command_seq", 0L) > request.optLong("base_command_seq", -1L);
    }

    /**
     * The manual state must still point at a paused, uncanceled job of the same run that has cases
     * left and no running controller.
     */
    static boolean retained(JSONObject control, JSONObject snapshot, JSONObject state,
                            JSONObject job, boolean active) {
        if (!accepted(control, snapshot) || state == null || job == null || active) return false;
        JSONArray cases = job.optJSONArray("cases");
        String id = job.optString("jobId", "");
        return !id.isEmpty() && id.equals(state.optString("jobId"))
                && control.optString("runId").equals(job.optString("coordinationRunId"))
                && !job.optBoolean("canceled", false)
                && "paused".equals(job.optString("status"))
                && cases != null && job.optInt("index", 0) < cases.length();
    }
}
