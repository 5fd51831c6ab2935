package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanReadingPresentation {
    private ScanReadingPresentation() {}

    /**
     * Reading is finished once every task of the run is completed or has read all of its cases
     * (read_cases, falling back to processed_cases). A run without tasks is not finished.
     */
    static boolean finished(JSONObject run) {
        JSONArray tasks = run == null ? null : run.optJSONArray("tasks");
        if (tasks == null || tasks.length() == 0) return false;
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            if (task == null) return false;
            int read = task.optInt("read_cases", task.optInt("processed_cases", 0));
            if (!"completed".equals(task.optString("status"))
                    && !ScanCoordinationPolicy.isSourceComplete(task.optInt("total_cases", 0), read)) {
                return false;
            }
        }
        return true;
    }
}
