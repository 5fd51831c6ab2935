/*
 * Exports court-portal movement links as documents: a job downloads each linked file up to a
 * limit, prints MEV HTML pages to PDF through a WebView session along with their PDF attachments,
 * and then either merges all pages into one PDF with PDFBox or packs separate PDFs into a ZIP.
 * Export jobs run one at a time on one background executor, and saves of prepared files run on
 * another. A DocumentExportGuard is checked between steps and per data chunk, so a failed check
 * ends the work by exception, and a receipt records writing, completion or failure. Each job works
 * in its own cache directory, deleted at the end, and reports a JSON result to its callback.
 */
package ar.com.pelbefen.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.webkit.CookieManager;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFCloneUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static entry points and helpers. Job state lives in the locals of the queued lambdas;
 * the shared state is the two executors and the PDFBox init flag.
 */
final class DocumentExportManager {

    /**
     * Receives the final JSON result of an export or a save. It is called on the executor thread
     * that ran the job, not on the caller's thread.
     */
    interface Callback {
        void complete(JSONObject result);
    }

    private DocumentExportManager() {}

    /**
     * Queues a job that merges up to total movements, after de-duplication and sorting, into one
     * PDF and writes it straight to Downloads/PelbeFen. Null entries and per-document failures are
     * counted in failed and the loop goes on; movements past total are added to failed in the
     * result. Example: 7 unique movements, total 5, one download failing: 4 documents merged, and
     * failed is reported as 1 + (7 - 5) = 3. The job fails as a whole when no page was merged or
     * when a later step, such as the last guard check or the save, throws.
     */
    static void downloadDocuments(
            Context context,
            JSONObject expedient,
            JSONArray movements,
            int total,
            DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt,
            Callback callback
    ) {
        // The application context is taken so the queued job keeps no reference to a shorter-lived
        // caller context.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            JSONObject result = new JSONObject();
            File workDirectory = null;
            int failed = 0;
            int htmlConverted = 0;
            long transferredBytes = 0L;
            String firstError = "";
            try {
                try {
                    guard.verify(appContext);
                    ensurePdfBox(appContext);
                    // System.nanoTime gives each job a distinct folder name; mkdirs returns false
                    // both when creation fails and when the folder already exists, and either case
                    // ends the job.
                    workDirectory = new File(appContext.getCacheDir(), "pelbefen-original-export-" + System.nanoTime());
                    if (!workDirectory.mkdirs()) {
                        throw new IOException("No pude preparar la exportacion.");
                    }
                    // Entries whose URLs differ only by a download parameter are collapsed before
                    // the limit is applied, so total counts distinct documents.
                    JSONArray ordered = sortedUniqueMovements(movements);
                    int size = Math.min(total, ordered.length());
                    String title = value(expedient, "title", "Expediente");
                    value(expedient, "caseNumber", "");
                    String portalUrl = value(expedient, "url", "");

                    File mergedFile = new File(workDirectory, "originales.pdf");
                    String locationLabel;
                    int included = 0;
                    int attachmentsIncluded = 0;
                    int attachmentsFailed = 0;
                    try (MevWebViewPdfRenderer.Session htmlRenderer = MevWebViewPdfRenderer.open(appContext, guard);
                            PDDocument merged = new PDDocument(MemoryUsageSetting.setupTempFileOnly().setTempDir(workDirectory))) {
                        for (int index = 0; index < size; index++) {
                            JSONObject movement = ordered.optJSONObject(index);
                            if (movement == null) {
                                failed++;
                                continue;
                            }
                            DownloadedAsset asset = null;
                            try {
                                guard.verify(appContext);
                                // The running transferredBytes is passed so downloadRaw can refuse
                                // a document that would push this job past MAX_JOB_BYTES.
                                asset = downloadDocument(appContext, movement, portalUrl, transferredBytes, guard, htmlRenderer);
                                transferredBytes += asset.transferredBytes;
                                // The downloaded PDF is loaded and its pages are cloned into
                                // merged, with a guard check before each page, before the finally
                                // deletes the downloaded file.
                                try (PDDocument source = PDDocument.load(
                                        asset.file, MemoryUsageSetting.setupTempFileOnly().setTempDir(workDirectory))) {
                                    appendClonedDocument(merged, source, () -> guard.verify(appContext));
                                }
                                included++;
                                if (asset.convertedHtml) {
                                    htmlConverted++;
                                }
                                attachmentsIncluded += asset.attachmentsIncluded;
                                attachmentsFailed += asset.attachmentsFailed;
                            } catch (Exception error) {
                                failed++;
                                if (firstError.isEmpty()) {
                                    firstError = safeError(error, "No se pudo leer el documento.");
                                }
                            } finally {
                                if (asset != null) {
                                    asset.file.delete();
                                }
                            }
                        }
                        // With no merged page, the first per-document error describes the problem
                        // better than a generic text, so it becomes the job's failure message.
                        if (merged.getNumberOfPages() == 0) {
                            throw new IOException(firstError.isEmpty()
                                    ? "Los enlaces seleccionados no devolvieron un PDF valido. Verifica la sesion del portal."
                                    : firstError);
                        }
                        merged.save(mergedFile);
                    }

                    String filename = exportFilename(title, ordered, false);
                    result.put("ok", true);
                    result.put("saved", 1);
                    // failed includes the movements beyond total; Math.max keeps that part at zero
                    // when total exceeds the list length.
                    result.put("failed", failed + Math.max(0, ordered.length() - total));
                    result.put("documentsIncluded", included);
                    result.put("htmlDocumentsConverted", htmlConverted);
                    // mevDocumentsRendered repeats htmlDocumentsConverted, since in this code only
                    // MEV HTML pages are converted to PDF.
                    result.put("mevDocumentsRendered", htmlConverted);
                    result.put("mevAttachmentsIncluded", attachmentsIncluded);
                    result.put("mevAttachmentsFailed", attachmentsFailed);
                    locationLabel = downloadsLabel(appContext);
                    result.put("location", locationLabel);
                    int beyondLimit = Math.max(0, ordered.length() - total);
                    int finalFailures = failed + beyondLimit;
                    // A message is added only when something needs notice: failures, MEV pages
                    // printed from HTML, or missing attachments. Example: 4 merged, 1 failure and
                    // 2 printed MEV pages give the joined-documents sentence with 4 and 1,
                    // followed by the note about 2 pages printed with their original layout.
                    if (finalFailures > 0 || htmlConverted > 0 || attachmentsFailed > 0) {
                        String renderNote = htmlConverted > 0
                                ? " " + htmlConverted + " movimientos MEV se imprimieron con su diseño original."
                                : "";
                        String attachmentNote = attachmentsIncluded > 0
                                ? " Se incorporaron " + attachmentsIncluded + " adjuntos PDF de MEV."
                                : "";
                        String failureNote = attachmentsFailed > 0
                                ? " " + attachmentsFailed + " adjuntos MEV no estaban disponibles."
                                : "";
                        String message = "Se unieron " + included + " documentos; " + finalFailures
                                + " no estaban disponibles." + renderNote + attachmentNote + failureNote;
                        result.put("message", message);
                    }
                    // The guard is checked once more before the receipt moves to writing, so a
                    // failed check here leaves nothing written to Downloads.
                    guard.verify(appContext);
                    receipt.markWriting();
                    saveToDownloads(appContext, mergedFile, filename, guard, receipt);
                    receipt.complete(result);
                } catch (OutOfMemoryError error) {
                    putSafe(result, "ok", false);
                    putSafe(result, "saved", 0);
                    putSafe(result, "message", "Memoria insuficiente para unir estos documentos.");
                    applyReceiptFailure(receipt, result);
                } catch (Exception error) {
                    putSafe(result, "ok", false);
                    putSafe(result, "saved", 0);
                    // failed holds the per-document count reached before the failure; the
                    // movements beyond total are not added in this path.
                    putSafe(result, "failed", failed);
                    putSafe(result, "message", safeError(error, "No pude descargar los documentos."));
                    applyReceiptFailure(receipt, result);
                }
            } finally {
                // The work folder, with downloads, temp buffers and the merged file, is removed
                // whether or not the job succeeded; delete failures are ignored.
                deleteTree(workDirectory);
            }
            callback.complete(result);
        });
    }

    /**
     * Result of fetching one movement: the PDF to merge or zip, an optional separate attachments
     * PDF, whether the PDF was printed from MEV HTML, the bytes fetched, and attachment counts.
     * The holder deletes its files with close, or deletes file directly when attachmentsFile
     * cannot be set.
     */
    private static final class DownloadedAsset {
        final File file;
        /**
         * Set only when the printed MEV page is delivered on its own and at least one attachment
         * was merged into a second PDF; null otherwise.
         */
        final File attachmentsFile;
        final boolean convertedHtml;
        /**
         * Bytes fetched for this movement: for MEV, the HTML page plus the printed PDF size plus
         * every attachment fetched, counted against the job's limit.
         */
        final long transferredBytes;
        final int attachmentsIncluded;
        final int attachmentsFailed;

        DownloadedAsset(File file, boolean convertedHtml, long transferredBytes, int attachmentsIncluded, int attachmentsFailed) {
            this(file, null, convertedHtml, transferredBytes, attachmentsIncluded, attachmentsFailed);
        }

        DownloadedAsset(
                File file,
                File attachmentsFile,
                boolean convertedHtml,
                long transferredBytes,
                int attachmentsIncluded,
                int attachmentsFailed
        ) {
            this.file = file;
            this.attachmentsFile = attachmentsFile;
            this.convertedHtml = convertedHtml;
            this.transferredBytes = transferredBytes;
            this.attachmentsIncluded = attachmentsIncluded;
            this.attachmentsFailed = attachmentsFailed;
        }

        /**
         * Deletes both files; delete failures are ignored.
         */
        void close() {
            file.delete();
            if (attachmentsFile != null) {
                attachmentsFile.delete();
            }
        }
    }
    /**
     * Applied to each single download, each printed MEV PDF and each movement's merged
     * attachments.
     */
    private static final long MAX_DOCUMENT_BYTES = 104857600L;
    /**
     * HTML pages larger than 8 MiB are neither decoded nor printed.
     */
    private static final long MAX_HTML_BYTES = 8388608L;
    /**
     * Job-wide cap for the jobs that pass running byte totals; prepareExport passes zero instead
     * and enforces a transfer budget of the same size.
     */
    private static final long MAX_JOB_BYTES = 367001600L;
    /**
     * A request follows at most eight redirects, so one URL costs at most nine requests.
     */
    private static final int MAX_REDIRECTS = 8;
    /**
     * Captures the name after charset=, with optional quotes; it is matched against the
     * Content-Type plus the first 8 KiB of the page.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("(?i)charset\\s*=\\s*[\\\"']?([A-Za-z0-9._-]+)");
    /**
     * Matches HTML comments and whole script-like or head elements up to their own closing tag,
     * through the backreference, so their text is dropped before login phrases are searched.
     */
    private static final Pattern HTML_NO_CONTENT = Pattern.compile(
            "(?is)<!--.*?-->|<(script|style|noscript|template|svg|canvas|iframe|object|head)\\b[^>]*>.*?</\\1\\s*>");
    /**
     * Finds a password input; the backreference makes the closing quote match the opening one, or
     * be absent when unquoted.
     */
    private static final Pattern HTML_PASSWORD = Pattern.compile("(?is)<input\\b[^>]*type\\s*=\\s*([\\\"']?)password\\1");
    /**
     * Export jobs are serialised: a second export waits until the running one ends.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Saves run on their own thread, so a save is not queued behind a running export.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Guards the one-time PDFBox resource initialisation for the whole process.
     */
    private static final AtomicBoolean PDF_BOX_READY = new AtomicBoolean(false);

    /**
     * Receives a stage name, a percent clamped to 0..100, a message and done/total counts;
     * exceptions it throws are swallowed by report.
     */
    interface ProgressCallback {
        void update(String stage, int percent, String message, int done, int total);
    }

    /**
     * Queues a job like downloadDocuments that writes the merged PDF to Downloads, but it skips
     * entries without a URL silently, attempts at most maxDocuments downloads and counts the rest
     * as failed, and checks the saved file's PDF signature before delivery. Example: 6 unique
     * movements, maxDocuments 4, one failing download: 3 documents merged and failed = 1 + 2 = 3.
     */
    static void downloadCasePdf(Context context,
                                final JSONObject item,
                                final JSONArray movements,
                                final int maxDocuments,
                                final DocumentExportGuard guard,
                                final DocumentExportReceiptStore.Receipt receipt,
                                final Callback callback) {
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            JSONObject result = new JSONObject();
            File workDir = null;
            int failed = 0;
            try {
                guard.verify(app);
                ensurePdfBox(app);
                workDir = new File(app.getCacheDir(), "pelbefen-pdf-export-" + System.nanoTime());
                if (!workDir.mkdirs()) throw new IOException("No pude preparar la exportacion.");

                String title = value(item, "title", "Expediente");
                value(item, "caseNumber", "");
                value(item, "source", "").toUpperCase(Locale.ROOT);
                String caseUrl = value(item, "url", "");
                JSONArray unique = sortedUniqueMovements(movements);
                File output = new File(workDir, "expediente.pdf");
                int attempted = 0;
                int skipped = 0;
                int saved = 0;
                int htmlConverted = 0;
                int attachmentsIncluded = 0;
                int attachmentsFailed = 0;
                long bytes = 0L;
                String firstProblem = "";

                try (MevWebViewPdfRenderer.Session renderSession =
                             MevWebViewPdfRenderer.open(app, guard);
                     PDDocument merged = new PDDocument(
                             MemoryUsageSetting.setupTempFileOnly().setTempDir(workDir))) {
                    for (int index = 0; index < unique.length(); index++) {
                        JSONObject document = unique.optJSONObject(index);
                        // value returns the empty fallback for a null entry, so null entries are
                        // skipped here without being counted.
                        if (value(document, "url", "").isEmpty()) continue;
                        // Failed attempts also use up the limit; once maxDocuments attempts are
                        // made, the rest are counted without downloading.
                        if (attempted >= maxDocuments) {
                            skipped++;
                            continue;
                        }
                        attempted++;
                        DownloadedAsset asset = null;
                        try {
                            guard.verify(app);
                            asset = downloadDocument(
                                    app, document, caseUrl, bytes, guard, renderSession);
                            bytes += asset.transferredBytes;
                            try (PDDocument part = PDDocument.load(
                                    asset.file,
                                    MemoryUsageSetting.setupTempFileOnly().setTempDir(workDir))) {
                                appendClonedDocument(merged, part, () -> guard.verify(app));
                            }
                            saved++;
                            if (asset.convertedHtml) htmlConverted++;
                            attachmentsIncluded += asset.attachmentsIncluded;
                            attachmentsFailed += asset.attachmentsFailed;
                        } catch (Exception e) {
                            failed++;
                            if (firstProblem.isEmpty()) firstProblem = safeError(e,
                                    "No se pudo leer el documento.");
                        } finally {
                            if (asset != null) asset.file.delete();
                        }
                    }
                    // Movements left out by the document limit are reported as failed.
                    failed += skipped;
                    // saved also counts a PDF that had no pages, because appending an empty
                    // document adds nothing without throwing, so the page count is checked as
                    // well.
                    if (saved == 0 || merged.getNumberOfPages() == 0) {
                        throw new IOException(firstProblem.isEmpty()
                                ? "Ningun enlace devolvio un documento real. Inicia sesion en el portal y reintenta."
                                : firstProblem);
                    }
                    merged.save(output);
                }
                // The written file itself must start with the %PDF signature before it is
                // delivered.
                if (!looksLikePdf(output)) throw new IOException("El PDF generado no es valido.");

                String filename = exportFilename(title, unique, false);
                result.put("ok", true);
                result.put("saved", 1);
                result.put("failed", failed);
                    result.put("documentsIncluded", saved);
                    result.put("htmlDocumentsConverted", htmlConverted);
                    result.put("mevDocumentsRendered", htmlConverted);
                    result.put("mevAttachmentsIncluded", attachmentsIncluded);
                    result.put("mevAttachmentsFailed", attachmentsFailed);
                result.put("location", downloadsLabel(app));
                // Example: 3 saved and 2 failed give the sentence about 3 real judicial documents
                // and 2 links without a valid PDF, followed by the MEV notes and, when present,
                // the first problem's text.
                if (failed > 0 || htmlConverted > 0 || attachmentsFailed > 0) {
                    StringBuilder message = new StringBuilder()
                            .append("El PDF incluye ").append(saved)
                            .append(" documentos judiciales reales. ")
                            .append(failed)
                            .append(" enlaces no devolvieron un PDF valido.");
                    String movement = htmlConverted > 0
                            ? " " + htmlConverted
                            + " movimientos MEV se imprimieron con su diseño original."
                            : "";
                    message.append(movement);
                    if (attachmentsIncluded > 0) {
                        message.append(" Se incorporaron ")
                                .append(attachmentsIncluded)
                                .append(" adjuntos PDF de MEV.");
                    }
                    String attachmentProblems = attachmentsFailed > 0
                            ? " " + attachmentsFailed + " adjuntos MEV no estaban disponibles."
                            : "";
                    message.append(attachmentProblems);
                    message.append(firstProblem.isEmpty() ? "" : " Primer problema: " + firstProblem);
                    result.put("message", message.toString());
                }
                guard.verify(app);
                receipt.markWriting();
                saveToDownloads(app, output, filename, guard, receipt);
                receipt.complete(result);
            } catch (OutOfMemoryError error) {
                putSafe(result, "ok", false);
                putSafe(result, "saved", 0);
                putSafe(result, "message", "Memoria insuficiente para unir este expediente.");
                applyReceiptFailure(receipt, result);
            } catch (Exception e) {
                putSafe(result, "ok", false);
                putSafe(result, "saved", 0);
                putSafe(result, "failed", failed);
                putSafe(result, "message", safeError(e, "No pude generar el PDF del expediente."));
                applyReceiptFailure(receipt, result);
            } finally {
                deleteTree(workDir);
            }
            callback.complete(result);
        });
    }

    /**
     * Queues a prepare job through prepareExport: the export is built and moved into the private
     * artifacts folder, and the result marks delivery as pending, carrying the file's path for a
     * later save to a chosen location.
     */
    static void prepareDocuments(Context context,
                                 JSONObject item,
                                 JSONArray movements,
                                 int maxDocuments,
                                 String caseUrl,
                                 String source,
                                 DocumentExportGuard guard,
                                 DocumentExportReceiptStore.Receipt receipt,
                                 ProgressCallback progress,
                                 Callback callback) {
        prepareExport(context, item, movements, maxDocuments, caseUrl, source, true,
                guard, receipt, progress, callback);
    }

    /**
     * Queues the same prepare job as prepareDocuments; only the boolean passed to prepareExport
     * differs.
     */
    static void prepareCasePdf(Context context,
                               JSONObject item,
                               JSONArray movements,
                               int maxDocuments,
                               String caseUrl,
                               String source,
                               DocumentExportGuard guard,
                               DocumentExportReceiptStore.Receipt receipt,
                               ProgressCallback progress,
                               Callback callback) {
        prepareExport(context, item, movements, maxDocuments, caseUrl, source, false,
                guard, receipt, progress, callback);
    }

    /**
     * Builds the export in a job-specific cache folder, merging all PDFs into one document or
     * writing each as a ZIP entry, optionally branding pages, then moves the file into
     * pelbefen-export-artifacts and reports its path under _artifactPath. Upcoming movements are
     * fetched ahead while earlier ones are merged; movements already checkpointed are left out of
     * prefetching and restored instead. Per-movement failures are recorded in skipped with a code,
     * and a failure after a ZIP entry began ends the job.
     */
    private static void prepareExport(Context context, JSONObject expediente, JSONArray movimientos, int limit, String outputMode, String format, boolean authorizeSignedUrls, DocumentExportGuard guard, DocumentExportReceiptStore.Receipt receipt, ProgressCallback progress, Callback callback) {
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            JSONObject result = new JSONObject();
            JSONArray skipped = new JSONArray();
            File workDir = null;
            File outputFile = null;
            boolean delivered = false;
            int exported = 0;
            int failed = 0;
            int htmlConverted = 0;
            int attachmentsIncluded = 0;
            int attachmentsFailed = 0;
            String firstError = "";
            // When set, the guard's background key names both the work folder and the artifact,
            // tying both to this job.
            final String receiptId = guard.backgroundArtifactKey();
            try {
                // Unknown output modes become branded and unknown delivery modes become merged, so
                // missing values give branded, merged output.
                final String safeOutputMode = normalizedOutputMode(outputMode);
                final String deliveryMode = normalizedDeliveryMode(format);
                final boolean branded = "branded".equals(safeOutputMode);
                final boolean separateZip = "separate_zip".equals(deliveryMode);
                guard.verify(appContext);
                ensurePdfBox(appContext);
                report(progress, "start", 2, separateZip ? "Preparando PDFs separados..." : "Preparando PDF...", 0, movimientos.length());
                File internalRoot = appContext.getCacheDir();
                // mkdirs returns false for an existing folder too, so a leftover folder with the
                // same job name stops the export here.
                workDir = new File(
                    internalRoot,
                    receiptId.isEmpty() ? ("pelbefen-pdf-export-" + System.nanoTime()) : ("pelbefen-pdf-export-job-" + receiptId)
                );
                if (!workDir.mkdirs()) {
                    throw new IOException("No pude preparar la exportacion.");
                }
                String expedienteTitle = value(expediente, "title", "Expediente");
                value(expediente, "caseNumber", "");
                String firstUrl = value(expediente, "url", "");
                final JSONArray orderedMovements = sortedUniqueMovements(movimientos);
                // limit bounds how many ordered movements are fetched; the rest are reported as
                // limit skips after the loop.
                final int total = Math.min(limit, orderedMovements.length());
                // Shared for the whole job so entry names stay unique within one archive.
                LinkedHashSet<String> usedNames = new LinkedHashSet<>();
                final String expectedEnding = separateZip ? ".zip" : ".pdf";
                File mergedFile = new File(workDir, separateZip ? "documentos.zip" : "expediente.pdf");
                // ZIP mode has no merged document; when one exists it is closed in the outer
                // finally.
                PDDocument merged = separateZip
                    ? null
                    : new PDDocument(MemoryUsageSetting.setupTempFileOnly().setTempDir(workDir));
                // 350 MiB across every fetch of this job, including restored checkpoints and MEV
                // attachments, in place of the running byte total the other jobs pass.
                ExportTransferBudget exportBudget = new ExportTransferBudget(350L * 1024L * 1024L);
                final DocumentExportCheckpoints checkpoints = guard.checkpoints();
                try {
                    // Resources close in reverse order: the ZIP stream, then the prefetcher, then
                    // the MEV render session. The prefetcher's first function marks which offsets
                    // to fetch ahead: allowed PJN, EJE or MEV links that are not yet checkpointed;
                    // ExportFetchAttempt.close and guard.abortPendingTransfers are handed to it as
                    // its close and abort actions.
                    try (MevWebViewPdfRenderer.Session mevSession = MevWebViewPdfRenderer.open(appContext, guard);
                         OrderedExportPrefetch<ExportFetchAttempt> prefetch = new OrderedExportPrefetch<>(
                             total, 4,
                             offset -> canPrefetchMovement(orderedMovements.optJSONObject(offset))
                                 && !hasAcquiredCheckpoint(checkpoints, orderedMovements.optJSONObject(offset)),
                             offset -> {
                                 // Runs one prefetch: it rechecks the checkpoint and returns null
                                 // when the movement was acquired meanwhile, otherwise starts
                                 // fetching the first candidate URL.
                                 guard.verify(appContext);
                                 JSONObject movement = orderedMovements.optJSONObject(offset);
                                 if (movement == null) throw new IOException("El movimiento seleccionado no es valido.");
                                 if (hasAcquiredCheckpoint(checkpoints, movement)) return null;
                                 return prefetchFirstCandidate(appContext, movement, firstUrl, guard, exportBudget);
                             },
                             ExportFetchAttempt::close,
                             guard::abortPendingTransfers
                         );
                         ZipOutputStream zip = separateZip
                             ? new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mergedFile)))
                             : null) {
                        for (int i = 0; i < total; i++) {
                            JSONObject movement = orderedMovements.optJSONObject(i);
                            DownloadedAsset asset = null;
                            // Once an entry is being written, a failure may leave the ZIP unusable,
                            // so it ends the whole export instead of skipping the movement.
                            boolean zipEntryStarted = false;
                            try {
                                if (movement == null) {
                                    throw new IOException("El movimiento seleccionado no es valido.");
                                }
                                guard.verify(appContext);
                                // The prefetched attempt is closed as soon as downloadDocument
                                // returns or throws; downloadDocument takes its download only when
                                // the first candidate URL is tried without a restored checkpoint.
                                try (ExportFetchAttempt firstAttempt = prefetch.take(i)) {
                                    guard.verify(appContext);
                                    // previousBytes is 0 because exportBudget enforces the job
                                    // total here; separateZip tells the MEV path to keep the
                                    // printed page and its attachments as two files.
                                    asset = downloadDocument(appContext, movement, firstUrl, 0L, guard, mevSession, exportBudget, firstAttempt, separateZip);
                                }
                                guard.verify(appContext);
                                if (separateZip) {
                                    File entryFile = asset.file;
                                    File entryAttachments = asset.attachmentsFile;
                                    File brandedFile = null;
                                    File brandedAttachments = null;
                                    try {
                                        if (branded) {
                                            // In ZIP mode each file gets its own branded copy,
                                            // with the letterhead on its first page; the copies
                                            // are deleted in the finally after zipping.
                                            brandedFile = brandedCopy(asset.file, movement, workDir, () -> guard.verify(appContext));
                                            entryFile = brandedFile;
                                            if (entryAttachments != null) {
                                                brandedAttachments = brandedCopy(entryAttachments, movement, workDir, () -> guard.verify(appContext));
                                                entryAttachments = brandedAttachments;
                                            }
                                        }
                                        // Names come from the movement and are made unique against
                                        // usedNames; the attachments file gets a name of its own.
                                        String entryName = DocumentExportNames.uniqueMovement(movement, true, false, usedNames);
                                        String attachmentsName = entryAttachments == null
                                            ? null
                                            : DocumentExportNames.uniqueMovement(movement, true, true, usedNames);
                                        // Set just before the first write to the archive, because
                                        // from here a failure cannot be undone within the ZIP
                                        // stream.
                                        zipEntryStarted = true;
                                        appendZipEntry(zip, entryFile, entryName, appContext, guard);
                                        if (entryAttachments != null) {
                                            appendZipEntry(zip, entryAttachments, attachmentsName, appContext, guard);
                                        }
                                    } finally {
                                        if (brandedFile != null) brandedFile.delete();
                                        if (brandedAttachments != null) brandedAttachments.delete();
                                    }
                                } else {
                                    // pageOffset marks where this movement's pages start, so
                                    // branding touches only them and puts the letterhead on their
                                    // first page.
                                    try (PDDocument part = PDDocument.load(asset.file, MemoryUsageSetting.setupTempFileOnly().setTempDir(workDir))) {
                                        int pageOffset = merged.getNumberOfPages();
                                        appendClonedDocument(merged, part, () -> guard.verify(appContext));
                                        if (branded) addPelbeFenBranding(merged, movement, pageOffset, merged.getNumberOfPages());
                                    }
                                }
                                exported++;
                                if (asset.convertedHtml) {
                                    htmlConverted++;
                                }
                                attachmentsIncluded += asset.attachmentsIncluded;
                                attachmentsFailed += asset.attachmentsFailed;
                            } catch (Exception itemError) {
                                // A guard failure escapes the item handler here, so a failed check
                                // ends the job as a whole instead of marking each remaining
                                // movement skipped.
                                guard.verify(appContext);
                                if (zipEntryStarted) {
                                    throw itemError;
                                }
                                failed++;
                                if (firstError.isEmpty()) {
                                    firstError = safeError(itemError, "No se pudo leer el documento.");
                                }
                                // Login failures, recognised by their message, get the code
                                // login_required; any other failure gets unavailable.
                                skipped.put(skippedMovement(movement, i, itemError, isLoginError(itemError) ? "login_required" : "unavailable"));
                            } finally {
                                if (asset != null) {
                                    asset.close();
                                }
                            }
                            // Item progress spans 8 to 84 percent. Example: total 4 and i = 0
                            // gives round(0.25 * 76) + 8 = 27, and the last item gives 84.
                            // Math.max avoids dividing by zero when total is 0.
                            int percent = Math.round((i + 1.0F) / Math.max(1, total) * 76.0F) + 8;
                            report(progress, separateZip ? "separate" : "prepare", percent, "Preparando documentos " + (i + 1) + "/" + total + "...", i + 1, total);
                        }
                        // Starts at the same min(limit, length) as total, so every movement past
                        // the limit is reported once with code limit and counted as failed.
                        for (int limitIndex = Math.min(limit, orderedMovements.length()); limitIndex < orderedMovements.length(); limitIndex++) {
                            failed++;
                            skipped.put(skippedMovement(orderedMovements.optJSONObject(limitIndex), limitIndex, new IOException("Supera el limite autorizado para esta descarga."), "limit"));
                        }
                        // exported counts movements handled; merged mode also checks the page
                        // count because an empty PDF can still be counted.
                        if (exported == 0 || (!separateZip && merged.getNumberOfPages() == 0)) {
                            throw new IOException(firstError.isEmpty()
                                ? "Ningun enlace devolvio un documento real. Inicia sesion en el portal y reintenta."
                                : firstError);
                        }
                        guard.verify(appContext);
                        report(progress, separateZip ? "zip" : "merge", 90, separateZip ? "Cerrando archivo ZIP..." : "Uniendo documentos...", exported, total);
                        if (separateZip) {
                            // finish writes the ZIP central directory while the stream is still
                            // open; the try then closes it.
                            zip.finish();
                        } else {
                            merged.save(mergedFile);
                        }
                    }
                } finally {
                    if (merged != null) merged.close();
                }
                // Checks the signature of the finished file: PK for ZIP, %PDF for PDF.
                if (!(separateZip ? looksLikeZip(mergedFile) : looksLikePdf(mergedFile))) {
                    throw new IOException(separateZip ? "El ZIP generado no es valido." : "El PDF generado no es valido.");
                }
                String filename = exportFilename(expedienteTitle, orderedMovements, separateZip);
                guard.verify(appContext);
                // The file is moved out of workDir before the finally deletes that folder.
                outputFile = promoteArtifact(appContext, mergedFile, filename, expectedEnding, guard, receiptId);
                result.put("ok", true);
                // saved is 0 because nothing has reached a user location yet; deliveryPending
                // marks that a save or share step follows.
                result.put("saved", 0);
                result.put("failed", failed);
                result.put("documentsIncluded", exported);
                result.put("htmlDocumentsConverted", htmlConverted);
                result.put("mevDocumentsRendered", htmlConverted);
                result.put("mevAttachmentsIncluded", attachmentsIncluded);
                result.put("mevAttachmentsFailed", attachmentsFailed);
                result.put("skipped", skipped);
                result.put("outputMode", safeOutputMode);
                result.put("deliveryMode", deliveryMode);
                result.put("filename", filename);
                result.put("mimeType", separateZip ? "application/zip" : "application/pdf");
                result.put("deliveryPending", true);
                // Private path read back by preparedArtifact; publicResult strips this key from
                // copies.
                result.put("_artifactPath", outputFile.getAbsolutePath());
                if (failed > 0 || htmlConverted > 0 || attachmentsFailed > 0) {
                    result.put(
                        "message",
                        (separateZip ? "El ZIP incluye " : "El PDF incluye ") + exported + " documentos judiciales reales. " + failed + " enlaces no estaban disponibles."
                            + (htmlConverted > 0 ? " " + htmlConverted + " movimientos MEV se imprimieron con su diseno original." : "")
                            + (attachmentsIncluded > 0 ? " Se incorporaron " + attachmentsIncluded + " adjuntos PDF de MEV." : "")
                            + (attachmentsFailed > 0 ? " " + attachmentsFailed + " adjuntos MEV no estaban disponibles." : "")
                            + (firstError.isEmpty() ? "" : " Primer problema: " + firstError)
                    );
                }
                // Preparation stops at 96 percent; the save step reports 98 and 100.
                report(progress, "delivery", 96, "Archivo listo. Elegi donde guardarlo o compartilo.", exported, total);
                delivered = true;
            } catch (OutOfMemoryError outOfMemory) {
                putSafe(result, "ok", false);
                putSafe(result, "saved", 0);
                putSafe(result, "skipped", skipped);
                putSafe(result, "message", "Memoria insuficiente para preparar esta exportacion.");
                applyReceiptFailure(receipt, result);
            } catch (Exception fatalError) {
                putSafe(result, "ok", false);
                putSafe(result, "saved", 0);
                putSafe(result, "failed", failed);
                putSafe(result, "skipped", skipped);
                putSafe(result, "message", safeError(fatalError, "No pude preparar la exportacion."));
                applyReceiptFailure(receipt, result);
            } finally {
                // Only an artifact that reached delivery outlives the job directory.
                if (!delivered && outputFile != null) {
                    outputFile.delete();
                }
                deleteTree(workDir);
            }
            callback.complete(result);
        });
    }

    /**
     * A step check that throws to stop work; the callers here pass lambdas that call guard.verify.
     */
    interface ArtifactCheckpoint { void verify() throws IOException; }

    /** Saves a prepared artifact and deletes the local copy once it is written. */
    static void savePreparedArtifact(Context context, File source, Uri destination,
            JSONObject publicMetadata, DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt, ProgressCallback progress,
            Callback callback) {
        // No delivery authorization is passed, so the write counts as started from the outset and
        // the local file is deleted after a successful save.
        saveArtifact(context, source, destination, publicMetadata, guard, receipt,
                progress, null, callback);
    }

    /** Saves a ready artifact after checking its delivery authorization; the local copy is kept. */
    static void saveReadyArtifact(Context context, File source, Uri destination,
            JSONObject publicMetadata, DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt,
            JSONObject deliveryAuthorization, Callback callback) {
        // Passes the authorization and no progress listener; saveArtifact checks the authorization
        // before it marks the receipt as writing.
        saveArtifact(context, source, destination, publicMetadata, guard, receipt,
                null, deliveryAuthorization, callback);
    }

    /**
     * Copies a prepared artifact to a content Uri on SAVE_EXECUTOR. The source must still be a
     * file directly inside one of the artifacts folders. With an authorization, the job check is
     * tried first and, when it fails, DocumentExportUsage.verifyDelivery is used; a job
     * authorization is checked again after the guard check. The receipt records the destination
     * before copying and the result after it.
     */
    private static void saveArtifact(Context context, File source, Uri destination,
            JSONObject publicMetadata, DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt, ProgressCallback progress,
            JSONObject deliveryAuthorization, Callback callback) {
        Context appContext = context.getApplicationContext();
        SAVE_EXECUTOR.execute(() -> {
            JSONObject output = publicResult(publicMetadata);
            // Without an authorization the write is treated as started from the outset, so any
            // failure goes through applyReceiptFailure.
            boolean writeStarted =
                    deliveryAuthorization == null;
            try {
                if (!isPreparedArtifact(appContext, source) || destination == null) {
                    throw new IOException("El archivo preparado ya no esta disponible.");
                }
                guard.verify(appContext);
                if (deliveryAuthorization != null) {
                    boolean jobAuthorized = DocumentExportJobs.verifyDeliveryAuthorization(
                            appContext, deliveryAuthorization);
                    if (!jobAuthorized) {
                        DocumentExportUsage.verifyDelivery(
                                appContext, deliveryAuthorization);
                    }
                    guard.verify(appContext);
                    // Rechecked after the guard check, so a job authorization that stopped being
                    // valid in between stops the save before any write.
                    if (jobAuthorized && !DocumentExportJobs.verifyDeliveryAuthorization(
                            appContext, deliveryAuthorization)) {
                        throw new IOException("La autorizacion de entrega ya no es valida.");
                    }
                    receipt.markWriting();
                    writeStarted = true;
                }
                // The destination is recorded before any byte is copied.
                receipt.markPrepared(destination);
                report(progress, "save", 98, "Guardando en la ubicacion elegida...", 1, 1);
                ContentResolver resolver = appContext.getContentResolver();
                try (InputStream in = new BufferedInputStream(new FileInputStream(source));
                     OutputStream out = resolver.openOutputStream(destination, "w")) {
                    if (out == null) throw new IOException("Android no permitio escribir el archivo.");
                    copy(in, out, appContext, guard);
                    guard.verify(appContext);
                }
                output.put("ok", true);
                output.put("saved", 1);
                output.put("deliveryPending", false);
                output.put("deliveryAction", "save");
                output.put("location", "ubicacion elegida");
                output.put("uri", destination.toString());
                // complete runs before the local copy is removed, so a failed delete leaves the
                // receipt already completed.
                receipt.complete(output);
                // Artifacts saved under a delivery authorization stay on disk.
                if (deliveryAuthorization == null)
                    source.delete();
                report(progress, "done", 100, "Archivo guardado.", 1, 1);
            } catch (Exception error) {
                // Only an authorized save that failed before markWriting, with a known outcome, is
                // reported as still pending, and the receipt's claim is left as it is in that
                // case.
                if (deliveryAuthorization != null && !writeStarted && !receipt.outcomeUnknown()) {
                    // The authorized write never started, so the delivery is still pending.
                    putSafe(output, "deliveryNotStarted", true);
                    putSafe(output, "deliveryPending", true);
                } else {
                    applyReceiptFailure(receipt, output);
                }
                putSafe(output, "ok", false);
                putSafe(output, "saved", 0);
                putSafe(output, "message", safeError(error,
                        "No pude guardar el archivo en la ubicacion elegida."));
            }
            callback.complete(output);
        });
    }

    /** Returns a copy without the local artifact path. */
    static JSONObject publicResult(JSONObject source) {
        JSONObject copy;
        try {
            // Copying through toString gives a separate object, so removing _artifactPath leaves
            // the source intact; a serialisation failure yields an empty object.
            copy = source == null ? new JSONObject() :
                    new JSONObject(source.toString());
        } catch (Exception ignored) {
            copy = new JSONObject();
        }
        copy.remove("_artifactPath");
        return copy;
    }

    /**
     * Returns the file named by _artifactPath only when it still passes isPreparedArtifact; an
     * empty path or a file elsewhere gives null.
     */
    static File preparedArtifact(Context context, JSONObject result) {
        String raw = result == null ? "" : result.optString("_artifactPath", "");
        File file = raw.isEmpty() ? null : new File(raw);
        return isPreparedArtifact(context.getApplicationContext(), file) ?
                file : null;
    }

    /**
     * Canonical paths resolve '..' segments and symbolic links, and the parent must equal one of
     * the two artifact folders exactly, so files in subfolders are rejected. An IOException while
     * resolving counts as not prepared.
     */
    static boolean isPreparedArtifact(Context context, File file) {
        if (file == null || !file.isFile()) return false;
        try {
            File cache = new File(context.getCacheDir(), "pelbefen-export-artifacts")
                    .getCanonicalFile();
            File internal = new File(context.getFilesDir(), "pelbefen-export-artifacts")
                    .getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && (cache.equals(parent) || internal.equals(parent));
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Only 'original', in any case, keeps original; null, empty or anything else gives branded.
     */
    static String normalizedOutputMode(String value) {
        String mode = String.valueOf(value == null ? "" : value).trim();
        return "original".equalsIgnoreCase(mode) ? "original" : "branded";
    }

    /**
     * Example: ' Separate-Zip ' becomes 'separate_zip'; every other value, null included, gives
     * merged.
     */
    static String normalizedDeliveryMode(String value) {
        String mode = String.valueOf(value == null ? "" : value)
                .trim().toLowerCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        return "separate_zip".equals(mode) ? "separate_zip" : "merged";
    }

    /**
     * Example: 'MEV' or ' mev ' gives false; null or any other tag gives true.
     */
    static boolean shouldAddLetterhead(String sourceTag) {
        // MEV documents get only the footer, no letterhead.
        return !"mev".equalsIgnoreCase(String.valueOf(sourceTag == null ? "" : sourceTag).trim());
    }

    /**
     * A null listener is allowed. Values are clamped before the call, and an exception from the
     * listener is ignored so it does not fail the job.
     */
    private static void report(ProgressCallback callback, String stage,
            int percent, String detail, int done, int total) {
        if (callback == null) return;
        try {
            callback.update(stage, Math.max(0, Math.min(100, percent)),
                    detail, Math.max(0, done), Math.max(0, total));
        } catch (Exception ignored) {
            // Progress listener failures are ignored.
        }
    }

    /**
     * Same as the three-argument form without a per-page check.
     */
    static void appendClonedDocument(PDDocument target, PDDocument source) throws IOException {
        appendClonedDocument(target, source, null);
    }

    /**
     * Each page dictionary is deep-cloned into target with one PDFCloneUtility and added in source
     * order. A null or empty document adds nothing. The checkpoint runs before each page, so a
     * long document can stop part-way with some pages already appended.
     */
    static void appendClonedDocument(PDDocument target, PDDocument source,
            ArtifactCheckpoint checkpoint) throws IOException {
        if (target == null || source == null || source.getNumberOfPages() == 0) return;
        PDFCloneUtility cloner = new PDFCloneUtility(target);
        for (PDPage sourcePage : source.getPages()) {
            if (checkpoint != null) checkpoint.verify();
            COSDictionary clonedPage = (COSDictionary) cloner.cloneForNewDocument(sourcePage.getCOSObject());
            PDPage page = new PDPage(clonedPage);
            // Keep the source page geometry.
            page.setCropBox(sourcePage.getCropBox());
            page.setMediaBox(sourcePage.getMediaBox());
            page.setRotation(sourcePage.getRotation());
            // Clone the resources so they belong to the target document.
            PDResources resources = sourcePage.getResources();
            // A page without resources gets an empty resource dictionary.
            page.setResources(resources == null ? new PDResources() :
                    new PDResources((COSDictionary) cloner.cloneForNewDocument(
                            resources.getCOSObject())));
            target.addPage(page);
        }
    }

    /**
     * Writes a branded copy of pdf to a new temp file in cacheDirectory and returns it; the caller
     * deletes it. checkpoint must not be null, since it is also called directly. On any failure
     * the temp file is deleted before the exception propagates.
     */
    private static File brandedCopy(File pdf, JSONObject movement, File cacheDirectory,
            ArtifactCheckpoint checkpoint)
            throws Exception {
        File branded = File.createTempFile("pelbefen-branded-", ".pdf", cacheDirectory);
        try (PDDocument output = new PDDocument(MemoryUsageSetting
                .setupTempFileOnly().setTempDir(cacheDirectory));
             PDDocument source = PDDocument.load(
                     pdf, MemoryUsageSetting.setupTempFileOnly().setTempDir(cacheDirectory))) {
            appendClonedDocument(output, source, checkpoint);
            // One more check after cloning, before branding, which has no checks of its own.
            checkpoint.verify();
            addPelbeFenBranding(output, movement, 0, output.getNumberOfPages());
            output.save(branded);
        } catch (Exception error) {
            branded.delete();
            throw error;
        }
        return branded;
    }

    /**
     * Stamps pages start to end - 1: a footer with the movement's date, time, folio and
     * description on every page, and for non-MEV sources a letterhead with source and type on the
     * first page only. Fields fall back through alternative keys, for example time, then
     * presentationTime. safePdfText reduces both texts to printable ASCII before drawing.
     */
    private static void addPelbeFenBranding(PDDocument document, JSONObject movement,
            int start, int end) throws IOException {
        String date = value(movement, "date", "");
        String time = value(movement, "time", value(movement, "presentationTime", ""));
        String type = value(movement, "type", "Movimiento");
        String source = value(movement, "source", "").toUpperCase(Locale.ROOT);
        String sheet = value(movement, "folio", value(movement, "fojas", value(movement, "fs", "")));
        String description = value(movement, "title", value(movement, "description", ""));
        String when = date + (time.isEmpty() ? "" : " " + time);
        String footerText = safePdfText(
                "PelbeFen" + (when.trim().isEmpty() ? "" : " | " + when.trim()) +
                        (sheet.isEmpty() ? "" : " | Fs. " + sheet) + " | " + description);
        String letterheadText = safePdfText(
                "PelbeFen | " + (source.isEmpty() ? "EXPEDIENTE" : source) + " | " + type +
                        (when.trim().isEmpty() ? "" : " | " + when.trim()) +
                        (sheet.isEmpty() ? "" : " | Fs. " + sheet));
        // Long texts are cut to fixed lengths: a footer over 118 characters keeps its first 115
        // plus '...', exactly 118.
        if (footerText.length() > 118) footerText = footerText.substring(0, 115) + "...";
        if (letterheadText.length() > 112) letterheadText = letterheadText.substring(0, 109) + "...";
        // The range is clamped to the document, so an end past the last page stops at it.
        for (int pageIndex = Math.max(0, start); pageIndex < Math.min(end, document.getNumberOfPages());
             pageIndex++) {
            PDPage page = document.getPage(pageIndex);
            // The crop box is the visible area when present, so the stamps stay inside it on
            // cropped pages.
            PDRectangle box = page.getCropBox() == null ? page.getMediaBox() : page.getCropBox();
            try (PDPageContentStream stream = new PDPageContentStream(
                    document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.setNonStrokingColor(33, 105, 70);
                if (pageIndex == start && shouldAddLetterhead(source)) {
                    // The letterhead baseline sits 10 points below the top, with a rule 4 points
                    // under it, both inset 18 points from the sides.
                    float y = box.getUpperRightY() - 10;
                    stream.beginText();
                    stream.setFont(PDType1Font.HELVETICA_BOLD, 7.2f);
                    stream.newLineAtOffset(box.getLowerLeftX() + 18, y);
                    stream.showText(letterheadText);
                    stream.endText();
                    stream.setStrokingColor(58, 138, 97);
                    stream.setLineWidth(0.7f);
                    stream.moveTo(box.getLowerLeftX() + 18, y - 4);
                    stream.lineTo(box.getUpperRightX() - 18, y - 4);
                    stream.stroke();
                }
                stream.beginText();
                stream.setFont(PDType1Font.HELVETICA, 6.5f);
                // The footer baseline sits 9 points above the bottom edge of the box, 18 points in
                // from the left.
                stream.newLineAtOffset(box.getLowerLeftX() + 18, box.getLowerLeftY() + 9);
                stream.showText(footerText);
                stream.endText();
            }
        }
    }

    private static String safePdfText(String value) {
        // Accents are split off by NFD and dropped ("é" becomes "e"), then anything outside
        // printable ASCII becomes a space, so showText with the standard Helvetica fonts gets only
        // text it can encode. An empty result becomes "PelbeFen".
        return Normalizer.normalize(String.valueOf(value == null ? "" : value), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").replaceAll("[^\\x20-\\x7E]", " ")
                .replaceAll("\\s+", " ").trim().isEmpty() ? "PelbeFen" :
                Normalizer.normalize(String.valueOf(value == null ? "" : value), Normalizer.Form.NFD)
                        .replaceAll("\\p{M}+", "").replaceAll("[^\\x20-\\x7E]", " ")
                        .replaceAll("\\s+", " ").trim();
    }

    /**
     * Adds one PDF file as a ZIP entry. The file must start with %PDF, otherwise no entry is
     * begun. The guard is checked per 32 KiB chunk, and closeEntry runs in the finally, so a
     * failed copy still closes the entry it began.
     */
    private static void appendZipEntry(ZipOutputStream zip, File sourcePdf, String entryName,
            Context context, DocumentExportGuard guard) throws IOException {
        if (zip == null || sourcePdf == null || !looksLikePdf(sourcePdf)) {
            throw new IOException("Uno de los documentos separados no es un PDF valido.");
        }
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(System.currentTimeMillis());
        zip.putNextEntry(entry);
        try (InputStream input = new BufferedInputStream(new FileInputStream(sourcePdf))) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                guard.verify(context);
                zip.write(buffer, 0, read);
            }
        } finally {
            zip.closeEntry();
        }
    }

    private static String exportFilename(String title, JSONArray results, boolean zip) {
        // A single result outside a zip is named after its movement; everything else gets a bundle
        // name.
        if (!zip && results.length() == 1) {
            // DocumentExportNames.movement names the file after the one movement.
            return DocumentExportNames.movement(results.optJSONObject(0), false, false, 1);
        }
        // The bundle name is built from the title, the ZIP flag and the current time.
        return DocumentExportNames.bundle(title, zip, new Date());
    }

    /**
     * Builds the record reported in skipped. Index values come from the movement when present,
     * else from its position: for order 3 and a movement without them, index and entryIndex are 3
     * and entryTotal is 4. A null movement still yields a record with empty id, key and url. JSON
     * errors are ignored and can leave a partial record.
     */
    private static JSONObject skippedMovement(JSONObject movement, int order,
            Exception safeSignal, String code) {
        JSONObject output = new JSONObject();
        try {
            output.put("index", movement == null ? order : movement.optInt("index", order));
            output.put("entryIndex", movement == null ? order : movement.optInt("entryIndex", order));
            output.put("entryTotal", movement == null ? order + 1 : movement.optInt("entryTotal", order + 1));
            // The id falls back through id, key and movementKey; key falls back to that id.
            String movementId = movement == null ? "" : value(movement, "id",
                    value(movement, "key", value(movement, "movementKey", "")));
            output.put("id", movementId);
            output.put("key", movement == null ? "" : value(movement, "key", movementId));
            output.put("url", movement == null ? "" : value(movement, "url", ""));
            output.put("title", movement == null ? "Movimiento" :
                    value(movement, "title", value(movement, "description", "Movimiento")));
            // The exception message, flattened to one line, becomes the reason; 'No disponible'
            // when it has none.
            output.put("reason", safeError(safeSignal, "No disponible"));
            output.put("code", code == null ? "unavailable" : code);
        } catch (Exception ignored) {}
        return output;
    }

    /**
     * Moves the finished file into cache/pelbefen-export-artifacts under a sanitized name, after
     * pruning artifacts older than a day. A 64-hex artifactId fixes the name and refuses to
     * overwrite; otherwise a taken name gets a numbered suffix. Rename is tried first; when it
     * fails the file is copied with guard checks, and a failed copy deletes the partial
     * destination.
     */
    private static File promoteArtifact(Context context, File source, String filename,
            String extension, DocumentExportGuard guard, String artifactId)
            throws IOException {
        File directory = new File(context.getCacheDir(), "pelbefen-export-artifacts");
        // mkdirs can also return false when the folder appears in between, so the folder is
        // checked again before giving up.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("No pude preparar el archivo para compartir.");
        }
        pruneArtifacts(directory);
        String raw = String.valueOf(filename == null ? "" : filename).trim();
        // The extension is stripped before sanitising and added back once. Example: 'Causa.PDF'
        // with '.pdf' becomes 'Causa', then its sanitized form plus '.pdf'.
        if (raw.toLowerCase(Locale.ROOT).endsWith(extension)) {
            raw = raw.substring(0, raw.length() - extension.length());
        }
        String safeName = safeFilename(raw);
        File destination;
        if (artifactId != null && artifactId.matches("[a-f0-9]{64}")) {
            // A 64-character hex id names the artifact directly.
            destination = new File(directory, artifactId + extension);
            if (destination.exists()) throw new IOException("Ya existe un archivo temporal para esta descarga.");
        } else {
            destination = nonConflictingArtifact(directory, safeName, extension);
        }
        // true means the source was renamed and no longer sits in workDir; false means the rename
        // failed and the copy below runs.
        if (promotePrivateArtifact(source, destination, context.getCacheDir(),
                () -> guard.verify(context))) return destination;
        try (InputStream input = new BufferedInputStream(new FileInputStream(source));
             OutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
            copy(input, output, context, guard);
            guard.verify(context);
            return destination;
        } catch (Exception | Error error) {
            destination.delete();
            throw error;
        }
    }

    /** Moves an artifact by rename when both paths lie inside the private root. */
    static boolean promotePrivateArtifact(File source, File destination, File privateRoot,
            ArtifactCheckpoint checkpoint)
            throws IOException {
        // Checked first so a stopped job moves nothing.
        checkpoint.verify();
        // The trailing separator makes a sibling folder whose name merely starts with the root's
        // name fail the prefix test. Both paths are canonical, so '..' segments and links are
        // resolved before comparing.
        String privateRootPath = privateRoot.getCanonicalPath() + File.separator;
        if (!source.getCanonicalPath().startsWith(privateRootPath) ||
                !destination.getCanonicalPath().startsWith(privateRootPath) ||
                !source.isFile()) {
            throw new IOException("El archivo de exportacion no pertenece al almacenamiento privado.");
        }
        if (destination.exists()) {
            throw new IOException("Ya existe un archivo temporal para esta descarga.");
        }
        // renameTo reports failure by returning false rather than throwing, for example across
        // file systems; the caller then copies.
        if (!source.renameTo(destination)) return false;
        try {
            // The check after the rename deletes the moved file if the guard now fails; the source
            // is already gone at that point.
            checkpoint.verify();
        } catch (Exception | Error error) {
            destination.delete();
            throw error;
        }
        return true;
    }

    /**
     * One fetched response body on disk: the temp file, its Content-Type (empty when absent), the
     * URL after redirects, and the body size.
     */
    private static final class RawDownload {
        final File file;
        final String contentType;
        final String finalUrl;
        final long transferredBytes;

        RawDownload(File file, String contentType, String finalUrl, long transferredBytes) {
            this.file = file;
            this.contentType = contentType;
            this.finalUrl = finalUrl;
            this.transferredBytes = transferredBytes;
        }
    }

    /**
     * Example: when 'Expediente.zip' exists, tries 'Expediente (2).zip' up to '(999)', then falls
     * back to a millisecond timestamp suffix.
     */
    private static File nonConflictingArtifact(File directory, String baseName, String extension) {
        File candidate = new File(directory, baseName + extension);
        if (!candidate.exists()) {
            return candidate;
        }
        for (int index = 2; index < 1_000; index += 1) {
            candidate = new File(directory, baseName + " (" + index + ")" + extension);
            if (!candidate.exists()) return candidate;
        }
        return new File(directory, baseName + " - " + System.currentTimeMillis() + extension);
    }

    /**
     * Only direct files are pruned; folders and files modified within the last day stay. A null
     * listing, such as for an unreadable folder, does nothing.
     */
    private static void pruneArtifacts(File directory) {
        File[] children = directory.listFiles();
        if (children == null) return;
        // Files older than one day are removed.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File child : children) {
            if (!child.isFile()) continue;
            if (child.lastModified() >= cutoff) continue;
            child.delete();
        }
    }

    /**
     * 22 bytes is the size of the smallest ZIP, an empty archive's end record; beyond that only
     * the PK signature is read.
     */
    private static boolean looksLikeZip(File file) throws IOException {
        if (file == null || !file.isFile() || file.length() < 22L) return false;
        try (InputStream input = new FileInputStream(file)) {
            return input.read() == 'P' && input.read() == 'K';
        }
    }

    /**
     * PdfBox-Android needs this init before use; the flag is set before the call, so only the
     * first job makes it.
     */
    private static void ensurePdfBox(Context context) {
        if (PDF_BOX_READY.compareAndSet(false, true)) {
            PDFBoxResourceLoader.init(context);
        }
    }

    /**
     * When the receipt cannot tell whether the file was written, the result is marked
     * outcomeUnknown and only this process's claim is released; otherwise the claim is cleared.
     */
    private static void applyReceiptFailure(DocumentExportReceiptStore.Receipt receipt, JSONObject document) {
        if (receipt.outcomeUnknown()) {
            putSafe(document, "outcomeUnknown", true);
            receipt.releaseProcessClaim();
            return;
        }

        receipt.clearClaimed();
    }

    /**
     * Overload without a transfer budget, prefetched attempt or ZIP mode.
     */
    private static DownloadedAsset downloadDocument(
        Context context,
        JSONObject job,
        String pageUrl,
        long previousBytes,
        DocumentExportGuard guard,
        MevWebViewPdfRenderer.Session mevPdfSession
    ) throws Exception {
        return downloadDocument(context, job, pageUrl, previousBytes, guard, mevPdfSession, null);
    }

    /**
     * Prefetching is limited to allowed links whose source is PJN, EJE or MEV.
     */
    private static boolean canPrefetchMovement(JSONObject job) {
        Uri uri = Uri.parse(value(job, "url", ""));
        if (!PortalPolicy.isAllowedHttpUri(uri)) return false;
        String source = PortalPolicy.sourceForUri(uri);
        return "pjn".equals(source) || "eje".equals(source) || "mev".equals(source);
    }

    /**
     * Wraps the download of only the first candidate URL as an ExportFetchAttempt; later
     * candidates are tried by downloadDocument itself. It passes 0 as previousBytes, relies on the
     * budget, and hands over a deleter for the downloaded file.
     */
    private static ExportFetchAttempt<RawDownload> prefetchFirstCandidate(
        Context context,
        JSONObject job,
        String pageUrl,
        DocumentExportGuard guard,
        ExportTransferBudget acquisitionBudget
    ) {
        return new ExportFetchAttempt<>(() -> {
            guard.verify(context);
            String url = value(job, "url", "");
            Uri uri = Uri.parse(url);
            List<String> candidates = downloadCandidates(url);
            // A link outside the allowed portals, or one yielding no candidates, fails the
            // attempt.
            if (!PortalPolicy.isAllowedHttpUri(uri) || candidates.isEmpty()) {
                throw new IOException("El enlace no pertenece a un portal judicial permitido.");
            }
            String knownSource = PortalPolicy.sourceForUri(uri);
            String source = knownSource.isEmpty()
                ? value(job, "source", "").toLowerCase(Locale.ROOT)
                : knownSource;
            return downloadRaw(
                context,
                candidates.get(0),
                pageUrl,
                0L,
                source,
                guard,
                acquisitionBudget
            );
        }, (RawDownload download) -> download.file.delete());
    }

    /**
     * Overload without a prefetched attempt, in merged mode.
     */
    private static DownloadedAsset downloadDocument(
        Context context,
        JSONObject job,
        String pageUrl,
        long previousBytes,
        DocumentExportGuard guard,
        MevWebViewPdfRenderer.Session mevPdfSession,
        ExportTransferBudget acquisitionBudget
    ) throws Exception {
        return downloadDocument(
            context,
            job,
            pageUrl,
            previousBytes,
            guard,
            mevPdfSession,
            acquisitionBudget,
            null,
            false
        );
    }

    /**
     * Fetches one movement and returns a PDF ready to merge. Candidate URLs are tried in order
     * until one gives a PDF or a MEV page that prints; a login failure stops the loop at once. For
     * the first candidate, a saved raw checkpoint, or else the prefetched attempt, replaces the
     * network fetch. A direct PDF is validated and checkpointed; a MEV HTML page is printed to
     * PDF, or restored from its own checkpoint, and then joined with its attachments.
     */
    private static DownloadedAsset downloadDocument(
        Context context,
        JSONObject job,
        String pageUrl,
        long previousBytes,
        DocumentExportGuard guard,
        MevWebViewPdfRenderer.Session mevPdfSession,
        ExportTransferBudget acquisitionBudget,
        ExportFetchAttempt<RawDownload> firstAttempt,
        boolean separateZip
    ) throws Exception {
        String rawUrl = value(job, "url", "");
        Uri uri = Uri.parse(rawUrl);
        if (!PortalPolicy.isAllowedHttpUri(uri)) {
            throw new IOException("El enlace no pertenece a un portal judicial permitido.");
        }

        // The source derived from the URL wins; the job's own tag is used only for URLs that
        // PortalPolicy cannot classify.
        String source = value(job, "source", "").toLowerCase(Locale.ROOT);
        String knownSource = PortalPolicy.sourceForUri(uri);
        if (!knownSource.isEmpty()) source = knownSource;

        Exception lastError = null;
        DocumentExportCheckpoints checkpoints = guard.checkpoints();
        // Separate keys per stage let the raw page and its printed PDF be restored independently.
        String rawKey = DocumentExportCheckpoints.documentKey(job, "source-v1");
        String mevRenderedKey = DocumentExportCheckpoints.documentKey(job, "mev-rendered-v1");
        boolean firstCandidate = true;
        for (String candidate : downloadCandidates(rawUrl)) {
            RawDownload download = null;
            try {
                guard.verify(context);
                // Decided before firstCandidate is cleared below.
                boolean reuseFirstAttempt = firstCandidate && firstAttempt != null;

                boolean resumedRaw = false;
                if (firstCandidate) {
                    DocumentExportCheckpoints.Entry checkpoint = restoreCheckpoint(
                        context,
                        checkpoints,
                        rawKey,
                        guard
                    );
                    if (checkpoint != null) {
                        JSONObject metadata = checkpoint.metadata;
                        download = new RawDownload(
                            checkpoint.file,
                            metadata.optString("contentType"),
                            metadata.optString("finalUrl"),
                            checkpoint.file.length()
                        );
                        // Restored bytes still count against the job budget, as if downloaded
                        // again.
                        if (acquisitionBudget != null) {
                            acquisitionBudget.consume(download.transferredBytes);
                        }
                        resumedRaw = true;
                    }
                }

                // Only the first candidate may resume a checkpoint or reuse the prefetched attempt.
                firstCandidate = false;
                if (download == null) {
                    download = reuseFirstAttempt
                        ? firstAttempt.take()
                        : downloadRaw(
                            context,
                            candidate,
                            pageUrl,
                            previousBytes,
                            source,
                            guard,
                            acquisitionBudget
                        );
                }

                // The PDF signature is checked first, so a body starting with %PDF is taken as a
                // PDF whatever its content type.
                if (looksLikePdf(download.file)) {
                    // Only freshly downloaded PDFs are validated and checkpointed; a PDF with no
                    // pages throws here and the next candidate is tried.
                    if (!resumedRaw && checkpoints != null) {
                        validateCheckpointPdf(download.file);
                        saveCheckpoint(
                            context,
                            checkpoints,
                            rawKey,
                            download.file,
                            rawMetadata(download),
                            guard
                        );
                    }
                    return new DownloadedAsset(
                        download.file,
                        false,
                        download.transferredBytes,
                        0,
                        0
                    );
                }
                if (looksLikeHtml(download.file, download.contentType)) {
                    String html = readHtml(download.file, download.contentType);
                    Uri finalUri = Uri.parse(download.finalUrl);
                    // A login page ends the movement with a login error; for EJE the stored
                    // authorization for this binding is cleared first.
                    if (looksLikeLoginDocument(finalUri, html)) {
                        if ("eje".equals(source)) {
                            guard.clearEjeAuthorizationForBinding(context);
                        }
                        throw new IOException(loginMessage(source));
                    }
                    // Only MEV HTML is printed; HTML from other portals fails this candidate with
                    // a not-a-PDF error.
                    if ("mev".equals(source)) {
                        File renderedFile = null;
                        try {
                            DocumentExportCheckpoints.Entry checkpoint = restoreCheckpoint(
                                context,
                                checkpoints,
                                mevRenderedKey,
                                guard
                            );
                            if (checkpoint != null) {
                                renderedFile = checkpoint.file;
                            } else {
                                // The print goes to a temp file next to the raw download; with
                                // checkpoints enabled it must have pages before being
                                // checkpointed.
                                renderedFile = File.createTempFile(
                                    "movement-mev-rendered-",
                                    ".pdf",
                                    download.file.getParentFile()
                                );
                                mevPdfSession.render(
                                    html,
                                    download.finalUrl,
                                    renderedFile
                                );
                                if (checkpoints != null) {
                                    validateCheckpointPdf(renderedFile);
                                    saveCheckpoint(
                                        context,
                                        checkpoints,
                                        mevRenderedKey,
                                        renderedFile,
                                        new JSONObject(),
                                        guard
                                    );
                                }
                            }
                            // The raw HTML is checkpointed only after the printed PDF exists.
                            if (!resumedRaw) {
                                saveCheckpoint(
                                    context,
                                    checkpoints,
                                    rawKey,
                                    download.file,
                                    rawMetadata(download),
                                    guard
                                );
                            }
                            DownloadedAsset asset = appendMevAttachments(
                                context,
                                renderedFile,
                                html,
                                download.finalUrl,
                                download.transferredBytes,
                                previousBytes,
                                guard,
                                acquisitionBudget,
                                separateZip,
                                job
                            );
                            // The raw HTML file is not needed once the asset holds the printed
                            // PDF.
                            download.file.delete();
                            return asset;
                        } catch (Exception | Error ex) {
                            // The rendered PDF is discarded whenever a later step fails.
                            if (renderedFile != null) {
                                renderedFile.delete();
                            }
                            throw ex;
                        }
                    }
                    throw new IOException("El enlace no devolvio un PDF.");
                }
                throw new IOException("El enlace no devolvio un PDF.");
            } catch (Error error) {
                if (download != null) download.file.delete();
                throw error;
            } catch (Exception ex) {
                if (download != null) download.file.delete();
                guard.verify(context);
                lastError = ex;
                if (isLoginError(lastError)) throw lastError;
            }
        }
        // No candidate worked: the last error is thrown, or a generic one when there were no
        // candidates.
        throw lastError == null ? new IOException("No se pudo leer el documento.") : lastError;
    }

    /**
     * Only the raw-source checkpoint counts as acquired; a lookup error counts as none.
     */
    private static boolean hasAcquiredCheckpoint(
        DocumentExportCheckpoints checkpoints,
        JSONObject job
    ) {
        if (checkpoints == null || job == null) return false;
        try {
            return checkpoints.contains(DocumentExportCheckpoints.documentKey(
                job,
                "source-v1"
            ));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * The metadata later used to rebuild a RawDownload from a restored checkpoint.
     */
    private static JSONObject rawMetadata(RawDownload download) throws Exception {
        return new JSONObject()
            .put("contentType", download.contentType)
            .put("finalUrl", download.finalUrl);
    }

    /**
     * A missing store gives null. A read failure is treated as a miss after a guard check, so only
     * a failed check turns it into an exception. Restored files land in this job's acquisition
     * folder.
     */
    private static DocumentExportCheckpoints.Entry restoreCheckpoint(
        Context context,
        DocumentExportCheckpoints checkpoints,
        String key,
        DocumentExportGuard guard
    ) throws IOException {
        if (checkpoints == null) return null;
        try {
            return checkpoints.restore(key, acquisitionDirectory(context, guard));
        } catch (IOException ignored) {
            guard.verify(context);
            return null;
        }
    }

    /**
     * A failed save is ignored unless the following guard check fails.
     */
    private static void saveCheckpoint(
        Context context,
        DocumentExportCheckpoints checkpoints,
        String key,
        File file,
        JSONObject metadata,
        DocumentExportGuard guard
    ) throws IOException {
        if (checkpoints == null) return;
        try {
            checkpoints.save(key, file, metadata);
        } catch (IOException ignored) {
            guard.verify(context);
        }
    }

    /**
     * Loads the whole PDF to prove it parses and has at least one page before it is checkpointed.
     */
    private static void validateCheckpointPdf(File file) throws IOException {
        try (PDDocument pdf = PDDocument.load(
            file,
            MemoryUsageSetting.setupTempFileOnly().setTempDir(file.getParentFile())
        )) {
            if (pdf.getNumberOfPages() == 0) {
                throw new IOException("El PDF esta vacio.");
            }
        }
    }

    /**
     * Without a background key all jobs share one downloads folder; with one, the key must be 64
     * lowercase hex characters and the job folder must resolve directly under the root.
     */
    private static File acquisitionDirectory(Context context, DocumentExportGuard guard)
        throws IOException {
        File root = new File(context.getCacheDir(), "pelbefen-export-downloads").getCanonicalFile();
        String backgroundKey = guard.backgroundArtifactKey();
        if (backgroundKey.isEmpty()) return root;
        if (!backgroundKey.matches("[a-f0-9]{64}")) {
            throw new IOException("Identidad de descarga invalida.");
        }
        File directory = new File(root, "job-" + backgroundKey).getCanonicalFile();
        if (!root.equals(directory.getParentFile())) {
            throw new IOException("Ruta de descarga invalida.");
        }
        return directory;
    }

    /**
     * Checks the printed MEV PDF against the size limits, then fetches the attachment URLs
     * MevExportPolicy finds in the page, passing 12 as its limit, and appends each valid PDF after
     * the printed pages. Attachments are tried one by one; one that fails is counted and skipped.
     * In separate mode the merged file holds only attachments and is returned as attachmentsFile
     * beside the printed PDF; otherwise it replaces the printed file.
     */
    private static DownloadedAsset appendMevAttachments(Context context, File printedPdf, String html,
            String pageUrl, long previousTransferredBytes, long batchTransferredBytes,
            DocumentExportGuard guard, ExportTransferBudget phaseBudget,
            boolean printedDeliveredSeparately, JSONObject movement)
            throws Exception {
        // transferred starts as the HTML page bytes plus the printed PDF size. Example: a 1 MiB
        // page printed to a 9 MiB PDF gives 10 MiB.
        long transferred = previousTransferredBytes + printedPdf.length();
        // MAX_DOCUMENT_BYTES is 100 MiB per movement and MAX_JOB_BYTES 350 MiB for the batch. The
        // batch check counts this movement's bytes too.
        if (printedPdf.length() > MAX_DOCUMENT_BYTES
                || batchTransferredBytes + transferred > MAX_JOB_BYTES) {
            throw new IOException("La impresion MEV supera el limite de seguridad.");
        }
        if (phaseBudget != null) {
            phaseBudget.consume(printedPdf.length());
        }
        // With no attachment URLs the printed PDF is returned unchanged.
        List<String> urls = MevExportPolicy.attachmentUrls(html, pageUrl, 12);
        if (urls.isEmpty()) {
            return new DownloadedAsset(printedPdf, true, transferred, 0, 0);
        }
        File work = File.createTempFile("movement-mev-with-attachments-", ".pdf",
                printedPdf.getParentFile());
        try {
            int attachments = 0;
            int failed = 0;
            try (PDDocument merged = new PDDocument(
                    MemoryUsageSetting.setupTempFileOnly().setTempDir(printedPdf.getParentFile()))) {
                try (PDDocument printed = PDDocument.load(printedPdf,
                        MemoryUsageSetting.setupTempFileOnly().setTempDir(printedPdf.getParentFile()))) {
                    // Si la impresion ya se entrega aparte, el archivo fusionado
                    // contiene solamente los adjuntos.
                    if (!printedDeliveredSeparately) {
                        appendClonedDocument(merged, printed, () -> guard.verify(context));
                    }
                    // mergedBytes tracks the movement's size so far. Example: at 10 MiB, a 95 MiB
                    // attachment would make 105 MiB, over the 100 MiB cap, so that attachment is
                    // counted as failed.
                    long mergedBytes = transferred;
                    for (String url : urls) {
                        RawDownload raw = null;
                        try {
                            guard.verify(context);
                            // Un adjunto ya validado se reutiliza desde su checkpoint.
                            String key = DocumentExportCheckpoints.documentKey(movement,
                                    "mev-attachment-v1:" + url);
                            DocumentExportCheckpoints.Entry saved = restoreCheckpoint(context,
                                    guard.checkpoints(), key, guard);
                            if (saved != null) {
                                raw = new RawDownload(saved.file, "application/pdf", url,
                                        saved.file.length());
                                if (phaseBudget != null) {
                                    phaseBudget.consume(raw.transferredBytes);
                                }
                            } else {
                                raw = downloadRaw(context, url, pageUrl,
                                        batchTransferredBytes + transferred, "mev",
                                        guard, phaseBudget);
                            }
                            // Bytes count as transferred before the PDF checks, so an attachment
                            // rejected below still uses up its share of the batch limit.
                            transferred += raw.transferredBytes;
                            if (!looksLikePdf(raw.file)) {
                                throw new IOException("El adjunto MEV no devolvio un PDF.");
                            }
                            if (mergedBytes + raw.transferredBytes > MAX_DOCUMENT_BYTES) {
                                throw new IOException("Los adjuntos MEV superan el limite por movimiento.");
                            }
                            try (PDDocument attachment = PDDocument.load(raw.file,
                                    MemoryUsageSetting.setupTempFileOnly().setTempDir(printedPdf.getParentFile()))) {
                                if (attachment.getNumberOfPages() == 0) {
                                    throw new IOException("El adjunto MEV esta vacio.");
                                }
                                // Only freshly downloaded attachments that have pages are
                                // checkpointed.
                                if (saved == null) {
                                    saveCheckpoint(context, guard.checkpoints(), key, raw.file,
                                            new JSONObject(), guard);
                                }
                                appendClonedDocument(merged, attachment,
                                        () -> guard.verify(context));
                            }
                            mergedBytes += raw.transferredBytes;
                            attachments++;
                        } catch (Exception attachmentError) {
                            // Un adjunto fallido se cuenta y se omite, salvo que
                            // la exportacion ya no sea valida.
                            guard.verify(context);
                            failed++;
                        } finally {
                            if (raw != null) {
                                raw.file.delete();
                            }
                        }
                    }
                    // The merged file is written only when some attachment was added.
                    if (attachments > 0) {
                        merged.save(work);
                    }
                }
            }
            // Every attachment failed: the printed PDF is returned with the failure count.
            if (attachments == 0) {
                work.delete();
                return new DownloadedAsset(printedPdf, true, transferred, 0, failed);
            }
            // Un resultado fusionado invalido o demasiado grande descarta todos los adjuntos.
            if (!looksLikePdf(work) || work.length() > MAX_DOCUMENT_BYTES) {
                work.delete();
                return new DownloadedAsset(printedPdf, true, transferred, 0, failed + attachments);
            }
            if (printedDeliveredSeparately) {
                return new DownloadedAsset(printedPdf, work, true, transferred, attachments, failed);
            }
            // In merged mode the printed pages now live in work, so the printed file is removed.
            printedPdf.delete();
            return new DownloadedAsset(work, true, transferred, attachments, failed);
        } catch (Exception | Error error) {
            work.delete();
            throw error;
        }
    }

    /**
     * Fetches one URL to a temp file in the acquisition folder, following redirects by hand so
     * every hop is checked against the allowed portals and the expected source. Requests carry the
     * WebView cookies for the URL, a Referer when the page URL is allowed, and for EJE API URLs
     * the stored authorization. Size limits apply to the declared length and again while
     * streaming.
     */
    private static RawDownload downloadRaw(
            Context context,
            String rawUrl,
            String pageUrl,
            long previousBytes,
            String expectedSource,
            DocumentExportGuard guard,
            ExportTransferBudget transferBudget) throws Exception {
        URL url = new URL(rawUrl);
        // redirect runs from 0 to MAX_REDIRECTS, allowing the first request plus eight redirects.
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            guard.verify(context);
            Uri requestUri = Uri.parse(url.toString());
            if (!PortalPolicy.isAllowedHttpUri(requestUri)) {
                throw new IOException("El portal redirigio fuera de los dominios permitidos.");
            }
            String source = PortalPolicy.sourceForUri(requestUri);
            // An empty expectedSource accepts any allowed portal; otherwise a hop to a different
            // system is refused.
            if (!expectedSource.isEmpty() && !source.equals(expectedSource)) {
                throw new IOException("El portal redirigio hacia otro sistema judicial.");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Registered so the guard can abort the transfer; unregistered in the finally.
            guard.registerConnection(connection);
            try {
                // Redirects are handled by the loop so each target is checked before it is
                // requested.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(60000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/pdf,text/html;q=0.9,*/*;q=0.7");
                connection.setRequestProperty("User-Agent", safeHeader(CourtBrowserContext.userAgent(context)));
                if (PortalPolicy.isAllowedHttpUri(Uri.parse(pageUrl))) {
                    connection.setRequestProperty("Referer", safeHeader(pageUrl));
                }
                String cookie = safeHeader(CookieManager.getInstance().getCookie(url.toString()));
                if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                String ejeAuthorization = "";
                if (PortalPolicy.isEjeApiUri(requestUri)) {
                    // EJE API calls need a stored authorization; without one the fetch fails with
                    // a login message.
                    ejeAuthorization = guard.ejeAuthorization(context);
                    if (ejeAuthorization.isEmpty()) {
                        connection.disconnect();
                        throw new IOException(loginMessage("eje"));
                    }
                    connection.setRequestProperty("Authorization", safeHeader(ejeAuthorization));
                }
                int status = connection.getResponseCode();
                final String requestUrl = url.toString();
                final Map<String, List<String>> headers = connection.getHeaderFields();
                // Set-Cookie headers from every response, redirects included, go into the WebView
                // cookie store through guard.runWhileCurrent.
                guard.runWhileCurrent(context, () -> rememberCookies(requestUrl, headers));
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("El portal devolvio una redireccion incompleta.");
                    }
                    // Location may be relative; it is resolved against the current URL. continue
                    // still runs the finally below, so this hop's connection is unregistered.
                    url = new URL(url, location);
                    continue;
                }
                if (status == 401 || status == 403) {
                    if (!ejeAuthorization.isEmpty()) {
                        // A rejected EJE authorization is cleared so it is not sent again.
                        guard.clearEjeAuthorization(context, ejeAuthorization);
                    }
                    connection.disconnect();
                    throw new IOException(loginMessage(source));
                }
                if (status < 200 || status >= 300) {
                    connection.disconnect();
                    throw new IOException("El portal respondio HTTP " + status + ".");
                }
                // getContentLengthLong is -1 when the length is unknown, which passes these
                // checks; the streaming loop enforces the limits then.
                long declared = connection.getContentLengthLong();
                if (declared > MAX_DOCUMENT_BYTES || previousBytes + declared > MAX_JOB_BYTES) {
                    connection.disconnect();
                    throw new IOException("La descarga supera el limite de seguridad.");
                }
                if (transferBudget != null) {
                    transferBudget.checkAvailable(declared);
                }
                File output = null;
                try {
                    File directory = acquisitionDirectory(context, guard);
                    if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                        connection.disconnect();
                        throw new IOException("No pude preparar la descarga.");
                    }
                    String contentType = connection.getContentType() == null ? "" : connection.getContentType();
                    long total = 0L;
                    output = File.createTempFile("movement-", ".download", directory);
                    try (
                            InputStream input = new BufferedInputStream(connection.getInputStream());
                            OutputStream stream = new BufferedOutputStream(new FileOutputStream(output))
                    ) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            guard.verify(context);
                            total += read;
                            // Checked per chunk against the same limits as the declared length, so
                            // a body longer than declared is still stopped.
                            if (total > MAX_DOCUMENT_BYTES || previousBytes + total > MAX_JOB_BYTES) {
                                throw new IOException("La descarga supera el limite de seguridad.");
                            }
                            if (transferBudget != null) {
                                transferBudget.consume(read);
                            }
                            stream.write(buffer, 0, read);
                        }
                    }
                    connection.disconnect();
                    return new RawDownload(output, contentType, url.toString(), total);
                } catch (Exception | Error failure) {
                    // A partial download is never left behind.
                    if (output != null) {
                        output.delete();
                    }
                    throw failure;
                }
            } finally {
                guard.unregisterConnection(connection);
                connection.disconnect();
            }
        }
        throw new IOException("El portal redirigio demasiadas veces.");
    }

    /**
     * Returns candidates in order: the link without any download parameter, then for a PJN
     * /viewer.seam link the same with download=true, then the link as given; duplicates collapse.
     * Example: a PJN viewer.seam link with id=5&download=false gives ?id=5, ?id=5&download=true
     * and the original link. A link outside the allowed portals gives an empty list.
     */
    private static List<String> downloadCandidates(String sourceUrl) {
        Set<String> values = new LinkedHashSet<>();
        Uri original = Uri.parse(sourceUrl == null ? "" : sourceUrl);
        if (!PortalPolicy.isAllowedHttpUri(original)) return new ArrayList<>();
        Uri withoutDownload = withoutQueryParameter(original, "download");
        values.add(withoutDownload.toString());
        String targetPath = withoutDownload.getPath() == null ? "" : withoutDownload.getPath();
        if ("pjn".equals(PortalPolicy.sourceForUri(withoutDownload))
                && targetPath.toLowerCase(Locale.ROOT).endsWith("/viewer.seam")) {
            values.add(withoutDownload.buildUpon().appendQueryParameter("download", "true").build().toString());
        }
        values.add(original.toString());
        return new ArrayList<>(values);
    }

    /**
     * Drops null entries and entries without a URL, and keeps the first of entries whose URLs
     * differ only by a download parameter; numberSorted then orders the rest. URLs outside the
     * allowed portals are compared as given.
     */
    private static JSONArray sortedUniqueMovements(JSONArray movements) throws Exception {
        JSONArray unique = new JSONArray();
        Set<String> urls = new LinkedHashSet<>();
        JSONArray source = movements == null ? new JSONArray() : movements;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String url = value(item, "url", "");
            if (url.isEmpty()) continue;
            Uri parsed = Uri.parse(url);
            String key = PortalPolicy.isAllowedHttpUri(parsed) ? withoutQueryParameter(parsed, "download").toString() : url;
            if (urls.add(key)) unique.put(item);
        }
        return DocumentExportNames.numberSorted(unique);
    }

    /**
     * Rebuilds the query without the parameter, matched in any case, keeping the order and repeats
     * of the others. When the query cannot be read, as with opaque URIs, the URI is returned
     * unchanged.
     */
    private static Uri withoutQueryParameter(Uri uri, String parameter) {
        try {
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (name.equalsIgnoreCase(parameter)) continue;
                for (String value : uri.getQueryParameters(name)) builder.appendQueryParameter(name, value);
            }
            return builder.build();
        } catch (Exception ignored) {
            return uri;
        }
    }

    /**
     * A text/html or XHTML content type decides at once. Otherwise the first KiB is read as
     * ISO-8859-1, which maps each byte to one char, and checked for a doctype or an html, head,
     * body or form tag.
     */
    private static boolean looksLikeHtml(File raw, String contentType) throws IOException {
        String type = String.valueOf(contentType).toLowerCase(Locale.ROOT);
        if (type.matches(".*(?:text/html|application/xhtml).*")) return true;
        if (raw == null || !raw.isFile()) return false;
        byte[] head = readAtMost(raw, 1024);
        String text = new String(head, StandardCharsets.ISO_8859_1).trim().toLowerCase(Locale.ROOT);
        return text.startsWith("<!doctype html")
                || text.startsWith("<html")
                || text.matches("(?s).*<(?:html|head|body|form)\\b.*");
    }

    /**
     * Decodes an HTML download of at most 8 MiB. The size is checked on the file and again on the
     * bytes read, reading one byte past the limit to notice growth. The charset comes from the
     * Content-Type or the first 8 KiB of the page; without a usable one, UTF-8 is used if it
     * decodes without replacement characters, else windows-1252, else ISO-8859-1.
     */
    private static String readHtml(File raw, String contentType) throws Exception {
        if (raw == null || !raw.isFile()) {
            throw new IOException("El portal devolvio un documento vacio.");
        }
        if (raw.length() > MAX_HTML_BYTES) {
            throw new IOException("La pagina MEV supera el limite de conversion segura.");
        }
        byte[] bytes = readAtMost(raw, (int) Math.min(Integer.MAX_VALUE, MAX_HTML_BYTES + 1));
        if (bytes.length > MAX_HTML_BYTES) {
            throw new IOException("La pagina MEV supera el limite de conversion segura.");
        }
        String sample = contentType + " "
                + new String(bytes, 0, Math.min(bytes.length, 8192), StandardCharsets.ISO_8859_1);
        Matcher charset = CHARSET_PATTERN.matcher(sample);
        if (charset.find()) {
            try {
                return new String(bytes, Charset.forName(charset.group(1)));
            } catch (Exception ignored) {
                // Unknown declared charset: fall back to UTF-8, then windows-1252.
            }
        }
        String utf8 = new String(bytes, StandardCharsets.UTF_8);
        if (!utf8.contains("\uFFFD")) return utf8;
        try {
            return new String(bytes, Charset.forName("windows-1252"));
        } catch (Exception ignored) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Reads up to maximumBytes, stopping early at end of file; the output buffer starts at no more
     * than 64 KiB.
     */
    private static byte[] readAtMost(File file, int maximumBytes) throws IOException {
        try (
                InputStream input = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximumBytes, 64 * 1024))
        ) {
            byte[] buffer = new byte[16 * 1024];
            while (output.size() < maximumBytes) {
                int wanted = Math.min(buffer.length, maximumBytes - output.size());
                int read = input.read(buffer, 0, wanted);
                if (read < 0) break;
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * A login page is one whose URL PortalPolicy flags, one with a password field, one whose plain
     * text has an access-denied or expired-session phrase, or one with both a sign-in phrase and a
     * user word followed later by a password word. Only the first 12,000 plain-text characters are
     * searched for phrases.
     */
    private static boolean looksLikeLoginDocument(Uri uri, String bodyText) {
        String textSample = String.valueOf(bodyText == null ? "" : bodyText);
        if (PortalPolicy.looksLikeLogin(uri, "")) return true;
        if (HTML_PASSWORD.matcher(textSample).find()) return true;
        String plain = htmlToPlainText(textSample, 12_000).toLowerCase(Locale.ROOT);
        if (plain.matches("(?s).*(?:no\\s+authori[sz](?:e|ed)?|unauthorized|forbidden|"
                + "access denied|token expirado|sesion vencida|sesi[o\u00f3]n vencida).*")) {
            return true;
        }
        boolean loginPhrase = plain.matches("(?s).*(?:iniciar sesi[o\u00f3]n|ingresar al sistema|"
                + "acceder al sistema|autenticarse).*?");
        boolean credentials = plain.matches("(?s).*(?:usuario|correo|documento).*?(?:contrase[n\u00f1]a|password|clave).*?");
        return loginPhrase && credentials;
    }

    /**
     * Recognises login failures by message text; the messages from loginMessage match, so those
     * errors stop the candidate loop and get the login_required code.
     */
    private static boolean isLoginError(Exception failure) {
        String text = String.valueOf(failure == null ? "" : failure.getMessage()).toLowerCase(Locale.ROOT);
        return text.matches("(?s).*(?:inicia sesi[o\u00f3]n|sesion del portal|sesi[o\u00f3]n del portal|"
                + "falta iniciar|autenticaci[o\u00f3]n).*?");
    }

    /**
     * Example: source 'eje' gives a message naming EJE; an empty source gives the generic
     * expired-session text.
     */
    private static String loginMessage(String sourceId) {
        String label = String.valueOf(sourceId == null ? "" : sourceId).toUpperCase(Locale.ROOT);
        if (label.isEmpty()) return "La sesion del portal vencio. Volve al portal e inicia sesion.";
        return "Falta iniciar sesion en " + label + ". Volve al portal, inicia sesion y reintenta.";
    }

    /**
     * Removes non-content blocks, turns line breaks and block ends into newlines, lets
     * Html.fromHtml decode the rest, then keeps non-empty lines that are not MEV boilerplate. A
     * line already seen among the last 80 distinct lines is dropped, ignoring case. Output stops
     * at maximumCharacters, cutting the last line when needed.
     */
    private static String htmlToPlainText(String html, int maximumCharacters) {
        String withBlocks = HTML_NO_CONTENT.matcher(String.valueOf(html == null ? "" : html)).replaceAll(" ")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(?:p|div|li|tr|h[1-6]|section|article)\\s*>", "\n");
        String text = Html.fromHtml(withBlocks, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00A0', ' ')
                .replace("\r", "");
        StringBuilder output = new StringBuilder(Math.min(maximumCharacters, text.length()));
        Set<String> recentLines = new LinkedHashSet<>();
        for (String line : text.split("\\n+")) {
            String clean = line.replaceAll("\\s+", " ").trim();
            if (clean.isEmpty() || isMevBoilerplate(clean)) continue;
            String normalized = clean.toLowerCase(Locale.ROOT);
            if (recentLines.contains(normalized)) continue;
            recentLines.add(normalized);
            // The oldest remembered line is evicted, keeping the set at 80 entries.
            if (recentLines.size() > 80) recentLines.remove(recentLines.iterator().next());
            int remaining = maximumCharacters - output.length();
            if (remaining <= 0) break;
            if (output.length() > 0) output.append('\n');
            output.append(clean, 0, Math.min(clean.length(), remaining));
        }
        return output.toString().trim();
    }

    private static boolean isMevBoilerplate(String text) {
        return MevExportPolicy.isBoilerplateText(text);
    }

    /**
     * Lays out a text summary of the case with PageWriter: a heading, the title, optional case
     * number and portal, the generation time, then one numbered block per movement. Null movements
     * are skipped but keep their place in the numbering.
     */
    private static void createSummaryPdf(
            File out,
            String title,
            String caseNumber,
            String portal,
            JSONArray movements
    ) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDFont regular = PDType1Font.HELVETICA;
            PDFont bold = PDType1Font.HELVETICA_BOLD;
            PageWriter writer = new PageWriter(document, regular, bold);
            writer.heading("PelbeFen - Expediente judicial", 19f);
            writer.paragraph(title, 14f, true);
            if (!caseNumber.isEmpty()) writer.paragraph("Expediente: " + caseNumber, 10f, false);
            if (!portal.isEmpty()) writer.paragraph("Portal: " + portal, 10f, false);
            writer.paragraph("Generado: " + displayTimestamp(), 9f, false);
            writer.spacer(10f);
            writer.paragraph("Movimientos (" + movements.length() + ")", 13f, true);
            for (int i = 0; i < movements.length(); i++) {
                JSONObject movement = movements.optJSONObject(i);
                if (movement == null) continue;
                String date = value(movement, "date", "");
                String time = value(movement, "time", "");
                String type = value(movement, "type", "Movimiento");
                String folio = value(movement, "folio", "");
                String description = value(movement, "title", "Movimiento sin descripcion");
                String note = value(movement, "note", "");
                writer.paragraph((i + 1) + ". " + (date + (time.isEmpty() ? "" : " " + time) +
                        " - " + type + (folio.isEmpty() ? "" : " - Fs. " + folio)).trim(), 9f, true);
                writer.paragraph(description, 9f, false);
                if (!note.isEmpty()) writer.paragraph("Nota: " + note, 8f, false);
                if (!value(movement, "url", "").isEmpty())
                    writer.paragraph("Documento original incluido si el portal lo permitio.", 7f, false);
                writer.spacer(5f);
            }
            writer.finish();
            document.save(out);
        }
    }

    /**
     * Writes source to Downloads/PelbeFen and returns its Uri. On Android Q and later it inserts a
     * pending MediaStore entry, copies, then clears the pending flag to publish it; earlier
     * versions write a file in the app's external downloads folder, or an internal one when that
     * is unavailable. The receipt gets the Uri before copying and is cleared when a failure leaves
     * no file behind.
     */
    private static Uri saveToDownloads(Context context, File source, String fileName, DocumentExportGuard guard,
                                       DocumentExportReceiptStore.Receipt receipt) throws Exception {
        try {
            guard.verify(context);
        } catch (Exception e) {
            receipt.clearIncompleteArtifact();
            throw e;
        }
        // The name always ends in .pdf, matching the PDF MIME type below.
        String safeName = uniqueSafePdfName(fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PelbeFen");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                receipt.clearIncompleteArtifact();
                throw new IOException("Android no permitio crear el archivo en Descargas.");
            }
            try {
                receipt.markPrepared(uri);
                try (InputStream input = new BufferedInputStream(new FileInputStream(source));
                     OutputStream output = resolver.openOutputStream(uri, "w")) {
                    if (output == null) throw new IOException("Android no permitio escribir el archivo.");
                    copy(input, output, context, guard);
                    guard.verify(context);
                }
                // Clearing the pending flag publishes the file in Downloads.
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                AtomicInteger updated = new AtomicInteger(-1);
                // updated starts at -1, so if the update does not run, the check below fails too.
                guard.runWhileCurrent(context, () -> updated.set(resolver.update(uri, done, null, null)));
                if (updated.get() <= 0)
                    throw new IOException("Android no pudo publicar el PDF en Descargas.");
                return uri;
            } catch (Exception e) {
                // The receipt is cleared only when the pending entry was actually removed.
                if (resolver.delete(uri, null, null) > 0) receipt.clearIncompleteArtifact();
                throw e;
            }
        }

        File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) root = new File(context.getFilesDir(), "downloads");
        File dir = new File(root, "PelbeFen");
        if (!dir.exists() && !dir.mkdirs()) {
            receipt.clearIncompleteArtifact();
            throw new IOException("No pude crear la carpeta de descargas.");
        }
        // Older versions pick a free file name here, with a numbered suffix when taken.
        File target = nonConflictingFile(dir, safeName);
        Uri uri = Uri.fromFile(target);
        try {
            receipt.markPrepared(uri);
            try (InputStream input = new BufferedInputStream(new FileInputStream(source));
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
                copy(input, output, context, guard);
            }
            guard.verify(context);
            return uri;
        } catch (Exception e) {
            // The receipt is cleared when no partial file remains: it was never created or its
            // delete succeeded.
            if (!target.exists() || target.delete()) receipt.clearIncompleteArtifact();
            throw e;
        }
    }

    /**
     * Copies in 32 KiB chunks with a guard check before each write, then flushes; the caller
     * closes both streams.
     */
    private static void copy(InputStream input, OutputStream output, Context context,
                             DocumentExportGuard guard) throws IOException {
        byte[] buffer = new byte[32768];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            guard.verify(context);
            output.write(buffer, 0, count);
        }
        output.flush();
    }

    /**
     * Checks only the four-byte %PDF signature; files under five bytes are rejected.
     */
    private static boolean looksLikePdf(File file) throws IOException {
        if (file == null || !file.isFile() || file.length() < 5) return false;
        try (InputStream input = new FileInputStream(file)) {
            return input.read() == '%' && input.read() == 'P' && input.read() == 'D'
                    && input.read() == 'F';
        }
    }

    /**
     * Does nothing for null headers; otherwise stores into the WebView CookieManager.
     */
    private static void rememberCookies(String url, Map<String, List<String>> headers) {
        if (headers == null) return;
        CookieManager manager = CookieManager.getInstance();
        rememberCookies(url, headers, manager::setCookie, manager::flush);
    }

    /**
     * Forwards each non-null value of Set-Cookie headers, matched in any case, to setCookie with
     * the request URL; the null key HttpURLConnection uses for the status line is skipped. flush
     * runs once, and only when something was stored.
     */
    static void rememberCookies(String url, Map<String, List<String>> headers, BiConsumer<String, String> setCookie,
                                Runnable flush) {
        if (headers == null) return;
        boolean stored = false;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie") && entry.getValue() != null) {
                for (String cookie : entry.getValue()) {
                    if (cookie == null) continue;
                    setCookie.accept(url, cookie);
                    stored = true;
                }
            }
        }
        if (stored) flush.run();
    }

    /**
     * Describes where saveToDownloads puts the file, using the same SDK check.
     */
    private static String downloadsLabel(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? "Descargas/PelbeFen"
                : "la carpeta privada Descargas/PelbeFen de la app";
    }

    /**
     * Collapses runs of whitespace and trims. An empty result gives fallback, so a blank field
     * reads as missing. Example: '  Cedula   notificada ' gives 'Cedula notificada'; a null object
     * returns fallback.
     */
    private static String value(JSONObject object, String key, String fallback) {
        if (object != null) {
            String text = object.optString(key, fallback == null ? "" : fallback).replaceAll("\\s+", " ").trim();
            if (!text.isEmpty() || fallback == null) return text;
        }
        return fallback;
    }

    /**
     * Line breaks are removed so a value cannot add header lines; null becomes empty.
     */
    private static String safeHeader(String text) {
        if (text == null) return "";
        return text.replace("\r", "").replace("\n", "").trim();
    }

    /**
     * An empty sanitized name becomes 'Documento'.
     */
    private static String safeFilename(String name) {
        String sanitized = DocumentExportNames.sanitize(name);
        return sanitized.isEmpty() ? "Documento" : sanitized;
    }

    private static String uniqueSafePdfName(String name) {
        String safe = safeFilename(name);
        return !safe.toLowerCase(Locale.ROOT).endsWith(".pdf") ? safe + ".pdf" : safe;
    }

    /**
     * Example: when 'Causa.pdf' exists, tries 'Causa (2).pdf' up to '(999)', then adds a
     * timestamp.
     */
    private static File nonConflictingFile(File dir, String name) {
        File candidate = new File(dir, name);
        if (!candidate.exists()) return candidate;
        if (name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            name = name.substring(0, name.length() - 4);
        }
        for (int i = 2; i < 1000; i++) {
            File numbered = new File(dir, name + " (" + i + ").pdf");
            if (!numbered.exists()) return numbered;
        }
        return new File(dir, name + " - " + System.currentTimeMillis() + ".pdf");
    }

    /**
     * Formats the current time as day/month/two-digit year and 24-hour time in the device time
     * zone.
     */
    private static String displayTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm", new Locale("es", "AR"));
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }

    /**
     * Line breaks in the message are flattened so it fits one line of the result; a missing or
     * blank message gives fallback.
     */
    private static String safeError(Exception error, String fallback) {
        String message;
        if (error == null || error.getMessage() == null) {
            message = "";
        } else {
            message = error.getMessage().replaceAll("[\\r\\n]+", " ").trim();
        }
        return message.isEmpty() ? fallback : message;
    }

    /**
     * JSON errors are ignored so failure reporting itself cannot throw.
     */
    private static void putSafe(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Children are deleted first because File.delete removes only empty folders; delete failures
     * are ignored.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /**
     * Writes flowing text top-down on A4 pages with fixed margins, opening a new page when the
     * next line would fall below BOTTOM and stamping a page-number footer on each finished page.
     * finish must be called before saving so the last page's stream is closed and numbered.
     */
    private static final class PageWriter {
        private static final float MARGIN = 44f;
        private static final float BOTTOM = 45f;

        private final PDDocument document;
        private final PDFont regular;
        private final PDFont bold;
        private PDPage page;
        private PDPageContentStream content;
        /**
         * Baseline of the next line, measured from the page bottom; it decreases as text is
         * written.
         */
        private float y;
        private int pageNumber;

        PageWriter(PDDocument document, PDFont regular, PDFont bold) throws IOException {
            this.document = document;
            this.regular = regular;
            this.bold = bold;
            newPage();
        }

        void heading(String text, float size) throws IOException {
            paragraph(text, size, true);
            spacer(8f);
        }

        void paragraph(String text, float size, boolean useBold) throws IOException {
            PDFont font = useBold ? bold : regular;
            // Line spacing is 1.35 times the size, at least 10 points; an 8-point line gets 10.8.
            float leading = Math.max(10f, size * 1.35f);
            float maxWidth = PDRectangle.A4.getWidth() - MARGIN * 2f;
            for (String line : wrap(pdfText(text), font, size, maxWidth)) {
                // Each line reserves its leading plus 2 points; when that would cross BOTTOM, the
                // page is closed and a new one begun before drawing.
                ensureSpace(leading + 2f);
                content.beginText();
                content.setFont(font, size);
                content.newLineAtOffset(MARGIN, y);
                content.showText(line);
                content.endText();
                y -= leading;
            }
        }

        void spacer(float height) throws IOException {
            ensureSpace(height);
            y -= height;
        }

        void finish() throws IOException {
            closePage();
        }

        private void ensureSpace(float needed) throws IOException {
            if (y - needed < BOTTOM) {
                closePage();
                newPage();
            }
        }

        /**
         * The baseline starts one margin below the top of the new page.
         */
        private void newPage() throws IOException {
            page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            content = new PDPageContentStream(document, page);
            y = PDRectangle.A4.getHeight() - MARGIN;
            pageNumber++;
        }

        /**
         * A second call does nothing because content is cleared after closing.
         */
        private void closePage() throws IOException {
            if (content == null) return;
            content.beginText();
            content.setFont(regular, 7f);
            content.newLineAtOffset(MARGIN, 24f);
            content.showText("Generado por PelbeFen - Pagina " + pageNumber);
            content.endText();
            content.close();
            content = null;
        }

        /**
         * Greedy wrapping: words are added while the measured width, font units divided by 1000
         * and scaled by size, fits maxWidth. A word wider than maxWidth still gets a line of its
         * own. Blank input paragraphs become a single-space line so they keep their height.
         */
        private static List<String> wrap(String text, PDFont font, float size, float maxWidth)
                throws IOException {
            List<String> lines = new ArrayList<>();
            for (String paragraph : text.replace("\r", "").split("\n", -1)) {
                String[] words = paragraph.trim().split("\\s+");
                StringBuilder line = new StringBuilder();
                for (String word : words) {
                    if (word.isEmpty()) continue;
                    String next = line.length() == 0 ? word : line + " " + word;
                    float width = font.getStringWidth(next) / 1000f * size;
                    if (width <= maxWidth || line.length() == 0) {
                        line.setLength(0);
                        line.append(next);
                    } else {
                        lines.add(line.toString());
                        line.setLength(0);
                        line.append(word);
                    }
                }
                if (line.length() > 0) lines.add(line.toString());
                if (paragraph.trim().isEmpty()) lines.add(" ");
            }
            if (lines.isEmpty()) lines.add(" ");
            return lines;
        }

        /**
         * Keeps newlines and chars 32 to 255, maps typographic dashes and quotes to their ASCII
         * forms and replaces anything else with '?', so the standard fonts receive Latin-1 text.
         */
        private static String pdfText(String text) {
            StringBuilder output = new StringBuilder();
            for (char character : String.valueOf(text == null ? "" : text).toCharArray()) {
                if (character == '\n' || character == '\r' || character >= 32 && character <= 255) {
                    output.append(character);
                } else if (character == '\u2013' || character == '\u2014') {
                    output.append('-');
                } else if (character == '\u2018' || character == '\u2019') {
                    output.append('\'');
                } else if (character == '\u201c' || character == '\u201d') {
                    output.append('"');
                } else {
                    output.append('?');
                }
            }
            return output.toString().replaceAll("[\\t\\f]+", " ");
        }
    }

}
