/*
 * Holds the latest accepted snapshot of a shared run and turns it into notification text and
 * counters. accept checks a candidate against the requested run id and projects it down to a fixed
 * set of run and task keys. It rejects the candidate when its revision, command sequence, terminal
 * status or per-source task progress would move backwards, and it keeps up to 64 device
 * descriptors. caseTitles fills a map from salted case references to cleaned titles, rebuilding it
 * only when the run's case_ref_salt changes. state combines the stored run, devices and titles
 * into a headline, one detail line per source and overall counts, and every non-private method
 * synchronizes on the instance so these fields change together.
 */
package ar.com.pelbefen.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Derives the global notification from the shared multi-reader run document.
 */
final class ScanGlobalNotificationProgress {
    /**
     * Cleaned device descriptors from the last accepted call that supplied devices; the list is
     * replaced as a whole, never merged, and executor searches it to name the device that owns a
     * task.
     */
    private JSONArray devices = new JSONArray();
    /**
     * Projected copy of the last accepted run. It is null until the first accept and after clear;
     * while it is null, state returns null and needsCaseTitles returns false.
     */
    private JSONObject run;
    private boolean readingFinished;
    /**
     * Maps a case reference to a cleaned title, built for the salt held in titleSalt; state looks
     * entries up by each task's current_case_ref.
     */
    private final Map<String, String> titles = new HashMap<>();
    /**
     * Salt the titles map was built with. Empty means no titles have been built, so any non-empty
     * candidate salt differs from it and triggers a rebuild.
     */
    private String titleSalt = "";

    /**
     * Returns to the initial state, so the next accept has no earlier revision to compare against
     * and titles must be built again.
     */
    synchronized void clear() {
        run = null;
        devices = new JSONArray();
        titles.clear();
        titleSalt = "";
        readingFinished = false;
    }

    synchronized boolean readingFinished() {
        return readingFinished;
    }

    /**
     * True only when a run is held, the candidate has the same id, and the candidate carries a
     * non-empty salt that differs from the one the titles were built with. A repeated salt returns
     * false, which makes caseTitles a no-op until the salt changes.
     */
    synchronized boolean needsCaseTitles(JSONObject candidate) {
        final String salt = candidate == null ? "" : candidate.optString("case_ref_salt");
        return run != null && candidate != null
                && run.optString("id").equals(candidate.optString("id"))
                && !salt.isEmpty() && !salt.equals(titleSalt);
    }

    synchronized void caseTitles(JSONObject candidate, JSONArray sourceCases) {
        final String salt = candidate == null ? "" : candidate.optString("case_ref_salt");
        // The map is cleared only after this check passes and sourceCases is non-null, so a
        // rejected call keeps the old titles.
        if (!needsCaseTitles(candidate) || sourceCases == null) return;
        titles.clear();
        titleSalt = salt;
        // At most 30000 cases are read; items that are not objects are skipped.
        final int limit = Math.min(30000, sourceCases.length());
        for (int i = 0; i < limit; i += 1) {
            final JSONObject item = sourceCases.optJSONObject(i);
            if (item == null) continue;
            // The id prefers coordinationPrivateId, then id, then caseId, and the title prefers
            // title, then caseTitle. An item missing either one is skipped.
            final String id = item.optString("coordinationPrivateId",
                    item.optString("id", item.optString("caseId")));
            final String title = safeLabel(item.optString("title", item.optString("caseTitle")));
            if (id.isEmpty() || title.isEmpty()) continue;
            try {
                // The key is the salted reference built from the salt and id. A later item that
                // yields the same reference overwrites the earlier title.
                titles.put(ScanCoordinationPolicy.createCaseRef(salt, id), title);
            } catch (RuntimeException ignored) {
                // A malformed private id must not stop other safe labels.
            }
        }
    }

