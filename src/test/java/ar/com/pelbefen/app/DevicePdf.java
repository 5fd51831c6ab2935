package ar.com.pelbefen.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Plain stand-ins for the device's two native PDF engines, which Robolectric lacks: the renderer
 * behind PdfRenderer and the writer behind PdfDocument, both on PDFBox; and the device's closing
 * of the document's file descriptor.
 */
final class DevicePdf {
    private DevicePdf() {
    }

    /**
     * The renderer behind PdfRenderer: it reads the document from the descriptor, gives its page
     * count and each page's size in points from the document itself, and renders a page as a plain
     * white page of that size.
     */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class Renderer {
        /** Each page's width and height in points; null until a document is open. */
        private int[][] pages;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            FileInputStream file = new FileInputStream(input.getFileDescriptor());
            file.getChannel().position(0);
            try (PDDocument document = PDDocument.load(file.readAllBytes())) {
                pages = new int[document.getNumberOfPages()][];
                for (int i = 0; i < pages.length; i++) {
                    PDPage page = document.getPage(i);
                    PDRectangle box = page.getCropBox();
                    boolean turned = page.getRotation() % 180 != 0;
                    pages[i] = new int[] {(int) (turned ? box.getHeight() : box.getWidth()),
                            (int) (turned ? box.getWidth() : box.getHeight())};
                }
            }
        }

        @Implementation
        protected int getNumPages() {
            return open().length;
        }

        @Implementation
        protected int getPageWidth(int index) {
            return open()[index][0];
        }

        @Implementation
        protected int getPageHeight(int index) {
            return open()[index][1];
        }

        @Implementation
        protected void retainPage(int index) {
            open();
        }

        @Implementation
        protected void releasePage(int index) {
        }

        @Implementation
        protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
                boolean unused) {
            Canvas canvas = new Canvas(bitmap);
            if (clip != null) canvas.clipRect(clip);
            if (transform != null) canvas.concat(transform);
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            canvas.drawRect(0, 0, open()[index][0], open()[index][1], white);
        }

        @Implementation
        protected void ensurePdfDestroyed() {
            pages = null;
        }

        private int[][] open() {
            if (pages == null) throw new IllegalStateException("Document already closed!");
            return pages;
        }
    }

    /**
     * The writer behind PdfDocument: the document keeps its finished pages itself; writing puts
     * one page of each finished page's size in a PDF. What the app drew on a page's canvas stays
     * out: Robolectric's canvas keeps no drawing.
     */
    @Implements(PdfDocument.class)
    public static class Writer {
        @RealObject private PdfDocument document;

        /** Any handle but 0, which the document takes for a closed one. */
        @Implementation
        protected long nativeCreateDocument() {
            return 1;
        }

        /** A page's canvas draws on a surface of its own, as a raster canvas does. */
        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right,
                int bottom) {
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
        }

        @Implementation
        protected void nativeWriteTo(long handle, OutputStream out, byte[] chunk) throws IOException {
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            try (PDDocument pdf = new PDDocument()) {
                for (PdfDocument.PageInfo page : document.getPages()) {
                    pdf.addPage(new PDPage(new PDRectangle(page.getPageWidth(), page.getPageHeight())));
                }
                pdf.save(written);
            }
            written.writeTo(out);
        }
    }

    /**
     * A device closes a file descriptor (the one PdfRenderer and the viewer close once the document
     * is done); Robolectric's libcore reaches into java.io.FileDescriptor for it, which JDK 17 refuses.
     */
    @Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
    public static class Descriptors {
        @Implementation
        protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws IOException {
            if (fd != null && fd.valid()) new FileInputStream(fd).close();
        }
    }
}
