package ar.com.pelbefen.app;
import android.content.Context;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentExportManager {
    /**
     * A single worker thread runs every export in order, so two exports never share the cache
     * directory or the transfer budget at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    interface ProgressCallback {
        void update(String stage, int percent, String message, int current, int total);
    }
    interface Callback { void complete(JSONObject payload); }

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
            final String receiptId = guard.backgroundArtifactKey();
            try {
                final String safeOutputMode = normalizedOutputMode(outputMode);
                final String deliveryMode = normalizedDeliveryMode(format);
                final boolean branded = "branded".equals(safeOutputMode);
                final boolean separateZip = "separate_zip".equals(deliveryMode);
                guard.verify(appContext);
                ensurePdfBox(appContext);
                report(progress, "start", 2, separateZip ? "Preparando PDFs separados..." : "Preparando PDF...", 0, movimientos.length());
                File internalRoot = appContext.getCacheDir();
                workDir = new File(
                    internalRoot,
                    receiptId.isEmpty() ? ("pelbefen-pdf-export-" + System.nanoTime()) : ("pelbefen-pdf-export-job-" + receiptId)
                );
                // mkdirs returns false when the directory already exists, so a job directory left
                // from the same receipt key stops the export here.
                if (!workDir.mkdirs()) {
                    throw new IOException("No pude preparar la exportacion.");
                }
                String expedienteTitle = value(expediente, "title", "Expediente");
                value(expediente, "caseNumber", "");
                String firstUrl = value(expediente, "url", "");
                final JSONArray orderedMovements = sortedUniqueMovements(movimientos);
                final int total = Math.min(limit, orderedMovements.length());
                LinkedHashSet<String> usedNames = new LinkedHashSet<>();
                final String expectedEnding = separateZip ? ".zip" : ".pdf";
                File mergedFile = new File(workDir, separateZip ? "documentos.zip" : "expediente.pdf");
                // Only one sink exists per run: merged is null in separate_zip mode and zip is
                // null in PDF mode, which the branches below rely on.
                PDDocument merged = separateZip
                    ? null
                    : new PDDocument(MemoryUsageSetting.setupTempFileOnly().setTempDir(workDir));
                // One budget of 350 MiB (367,001,600 bytes) is shared by the prefetch workers and
                // the in-loop downloads.
                ExportTransferBudget exportBudget = new ExportTransferBudget(350L * 1024L * 1024L);
                final DocumentExportCheckpoints checkpoints = guard.checkpoints();
                try {
                    // Resources close in reverse order: the ZIP stream first, then the prefetcher,
                    // then the MEV session.
                    try (MevWebViewPdfRenderer.Session mevSession = MevWebViewPdfRenderer.open(appContext, guard);
                         OrderedExportPrefetch<ExportFetchAttempt> prefetch = new OrderedExportPrefetch<>(
                             total, 4,
                             offset -> canPrefetchMovement(orderedMovements.optJSONObject(offset))
                                 && !hasAcquiredCheckpoint(checkpoints, orderedMovements.optJSONObject(offset)),
                             offset -> {
                                 // The check runs on the prefetch worker too, so background
                                 // fetches stop when the export is stopped.
                                 guard.verify(appContext);
                                 JSONObject movement = orderedMovements.optJSONObject(offset);
                                 if (movement == null) throw new IOException("El movimiento seleccionado no es valido.");
                                 // The checkpoint can appear after scheduling, so this is checked
                                 // again; a null attempt goes to downloadDocument.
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
                                // Attempts are taken strictly by index and closed right after the
                                // download, whether or not it succeeded.
                                try (ExportFetchAttempt firstAttempt = prefetch.take(i)) {
                                    guard.verify(appContext);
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
                                            brandedFile = brandedCopy(asset.file, movement, workDir, () -> guard.verify(appContext));
                                            entryFile = brandedFile;
                                            if (entryAttachments != null) {
                                                brandedAttachments = brandedCopy(entryAttachments, movement, workDir, () -> guard.verify(appContext));
                                                entryAttachments = brandedAttachments;
                                            }
                                        }
                                        String entryName = DocumentExportNames.uniqueMovement(movement, true, false, usedNames);
                                        String attachmentsName = entryAttachments == null
                                            ? null
                                            : DocumentExportNames.uniqueMovement(movement, true, true, usedNames);
                                        // This is set before appending, so a failure while writing
                                        // either entry is rethrown instead of being skipped.
                                        zipEntryStarted = true;
                                        appendZipEntry(zip, entryFile, entryName, appContext, guard);
                                        if (entryAttachments != null) {
                                            appendZipEntry(zip, entryAttachments, attachmentsName, appContext, guard);
                                        }
                                    } finally {
                                        // Branded copies are removed after being appended; the
                                        // downloaded originals are removed by asset.close below.
                                        if (brandedFile != null) brandedFile.delete();
                                        if (brandedAttachments != null) brandedAttachments.delete();
                                    }
                                } else {
                                    try (PDDocument part = PDDocument.load(asset.file, MemoryUsageSetting.setupTempFileOnly().setTempDir(workDir))) {
                                        // The page count before appending marks where this
                                        // movement starts, so branding touches only its pages.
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
                                // If this check throws, the error ends the whole export instead of
                                // being counted as one skipped movement.
                                guard.verify(appContext);
                                if (zipEntryStarted) {
                                    throw itemError;
                                }
                                failed++;
                                if (firstError.isEmpty()) {
                                    firstError = safeError(itemError, "No se pudo leer el documento.");
                                }
                                skipped.put(skippedMovement(movement, i, itemError, isLoginError(itemError) ? "login_required" : "unavailable"));
                            } finally {
                                if (asset != null) {
                                    asset.close();
                                }
                            }
                            // Progress runs from 8 to 84 percent; for example, with total 10 and i
                            // 4: round(5/10 * 76) + 8 = 46.
                            int percent = Math.round((i + 1.0F) / Math.max(1, total) * 76.0F) + 8;
                            report(progress, separateZip ? "separate" : "prepare", percent, "Preparando documentos " + (i + 1) + "/" + total + "...", i + 1, total);
                        }
                        // Movements beyond the limit are never fetched; each is reported as failed
                        // with reason "limit".
                        for (int limitIndex = Math.min(limit, orderedMovements.length()); limitIndex < orderedMovements.length(); limitIndex++) {
                            failed++;
                            skipped.put(skippedMovement(orderedMovements.optJSONObject(limitIndex), limitIndex, new IOException("Supera el limite autorizado para esta descarga."), "limit"));
                        }
                        // An export with no document, or a merged PDF with no pages, fails as a
                        // whole and reports the first item error if there was one.
                        if (exported == 0 || (!separateZip && merged.getNumberOfPages() == 0)) {
                            throw new IOException(firstError.isEmpty()
                                ? "Ningun enlace devolvio un documento real. Inicia sesion en el portal y reintenta."
                                : firstError);
                        }
                        guard.verify(appContext);
                        report(progress, separateZip ? "zip" : "merge", 90, separateZip ? "Cerrando archivo ZIP..." : "Uniendo documentos...", exported, total);
                        if (separateZip) {
                            // finish writes the ZIP central directory; the stream itself closes
                            // when the try block ends, before validation.
                            zip.finish();
                        } else {
                            merged.save(mergedFile);
                        }
                    }
                } finally {
                    if (merged != null) merged.close();
                }
                // Validation runs only after the ZIP stream is closed and the PDF is saved and
                // closed, so it sees the complete file.
                if (!(separateZip ? looksLikeZip(mergedFile) : looksLikePdf(mergedFile))) {
                    throw new IOException(separateZip ? "El ZIP generado no es valido." : "El PDF generado no es valido.");
                }
                String filename = exportFilename(expedienteTitle, orderedMovements, separateZip);
                guard.verify(appContext);
                // The artifact must leave workDir before deleteTree runs; outputFile is set only
                // once promotion returns.
                outputFile = promoteArtifact(appContext, mergedFile, filename, expectedEnding, guard, receiptId);
                result.put("ok", true);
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
                // Nothing has been saved for the user yet; saved stays 0 and delivery is left to
                // the caller via _artifactPath.
                result.put("deliveryPending", true);
                result.put("_artifactPath", outputFile.getAbsolutePath());
                // A summary message is added only when something was skipped, converted from HTML
                // or missing attachments.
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
                report(progress, "delivery", 96, "Archivo listo. Elegi donde guardarlo o compartilo.", exported, total);
                // This is set last, so any exception after promotion still deletes the promoted
                // artifact in the finally block.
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
            // The callback runs on the worker thread after cleanup, on success and on failure
            // alike.
            callback.complete(result);
        });
    }

    /**
     * Owns the temporary files of one downloaded movement; close deletes the document and, if
     * present, its attachments file.
     */
    private static final class DownloadedAsset {
        final File file;
        final File attachmentsFile;
        final boolean convertedHtml;
        final long transferredBytes;
        final int attachmentsIncluded;
        final int attachmentsFailed;

        /**
         * Used for downloads without a separate attachments file.
         */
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
            if (attachmentsFile != null) attachmentsFile.delete();
        }
    }

}
