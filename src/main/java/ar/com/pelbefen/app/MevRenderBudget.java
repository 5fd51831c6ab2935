/*
 * Sets fixed caps for rendering a MEV report and derives a viewport size from the maximum heap.
 * forHeap picks a width by heap tier, takes the height from a fixed aspect ratio, and estimates
 * the working set from both. pageCount, acceptsPageCount and acceptsSpool let a caller check the
 * page count and each page's spool growth against the caps. pageLimitError builds the message for
 * a rejected page count.
 */
package ar.com.pelbefen.app;

/**
 * Limits for MEV report rendering: page count, spool and output size, and a viewport sized
 * by the available heap.
 */
final class MevRenderBudget {
    private static final long MIB = 1024L * 1024L;

    static final int MAX_PAGES = 80;
    static final long MAX_OUTPUT_BYTES = 80 * MIB;
    static final long MAX_SPOOL_BYTES = 64 * MIB;
    static final long MAX_PAGE_FILE_BYTES = 12 * MIB;

    private MevRenderBudget() {}

    /**
     * A heap of 0 or a negative value falls through to the widest tier. For 1200 the height is
     * 567*1200/814 = 835, and the estimate is 3*1200*835*4 = 12,024,000 bytes.
     */
    static Plan forHeap(long maxHeapBytes) {
        long heap = Math.max(0, maxHeapBytes);
        final int width;
        if (heap > 0L && heap < 128 * MIB) {
            width = 900;
        } else if (heap > 0L && heap < 192 * MIB) {
            width = 1000;
        } else {
            width = 1200;
        }

        // Viewport keeps the 567:814 page aspect ratio.
        int height = Math.max(1, (int) (567L * width / 814L));
        long estimatedWorkingSet = 3L * width * height * 4L;
        return new Plan(width, height, estimatedWorkingSet);
    }

    static int pageCount(int totalHeight, int pageHeight) {
        if (totalHeight <= 0 || pageHeight <= 0) return 0;
        // This is a ceiling division done in long so it cannot overflow. For example, 2000 over
        // 835 gives (2000+834)/835 = 3 pages.
        long pages = ((long) totalHeight + pageHeight - 1L) / pageHeight;
        return pages > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) pages;
    }

    static String pageLimitError(int requiredPages) {
        return "El movimiento MEV requiere " + Math.max(0, requiredPages)
                + " paginas y supera el limite seguro de " + MAX_PAGES
                + "; no se genero un PDF parcial.";
    }

    static boolean acceptsPageCount(int requiredPages) {
        return requiredPages > 0 && requiredPages <= MAX_PAGES;
    }

    static boolean acceptsSpool(long committedBytes, long nextPageBytes) {
        return committedBytes >= 0
                && nextPageBytes > 0
                && nextPageBytes <= MAX_PAGE_FILE_BYTES
                && committedBytes <= MAX_SPOOL_BYTES - nextPageBytes;
    }

    static final class Plan {
        final int viewportWidth;
        final int viewportHeight;
        final long estimatedWorkingSetBytes;

        Plan(int width, int height, long workingSet) {
            viewportWidth = width;
            viewportHeight = height;
            estimatedWorkingSetBytes = workingSet;
        }
    }
}
