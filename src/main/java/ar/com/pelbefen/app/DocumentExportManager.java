package ar.com.pelbefen.app;

import android.content.Context;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentExportManager {

    interface Callback {
        void complete(JSONObject result);
    }

    private DocumentExportManager() {}

    static void downloadDocuments(
            Context context,
            JSONObject expedient,
            JSONArray movements,
            int total,
            DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt,
            Callback callback
    ) {
        Context appContext = context.getApplicationContext();
        // Exports run one at a time on the single-thread EXECUTOR, and the callback also runs on
        // that thread.
        EXECUTOR.execute(() -> {
            JSONObject result = new JSONObject();
            File workDirectory = null;
            int failed = 0;
            int htmlConverted = 0;
            long transferredBytes = 0L;
            String firstError = "";
            try {
                try {
                    // The guard is checked again before each movement, during cloning and before
                    // saving, so a cancelled or invalid export stops between steps.
                    guard.verify(appContext);
                    ensurePdfBox(appContext);
                    // nanoTime keeps the directory name unique. mkdirs returns false if the
                    // directory already exists or cannot be made, and either case aborts the
                    // export.
                    workDirectory = new File(appContext.getCacheDir(), "pelbefen-original-export-" + System.nanoTime());
                    if (!workDirectory.mkdirs()) {
                        throw new IOException("No pude preparar la exportacion.");
                    }
                    JSONArray ordered = sortedUniqueMovements(movements);
                    // Only the first `total` movements are processed, and any beyond that are
                    // reported as failed below.
                    int size = Math.min(total, ordered.length());
                    String title = value(expedient, "title", "Expediente");
                    value(expedient, "caseNumber", "");
                    String portalUrl = value(expedient, "url", "");

                    File mergedFile = new File(workDirectory, "originales.pdf");
                    String locationLabel;
                    int included = 0;
                    int attachmentsIncluded = 0;
                    int attachmentsFailed = 0;
                    // Both PDFs buffer into temp files inside workDirectory, so the finally
                    // block's deleteTree also clears PDFBox scratch data.
                    try (MevWebViewPdfRenderer.Session htmlRenderer = MevWebViewPdfRenderer.open(appContext, guard);
                            PDDocument merged = new PDDocument(MemoryUsageSetting.setupTempFileOnly().setTempDir(workDirectory))) {
                        for (int index = 0; index < size; index++) {
                            JSONObject movement = ordered.optJSONObject(index);
                            // A non-object entry counts as a failure but leaves firstError
                            // unchanged.
                            if (movement == null) {
                                failed++;
                                continue;
                            }
                            DownloadedAsset asset = null;
                            try {
                                guard.verify(appContext);
                                // The running byte total before this asset is passed in, and the
                                // asset's own bytes are added only after the download succeeds.
                                asset = downloadDocument(appContext, movement, portalUrl, transferredBytes, guard, htmlRenderer);
                                transferredBytes += asset.transferredBytes;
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
                                // Only the first failure's message is kept, and it is reused if no
                                // pages end up merged.
                                if (firstError.isEmpty()) {
                                    firstError = safeError(error, "No se pudo leer el documento.");
                                }
                            } finally {
                                // The downloaded file is deleted whether or not merging succeeded.
                                if (asset != null) {
                                    asset.file.delete();
                                }
                            }
                        }
                        // If every movement failed, the whole export fails rather than saving an
                        // empty PDF.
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
                    // For example, 12 ordered movements with total 10 and 1 failure report 1 + 2 =
                    // 3 failed.
                    result.put("failed", failed + Math.max(0, ordered.length() - total));
                    result.put("documentsIncluded", included);
                    result.put("htmlDocumentsConverted", htmlConverted);
                    // The same count is written under both keys.
                    result.put("mevDocumentsRendered", htmlConverted);
                    result.put("mevAttachmentsIncluded", attachmentsIncluded);
                    result.put("mevAttachmentsFailed", attachmentsFailed);
                    locationLabel = downloadsLabel(appContext);
                    result.put("location", locationLabel);
                    int beyondLimit = Math.max(0, ordered.length() - total);
                    int finalFailures = failed + beyondLimit;
                    // A message is added only when something was skipped, converted or missing.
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
                    guard.verify(appContext);
                    // The receipt is marked as writing before the save, and completed only after
                    // the save returns without throwing.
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
                    putSafe(result, "failed", failed);
                    putSafe(result, "message", safeError(error, "No pude descargar los documentos."));
                    applyReceiptFailure(receipt, result);
                }
            } finally {
                // workDirectory is still null if the failure happened before it was created.
                deleteTree(workDirectory);
            }
            // The callback runs for both success and failure, after cleanup.
            callback.complete(result);
        });
    }

    private static final class DownloadedAsset {
        final File file;
        final File attachmentsFile;
        final boolean convertedHtml;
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

        void close() {
            file.delete();
            if (attachmentsFile != null) {
                attachmentsFile.delete();
            }
        }
    }
    /**
     * 100 × 1024 × 1024 = 104857600, which is 100 MiB.
     */
    private static final long MAX_DOCUMENT_BYTES = 104857600L;
    /**
     * 8 MiB.
     */
    private static final long MAX_HTML_BYTES = 8388608L;
    /**
     * 350 × 1048576 = 367001600, which is 350 MiB.
     */
    private static final long MAX_JOB_BYTES = 367001600L;
    private static final int MAX_REDIRECTS = 8;
    /**
     * Captures the charset token, quoted or not, case-insensitively.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("(?i)charset\\s*=\\s*[\\\"']?([A-Za-z0-9._-]+)");
    /**
     * Matches comments and non-visible elements up to their matching close tag through the \1
     * backreference, lazily and across lines.
     */
    private static final Pattern HTML_NO_CONTENT = Pattern.compile(
            "(?is)<!--.*?-->|<(script|style|noscript|template|svg|canvas|iframe|object|head)\\b[^>]*>.*?</\\1\\s*>");
    /**
     * The \1 backreference requires the closing quote to match the opening one, or both to be
     * absent.
     */
    private static final Pattern HTML_PASSWORD = Pattern.compile("(?is)<input\\b[^>]*type\\s*=\\s*([\\\"']?)password\\1");
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Saving has its own thread, separate from the download and merge executor.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean PDF_BOX_READY = new AtomicBoolean(false);

}
