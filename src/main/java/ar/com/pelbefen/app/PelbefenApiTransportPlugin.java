/*
 * Exposes a Capacitor plugin that sends HTTPS requests natively on behalf of the web layer and
 * stages large bodies in private storage. A request call is validated by parseRequest, wrapped in
 * a PendingRequest with a deadline, and run on the network pool through execute, followRedirects
 * and readResponse. Request bodies over 256 KiB arrive beforehand through beginUpload and
 * writeUploadChunk and are referenced by bodyRef. Responses over 256 KiB come back as a
 * responseRef that the caller reads with readResponseChunk and frees with ackResponse. The shared
 * store, the destroyed flag and the pendingRequests set link these steps to handleOnDestroy, which
 * stops in-flight work.
 */
package ar.com.pelbefen.app;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PelbefenApiTransport")
public class PelbefenApiTransportPlugin extends Plugin {
    /**
     * Allow-list of response headers copied back to JavaScript; any other header the server sends
     * is dropped, and responseHeaders lowercases the names that pass.
     */
    private static final String[] RESPONSE_HEADERS = {
        "Content-Type",
        "Content-Length",
        "Cache-Control",
        "ETag",
        "Retry-After",
        "X-Request-Id",
        "X-Pelbefen-Cloud-Bytes",
        "X-Pelbefen-Cloud-Format",
        "X-Pelbefen-Cloud-Storage",
        "X-Pelbefen-Cloud-Updated-At",
        "X-Pelbefen-Cloud-Version"
    };
    /**
     * Copy buffer for request bodies: 16 KiB, so a 50 MiB upload is streamed in about 3200 reads
     * rather than loaded at once.
     */
    private static final int BUFFER_BYTES = 16 * 1024;
    /**
     * Limits one header value, inbound or outbound, to 8192 characters; longer response values are
     * silently omitted, while longer request values fail the call.
     */
    private static final int MAX_HEADER_VALUE_CHARS = 8 * 1024;
    /**
     * Budget for all request headers together, counting each canonical name plus its value, so
     * 24576 characters in total.
     */
    private static final int MAX_TOTAL_HEADER_CHARS = 24 * 1024;

    /**
     * Capacitor calls are settled from the main looper through this handler when the work finished
     * on a background thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two network threads, so at most two requests talk to the server at once; further
     * PendingRequests wait in the pool's queue while their deadlines keep running.
     */
    private final ExecutorService networkExecutor = Executors.newFixedThreadPool(2);
    /**
     * A single thread runs storage chunk reads and writes in submission order, so two chunk calls
     * never touch the store concurrently.
     */
    private final ExecutorService storageExecutor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Tracks requests that have been enqueued but not settled, so handleOnDestroy can stop each
     * one; entries remove themselves in stop or at the end of run.
     */
    private final Set<PendingRequest> pendingRequests = ConcurrentHashMap.newKeySet();
    /**
     * Set once on destroy and read from worker and main threads, hence volatile; once true, queued
     * resolutions and rejections are dropped.
     */
    private volatile boolean destroyed;
    /**
     * Null when the store could not be created in load or after destroy; every plugin method reads
     * it once through requireStore and keeps that local reference.
     */
    private volatile PelbefenApiTransportStore store;

