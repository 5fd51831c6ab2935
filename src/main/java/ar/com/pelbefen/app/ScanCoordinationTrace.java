/*
 * Records timing and outcome diagnostics for coordination network requests. Creating a trace takes
 * the active session binding, makes the trace current for the thread through a ThreadLocal chain,
 * and logs a start event. request() wraps a call with ok or failed events only while a trace is
 * current, and close() restores the previous trace, so traces must nest and close in reverse
 * order, as with try-with-resources. Events carry reason codes derived from the HTTP status or the
 * exception type and are dropped when there is no binding.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

final class ScanCoordinationTrace implements AutoCloseable {
    /**
     * One current trace per thread; the previous field links the outer traces so nesting works.
     */
    private static final ThreadLocal<ScanCoordinationTrace> CURRENT = new ThreadLocal<>();
    private final Context context;
    final AutoScanManager.SessionBinding binding;
    private final ScanCoordinationTrace previous;
    private final int attempt;
    /**
     * elapsedRealtime is monotonic, so durations are not affected by wall-clock changes.
     */
    private final long started = SystemClock.elapsedRealtime();

    ScanCoordinationTrace(Context context, int attempt) {
        // The application context is kept, not the caller's context.
        this.context = context.getApplicationContext();
        binding = AutoScanManager.activeSessionBindingSnapshot(this.context, false);
        this.attempt = attempt;
        previous = CURRENT.get();
        CURRENT.set(this);
        event(this.context, binding, "start", "running", "", attempt, 0, 0);
    }

    interface Request {
        ScanCoordinationClient.Response run() throws Exception;
    }

    static ScanCoordinationClient.Response request(String stage, Request request)
            throws Exception {
        ScanCoordinationTrace trace = CURRENT.get();
        // With no current trace, or an empty stage as requestStage gives for untracked paths, the
        // call runs without logging.
        if (trace == null || stage.isEmpty()) return request.run();
        long started = SystemClock.elapsedRealtime();
        try {
            ScanCoordinationClient.Response response = request.run();
            // The HTTP status is logged only when httpStatus() accepts it.
            event(trace.context, trace.binding, stage,
                    response.isSuccessful() ? "ok" : "failed",
                    responseReason(response), trace.attempt,
                    SystemClock.elapsedRealtime() - started, 0,
                    httpStatus(response));
            return response;
        } catch (Exception error) {
            event(trace.context, trace.binding, stage, "failed",
                    failureReason(error), trace.attempt,
                    SystemClock.elapsedRealtime() - started, 0);
            // The exception is rethrown after logging, so callers still see the original failure.
            throw error;
        }
    }

    void deferred(String reason) {
        event(context, binding, "defer", "deferred", reason, attempt, 0, 0);
    }

    void finish(String outcome) {
        event(context, binding, "finish", outcome, "", attempt,
                SystemClock.elapsedRealtime() - started, 0);
    }

    static void event(Context context,
                      AutoScanManager.SessionBinding binding,
                      String stage,
                      String outcome,
                      String reason,
                      int attempt,
                      long durationMillis,
                      long delayMillis) {
        event(context, binding, stage, outcome, reason, attempt,
                durationMillis, delayMillis, 0);
    }

    private static void event(Context context,
                              AutoScanManager.SessionBinding binding,
                              String stage,
                              String outcome,
                              String reason,
                              int attempt,
                              long durationMillis,
                              long delayMillis,
                              int httpStatus) {
        // Without a session binding nothing is written; negative attempts and durations are
        // clamped to 0.
        if (binding == null) return;
        try {
            JSONObject fields = new JSONObject()
                    .put("component", "coordination")
                    .put("code", "coordination_stage")
                    .put("stage", stage)
                    .put("outcome", outcome)
                    .put("reason", reason)
                    .put("attempt", Math.max(0, attempt))
                    .put("durationMs", Math.max(0L, durationMillis))
                    .put("delayMs", Math.max(0L, delayMillis));
            if (httpStatus > 0) fields.put("httpStatus", httpStatus);
            AndroidDiagnosticStore.append(context, fields, binding);
        } catch (Exception ignored) {
            // Diagnostics must not interrupt coordination.
        }
    }

    @Override
    public void close() {
        // Removing the value when no outer trace exists leaves no trace bound to the thread after
        // the outermost close.
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }

    /**
     * Only the state and claim endpoints are traced; any other path maps to "".
     */
    static String requestStage(String relativePath) {
        if ("/license-api/scan-coordination/state".equals(relativePath)) return "state";
        if (relativePath != null
                && relativePath.startsWith("/license-api/scan-coordination/runs/")
                && relativePath.endsWith("/claim")) {
            return "claim";
        }
        return "";
    }

    // Only statuses from HTTPS origins in the valid range are reported.
    static int httpStatus(ScanCoordinationClient.Response response) {
        return response.origin.startsWith("https://")
                && response.status >= 100 && response.status <= 599
                ? response.status : 0;
    }

    /**
     * Non-HTTPS or out-of-range statuses count as local. A local 503 with error d1_quota_exceeded
     * becomes local_backoff. An HTTPS 404 gives http_client_error, and an unsuccessful 2xx gives
     * response_rejected.
     */
    static String responseReason(ScanCoordinationClient.Response response) {
        if (response.isSuccessful()) return "";
        int status = httpStatus(response);
        if (status == 0) {
            if (response.origin.isEmpty() && response.status == 503
                    && "d1_quota_exceeded".equals(
                    response.payload.optString("error"))) return "local_backoff";
            return "local_response";
        }
        if (status == 409) return "http_conflict";
        if (status == 429) return "http_rate_limited";
        if (status >= 500) return "http_server_error";
        if (status >= 400) return "http_client_error";
        if (status >= 200 && status < 300) return "response_rejected";
        return "http_response";
    }

    static String failureReason(Exception error) {
        // Timeouts are checked before IOException because SocketTimeoutException is a subclass of
        // it.
        if (error instanceof SocketTimeoutException) return "timeout";
        if (error instanceof IOException) return "network";
        return "local_failure";
    }
}
