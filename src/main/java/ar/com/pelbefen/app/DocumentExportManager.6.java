package ar.com.pelbefen.app;
import android.content.Context;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.io.File;
import java.io.IOException;
import java.util.List;
import org.json.JSONObject;

final class DocumentExportManager {

    /**
     * PDF descargado de un movimiento, con un archivo opcional que contiene
     * solamente los adjuntos fusionados.
     */
    private static final class DownloadedAsset {

        final File file;
        final File attachmentsFile;
        final boolean convertedHtml;
        final long transferredBytes;
        final int attachmentsIncluded;
        final int attachmentsFailed;

        DownloadedAsset(File file, boolean convertedHtml, long transferredBytes,
                int attachmentsIncluded, int attachmentsFailed) {
            this(file, null, convertedHtml, transferredBytes, attachmentsIncluded, attachmentsFailed);
        }

        DownloadedAsset(File file, File attachmentsFile, boolean convertedHtml, long transferredBytes,
                int attachmentsIncluded, int attachmentsFailed) {
            this.file = file;
            this.attachmentsFile = attachmentsFile;
            this.convertedHtml = convertedHtml;
            this.transferredBytes = transferredBytes;
            this.attachmentsIncluded = attachmentsIncluded;
            this.attachmentsFailed = attachmentsFailed;
        }

        /**
         * Deletes both files this asset owns. Call it once the caller is done with them.
         */
        void close() {
            file.delete();
            if (attachmentsFile != null) {
                attachmentsFile.delete();
            }
        }
    }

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
     * Adds the MEV attachments of one movement to its printed PDF. Ownership of printedPdf passes
     * to the returned asset, and the returned byte count includes previousTransferredBytes.
     */
    private static DownloadedAsset appendMevAttachments(Context context, File printedPdf, String cuit,
            String token, long previousTransferredBytes, long batchTransferredBytes,
            DocumentExportGuard guard, ExportTransferBudget phaseBudget, boolean printedAlreadyLoaded,
            JSONObject movement)
            throws Exception {
        long transferred = previousTransferredBytes + printedPdf.length();
        // 104857600 bytes is 100 MiB per movement and 367001600 is 350 MiB for the batch. The
        // batch check counts this movement's bytes too.
        if (printedPdf.length() > 104857600L
                || batchTransferredBytes + transferred > 367001600L) {
            throw new IOException("La impresion MEV supera el limite de seguridad.");
        }
        if (phaseBudget != null) {
            phaseBudget.consume(printedPdf.length());
        }
        List<String> urls = MevExportPolicy.attachmentUrls(cuit, token, 12);
        if (urls.isEmpty()) {
            return new DownloadedAsset(printedPdf, true, transferred, 0, 0);
        }
        File work = File.createTempFile("movement-mev-with-attachments-", ".pdf",
                printedPdf.getParentFile());
        try {
            int attachments = 0;
            int failed = 0;
            // Temp-file-only buffering keeps PDFBox pages on disk, in the same folder as the
            // printed PDF.
            try (PDDocument merged = new PDDocument(
                    MemoryUsageSetting.setupTempFileOnly().setTempDir(printedPdf.getParentFile()))) {
                try (PDDocument printed = PDDocument.load(printedPdf,
                        MemoryUsageSetting.setupTempFileOnly().setTempDir(printedPdf.getParentFile()))) {
                    // Si la impresion ya se entrega aparte, el archivo fusionado
                    // contiene solamente los adjuntos.
                    if (!printedAlreadyLoaded) {
                        appendClonedDocument(merged, printed, () -> guard.verify(context));
                    }
                    // Starts from the bytes already counted, so the 100 MiB per-movement cap
                    // covers the printed PDF plus its attachments.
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
                                raw = downloadRaw(context, url, token,
                                        batchTransferredBytes + transferred, "mev",
                                        guard, phaseBudget);
                            }
                            // Counted before validation, so a rejected attachment still uses up
                            // the transfer totals.
                            transferred += raw.transferredBytes;
                            if (!looksLikePdf(raw.file)) {
                                throw new IOException("El adjunto MEV no devolvio un PDF.");
                            }
                            // Checked before PDFBox loads the file, so an oversized attachment is
                            // never parsed.
                            if (mergedBytes + raw.transferredBytes > 104857600L) {
                                throw new IOException("Los adjuntos MEV superan el limite por movimiento.");
                            }
                            try (PDDocument attachment = PDDocument.load(raw.file,
                                    MemoryUsageSetting.setupTempFileOnly().setTempDir(printedPdf.getParentFile()))) {
                                if (attachment.getNumberOfPages() == 0) {
                                    throw new IOException("El adjunto MEV esta vacio.");
                                }
                                // A checkpoint is written only after the file has loaded with at
                                // least one page, and only for new downloads.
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
                    // With no attachments merged, nothing is saved. Work is deleted below and the
                    // printed PDF is returned alone.
                    if (attachments > 0) {
                        merged.save(work);
                    }
                }
            }
            if (attachments == 0) {
                work.delete();
                return new DownloadedAsset(printedPdf, true, transferred, 0, failed);
            }
            // Un resultado fusionado invalido o demasiado grande descarta todos los adjuntos.
            if (!looksLikePdf(work) || work.length() > 104857600L) {
                work.delete();
                return new DownloadedAsset(printedPdf, true, transferred, 0, failed + attachments);
            }
            // The printed PDF was delivered separately, so work holds only attachments and both
            // files go to the caller.
            if (printedAlreadyLoaded) {
                return new DownloadedAsset(printedPdf, work, true, transferred, attachments, failed);
            }
            // Work already contains the printed pages, so the separate printed file is no longer
            // needed.
            printedPdf.delete();
            return new DownloadedAsset(work, true, transferred, attachments, failed);
        } catch (Exception | Error error) {
            work.delete();
            throw error;
        }
    }
}
