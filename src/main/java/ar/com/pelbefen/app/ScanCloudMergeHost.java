/*
 * Runs a JSON merge inside a hidden WebView on the main thread while the calling background thread
 * waits, and returns the JSON that the page writes back. merge encodes the input, creates a
 * temporary output file and posts WebView setup to the main looper. The WebViewClient serves only
 * the entry page, the encoded input as /input.json, and scripts from the APK assets. The page then
 * streams base64 chunks into Bridge and ends with complete or fail. Bridge, the renderer-crash
 * handler and setup errors share one latch and one failure slot, and the caller polls that latch
 * before parsing the file. The finally block then destroys the WebView and deletes the file.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class ScanCloudMergeHost {
  static final String ORIGIN = "https://pelbefen-background.invalid";
  static final String ENTRY = "/background-scan-commit.html";
  /**
   * Fixed once at class load as 1 MiB plus twice the input limit; with a 2,097,152-byte input
   * limit this is 1,048,576 + 4,194,304 = 5,242,880 bytes.
   */
  private static final long MAX_OUTPUT_BYTES = 1_048_576L + (inputByteLimit() * 2L);

  interface Guard {
    void check() throws Exception;
  }

  interface Progress {
    void stage(String stage, long inputBytes, long outputBytes);

    default void bytes(long reserved, long downloaded) {}
  }

  static final Progress NO_PROGRESS = (stage, inputBytes, outputBytes) -> {};

  private ScanCloudMergeHost() {}

  /**
   * One thirty-second of the maximum heap, clamped to between 2 MiB and 8 MiB: a 512 MiB heap
   * gives 16 MiB, cut to 8 MiB, and a 32 MiB heap gives 1 MiB, raised to 2 MiB.
   */
  static int inputByteLimit() {
    return (int) Math.max(2_097_152L, Math.min(8_388_608L, Runtime.getRuntime().maxMemory() / 32L));
  }

  private static byte[] encodeInput(JSONObject input, Progress progress) throws IOException {
    // The encoded size goes to progress before the limit check, so oversized input is still
    // reported. Running out of memory while encoding becomes an IOException.
    try { final byte[] encoded = input.toString().getBytes(StandardCharsets.UTF_8); progress.bytes(encoded.length, 0L); if (encoded.length > inputByteLimit()) throw new IOException("scan_merge_input_limit"); return encoded; }
    catch (OutOfMemoryError error) { throw new IOException("scan_merge_memory_limit"); }
  }

  static boolean allowedAsset(Uri uri) { return uri != null && allowedAssetUrl(uri.toString()); }

  static boolean allowedAssetUrl(String rawUrl) {
    try {
      final URI uri = URI.create(rawUrl);
      if (!"https".equals(uri.getScheme()) || !"pelbefen-background.invalid".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) return false;
      final String path = uri.getRawPath();
      return ENTRY.equals(path) || "/input.json".equals(path) || (path != null && path.matches("/assets/[A-Za-z0-9_-]+\\.js"));
    } catch (Exception unexpected) {
      return false;
    }
  }

  static JSONObject merge(Context context, JSONObject input, Guard guard) throws Exception { return merge(context, input, guard, NO_PROGRESS); }

  /**
   * Blocks until the page posted to the main looper finishes, so a call from the main thread could
   * never finish and is refused at once.
   */
  static JSONObject merge(Context context, JSONObject input, Guard guard, Progress progress) throws Exception {
    if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("scan_commit_main_thread");
    guard.check(); progress.stage("merge_prepare", 0L, 0L); final byte[] inputBytes = encodeInput(input, progress);
    final File output = File.createTempFile("pelbefen-scan-merge-", ".json", context.getCacheDir());
    final Handler handler = new Handler(Looper.getMainLooper());
    final AtomicReference<WebView> webViewRef = new AtomicReference<>();
    // The latch is released by whichever comes first: completion, a bridge error, a failed asset
    // load, a renderer crash or a setup error.
    final CountDownLatch ready = new CountDownLatch(1); final AtomicReference<Exception> failure = new AtomicReference<>();
    final Bridge bridge = new Bridge(output, guard, ready, failure);
    try {
      progress.stage("merge_js", inputBytes.length, 0L);
      handler.post(() -> {
        try {
          // The guard is checked again here because the post may run later. The application
          // context keeps the WebView from holding an activity.
          guard.check(); final WebView webView = new WebView(context.getApplicationContext()); webViewRef.set(webView);
          final WebSettings settings = webView.getSettings();
          // With file, content and network access off and no cache, the page can reach resources
          // only through shouldInterceptRequest below.
          settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setDomStorageEnabled(false); settings.setCacheMode(WebSettings.LOAD_NO_CACHE); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setBlockNetworkLoads(true);
          webView.addJavascriptInterface(bridge, "PelbefenCommitBridge"); webView.setWebViewClient(new WebViewClient() {
            // Records the crash and closes the bridge so later appends are rejected. The
            // compareAndSet lets either this handler or the finally cleanup destroy the view, but
            // never both. Returning true keeps the app process alive.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { failure.compareAndSet(null, new IOException("scan_merge_renderer_gone")); bridge.close(); if (webViewRef.compareAndSet(view, null)) { view.removeJavascriptInterface("PelbefenCommitBridge"); view.destroy(); } ready.countDown(); return true; }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
              // Only GET requests for allowed URLs are served: /input.json from the in-memory
              // bytes, everything else from assets under "public" plus the path. The MIME type is
              // chosen by path. Any exception, such as a missing asset, fails the whole merge.
              try { guard.check(); if ("GET".equals(request.getMethod()) && allowedAsset(request.getUrl())) { final String path = request.getUrl().getPath(); final String mime = "/input.json".equals(path) ? "application/json" : ENTRY.equals(path) ? "text/html" : "application/javascript"; return new WebResourceResponse(mime, "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), "/input.json".equals(path) ? new ByteArrayInputStream(inputBytes) : context.getAssets().open("public" + path)); } return denied(); }
              catch (Exception unexpected) { failure.compareAndSet(null, new IOException("scan_merge_asset_failed")); ready.countDown(); return denied(); }
            }
            // Both overloads return true, so the page cannot navigate away from the entry page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
          });
          webView.loadUrl(ORIGIN + ENTRY);
        } catch (Exception unexpected) { failure.set(unexpected); ready.countDown(); }
        catch (OutOfMemoryError error) { failure.set(new IOException("scan_merge_memory_limit")); ready.countDown(); }
      });
      // Waits up to 45 rounds of two seconds, checking the guard before each round.
      int attempts = 0; boolean complete = false;
      while (!complete && attempts < 45) { guard.check(); complete = ready.await(2L, TimeUnit.SECONDS); attempts += 1; }
      // The guard runs after the wait as well, so a cancellation wins over a finished result. The
      // timeout applies only when the latch never fired.
      guard.check(); if (!complete) throw new IOException("scan_merge_timeout");
      // A recorded failure is thrown before the file is read. Closing the bridge stops further
      // writes before the file length is taken.
      if (failure.get() != null) throw failure.get(); bridge.close(); progress.stage("merge_output", inputBytes.length, output.length());
      try (FileInputStream inputFile = new FileInputStream(output); ByteArrayOutputStream copied = new ByteArrayOutputStream()) {
        final byte[] buffer = new byte[65_536]; int read;
        // The file holds at most MAX_OUTPUT_BYTES, because append enforces that cap. The guard is
        // checked after each 64 KiB read.
        while ((read = inputFile.read(buffer)) >= 0) { guard.check(); copied.write(buffer, 0, read); }
        return new JSONObject(copied.toString(StandardCharsets.UTF_8.name()));
      }
    } catch (OutOfMemoryError error) { throw new IOException("scan_merge_memory_limit"); }
    finally {
      // Runs on success and on failure, so progress always gets the final count of bytes written.
      progress.bytes(inputBytes.length, bridge.bytes());
      // WebView work must run on the main thread, so teardown is posted there. getAndSet(null)
      // keeps this from destroying a view the crash handler already destroyed.
      bridge.close(); handler.post(() -> { final WebView webView = webViewRef.getAndSet(null); if (webView != null) { webView.stopLoading(); webView.removeJavascriptInterface("PelbefenCommitBridge"); webView.destroy(); } });
      output.delete();
    }
  }

  private static WebResourceResponse denied() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }

  static final class Bridge {
    private final FileOutputStream output; private final Guard guard; private final CountDownLatch ready; private final AtomicReference<Exception> failure; private long bytes; private boolean closed;
    Bridge(File output, Guard guard, CountDownLatch ready, AtomicReference<Exception> failure) throws IOException { this.output = new FileOutputStream(output); this.guard = guard; this.ready = ready; this.failure = failure; }
    /**
     * Rejects a base64 string over 180,000 characters or a decoded chunk over 131,072 bytes; the
     * largest chunk encodes to 174,764 characters, so it fits. The total grows before the cap
     * check, so a chunk that crosses the cap is never written. Any error records the first
     * failure, closes the file and releases the waiting thread.
     */
    @JavascriptInterface public synchronized void append(String base64) { try { guard.check(); if (closed || base64 == null || base64.length() > 180_000) throw new IOException("scan_merge_chunk_invalid"); final byte[] data = Base64.decode(base64, Base64.NO_WRAP); if (data.length > 131_072) throw new IOException("scan_merge_chunk_invalid"); bytes += data.length; if (bytes > MAX_OUTPUT_BYTES) throw new IOException("scan_merge_output_limit"); output.write(data); } catch (Exception unexpected) { failure.compareAndSet(null, unexpected); close(); ready.countDown(); } }
    /**
     * Needs at least one appended byte and an open file, then syncs the file to disk. The latch is
     * released whether or not this succeeds.
     */
    @JavascriptInterface public synchronized void complete() { try { guard.check(); if (closed || bytes == 0L) throw new IOException("scan_merge_incomplete"); output.getFD().sync(); } catch (Exception unexpected) { failure.compareAndSet(null, unexpected); } close(); ready.countDown(); }
    /**
     * The page's message is kept only if, after ScanCloudCommitErrors.safe, it starts with
     * scan_merge_; any other message becomes a generic rejection.
     */
    @JavascriptInterface public synchronized void fail(String message) { final String safe = ScanCloudCommitErrors.safe(message); failure.compareAndSet(null, new IOException(safe.startsWith("scan_merge_") ? safe : "scan_merge_rejected")); close(); ready.countDown(); }
    /**
     * Can be called many times. Only the first call closes the stream, and close errors are
     * ignored.
     */
    synchronized void close() { if (!closed) { closed = true; try { output.close(); } catch (Exception ignored) {} } }
    synchronized long bytes() { return bytes; }
  }
}