    /**
     * Returns true only when the candidate is stored. Without a non-empty requested id equal to
     * the candidate's id and a tasks array, it returns false and leaves the held state untouched.
     */
    synchronized boolean accept(String requestedRunId,
                                JSONObject candidate,
                                JSONArray candidateDevices) {
        if (requestedRunId == null || requestedRunId.isEmpty() || candidate == null
                || !requestedRunId.equals(candidate.optString("id"))
                || candidate.optJSONArray("tasks") == null) return false;
        // Computed from the raw candidate, which still has the keys that project drops.
        final boolean nextFinished = ScanReadingPresentation.finished(candidate);
        final JSONObject sanitized = project(candidate);
        // project returns null when tasks cannot be read or copying fails, so such a candidate is
        // rejected.
        if (sanitized == null) return false;
        if (run != null) {
            // Rejects a candidate whose revision or command_seq is lower than the held one, or a
            // non-terminal status that would follow a terminal one; missing numbers count as 0.
            // Equal values pass, so the same snapshot can be accepted again. For example, with a
            // held revision of 5, a candidate with revision 4 is refused even if its command_seq
            // is higher.
            if (sanitized.optLong("revision", 0L) < run.optLong("revision", 0L)
                    || sanitized.optLong("command_seq", 0L) < run.optLong("command_seq", 0L)
                    || terminal(run.optString("status"))
                    && !terminal(sanitized.optString("status"))) {
                return false;
            }
            // A task counter may regress only with a higher lease epoch.
            final JSONArray oldTasks = run.optJSONArray("tasks");
            final JSONArray nextTasks = sanitized.optJSONArray("tasks");
            // Tasks are paired by source, and project keeps one task per source, so each old task
            // meets at most one new task. A source present on only one side is not checked.
            for (int oldIndex = 0; oldIndex < oldTasks.length(); oldIndex += 1) {
                final JSONObject oldTask = oldTasks.optJSONObject(oldIndex);
                if (oldTask == null) continue;
                for (int nextIndex = 0; nextIndex < nextTasks.length(); nextIndex += 1) {
                    final JSONObject nextTask = nextTasks.optJSONObject(nextIndex);
                    if (nextTask == null
                            || !oldTask.optString("source").equals(nextTask.optString("source"))) continue;
                    final long oldEpoch = oldTask.optLong("lease_epoch", 0L);
                    final long nextEpoch = nextTask.optLong("lease_epoch", 0L);
                    // A lower lease epoch always rejects. At the same epoch, progress_seq may not
                    // drop, and neither may read_cases when both tasks carry it. For example,
                    // epoch 2 with 40 read followed by epoch 2 with 35 read is refused, while
                    // epoch 3 with 0 read is accepted.
                    if (nextEpoch < oldEpoch || nextEpoch == oldEpoch
                            && (nextTask.optLong("progress_seq", 0L)
                            < oldTask.optLong("progress_seq", 0L)
                            || nextTask.has("read_cases") && oldTask.has("read_cases")
                            && nextTask.optInt("read_cases") < oldTask.optInt("read_cases"))) {
                        return false;
                    }
                }
            }
        }
        try {
            run = sanitized;
            readingFinished = nextFinished;
            // Devices are replaced only when the call supplies them; null keeps the previous list.
            // At most 64 are kept, each reduced to device_id (falling back to deviceId), a cleaned
            // label and platform.
            if (candidateDevices != null) {
                devices = new JSONArray();
                final int limit = Math.min(64, candidateDevices.length());
                for (int i = 0; i < limit; i += 1) {
                    final JSONObject device = candidateDevices.optJSONObject(i);
                    if (device == null) continue;
                    devices.put(new JSONObject()
                            .put("device_id", device.optString("device_id",
                                    device.optString("deviceId")))
                            .put("label", safeLabel(device.optString("label", "")))
                            .put("platform", device.optString("platform")));
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds a detached object holding only the listed run keys and one task per normalized
     * source. A task whose source normalizes to empty, or repeats an earlier source, is dropped,
     * so the first occurrence wins.
     */
    private static JSONObject project(JSONObject candidate) {
        try {
            final JSONObject clean = copy(candidate,
                    "id", "revision", "command_seq", "status",
                    "total_cases", "processed_cases", "read_cases");
            final JSONArray cleanTasks = new JSONArray();
            // getJSONArray throws when tasks is absent or not an array, and the catch turns that
            // into null.
            final JSONArray tasks = candidate.getJSONArray("tasks");
            final Set<String> seen = new HashSet<>();
            for (int i = 0; i < tasks.length(); i += 1) {
                final JSONObject task = tasks.optJSONObject(i);
                final String source = task == null ? ""
                        : ScanCoordinationPolicy.source(task.optString("source"));
                if (source.isEmpty() || !seen.add(source)) continue;
                // The stored source is the normalized form, so later comparisons in accept and
                // state all use the same spelling.
                cleanTasks.put(copy(task,
                        "assigned_device_id", "total_cases", "processed_cases",
                        "read_cases", "lease_epoch", "progress_seq",
                        "current_case_ref", "status").put("source", source));
            }
            return clean.put("tasks", cleanTasks);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Copies each listed key that exists and is not JSON null; any other key is left out rather
     * than set to null.
     */
    private static JSONObject copy(JSONObject source, String... keys) throws Exception {
        final JSONObject result = new JSONObject();
        for (String key : keys) {
            if (source.has(key) && !source.isNull(key)) {
                result.put(key, source.get(key));
            }
        }
        return result;
    }

    synchronized ManualScanNotificationPolicy.State state(String localDeviceId) {
        // Before any run has been accepted there is nothing to show, and the caller receives null.
        if (run == null) return null;
        // Counts are clamped to 0..30000 by count. The processed figure prefers read_cases over
        // processed_cases and never exceeds the total; for example, a total of 120 with read_cases
        // 150 gives 120 of 120.
        final int totalAll = count(run, "total_cases", 0);
        final int processedAll = Math.min(totalAll,
                count(run, "read_cases", count(run, "processed_cases", 0)));
        final String status = run.optString("status");
        // Checks run in order: paused, canceled, any other terminal status or finished reading,
        // sync_pending, and otherwise the running text with counts.
        final String headline = "paused".equals(status) ? "Actualización compartida en pausa"
                : "canceled".equals(status) ? "Actualización compartida cancelada"
                : terminal(status) || readingFinished ? "Actualización compartida finalizada"
                : "sync_pending".equals(status)
                ? "Finalizando actualización: " + processedAll + " de " + totalAll
                : "Actualizando biblioteca: " + processedAll + " de " + totalAll;
        final StringBuilder detail = new StringBuilder();
        final Set<String> seen = new HashSet<>();
        final JSONArray tasks = run.optJSONArray("tasks");
        // Builds one line per distinct source with a non-zero total. For example, a normalized
        // source x assigned to this phone with 3 of 10 read gives "X - Este teléfono · 3/10".
        for (int i = 0; i < tasks.length(); i += 1) {
            final JSONObject task = tasks.optJSONObject(i);
            final String source = task == null ? ""
                    : ScanCoordinationPolicy.source(task.optString("source"));
            if (source.isEmpty() || !seen.add(source)) continue;
            final int total = count(task, "total_cases", 0);
            if (total == 0) continue;
            final int processed = Math.min(total,
                    count(task, "read_cases", count(task, "processed_cases", 0)));
            if (detail.length() > 0) detail.append('\n');
            detail.append(source.toUpperCase(Locale.ROOT))
                    .append(" - ")
                    .append(executor(task, devices, localDeviceId))
                    .append(" · ").append(processed).append('/').append(total);
            // A reading line is added only for a running task whose current_case_ref has an entry
            // in titles.
            final String title = titles.get(task.optString("current_case_ref"));
            if (title != null && "running".equals(task.optString("status"))) {
                detail.append("\nLeyendo: ").append(title);
            }
        }
        // Passes the processed and total counts, whether the total is zero, the headline, the
        // detail text (or a generic text when no source line was built), a short counter text, and
        // whether reading has finished or the status is terminal.
        return new ManualScanNotificationPolicy.State(processedAll, totalAll,
                totalAll == 0,
                headline,
                detail.length() == 0 ? "Actualización compartida" : detail.toString(),
                processedAll + "/" + totalAll + " expedientes leídos",
                readingFinished || terminal(status));
    }

    /**
     * Names whoever runs the task: "unassigned" when no device is set, "this phone" when the
     * device matches local, otherwise the first matching device's label, then a name based on its
     * platform. A match with no label and an unknown platform lets the search continue, ending at
     * a generic text.
     */
    private static String executor(JSONObject task, JSONArray sources, String local) {
        final String device = task.optString("assigned_device_id");
        if (device.isEmpty()) return "Por asignar";
        if (device.equals(local)) return "Este teléfono";
        for (int i = 0; i < sources.length(); i += 1) {
            final JSONObject source = sources.optJSONObject(i);
            if (source == null || !device.equals(source.optString("device_id",
                    source.optString("deviceId")))) continue;
            final String label = safeLabel(source.optString("label", ""));
            if (!label.isEmpty()) return label;
            if ("extension".equals(source.optString("platform"))) return "Chrome";
            if ("android".equals(source.optString("platform"))) return "Teléfono";
        }
        return "Otro dispositivo";
    }


    /**
     * Replaces control characters and bidirectional embedding and isolate marks with spaces,
     * collapses runs of whitespace, trims, then keeps at most 60 characters. For example, "
     * ab\n\tcd " becomes "ab cd".
     */
    private static String safeLabel(String value) {
        final String cleaned = value
                .replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]", " ")
                .trim().replaceAll("\\s+", " ");
        return cleaned.substring(0, Math.min(60, cleaned.length()));
    }

    /**
     * Reads an int with a fallback and clamps it to 0..30000; for example, -5 becomes 0 and 50000
     * becomes 30000.
     */
    private static int count(JSONObject value, String key, int fallback) {
        final int parsed = value.optInt(key, fallback);
        return Math.max(0, Math.min(30000, parsed));
    }

    /**
     * These four statuses count as final. accept will not move from one of them to any other
     * status, and state treats them as finished.
     */
    private static boolean terminal(String status) {
        return "completed".equals(status) || "completed_with_errors".equals(status)
                || "failed".equals(status) || "canceled".equals(status);
    }
}
