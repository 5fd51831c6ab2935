/*
 * Scans one court case's actuations over an authenticated JSON API on a background thread, either
 * as a full paged read that turns each raw actuation into a normalized movement, or as a light
 * session probe that checks identity, the case header and a one-row page. scan starts a daemon
 * worker that calls execute, which resolves the internal case id from the source URL and CUIJ,
 * then walks pages through scanPages; every HTTP call goes through requestJson and
 * requestJsonOnce. A shared ScanHandle holds cancellation, the live connection and identity proof
 * so cancel can tear them down, and it records the probe stage and last page status used to
 * classify failures. Results come back through the caller's Handler, and a scan canceled by
 * completion time reports a null result with a stop message.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper: the private constructor below blocks instances, and all state for one run
 * lives in a ScanHandle.
 */
final class EjeApiScanner {
  /**
   * Base for every API URL built here; requestJsonOnce still rejects any URL that
   * PortalPolicy.isEjeApiUri does not accept.
   */
  private static final String API_ROOT = "https://eje.juscaba.gob.ar/iol-api/api/";
  /**
   * scanPages throws as soon as any page reports more than this, so one scan reads at most 80
   * pages of PAGE_SIZE rows, 8000 actuations.
   */
  private static final int MAX_PAGES = 80;
  private static final int PAGE_SIZE = 100;
  /**
   * Default body cap of 8,388,608 bytes; probe requests pass a 64 KiB cap instead.
   */
  private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;

  private EjeApiScanner() {}

  /**
   * Overload without a cloud route, so every request opens a direct HttpURLConnection.
   */
  static ScanHandle scan(Context context, String expectedSessionOwner,
      long expectedSessionEpoch, JSONObject options, JSONObject metadata,
      String cookies, String userAgent, Handler handler, Callback callback) {
    return scan(
        context, expectedSessionOwner, expectedSessionEpoch,
        options, metadata, cookies, userAgent, handler, null, callback);
  }

  static ScanHandle scan(Context context, String expectedSessionOwner,
      long expectedSessionEpoch, JSONObject options, JSONObject metadata,
      String cookies, String userAgent, Handler handler,
      ScanCloudTransferSession.Route cloudRoute, Callback callback) {
    // The handle exists before the thread so the caller can cancel at once; bindWorker interrupts
    // the thread if it is already canceled.
    final ScanHandle handle = new ScanHandle(
        context, expectedSessionOwner, expectedSessionEpoch, cloudRoute);
    // Copied through a JSON text round trip so later caller changes to options or metadata do not
    // reach the worker; a null input becomes an empty object.
    final JSONObject jobContext = cloneObject(options);
    final JSONObject jobMetadata = cloneObject(metadata);
    // The referer comes from the options' url key, cleaned by safeHeader.
    final BrowserContext browser =
        new BrowserContext(cookies, userAgent, jobContext.optString("url", ""));
    final Thread thread = new Thread(() -> {
      JSONObject result = null;
      boolean authRequired = false;
      // This default survives only when execute ends with ScanCanceled: result stays null and the
      // callback gets the stop message.
      String message = "Escaneo detenido.";
      try {
        result = execute(jobContext, jobMetadata, browser, handle);
        // On success the message is cleared, so the callback receives the result with a null
        // message.
        message = null;
      } catch (ScanCanceled stop) {
        // Stale completions are discarded below.
      } catch (AuthRequired error) {
        authRequired = true;
        message = error.getMessage();
      } catch (Exception error) {
        message = error.getMessage() == null
            ? "No pude leer las actuaciones completas de EJE."
            : error.getMessage();
        // In a coordinated preflight, a probe that failed after reaching a stage returns a
        // structured failure result as well as the message, so the caller can see where it
        // stopped.
        if (jobContext.optBoolean("coordinatedEjePreflight")
            && !handle.probeStage.isEmpty()) {
          try {
            result = new JSONObject()
                .put("ok", false).put("source", "eje")
                .put("ejeProbeStage", handle.probeStage)
                .put("ejeProbeTransportRetry",
                    !("eje_identity".equals(handle.probeStage)
                        || handle.receivedHttpError
                        || (!(error instanceof SocketException)
                            && !(error instanceof SocketTimeoutException)
                            && !(error instanceof UnknownHostException)
                            && !(error instanceof EOFException))));
            if ("eje_case_page".equals(handle.probeStage)) {
              result.put(
                  "ejePageIssue",
                  pageIssue(handle.lastPageHttpStatus, error));
              // lastPageHttpStatus is reset to 0 before each page attempt and stays 0 if no status
              // arrived, so only a real HTTP code is reported.
              if (handle.lastPageHttpStatus >= 100
                  && handle.lastPageHttpStatus <= 599) {
                result.put("httpStatus", handle.lastPageHttpStatus);
              }
            }
          } catch (JSONException ignored) {
          }
        }
      }
      final JSONObject finalResult = result;
      final String finalMessage = message;
      final boolean finalAuthRequired = authRequired;
      // Completion runs on the handler's thread and cancellation is checked again there, so a run
      // canceled, or whose session binding changed, after execute finished still reports a stop
      // with no result.
      handler.post(() -> {
        if (handle.isCanceled()) {
          callback.onComplete(null, "Escaneo detenido.", false);
        } else {
          callback.onComplete(finalResult, finalMessage, finalAuthRequired);
        }
      });
    }, "pelbefen-eje-api-scan");
    // Daemon so a stuck request does not keep the process alive.
    thread.setDaemon(true);
    handle.bindWorker(thread);
    thread.start();
    return handle;
  }

