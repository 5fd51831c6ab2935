/*
 * Runs one app-update attempt as a foreground job. It registers the attempt, fetches a JSON
 * release manifest, and skips releases whose version code is not newer than the installed one.
 * Otherwise it streams the package into a partial file, then verifies it and adopts it. Each HTTP
 * call is recorded both in activeCall and in the static CALLS map keyed by request, so onStopped
 * and cancelRequest can abort it from another thread. check runs between reads and stages, and
 * turns a stop, an interrupt or a no-longer-current attempt into InterruptedException.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class AppUpdateWorker extends Worker {
    /**
     * Static so that cancelRequest can find the in-flight call for a request id without a worker
     * instance; an entry is removed only while it still maps to the call being released.
     */
    private static final ConcurrentHashMap<String, Call> CALLS = new ConcurrentHashMap<>();
    /**
     * Built from the anonymous client with short connect and read timeouts; the 240-second
     * whole-call timeout matches the download deadline below.
     */
    private static final OkHttpClient HTTP = CourtAnonymousHttpClient.create().newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(240_000, TimeUnit.MILLISECONDS).build();
    /**
     * Volatile because onStopped may run on a different thread than doWork and reads this to
     * cancel.
     */
    private volatile Call activeCall;
    private volatile String activeRequest = "";

    public AppUpdateWorker(@NonNull Context context, @NonNull WorkerParameters parameters) { super(context, parameters); }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // If reading the state fails, an empty object is used instead so the notification can
        // still be built.
        JSONObject state; try { state = AppUpdateManager.getState(getApplicationContext()); } catch (Exception ignored) { state = new JSONObject(); }
        Notification notification = AppUpdateManager.notification(getApplicationContext(), state, true);
        // On API 29 and later the foreground info also carries the data-sync service type; id 3355
        // is used in both cases.
        return Build.VERSION.SDK_INT >= 29
                ? new ForegroundInfo(3355, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(3355, notification);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String request = getInputData().getString("update_request");
        // A request without an id is rejected before any attempt is recorded.
        if (AppUpdatePolicy.requestId(request).isEmpty()) return Result.failure();
        AppUpdatePolicy.Release release = null;
        File artifact = null;
        String attempt = "";
        try {
            attempt = AppUpdateManager.beginAttempt(context, request);
            // An empty attempt means none was started, so the work ends as succeeded with nothing
            // to report.
            if (attempt.isEmpty()) return Result.success();
            activeRequest = request;
            // Waits up to 15 seconds for foreground promotion; a timeout throws, and the catch
            // records it as network_unavailable.
            setForegroundAsync(getForegroundInfo()).get(15, TimeUnit.SECONDS);
            check(context, request, attempt);
            release = fetchRelease(context, request, attempt);
            // An equal or older version code ends the attempt as no_update, yet the work still
            // counts as succeeded.
            if (release.versionCode <= AppUpdateManager.installedCode(context)) {
                AppUpdateManager.fail(context, request, "no_update");
                return Result.success();
            }
            AppUpdateManager.release(context, request, attempt, release);
            artifact = AppUpdateManager.partialArtifact(context, request, attempt);
            Call call = call(request, release.url(), "application/vnd.android.package-archive");
            try (Response response = call.execute(); ResponseBody body = response.body()) {
                // Rejects a non-200 response, a missing body, or a declared length above the
                // release size or at least 26,214,400 bytes. An unknown length is -1 and passes,
                // so the loop below enforces the size as well.
                if (response.code() != 200 || body == null || body.contentLength() > release.bytes || body.contentLength() >= 26_214_400L) {
                    throw new IOException("download_response_invalid");
                }
                // The whole download has to finish within the call timeout.
                long deadline = SystemClock.elapsedRealtime() + 240_000L;
                long total = 0L;
                try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(artifact, false)) {
                    byte[] buffer = new byte[65_536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        check(context, request, attempt);
                        long now = SystemClock.elapsedRealtime();
                        if (now > deadline) throw new SecurityException("download_size_invalid");
                        total += read;
                        // The total is checked before writing, so bytes beyond the release size
                        // never reach the file.
                        if (total > release.bytes) throw new SecurityException("download_size_invalid");
                        output.write(buffer, 0, read);
                        AppUpdateManager.progress(context, request, attempt, total, release.bytes);
                    }
                    // Forces the written bytes to storage before the file is verified.
                    output.getFD().sync();
                }
                // A short stream also fails here, for example 1,000 bytes against a declared
                // 1,200, and is recorded as verification_failed.
                if (total != release.bytes) throw new SecurityException("download_size_invalid");
                AppUpdateManager.progress(context, request, attempt, total, release.bytes);
            } finally {
                // Unregisters this call whether the transfer completed or threw.
                releaseCall(request, call);
            }
            check(context, request, attempt);
            AppUpdateManager.verifying(context, request, attempt);
            AppUpdateManager.verifyArtifact(context, artifact, release);
            check(context, request, attempt);
            AppUpdateManager.adoptArtifact(context, request, attempt, artifact);
            AppUpdateManager.prepared(context, request, attempt);
            return Result.success();
        } catch (Exception error) {
            // Only a started attempt is reported. SecurityException and IllegalArgumentException
            // map to verification_failed; everything else maps to network_unavailable, including
            // InterruptedException from check.
            if (!attempt.isEmpty()) {
                AppUpdateManager.failAttempt(context, request, attempt,
                        (error instanceof SecurityException || error instanceof IllegalArgumentException) ? "verification_failed" : "network_unavailable");
            }
            return Result.failure();
        } finally {
            // Runs on every exit, including success after adoptArtifact.
            if (artifact != null) artifact.delete();
            // Cancels and unregisters a call still registered if an exception escaped between
            // creating and releasing it.
            Call pending = activeCall;
            if (pending != null) {
                pending.cancel();
                releaseCall(request, pending);
            }
        }
    }

    private AppUpdatePolicy.Release fetchRelease(Context context, String request, String attempt) throws Exception {
        Call call = call(request, AppUpdatePolicy.MANIFEST_URL, "application/json");
        try (Response response = call.execute(); ResponseBody body = response.body()) {
            // The manifest is capped at 16,384 bytes both by declared length and by bytes actually
            // read.
            if (response.code() != 200 || body == null || body.contentLength() > 16_384L) throw new IOException("manifest_response_invalid");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = body.byteStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(context, request, attempt);
                    // Throws once the accumulated bytes would pass 16,384, which covers bodies
                    // with an undeclared length.
                    if (output.size() + read > 16_384) throw AppUpdatePolicy.invalid();
                    output.write(buffer, 0, read);
                }
            }
            // The body is decoded as UTF-8, and the policy parses and validates it into a release.
            return AppUpdatePolicy.release(new JSONObject(output.toString("UTF-8")));
        } finally {
            releaseCall(request, call);
        }
    }

    private Call call(String request, String url, String accept) {
        // Identity encoding keeps the body's byte count equal to the length being checked, and
        // no-cache avoids a stored response.
        Call call = HTTP.newCall(new Request.Builder().url(url).header("Accept", accept).header("Accept-Encoding", "identity").header("Cache-Control", "no-cache").get().build());
        // The call is registered before execute, so a stop can cancel even one that is still
        // connecting; a newer call replaces any earlier entry for the same request.
        activeCall = call;
        CALLS.put(request, call);
        return call;
    }

    private void releaseCall(String request, Call call) {
        // The two-argument remove leaves a newer call for the same request in place; activeCall is
        // cleared only under the same condition.
        CALLS.remove(request, call);
        if (activeCall == call) activeCall = null;
    }

    private void check(Context context, String request, String attempt) throws InterruptedException {
        // Also stops once AppUpdateManager no longer reports this attempt as current for the
        // request.
        if (isStopped() || Thread.currentThread().isInterrupted() || !AppUpdateManager.current(context, request, attempt)) {
            throw new InterruptedException("update_stopped");
        }
    }

    /**
     * Cancels the in-flight call for a request id and does nothing if there is none; the blocked
     * execute or read then throws inside doWork.
     */
    static void cancelRequest(String request) { Call call = CALLS.get(request); if (call != null) call.cancel(); }

    /**
     * Cancelling unblocks a read in progress, so doWork reaches its catch promptly.
     */
    @Override public void onStopped() { Call call = activeCall; if (call != null) call.cancel(); super.onStopped(); }
}
