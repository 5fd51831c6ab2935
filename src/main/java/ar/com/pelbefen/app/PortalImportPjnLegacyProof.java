/*
 * Checks legacy PJN case links in a hidden WebView to prove which imported rows point at a case
 * whose number matches a verified reference. The constructor plans the work: every row's signature
 * is recorded, and permanent URLs whose bases match a verified reference are queued. start builds
 * a restricted WebView, and next loads the queued URLs one at a time. poll runs the page script
 * once the page is ready and turns a matching case number into proofs. finish reports once, after
 * close, when the queue, read limit, time limit or current check ends the run.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PortalImportPjnLegacyProof {
  /**
   * Caps on the run: at most 40 URLs are loaded, and the whole run stops 45 seconds after start.
   */
  static final int MAX_READS = 40;
  static final long MAX_DURATION_MS = 45_000;

  private final Context context;
  private final BooleanSupplier current;
  private final BooleanSupplier requestCurrent;
  private final Consumer<JSONObject> callback;
  private final Consumer<Integer> progress;
  private final String script;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final JSONObject records = new JSONObject();
  private final JSONArray proofs = new JSONArray();
  /**
   * Maps each permanent URL to the rows that claim it, in insertion order. next always takes the
   * first key, so URLs are read in planned order, and a URL is removed once its read ends.
   */
  private final LinkedHashMap<String, ArrayList<JSONObject>> queue =
      new LinkedHashMap<>();
  private final PortalImportDocument document = new PortalImportDocument();
  /**
   * A single Runnable instance, so removeCallbacks(pulse) can cancel pending polls before new ones
   * are posted.
   */
  private final Runnable pulse = this::poll;
  private volatile WebView web;
  private volatile boolean closed;
  /**
   * True while a page script evaluation is outstanding, so poll does not start a second one. It is
   * reset whenever a new load begins.
   */
  private boolean evaluating;
  private long started;
  private long rowStarted;
  private int checked;
  /**
   * Token from document.started() for the current load. It is captured before asynchronous work so
   * that results from an earlier load can be told apart.
   */
  private long generation;
  /**
   * URL currently being read, or empty before the first. It is volatile because
   * shouldInterceptRequest reads it through allowed off the main thread.
   */
  private volatile String target = "";

  PortalImportPjnLegacyProof(Context context, BooleanSupplier current,
      BooleanSupplier requestCurrent, JSONArray rows, JSONArray references,
      String script, Consumer<Integer> progress, Consumer<JSONObject> callback) {
    this.context = context;
    this.current = current;
    this.requestCurrent = requestCurrent;
    this.callback = callback;
    this.progress = progress;
    this.script = script;
    this.plan(rows, references);
  }

  /**
   * Key that ignores incident: {"prefix":"CIV","number":"123","year":"2020"} becomes
   * ["CIV","123","2020"], so references that differ only in incident share one key.
   */
  static String base(JSONObject value) {
    return new JSONArray()
        .put(value.optString("prefix"))
        .put(value.optString("number"))
        .put(value.optString("year"))
        .toString();
  }

  /**
   * Stricter than PortalImportPjnReference.permanent: it also rejects any explicit port (even
   * 443), any percent escape in the path, and any query other than identificacion, idCamara and
   * eid, each exactly once. For example, adding &x=4 or repeating eid yields "". A missing query
   * throws and also yields "".
   */
  static String permanent(String value) {
    try {
      URI uri = new URI(value);
      if (!PortalImportPjnReference.permanent(uri) ||
          uri.getPort() != -1 || uri.getRawPath().contains("%")) return "";
      String[] parts = uri.getRawQuery().split("&", -1);
      if (parts.length != 3) return "";
      Set<String> names = new HashSet<>();
      for (String part : parts) {
        String name = URLDecoder.decode(part.split("=", 2)[0], "UTF-8");
        if (!Arrays.asList("identificacion", "idCamara", "eid").contains(name) ||
            !names.add(name)) return "";
      }
      return value;
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Accepts only HTTPS targets on scw.pjn.gov.ar with the default port and no credentials or
   * fragment. The path must hold no logout-like word, and the query no actionMethod or
   * actionOutcome parameter.
   */
  static boolean readOnlyRequest(String value) {
    try {
      URI uri = new URI(value);
      if (!"https".equals(uri.getScheme()) ||
          !"scw.pjn.gov.ar".equals(uri.getHost()) ||
          uri.getUserInfo() != null || uri.getPort() != -1 ||
          uri.getFragment() != null || uri.getPath() == null ||
          uri.getPath().toLowerCase(java.util.Locale.ROOT)
              .matches(".*(?:logout|logoff|desconectar).*")) return false;
      if (uri.getRawQuery() != null) {
        for (String part : uri.getRawQuery().split("&")) {
          String name = URLDecoder.decode(part.split("=", 2)[0], "UTF-8");
          if ("actionMethod".equalsIgnoreCase(name) ||
              "actionOutcome".equalsIgnoreCase(name)) return false;
        }
      }
      return true;
    } catch (Exception ignored) { return false; }
  }

  private void plan(JSONArray rows, JSONArray references) {
    Set<String> known = new LinkedHashSet<>();
    for (int index = 0; references != null && index < references.length(); index++) {
      JSONObject reference = references.optJSONObject(index);
      JSONObject parsed = PortalImportPjnReference.from(reference);
      if (PortalImportPjnReference.verified(reference) && parsed != null)
        known.add(base(parsed));
    }
    // At most 5000 rows are read. Every row with a usable caseId and signature is recorded even if
    // it is not queued; the first row for a caseId wins, and later duplicates are skipped
    // entirely.
    for (int index = 0; rows != null && index < Math.min(rows.length(), 5000); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (row == null) continue;
      String caseId = row.optString("caseId");
      String signature = row.optString("signature");
      if (caseId.isEmpty() || caseId.length() > 1000 || signature.isEmpty() ||
          signature.length() > 20000 || records.has(caseId)) continue;
      try { records.put(caseId, signature); } catch (Exception ignored) { continue; }
      JSONArray urls = row.optJSONArray("urls");
      JSONArray bases = row.optJSONArray("bases");
      // A row is queued only if it has no conflict flag, exactly one URL that passes permanent,
      // and a verified match among its first 100 bases. Rows sharing a URL are grouped under it.
      if (row.optBoolean("conflict") || urls == null || urls.length() != 1 ||
          bases == null) continue;
      String url = permanent(urls.optString(0));
      boolean matches = false;
      for (int base = 0; base < Math.min(bases.length(), 100); base++)
        if (known.contains(bases.optString(base))) matches = true;
      if (!url.isEmpty() && matches)
        queue.computeIfAbsent(url, ignored -> new ArrayList<>()).add(row);
    }
  }

  void start() {
    started = SystemClock.elapsedRealtime();
    // With nothing queued, or the request no longer current, finish reports at once without
    // creating a WebView.
    if (!current.getAsBoolean() || queue.isEmpty()) { finish(); return; }
    web = new WebView(context);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view,
          WebResourceRequest request) {
        // Blocked loads get an empty text response instead of a network fetch; null lets the
        // request proceed. Main-frame loads must also be the current target or an
        // expediente.seam?cid= page.
        if (closed || view != web || !requestCurrent.getAsBoolean() ||
            !"GET".equals(request.getMethod()) ||
            !readOnlyRequest(request.getUrl().toString()))
          return new WebResourceResponse("text/plain", "UTF-8",
              new ByteArrayInputStream(new byte[0]));
        if (request.isForMainFrame() &&
            !allowed(request.getUrl().toString()))
          return new WebResourceResponse("text/plain", "UTF-8",
              new ByteArrayInputStream(new byte[0]));
        return null;
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view,
          WebResourceRequest request) {
        // Subframe and non-GET navigations are cancelled outright. Main-frame GETs go through
        // navigate, whose return value decides whether the load is cancelled.
        return !request.isForMainFrame() || !"GET".equals(request.getMethod()) ||
            navigate(request.getUrl().toString());
      }
      @SuppressWarnings("deprecation") @Override
      public boolean shouldOverrideUrlLoading(WebView view, String value) {
        return navigate(value);
      }
      @Override public void onPageStarted(WebView view, String value, Bitmap icon) {
        // A page start resets the generation and the evaluating flag, and each started page is
        // also checked by navigate.
        if (closed || view != web || !PortalImportDocument
            .currentCallback(true, value, view.getUrl())) return;
        generation = document.started();
        evaluating = false;
        navigate(value);
      }
      @Override public void onPageFinished(WebView view, String value) {
        if (closed || view != web || !document.finished(value, view.getUrl()))
          return;
        poll();
      }
    });
    next();
  }

  private boolean allowed(String value) {
    if (value.equals(target)) return true;
    try {
      URI uri = new URI(value);
      return "https".equals(uri.getScheme()) &&
          "scw.pjn.gov.ar".equals(uri.getHost()) &&
          uri.getPort() == -1 && uri.getUserInfo() == null &&
          uri.getFragment() == null &&
          "/scw/expediente.seam".equals(uri.getRawPath()) &&
          uri.getRawQuery() != null &&
          uri.getRawQuery().matches("cid=[0-9]{1,18}");
    } catch (Exception ignored) { return false; }
  }

  /**
   * Returns true to cancel a load. A secure detail-return URL from PortalImportPolicy replaces the
   * load under a fresh generation, and an allowed URL proceeds. Anything else is cancelled, and
   * the current target is abandoned for the next one if the same target and generation still hold
   * when the posted task runs.
   */
  private boolean navigate(String value) {
    if (closed || !current.getAsBoolean()) { finish(); return true; }
    String returnUrl = PortalImportPolicy.securePjnDetailReturn(value);
    if (!returnUrl.isEmpty()) {
      generation = document.started();
      evaluating = false;
      web.stopLoading();
      web.loadUrl(returnUrl);
      return true;
    }
    if (allowed(value)) return false;
    String expected = target;
    long generation = this.generation;
    main.post(() -> {
      if (!closed && generation == this.generation && expected.equals(target))
        next();
    });
    return true;
  }

  private void next() {
    if (closed) return;
    main.removeCallbacks(pulse);
    // Drops the URL just read, whether it produced proofs, timed out or was refused.
    if (!target.isEmpty()) queue.remove(target);
    if (!current.getAsBoolean() || queue.isEmpty() || checked >= MAX_READS ||
        SystemClock.elapsedRealtime() - started >= MAX_DURATION_MS) {
      finish();
      return;
    }
    target = queue.keySet().iterator().next();
    checked++;
    progress.accept(checked);
    rowStarted = SystemClock.elapsedRealtime();
    generation = document.started();
    evaluating = false;
    web.stopLoading();
    web.loadUrl(target);
    // Polling every 250 ms drives the read; onPageFinished can also call poll sooner.
    main.postDelayed(pulse, 250);
  }

  private void poll() {
    main.removeCallbacks(pulse);
    if (closed) return;
    if (!current.getAsBoolean() ||
        SystemClock.elapsedRealtime() - started >= MAX_DURATION_MS) {
      finish();
      return;
    }
    // Each URL gets 5 seconds from its load; after that it is abandoned and the next one is
    // loaded.
    if (SystemClock.elapsedRealtime() - rowStarted >= 5_000) {
      next();
      return;
    }
    if (!evaluating && web != null && document.ready(web.getUrl()) &&
        allowed(web.getUrl())) {
      evaluating = true;
      String url = web.getUrl();
      long generation = this.generation;
      // evaluateJavascript returns the value JSON-encoded, and JSON.stringify makes that value a
      // string. The callback therefore first decodes the quoted string with JSONTokener, then
      // parses its contents as an object.
      web.evaluateJavascript(script + ";JSON.stringify(" +
          "PelbeFenPortalImport.pjnDetail())", raw -> {
        // The generation and URL captured before evaluation go to document.accepts along with the
        // current URL, so a result from a page that has since changed is dropped.
        if (closed || !current.getAsBoolean() ||
            !document.accepts(generation, url, web.getUrl()))
          return;
        evaluating = false;
        try {
          JSONObject value = new JSONObject(
              new JSONTokener(raw).nextValue().toString());
          JSONObject number = PortalImportPjnReference
              .parse(value.optString("number"));
          // A login page ends the whole run, not just this URL.
          if (value.optBoolean("loginRequired")) {
            finish();
            return;
          }
          if (number != null) {
            // Only rows under the current target whose bases include the page's prefix, number and
            // year get a proof; incident is ignored. For example, a page showing CIV 123/2020/1
            // proves rows with base ["CIV","123","2020"].
            for (JSONObject row : queue.get(target)) {
              JSONArray bases = row.optJSONArray("bases");
              boolean matches = false;
              for (int index = 0; bases != null && index < bases.length(); index++)
                if (base(number).equals(bases.optString(index))) matches = true;
              if (matches)
                proofs.put(new JSONObject()
                    .put("caseId", row.optString("caseId"))
                    .put("signature", row.optString("signature"))
                    .put("url", target).put("reference", number));
            }
            next();
            return;
          }
        } catch (Exception ignored) {}
        main.postDelayed(pulse, 250);
      });
    }
    main.postDelayed(pulse, 250);
  }

  private void finish() {
    if (closed) return;
    // Proofs are kept only if the request is still current; records and the checked count are
    // always returned.
    boolean success = current.getAsBoolean();
    JSONObject result = new JSONObject();
    try {
      result.put("version", 1).put("records", records)
          .put("proofs", success ? proofs : new JSONArray())
          .put("checked", checked);
    } catch (Exception ignored) {}
    // close runs before the callback, so the WebView is already destroyed and closed is set when
    // the callback runs.
    close();
    callback.accept(result);
  }

  /**
   * Does nothing once closed. Otherwise it cancels every pending post and swaps in a plain client
   * so later WebView events no longer reach this object, then stops and destroys the WebView.
   */
  void close() {
    if (closed) return;
    closed = true;
    main.removeCallbacksAndMessages(null);
    WebView current = web;
    web = null;
    if (current != null) {
      current.setWebViewClient(new WebViewClient());
      current.stopLoading();
      current.destroy();
    }
  }
}