  /**
   * Full scan path: checks the stored header, resolves and cross-checks the internal case id,
   * reads pages until a cutoff or the last page, then builds the result on top of the caller's
   * metadata.
   */
  private static JSONObject execute(JSONObject context, JSONObject metadata,
      BrowserContext browser, ScanHandle handle) throws Exception {
    throwIfCanceled(handle);
    // Read for the handle's expected owner and epoch; an empty header fails as auth-required
    // before any network call.
    final String authorization = EjeAuthStore.authorizationHeader(
        handle.context, handle.expectedOwner, handle.expectedEpoch);
    if (authorization.isEmpty()) {
      throw new AuthRequired(
          "EJE requiere iniciar sesion para leer sus actuaciones.");
    }
    // first() returns the first non-blank value, with whitespace runs collapsed and trimmed.
    final String source = first(
        context.optString("expectedUrl"), metadata.optString("url"),
        metadata.optString("pageUrl"));
    final Uri sourceUri = Uri.parse(source);
    String expId = query(sourceUri, "expId");
    if (expId.isEmpty()) expId = query(sourceUri, "expid");
    // Candidates in priority order; normalizeCuij keeps the text uppercased when no CUIJ pattern
    // is found, so cuij may hold plain text and cuijConfirmed records whether it is a full CUIJ.
    String cuij = normalizeCuij(first(
        context.optString("expectedCaseNumber"), metadata.optString("caseNumber"),
        query(sourceUri, "cuij"), cuijFromListQuery(query(sourceUri, "listaCuij"))));
    boolean cuijConfirmed = isCuij(cuij);
    // Unlike first() above, which stops at the first non-blank value even if it is no CUIJ, the
    // probe skips invalid candidates: with expectedCaseNumber "123" and a URL cuij of
    // J-01-00012345-6/2023-0, the full scan keeps "123" unconfirmed while the probe uses the URL
    // value.
    if (context.optBoolean("sessionProbeOnly", false)) {
      // Take the first candidate that normalizes to a valid CUIJ.
      for (String candidate : new String[]{
          context.optString("expectedCaseNumber"), metadata.optString("caseNumber"),
          query(sourceUri, "cuij"), cuijFromListQuery(query(sourceUri, "listaCuij"))}) {
        final String probeCuij = normalizeCuij(candidate);
        if (isCuij(probeCuij)) {
          cuij = probeCuij;
          cuijConfirmed = true;
          break;
        }
      }
      // An empty CUIJ is passed when none was valid, so the probe must then get a numeric expId
      // from the URL.
      return probeSession(
          context, source, expId, cuijConfirmed ? cuij : "",
          authorization, browser, handle);
    }
    // The list lookup runs only for a confirmed CUIJ; otherwise the URL expId must stand alone.
    final String cuijExpId = cuijConfirmed
        ? resolveExpId(cuij, authorization, browser, handle)
        : "";
    // Throws when the ids disagree or none can be found, so every page request below uses an
    // all-digit id.
    final String caseExpId = verifiedExpId(expId, cuijExpId, cuijConfirmed);

    // Builds the actuation filter for one zero-based page with all four document kinds enabled and
    // no notification date bounds; the handle is passed as the Cancellation checked before each
    // page.
    PageScan scan = scanPages(context, caseExpId, page -> {
      final JSONObject filter = new JSONObject();
      filter.put("cedulas", true);
      filter.put("escritos", true);
      filter.put("despachos", true);
      filter.put("notas", true);
      // caseExpId is all digits here; a value beyond long range would throw NumberFormatException.
      filter.put("expId", Long.parseLong(caseExpId));
      filter.put("accesoMinisterios", false);
      filter.put("fechaNotificacionDesde", JSONObject.NULL);
      filter.put("fechaNotificacionHasta", JSONObject.NULL);
      // The filter JSON is form-encoded into the query string.
      final String url = API_ROOT + "expedientes/actuaciones?filtro="
          + encode(filter.toString()) + "&page=" + page + "&size=" + PAGE_SIZE;
      return requestJson(
          url, "GET", null, "", authorization, browser, handle);
    }, handle);
    final JSONArray movements = scan.movements;
    final boolean complete = scan.stoppedAtKnown;

    // Starts from the caller's metadata so unknown keys pass through; the keys set below overwrite
    // any caller values.
    final JSONObject result = cloneObject(metadata);
    result.put("ok", true);
    result.put("isCase", true);
    result.put("caseDetected", true);
    result.put("source", "eje");
    result.put("url", source);
    result.put("pageUrl", source);
    // The case number is filled only when the caller gave none, and may be unconfirmed text.
    if (result.optString("caseNumber").isEmpty() && !cuij.isEmpty()) {
      result.put("caseNumber", cuij);
    }
    result.put("movements", movements);
    result.put("pagesVisited", scan.pagesVisited);
    result.put("stoppedAtKnown", complete);
    result.put("method", "eje-api");
    result.put("reason", movements.length() == 0
        ? "No se encontraron actuaciones EJE." : "");
    // An existing nested metadata object in the copy is updated in place; otherwise a new one is
    // created, and expId is always set.
    final JSONObject responseMetadata = result.optJSONObject("metadata");
    final JSONObject nextMetadata =
        responseMetadata == null ? new JSONObject() : responseMetadata;
    nextMetadata.put("expId", caseExpId);
    if (!cuij.isEmpty()) nextMetadata.put("cuij", cuij);
    result.put("metadata", nextMetadata);
    return result;
  }

  /**
   * Runs four steps in order, recording probeStage before each so a failure reports where it
   * stopped: identity proof, case id lookup, header, then a one-row page; the stored header is
   * rechecked after each response so the proof belongs to one session.
   */
  private static JSONObject probeSession(JSONObject context, String source,
      String rawExpId, String cuij, String authorization,
      BrowserContext browser, ScanHandle handle) throws Exception {
    handle.probeStage = "eje_identity";
    verifyProbeAuthorization(authorization, handle);
    handle.probeStage = "eje_case_lookup";
    // A numeric URL expId is used as given and skips the CUIJ lookup; the header check then
    // compares it with the expected CUIJ.
    String expId = digits(rawExpId) ? rawExpId : "";
    if (expId.isEmpty()) {
      final String cuijExpId = cuij.isEmpty()
          ? ""
          : resolveExpId(cuij, authorization, browser, handle);
      // With requested empty this yields the CUIJ-resolved id, or throws when there is no CUIJ or
      // the lookup gave no numeric id.
      expId = verifiedExpId(expId, cuijExpId, !cuij.isEmpty());
    }
    handle.probeStage = "eje_case_header";
    // The header is capped at 64 KiB.
    final JSONObject header = requestJson(
        API_ROOT + "expedientes/encabezado?expId=" + encode(expId),
        "GET", null, "", authorization, browser, handle, 64 * 1024);
    validateSessionProbeHeader(header, expId, cuij);
    requireProbeAuthorization(authorization, handle);
    // Same filter as the full scan, but page 0 with size 1 asks only enough to prove the list
    // endpoint answers for this case.
    final JSONObject filter = new JSONObject()
        .put("cedulas", true)
        .put("escritos", true)
        .put("despachos", true)
        .put("notas", true)
        .put("expId", Long.parseLong(expId))
        .put("accesoMinisterios", false)
        .put("fechaNotificacionDesde", JSONObject.NULL)
        .put("fechaNotificacionHasta", JSONObject.NULL);
    final String url = API_ROOT + "expedientes/actuaciones?filtro="
        + encode(filter.toString()) + "&page=0&size=1";
    handle.probeStage = "eje_case_page";
    final JSONObject page = requestJson(
        url, "GET", null, "", authorization, browser, handle, 64 * 1024);
    validateSessionProbePage(page, expId);
    requireProbeAuthorization(authorization, handle);
    // No movements are read; caseNumber falls back to the raw expectedCaseNumber when no valid
    // CUIJ was found.
    return new JSONObject()
        .put("ok", true)
        .put("isCase", true)
        .put("caseDetected", true)
        .put("source", "eje")
        .put("url", source)
        .put("pageUrl", source)
        .put("caseNumber", cuij.isEmpty()
            ? context.optString("expectedCaseNumber")
            : cuij)
        .put("sessionProbeOnly", true)
        .put("apiSessionProof", true)
        .put("method", "eje-api-session-probe")
        .put("pagesVisited", 1)
        .put("movements", new JSONArray())
        .put("metadata", new JSONObject().put("expId", expId).put("cuij", cuij));
  }

