/*
 * Lays out PDF pages in a vertical strip, each page scaled to one base width with its aspect ratio
 * kept. Positions at any zoom come from scaling a single prefix sum of base heights and adding
 * unscaled gaps. firstVisible and lastVisible binary search these positions, and mapY carries a
 * scroll offset from one zoom to another.
 */
package ar.com.pelbefen.app;

/**
 * Page-local PDF geometry independent of Android View types.
 */
final class PdfPageGeometry {
    private final int baseWidth;
    private final int gap;
    // One prefix array at base zoom; it remains valid for any scale factor.
    private final long[] prefixHeights;

    PdfPageGeometry(int baseWidth, int[] sourceWidths, int[] sourceHeights, int gap) {
        if (sourceWidths.length != sourceHeights.length) {
            throw new IllegalArgumentException("pdf_page_dimensions");
        }
        this.baseWidth = Math.max(1, baseWidth);
        this.gap = Math.max(0, gap);
        prefixHeights = new long[sourceHeights.length + 1];
        for (int page = 0; page < sourceHeights.length; page++) {
            // Example: base width 1000 and a 612 by 792 page give round(1000 * 792 / 612) = 1294;
            // each page is at least 1 high.
            prefixHeights[page + 1] = prefixHeights[page] + Math.max(1,
                    Math.round(this.baseWidth * ((float) sourceHeights[page]
                            / Math.max(1, sourceWidths[page]))));
        }
        long retainedGaps = (long) this.gap * Math.max(0, sourceHeights.length - 1);
        long maximum = 16777215L - 2L * this.gap;
        double totalHeight = prefixHeights[sourceHeights.length] * (double) 3.5f + retainedGaps;
        // Checks zoom 3.5, the upper clamp in PdfZoomFrameState, against the fixed limit 16777215
        // minus two gaps, so width and total height at any allowed zoom stay within that limit.
        if (width(3.5f) > maximum || totalHeight > maximum) {
            throw new IllegalArgumentException("pdf_page_geometry_too_large");
        }
    }

    int pageCount() {
        return prefixHeights.length - 1;
    }

    int width(float zoom) {
        return Math.max(1, Math.round(baseWidth * zoom));
    }

    int top(int page, float zoom) {
        // Scales the accumulated height, so rounding does not drift across pages.
        return scaledHeight(page, zoom) + gap * page;
    }

    int bottom(int page, float zoom) {
        // With gap 8 and a first page of 1294 at zoom 2, bottom(0) is 2588 and top(1) is 2596; the
        // gap between them does not scale.
        return scaledHeight(page + 1, zoom) + gap * page;
    }

    int height(int page, float zoom) {
        return bottom(page, zoom) - top(page, zoom);
    }

    int totalHeight(float zoom) {
        return pageCount() == 0 ? 0 : bottom(pageCount() - 1, zoom);
    }

    private int scaledHeight(int page, float zoom) {
        return (int) Math.round(prefixHeights[page] * (double) zoom);
    }

    int firstVisible(int offsetY, float zoom) {
        return PdfPageRenderPolicy.firstVisiblePage(
                pageCount(), page -> bottom(page, zoom), offsetY);
    }

    /**
     * Returns the highest page whose top is at or above bottomY's position, that is top <=
     * bottomY, falling back to page 0 when none is.
     */
    int lastVisible(int bottomY, float zoom) {
        if (pageCount() == 0) return -1;
        int low = 0;
        int high = pageCount() - 1;
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            if (top(middle, zoom) > bottomY) high = middle - 1; else low = middle;
        }
        return low;
    }

    /**
     * Inside a page the offset keeps its fraction of the page height; inside a gap, where offset
     * is negative, it keeps its raw distance since gaps do not scale; past the end it keeps its
     * distance beyond the total; negative scrollY is returned unchanged.
     */
    float mapY(float scrollY, float oldZoom, float newZoom) {
        if (pageCount() == 0 || scrollY < 0) return scrollY;
        if (scrollY >= totalHeight(oldZoom)) {
            return totalHeight(newZoom) + scrollY - totalHeight(oldZoom);
        }
        int page = firstVisible((int) Math.ceil(scrollY), oldZoom);
        float offset = scrollY - top(page, oldZoom);
        if (offset < 0) return top(page, newZoom) + offset;
        return top(page, newZoom) + offset * height(page, newZoom) / height(page, oldZoom);
    }
}
