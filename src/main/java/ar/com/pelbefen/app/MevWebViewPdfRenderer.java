/*
 * Turns an HTML document into a multi-page PDF by loading it into an offscreen WebView, waiting
 * for its layout to settle, then scrolling the view one viewport at a time and drawing each slice
 * onto its own one-page PdfDocument. A caller thread opens a Session and calls render, which posts
 * all WebView work to the main looper and then blocks on the job's latch. Page files are written,
 * and finally merged with PDFBox, on one shared background thread, and each result is posted back
 * to the main looper. Nearly every step re-checks DocumentExportGuard.verify and whether the job
 * is still current, and complete is the single place that ends a job, releases the latch and
 * deletes the target on error.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Renders a trusted SCBA MEV movement into a PDF by drawing an offscreen
 * WebView page by page. Each page is spooled as a one-page PDF and the pages
 * are then merged into the target file.
 */
final class MevWebViewPdfRenderer {
    /**
     * Output page size in PDF points; the drawable area is this size minus PDF_PAGE_MARGIN on
     * every side, so content is 842 - 28 = 814 points wide.
     */
    private static final int PDF_PAGE_WIDTH = 842;
    private static final int PDF_PAGE_HEIGHT = 595;
    private static final int PDF_PAGE_MARGIN = 14;
    /**
     * Upper bound render waits for the job latch before it posts a failure; past this point it
     * keeps waiting, without a limit, until complete actually runs.
     */
    private static final long RENDER_TIMEOUT_MS = 120_000L;
    private static final long OWNER_POLL_MS = 1_000L;
    /**
     * Layout polling runs every 80 ms for at most MAX_LAYOUT_POLLS retries, so a page that never
     * settles gives up after roughly 101 script evaluations, about 8 seconds plus evaluation time.
     */
    private static final long LAYOUT_POLL_MS = 80L;
    private static final int MAX_LAYOUT_POLLS = 100;
    private static final long CLOSE_TIMEOUT_MS = 30_000L;
    /**
     * Largest accepted final PDF, 83,886,080 bytes (80 × 1024 × 1024); it is checked both on the
     * merge thread and again in render.
     */
    private static final long MAX_OUTPUT_BYTES = 83_886_080L;
    /**
     * Evaluates to true only when the document has finished loading, no web fonts are still
     * loading and every image reports complete; any script error yields false, so the caller
     * simply polls again.
     */
    static final String READINESS_SCRIPT = "(function(){try{\n" +
            "  if(document.readyState!=='complete')return false;\n" +
            "  if(document.fonts&&document.fonts.status==='loading')return false;\n" +
            "  var images=document.images;\n" +
            "  for(var i=0;i<images.length;i++){if(!images[i].complete)return false;}\n" +
            "  return true;\n" +
            "}catch(e){return false;}})();\n";
    /**
     * A single worker thread, shared by all sessions, so page serialization and merging run
     * strictly one task at a time; the priority works out to NORM_PRIORITY - 1 (4), clamped to no
     * lower than MIN_PRIORITY.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pelbefen-mev-pdf-io");
        int backgroundPriority = Thread.NORM_PRIORITY - 1;
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, backgroundPriority));
        return thread;
    });
    /**
     * Registry of open sessions keyed by sessionId; weak references let an unclosed Session be
     * garbage-collected, and finishAllForAccountChange prunes entries whose referent is gone.
     */
    private static final ConcurrentHashMap<String, WeakReference<Session>> ACTIVE_SESSIONS =
        new ConcurrentHashMap<>();

    private MevWebViewPdfRenderer() {
    }

    /**
     * Binds the session to the application context so that the offscreen WebView it creates does
     * not hold on to an Activity.
     */
    static Session open(Context context, DocumentExportGuard guard) {
        return new Session(context.getApplicationContext(), guard);
    }

    /**
     * Shortcut for a one-page result: renames the lone page file onto the target instead of
     * merging. It returns false, so the caller merges instead, when there is not exactly one page,
     * the target already exists, the source is not a regular file, the two files are in different
     * canonical directories, or the rename fails.
     */
    static boolean promoteSinglePage(List<File> pageFiles, File target) throws IOException {
        if (pageFiles == null || pageFiles.size() != 1 || target == null || target.exists()) {
            return false;
        }
        File source = pageFiles.get(0);
        if (source == null || !source.isFile()) return false;
        File targetParent = target.getCanonicalFile().getParentFile();
        return targetParent != null
                && targetParent.equals(source.getCanonicalFile().getParentFile())
                && source.renameTo(target);
    }