  /**
   * Requires a non-empty caratula; each present expId or id key must match the expected id; an
   * expected CUIJ must equal the normalized identificador, else cuij; with no expected CUIJ at
   * least one id key must have matched; and identificador and cuij, when both set, must normalize
   * equal. Expected "00123" against header id 123 passes because sameExpId drops leading zeros.
   */
  static void validateSessionProbeHeader(JSONObject header, String expectedExpId,
      String expectedCuij) {
    if (header == null || jsonText(header, "caratula").isEmpty()) {
      throw new IllegalStateException("EJE no confirmo el encabezado del expediente.");
    }
    boolean confirmedIdentity = false;
    for (String key : new String[]{"expId", "id"}) {
      if (!header.has(key) || header.isNull(key)) continue;
      if (!sameExpId(expectedExpId, jsonText(header, key))) {
        throw new IllegalStateException("EJE devolvio otro expediente en la comprobacion.");
      }
      confirmedIdentity = true;
    }
    // first() prefers identificador and falls back to cuij only when identificador is blank.
    final String responseCuij = normalizeCuij(first(
        jsonText(header, "identificador"), jsonText(header, "cuij")));
    if ((!expectedCuij.isEmpty() && !expectedCuij.equals(responseCuij))
        || (expectedCuij.isEmpty() && !confirmedIdentity)) {
      throw new IllegalStateException("EJE no confirmo la identidad del expediente.");
    }
    if (header.has("identificador") && header.has("cuij")
        && !jsonText(header, "identificador").isEmpty()
        && !jsonText(header, "cuij").isEmpty()
        && !normalizeCuij(jsonText(header, "identificador"))
            .equals(normalizeCuij(jsonText(header, "cuij")))) {
      throw new IllegalStateException("EJE informo identidades distintas para el expediente.");
    }
  }

  /**
   * Checks the size-1 probe page: a content array of at most one row, an integer totalPages from 0
   * to Integer.MAX_VALUE, no rows when totalPages is 0, number equal to 0 when present, and each
   * row convertible with matching ids. Its issue codes flow into pageIssue through PageRejection.
   */
  static void validateSessionProbePage(JSONObject page, String expId) throws Exception {
    final JSONArray content = page == null ? null : page.optJSONArray("content");
    final Object totalPagesValue = page == null ? null : page.opt("totalPages");
    if (content == null || content.length() > 1 || !(totalPagesValue instanceof Number)) {
      throw new PageRejection("page_schema",
          "EJE no devolvio una pagina de actuaciones reconocible.");
    }
    // Examples: 3.0 passes, 2.5 fails the rint test, NaN fails isFinite, and 0 with one row fails
    // the last test.
    final double totalPagesDouble = ((Number) totalPagesValue).doubleValue();
    if (!Double.isFinite(totalPagesDouble) || totalPagesDouble < 0
        || totalPagesDouble > Integer.MAX_VALUE
        || totalPagesDouble != Math.rint(totalPagesDouble)
        || (totalPagesDouble == 0 && content.length() > 0)) {
      throw new PageRejection("page_schema",
          "EJE devolvio una paginacion de actuaciones invalida.");
    }
    if (page.has("number") && (!(page.opt("number") instanceof Number)
        || ((Number) page.opt("number")).doubleValue() != 0)) {
      throw new PageRejection("page_schema", "EJE devolvio otra pagina de actuaciones.");
    }
    for (int index = 0; index < content.length(); index++) {
      final JSONObject item = content.optJSONObject(index);
      // fromActuation can itself throw case_identity for an electronic note with a foreign id.
      if (item == null || fromActuation(item, expId) == null) {
        throw new PageRejection("page_schema",
            "EJE devolvio una actuacion no reconocible.");
      }
      for (String key : new String[]{"expId", "expedienteId"}) {
        if (item.has(key) && !item.isNull(key)
            && !sameExpId(expId, jsonText(item, key))) {
          throw new PageRejection("case_identity",
              "EJE devolvio actuaciones de otro expediente.");
        }
      }
    }
  }

  /**
   * Both values must be non-empty ASCII digit strings; leading zeros are ignored, so "0123" equals
   * "123" and "0" equals "000".
   */
  private static boolean sameExpId(String expected, String actual) {
    return digits(expected) && digits(actual)
        && expected.replaceFirst("^0+", "").equals(actual.replaceFirst("^0+", ""));
  }

  /**
   * Ends the probe as canceled when the handle is canceled or when the stored header no longer
   * equals the one the probe started with, so no result is reported under a different header.
   */
  private static void requireProbeAuthorization(
      String authorization, ScanHandle handle) throws Exception {
    throwIfCanceled(handle);
    if (!authorization.equals(EjeAuthStore.authorizationHeader(
        handle.context, handle.expectedOwner, handle.expectedEpoch))) {
      throw new ScanCanceled();
    }
  }

