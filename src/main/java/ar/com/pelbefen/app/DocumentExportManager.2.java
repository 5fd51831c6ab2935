package ar.com.pelbefen.app;
import android.content.Context;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentExportManager {

    interface Callback {
        void complete(JSONObject result);
    }

    interface ProgressCallback {
        void update(String message, int value, String currentTitle, int processed, int failed);
    }

    /**
     * One shared single-thread executor, so exports run one at a time in submission order and
     * never overlap in the cache directory.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * One downloaded movement and its transfer and attachment counts. close() deletes both files.
     */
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

        DownloadedAsset(File file, File attachmentsFile, boolean convertedHtml, long transferredBytes, int attachmentsIncluded, int attachmentsFailed) {
            this.file = file;
            this.attachmentsFile = attachmentsFile;
            this.convertedHtml = convertedHtml;
            this.transferredBytes = transferredBytes;
            this.attachmentsIncluded = attachmentsIncluded;
            this.attachmentsFailed = attachmentsFailed;
        }

        void close() {
            file.delete();
            if (attachmentsFile != null) attachmentsFile.delete();
        }
    }

    static void downloadCasePdf(Context context,
                                final JSONObject item,
                                final JSONArray movements,
                                final int maxDocuments,
                                final DocumentExportGuard guard,
                                final DocumentExportReceiptStore.Receipt receipt,
                                final Callback callback) {
        // The application context is used so the queued task does not keep the caller's context
        // alive.
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            JSONObject result = new JSONObject();
            File workDir = null;
            int failed = 0;
            try {
                guard.verify(app);
                ensurePdfBox(app);
                // nanoTime gives each run its own directory. mkdirs returns false if the directory
                // already exists, which aborts the export.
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

                // Both documents buffer only to temp files inside workDir, keeping page data off
                // the heap; the finally block's deleteTree(workDir) then removes those files too.
                try (MevWebViewPdfRenderer.Session renderSession =
                             MevWebViewPdfRenderer.open(app, guard);
                     PDDocument merged = new PDDocument(
                             MemoryUsageSetting.setupTempFileOnly().setTempDir(workDir))) {
                    for (int index = 0; index < unique.length(); index++) {
                        JSONObject document = unique.optJSONObject(index);
                        if (value(document, "url", "").isEmpty()) continue;
                        // Only movements with a URL count toward the limit. With maxDocuments 5
                        // and 8 linked movements, 5 are attempted and 3 are skipped.
                        if (attempted >= maxDocuments) {
                            skipped++;
                            continue;
                        }
                        attempted++;
                        DownloadedAsset asset = null;
                        try {
                            // An exception from verify here is caught below and counted as this
                            // document's failure; it does not end the loop.
                            guard.verify(app);
                            // Receives the bytes transferred so far in this export, before this
                            // document's own transfer is added.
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
                            // Only the first error message is kept for the summary; later ones
                            // only raise the count.
                            failed++;
                            if (firstProblem.isEmpty()) firstProblem = safeError(e,
                                    "No se pudo leer el documento.");
                        } finally {
                            // Only the downloaded file is deleted here, even when the download
                            // failed halfway through the merge.
                            if (asset != null) asset.file.delete();
                        }
                    }
                    // Movements left out by the document limit are reported as failed.
                    failed += skipped;
                    // Fails when nothing merged, and also when documents merged but contributed no
                    // pages.
                    if (saved == 0 || merged.getNumberOfPages() == 0) {
                        throw new IOException(firstProblem.isEmpty()
                                ? "Ningun enlace devolvio un documento real. Inicia sesion en el portal y reintenta."
                                : firstProblem);
                    }
                    merged.save(output);
                }
                // Checked after the try block, so the merged document is already saved and closed.
                if (!looksLikePdf(output)) throw new IOException("El PDF generado no es valido.");

                String filename = exportFilename(title, unique, false);
                result.put("ok", true);
                // "saved" counts output files, always one merged PDF; "documentsIncluded" carries
                // the merged document count.
                result.put("saved", 1);
                result.put("failed", failed);
                    result.put("documentsIncluded", saved);
                    result.put("htmlDocumentsConverted", htmlConverted);
                    result.put("mevDocumentsRendered", htmlConverted);
                    result.put("mevAttachmentsIncluded", attachmentsIncluded);
                    result.put("mevAttachmentsFailed", attachmentsFailed);
                result.put("location", downloadsLabel(app));
                // The message key is set only when something needs reporting; a clean export has
                // no message.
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
                // The last check happens before the receipt is marked as writing, so a rejected
                // export never reaches that state.
                guard.verify(app);
                receipt.markWriting();
                saveToDownloads(app, output, filename, guard, receipt);
                // The receipt completes only after the file has been written to Downloads.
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
                // workDir is still null if a failure happens before it is created.
                deleteTree(workDir);
            }
            // Runs on the executor thread, after cleanup, both on success and after a caught
            // failure.
            callback.complete(result);
        });
    }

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
        // Same as prepareCasePdf except the flag passed is true.
        prepareExport(context, item, movements, maxDocuments, caseUrl, source, true,
                guard, receipt, progress, callback);
    }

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

}