    /**
     * Closes every live session for an account switch and reports whether all of them finished in
     * time. The `&=` is not short-circuited, so every session is closed even after one returns
     * false; closing removes entries from the ConcurrentHashMap during iteration, which its
     * iterator tolerates.
     */
    static boolean finishAllForAccountChange() {
        boolean drained = true;
        for (Map.Entry<String, WeakReference<Session>> entry : ACTIVE_SESSIONS.entrySet()) {
            WeakReference<Session> reference = entry.getValue();
            Session session = reference == null ? null : reference.get();
            if (session == null) {
                ACTIVE_SESSIONS.remove(entry.getKey());
            } else {
                drained &= session.closeForAccountChange();
            }
        }
        return drained;
    }

    /**
     * One reusable offscreen WebView that serves at most one RenderJob at a time. Apart from the
     * blocking entry points render and closeInternal, every member that touches the WebView or the
     * job state runs on the main looper through handler.
     */
    static final class Session implements AutoCloseable {
        private final String sessionId = UUID.randomUUID().toString();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Context context;
        private final DocumentExportGuard guard;
        /**
         * Created lazily by ensureWebView and set back to null when the renderer process dies or
         * the session closes, so the next job builds a fresh view.
         */
        private volatile WebView webView;
        private volatile boolean closed;
        /**
         * The job the WebView is currently serving; complete sets it back to null, and isCurrent
         * compares against it so that stale callbacks from an earlier job are ignored.
         */
        private volatile RenderJob active;

        Session(Context context, DocumentExportGuard guard) {
            this.context = context;
            this.guard = guard;
            // Registered as soon as it is built so that an account change can reach the session
            // even if close is never called.
            ACTIVE_SESSIONS.put(sessionId, new WeakReference<>(this));
        }

        /**
         * Blocking entry point that must be called off the main thread, because the main looper
         * has to stay free to run the WebView work posted here. It checks the guard, the closed
         * flag and the base URL, queues start, then waits on the job latch; on success it returns
         * target only after a PDF header check and the size limit pass.
         */
        File render(String html, String baseUrl, File target) throws Exception {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IOException("La impresion MEV no puede bloquear la interfaz.");
            }
            guard.verify(context);
            if (closed) throw new IOException("La sesion de impresion MEV ya se cerro.");
            if (!MevExportPolicy.isTrustedMevPage(baseUrl)) {
                throw new IOException("El movimiento MEV no pertenece a SCBA.");
            }
            if (target == null || target.getParentFile() == null) {
                throw new IOException("No pude preparar el archivo MEV.");
            }

            // A null html becomes an empty document rather than failing.
            RenderJob job = new RenderJob(String.valueOf(html == null ? "" : html), baseUrl, target);
            handler.post(() -> start(job));