  /**
   * Starts the identity proof asynchronously and waits on a latch that the proof callback or a
   * network-policy stop releases. Route eligibility is checked before and after registering the
   * watch so a change between the two is not missed; the finally block always closes the watch and
   * detaches and closes the proof.
   */
  private static void verifyProbeAuthorization(
      String authorization, ScanHandle handle) throws Exception {
    requireProbeAuthorization(authorization, handle);
    final CourtEjeIdentityProof proof = new CourtEjeIdentityProof();
    final CountDownLatch latch = new CountDownLatch(1);
    final AtomicReference<CourtEjeIdentityProof.Result> result =
        new AtomicReference<>();
    final AtomicBoolean policyStopped = new AtomicBoolean();
    AutoCloseable network = null;
    try {
      // Registering the proof lets cancel() close it; this throws at once if the handle is already
      // canceled.
      handle.attachProof(proof);
      if (handle.route != null) {
        if (!handle.route.eligible()) {
          throw new IOException("scan_cloud_waiting_wifi");
        }
        network = handle.route.watch(() -> {
          policyStopped.set(true);
          proof.close();
          latch.countDown();
        });
        if (!handle.route.eligible()) {
          throw new IOException("scan_cloud_waiting_wifi");
        }
      }
      // The watch callback may already have fired while it was being registered.
      if (policyStopped.get()) throw new IOException("scan_cloud_waiting_wifi");
      proof.verify(authorization, proofResult -> {
        result.set(proofResult);
        latch.countDown();
      });
      // Waits in 100 ms slices so cancellation or a header change is seen quickly; after 6 seconds
      // without a result it gives up, so the worst wait is about 6.1 seconds.
      final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(6L);
      while (!latch.await(100, TimeUnit.MILLISECONDS)) {
        requireProbeAuthorization(authorization, handle);
        if (System.nanoTime() >= deadline) {
          throw new IllegalStateException("EJE no confirmo la sesion a tiempo.");
        }
      }
      requireProbeAuthorization(authorization, handle);
      // The policy stop also releases the latch with no result, so it is checked before the result
      // is read; otherwise the null result would read as an unconfirmed session.
      if (policyStopped.get()) throw new IOException("scan_cloud_waiting_wifi");
      final CourtEjeIdentityProof.Result proofResult = result.get();
      // A lost session becomes AuthRequired, which reaches the callback with authRequired true;
      // any other unconfirmed outcome is an ordinary failure.
      if (proofResult != null && proofResult.sessionLost) {
        throw new AuthRequired("EJE requiere iniciar sesion para leer sus actuaciones.");
      }
      if (proofResult == null || !proofResult.confirmed) {
        throw new IllegalStateException("EJE no pudo confirmar la sesion con el servidor.");
      }
    } finally {
      if (network != null) {
        try { network.close(); } catch (Exception ignored) {}
      }
      handle.detachProof(proof);
      proof.close();
    }
  }

  /**
   * Overload with a Cancellation that never cancels, for callers without a handle.
   */
  static PageScan scanPages(JSONObject metadata, String expId,
      PageLoader loader) throws Exception {
    return scanPages(metadata, expId, loader, () -> false);
  }

  /**
   * Loads pages from 0 until the known page count is reached or a movement matches MovementCutoff
   * against metadata. The page count only grows and is at least 1, so page 0 always loads;
   * movements are de-duplicated by movementIdentity, and the returned count is the number of pages
   * loaded.
   */
  static PageScan scanPages(JSONObject metadata, String expId,
      PageLoader loader, Cancellation cancellation) throws Exception {
    if (metadata == null) metadata = new JSONObject();
    final JSONArray movements = new JSONArray();
    final Set<String> seen = new HashSet<>();
    int page = 0;
    int totalPages = 1;
    boolean complete = false;
    // The increment also runs on the pass that set complete, so a cutoff on page 0 leaves page at
    // 1, and a normal run over 3 pages leaves it at 3.
    for (; page < totalPages && !complete; page++) {
      throwIfCanceled(cancellation);
      final JSONObject data = loader.load(page);
      if (data == null || data.optJSONArray("content") == null) {
        throw new IllegalStateException(
            "EJE no devolvio las actuaciones de la pagina " + (page + 1) + ".");
      }
      final Object pagesValue = data.opt("totalPages");
      if (!(pagesValue instanceof Number)) {
        throw new IllegalStateException(
            "EJE no informo el total de paginas de actuaciones.");
      }
      final double pagesDouble = ((Number) pagesValue).doubleValue();
      // Rejects NaN, infinities, negatives and fractions such as 2.5 before the cast to int.
      if (!Double.isFinite(pagesDouble) || pagesDouble < 0
          || pagesDouble != Math.rint(pagesDouble)) {
        throw new IllegalStateException("EJE informo un total de paginas invalido.");
      }
      final int pages = (int) pagesDouble;
      final JSONArray content = data.optJSONArray("content");
      if (pages == 0 && content.length() > 0) {
        throw new IllegalStateException(
            "EJE informo cero paginas pero devolvio actuaciones.");
      }
      // Checked on every page, so a later page reporting 81 pages also fails the whole scan.
      if (pages > MAX_PAGES) {
        throw new IllegalStateException(
            "EJE informo " + pages + " paginas y supera el limite seguro de "
                + MAX_PAGES + ".");
      }
      // Example: page 0 reporting 0 pages with empty content leaves the count at 1, so the loop
      // ends after one page with no movements.
      totalPages = Math.max(totalPages, Math.max(1, pages));
      for (int index = 0; index < content.length(); index++) {
        final JSONObject fact = fromActuation(content.optJSONObject(index), expId);
        // Rows without a usable date or description are skipped without error.
        if (fact == null) continue;
        final String identity = movementIdentity(fact);
        // The matching movement and all later rows are left out of the result.
        if (MovementCutoff.matches(fact, metadata)) {
          complete = true;
          break;
        }
        // Duplicate identities keep the first occurrence only.
        if (seen.add(identity)) movements.put(fact);
      }
    }
    return new PageScan(movements, page, complete);
  }

  /**
   * A confirmed CUIJ whose lookup gave no numeric id fails; two ids that differ as strings fail,
   * so "0123" and "123" count as different here; otherwise the CUIJ id wins over the requested
   * one. Example: requested "55", no CUIJ id and no confirmed CUIJ gives "55", and neither present
   * throws.
   */
  static String verifiedExpId(String requestedExpId, String cuijResolvedExpId,
      boolean cuijConfirmed) {
    final String requested = digits(requestedExpId) ? requestedExpId : "";
    final String fromCuij = digits(cuijResolvedExpId) ? cuijResolvedExpId : "";
    if (cuijConfirmed && fromCuij.isEmpty()) {
      throw new IllegalStateException(
          "No pude verificar el ID interno del expediente EJE contra su CUIJ.");
    }
    if (!requested.isEmpty() && !fromCuij.isEmpty() && !requested.equals(fromCuij)) {
      throw new IllegalStateException(
          "EJE devolvio un ID interno que no corresponde al CUIJ del expediente.");
    }
    final String expId = fromCuij.isEmpty() ? requested : fromCuij;
    if (expId.isEmpty()) {
      throw new IllegalStateException(
          "No pude detectar el ID interno del expediente EJE.");
    }
    return expId;
  }

