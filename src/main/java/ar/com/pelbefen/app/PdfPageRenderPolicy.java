/*
 * Pure decisions for page bitmap rendering: how wide to render, which pages to keep, which page to
 * render next, and whether a finished render may still be shown.
 */
package ar.com.pelbefen.app;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

final class PdfPageRenderPolicy {
    private PdfPageRenderPolicy() {
    }

    /**
     * Scales the visible width by zoom, never below 1, then clamps to 640..1600; 720 at zoom 2.5
     * asks 1800 and gets 1600, while 400 at zoom 1 gets 640.
     */
    static int targetWidth(int visibleWidth, float zoom) {
        // Keep enough resolution for zoom, but bound retained bitmap memory.
        return Math.min(1600, Math.max(640, Math.round(visibleWidth * Math.max(1f, zoom))));
    }

    /**
     * Picks the first page in wanted's iteration order that is neither rendering nor already
     * rendered with this token; -1 when cancelled or nothing remains.
     */
    static int nextPage(Set<Integer> wanted, Map<Integer, Integer> renderedTokens,
                        Set<Integer> activePages, int token, boolean cancelled) {
        if (cancelled) return -1;
        for (int page : wanted) {
            if (!activePages.contains(page) && !Integer.valueOf(token).equals(renderedTokens.get(page))) {
                return page;
            }
        }
        return -1;
    }

    /**
     * Lower-bound search for the first page whose bottom reaches offsetY, assuming bottoms never
     * decrease; if none does, the last page is returned.
     */
    static int firstVisiblePage(int pageCount, IntUnaryOperator bottomForPage, int offsetY) {
        if (pageCount <= 0) return -1;
        int low = 0;
        int high = pageCount - 1;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (bottomForPage.applyAsInt(middle) < offsetY) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    static Set<Integer> wantedPages(int pageCount, int firstVisible, int lastVisible,
                                    int maxBitmaps) {
        Set<Integer> wanted = new LinkedHashSet<>();
        if (pageCount <= 0 || maxBitmaps <= 0) return wanted;
        int last = pageCount - 1;
        // Example with 10 pages, visible 3 to 5 and 4 bitmaps: middle page 4 is added first so it
        // renders first, then the window 2 to 5; visible 9 to 9 gives 9, then the window is
        // shifted back to 6 to 9.
        int first = firstVisible + (Math.max(firstVisible, lastVisible) - firstVisible) / 2;
        first = Math.max(0, Math.min(last, first));
        int center = Math.max(0, first - maxBitmaps / 2);
        int end = Math.min(last, center + maxBitmaps - 1);
        center = Math.max(0, end - maxBitmaps + 1);
        wanted.add(first);
        for (int page = center; page <= end; page++) wanted.add(page);
        return wanted;
    }

    static boolean acceptsRender(int renderToken, int currentToken, int page, int currentPage,
                                 boolean viewAttached, boolean documentOpen, boolean disposed,
                                 boolean cancelled) {
        return !cancelled && renderToken == currentToken && page == currentPage
                && viewAttached && documentOpen && !disposed;
    }
}