            boolean completed;
            boolean interrupted = false;
            try {
                completed = job.done.await(RENDER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
                completed = false;
            }
            // On timeout or interrupt the failure is posted, not applied here, because complete
            // must run on the main looper and may be deferred while background I/O is still
            // running; the loop below then waits for the real completion so that no page or target
            // file is written after render returns.
            if (!completed) {
                String message = interrupted
                        ? "Se interrumpio la impresion MEV."
                        : "MEV tardo demasiado en preparar el documento.";
                handler.post(() -> fail(job, message));
                while (job.done.getCount() > 0L) {
                    try {
                        job.done.await();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
            // Restores the interrupt flag that was swallowed while waiting, after the job has
            // fully finished.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            if (job.error != null) throw job.error;
            guard.verify(context);

            // A second check on the caller thread: complete can succeed without passing through
            // the merge thread's checks, and the target is deleted whenever it does not start with
            // %PDF or is over MAX_OUTPUT_BYTES.
            boolean oversized = target.length() > MAX_OUTPUT_BYTES;
            boolean invalidOutput = !isPdf(target) || oversized;
            if (invalidOutput) {
                target.delete();
                throw new IOException(oversized
                        ? "La impresion MEV supera el limite de seguridad."
                        : "MEV no genero un PDF valido.");
            }
            return target;
        }

        /**
         * Runs on the main looper; it turns away a job when the session is closed or another job
         * is still running, then sizes the view, loads the HTML and starts the owner polling.
         */
        private void start(RenderJob job) {
            if (closed) {
                fail(job, "La sesion de impresion MEV ya se cerro.");
                return;
            }
            if (active != null && !active.completed.get()) {
                fail(job, "Ya hay un documento MEV en preparacion.");
                return;
            }
            try {
                guard.verify(context);
                ensureWebView();
                active = job;
                // The target is deleted before loading so that promoteSinglePage, which refuses an
                // existing target, can later rename a single page onto it.
                job.target.delete();
                webView.stopLoading();

                // The viewport size depends on the maximum heap; the same viewportWidth is later
                // used as the canvas scale divisor and baseViewportHeight as the page slice
                // height.
                MevRenderBudget.Plan budget =
                        MevRenderBudget.forHeap(Runtime.getRuntime().maxMemory());
                job.viewportWidth = budget.viewportWidth;
                job.baseViewportHeight = budget.viewportHeight;
                // The view is never attached to a window, so it has to be measured and laid out by
                // hand before it will lay out or draw the page at the budget size.
                webView.measure(
                        View.MeasureSpec.makeMeasureSpec(job.viewportWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(job.baseViewportHeight, View.MeasureSpec.EXACTLY));
                webView.layout(0, 0, job.viewportWidth, job.baseViewportHeight);
                webView.scrollTo(0, 0);
                // baseUrl serves as both the base URL and the history URL, so relative resources
                // and navigation checks resolve against the portal address rather than
                // about:blank.
                webView.loadDataWithBaseURL(
                        job.baseUrl,
                        job.html,
                        "text/html",
                        "UTF-8",
                        job.baseUrl);
                // Starts the once-per-second guard check that continues until the job stops being
                // current.
                handler.postDelayed(() -> verifyOwner(job), OWNER_POLL_MS);
            } catch (OutOfMemoryError e) {
                fail(job, "Memoria insuficiente para preparar la impresion MEV.");
            } catch (Exception e) {
                fail(job, message(e, "No pude abrir el movimiento MEV."));
            }
        }

        /**
         * Builds the offscreen WebView only once per session and installs a client that blocks
         * outside requests, fails the job on navigation away or on main-frame errors, and triggers
         * inspection when a page finishes loading.
         */
        private void ensureWebView() {
            if (webView != null) return;
            WebView view = new WebView(context);
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setBlockNetworkImage(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(false);
            settings.setSaveFormData(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setUserAgentString(CourtBrowserContext.userAgent(context));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setSafeBrowsingEnabled(true);
            }

            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            // Cookies are on so the request carries the cookies the CookieManager already holds
            // for the portal, but third-party cookies are refused for this view.
            cookies.setAcceptThirdPartyCookies(view, false);
            view.setInitialScale(100);
            // Software layer type, so that draw(canvas) renders the page content onto the
            // PdfDocument page canvas.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                    // Only http and https requests are filtered: those that isTrustedMevUri
                    // rejects get an empty text/plain body, while other schemes such as data: fall
                    // through to the default handling.
                    Uri uri = request == null ? null : request.getUrl();
                    if (uri != null && isNetworkScheme(uri)) {
                        return isTrustedMevUri(uri)
                            ? super.shouldInterceptRequest(view, request)
                            : blockedResponse();
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Subframe navigations are allowed; only a top-level navigation to a URI that
                    // isTrustedMevUri rejects fails the job and is cancelled by returning true.
                    if (request == null || !request.isForMainFrame()) return false;
                    Uri uri = request.getUrl();
                    if (isTrustedMevUri(uri)) return false;
                    failActive("La pagina MEV intento salir de SCBA durante la impresion.");
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isTrustedMevUri(Uri.parse(String.valueOf(url == null ? "" : url)))) {
                        return false;
                    }
                    failActive("La pagina MEV intento salir de SCBA durante la impresion.");
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    RenderJob job = active;
                    if (job != null && !isTrustedMevUri(
                        Uri.parse(String.valueOf(url == null ? "" : url)))) {
                        fail(job, "MEV redirigio fuera del documento permitido.");
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    CookieManager.getInstance().flush();
                    RenderJob job = active;
                    if (job != null && !job.completed.get() && !job.printStarted) {
                        handler.post(() -> inspectAndPrint(job));
                    }
                }

                @Override
                public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse response) {
                    if (request == null || !request.isForMainFrame() || response == null) return;
                    if (response.getStatusCode() == 401 || response.getStatusCode() == 403) {
                        failActive("Falta iniciar sesion en MEV. Volve al portal, inicia sesion y reintenta.");
                    } else if (response.getStatusCode() >= 400) {
                        failActive("MEV respondio HTTP " + response.getStatusCode()
                            + " al imprimir.");
                    }
                }

                @Override
                public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request != null && request.isForMainFrame()) {
                        failActive("No pude cargar los recursos del movimiento MEV.");
                    }
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    boolean activeView = webView == view;
                    if (activeView) webView = null;
                    try {
                        view.destroy();
                    } catch (RuntimeException ignored) {
                        // Destroying a WebView whose renderer is gone is best effort.
                    }
                    if (activeView) {
                        failActive("El navegador de impresión MEV se cerró inesperadamente. Volvé a intentar la descarga.");
                    }
                    return true;
                }
            });
            webView = view;
        }