  /**
   * Posts a form body info=<encoded JSON> whose filter is itself JSON text holding listaCuij as
   * JSON array text; only the first row's expId is used, and no rows give "".
   */
  private static String resolveExpId(String cuij, String authorization,
      BrowserContext browser, ScanHandle handle) throws Exception {
    if (cuij.isEmpty()) return "";
    final JSONObject criteria = new JSONObject();
    criteria.put("listaCuij", new JSONArray().put(cuij).toString());
    final JSONObject request = new JSONObject();
    request.put("filter", criteria.toString());
    request.put("tipoBusqueda", "CAU");
    request.put("page", 0);
    request.put("size", 10);
    final String body = "info=" + encode(request.toString());
    final JSONObject response = requestJson(
        API_ROOT + "expedientes/lista", "POST",
        body.getBytes(StandardCharsets.UTF_8),
        "application/x-www-form-urlencoded; charset=UTF-8",
        authorization, browser, handle);
    final JSONArray content = response.optJSONArray("content");
    return jsonText(content == null ? null : content.optJSONObject(0), "expId");
  }

  /**
   * Returns null when no date or description can be built. The date comes from fechaPublicacion,
   * fechaFirma, fecha, then fechaNotificacion. A row with empty codigo and titulo and a positive
   * notaId is an electronic note, given a fixed description, its own ids and an id check; other
   * rows use their codigo, titulo and actId.
   */
  static JSONObject fromActuation(JSONObject raw, String expId) throws Exception {
    if (raw == null) return null;
    String date = date(raw.opt("fechaPublicacion"));
    if (date.isEmpty()) date = date(raw.opt("fechaFirma"));
    if (date.isEmpty()) date = date(raw.opt("fecha"));
    if (date.isEmpty()) date = date(raw.opt("fechaNotificacion"));
    if (date.isEmpty()) return null;
    final String code = jsonText(raw, "codigo");
    final String title = jsonText(raw, "titulo");
    final String signers = jsonText(raw, "firmantes");
    // notaId is consulted only when codigo and titulo are both empty.
    final String rawNoteId = code.isEmpty() && title.isEmpty()
        ? positiveDocumentId(raw.opt("notaId")) : "";
    final boolean electronicNote = !rawNoteId.isEmpty();
    String description = clean((code + " " + title).trim());
    if (electronicNote) {
      description = signers.isEmpty() ? "NOTA ELECTRONICA" : "NOTA ELECTRONICA - " + signers;
      // Notes are cut to 4000 characters because the signer list has no other bound.
      if (description.length() > 4000) description = description.substring(0, 4000);
    }
    if (description.isEmpty()) return null;
    final String number = jsonText(raw, "numero");
    final String year = jsonText(raw, "anio");
    // Example: numero "12" and anio "2023" give "12/2023"; no anio gives "12"; both empty give "".
    final String folio = number + (year.isEmpty() ? "" : "/" + year);
    final String actId = electronicNote ? rawNoteId : jsonText(raw, "actId");
    // The caller's numeric expId takes precedence over the row's own expId.
    final String movementExpId = digits(expId) ? expId : jsonText(raw, "expId");
    // Notes need an id between 1 and 2^53 - 1, otherwise the row is dropped at the next line.
    final String verifiedExpId = electronicNote ? positiveDocumentId(movementExpId) : movementExpId;
    if (electronicNote && verifiedExpId.isEmpty()) return null;
    if (electronicNote) {
      for (String key : new String[]{"expId", "expedienteId"}) {
        if (raw.has(key) && !raw.isNull(key)
            && !sameExpId(verifiedExpId, jsonText(raw, key))) {
          throw new PageRejection("case_identity",
              "EJE devolvio actuaciones de otro expediente.");
        }
      }
    }
    // Without codigo the type comes from esCedula, then esNota, else ACTUACION; notes are always
    // typed NOTA below.
    final String type = code.isEmpty() ? (raw.optBoolean("esCedula") ? "CEDULA"
        : (raw.optBoolean("esNota") ? "NOTA" : "ACTUACION")) : code;

    final JSONObject movement = new JSONObject();
    movement.put("date", date);
    movement.put("type", electronicNote ? "NOTA" : type);
    movement.put("description", description);
    movement.put("folio", folio);
    movement.put("source", "eje");
    // The PDF link is added only when both ids are all digits.
    if (digits(actId) && digits(verifiedExpId)) {
      final JSONObject pdfDatos = new JSONObject();
      pdfDatos.put("actId", Long.parseLong(actId));
      pdfDatos.put("expId", Long.parseLong(verifiedExpId));
      pdfDatos.put("esNota", electronicNote || raw.optBoolean("esNota"));
      // org.json's isNull is true for a missing key too, so an absent cedulaId is sent as JSON
      // null.
      pdfDatos.put("cedulaId", electronicNote || raw.isNull("cedulaId")
          ? JSONObject.NULL : raw.opt("cedulaId"));
      pdfDatos.put("cedulaIndexada", !electronicNote && raw.optBoolean("cedulaIndexada"));
      pdfDatos.put("ministerios", false);
      movement.put("url", API_ROOT + "expedientes/actuaciones/pdf?datos="
          + encode(pdfDatos.toString()));
    }
    final JSONObject qualityMetadata = new JSONObject();
    if (electronicNote) {
      // Notes get a documentId built from the case and note ids, which movementIdentity prefers
      // over all other fields.
      movement.put("documentId", "eje-note:" + verifiedExpId + ":" + rawNoteId);
      qualityMetadata.put("notaId", rawNoteId);
    } else {
      qualityMetadata.put("actId", actId);
    }
    qualityMetadata.put("expId", verifiedExpId);
    qualityMetadata.put("numero", folio);
    qualityMetadata.put("firmantes", signers);
    qualityMetadata.put("poseeAdjunto", !electronicNote && raw.optBoolean("poseeAdjunto"));
    movement.put("metadata", qualityMetadata);
    return movement;
  }

  private static JSONObject requestJson(String url, String method, byte[] body,
      String contentType, String authorization, BrowserContext browser,
      ScanHandle handle) throws Exception {
    return requestJson(
        url, method, body, contentType, authorization, browser, handle,
        MAX_RESPONSE_BYTES);
  }

