/*
 * Hosts one ImageView per wanted PDF page inside a view sized to the whole document at the current
 * zoom, placing each child where PdfPageGeometry says. Pages without a child still get a white
 * rectangle in onDraw when they fall in the visible window, so unloaded pages show as blank paper.
 * A zoom change only triggers a new measure, layout and draw, which re-read every size and
 * position from the geometry.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PdfPageViewport extends ViewGroup {
    private final PdfPageGeometry geometry;
    private final Map<Integer, ImageView> pages = new HashMap<>();
    private final Paint paper = new Paint();
    private final Rect clipBounds = new Rect();
    private int visibleTop;
    private int visibleBottom;
    private float zoom = 1.0f;

    PdfPageViewport(Context context, PdfPageGeometry geometry) {
        super(context);
        this.geometry = geometry;
        paper.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    float zoom() { return zoom; }

    /**
     * The bottom is clamped to at least top, so an inverted window draws nothing.
     */
    void setVisibleWindow(int top, int bottom) {
        if (visibleTop == top && visibleBottom == bottom) return;
        visibleTop = top;
        visibleBottom = Math.max(top, bottom);
        invalidate();
    }

    void setZoom(float requested) {
        if (zoom == requested) return;
        zoom = requested;
        // Measured size and child positions both depend on zoom, so layout and drawing are
        // requested together.
        requestLayout();
        invalidate();
    }

    void showPages(Set<Integer> wanted) {
        // Iterates a copy of the keys because entries are removed from pages inside the loop.
        for (Integer page : new HashSet<>(pages.keySet())) {
            if (!wanted.contains(page)) {
                ImageView view = pages.remove(page);
                view.setImageDrawable(null);
                removeView(view);
            }
        }
        for (int page : wanted) {
            // Skips out-of-range and already shown pages, so repeating the same set changes
            // nothing.
            if (page < 0 || page >= geometry.pageCount() || pages.containsKey(page)) continue;
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("Pagina " + (page + 1) + " de " + geometry.pageCount());
            int index = 0;
            // Counts shown lower pages to keep child order equal to page order; with pages 2 and 5
            // shown, page 4 is inserted at index 1.
            for (Integer existing : pages.keySet()) if (existing < page) index++;
            pages.put(page, image);
            addView(image, index, new ViewGroup.LayoutParams(
                    geometry.width(zoom), geometry.height(page, zoom)));
        }
    }

    boolean containsPage(int page) { return pages.containsKey(page); }

    void showBitmap(int page, Bitmap bitmap) {
        ImageView image = pages.get(page);
        // Ignored when the page has no view, so a late render for a removed page is dropped.
        if (image != null) image.setImageBitmap(bitmap);
    }

    void clearPages() {
        for (ImageView page : pages.values()) page.setImageDrawable(null);
        pages.clear();
        removeAllViews();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the document size at this zoom whatever the parent offers, and gives each child its
        // exact page size.
        int width = geometry.width(zoom);
        setMeasuredDimension(width, geometry.totalHeight(zoom));
        for (Map.Entry<Integer, ImageView> pair : pages.entrySet()) {
            pair.getValue().measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(geometry.height(pair.getKey(), zoom),
                            MeasureSpec.EXACTLY));
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (Map.Entry<Integer, ImageView> pair : pages.entrySet()) {
            int page = pair.getKey();
            pair.getValue().layout(0, geometry.top(page, zoom),
                    geometry.width(zoom), geometry.bottom(page, zoom));
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getClipBounds returns false for an empty clip; nothing is drawn then or when there are
        // no pages.
        if (!canvas.getClipBounds(clipBounds) || geometry.pageCount() == 0) return;
        // Paints only where the clip overlaps the visible window.
        int dirtyTop = Math.max(clipBounds.top, visibleTop);
        int dirtyBottom = Math.min(clipBounds.bottom, visibleBottom);
        if (dirtyBottom < dirtyTop) return;
        int last = geometry.lastVisible(dirtyBottom, zoom);
        for (int page = geometry.firstVisible(dirtyTop, zoom); page <= last; page++) {
            // Paints the white page ground behind each visible page.
            canvas.drawRect(0, geometry.top(page, zoom),
                    geometry.width(zoom), geometry.bottom(page, zoom), paper);
        }
    }
}