        /**
         * Reads up to 12,000 characters of the page text, prefixed with a marker when a password
         * field exists, to refuse printing a login or access-denied page instead of the document.
         */
        private void inspectAndPrint(RenderJob job) {
            if (!isCurrent(job) || job.printStarted) return;
            try {
                guard.verify(context);
            } catch (Exception e) {
                fail(job, message(e, "La cuenta cambio durante la impresion."));
                return;
            }
            String script = "(function(){try{var t=String((document.body&&document.body.innerText)||"
                    + "(document.documentElement&&document.documentElement.innerText)||'');"
                    + "var p=!!document.querySelector('input[type=password]');"
                    + "return (p?'__PELBEFEN_LOGIN__':'')+t.slice(0,12000);"
                    + "}catch(e){return '__PELBEFEN_INSPECT_ERROR__';}})();";
            // evaluateJavascript returns a JSON-encoded value, which decodeJavascriptString
            // unwraps before the marker checks.
            webView.evaluateJavascript(script, value -> {
                if (!isCurrent(job)) return;
                String text = decodeJavascriptString(value);
                String lower = text.toLowerCase(Locale.ROOT);
                // A page counts as a login page if the marker is present, PortalPolicy flags the
                // text, or the text contains both a login phrase and a password word; (?s) lets
                // the patterns match across line breaks.
                boolean loginPage = text.startsWith("__PELBEFEN_LOGIN__")
                    || PortalPolicy.textSignalsAccessDenied(text)
                    || (lower.matches("(?s).*(?:iniciar sesi[oó]n|ingresar al sistema|usuario mev).*")
                        && lower.matches("(?s).*(?:contrase[nñ]a|password|clave).*"));
                if (loginPage) {
                    fail(job, "Falta iniciar sesion en MEV. Volve al portal, inicia sesion y reintenta.");
                } else if (text.startsWith("__PELBEFEN_INSPECT_ERROR__")) {
                    fail(job, "No pude verificar la pagina MEV antes de imprimir.");
                } else {
                    injectPrintStyle(job);
                }
            });
        }

        private void injectPrintStyle(RenderJob job) {
            if (!isCurrent(job)) return;
            // Adds a print stylesheet that hides injected helper elements.
            String script = "(function(){var id='pelbefen-mev-print-cleanup-style';"
                    + "var s=document.getElementById(id);if(!s){"
                    + "s=document.createElement('style');s.id=id;"
                    + "s.textContent='@media print{"
                    + "[id*=pelbefen i],[id*=expteca i],[class*=pelbefen i],"
                    + "[class*=causas-fork i],[data-expteca-version]"
                    + "{display:none!important;visibility:hidden!important}}';"
                    + "document.documentElement.appendChild(s);}return true;})();";
            webView.evaluateJavascript(script, value -> beginPdf(job));
        }

        /**
         * Setting printStarted here stops later onPageFinished events from restarting inspection
         * once paging has begun.
         */
        private void beginPdf(RenderJob job) {
            if (!isCurrent(job) || job.printStarted) return;
            try {
                guard.verify(context);
                job.printStarted = true;
                resolvePageCount(job, 0);
            } catch (OutOfMemoryError e) {
                fail(job, "Memoria insuficiente para preparar la impresion MEV.");
            } catch (Exception e) {
                fail(job, message(e, "No pude iniciar la impresion MEV."));
            }
        }

        /**
         * Polls READINESS_SCRIPT and the WebView content height until two consecutive ready polls
         * report the same paged height, then fixes the page count and starts drawing.
         * lastResolvedContentHeight starts at 0 and pagedHeight is always greater than 1 once
         * settled, so the first settled poll can never count as stable. For example, heights of
         * 2400 and then 2400 are stable on the second poll, while 2400 followed by 2600 stores
         * 2600 and polls again.
         */
        private void resolvePageCount(RenderJob job, int attempt) {
            if (!isCurrent(job)) return;
            try {
                guard.verify(context);
                webView.evaluateJavascript(READINESS_SCRIPT, value -> {
                    if (!isCurrent(job)) return;
                    try {
                        guard.verify(context);
                        // getContentHeight is in CSS pixels, so multiplying by getScale converts
                        // it to view pixels, rounded up to the next whole pixel.
                        int contentHeight = Math.max(0,
                            (int) Math.ceil((double) webView.getContentHeight() * webView.getScale()));
                        // A document shorter than one viewport is still paged as one full viewport
                        // height.
                        int pagedHeight = Math.max(job.baseViewportHeight, contentHeight);
                        boolean ready = "true".equals(String.valueOf(value).trim());
                        boolean settled = ready && contentHeight > 1;
                        boolean stable = settled
                            && job.lastResolvedContentHeight == pagedHeight;
                        // An unsettled poll resets the stored height to 0, so the next poll cannot
                        // count as stable either.
                        job.lastResolvedContentHeight = settled ? pagedHeight : 0;
                        if (!stable) {
                            if (attempt >= MAX_LAYOUT_POLLS) {
                                fail(job, "MEV no termino de cargar el movimiento; no se genero un PDF parcial.");
                                return;
                            }
                            handler.postDelayed(
                                () -> resolvePageCount(job, attempt + 1), LAYOUT_POLL_MS);
                            return;
                        }

                        int totalPages = MevRenderBudget.pageCount(
                            pagedHeight, job.baseViewportHeight);
                        // MevRenderBudget sets the page limit; an over-limit document fails before
                        // any page is drawn.
                        if (!MevRenderBudget.acceptsPageCount(totalPages)) {
                            fail(job, MevRenderBudget.pageLimitError(totalPages));
                            return;
                        }
                        job.pageCount = totalPages;
                        job.contentHeight = pagedHeight;
                        job.pageIndex = 0;
                        drawNextPage(job);
                    } catch (Exception e) {
                        fail(job, message(e, "No pude diagramar la impresion MEV."));
                    }
                });
            } catch (Exception e) {
                fail(job, message(e, "No pude diagramar la impresion MEV."));
            }
        }

