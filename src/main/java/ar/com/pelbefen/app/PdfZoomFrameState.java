/*
 * Coalesces pinch-zoom requests into at most one pending frame and computes the scroll that keeps
 * the content point under the focus fixed. request clamps the zoom, records the anchor against the
 * zoom last applied, and returns true only when no frame was pending, so the caller schedules
 * once. take applies the latest zoom and returns the new scroll.
 */
package ar.com.pelbefen.app;

final class PdfZoomFrameState {
    static final class Frame {
        final float zoom;
        final int scrollX;
        final int scrollY;

        Frame(float zoom, int scrollX, int scrollY) {
            this.zoom = zoom;
            this.scrollX = scrollX;
            this.scrollY = scrollY;
        }
    }

    private float appliedZoom = 1f;
    private float requestedZoom = 1f;
    private boolean pending;
    private float anchorX;
    private float anchorY;
    private float focusX;
    private float focusY;
    private PdfPageGeometry geometry;
    private int paddingLeft;
    private int paddingTop;
    private float geometryAnchorY;
    private float geometryAnchorZoom;

    /**
     * Can be ahead of the zoom that take last applied.
     */
    float zoom() {
        return requestedZoom;
    }

    boolean request(float requested, float focusOffsetX, float focusOffsetY,
                    int currentScrollX, int currentScrollY) {
        return request(requested, focusOffsetX, focusOffsetY, currentScrollX, currentScrollY,
                null, 0, 0);
    }

    boolean request(float requested, float focusOffsetX, float focusOffsetY,
                    int currentScrollX, int currentScrollY, PdfPageGeometry pageGeometry,
                    int viewportPaddingLeft, int viewportPaddingTop) {
        // NaN survives the clamp and fails the finite check; infinities clamp to 1 or 3.5; changes
        // under 0.005 are ignored.
        float next = Math.max(1f, Math.min(3.5f, requested));
        if (!Float.isFinite(next) || Math.abs(next - requestedZoom) < 0.005f) return false;
        focusX = Math.max(0f, focusOffsetX);
        focusY = Math.max(0f, focusOffsetY);
        geometry = pageGeometry;
        paddingLeft = viewportPaddingLeft;
        paddingTop = viewportPaddingTop;
        geometryAnchorY = currentScrollY + focusY - viewportPaddingTop;
        geometryAnchorZoom = appliedZoom;
        // Example: scrollX 100, focus 50, no padding and applied zoom 1 give anchor 150; take at
        // zoom 2 returns scrollX 2 * 150 - 50 = 250.
        anchorX = (currentScrollX + focusX - viewportPaddingLeft) / appliedZoom;
        anchorY = (currentScrollY + focusY) / appliedZoom;
        requestedZoom = next;
        boolean shouldSchedule = !pending;
        pending = true;
        return shouldSchedule;
    }

    Frame take() {
        if (!pending) return null;
        pending = false;
        appliedZoom = requestedZoom;
        // With a geometry, Y goes through mapY so the unscaled page gaps are not stretched;
        // without one it scales linearly.
        float mappedY = geometry == null ? anchorY * appliedZoom
                : paddingTop + geometry.mapY(geometryAnchorY, geometryAnchorZoom, appliedZoom);
        return new Frame(appliedZoom,
                Math.max(0, Math.round(paddingLeft + anchorX * appliedZoom - focusX)),
                Math.max(0, Math.round(mappedY - focusY)));
    }

    void reset() {
        appliedZoom = 1f;
        requestedZoom = 1f;
        pending = false;
        geometry = null;
        paddingLeft = 0;
        paddingTop = 0;
    }
}
