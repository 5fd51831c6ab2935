/*
 * Builds, checks and sends authenticated JSON requests to a scan-coordination service, then reads
 * size-limited JSON replies. Static factory methods validate caller input and produce immutable
 * RequestSpec values. execute first consults ScanTransportBackoff for a stored response, then
 * passes each RequestSpec to executeAt, which opens the HTTP connection, sets timeouts and
 * headers, enforces body limits and hands the connection to readResponse. GET requests built by
 * get() may fall back to the second base after an IOException; all other requests use only the
 * first base. All instances share one daemon scheduler that disconnects connections on certain
 * paths once a deadline passes.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticated scan-coordination transport; every request carries this device's id.
 */
final class ScanCoordinationClient {
    /**
     * Request limits by kind: 64 KiB (65,536 bytes) by default, 768 KiB for complete, checkpoint,
     * partial-claim and selected-catalog start bodies, and 3 MiB for retry bodies. copyBody
     * applies them when a spec is built, and executeAt applies them again just before sending.
     */
    private static final int MAX_REQUEST_BYTES = 64 * 1024;
    private static final int MAX_COMPLETE_REQUEST_BYTES = 768 * 1024;
    private static final int MAX_RETRY_REQUEST_BYTES = 3 * 1024 * 1024;
    /**
     * Response limits chosen by responseByteLimit: 512 KiB by default, 6 MiB when the request body
     * carries partial_checkpoint_v1, and 8 MiB for run reads and run retries.
     */
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;
    private static final int MAX_PARTIAL_RESPONSE_BYTES = 6 * 1024 * 1024;
    private static final int MAX_EXACT_RUN_RESPONSE_BYTES = 8 * 1024 * 1024;
    /**
     * Default connect and read timeouts, used when a path is not in the manual-local-first or
     * quick-assist groups in executeAt.
     */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 22_000;
    /**
     * UUID-shaped identifier (8-4-4-4-12 hex digits, either case), used for run, checkpoint,
     * failure-request and manual-activity ids.
     */
    private static final Pattern RUN_ID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Device ids must have 1 to 120 characters, each a letter, digit, dot, underscore, colon or
     * hyphen.
     */
    private static final Pattern DEVICE_ID = Pattern.compile("^[A-Za-z0-9._:-]{1,120}$");
    /**
     * Tried in order: index 0 for every request, and index 1 only when the request allows read
     * fallback.
     */
    private static final String[] API_BASES = {
            "https://scan-primary.example",
            "https://scan-fallback.example"
    };
    private static final String PREFIX = "/license-api/scan-coordination";
    /**
     * One thread serves every client instance, so deadline callbacks run one after another.
     * Marking it as a daemon means pending timers never keep the process alive.
     */
    private static final ScheduledExecutorService ACTIVITY_DEADLINES =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pelbefen-activity-deadline");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Immutable pair of bearer token and device id, both trimmed and validated at construction, so
     * executeAt can write them into headers without further checks.
     */
    static final class Credentials {
        final String bearer;
        final String deviceId;

        Credentials(String bearer, String deviceId) {
            String safeBearer = bearer == null ? "" : bearer.trim();
            String safeDevice = deviceId == null ? "" : deviceId.trim();
            // A null or blank bearer trims to "" and is rejected, as is one longer than 16,384
            // characters.
            if (safeBearer.isEmpty() || safeBearer.length() > 16_384) {
                throw new IllegalArgumentException("scan_bearer_invalid");
            }
            if (!DEVICE_ID.matcher(safeDevice).matches()) {
                throw new IllegalArgumentException("scan_device_id_invalid");
            }
            this.bearer = safeBearer;
            this.deviceId = safeDevice;
        }

        @Override
        public String toString() {
            // Prints the device id but never the bearer, so logging this object does not expose
            // the token.
            return "Credentials{deviceId='" + deviceId + "', bearer=<redacted>}";
        }
    }

    /**
     * Status, parsed payload and the base that answered. A null payload becomes an empty object,
     * so callers can call opt* methods without null checks.
     */
    static final class Response {
        final int status;
        final JSONObject payload;
        final String origin;
        Response(int status, JSONObject payload, String origin) {
            this.status = status;
            this.payload = payload == null ? new JSONObject() : payload;
            this.origin = origin == null ? "" : origin;
        }
        /**
         * Success needs both a 2xx status and "ok": true in the payload. For example, 200 with
         * {"ok":false} or with an empty body counts as a failure.
         */
        boolean isSuccessful() { return status >= 200 && status < 300 && payload.optBoolean("ok", false); }
    }