        /**
         * Scrolls the view to the slice for pageIndex and shrinks the view height for a short last
         * page, then draws after a delay; once every page is spooled it hands off to mergePages.
         * For example, with contentHeight 2500 and baseViewportHeight 1000, page index 2 scrolls
         * to 2000 and uses a height of 500.
         */
        private void drawNextPage(RenderJob job) {
            if (!isCurrent(job)) return;
            try {
                guard.verify(context);
                if (job.pageIndex >= job.pageCount) {
                    mergePages(job);
                    return;
                }
                int scrollY = job.pageIndex * job.baseViewportHeight;
                // Clamped to at least 1 so that a zero or negative remainder never yields an empty
                // view height.
                int availableHeight =
                        Math.max(1, job.contentHeight - scrollY);
                // The last page only covers the remaining content height.
                int pageHeight = Math.min(job.baseViewportHeight, availableHeight);
                // Relayout only happens when the height changes, which in practice means the
                // shorter last page.
                if (webView.getHeight() != pageHeight) {
                    webView.measure(
                        View.MeasureSpec.makeMeasureSpec(
                            job.viewportWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(
                            pageHeight, View.MeasureSpec.EXACTLY));
                    webView.layout(0, 0, job.viewportWidth, pageHeight);
                }
                job.currentViewportHeight = pageHeight;
                webView.scrollTo(0, scrollY);
                // Give the WebView a moment to redraw after scrolling.
                if (!handler.postDelayed(() -> drawCurrentPage(job), 65L)) {
                    fail(job, "Se cerro la cola de impresion MEV.");
                }
            } catch (OutOfMemoryError e) {
                fail(job, "Memoria insuficiente para preparar una pagina MEV.");
            } catch (Exception e) {
                fail(job, message(e, "No pude preparar una pagina MEV."));
            }
        }

        /**
         * Draws the current viewport into a fresh one-page PdfDocument and hands it to
         * serializePage. Each page document is recorded in activePageDocument while it is being
         * drawn so that complete can close it if the job ends midway.
         */
        private void drawCurrentPage(RenderJob job) {
            if (!isCurrent(job)) return;
            PdfDocument pageDocument = null;
            try {
                guard.verify(context);
                pageDocument = new PdfDocument();
                job.activePageDocument = pageDocument;
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                        PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 1).create();
                PdfDocument.Page page = pageDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                canvas.save();
                // Margin, then scale, then clip, then the negative scroll offset: the slice that
                // starts at scrollY lands at the top-left of the content area. For example, a
                // viewportWidth of 1100 gives a scale of 814 / 1100 ≈ 0.74.
                canvas.translate(PDF_PAGE_MARGIN, PDF_PAGE_MARGIN);
                float contentWidth =
                        PDF_PAGE_WIDTH - (PDF_PAGE_MARGIN * 2f);
                float scale = contentWidth / job.viewportWidth;
                canvas.scale(scale, scale);
                // Clip to the visible viewport so nothing spills into the margins.
                canvas.clipRect(0, 0, job.viewportWidth, job.currentViewportHeight);
                canvas.translate(-webView.getScrollX(), -webView.getScrollY());
                webView.draw(canvas);
                canvas.restore();
                pageDocument.finishPage(page);
                job.activePageDocument = null;
                // Ownership of pageDocument passes here to serializePage, which closes it on the
                // I/O thread, so it is not closed on this path.
                serializePage(job, pageDocument, job.pageIndex);
            } catch (OutOfMemoryError e) {
                closePageDocument(pageDocument);
                job.activePageDocument = null;
                fail(job, "Memoria insuficiente para imprimir este movimiento MEV.");
            } catch (Exception e) {
                closePageDocument(pageDocument);
                job.activePageDocument = null;
                fail(job, message(e, "No pude dibujar una pagina MEV."));
            }
        }

