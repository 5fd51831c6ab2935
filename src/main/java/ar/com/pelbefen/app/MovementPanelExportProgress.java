/*
 * Chooses which export job, if any, the active panel shows as download progress. Rows parsed from
 * JSON job items are kept only when their guard snapshot's owner key and account epoch and their
 * request case id equal the active ones, and their status is known and not an expired ready job.
 * The survivors are sorted by status priority, then newest createdAt, then job id, and the first
 * becomes the model's selected row. The model turns that row into a Spanish status label with a
 * done/total counter.
 */
package ar.com.pelbefen.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** Pure selection logic for exact download progress shown only in the active panel account. */
final class MovementPanelExportProgress {
    private MovementPanelExportProgress() {}

    /**
     * Every row value must be non-empty, and the epoch positive, before it is compared with the
     * active values. A null active owner or case id never matches, because equals(null) is false.
     */
    static boolean bound(String ownerKey, long epoch, String caseId,
                         String activeOwnerKey, long activeEpoch, String routeCaseId) {
        return ownerKey != null && !ownerKey.isEmpty()
                && caseId != null && !caseId.isEmpty()
                && epoch > 0L
                && ownerKey.equals(activeOwnerKey)
                && epoch == activeEpoch
                && caseId.equals(routeCaseId);
    }

    /**
     * Canceling, delivering and ready jobs are not offered for cancellation.
     */
    static boolean cancellable(String status) {
        return "queued".equals(status) || "running".equals(status);
    }

    static final class Model {
        final Row selected;
        /**
         * Counts every matching visible row, including the selected one.
         */
        final int count;

        Model(Row selected, int count) {
            this.selected = selected;
            this.count = count;
        }

        String label() {
            if (selected == null) return "";
            // Statuses other than the four named here fall to "Preparando archivo"; for example,
            // running does.
            String base = "ready".equals(selected.status) ? "Archivo listo"
                    : "delivering".equals(selected.status) ? "Entregando archivo"
                    : "canceling".equals(selected.status) ? "Cancelando descarga…"
                    : "queued".equals(selected.status) ? "Descarga en espera" : "Preparando archivo";
            // Done is capped at total, so done=12 and total=10 shows " · 10/10". A total of 0
            // omits the counter.
            String percent = selected.total > 0
                    ? " · " + Math.min(selected.done, selected.total) + "/" + selected.total : "";
            return base + percent;
        }
    }

    static final class Row {
        final String jobId;
        final String owner;
        final long epoch;
        final String caseId;
        final String status;
        final String message;
        final long createdAt;
        final long expiresAt;
        final int percent;
        final int done;
        final int total;
        final JSONObject guardSnapshot;

        /**
         * Missing keys give empty strings or zero. A missing guard gives owner "" and epoch -1,
         * which bound() rejects.
         */
        Row(JSONObject item) throws Exception {
            JSONObject guard = item.optJSONObject("guardSnapshot");
            JSONObject exportRequest = item.optJSONObject("request");
            JSONObject exportCase = exportRequest == null ? null : exportRequest.optJSONObject("case");
            jobId = item.optString("jobId");
            owner = guard == null ? "" : guard.optString("ownerKey");
            epoch = guard == null ? -1L : guard.optLong("accountEpoch", -1L);
            caseId = exportCase == null ? "" : exportCase.optString("id");
            status = item.optString("status");
            String rawMessage = item.optString("message");
            // Keeps at most the first 600 characters of the message.
            message = rawMessage.substring(0, Math.min(600, rawMessage.length()));
            createdAt = item.optLong("createdAt");
            expiresAt = item.optLong("expiresAt");
            // Clamped to 0..100, so 140 becomes 100 and -5 becomes 0.
            percent = Math.max(0, Math.min(100, item.optInt("percent")));
            done = Math.max(0, item.optInt("done"));
            total = Math.max(0, item.optInt("total"));
            // The guard is rebuilt from its text, so later changes to the item's guard object do
            // not reach this row.
            guardSnapshot = guard == null ? null : new JSONObject(guard.toString());
        }

        boolean matches(String activeOwnerKey, long activeEpoch, String routeCaseId) {
            return bound(owner, epoch, caseId, activeOwnerKey, activeEpoch, routeCaseId)
                    && !jobId.isEmpty();
        }

        boolean visible(long now) {
            // Priority 4 drops unknown statuses. A ready row hides once expiresAt has passed:
            // expiresAt=1000 and now=1000 hides it, and expiresAt=0 never expires.
            return priority(status) < 4 && !("ready".equals(status) && expiresAt > 0L && expiresAt <= now);
        }
    }

    /**
     * Lower numbers win the selection; running and canceling tie.
     */
    private static int priority(String status) {
        if ("running".equals(status) || "canceling".equals(status)) return 0;
        if ("queued".equals(status)) return 1;
        if ("delivering".equals(status)) return 2;
        if ("ready".equals(status)) return 3;
        return 4;
    }

    static Model select(List<Row> rows, String activeOwnerKey, long activeEpoch, String activeCaseId, long now) {
        ArrayList<Row> visible = new ArrayList<>();
        for (Row row : rows) {
            if (row.matches(activeOwnerKey, activeEpoch, activeCaseId) && row.visible(now)) {
                visible.add(row);
            }
        }
        // A running job created at 100 beats a queued job created at 200, because priority comes
        // before recency. Two running jobs at 100 and 200 put 200 first, and equal times fall back
        // to job id string order.
        visible.sort(Comparator.comparingInt((Row row) -> priority(row.status))
                .thenComparing(Comparator.comparingLong((Row row) -> row.createdAt).reversed())
                .thenComparing(row -> row.jobId));
        return new Model(visible.isEmpty() ? null : visible.get(0), visible.size());
    }
}
