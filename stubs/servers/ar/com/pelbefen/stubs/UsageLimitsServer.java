// Stand-in for the usage-limits server (api-one.example, api-two.example), the purchase check of
// the background PDF exports (DocumentExportUsageTransport): POST /license-api/limits/check and
// POST /license-api/limits/pdf-jobs. It answers unpaid (402) to every request. Only a test's own
// call to setPaid(true) lets it allow; then it keeps each PDF job in memory and moves it through
// reserve, confirm and cancel, answering the job as it stands.
package ar.com.pelbefen.stubs;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class UsageLimitsServer implements StubServers.Site {
    private final Map<String, JSONObject> jobs = new HashMap<>();
    private boolean paid;

    /** Called by a test only: whether the account has paid for its exports (unpaid until then). */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public synchronized StubServers.Response handle(StubServers.Request request) throws Exception {
        if (!"POST".equals(request.method)) return null;
        if (!paid) {
            return StubServers.Response.json(402, error("payment_required")
                    .put("decision", new JSONObject().put("allowed", false)));
        }
        JSONObject body = request.json();
        if ("/license-api/limits/check".equals(request.path)) {
            return StubServers.Response.json(200, new JSONObject().put("ok", true).put("decision",
                    new JSONObject().put("action", body.optString("action")).put("allowed", true)));
        }
        if (!"/license-api/limits/pdf-jobs".equals(request.path)) return null;
        String id = body.optString("job_id");
        JSONObject job = jobs.get(id);
        switch (body.optString("operation")) {
            case "reserve":
                if (job == null) {
                    job = new JSONObject().put("id", id).put("status", "reserved")
                            .put("movement_count", body.optInt("movement_count"))
                            .put("pdf_output_mode", body.optString("pdf_output_mode"))
                            .put("payload_fingerprint", body.optString("payload_fingerprint"));
                    jobs.put(id, job);
                } else if (!job.optString("payload_fingerprint").equals(body.optString("payload_fingerprint"))) {
                    return StubServers.Response.json(409, error("usage_job_conflict"));
                }
                break;
            case "confirm":
                if (job == null) return StubServers.Response.json(404, error("usage_job_not_found"));
                if ("canceled".equals(job.getString("status"))) return StubServers.Response.json(409, error("usage_job_canceled"));
                job.put("status", "confirmed");
                break;
            case "cancel":
                if (job == null) {
                    job = new JSONObject().put("id", id).put("payload_fingerprint", body.optString("payload_fingerprint"));
                    jobs.put(id, job);
                } else if ("confirmed".equals(job.getString("status"))) {
                    return StubServers.Response.json(409, error("usage_job_confirmed"));
                }
                job.put("status", "canceled");
                break;
            default:
                return StubServers.Response.json(400, error("operation_invalid"));
        }
        return StubServers.Response.json(200, new JSONObject().put("ok", true).put("usage_job", new JSONObject(job.toString())));
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code));
    }
}