        /**
         * Writes one page document to a temp file beside the target on IO_EXECUTOR. ioInFlight is
         * set first so that any complete call in the meantime only records pendingError, which
         * keeps the job alive until pageSerialized has deleted or kept the file.
         */
        private void serializePage(
            RenderJob job,
            PdfDocument pageDocument,
            int pageIndex
        ) {
            if (!isCurrent(job)) {
                closePageDocument(pageDocument);
                return;
            }
            job.ioInFlight = true;
            IO_EXECUTOR.execute(() -> {
                File pageFile = null;
                IOException pageError = null;
                try {
                    guard.verify(context);
                    File targetParent = job.target.getParentFile();
                    if (!targetParent.exists() && !targetParent.mkdirs()) {
                        throw new IOException("No pude preparar la impresion MEV.");
                    }
                    // Temp names such as mev-page-001-….pdf use the 1-based page number and live
                    // in the target's directory, which lets promoteSinglePage rename the file onto
                    // the target.
                    pageFile = File.createTempFile(String.format(
                        Locale.ROOT, "mev-page-%03d-", pageIndex + 1), ".pdf",
                        targetParent);
                    try (BufferedOutputStream output =
                             new BufferedOutputStream(new FileOutputStream(pageFile, false))) {
                        pageDocument.writeTo(output);
                        output.flush();
                    }
                    guard.verify(context);
                    if (!isPdf(pageFile)) {
                        throw new IOException("MEV genero una pagina PDF invalida.");
                    }
                } catch (OutOfMemoryError e) {
                    pageError = new IOException(
                        "Memoria insuficiente para serializar una pagina MEV.");
                } catch (Exception e) {
                    pageError = new IOException(
                        message(e, "No pude serializar una pagina MEV."), e);
                } finally {
                    // The page document is closed on every path, success or failure, before the
                    // result is posted back.
                    closePageDocument(pageDocument);
                }
                File finalPageFile = pageFile;
                IOException finalError = pageError;
                handler.post(() -> pageSerialized(job, finalPageFile, finalError));
            });
        }

        /**
         * Back on the main looper: it clears ioInFlight, then discards the page file if the job is
         * stale, has a pending error, failed to serialize, or would go over the spool budget;
         * otherwise it records the page and draws the next one.
         */
        private void pageSerialized(RenderJob job, File pageFile, IOException error) {
            job.ioInFlight = false;
            if (active != job || job.completed.get()) {
                if (pageFile != null) pageFile.delete();
                return;
            }
            if (job.pendingError != null) {
                if (pageFile != null) pageFile.delete();
                complete(job, job.pendingError);
                return;
            }
            if (error != null) {
                if (pageFile != null) pageFile.delete();
                complete(job, error);
                return;
            }

            long bytes = pageFile == null ? 0L : pageFile.length();
            // MevRenderBudget.acceptsSpool receives the running total and this page's size; a
            // rejected page ends the job rather than producing a shortened PDF.
            if (!MevRenderBudget.acceptsSpool(job.spoolBytes, bytes)) {
                if (pageFile != null) pageFile.delete();
                complete(job, new IOException(
                    "La impresion MEV supera el limite temporal de memoria y disco."));
                return;
            }
            job.pageFiles.add(pageFile);
            job.spoolBytes += bytes;
            job.pageIndex++;
            drawNextPage(job);
        }

        /**
         * Merges the spooled pages into the target on IO_EXECUTOR, while ioInFlight defers any
         * concurrent failure until pagesMerged runs. It returns without doing anything if another
         * I/O task is still running.
         */
        private void mergePages(RenderJob job) {
            if (!isCurrent(job) || job.ioInFlight) return;
            if (job.pageFiles.isEmpty()) {
                fail(job, "MEV no genero paginas para unir.");
                return;
            }
            job.ioInFlight = true;
            // The list is copied because job.pageFiles is cleared on the main looper while the
            // merge thread is still iterating.
            List<File> pageFiles = new ArrayList<>(job.pageFiles);
            IO_EXECUTOR.execute(() -> {
                IOException error = null;
                File targetParent = job.target.getParentFile();
                try {
                    guard.verify(context);
                    if (job.pendingError != null) throw job.pendingError;
                    // A single page is renamed onto the target; otherwise PDFBox builds the output
                    // using temp files only, in the target's directory, so large merges don't have
                    // to be held in heap memory.
                    if (!promoteSinglePage(pageFiles, job.target)) {
                        MemoryUsageSetting scratch = MemoryUsageSetting.setupTempFileOnly()
                            .setTempDir(targetParent);
                        try (PDDocument output = new PDDocument(scratch)) {
                            for (File pageFile : pageFiles) {
                                guard.verify(context);
                                // pendingError and the guard are re-checked before each page, so a
                                // cancellation stops the merge between pages instead of after all
                                // of them.
                                if (job.pendingError != null) {
                                    throw job.pendingError;
                                }
                                try (PDDocument page = PDDocument.load(pageFile,
                                    MemoryUsageSetting.setupTempFileOnly().setTempDir(targetParent))) {
                                    if (page.getNumberOfPages() != 1) {
                                        throw new IOException("Una pagina temporal MEV es invalida.");
                                    }
                                    DocumentExportManager.appendClonedDocument(output, page);
                                }
                            }
                            guard.verify(context);
                            output.save(job.target);
                        }
                    }
                    guard.verify(context);
                    if (!isPdf(job.target)) {
                        throw new IOException("MEV no genero un PDF valido.");
                    }
                    if (job.target.length() > MAX_OUTPUT_BYTES) {
                        throw new IOException(
                            "La impresion MEV supera el limite de salida seguro.");
                    }
                } catch (OutOfMemoryError e) {
                    error = new IOException("Memoria insuficiente para unir las paginas MEV.");
                } catch (Exception e) {
                    error = new IOException(message(e, "No pude unir las paginas MEV."), e);
                } finally {
                    // Page files are deleted in every case; after a successful rename the source
                    // is already gone and its delete simply returns false.
                    for (File pageFile : pageFiles) {
                        if (pageFile != null) pageFile.delete();
                    }
                }
                IOException finalError = error;
                handler.post(() -> pagesMerged(job, finalError));
            });
        }