    /**
     * Carries the status, error code and the longest retry delay found in a failed Response. The
     * delay is the largest of three sources.
     */
    static final class HttpFailure extends IOException {
        final int status;
        final String code;
        final long retryAfterMs;

        HttpFailure(Response response) {
            super("scan_manual_collaboration_unavailable");
            this.status = response.status;
            this.code = response.payload.optString("error", "");
            double seconds = response.payload.optDouble("retry_after_seconds", 0);
            double deadline = response.payload.optDouble("backoffUntil", 0);
            // retry_after_seconds is capped at 3,600 s and rounded up to whole milliseconds. For
            // example, 2.5 gives 2,500 ms, and 5,000 gives 3,600,000 ms. Zero, negative, NaN or
            // infinite values give 0.
            long relative = Double.isFinite(seconds) && seconds > 0
                    ? (long) Math.ceil(Math.min(3_600d, seconds) * 1000d) : 0L;
            // backoffUntil is read as an epoch-millisecond deadline. Only a future deadline
            // counts, and the time left is capped at one hour. For example, a deadline 90 s ahead
            // gives about 90,000 ms.
            long absolute = Double.isFinite(deadline) && deadline > System.currentTimeMillis()
                    ? (long) Math.min(3_600_000d, deadline - System.currentTimeMillis()) : 0L;
            this.retryAfterMs = Math.max(Math.max(relative, absolute),
                    ScanTransportBackoff.boundedDelay(status, response.payload));
        }
    }

    /**
     * Immutable description of one call. operationTimeoutMs is 0 unless a factory sets it, and
     * readFallbackAllowed decides whether execute may try the second base.
     */
    static final class RequestSpec {
        final String method;
        final String path;
        final JSONObject body;
        final boolean readFallbackAllowed;
        /**
         * When positive, it sets the total deadline for the manual-local-first and quick-assist
         * paths, and it makes readResponse skip the body of 401, 403 and 409 replies.
         */
        final int operationTimeoutMs;

        RequestSpec(String method, String path, JSONObject body, boolean readFallbackAllowed) {
            this(method, path, body, readFallbackAllowed, 0);
        }

