package com.velvelia.miaokatzecore.api.camera;

/** Viewport mapping between GUI-scaled pixels and normalized device coordinates. */
public final class ViewportCoordinates {
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    /**
     * Create immutable viewport bounds in GUI-scaled screen coordinates.
     *
     * <p>The origin is the top-left corner; {@code x + width} and
     * {@code y + height} must also be finite.</p>
     */
    public ViewportCoordinates(double x, double y, double width, double height) {
        this.x = CameraNumbers.finite(x, "x");
        this.y = CameraNumbers.finite(y, "y");
        // Zero is allowed here. The NDC conversions then throw instead of dividing by zero.
        this.width = nonnegative(width, "width");
        this.height = nonnegative(height, "height");
        // Two large finite values can still sum to infinity, so the right edge is checked as well.
        CameraNumbers.finite(x + width, "right");
        CameraNumbers.finite(y + height, "bottom");
    }

    /** Return the left edge in GUI-scaled screen coordinates. */
    public double x() { return x; }
    /** Return the top edge in GUI-scaled screen coordinates. */
    public double y() { return y; }
    /** Return the nonnegative viewport width in GUI-scaled screen units. */
    public double width() { return width; }
    /** Return the nonnegative viewport height in GUI-scaled screen units. */
    public double height() { return height; }

    /** Return whether the pointer lies inside the half-open viewport rectangle. */
    public boolean contains(double screenX, double screenY) {
        // Right and bottom edges are excluded, so a zero-sized viewport contains no point.
        return screenX >= x && screenX < x + width && screenY >= y && screenY < y + height;
    }

    /** Convert {@code screenX} to normalized device coordinates in {@code [-1, 1]}. */
    public double ndcX(double screenX) {
        CameraNumbers.finite(screenX, "screenX");
        if (width == 0.0) throw new IllegalStateException("Cannot normalize a zero-width viewport");
        // Example: x 10, width 200, screenX 110 gives 0. Points outside the viewport map beyond
        // [-1, 1] without clamping.
        return -1.0 + 2.0 * ((screenX - x) / width);
    }

    /** Convert {@code screenY} to top-up normalized device coordinates in {@code [-1, 1]}. */
    public double ndcY(double screenY) {
        CameraNumbers.finite(screenY, "screenY");
        if (height == 0.0) throw new IllegalStateException("Cannot normalize a zero-height viewport");
        // Screen Y grows downward and NDC Y grows upward, so the top edge maps to 1 and the bottom
        // edge to -1.
        return 1.0 - 2.0 * ((screenY - y) / height);
    }

    /** Convert normalized device X back to GUI-scaled screen coordinates. */
    public double screenX(double ndcX) {
        // Inverse of ndcX. It only multiplies by width, so a zero width is accepted.
        return x + (CameraNumbers.finite(ndcX, "ndcX") + 1.0) * 0.5 * width;
    }

    /** Convert top-up normalized device Y back to GUI-scaled screen coordinates. */
    public double screenY(double ndcY) {
        return y + (1.0 - CameraNumbers.finite(ndcY, "ndcY")) * 0.5 * height;
    }

    /**
     * Map this GUI-scaled viewport to a floored, ceiled framebuffer rectangle.
     *
     * <p>The bounds are clipped to the GUI screen before scaling. A degenerate
     * source extent collapses to zero width or height.</p>
     *
     * @param guiWidth logical GUI screen width; must be positive
     * @param guiHeight logical GUI screen height; must be positive
     * @param displayWidth physical framebuffer width
     * @param displayHeight physical framebuffer height
     * @return framebuffer rectangle with a bottom-left origin
     */
    public FramebufferRect framebufferRect(double guiWidth, double guiHeight,
                                           int displayWidth, int displayHeight) {
        CameraNumbers.positive(guiWidth, "guiWidth");
        CameraNumbers.positive(guiHeight, "guiHeight");
        if (displayWidth < 0 || displayHeight < 0) {
            throw new IllegalArgumentException("Display sizes must be nonnegative");
        }
        // Clipping to the GUI screen first keeps off-screen parts out of the framebuffer
        // rectangle.
        double left = clamp(x, guiWidth);
        double right = clamp(x + width, guiWidth);
        double top = clamp(y, guiHeight);
        double bottom = clamp(y + height, guiHeight);
        int minX = (int) Math.floor(pixelCoordinate(left, guiWidth, displayWidth));
        // GUI Y runs from the top and the framebuffer from the bottom, so the lower framebuffer
        // edge comes from the GUI bottom edge.
        int minY = (int) Math.floor(pixelCoordinate(guiHeight - bottom,
                guiHeight, displayHeight));
        // The minimum is floored and the maximum ceiled so every partly covered pixel is included.
        // An empty source gives zero extent, not one pixel. Example: GUI 427 wide, display 854,
        // left 10.25 gives 20.
        int maxX = right <= left ? minX
                : (int) Math.ceil(pixelCoordinate(right, guiWidth, displayWidth));
        int maxY = bottom <= top ? minY
                : (int) Math.ceil(pixelCoordinate(guiHeight - top,
                guiHeight, displayHeight));
        return new FramebufferRect(minX, minY, maxX - minX, maxY - minY);
    }

    /** Immutable bottom-left framebuffer rectangle. */
    public static final class FramebufferRect {
        private final int left;
        private final int bottom;
        private final int width;
        private final int height;

        private FramebufferRect(int left, int bottom, int width, int height) {
            this.left = left;
            this.bottom = bottom;
            this.width = width;
            this.height = height;
        }

        public int left() { return left; }
        public int bottom() { return bottom; }
        public int width() { return width; }
        public int height() { return height; }
    }

    private static double nonnegative(double value, String name) {
        CameraNumbers.finite(value, name);
        if (value < 0.0) throw new IllegalArgumentException(name + " must be nonnegative");
        return value;
    }

    private static double clamp(double value, double maximum) {
        return Math.max(0.0, Math.min(value, maximum));
    }

    private static double pixelCoordinate(double distance, double guiSize, int pixels) {
        double exact = distance * pixels;
        // Multiplying first keeps exact results for ordinary sizes. If that product overflows,
        // dividing first keeps the value finite.
        double value = Double.isFinite(exact)
                ? exact / guiSize
                : (distance / guiSize) * pixels;
        // Rounding or extreme inputs cannot leave the [0, pixels] range.
        return Math.max(0.0, Math.min(value, pixels));
    }
}