        /**
         * Back on the main looper: it deletes the target if the job went stale or failed
         * meanwhile, otherwise it resets the scroll and completes the job successfully.
         */
        private void pagesMerged(RenderJob job, IOException error) {
            job.ioInFlight = false;
            job.pageFiles.clear();
            if (active != job || job.completed.get()) {
                job.target.delete();
                return;
            }
            if (job.pendingError != null) {
                job.target.delete();
                complete(job, job.pendingError);
            } else if (error != null) {
                job.target.delete();
                complete(job, error);
            } else {
                if (webView != null) webView.scrollTo(0, 0);
                complete(job, null);
            }
        }

        /**
         * Reschedules itself every OWNER_POLL_MS while the job is current, so a guard failure ends
         * the render even during long waits in loading or layout.
         */
        private void verifyOwner(RenderJob job) {
            if (!isCurrent(job)) return;
            try {
                guard.verify(context);
                handler.postDelayed(() -> verifyOwner(job), OWNER_POLL_MS);
            } catch (Exception e) {
                fail(job, message(e, "La cuenta cambio durante la impresion."));
            }
        }

        /**
         * The shared staleness test: callbacks for a closed session, a replaced job or an already
         * completed job all return early.
         */
        private boolean isCurrent(RenderJob job) {
            return !closed && active == job && !job.completed.get();
        }

        private void failActive(String message) {
            RenderJob job = active;
            if (job != null) fail(job, message);
        }

        private void fail(RenderJob job, String message) {
            complete(job, new IOException(message));
        }

