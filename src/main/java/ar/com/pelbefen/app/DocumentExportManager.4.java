package ar.com.pelbefen.app;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFCloneUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentExportManager {
    /**
     * One thread runs every save, so saves never overlap and run in submission order.
     */
    private static final ExecutorService SAVE_EXECUTOR =
            Executors.newSingleThreadExecutor();

    interface Callback { void complete(JSONObject result); }

    interface ProgressCallback {
        void update(String stage, int percent, String message, int done, int total);
    }

    interface ArtifactCheckpoint { void verify() throws IOException; }

    /** Saves a prepared artifact and deletes the local copy once it is written. */
    static void savePreparedArtifact(Context context, File source, Uri destination,
            JSONObject publicMetadata, DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt, ProgressCallback progress,
            Callback callback) {
        saveArtifact(context, source, destination, publicMetadata, guard, receipt,
                progress, null, callback);
    }

    /** Saves a ready artifact after checking its delivery authorization; the local copy is kept. */
    static void saveReadyArtifact(Context context, File source, Uri destination,
            JSONObject publicMetadata, DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt,
            JSONObject deliveryAuthorization, Callback callback) {
        saveArtifact(context, source, destination, publicMetadata, guard, receipt,
                null, deliveryAuthorization, callback);
    }

    private static void saveArtifact(Context context, File source, Uri destination,
            JSONObject publicMetadata, DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt, ProgressCallback progress,
            JSONObject deliveryAuthorization, Callback callback) {
        Context appContext = context.getApplicationContext();
        SAVE_EXECUTOR.execute(() -> {
            JSONObject output = publicResult(publicMetadata);
            // Without a delivery authorization the write counts as started from the outset, so any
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
                    // Only a job authorization is checked a second time, after the guard, so it
                    // must still hold right before writing starts.
                    if (jobAuthorized && !DocumentExportJobs.verifyDeliveryAuthorization(
                            appContext, deliveryAuthorization)) {
                        throw new IOException("La autorizacion de entrega ya no es valida.");
                    }
                    // If markWriting throws, writeStarted stays false and the failure is reported
                    // as delivery not started.
                    receipt.markWriting();
                    writeStarted = true;
                }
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
                receipt.complete(output);
                // Artifacts saved under a delivery authorization stay on disk.
                if (deliveryAuthorization == null)
                    source.delete();
                report(progress, "done", 100, "Archivo guardado.", 1, 1);
            } catch (Exception error) {
                // The delivery stays pending only for an authorized save that failed before
                // markWriting returned, and only while the receipt still knows the outcome; every
                // other failure goes to the receipt.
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
            // Runs on the save thread, once per save, on both success and failure.
            callback.complete(output);
        });
    }

    /** Returns a copy without the local artifact path. */
    static JSONObject publicResult(JSONObject source) {
        JSONObject copy;
        try {
            // Round-tripping through the string gives an independent copy, so removing the path
            // never changes the caller's object.
            copy = source == null ? new JSONObject() :
                    new JSONObject(source.toString());
        } catch (Exception ignored) {
            copy = new JSONObject();
        }
        copy.remove("_artifactPath");
        return copy;
    }

    static File preparedArtifact(Context context, JSONObject result) {
        String raw = result == null ? "" : result.optString("_artifactPath", "");
        File file = raw.isEmpty() ? null : new File(raw);
        return isPreparedArtifact(context.getApplicationContext(), file) ?
                file : null;
    }

    static boolean isPreparedArtifact(Context context, File file) {
        if (file == null || !file.isFile()) return false;
        try {
            File cache = new File(context.getCacheDir(), "pelbefen-export-artifacts")
                    .getCanonicalFile();
            File internal = new File(context.getFilesDir(), "pelbefen-export-artifacts")
                    .getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            // Only files directly inside either artifact directory count, compared after resolving
            // canonical paths; nested subdirectories are rejected.
            return parent != null && (cache.equals(parent) || internal.equals(parent));
        } catch (IOException error) {
            return false;
        }
    }

    static String normalizedOutputMode(String value) {
        String mode = String.valueOf(value == null ? "" : value).trim();
        // Anything except "original", including null or blank, becomes "branded".
        return "original".equalsIgnoreCase(mode) ? "original" : "branded";
    }

    static String normalizedDeliveryMode(String value) {
        // "Separate-Zip" and "separate zip" both become "separate_zip"; every other value is
        // "merged".
        String mode = String.valueOf(value == null ? "" : value)
                .trim().toLowerCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        return "separate_zip".equals(mode) ? "separate_zip" : "merged";
    }

    static boolean shouldAddLetterhead(String sourceTag) {
        // MEV documents get only the footer, no letterhead.
        return !"mev".equalsIgnoreCase(String.valueOf(sourceTag == null ? "" : sourceTag).trim());
    }

    private static void report(ProgressCallback callback, String stage,
            int percent, String detail, int done, int total) {
        if (callback == null) return;
        // Percent is clamped to 0..100 and counts to at least 0; a failing listener never fails
        // the save.
        try {
            callback.update(stage, Math.max(0, Math.min(100, percent)),
                    detail, Math.max(0, done), Math.max(0, total));
        } catch (Exception ignored) {
            // Progress listener failures are ignored.
        }
    }

    static void appendClonedDocument(PDDocument target, PDDocument source) throws IOException {
        appendClonedDocument(target, source, null);
    }

    static void appendClonedDocument(PDDocument target, PDDocument source,
            ArtifactCheckpoint checkpoint) throws IOException {
        // A document without pages adds nothing.
        if (target == null || source == null || source.getNumberOfPages() == 0) return;
        PDFCloneUtility cloner = new PDFCloneUtility(target);
        for (PDPage sourcePage : source.getPages()) {
            if (checkpoint != null) checkpoint.verify();
            // Only the page dictionary is cloned. The geometry and resources set below are read
            // through the source page, which resolves values inherited from the page tree.
            COSDictionary clonedPage = (COSDictionary) cloner.cloneForNewDocument(sourcePage.getCOSObject());
            PDPage page = new PDPage(clonedPage);
            // Keep the source page geometry.
            page.setCropBox(sourcePage.getCropBox());
            page.setMediaBox(sourcePage.getMediaBox());
            page.setRotation(sourcePage.getRotation());
            // Clone the resources so they belong to the target document.
            PDResources resources = sourcePage.getResources();
            page.setResources(resources == null ? new PDResources() :
                    new PDResources((COSDictionary) cloner.cloneForNewDocument(
                            resources.getCOSObject())));
            target.addPage(page);
        }
    }

    private static File brandedCopy(File pdf, JSONObject movement, File cacheDirectory,
            ArtifactCheckpoint checkpoint)
            throws Exception {
        File branded = File.createTempFile("pelbefen-branded-", ".pdf", cacheDirectory);
        // Temp-file-only buffering in the cache directory keeps large PDFs out of the heap.
        try (PDDocument output = new PDDocument(MemoryUsageSetting
                .setupTempFileOnly().setTempDir(cacheDirectory));
             PDDocument source = PDDocument.load(
                     pdf, MemoryUsageSetting.setupTempFileOnly().setTempDir(cacheDirectory))) {
            appendClonedDocument(output, source, checkpoint);
            // Unlike appendClonedDocument, this checkpoint must not be null.
            checkpoint.verify();
            addPelbeFenBranding(output, movement, 0, output.getNumberOfPages());
            output.save(branded);
        } catch (Exception error) {
            // The temp file is removed on any failure, so only finished copies are returned.
            branded.delete();
            throw error;
        }
        return branded;
    }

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
        // Caps the footer at 118 characters: 115 kept plus "..."; the letterhead likewise at 109
        // plus "...".
        if (footerText.length() > 118) footerText = footerText.substring(0, 115) + "...";
        if (letterheadText.length() > 112) letterheadText = letterheadText.substring(0, 109) + "...";
        // The range is clamped to the pages that exist, e.g. start -2 and end 50 on 3 pages covers
        // pages 0 to 2.
        for (int pageIndex = Math.max(0, start); pageIndex < Math.min(end, document.getNumberOfPages());
             pageIndex++) {
            PDPage page = document.getPage(pageIndex);
            // The crop box is preferred so the branding stays inside the visible area.
            PDRectangle box = page.getCropBox() == null ? page.getMediaBox() : page.getCropBox();
            try (PDPageContentStream stream = new PDPageContentStream(
                    document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.setNonStrokingColor(33, 105, 70);
                // The letterhead goes only on the first page of the range.
                if (pageIndex == start && shouldAddLetterhead(source)) {
                    // Baseline 10 points below the top, the rule 4 points below it, both with
                    // 18-point side margins.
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
            // The guard is checked before each 32 KiB chunk, and closeEntry runs even if the copy
            // fails.
            while ((read = input.read(buffer)) >= 0) {
                guard.verify(context);
                zip.write(buffer, 0, read);
            }
        } finally {
            zip.closeEntry();
        }
    }

    private static String exportFilename(String selectionKey, JSONArray results, boolean locked) {
        // A single result from an unlocked selection is named after its movement; everything else
        // gets a bundle name.
        if (!locked && results.length() == 1) {
            return DocumentExportNames.movement(results.optJSONObject(0), false, false, 1);
        }
        return DocumentExportNames.bundle(selectionKey, locked, new Date());
    }

    private static JSONObject skippedMovement(JSONObject movement, int order,
            Exception safeSignal, String code) {
        JSONObject output = new JSONObject();
        try {
            output.put("index", movement == null ? order : movement.optInt("index", order));
            output.put("entryIndex", movement == null ? order : movement.optInt("entryIndex", order));
            // Without its own values a movement gets order for the indices and order + 1 for the
            // total.
            output.put("entryTotal", movement == null ? order + 1 : movement.optInt("entryTotal", order + 1));
            String movementId = movement == null ? "" : value(movement, "id",
                    value(movement, "key", value(movement, "movementKey", "")));
            output.put("id", movementId);
            output.put("key", movement == null ? "" : value(movement, "key", movementId));
            output.put("url", movement == null ? "" : value(movement, "url", ""));
            output.put("title", movement == null ? "Movimiento" :
                    value(movement, "title", value(movement, "description", "Movimiento")));
            output.put("reason", safeError(safeSignal, "No disponible"));
            output.put("code", code == null ? "unavailable" : code);
        } catch (Exception ignored) {}
        return output;
    }

    private static File promoteArtifact(Context context, File source, String filename,
            String extension, DocumentExportGuard guard, String artifactId)
            throws IOException {
        File directory = new File(context.getCacheDir(), "pelbefen-export-artifacts");
        // mkdirs also returns false when the directory appeared meanwhile, hence the second
        // isDirectory check.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("No pude preparar el archivo para compartir.");
        }
        // Old artifacts are pruned before the new name is chosen.
        pruneArtifacts(directory);
        String raw = String.valueOf(filename == null ? "" : filename).trim();
        // Only the lowercased name is compared, so the extension must be given in lower case to be
        // stripped.
        if (raw.toLowerCase(Locale.ROOT).endsWith(extension)) {
            raw = raw.substring(0, raw.length() - extension.length());
        }
        String safeName = safeFilename(raw);
        File destination;
        // A 64-character lowercase hex id is used as the file name, and an existing file is an
        // error rather than overwritten.
        if (artifactId != null && artifactId.matches("[a-f0-9]{64}")) {
            // A 64-character hex id names the artifact directly.
            destination = new File(directory, artifactId + extension);
            if (destination.exists()) throw new IOException("Ya existe un archivo temporal para esta descarga.");
        } else {
            destination = nonConflictingArtifact(directory, safeName, extension);
        }
        // Rename is tried first; the copy below runs only when the rename returns false. A source
        // outside the cache directory throws instead of falling back to the copy.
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
        checkpoint.verify();
        // The trailing separator stops a sibling directory from matching by prefix: with the root
        // "/data/cache", the path "/data/cache2/x.pdf" would otherwise pass.
        String privateRootPath = privateRoot.getCanonicalPath() + File.separator;
        if (!source.getCanonicalPath().startsWith(privateRootPath) ||
                !destination.getCanonicalPath().startsWith(privateRootPath) ||
                !source.isFile()) {
            throw new IOException("El archivo de exportacion no pertenece al almacenamiento privado.");
        }
        if (destination.exists()) {
            throw new IOException("Ya existe un archivo temporal para esta descarga.");
        }
        // renameTo can return false, for example across file systems; the caller then copies
        // instead.
        if (!source.renameTo(destination)) return false;
        try {
            // The rename has already happened, so a failed checkpoint deletes the moved file and
            // neither copy of the artifact remains.
            checkpoint.verify();
        } catch (Exception | Error error) {
            destination.delete();
            throw error;
        }
        return true;
    }
}
