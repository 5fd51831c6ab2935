package ar.com.pelbefen.app;
import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

final class DocumentExportManager {
    private static final AtomicBoolean PDF_BOX_READY = new AtomicBoolean(false);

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
     * Picks a file name in the directory that does not exist yet: "Acta.pdf", then "Acta (2).pdf"
     * up to "Acta (999).pdf", and after that a millisecond timestamp suffix.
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

    private static void pruneArtifacts(File directory) {
        File[] children = directory.listFiles();
        if (children == null) return;
        // Files older than one day are removed.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File child : children) {
            if (!child.isFile()) continue;
            // A file modified exactly at the cutoff is kept. Only files older than that are
            // deleted.
            if (child.lastModified() >= cutoff) continue;
            child.delete();
        }
    }

    private static boolean looksLikeZip(File file) throws IOException {
        // 22 bytes is the smallest possible ZIP (an empty archive's end record). Shorter files,
        // and null or non-file paths, are rejected before anything is read.
        if (file == null || !file.isFile() || file.length() < 22L) return false;
        try (InputStream input = new FileInputStream(file)) {
            return input.read() == 'P' && input.read() == 'K';
        }
    }

    private static void ensurePdfBox(Context context) {
        // compareAndSet lets only the first caller in the process run the resource loader init.
        if (PDF_BOX_READY.compareAndSet(false, true)) {
            PDFBoxResourceLoader.init(context);
        }
    }

    private static void applyReceiptFailure(DocumentExportReceiptStore.Receipt receipt, JSONObject document) {
        // When the outcome is unknown, the document is flagged and only the process claim is
        // released. Otherwise the claim is cleared entirely.
        if (receipt.outcomeUnknown()) {
            putSafe(document, "outcomeUnknown", true);
            receipt.releaseProcessClaim();
            return;
        }

        receipt.clearClaimed();
    }

    private static DownloadedAsset downloadDocument(
        Context context,
        JSONObject job,
        String fallbackName,
        long maxBytes,
        DocumentExportGuard guard,
        MevWebViewPdfRenderer.Session mevPdfSession
    ) throws Exception {
        return downloadDocument(context, job, fallbackName, maxBytes, guard, mevPdfSession, null);
    }

    private static boolean canPrefetchMovement(JSONObject job) {
        Uri uri = Uri.parse(value(job, "url", ""));
        if (!PortalPolicy.isAllowedHttpUri(uri)) return false;
        String source = PortalPolicy.sourceForUri(uri);
        // Prefetching is limited to URLs that pass the portal policy and map to the pjn, eje or
        // mev source.
        return "pjn".equals(source) || "eje".equals(source) || "mev".equals(source);
    }

    private static ExportFetchAttempt<RawDownload> prefetchFirstCandidate(
        Context context,
        JSONObject job,
        String fallbackName,
        DocumentExportGuard guard,
        ExportTransferBudget acquisitionBudget
    ) {
        // The cleanup action deletes the downloaded file if the attempt's result is never taken.
        return new ExportFetchAttempt<>(() -> {
            guard.verify(context);
            String url = value(job, "url", "");
            Uri uri = Uri.parse(url);
            List<String> candidates = downloadCandidates(url);
            if (!PortalPolicy.isAllowedHttpUri(uri) || candidates.isEmpty()) {
                throw new IOException("El enlace no pertenece a un portal judicial permitido.");
            }
            String knownSource = PortalPolicy.sourceForUri(uri);
            // The source derived from the URI takes precedence, and the job's "source" field is
            // used only when the URI maps to none. downloadDocument applies the same order.
            String source = knownSource.isEmpty()
                ? value(job, "source", "").toLowerCase(Locale.ROOT)
                : knownSource;
            return downloadRaw(
                context,
                candidates.get(0),
                fallbackName,
                0L,
                source,
                guard,
                acquisitionBudget
            );
        }, (RawDownload download) -> download.file.delete());
    }

    private static DownloadedAsset downloadDocument(
        Context context,
        JSONObject job,
        String fallbackName,
        long maxBytes,
        DocumentExportGuard guard,
        MevWebViewPdfRenderer.Session mevPdfSession,
        ExportTransferBudget acquisitionBudget
    ) throws Exception {
        return downloadDocument(
            context,
            job,
            fallbackName,
            maxBytes,
            guard,
            mevPdfSession,
            acquisitionBudget,
            null,
            false
        );
    }

    /**
     * Tries each download candidate in turn and returns the first one that yields a PDF, or a MEV
     * HTML page rendered to PDF. A login page stops the loop. Any other failure moves on to the
     * next candidate.
     */
    private static DownloadedAsset downloadDocument(
        Context context,
        JSONObject job,
        String fallbackName,
        long maxBytes,
        DocumentExportGuard guard,
        MevWebViewPdfRenderer.Session mevPdfSession,
        ExportTransferBudget acquisitionBudget,
        ExportFetchAttempt<RawDownload> firstAttempt,
        boolean includeMevAttachments
    ) throws Exception {
        String rawUrl = value(job, "url", "");
        Uri uri = Uri.parse(rawUrl);
        if (!PortalPolicy.isAllowedHttpUri(uri)) {
            throw new IOException("El enlace no pertenece a un portal judicial permitido.");
        }

        String source = value(job, "source", "").toLowerCase(Locale.ROOT);
        String knownSource = PortalPolicy.sourceForUri(uri);
        if (!knownSource.isEmpty()) source = knownSource;

        Exception lastError = null;
        DocumentExportCheckpoints checkpoints = guard.checkpoints();
        String rawKey = DocumentExportCheckpoints.documentKey(job, "source-v1");
        String mevRenderedKey = DocumentExportCheckpoints.documentKey(job, "mev-rendered-v1");
        boolean firstCandidate = true;
        for (String candidate : downloadCandidates(rawUrl)) {
            RawDownload download = null;
            try {
                guard.verify(context);
                // Captured before firstCandidate is cleared below, so only the first iteration can
                // use the prefetched attempt.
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
                        // Bytes restored from a checkpoint are charged to the budget just like
                        // freshly downloaded ones.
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
                            fallbackName,
                            maxBytes,
                            source,
                            guard,
                            acquisitionBudget
                        );
                }

                if (looksLikePdf(download.file)) {
                    // The PDF is validated before it is checkpointed. A zero-page or unreadable
                    // PDF throws here, its file is deleted in the catch, and the next candidate is
                    // tried.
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
                    // A login page ends the export. For eje, the stored authorization is also
                    // cleared before throwing.
                    if (looksLikeLoginDocument(finalUri, html)) {
                        if ("eje".equals(source)) {
                            guard.clearEjeAuthorizationForBinding(context);
                        }
                        throw new IOException(loginMessage(source));
                    }
                    if ("mev".equals(source)) {
                        File renderedFile = null;
                        try {
                            DocumentExportCheckpoints.Entry checkpoint = restoreCheckpoint(
                                context,
                                checkpoints,
                                mevRenderedKey,
                                guard
                            );
                            // A restored rendered PDF skips the WebView render entirely.
                            if (checkpoint != null) {
                                renderedFile = checkpoint.file;
                            } else {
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
                            // The raw HTML is checkpointed only after rendering succeeds, so a
                            // later run can resume from it. saveCheckpoint ignores a null
                            // checkpoint store.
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
                                maxBytes,
                                guard,
                                acquisitionBudget,
                                includeMevAttachments,
                                job
                            );
                            // The raw HTML file is only needed for rendering and is removed once
                            // the asset has been built.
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
                    // HTML from a source other than mev cannot be converted and counts as a failed
                    // candidate.
                    throw new IOException("El enlace no devolvio un PDF.");
                }
                throw new IOException("El enlace no devolvio un PDF.");
            } catch (Error error) {
                if (download != null) download.file.delete();
                throw error;
            } catch (Exception ex) {
                if (download != null) download.file.delete();
                // Runs before the next candidate is tried, so a failing guard ends the loop
                // instead of continuing.
                guard.verify(context);
                lastError = ex;
                // Errors that isLoginError recognizes are rethrown immediately, because other
                // candidates would hit the same login wall.
                if (isLoginError(lastError)) throw lastError;
            }
        }
        // An empty candidate list leaves lastError null, which produces the generic message.
        throw lastError == null ? new IOException("No se pudo leer el documento.") : lastError;
    }

    /**
     * Checks for a raw checkpoint under the same "source-v1" key that downloadDocument uses. An
     * I/O error counts as no checkpoint.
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

    private static JSONObject rawMetadata(RawDownload download) throws Exception {
        return new JSONObject()
            .put("contentType", download.contentType)
            .put("finalUrl", download.finalUrl);
    }

    /**
     * A failed restore is treated as a missing checkpoint and forces a fresh download. The guard
     * is still verified, so a guard failure is not swallowed.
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
     * Failing to save a checkpoint does not fail the export. Only a guard failure raised by verify
     * propagates.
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

    private static void validateCheckpointPdf(File file) throws IOException {
        // Parsing uses temp files only, kept next to the checked file, so large PDFs are not held
        // in memory.
        try (PDDocument pdf = PDDocument.load(
            file,
            MemoryUsageSetting.setupTempFileOnly().setTempDir(file.getParentFile())
        )) {
            if (pdf.getNumberOfPages() == 0) {
                throw new IOException("El PDF esta vacio.");
            }
        }
    }

    private static File acquisitionDirectory(Context context, DocumentExportGuard guard)
        throws IOException {
        File root = new File(context.getCacheDir(), "pelbefen-export-downloads").getCanonicalFile();
        String backgroundKey = guard.backgroundArtifactKey();
        // An empty background key means the shared root directory is used.
        if (backgroundKey.isEmpty()) return root;
        // Only 64 lowercase hex characters are accepted, which keeps path separators and ".." out
        // of the directory name.
        if (!backgroundKey.matches("[a-f0-9]{64}")) {
            throw new IOException("Identidad de descarga invalida.");
        }
        File directory = new File(root, "job-" + backgroundKey).getCanonicalFile();
        // After canonicalization, the job directory must be a direct child of the root.
        if (!root.equals(directory.getParentFile())) {
            throw new IOException("Ruta de descarga invalida.");
        }
        return directory;
    }

}