        /**
         * The only place a job ends; calls from other threads are reposted to the main looper.
         * While background I/O is running, only the first error is stored in pendingError and the
         * call returns, because the I/O result callback will call complete again. The
         * compareAndSet makes sure cleanup and countDown happen exactly once.
         */
        private void complete(RenderJob job, IOException error) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(() -> complete(job, error));
                return;
            }
            // A null error means success unless a failure was deferred earlier, in which case that
            // stored error wins.
            IOException effectiveError = error == null ? job.pendingError : error;
            if (job.ioInFlight) {
                if (effectiveError != null && job.pendingError == null) {
                    job.pendingError = effectiveError;
                }
                return;
            }
            if (!job.completed.compareAndSet(false, true)) return;
            closePageDocument(job.activePageDocument);
            job.activePageDocument = null;
            for (File pageFile : job.pageFiles) {
                if (pageFile != null) pageFile.delete();
            }
            job.pageFiles.clear();
            job.error = effectiveError;
            if (effectiveError != null) {
                job.target.delete();
            }
            if (active == job) active = null;
            // Releases render, and closeInternal's wait on the finishing job.
            job.done.countDown();
        }

        @Override
        public void close() {
            closeInternal(false);
        }

        boolean closeForAccountChange() {
            return closeInternal(true);
        }

        /**
         * Marks the session closed, unregisters it, and has the main looper fail the active job
         * and destroy the WebView. When called off the main thread, it waits up to
         * CLOSE_TIMEOUT_MS for the teardown and, if a job was running, up to the same limit again
         * for that job to finish. On the main thread it returns at once, since waiting there would
         * block the very looper that has to finish the job.
         */
        private boolean closeInternal(boolean destroyAheadOfQueuedResumes) {
            if (closed) return true;
            closed = true;
            ACTIVE_SESSIONS.remove(sessionId);
            RenderJob finishing = active;
            CountDownLatch webViewClosed = new CountDownLatch(1);
            Runnable destroy = () -> {
                RenderJob job = active;
                if (job != null) fail(job, "Se cerro la impresion MEV.");
                WebView view = webView;
                webView = null;
                if (view != null) {
                    try {
                        view.stopLoading();
                    } catch (Exception ignored) {
                        // Closure must continue to the WebView teardown.
                    }
                    view.setWebViewClient(null);
                    view.removeAllViews();
                    view.destroy();
                }
                webViewClosed.countDown();
            };
            boolean queuedDestroy = true;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                destroy.run();
            } else {
                // For an account change the teardown is put at the front of the queue, ahead of
                // pending callbacks for the job; if posting fails, the latch is released so that
                // the wait below does not use up its whole timeout.
                queuedDestroy = destroyAheadOfQueuedResumes
                    ? handler.postAtFrontOfQueue(destroy)
                    : handler.post(destroy);
                if (!queuedDestroy) {
                    webViewClosed.countDown();
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return true;
            }
            boolean completed = false;
            try {
                completed = webViewClosed.await(CLOSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // A deferred failure may still be waiting for background I/O, so the job latch can
                // take longer to release than the WebView teardown.
                return completed && finishing != null
                    ? finishing.done.await(CLOSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    : completed;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return completed;
            }
        }

        /**
         * A URI counts only if PortalPolicy maps it to the "mev" source and MevExportPolicy
         * accepts its full string; null is rejected.
         */
        private static boolean isTrustedMevUri(Uri uri) {
            return uri != null
                && "mev".equals(PortalPolicy.sourceForUri(uri))
                && MevExportPolicy.isTrustedMevPage(uri.toString());
        }

        private static boolean isNetworkScheme(Uri uri) {
            String scheme = uri == null || uri.getScheme() == null
                ? ""
                : uri.getScheme().toLowerCase(Locale.ROOT);
            return "http".equals(scheme) || "https".equals(scheme);
        }

        private static WebResourceResponse blockedResponse() {
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                new ByteArrayInputStream(new byte[0]));
        }

        /**
         * Unwraps the JSON-encoded result of evaluateJavascript by parsing it as the single
         * element of an array, so that an encoded value such as "\"abc\"" becomes abc. Empty input
         * and the literal null become an empty string, and unparseable input is returned
         * unchanged.
         */
        private static String decodeJavascriptString(String raw) {
            String encoded = String.valueOf(raw == null ? "" : raw).trim();
            if (encoded.isEmpty() || "null".equals(encoded)) return "";
            try {
                return new JSONArray("[" + encoded + "]").optString(0, encoded);
            } catch (Exception ignored) {
                return encoded;
            }
        }

        /**
         * A light check only: the file must be at least 5 bytes and start with %PDF; any read
         * error counts as not a PDF.
         */
        private static boolean isPdf(File file) {
            if (file == null || !file.isFile() || file.length() < 5L) return false;
            try (InputStream input = new FileInputStream(file)) {
                return input.read() == '%' && input.read() == 'P'
                    && input.read() == 'D' && input.read() == 'F';
            } catch (Exception e) {
                return false;
            }
        }

        private static void closePageDocument(PdfDocument document) {
            if (document == null) return;
            try {
                document.close();
            } catch (Exception ignored) {
                // Closing a page document is best effort.
            }
        }

        /**
         * Turns runs of CR or LF into single spaces so that exception messages stay on one line,
         * and uses fallback when the result is blank.
         */
        private static String clean(CharSequence value, String fallback) {
            String text = String.valueOf(value == null ? "" : value).replaceAll("[\\r\\n]+", " ").trim();
            return text.isEmpty() ? fallback : text;
        }

        private static String message(Exception error, String fallback) {
            return clean(error == null ? "" : error.getMessage(), fallback);
        }
    }

    /**
     * State for a single render, shared between the caller, the main looper and the I/O thread,
     * which is why most fields are volatile. done is released once by complete, and pageFiles is
     * changed only on the main looper.
     */
    private static final class RenderJob {
        final String html;
        final String baseUrl;
        final File target;
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean completed = new AtomicBoolean(false);
        /**
         * The final outcome, set by complete before done is released and rethrown by render.
         */
        volatile IOException error;
        volatile boolean printStarted;
        volatile int pageCount;
        volatile int contentHeight;
        volatile int pageIndex;
        volatile int viewportWidth;
        volatile int baseViewportHeight;
        volatile int currentViewportHeight;
        volatile PdfDocument activePageDocument;
        volatile int lastResolvedContentHeight;
        /**
         * True while a serialize or merge task runs on IO_EXECUTOR; while it is set, complete only
         * records pendingError.
         */
        volatile boolean ioInFlight;
        /**
         * The first failure reported while I/O was running; it is checked by the background tasks
         * between steps and applied when their result reaches the main looper.
         */
        volatile IOException pendingError;
        volatile long spoolBytes;
        final List<File> pageFiles = new ArrayList<>();

        RenderJob(String html, String baseUrl, File target) {
            this.html = html;
            this.baseUrl = baseUrl;
            this.target = target;
        }
    }
}