  /**
   * Makes at most two attempts with a 220 ms pause between them, retrying only RetryableRequest
   * (HTTP 408, 425, 429 or 5xx) and IOException; AuthRequired and state errors such as
   * PageRejection propagate at once. The page status is reset before each attempt so the recorded
   * one belongs to the last attempt.
   */
  private static JSONObject requestJson(String url, String method, byte[] body,
      String contentType, String authorization, BrowserContext browser,
      ScanHandle handle, int maxResponseBytes) throws Exception {
    Exception lastError = null;
    for (int attempt = 0; attempt < 2; attempt++) {
      throwIfCanceled(handle);
      if ("eje_case_page".equals(handle.probeStage)) {
        handle.lastPageHttpStatus = 0;
      }
      try {
        return requestJsonOnce(
            url, method, body, contentType, authorization, browser, handle,
            maxResponseBytes);
      } catch (AuthRequired error) {
        throw error;
      } catch (RetryableRequest | IOException error) {
        lastError = error;
        throwIfCanceled(handle);
        // Thread.sleep throws InterruptedException when cancel interrupts the worker during the
        // pause.
        if (attempt == 0) Thread.sleep(220);
      }
    }
    // After two failed attempts the second attempt's error is thrown.
    throw lastError == null ? new IOException("EJE no respondio.") : lastError;
  }