    @Override
    public void load() {
        try {
            // An IOException leaves the store null, so every later call is rejected with
            // storage_unavailable instead of crashing plugin load.
            store = new PelbefenApiTransportStore(getContext());
        } catch (IOException ignored) {
            store = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The flag is raised before stopping requests and shutting pools so enqueue and the async
        // callbacks already see the plugin as gone.
        destroyed = true;
        for (PendingRequest pending : pendingRequests) {
            pending.stop("transport_unavailable");
        }
        // shutdownNow interrupts running tasks and discards queued ones, so queued storage chunk
        // operations never reply.
        networkExecutor.shutdownNow();
        storageExecutor.shutdownNow();
        timeoutExecutor.shutdownNow();
        // The field is cleared before close so a method entering concurrently fails in
        // requireStore instead of using a closing store.
        PelbefenApiTransportStore activeStore = store;
        store = null;
        if (activeStore != null) {
            activeStore.close();
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void request(PluginCall call) {
        PelbefenApiTransportStore activeStore = requireStore(call);
        if (activeStore == null) return;
        RequestSpec request;
        try {
            // Any validation or upload lease failure becomes a rejection; IllegalArgumentException
            // maps to invalid_request and its message is shown to the caller.
            request = parseRequest(call, activeStore);
        } catch (Exception error) {
            reject(call, publicMessage(error, "La solicitud nativa no es valida."), errorCode(error, "invalid_request"));
            return;
        }
        try {
            // Registered before enqueue so handleOnDestroy can reach it even while it is still
            // waiting for a network thread.
            PendingRequest pending = new PendingRequest(call, request, activeStore);
            pendingRequests.add(pending);
            pending.enqueue();
        } catch (RejectedExecutionException error) {
            // Releases the upload lease taken in parseRequest, since no run will reach its finally
            // block to do it.
            activeStore.consumeUpload(request.upload);
            reject(call, "El transporte nativo ya no esta disponible.", "transport_unavailable");
        }
    }

    @PluginMethod
    public void beginUpload(PluginCall call) {
        PelbefenApiTransportStore activeStore = requireStore(call);
        if (activeStore == null) return;
        try {
            // A missing byteLength becomes -1, and the store decides whether that is accepted.
            long expectedBytes = call.getData().optLong("byteLength", -1);
            PelbefenApiTransportStore.UploadProgress progress = activeStore.beginUpload(expectedBytes);
            resolve(call, uploadProgress(progress));
        } catch (Exception error) {
            reject(call, publicMessage(error, "No pude preparar la carga privada."), errorCode(error, "storage_error"));
        }
    }

    @PluginMethod
    public void writeUploadChunk(PluginCall call) {
        PelbefenApiTransportStore activeStore = requireStore(call);
        if (activeStore == null) return;
        // Parameters are read on the calling thread; the append itself runs later on the storage
        // thread through submitStorage.
        String uploadRef = call.getString("uploadRef", "");
        long offset = call.getData().optLong("offset", -1);
        String dataBase64 = call.getString("data", "");
        submitStorage(call, () -> {
            PelbefenApiTransportStore.UploadProgress progress = activeStore.appendUpload(uploadRef, offset, dataBase64);
            return uploadProgress(progress);
        }, "No pude guardar el chunk privado.");
    }

    @PluginMethod
    public void releaseUpload(PluginCall call) {
        PelbefenApiTransportStore activeStore = requireStore(call);
        if (activeStore == null) return;
        try {
            boolean released = activeStore.releaseUpload(call.getString("uploadRef", ""));
            JSObject response = new JSObject();
            response.put("released", released);
            resolve(call, response);
        } catch (Exception error) {
            reject(call, publicMessage(error, "No pude liberar la carga privada."), errorCode(error, "invalid_upload"));
        }
    }

    @PluginMethod
    public void readResponseChunk(PluginCall call) {
        PelbefenApiTransportStore activeStore = requireStore(call);
        if (activeStore == null) return;
        String responseRef = call.getString("responseRef", "");
        // The offset defaults to 0 and maxBytes to 524288, that is 512 KiB per chunk unless the
        // caller asks otherwise.
        long offset = call.getData().optLong("offset", 0);
        int maxBytes = integerOption(call.getData(), "maxBytes", 524288);
        // The store builds the chunk JSON; it is converted to a JSObject on the storage thread
        // before being posted back.
        submitStorage(call, () -> JSObject.fromJSONObject(activeStore.readResponseChunk(responseRef, offset, maxBytes)),
                "No pude leer la respuesta privada.");
    }

    @PluginMethod
    public void ackResponse(PluginCall call) {
        PelbefenApiTransportStore activeStore = requireStore(call);
        if (activeStore == null) return;
        try {
            // Frees a chunked response once JavaScript has read it; released reports the store's
            // answer, so a second ack of the same ref depends on the store.
            boolean released = activeStore.releaseResponse(call.getString("responseRef", ""));
            JSObject response = new JSObject();
            response.put("released", released);
            resolve(call, response);
        } catch (Exception error) {
            reject(call, publicMessage(error, "No pude liberar la respuesta privada."), errorCode(error, "invalid_response"));
        }
    }

    /**
     * Maps every failure of one request attempt to a TransportFailure code: socket timeouts to
     * network_timeout and other I/O errors to network_error, keeping policy failures as thrown.
     */
    private NetworkResponse execute(
            RequestSpec request,
            PelbefenApiTransportStore activeStore,
            PelbefenApiRequestLifetime lifetime
    ) throws TransportFailure {
        try {
            return followRedirects(request, activeStore, lifetime);
        } catch (SocketTimeoutException error) {
            throw new TransportFailure("network_timeout", "La conexion con PelbeFen demoro demasiado.");
        } catch (TransportFailure error) {
            throw error;
        } catch (IOException error) {
            // When the deadline fires, stop disconnects the socket and the blocked read throws a
            // plain IOException, so the lifetime's stop code is checked to report it as a timeout
            // instead.
            if ("network_timeout".equals(lifetime.stopCode())) {
                throw new TransportFailure("network_timeout", "La conexion con PelbeFen demoro demasiado.");
            }
            throw new TransportFailure("network_error", "No pude conectarme con PelbeFen.");
        }
    }

    /**
     * Sends the request and follows redirects by hand, so each hop is checked by the policy before
     * it is contacted, and up to five are followed.
     */
    private NetworkResponse followRedirects(
            RequestSpec request,
            PelbefenApiTransportStore activeStore,
            PelbefenApiRequestLifetime lifetime
    ) throws IOException, TransportFailure {
        URI currentUrl = request.url;
        String method = request.method;
        boolean hasBody = request.hasBody();
        // A copy, because redirects may strip Authorization or Content-Type without changing the
        // parsed RequestSpec.
        Map<String, String> headers = new LinkedHashMap<>(request.headers);
        int redirects = 0;

        // The loop also ends when the deadline or destroy stops the lifetime between hops, which
        // falls through to the timeout failure below.
        while (!lifetime.finished()) {
            try (PelbefenNetworkTrafficTag ignored =
                    PelbefenNetworkTrafficTag.open(method, currentUrl.getRawPath())) {
                HttpURLConnection connection = openConnection(currentUrl, method, headers, request);
                Runnable cancelConnection = connection::disconnect;
                // Registering disconnect lets a later stop abort a blocking connect or read; a
                // false result is treated as the lifetime having already ended.
                if (!lifetime.attach(cancelConnection)) {
                    throw new TransportFailure("network_timeout",
                            "La conexion con PelbeFen demoro demasiado.");
                }
                try {
                    if (hasBody) {
                        writeRequestBody(connection, request);
                    }
                    int status = connection.getResponseCode();
                    // Location is read even for non-redirect statuses, but only a redirect status
                    // with a non-blank Location is followed; a 3xx without one is returned as the
                    // final response.
                    String location = connection.getHeaderField("Location");
                    if (PelbefenApiTransportPolicy.isRedirectStatus(status)
                            && location != null && !location.trim().isEmpty()) {
                        // The counter counts followed redirects, so after five hops the sixth
                        // redirect response fails with redirect_limit.
                        if (redirects >= 5) {
                            throw new TransportFailure("redirect_limit", "PelbeFen devolvio demasiadas redirecciones.");
                        }
                        URI nextUrl;
                        try {
                            nextUrl = PelbefenApiTransportPolicy.requireAllowedRedirect(
                                    currentUrl, location, method);
                        } catch (IllegalArgumentException error) {
                            throw new TransportFailure("redirect_blocked", "PelbeFen intento salir de la API permitida.");
                        }
                        // Authorization is sent only to the host it was given for; after a
                        // cross-host hop it stays dropped for all later hops.
                        if (!PelbefenApiTransportPolicy.sameHost(currentUrl, nextUrl)) {
                            headers.remove("Authorization");
                        }
                        // Example: a POST that gets 302 is retried as GET with no body and no
                        // Content-Type; a PUT that gets 302 keeps its method and body, and any
                        // method except HEAD that gets 303 becomes GET.
                        if ((status == 303 && !"HEAD".equals(method))
                                || ((status == 301 || status == 302) && "POST".equals(method))) {
                            method = "GET";
                            hasBody = false;
                            headers.remove("Content-Type");
                        }
                        redirects++;
                        currentUrl = nextUrl;
                        continue;
                    }
                    return readResponse(connection, currentUrl, method, status, activeStore);
                } finally {
                    // Runs for redirects and returns alike: the cancel hook is removed before
                    // disconnect so a late stop does not target a finished connection.
                    lifetime.detach(cancelConnection);
                    connection.disconnect();
                }
            }
        }
        throw new TransportFailure("network_timeout", "La conexion con PelbeFen demoro demasiado.");
    }

    private HttpURLConnection openConnection(
            URI uri,
            String method,
            Map<String, String> headers,
            RequestSpec request
    ) throws IOException, TransportFailure {
        // Plain http URLs open a non-HTTPS connection, which is closed and rejected here as
        // url_blocked.
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        if (!(connection instanceof HttpsURLConnection)) {
            connection.disconnect();
            throw new TransportFailure("url_blocked", "La API de PelbeFen requiere HTTPS.");
        }
        // Automatic redirects are off so followRedirects can apply the policy and header stripping
        // to every hop.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(request.connectTimeoutMs);
        connection.setReadTimeout(request.readTimeoutMs);
        connection.setRequestMethod(method);
        // With gzip requested here, PelbefenApiResponseBody decodes the body according to
        // Content-Encoding.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // The caller's headers are applied after Accept-Encoding, so a permitted
            // Accept-Encoding header from parseHeaders would replace the gzip value.
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    private void writeRequestBody(
            HttpURLConnection connection,
            RequestSpec request
    ) throws IOException, TransportFailure {
        long expectedBytes = request.bodyLength();
        // A negative length would break fixed-length streaming, and the 50 MiB cap is checked
        // before any byte is sent.
        if (expectedBytes < 0 || expectedBytes > 52428800L) {
            throw new TransportFailure("request_too_large", "El cuerpo supera el limite de 50 MiB.");
        }
        connection.setDoOutput(true);
        // Fixed-length mode sends Content-Length up front and streams without buffering the whole
        // body in memory.
        connection.setFixedLengthStreamingMode(expectedBytes);
        try (InputStream input = request.openBody();
                OutputStream output = connection.getOutputStream()) {
            byte[] buffer = new byte[BUFFER_BYTES];
            long copied = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                copied += read;
                // Checked per buffer so a file that grew since its upload finished is caught
                // without sending past the declared length.
                if (copied > expectedBytes) {
                    throw new TransportFailure("invalid_upload", "La carga privada cambio durante el envio.");
                }
            }
            // Example: an upload declared as 1000 bytes whose file now holds 900 fails here; the
            // connection already promised 1000 bytes.
            if (copied != expectedBytes) {
                throw new TransportFailure("invalid_upload", "La carga privada quedo incompleta.");
            }
            output.flush();
        }
    }

    private NetworkResponse readResponse(
            HttpURLConnection connection,
            URI responseUrl,
            String method,
            int status,
            PelbefenApiTransportStore activeStore
    ) throws IOException, TransportFailure {
        // A declared length over 56 MiB is refused before any storage is allocated; a missing
        // header gives -1 and the copy enforces the limit instead.
        long declaredLength = connection.getHeaderFieldLong("Content-Length", -1);
        if (declaredLength > 58720256L) {
            throw new TransportFailure("response_too_large", "La respuesta supera el limite de 56 MiB.");
        }

        PelbefenApiTransportStore.ResponseTarget target;
        try {
            // Every response, even a small one, is first written to a private file; small ones are
            // read back and released below.
            target = activeStore.createResponseTarget();
        } catch (IOException error) {
            throw new TransportFailure("storage_error", "No pude preparar la respuesta privada.");
        }
        try {
            PelbefenApiResponseBody.Result body;
            try (InputStream rawInput = responseStream(connection, method, status);
                    FileOutputStream fileOutput = new FileOutputStream(target.file)) {
                body = PelbefenApiResponseBody.copy(
                rawInput,
                fileOutput,
                connection.getHeaderField("Content-Encoding"),
                rawInput == null ? -1 : declaredLength,
                58720256L,
                58720256L
                );
                fileOutput.flush();
            }

            Map<String, String> responseHeaders = responseHeaders(connection, body.compressed);
            // Bodies up to 256 KiB after decoding are returned inline as a UTF-8 string and their
            // file is freed now; larger ones keep the file and hand back its ref.
            if (body.logicalBytes <= 262144L) {
                byte[] bytes = activeStore.readInlineAndRelease(target);
                return NetworkResponse.inline(status, responseUrl.toString(), responseHeaders, bytes, body.sha256);
            }
            return NetworkResponse.chunked(
                    status,
                    responseUrl.toString(),
                    responseHeaders,
                    target.ref,
                    body.logicalBytes,
                    body.sha256
            );
        } catch (PelbefenApiResponseBody.ResponseTooLargeException error) {
            activeStore.discardResponse(target);
            throw new TransportFailure("response_too_large", "La respuesta supera el limite de 56 MiB.");
        } catch (IOException error) {
            activeStore.discardResponse(target);
            // Raw I/O errors are rethrown unchanged so execute can tell a timeout-driven
            // disconnect from other network errors.
            throw error;
        } catch (Exception error) {
            activeStore.discardResponse(target);
            throw new TransportFailure("storage_error", "No pude procesar la respuesta privada.");
        }
    }

    private static InputStream responseStream(
            HttpURLConnection connection,
            String method,
            int status
    ) throws IOException {
        // These cases carry no body, so null is returned and the copy writes an empty file.
        if ("HEAD".equals(method) || status == 204 || status == 205 || status == 304) {
            return null;
        }
        // Status 400 and above read the error stream, so error bodies reach JavaScript like
        // successful ones.
        return status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    private static Map<String, String> responseHeaders(HttpURLConnection connection, boolean compressed) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : RESPONSE_HEADERS) {
            // With a decoded body, the server's Content-Length need not match the bytes stored, so
            // it is left out.
            if (compressed && "Content-Length".equalsIgnoreCase(name)) {
                continue;
            }
            String value = connection.getHeaderField(name);
            if (value != null && value.length() <= MAX_HEADER_VALUE_CHARS && !containsLineBreak(value)) {
                headers.put(name.toLowerCase(Locale.ROOT), value);
            }
        }
        return headers;
    }

    private RequestSpec parseRequest(
            PluginCall call,
            PelbefenApiTransportStore activeStore
    ) throws IOException {
        JSONObject data = call.getData();
        // The policy checks the URL, method and their combination before headers or body are
        // looked at, so a disallowed target fails first.
        URI uri = PelbefenApiTransportPolicy.requireAllowedUri(data.optString("url", ""));
        String method = PelbefenApiTransportPolicy.requireMethod(data.optString("method", "GET"));
        PelbefenApiTransportPolicy.requireAllowedOperation(uri, method);
        Map<String, String> headers = parseHeaders(data.optJSONObject("headers"));
        boolean hasLegacyBody = data.has("body");
        // A JSON null body counts as no body, so it can be sent alongside bodyRef without error.
        Object legacyBody = hasLegacyBody && !data.isNull("body") ? data.opt("body") : null;
        String bodyRef = data.optString("bodyRef", "").trim();
        byte[] inlineBody = null;
        PelbefenApiTransportStore.UploadLease upload = null;

        if (legacyBody != null && !bodyRef.isEmpty()) {
            throw new IllegalArgumentException("Usa body o bodyRef, no ambos.");
        }
        if (legacyBody != null) {
            if (!(legacyBody instanceof String)) {
                throw new IllegalArgumentException("body debe ser un string UTF-8.");
            }
            // An empty string still counts as a body, so a GET with body "" is rejected below.
            inlineBody = ((String) legacyBody).getBytes(StandardCharsets.UTF_8);
            // The limit applies to UTF-8 bytes, not characters: 100000 three-byte characters are
            // 300000 bytes and fail here.
            if (inlineBody.length > 262144) {
                throw new IllegalArgumentException("Para cuerpos mayores a 256 KiB usa beginUpload.");
            }
        }

        boolean hasBody = inlineBody != null || !bodyRef.isEmpty();
        if (hasBody && ("GET".equals(method) || "HEAD".equals(method))) {
            throw new IllegalArgumentException("GET y HEAD no admiten cuerpo.");
        }
        if (hasBody && !headers.containsKey("Content-Type")) {
            // A body without an explicit Content-Type is sent as UTF-8 JSON.
            headers.put("Content-Type", "application/json; charset=utf-8");
        }
        // Missing timeouts pass 0 to the policy, which returns the value used for the connection
        // and for the request deadline.
        int connectTimeout = PelbefenApiTransportPolicy.connectTimeout(
        integerOption(data, "connectTimeoutMs", 0));
        int readTimeout = PelbefenApiTransportPolicy.readTimeout(
        integerOption(data, "readTimeoutMs", 0));
        if (!bodyRef.isEmpty()) {
            // The upload lease is taken last, after every check that can fail, so a rejected
            // request never leaves a lease held.
            upload = activeStore.acquireUpload(bodyRef);
        }
        return new RequestSpec(uri, method, headers, inlineBody, upload, connectTimeout, readTimeout);
    }

    private static Map<String, String> parseHeaders(JSONObject object) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (object == null) return headers;
        int totalChars = 0;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Names are checked against the policy's list and stored under its canonical spelling;
            // an unknown name fails the whole request.
            String canonical = PelbefenApiTransportPolicy.canonicalRequestHeader(key);
            if (canonical == null) {
                throw new IllegalArgumentException("Header HTTP no permitido: " + safeHeaderName(key));
            }
            Object rawValue = object.opt(key);
            // Null header values are skipped rather than sent as the text null.
            if (rawValue == null || rawValue == JSONObject.NULL) continue;
            if (rawValue instanceof JSONObject || rawValue instanceof JSONArray) {
                throw new IllegalArgumentException("Los headers HTTP deben ser strings.");
            }
            // Numbers and booleans are sent as their string form, so a JSON 5 becomes the header
            // value 5.
            String value = String.valueOf(rawValue);
            if (value.length() > MAX_HEADER_VALUE_CHARS || containsLineBreak(value)) {
                throw new IllegalArgumentException("Valor de header HTTP invalido.");
            }
            // Example: two headers whose names have 13 characters and values 8192 total 16410; a
            // third of the same size reaches 24615 and exceeds 24576.
            totalChars += canonical.length() + value.length();
            if (totalChars > MAX_TOTAL_HEADER_CHARS) {
                throw new IllegalArgumentException("Los headers HTTP son demasiado grandes.");
            }
            headers.put(canonical, value);
        }
        return headers;
    }