        private RequestSpec(
                String method, String path, JSONObject body,
                boolean readFallbackAllowed, int operationTimeoutMs) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.readFallbackAllowed = readFallbackAllowed;
            this.operationTimeoutMs = operationTimeoutMs;
        }
    }

    /**
     * Signals a reply that could not be accepted: too large, or not parseable into a payload.
     */
    static final class ProtocolFailure extends IOException {
        ProtocolFailure(String code) { super(code); }
        ProtocolFailure(String code, Throwable cause) { super(code, cause); }
    }

    private final Context appContext;
    private final String mobileVersion;

    ScanCoordinationClient(Context context) {
        if (context == null) throw new IllegalArgumentException("scan_context_required");
        // Keeps the application context rather than the caller's context, so the client can
        // outlive a short-lived component.
        this.appContext = context.getApplicationContext();
        // The version is read once here and reused in the X-Extension-Version and User-Agent
        // headers of every request.
        this.mobileVersion = installedVersion(this.appContext);
    }

    /** Gives a manual discovery request an operation deadline of at most four seconds. */
    static RequestSpec boundedManualDiscovery(RequestSpec request, long budgetMs) {
        // Validation runs first, so path starts with PREFIX and the substring calls below cannot
        // fail on a short path.
        validateRequest(request);
        boolean preflight = "POST".equals(request.method) && "/manual-preflight".equals(request.path.substring(PREFIX.length()));
        boolean immediateCursor = "POST".equals(request.method)
                && "/assist-wakes".equals(request.path.substring(PREFIX.length()))
                && request.body != null && "manual".equals(request.body.optString("mode"));
        boolean statusPoll = "GET".equals(request.method)
                && request.path.matches(java.util.regex.Pattern.quote(PREFIX) + "/assist-wakes/[0-9a-fA-F-]{36}");
        // Only preflight, manual assist-wake creation and status polls without a query string
        // qualify. The budget must be 1 to 4,000 ms: for example, 4,000 passes and 4,001 or 0
        // throws.
        if ((!preflight && !immediateCursor && !statusPoll)
                || budgetMs <= 0 || budgetMs > 4_000) {
            throw new IllegalArgumentException("scan_discovery_budget_invalid");
        }
        // The result never falls back to the second base, and the body is copied so later changes
        // to the caller's object do not affect it.
        return new RequestSpec(request.method, request.path, request.body == null ? null : copyBody(request.body), false, (int) budgetMs);
    }

    Response execute(Credentials credentials, RequestSpec request) throws IOException {
        if (credentials == null) throw new IllegalArgumentException("scan_credentials_required");
        validateRequest(request);
        // When ScanTransportBackoff returns a response, it is handed back without any network
        // call, so a backoff period suppresses every request.
        Response suspended = ScanTransportBackoff.response(appContext);
        if (suspended != null) return suspended;
        // Non-2xx replies are returned, not retried; only an IOException (connect failure,
        // timeout, deadline disconnect, oversized or invalid reply) moves on to the next base.
        int attempts = request.readFallbackAllowed ? API_BASES.length : 1;
        IOException lastError = null;
        for (int index = 0; index < attempts; index += 1) {
            try {
                // Each attempt opens its own traffic tag, and try-with-resources closes it whether
                // the attempt returns or throws.
                try (PelbefenNetworkTrafficTag traffic = PelbefenNetworkTrafficTag.open(request.method, request.path)) {
                    Response response = executeAt(API_BASES[index], credentials, request);
                    // Every received reply, successful or not, is reported so the backoff state
                    // can update before the caller sees it.
                    ScanTransportBackoff.observe(appContext, response.status, response.payload);
                    return response;
                }
            } catch (IOException error) {
                lastError = error;
            }
        }
        // The error from the last base tried is rethrown, so with fallback the caller sees the
        // second base's failure.
        throw lastError == null ? new IOException("scan_coordination_unavailable") : lastError;
    }

    /**
     * GET factories go through get(), which allows fallback to the second base.
     */
    static RequestSpec stateRequest() { return get(PREFIX + "/state"); }

    static RequestSpec runRequest(String runId) { return get(PREFIX + "/runs/" + runPath(runId)); }
    static RequestSpec settingsRequest() { return get(PREFIX + "/settings"); }
    static RequestSpec updateSettingsRequest(JSONObject body) {
        return post(PREFIX + "/settings", copyBody(body));
    }
    static RequestSpec deviceHeartbeatRequest(JSONObject body) {
        return post(PREFIX + "/device", copyBody(body));
    }

    /**
     * A manual start with selected_catalog_v1 may carry up to 768 KiB. Any other start body is
     * capped at 64 KiB.
     */
    static RequestSpec startRunRequest(JSONObject body) {
        boolean discoveryResolution = body != null && "manual".equals(body.optString("mode"))
                && body.optBoolean("selected_catalog_v1", false);
        return post(PREFIX + "/runs/start", copyBody(body, discoveryResolution ? MAX_COMPLETE_REQUEST_BYTES : MAX_REQUEST_BYTES));
    }
    /**
     * ScanAssistWakePolicy.uuid must accept the id, or the builder throws before any JSON is
     * built.
     */
    static RequestSpec manualPriorityRequest(String requestId) {
        if (!ScanAssistWakePolicy.uuid(requestId)) throw new IllegalArgumentException("scan_start_request_invalid");
        try {
            // The 5,000 ms value sets no timer in executeAt, because this path is in neither quick
            // group. It does make readResponse return 401, 403 and 409 replies without a body.
            return new RequestSpec("POST", PREFIX + "/manual-priority",
                    new JSONObject().put("request_id", requestId), false, 5_000);
        } catch (Exception error) { throw new IllegalArgumentException("scan_start_request_invalid", error); }
    }
    static RequestSpec manualPriorityCancelRequest(String requestId) {
        if (!ScanAssistWakePolicy.uuid(requestId)) throw new IllegalArgumentException("scan_start_request_invalid");
        return new RequestSpec("POST", PREFIX + "/manual-priority/" + requestId + "/cancel",
                new JSONObject(), false, 5_000);
    }
    static RequestSpec manualPreflightRequest(JSONArray requiredSources) {
        return manualPreflightRequest(requiredSources, "");
    }
    /**
     * Every preflight declares the same three capability flags. The verification token is added
     * only when non-empty, and a null token throws a NullPointerException at isEmpty.
     */
    static RequestSpec manualPreflightRequest(JSONArray requiredSources, String verificationToken) {
        JSONObject body = new JSONObject();
        try {
            // Re-parsing the array's text gives the body its own copy, separate from the caller's
            // array.
            body.put("sources", new JSONArray(requiredSources.toString()))
                    .put("manual_availability_v1", true)
                    .put("manual_fresh_sessions_v1", true)
                    .put("manual_availability_v2", true);
            if (!verificationToken.isEmpty()) {
                body.put("verification_token", verificationToken);
            }
        } catch (Exception error) { throw new IllegalArgumentException("scan_request_invalid", error); }
        return post(PREFIX + "/manual-preflight", body);
    }
    static RequestSpec cooperationPulseRequest() {
        return new RequestSpec("GET", PREFIX + "/pulse", null, false);
    }
    static RequestSpec sessionCheckRequest(JSONObject body) {
        return post(PREFIX + "/session-check", copyBody(body));
    }
    /**
     * Only the three listed sources and the five listed actions are accepted. An empty action
     * posts to the bare source path, and any other action appends "/" plus the action.
     */
    static RequestSpec authRecoveryRequest(String source, JSONObject body, String action) {
        if (source == null || !Arrays.asList("pjn", "mev", "eje").contains(source)
                || action == null || !Arrays.asList("", "dispatch", "finish", "cancel", "resolve").contains(action)) {
            throw new IllegalArgumentException("scan_auth_recovery_invalid");
        }
        return new RequestSpec("POST", PREFIX + "/auth-recovery/" + source
                + (action.isEmpty() ? "" : "/" + action), copyBody(body), false, 4_000);
    }
    /**
     * Requires a registration id that passes ScanAssistWakePolicy.uuid and a token_revision of at
     * least 1. A missing revision reads as 0 and is rejected.
     */
    static RequestSpec pushRegistrationRequest(JSONObject body) {
        if (body == null || !ScanAssistWakePolicy.uuid(body.optString("registration_id"))
                || body.optLong("token_revision", 0) <= 0) {
            throw new IllegalArgumentException("scan_push_registration_invalid");
        }
        return post(PREFIX + "/device/push", copyBody(body));
    }
    /**
     * No fallback, with a 3,000 ms budget. As a quick-assist path it gets that value as its
     * connect, read and total deadline.
     */
    static RequestSpec pushConfigRequest() {
        return new RequestSpec("GET", PREFIX + "/device/push-config", null, false, 3_000);
    }
    static RequestSpec assistWakeRequest(JSONObject body) {
        if (body == null || !ScanAssistWakePolicy.uuid(body.optString("request_id"))) {
            throw new IllegalArgumentException("scan_assist_wake_invalid");
        }
        return post(PREFIX + "/assist-wakes", copyBody(body));
    }
    /** Status poll for an assist wake; an optional registration id is sent as a query parameter. */
    static RequestSpec assistWakeStatusRequest(String requestId, String registrationId) {
        // The registration id is optional. When present it must pass ScanAssistWakePolicy.uuid,
        // and validateRequest separately allows only this one query form.
        if (!ScanAssistWakePolicy.uuid(requestId)
                || (registrationId != null && !registrationId.isEmpty()
                && !ScanAssistWakePolicy.uuid(registrationId))) {
            throw new IllegalArgumentException("scan_assist_wake_invalid");
        }
        return new RequestSpec("GET", PREFIX + "/assist-wakes/" + requestId
                + (registrationId == null || registrationId.isEmpty() ? "" : "?registration_id=" + registrationId), null, false);
    }
    /** Reports an assist wake as ready for the registration named in the fields. */
    static RequestSpec assistWakeReadyRequest(String requestId, JSONObject fields) {
        // fields must name a registration id that passes ScanAssistWakePolicy.uuid. The fields are
        // copied under the default 64 KiB limit.
        if (!ScanAssistWakePolicy.uuid(requestId) || fields == null
                || !ScanAssistWakePolicy.uuid(fields.optString("registration_id"))) {
            throw new IllegalArgumentException("scan_assist_wake_invalid");
        }
        return post(PREFIX + "/assist-wakes/" + requestId + "/ready", copyBody(fields));
    }
    static RequestSpec assistWakeCancelRequest(String requestId) {
        if (!ScanAssistWakePolicy.uuid(requestId)) throw new IllegalArgumentException("scan_assist_wake_invalid");
        return post(PREFIX + "/assist-wakes/" + requestId + "/cancel", new JSONObject());
    }
    /**
     * The request id must match RUN_ID exactly as given, untrimmed. Upper-case hex is accepted
     * here, unlike runPath, which lowercases.
     */
    static RequestSpec manualActivityBeginRequest(String requestId) {
        if (requestId == null || !RUN_ID.matcher(requestId).matches()) {
            throw new IllegalArgumentException("scan_manual_activity_invalid");
        }
        try {
            return post(PREFIX + "/manual-activity/begin",
                    new JSONObject().put("request_id", requestId));
        } catch (JSONException error) {
            throw new IllegalArgumentException("scan_manual_activity_invalid", error);
        }
    }
    static RequestSpec manualActivityFinishRequest(JSONObject body) {
        // Missing counts read as -1 and are rejected. successful_cases may not exceed total_cases:
        // for example, total 3 with successful 4 throws, while 0 and 0 is accepted.
        if (body == null || body.optString("activity_token", "").isEmpty()
                || body.optInt("total_cases", -1) < 0 || body.optInt("successful_cases", -1) < 0
                || body.optInt("successful_cases", 0) > body.optInt("total_cases", 0)) {
            throw new IllegalArgumentException("scan_manual_activity_invalid");
        }
        return post(PREFIX + "/manual-activity/finish", copyBody(body));
    }
    static RequestSpec controlRunRequest(String runId, JSONObject body) {
        return post(PREFIX + "/runs/" + runPath(runId) + "/control", copyBody(body));
    }
    /**
     * Retry bodies get the largest request limit, 3 MiB, and executeAt applies the same limit to
     * any path ending in /retry.
     */
    static RequestSpec retryRunRequest(String runId, JSONObject body) {
        return post(PREFIX + "/runs/" + runPath(runId) + "/retry",
                copyBody(body, MAX_RETRY_REQUEST_BYTES));
    }
    static RequestSpec claimTaskRequest(String runId, String source, int catalogTotal, String caseRef) {
        return claimTaskRequest(runId, source, catalogTotal, caseRef, false);
    }
    static RequestSpec claimTaskRequest(
            String runId, String source, int catalogTotal, String caseRef,
            boolean recoverSyncPending) {
        // catalogTotal must be at least 1, and ScanCoordinationPolicy.caseRef must return a
        // non-empty digest, or the claim is rejected.
        if (catalogTotal <= 0) throw new IllegalArgumentException("scan_catalog_total_invalid");
        String digest = ScanCoordinationPolicy.caseRef(caseRef);
        if (digest.isEmpty()) throw new IllegalArgumentException("scan_catalog_digest_invalid");
        JSONObject body = new JSONObject();
        try {
            body.put("catalog_total", catalogTotal).put("catalog_digest", digest)
                    .put("manual_assist_v1", true)
                    .put("background_assist_v1", true);
            // The flag is sent only when true, never as false.
            if (recoverSyncPending) body.put("recover_sync_pending", true);
        } catch (Exception error) { throw new IllegalArgumentException("scan_catalog_total_invalid", error); }
        // This body is built here rather than copied, and it stays mutable, which lets
        // partialClaimRequest add fields to it afterwards.
        return post(taskPath(runId, source) + "/claim", body);
    }
    static RequestSpec progressTaskRequest(String runId, String source, JSONObject body) {
        requireLeaseBody(body);
        if (body.optLong("seq", 0) <= 0) throw new IllegalArgumentException("scan_progress_seq_invalid");
        return post(taskPath(runId, source) + "/progress", copyBody(body));
    }
    static RequestSpec partialClaimRequest(
            String runId, String source, int catalogTotal, String caseRef,
            boolean recoverSyncPending, JSONArray catalogRefs) {
        return partialClaimRequest(runId, source, catalogTotal, caseRef, recoverSyncPending, catalogRefs, false);
    }
    static RequestSpec partialClaimRequest(
            String runId, String source, int catalogTotal, String caseRef,
            boolean recoverSyncPending, JSONArray catalogRefs, boolean retryCatalog) {
        // Reuses the claim builder and then adds fields to its body. Any exception from
        // ScanPartialCheckpoint.exactRefs or from JSON puts becomes
        // scan_checkpoint_catalog_invalid.
        RequestSpec request = claimTaskRequest(runId, source, catalogTotal, caseRef, recoverSyncPending);
        try {
            ScanPartialCheckpoint.exactRefs(catalogRefs, catalogTotal);
            // The flag raises the send limit for this claim to 768 KiB in executeAt and the reply
            // limit to 6 MiB in responseByteLimit.
            request.body.put("partial_checkpoint_v1", true)
                    .put("catalog_case_refs", catalogRefs);
            if (retryCatalog) request.body.put("retry_catalog_v1", true);
            return request;
        } catch (Exception error) {
            throw new IllegalArgumentException("scan_checkpoint_catalog_invalid", error);
        }
    }
    static RequestSpec checkpointTaskRequest(
            String runId, String source, JSONObject body) {
        requireLeaseBody(body);
        // A checkpoint needs a lease token, a UUID-shaped checkpoint id, a lease_epoch of at least
        // 1, and partial_checkpoint_v1 set to true.
        if (!RUN_ID.matcher(body.optString("checkpoint_id", "")).matches()
                || body.optLong("lease_epoch", 0) <= 0
                || !body.optBoolean("partial_checkpoint_v1", false)) {
            throw new IllegalArgumentException("scan_checkpoint_invalid");
        }
        return post(taskPath(runId, source) + "/checkpoint",
                copyBody(body, MAX_COMPLETE_REQUEST_BYTES));
    }
    /**
     * Release and complete need only a valid lease token. Complete may carry up to 768 KiB, while
     * release is capped at 64 KiB.
     */
    static RequestSpec releaseTaskRequest(String runId, String source, JSONObject body) {
        requireLeaseBody(body);
        return post(taskPath(runId, source) + "/release", copyBody(body));
    }
    static RequestSpec completeTaskRequest(String runId, String source, JSONObject body) {
        requireLeaseBody(body);
        return post(taskPath(runId, source) + "/complete", copyBody(body, MAX_COMPLETE_REQUEST_BYTES));
    }
    /**
     * Besides the lease token, a lease_epoch of at least 1 and a UUID-shaped failure_request_id
     * are required.
     */
    static RequestSpec commitFailureTaskRequest(
            String runId, String source, JSONObject body) {
        requireLeaseBody(body);
        if (body.optLong("lease_epoch", 0) <= 0
                || !RUN_ID.matcher(body.optString("failure_request_id", "")).matches()) {
            throw new IllegalArgumentException("scan_commit_failure_invalid");
        }
        return post(taskPath(runId, source) + "/commit-failure", copyBody(body));
    }

    /**
     * Performs one HTTP exchange against one base. The finally block always cancels the deadline
     * and disconnects, whether the exchange returns or throws.
     */
    private Response executeAt(String base, Credentials credentials, RequestSpec request) throws IOException {
        HttpURLConnection connection = null;
        ScheduledFuture<?> deadline = null;
        try {
            connection = (HttpURLConnection) new URL(base + request.path).openConnection();
            // Manual-local-first paths: preflight, pulse, session check, and device heartbeats
            // that set manual_local_first_v1.
            boolean manualLocalFirst = request.path.equals(PREFIX + "/manual-preflight")
                    || request.path.equals(PREFIX + "/pulse")
                    || request.path.equals(PREFIX + "/session-check")
                    || (request.path.equals(PREFIX + "/device") && request.body != null
                    && request.body.optBoolean("manual_local_first_v1", false));
            // Quick-assist paths: push registration, push config, and every path under
            // assist-wakes, including status, ready and cancel.
            boolean quickAssist = request.path.equals(PREFIX + "/device/push")
                    || request.path.equals(PREFIX + "/device/push-config")
                    || request.path.startsWith(PREFIX + "/assist-wakes");
            // Without an operation deadline the quick groups use 3,000 ms. For example, a pulse
            // with operationTimeoutMs 0 gets 3,000 ms for connect, 3,000 ms for read, and a 3,000
            // ms total timer.
            int explicitTimeout = request.operationTimeoutMs > 0 ? request.operationTimeoutMs : 3_000;
            if (manualLocalFirst || quickAssist || request.path.startsWith(PREFIX + "/manual-activity/")) {
                // Connect and read timeouts limit each phase separately. This timer disconnects
                // from the scheduler thread to cap the whole exchange, and the blocked call then
                // fails with an IOException that execute catches. Manual-activity paths get a
                // fixed 5,000 ms timer but keep the default phase timeouts.
                deadline = ACTIVITY_DEADLINES.schedule(connection::disconnect,
                        manualLocalFirst || quickAssist ? explicitTimeout : 5_000L,
                        TimeUnit.MILLISECONDS);
            }
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(manualLocalFirst || quickAssist ? explicitTimeout : CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(manualLocalFirst || quickAssist ? explicitTimeout : READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            // A 3xx reply is returned with its status, not followed, so the Authorization header
            // is never sent to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + credentials.bearer);
            connection.setRequestProperty("X-License-Device", credentials.deviceId);
            connection.setRequestProperty("X-Extension-Version", "mobile-" + mobileVersion);
            connection.setRequestProperty("User-Agent", "PelbeFen-Android/" + mobileVersion);
            if (request.body != null) {
                byte[] payload = request.body.toString().getBytes(StandardCharsets.UTF_8);
                // Recomputes the per-path limit from the path and body flags. For example, a 100
                // KiB /complete body passes the 768 KiB limit, while a 100 KiB /progress body
                // exceeds 64 KiB and throws.
                int requestLimit = request.path.endsWith("/retry")
                        ? MAX_RETRY_REQUEST_BYTES
                        : request.path.endsWith("/complete")
                        || request.path.endsWith("/checkpoint")
                        || (request.path.endsWith("/claim")
                        && request.body != null
                        && request.body.optBoolean("partial_checkpoint_v1", false))
                        || (request.path.endsWith("/runs/start")
                        && "manual".equals(request.body.optString("mode"))
                        && request.body.optBoolean("selected_catalog_v1", false))
                        ? MAX_COMPLETE_REQUEST_BYTES
                        : MAX_REQUEST_BYTES;
                if (payload.length > requestLimit) throw new IOException("scan_request_too_large");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends the exact byte count as Content-Length and avoids
                // buffering the body again.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            return readResponse(connection, request, base);
        } finally {
            if (deadline != null) deadline.cancel(false);
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads status and body from an already-sent connection. The reply limit is taken from the
     * same request, so large run reads get their larger allowance.
     */
    static Response readResponse(HttpURLConnection connection, RequestSpec request, String origin)
            throws IOException {
        int status = connection.getResponseCode();
        if (request.operationTimeoutMs > 0
                && (status == 401 || status == 403 || status == 409)) {
            // Requests with an operation deadline return these rejections without reading the body.
            return new Response(status, new JSONObject(), origin);
        }
        // Replies of 400 or more are read from the error stream, because getInputStream throws for
        // them. Its null result is handled by readLimited.
        String raw = readLimited(status >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                responseByteLimit(request));
        try {
            // A size failure from readLimited propagates as is. Any parse exception is wrapped as
            // scan_invalid_response.
            return new Response(status, PelbefenHttpPayload.parse(status, raw), origin);
        } catch (Exception error) {
            throw new ProtocolFailure("scan_invalid_response", error);
        }
    }

    /**
     * GET specs never carry a body and may fall back. POST specs always carry a body, an empty
     * object when none is given.
     */
    private static RequestSpec get(String path) { return new RequestSpec("GET", path, null, true); }
    private static RequestSpec post(String path, JSONObject body) {
        return new RequestSpec("POST", path, body == null ? new JSONObject() : body, false);
    }

    private static String runPath(String runId) {
        // The id is trimmed and lowercased before matching. For example, " 0A1B...-...F " becomes
        // the lowercase form used in the path, and null becomes "" and is rejected.
        String normalized = runId == null ? "" : runId.trim().toLowerCase(Locale.ROOT);
        if (!RUN_ID.matcher(normalized).matches()) throw new IllegalArgumentException("scan_run_id_invalid");
        return normalized;
    }

    private static String taskPath(String runId, String source) {
        // ScanCoordinationPolicy.source normalizes the source, and an empty result means it was
        // rejected.
        String normalized = ScanCoordinationPolicy.source(source);
        if (normalized.isEmpty()) throw new IllegalArgumentException("scan_source_invalid");
        return PREFIX + "/runs/" + runPath(runId) + "/tasks/" + normalized;
    }

    private static void validateRequest(RequestSpec request) {
        if (request == null) throw new IllegalArgumentException("scan_request_required");
        if (!"GET".equals(request.method) && !"POST".equals(request.method)) {
            throw new IllegalArgumentException("scan_method_invalid");
        }
        // Only an assist-wake status path followed by exactly one registration_id query of 36
        // hex-or-hyphen characters may contain '?'.
        boolean boundedWakeStatus = "GET".equals(request.method)
                && request.path.matches(java.util.regex.Pattern.quote(PREFIX)
                + "/assist-wakes/[0-9a-fA-F-]{36}\\?registration_id=[0-9a-fA-F-]{36}");
        // Every path must stay under PREFIX and may not contain "..", which keeps the base plus
        // path concatenation in executeAt within the coordination API.
        if (!request.path.startsWith(PREFIX + "/")
                || request.path.contains("..")
                || (request.path.contains("?") && !boundedWakeStatus)) {
            throw new IllegalArgumentException("scan_path_invalid");
        }
        if ("GET".equals(request.method) && request.body != null) {
            throw new IllegalArgumentException("scan_get_body_invalid");
        }
    }

    /**
     * The lease token is trimmed and must have 32 to 240 characters. A null body or a missing
     * token gives "" and is rejected.
     */
    private static void requireLeaseBody(JSONObject body) {
        String token = body == null ? "" : body.optString("lease_token", "").trim();
        if (token.length() < 32 || token.length() > 240) {
            throw new IllegalArgumentException("scan_lease_token_invalid");
        }
    }

    private static JSONObject copyBody(JSONObject source) { return copyBody(source, MAX_REQUEST_BYTES); }

    /**
     * Checks the serialized UTF-8 size, then re-parses the text, so the spec holds its own object
     * separate from the caller's.
     */
    private static JSONObject copyBody(JSONObject source, int maxBytes) {
        // A null source becomes an empty object, which passes every size limit.
        if (source == null) return new JSONObject();
        String serialized = source.toString();
        // Size is counted in UTF-8 bytes, not characters. For example, 40,000 two-byte characters
        // make 80,000 bytes and exceed the 65,536-byte default.
        if (serialized.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IllegalArgumentException("scan_request_too_large");
        }
        try { return new JSONObject(serialized); }
        catch (Exception error) { throw new IllegalArgumentException("scan_request_invalid", error); }
    }

    /**
     * For example, GET /runs/<id> gets 8 MiB, POST /runs/<id>/retry gets 8 MiB, a partial claim or
     * checkpoint gets 6 MiB, and everything else gets 512 KiB.
     */
    static int responseByteLimit(RequestSpec request) {
        // Any GET under /runs/ qualifies, not just a bare run read.
        boolean exactRun = "GET".equals(request.method)
                && request.path.startsWith(PREFIX + "/runs/");
        boolean recoveredRun = "POST".equals(request.method)
                && request.path.startsWith(PREFIX + "/runs/")
                && request.path.endsWith("/retry");
        boolean partialCheckpoint = request.body != null
                && request.body.optBoolean("partial_checkpoint_v1", false);
        if (exactRun || recoveredRun) return MAX_EXACT_RUN_RESPONSE_BYTES;
        return partialCheckpoint ? MAX_PARTIAL_RESPONSE_BYTES : MAX_RESPONSE_BYTES;
    }

    /**
     * Reads the whole stream into memory, but stops as soon as the running total passes maxBytes,
     * so an oversized reply is never fully buffered.
     */
    private static String readLimited(InputStream raw, int maxBytes) throws IOException {
        // A null stream, as getErrorStream may return when there is no body, reads as an empty
        // string.
        if (raw == null) return "";
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = input.read(buffer)) >= 0;) {
                // The count is checked before writing. For example, with a 524,288-byte limit, 64
                // full 8,192-byte reads pass and one more byte throws.
                total += read;
                if (total > maxBytes) throw new ProtocolFailure("scan_response_too_large");
                output.write(buffer, 0, read);
            }
            // Decoding happens once, after all reads, so a multi-byte character split across two
            // buffers still decodes correctly.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String installedVersion(Context context) {
        try {
            // Flags of 0 request only the basic package info, which includes versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName == null ? "" : info.versionName.trim();
            // A missing version or a lookup failure gives "unknown". The headers then read
            // "mobile-unknown" and "PelbeFen-Android/unknown".
            return version.isEmpty() ? "unknown" : version;
        } catch (Exception ignored) { return "unknown"; }
    }
}