  /**
   * Performs one HTTP exchange: checks the URL, opens a direct or routed connection, sends headers
   * and an optional body, classifies the status, reads a capped body and parses it as a JSON
   * object; the finally block always detaches and closes the connection.
   */
  private static JSONObject requestJsonOnce(String url, String method,
      byte[] body, String contentType, String authorization,
      BrowserContext browser, ScanHandle handle, int maxResponseBytes)
      throws Exception {
    throwIfCanceled(handle);
    if (!PortalPolicy.isEjeApiUri(Uri.parse(url))) {
      throw new IllegalArgumentException("EJE intento abrir una API no permitida.");
    }
    // With a route the connection comes from ScanCloudTransferSession.open, given the handle's
    // cancel check and 75000L; otherwise a direct connection is opened.
    final ScanCloudTransferSession transfer = handle.route == null
        ? null
        : ScanCloudTransferSession.open(
            new URL(url), handle.route, () -> throwIfCanceled(handle),
            75000L);
    final HttpURLConnection connection = transfer == null
        ? (HttpURLConnection) new URL(url).openConnection()
        : transfer.connection();
    try {
      // Registering the connection lets cancel() disconnect it mid-transfer; if already canceled,
      // attach disconnects it and throws.
      handle.attach(connection);
      // 15 s to connect and 40 s for each blocking read.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(40000);
      // Redirects are not followed, so a 3xx arrives as a non-2xx status and fails without a
      // retry.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Authorization", authorization);
      connection.setRequestProperty("Accept", "application/json, text/plain, */*");
      connection.setRequestProperty("Cache-Control", "no-store");
      // Browser headers are sent only when non-empty after safeHeader.
      if (browser != null && !browser.cookieHeader.isEmpty()) {
        connection.setRequestProperty("Cookie", browser.cookieHeader);
      }
      if (browser != null && !browser.userAgent.isEmpty()) {
        connection.setRequestProperty("User-Agent", browser.userAgent);
      }
      if (browser != null && !browser.referer.isEmpty()) {
        connection.setRequestProperty("Referer", browser.referer);
      }
      connection.setRequestProperty("Origin", "https://eje.juscaba.gob.ar");
      throwIfCanceled(handle);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        if (transfer == null) connection.getOutputStream().write(body);
        else transfer.writeBody(connection.getOutputStream(), body);
      }
      throwIfCanceled(handle);
      // The routed transfer is checked before and after reading the status.
      if (transfer != null) transfer.check();
      final int status = connection.getResponseCode();
      if ("eje_case_page".equals(handle.probeStage)) {
        handle.lastPageHttpStatus = status;
      }
      // Once set, receivedHttpError stays true for the rest of the run, which turns off
      // ejeProbeTransportRetry.
      if (status < 200 || status >= 300) handle.receivedHttpError = true;
      throwIfCanceled(handle);
      if (transfer != null) transfer.check();
      // 401 or 403 clears the stored header for this owner, epoch and header value before failing,
      // so the next execute fails before any network call.
      if (status == 401 || status == 403) {
        EjeAuthStore.clearAuthorization(
            handle.context, handle.expectedOwner, handle.expectedEpoch, authorization);
        throw new AuthRequired("EJE requiere volver a iniciar sesion.");
      }
      // Error bodies are read too so access-denied text can be recognized; getErrorStream may
      // return null, which readLimited treats as an empty body.
      final InputStream stream = status >= 200 && status < 300
          ? connection.getInputStream() : connection.getErrorStream();
      final byte[] responseBytes = transfer == null
          ? readLimited(stream, handle, maxResponseBytes)
          : transfer.readBody(stream, maxResponseBytes);
      throwIfCanceled(handle);
      final String responseText =
          new String(responseBytes, StandardCharsets.UTF_8);
      // For non-2xx statuses, access-denied text wins over the status (without clearing the
      // store), then the retryable codes, then a plain failure.
      if (status < 200 || status >= 300) {
        if (PortalPolicy.textSignalsAccessDenied(responseText)) {
          throw new AuthRequired("EJE requiere volver a iniciar sesion.");
        }
        if (status == 408 || status == 425 || status == 429 || status >= 500) {
          throw new RetryableRequest("EJE respondio HTTP " + status + ".");
        }
        throw new IllegalStateException("EJE respondio HTTP " + status + ".");
      }
      // A 2xx body is also checked for access-denied text before parsing.
      if (PortalPolicy.textSignalsAccessDenied(responseText)) {
        throw new AuthRequired("EJE requiere volver a iniciar sesion.");
      }
      try {
        return new JSONObject(responseText);
      } catch (JSONException error) {
        // On the page stage a parse failure is classified: a declared Content-Length above the
        // bytes read with no or identity encoding gives body_incomplete (5000 declared, 3000
        // read), an empty body gives body_empty, anything else invalid_json; an unknown length is
        // -1 and never counts as incomplete.
        if ("eje_case_page".equals(handle.probeStage)) {
          final String encoding = connection.getContentEncoding();
          final boolean incompleteEncoded =
              (encoding == null || "identity".equalsIgnoreCase(encoding))
                  && connection.getContentLengthLong() > responseBytes.length;
          final String pageIssue = incompleteEncoded ? "body_incomplete"
              : (responseBytes.length == 0 ? "body_empty" : "invalid_json");
          throw new PageRejection(pageIssue,
              "EJE no devolvio una respuesta JSON reconocible.");
        }
        throw new IllegalStateException(
            "EJE no devolvio una respuesta JSON reconocible.");
      }
    } finally {
      handle.detach(connection);
      if (transfer == null) connection.disconnect();
      else transfer.close();
    }
  }

  /**
   * Reads in 8 KiB chunks, checking cancellation before and after each read, and fails with
   * body_too_large once the total passes the cap: with a 65,536 cap, eight full reads reach 65,536
   * and pass, and one more byte fails; the stream is closed on every path.
   */
  private static byte[] readLimited(InputStream stream, Cancellation cancellation,
      int maxResponseBytes) throws Exception {
    if (stream == null) return new byte[0];
    try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      final byte[] buffer = new byte[8192];
      int total = 0;
      while (true) {
        throwIfCanceled(cancellation);
        final int read = stream.read(buffer);
        if (read < 0) break;
        throwIfCanceled(cancellation);
        total += read;
        if (total > maxResponseBytes) {
          throw new PageRejection("body_too_large",
              "EJE devolvio una respuesta demasiado grande.");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * A null Cancellation never cancels.
   */
  private static void throwIfCanceled(Cancellation cancellation)
      throws ScanCanceled {
    if (cancellation != null && cancellation.isCanceled()) {
      throw new ScanCanceled();
    }
  }

  /**
   * Identity order: documentId, then "eje-act|" plus the normalized expId and actId such as
   * "eje-act|123|456", then a normalized join of date, time, type, folio and description.
   */
  private static String movementIdentity(JSONObject movement) {
    final String documentId = jsonText(movement, "documentId");
    if (!documentId.isEmpty()) return documentId;
    final JSONObject metadata = movement.optJSONObject("metadata");
    final String actId = metadata == null ? "" : jsonText(metadata, "actId");
    final String expId = metadata == null ? "" : jsonText(metadata, "expId");
    if (!actId.isEmpty()) {
      return "eje-act|" + normalized(expId) + "|" + normalized(actId);
    }
    return normalized(movement.optString("date") + "|" + movement.optString("time")
        + "|" + movement.optString("type") + "|" + movement.optString("folio")
        + "|" + movement.optString("description"));
  }

  /**
   * Lowercases and drops every character outside a-z and 0-9, so " Cédula N° 5 " becomes "cdulan5"
   * and "A-1" matches "A 1".
   */
  private static String normalized(String value) {
    return clean(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
  }

  /**
   * Collapses whitespace runs to one space and trims; null becomes "".
   */
  private static String clean(String value) {
    return value == null ? "" : value.replaceAll("\\s+", " ").trim();
  }

  /**
   * Missing keys, JSON null and a null object or name all give ""; other values are stringified
   * and cleaned, so 123 gives "123".
   */
  static String jsonText(JSONObject object, String name) {
    if (object == null || name == null) return "";
    return jsonScalar(object.opt(name));
  }

  static String jsonScalar(Object value) {
    if (value == null || value == JSONObject.NULL) return "";
    return clean(String.valueOf(value));
  }

  /**
   * Only non-empty strings of ASCII digits pass; "" and null fail.
   */
  private static boolean digits(String value) {
    return value != null && value.matches("\\d+");
  }

  /**
   * Accepts 1 to 16 digits with a value from 1 to 9,007,199,254,740,991, the largest integer a
   * double holds exactly; "0042" returns "42", and a Double such as 42.0 stringifies to "42.0" and
   * is rejected.
   */
  private static String positiveDocumentId(Object value) {
    if (value == null || value == JSONObject.NULL) return "";
    final String text = String.valueOf(value);
    if (!text.matches("[0-9]{1,16}")) return "";
    final long id = Long.parseLong(text);
    return id <= 0 || id > 9_007_199_254_740_991L ? "" : Long.toString(id);
  }

  /**
   * A positive number is read as epoch milliseconds and formatted as a UTC date, so 86400000 gives
   * "1970-01-02"; text starting yyyy-MM-dd keeps its first ten characters; anything else,
   * including "0" or "1.7E12", gives "".
   */
  private static String date(Object value) {
    if (value == null || value == JSONObject.NULL) return "";
    final String raw = String.valueOf(value).trim();
    try {
      final long epoch = Long.parseLong(raw);
      if (epoch > 0) return formatDate(new Date(epoch));
    } catch (Exception ignored) {
    }
    return raw.matches("\\d{4}-\\d{2}-\\d{2}.*") ? raw.substring(0, 10) : "";
  }

  /**
   * A new formatter per call because SimpleDateFormat is not thread-safe.
   */
  private static String formatDate(Date date) {
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(date);
  }

  /**
   * Matches the parameter name without case and returns the first match; an exception, such as
   * from an opaque URI, gives "".
   */
  private static String query(Uri uri, String name) {
    if (uri == null || name == null) return "";
    try {
      for (String queryName : uri.getQueryParameterNames()) {
        if (name.equalsIgnoreCase(queryName)) return clean(uri.getQueryParameter(queryName));
      }
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * A JSON array text yields its first element and an empty array yields ""; text that is not a
   * JSON array is returned cleaned.
   */
  private static String cuijFromListQuery(String value) {
    String text = clean(value);
    if (text.isEmpty()) return "";
    try {
      final JSONArray array = new JSONArray(text);
      if (array.length() == 0) return "";
      text = array.optString(0, "");
    } catch (Exception ignored) {
    }
    return text;
  }

  /**
   * Extracts the first CUIJ-shaped substring, so "cuij j-01-00012345-6/2023-0 x" gives
   * "J-01-00012345-6/2023-0"; without a match the whole cleaned, uppercased text is returned.
   */
  private static String normalizeCuij(String value) {
    final String text = clean(value).toUpperCase(Locale.ROOT);
    final Matcher match = Pattern
        .compile("J-\\d{2}-\\d{6,}-\\d/\\d{4}-\\d", Pattern.CASE_INSENSITIVE)
        .matcher(text);
    return match.find() ? match.group().toUpperCase(Locale.ROOT) : text;
  }

  /**
   * Whole-string match, unlike the search in normalizeCuij.
   */
  private static boolean isCuij(String value) {
    return value != null && value.matches(
        "(?i)^J-\\d{2}-\\d{6,}-\\d/\\d{4}-\\d$");
  }

  /**
   * Form encoding in UTF-8, so spaces become "+".
   */
  private static String encode(String value) throws Exception {
    return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
  }

  /**
   * Null values are tolerated through clean and count as blank.
   */
  private static String first(String... values) {
    for (String value : values) {
      if (!clean(value).isEmpty()) return clean(value);
    }
    return "";
  }

  /**
   * Deep copy through JSON text; null or a failing parse gives an empty object.
   */
  private static JSONObject cloneObject(JSONObject value) {
    try {
      return value == null ? new JSONObject() : new JSONObject(value.toString());
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * Removes CR and LF so the value stays on one header line, and drops values over 16,384
   * characters entirely.
   */
  private static String safeHeader(String value) {
    if (value == null) return "";
    final String clean = value.replace("\r", "").replace("\n", "").trim();
    return clean.length() > 16 * 1024 ? "" : clean;
  }

  /**
   * HTTP status classes win first (429 before the 300 to 499 range, so 503 with a PageRejection is
   * still http_server_error), then a PageRejection's issue, then a cut-off 2xx body, then route
   * messages, timeouts, other IOExceptions as transport, else unclassified; a status of 0 skips
   * the HTTP checks.
   */
  private static String pageIssue(int httpStatus, Exception error) {
    if (httpStatus == 429) return "http_rate_limited";
    if (httpStatus >= 500 && httpStatus <= 599) return "http_server_error";
    if (httpStatus >= 300 && httpStatus <= 499) return "http_other";
    if (error instanceof PageRejection) return ((PageRejection) error).issue;
    if (httpStatus >= 200 && httpStatus < 300
        && (error instanceof EOFException || (error instanceof ProtocolException
            && "unexpected end of stream".equalsIgnoreCase(error.getMessage())))) {
      return "body_incomplete";
    }
    if (error instanceof IOException
        && "scan_cloud_too_large".equals(error.getMessage())) {
      return "body_too_large";
    }
    if (error instanceof IOException
        && "scan_cloud_waiting_wifi".equals(error.getMessage())) {
      return "network_policy";
    }
    if (error instanceof SocketTimeoutException || (error instanceof IOException
        && "scan_worker_deadline".equals(error.getMessage()))) {
      return "timeout";
    }
    return error instanceof IOException ? "transport" : "unclassified";
  }

  /**
   * Called once per scan, on the Handler's thread.
   */
  interface Callback {
    void onComplete(JSONObject result, String message, boolean authRequired);
  }

  /**
   * Receives zero-based page numbers.
   */
  interface PageLoader {
    JSONObject load(int page) throws Exception;
  }

  /**
   * stoppedAtKnown is true only when the cutoff matched; pagesVisited counts loaded pages.
   */
  static final class PageScan {
    final JSONArray movements;
    final int pagesVisited;
    final boolean stoppedAtKnown;

    PageScan(JSONArray movements, int pagesVisited, boolean stoppedAtKnown) {
      this.movements = movements;
      this.pagesVisited = pagesVisited;
      this.stoppedAtKnown = stoppedAtKnown;
    }
  }

  interface Cancellation {
    boolean isCanceled();
  }

  private static final class BrowserContext {
    final String cookieHeader;
    final String userAgent;
    final String referer;

    BrowserContext(String cookies, String userAgent, String referer) {
      this.cookieHeader = safeHeader(cookies);
      this.userAgent = safeHeader(userAgent);
      this.referer = safeHeader(referer);
    }
  }

  /**
   * Mapped to authRequired true in the callback and never retried.
   */
  private static final class AuthRequired extends Exception {
    AuthRequired(String message) { super(message); }
  }

  /**
   * The only non-IO failure that requestJson retries.
   */
  private static final class RetryableRequest extends Exception {
    RetryableRequest(String message) { super(message); }
  }

  /**
   * A state error carrying an issue code that pageIssue reports; like other state errors it is
   * never retried.
   */
  private static final class PageRejection extends IllegalStateException {
    final String issue;
    PageRejection(String issue, String message) {
      super(message);
      this.issue = issue;
    }
  }

  /**
   * Also thrown when the probe's stored header changes, so both cases end as a stop.
   */
  static final class ScanCanceled extends Exception {
    ScanCanceled() { super("Escaneo detenido."); }
  }

  /**
   * Shared by the caller's thread, which may call cancel, and the worker; it also reports canceled
   * whenever AutoScanManager.sessionBindingMatchesSnapshot returns false for its owner and epoch.
   */
  static final class ScanHandle implements Cancellation {
    private final Context context;
    private final String expectedOwner;
    private final long expectedEpoch;
    private final ScanCloudTransferSession.Route route;
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private volatile Thread worker;
    /**
     * activeConnection and activeProof are guarded by the handle's monitor.
     */
    private HttpURLConnection activeConnection;
    private CourtEjeIdentityProof activeProof;
    /**
     * The stage fields below are written and read only on the worker thread, including the
     * completion code before posting.
     */
    private boolean receivedHttpError;
    private int lastPageHttpStatus;
    private String probeStage = "";

    ScanHandle(
        Context context, String expectedOwner, long expectedEpoch,
        ScanCloudTransferSession.Route route) {
      // Keeps the application context rather than the caller's.
      this.context = context.getApplicationContext();
      this.expectedOwner = expectedOwner == null ? "" : expectedOwner;
      this.expectedEpoch = expectedEpoch;
      this.route = route;
    }

    ScanHandle(Context context, String expectedOwner, long expectedEpoch) {
      this(context, expectedOwner, expectedEpoch, null);
    }

    @Override
    public boolean isCanceled() {
      return canceled.get() || !AutoScanManager.sessionBindingMatchesSnapshot(
          context, expectedOwner, expectedEpoch, false);
    }

    /**
     * Sets the flag first so a later attach or attachProof fails, then reads the connection and
     * proof under the lock, closes them after leaving it, and interrupts the worker to end sleeps
     * and latch waits.
     */
    void cancel() {
      canceled.set(true);
      final HttpURLConnection connection;
      synchronized (this) {
        connection = activeConnection;
      }
      if (connection != null) connection.disconnect();
      final CourtEjeIdentityProof proof;
      synchronized (this) {
        proof = activeProof;
      }
      if (proof != null) proof.close();
      final Thread thread = worker;
      if (thread != null) thread.interrupt();
    }

    void bindWorker(Thread value) {
      worker = value;
      if (isCanceled() && value != null) value.interrupt();
    }

    synchronized void attach(HttpURLConnection connection) throws ScanCanceled {
      if (isCanceled()) {
        connection.disconnect();
        throw new ScanCanceled();
      }
      activeConnection = connection;
    }

    /**
     * Clears only when it is the same connection, so a late detach cannot drop a newer one.
     */
    synchronized void detach(HttpURLConnection connection) {
      if (activeConnection == connection) activeConnection = null;
    }

    synchronized void attachProof(CourtEjeIdentityProof proof)
        throws ScanCanceled {
      if (isCanceled()) {
        proof.close();
        throw new ScanCanceled();
      }
      activeProof = proof;
    }

    synchronized void detachProof(CourtEjeIdentityProof proof) {
      if (activeProof == proof) activeProof = null;
    }
  }
}