    private static boolean containsLineBreak(String value) {
        // Treats CR, LF and NUL alike, so a value cannot split into an extra header line.
        return value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0;
    }

    private static String safeHeaderName(String value) {
        // Only letters, digits and hyphens are kept, cut to 60 characters, before the name is
        // echoed in an error message.
        String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9-]", "");
        return clean.length() > 60 ? clean.substring(0, 60) : clean;
    }

    private PelbefenApiTransportStore requireStore(PluginCall call) {
        // Read once into a local because destroy may null the field concurrently.
        PelbefenApiTransportStore activeStore = store;
        if (activeStore == null) {
            // The caller must stop when the result is null, because the call has already been
            // rejected here.
            reject(call, "El almacenamiento privado no esta disponible.", "storage_unavailable");
        }
        return activeStore;
    }

    private void submitStorage(PluginCall call, StoreOperation operation, String fallback) {
        try {
            // Success and failure are posted through the async paths, since the operation runs off
            // the main thread.
            storageExecutor.execute(() -> {
                try {
                    resolveAsync(call, operation.run());
                } catch (Exception error) {
                    rejectAsync(call, publicMessage(error, fallback), errorCode(error, "storage_error"));
                }
            });
        } catch (RejectedExecutionException error) {
            // After destroy the pool refuses work, so the call is rejected at once on the calling
            // thread.
            reject(call, "El transporte nativo ya no esta disponible.", "transport_unavailable");
        }
    }

    private void resolveAsync(PluginCall call, JSObject response) {
        // Checked both before posting and inside the posted task, because destroy can happen
        // between the two.
        if (destroyed) return;
        mainHandler.post(() -> {
            if (!destroyed) call.resolve(response);
        });
    }

    private void rejectAsync(PluginCall call, String message, String code) {
        if (destroyed) return;
        mainHandler.post(() -> {
            if (!destroyed) call.reject(message, code);
        });
    }

    private static void resolve(PluginCall call, JSObject response) {
        call.resolve(response);
    }

    private static void reject(PluginCall call, String message, String code) {
        call.reject(message, code);
    }

    /**
     * Reads as long and clamps to the int range, so 3000000000 becomes 2147483647 instead of
     * wrapping to a negative number.
     */
    private static int integerOption(JSONObject object, String name, int fallback) {
        long value = object == null ? fallback : object.optLong(name, fallback);
        if (value > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (value < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) value;
    }

    private static JSObject uploadProgress(PelbefenApiTransportStore.UploadProgress progress) {
        JSObject response = new JSObject();
        response.put("uploadRef", progress.ref);
        response.put("nextOffset", progress.nextOffset);
        response.put("totalBytes", progress.totalBytes);
        response.put("complete", progress.complete);
        return response;
    }

    private static String publicMessage(Exception error, String fallback) {
        // The exception's own message is shown when it has one; a null or blank message falls back
        // to the method-specific text.
        String message = error == null ? "" : error.getMessage();
        return message == null || message.trim().isEmpty() ? fallback : message;
    }

    /**
     * Validation and state errors get fixed codes; anything else uses the method's fallback code.
     */
    private static String errorCode(Exception error, String fallback) {
        if (error instanceof IllegalArgumentException) return "invalid_request";
        if (error instanceof IllegalStateException) return "invalid_state";
        return fallback;
    }

    /**
     * Storage work that builds the JSObject reply and may throw, run on the storage thread by
     * submitStorage.
     */
    private interface StoreOperation {
        JSObject run() throws Exception;
    }

    /**
     * Failure with a code for JavaScript plus a user-facing message; execute and readResponse
     * throw it and run reports both.
     */
    private static final class TransportFailure extends Exception {
        final String code;
        TransportFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Immutable description of one validated request; at most one of inlineBody and upload is set,
     * as parseRequest guarantees.
     */
    private static final class RequestSpec {
        final URI url;
        final String method;
        final Map<String, String> headers;
        final byte[] inlineBody;
        final PelbefenApiTransportStore.UploadLease upload;
        final int connectTimeoutMs;
        final int readTimeoutMs;

        RequestSpec(
                URI url,
                String method,
                Map<String, String> headers,
                byte[] inlineBody,
                PelbefenApiTransportStore.UploadLease upload,
                int connectTimeoutMs,
                int readTimeoutMs
        ) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.inlineBody = inlineBody;
            this.upload = upload;
            this.connectTimeoutMs = connectTimeoutMs;
            this.readTimeoutMs = readTimeoutMs;
        }

        boolean hasBody() {
            return inlineBody != null || upload != null;
        }

        long bodyLength() {
            // Length of the leased upload when present, else the inline byte count, else 0.
            return upload == null ? (inlineBody == null ? 0 : inlineBody.length) : upload.byteLength;
        }

        InputStream openBody() throws IOException {
            // Each call opens a new stream, so a body is replayed from the start when a 307 or 308
            // redirect keeps it.
            return upload == null
                    ? new ByteArrayInputStream(inlineBody == null ? new byte[0] : inlineBody)
                    : new FileInputStream(upload.file);
        }
    }

    /**
     * Final result of a request in one of two shapes: inline with the decoded text in body, or
     * chunked with an empty body and a responseRef.
     */
    private static final class NetworkResponse {
        final int status;
        final String url;
        final Map<String, String> headers;
        final boolean chunked;
        final String body;
        final String responseRef;
        final long byteLength;
        final String sha256;

        private NetworkResponse(
                int status,
                String url,
                Map<String, String> headers,
                boolean chunked,
                String body,
                String responseRef,
                long byteLength,
                String sha256
        ) {
            this.status = status;
            this.url = url;
            this.headers = headers;
            this.chunked = chunked;
            this.body = body;
            this.responseRef = responseRef;
            this.byteLength = byteLength;
            this.sha256 = sha256;
        }

        static NetworkResponse inline(int status, String url, Map<String, String> headers, byte[] bytes, String sha256) {
            // Decodes the bytes as UTF-8; byteLength stays the raw byte count, which can exceed
            // the string length.
            return new NetworkResponse(status, url, headers, false,
            new String(bytes, StandardCharsets.UTF_8), "", bytes.length, sha256);
        }

        static NetworkResponse chunked(int status, String url, Map<String, String> headers, String responseRef, long byteLength, String sha256) {
            return new NetworkResponse(status, url, headers, true, "", responseRef, byteLength, sha256);
        }

        JSObject toJs() {
            JSObject response = new JSObject();
            response.put("status", status);
            // ok is true only for 2xx; redirects are never seen here unless they lacked a usable
            // Location.
            response.put("ok", status >= 200 && status < 300);
            response.put("url", url);
            JSObject headerObject = new JSObject();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                headerObject.put(header.getKey(), header.getValue());
            }
            response.put("headers", headerObject);
            response.put("chunked", chunked);
            response.put("body", body);
            // responseRef is sent only for chunked responses, and the caller must ack it to free
            // the file.
            if (chunked) response.put("responseRef", responseRef);
            response.put("byteLength", byteLength);
            response.put("sha256", sha256);
            return response;
        }
    }

    /**
     * One request's lifecycle: queued, run on a network thread, and settled once either by run or
     * by stop from the deadline or destroy.
     */
    private final class PendingRequest implements Runnable {
        final PluginCall call;
        final RequestSpec request;
        final PelbefenApiTransportStore active;
        final PelbefenApiRequestLifetime lifetime;
        volatile ScheduledFuture<?> deadline;

        PendingRequest(PluginCall call, RequestSpec request, PelbefenApiTransportStore active) {
            this.call = call;
            this.request = request;
            this.active = active;
            // The deadline covers the whole request, redirects included: 10000 ms connect plus
            // 30000 ms read gives 40 seconds from construction; the long cast keeps the sum from
            // overflowing int.
            this.lifetime = new PelbefenApiRequestLifetime(
                    System.nanoTime(),
                    TimeUnit.MILLISECONDS.toNanos(
                            (long) request.connectTimeoutMs + request.readTimeoutMs)
            );
        }

        void enqueue() {
            try {
                if (destroyed) {
                    stop("transport_unavailable");
                    return;
                }
                // The deadline is scheduled before the task is queued, so waiting for a free
                // network thread counts against the budget.
                deadline = timeoutExecutor.schedule(() -> stop("network_timeout"),
                        lifetime.remainingNanos(System.nanoTime()), TimeUnit.NANOSECONDS);
                // If the lifetime already ended, such as by a deadline that fired at once, the
                // request is not queued.
                if (lifetime.finished()) {
                    cancelDeadline();
                    return;
                }
                networkExecutor.execute(this);
            } catch (RejectedExecutionException error) {
                stop("transport_unavailable");
            }
        }

        void stop(String code) {
            // The rest runs only when lifetime.stop(code) returns true; otherwise this stop has no
            // further effect.
            if (!lifetime.stop(code)) return;
            cancelDeadline();
            // A started request releases its upload in run's finally block; one that never started
            // must release it here.
            if (!lifetime.started()) active.consumeUpload(request.upload);
            pendingRequests.remove(this);
            rejectAsync(
                    call,
                    "network_timeout".equals(code)
                            ? "La conexion con PelbeFen demoro demasiado."
                            : "El transporte nativo ya no esta disponible.",
                    code
            );
        }

        void cancelDeadline() {
            ScheduledFuture<?> currentDeadline = deadline;
            // Cancelled without interrupting, since the deadline task only calls stop.
            if (currentDeadline != null) currentDeadline.cancel(false);
        }

        @Override
        public void run() {
            try {
                // A false start goes through stop with network_timeout, which settles the call and
                // releases the upload.
                if (!lifetime.start(System.nanoTime())) {
                    stop("network_timeout");
                    return;
                }
                NetworkResponse response = execute(request, active, lifetime);
                // The response is delivered only when finish returns true; otherwise a chunked
                // result's file is freed because no caller will read it.
                if (lifetime.finish()) {
                    resolveAsync(call, response.toJs());
                } else if (response.chunked) {
                    active.releaseResponse(response.responseRef);
                }
            } catch (TransportFailure error) {
                if (lifetime.finish()) {
                    rejectAsync(call, error.getMessage(), error.code);
                }
            } catch (Exception error) {
                // Any unexpected exception is reported as a generic network error rather than its
                // own message.
                if (lifetime.finish()) {
                    rejectAsync(call, "No pude conectarme con PelbeFen.", "network_error");
                }
            } finally {
                // Runs on every exit, so the deadline, the upload lease and the pending entry are
                // cleared even after a failure.
                cancelDeadline();
                active.consumeUpload(request.upload);
                pendingRequests.remove(this);
            }
        }
    }
}
