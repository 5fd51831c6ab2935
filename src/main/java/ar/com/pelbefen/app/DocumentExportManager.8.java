package ar.com.pelbefen.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentExportManager {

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

    private static Uri saveToDownloads(Context context, File source, String fileName, DocumentExportGuard guard,
                                       DocumentExportReceiptStore.Receipt receipt) throws Exception {
        try {
            guard.verify(context);
        } catch (Exception e) {
            receipt.clearIncompleteArtifact();
            throw e;
        }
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
                guard.runWhileCurrent(context, () -> updated.set(resolver.update(uri, done, null, null)));
                if (updated.get() <= 0)
                    throw new IOException("Android no pudo publicar el PDF en Descargas.");
                return uri;
            } catch (Exception e) {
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
            if (!target.exists() || target.delete()) receipt.clearIncompleteArtifact();
            throw e;
        }
    }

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

    private static boolean looksLikePdf(File file) throws IOException {
        if (file == null || !file.isFile() || file.length() < 5) return false;
        try (InputStream input = new FileInputStream(file)) {
            return input.read() == '%' && input.read() == 'P' && input.read() == 'D'
                    && input.read() == 'F';
        }
    }

    private static void rememberCookies(String url, Map<String, List<String>> headers) {
        if (headers == null) return;
        CookieManager manager = CookieManager.getInstance();
        rememberCookies(url, headers, manager::setCookie, manager::flush);
    }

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

    interface ProgressCallback {
        void update(String detail, int done, String detailText, int total, int transferred);
    }

    interface ArtifactCheckpoint {
        void verify() throws IOException;
    }

    interface Callback {
        void complete(JSONObject result);
    }

    private static String downloadsLabel(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? "Descargas/PelbeFen"
                : "la carpeta privada Descargas/PelbeFen de la app";
    }

    private static String value(JSONObject object, String key, String fallback) {
        if (object != null) {
            String text = object.optString(key, fallback == null ? "" : fallback).replaceAll("\\s+", " ").trim();
            if (!text.isEmpty() || fallback == null) return text;
        }
        return fallback;
    }

    private static String safeHeader(String text) {
        if (text == null) return "";
        return text.replace("\r", "").replace("\n", "").trim();
    }

    private static String safeFilename(String name) {
        String sanitized = DocumentExportNames.sanitize(name);
        return sanitized.isEmpty() ? "Documento" : sanitized;
    }

    private static String uniqueSafePdfName(String name) {
        String safe = safeFilename(name);
        return !safe.toLowerCase(Locale.ROOT).endsWith(".pdf") ? safe + ".pdf" : safe;
    }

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

    private static String displayTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm", new Locale("es", "AR"));
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }

    private static String safeError(Exception error, String fallback) {
        String message;
        if (error == null || error.getMessage() == null) {
            message = "";
        } else {
            message = error.getMessage().replaceAll("[\\r\\n]+", " ").trim();
        }
        return message.isEmpty() ? fallback : message;
    }

    private static void putSafe(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }

    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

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

        void close() {
            file.delete();
            if (attachmentsFile != null) attachmentsFile.delete();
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

    private static final class PageWriter {
        private static final float MARGIN = 44f;
        private static final float BOTTOM = 45f;

        private final PDDocument document;
        private final PDFont regular;
        private final PDFont bold;
        private PDPage page;
        private PDPageContentStream content;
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
            float leading = Math.max(10f, size * 1.35f);
            float maxWidth = PDRectangle.A4.getWidth() - MARGIN * 2f;
            for (String line : wrap(pdfText(text), font, size, maxWidth)) {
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

        private void newPage() throws IOException {
            page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            content = new PDPageContentStream(document, page);
            y = PDRectangle.A4.getHeight() - MARGIN;
            pageNumber++;
        }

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
