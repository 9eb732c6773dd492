/*
 * Places the camera control panel on screen and maps pointer positions back to its controls. The
 * constructor first picks a logical size for one of three forms: the full panel, a collapsed
 * header strip, or a narrow vertical slice bar. It then derives one uniform scale from the
 * requested size and the screen, and clamps the top-left corner so the scaled panel stays on
 * screen. hit, sliderFraction and verticalFraction all convert screen points into unscaled panel
 * units through localX and localY, so every button rectangle is written in the 192-by-166 or
 * 72-by-220 logical space.
 */
package com.velvelia.miaokatzecore.client.camera.hud;

public final class CameraHudLayout {
    public static final double WIDTH = 192.0D;
    public static final double HEIGHT = 166.0D;
    public static final double HEADER_HEIGHT = 18.0D;

    public final double x;
    public final double y;
    public final double scale;
    public final double width;
    public final double height;
    public final boolean collapsed;
    public final boolean sliceBar;
    private final boolean directionVisible;

    public CameraHudLayout(int screenWidth, int screenHeight, double movedX, double movedY,
            double scale, boolean collapsed) {
        this(screenWidth, screenHeight, movedX, movedY, scale, collapsed, false, true);
    }

    public CameraHudLayout(int screenWidth, int screenHeight, double movedX, double movedY,
            double scale, boolean collapsed, boolean sliceBar, boolean directionVisible) {
        // Collapsing is dropped in slice-bar form, so the stored collapsed flag is only ever true
        // for the full-width panel.
        this.collapsed = collapsed && !sliceBar;
        this.sliceBar = sliceBar;
        this.directionVisible = directionVisible;
        // Screen sizes below 1 are treated as 1, so the divisions below never divide by zero or go
        // negative.
        double safeWidth = Math.max(1, screenWidth);
        double safeHeight = Math.max(1, screenHeight);
        double logicalWidth = sliceBar ? 72.0D : WIDTH;
        double logicalHeight = sliceBar ? 220.0D : collapsed ? HEADER_HEIGHT : HEIGHT;
        // The requested scale is a target panel width in pixels, floored at 1 and divided by 192,
        // then capped so the logical panel fits both screen dimensions; e.g. 384 on a 1920x1080
        // screen gives min(2, min(10, 6.5)) = 2.
        this.scale = Math.min(Math.max(1.0D, scale) / WIDTH,
                Math.min(safeWidth / logicalWidth, safeHeight / logicalHeight));
        this.width = logicalWidth * this.scale;
        this.height = logicalHeight * this.scale;
        // The scale cap keeps width and height within the screen, so the panel can be pushed at
        // most flush against the right or bottom edge.
        this.x = clamp(movedX, 0.0D, safeWidth - this.width);
        this.y = clamp(movedY, 0.0D, safeHeight - this.height);
    }

    public double localX(double value) { return (value - x) / scale; }
    public double localY(double value) { return (value - y) / scale; }

    /**
     * Tests rectangles in logical units; a point inside the panel that misses every button gives
     * PANEL, and a point outside gives NONE.
     */
    public Control hit(double screenX, double screenY) {
        double mx = localX(screenX), my = localY(screenY);
        if (sliceBar) {
            if (mx < 0 || mx >= 72 || my < 0 || my >= 220) return Control.NONE;
            if (my < HEADER_HEIGHT) return Control.HEADER;
            // The direction button only exists for hit-testing when directionVisible was passed as
            // true.
            if (directionVisible && mx >= 4 && mx < 68 && my >= 22 && my < 38) return Control.SLICE_DIRECTION;
            if (mx >= 20 && mx <= 52 && my >= 60 && my <= 208) return Control.HEIGHT;
            return Control.PANEL;
        }
        // When collapsed, only the 18-unit header strip counts as inside the panel.
        if (mx < 0 || mx >= WIDTH || my < 0 || my >= (collapsed ? HEADER_HEIGHT : HEIGHT)) return Control.NONE;
        if (my < HEADER_HEIGHT) {
            // The rightmost 20 units of the header, 172 up to 192, act as the collapse button.
            if (mx >= 172) return Control.COLLAPSE;
            return Control.HEADER;
        }
        // Rows are 16 units tall with 4-unit gaps, and the gaps between rows and between buttons
        // fall through to PANEL.
        if (my >= 23 && my < 39) return threeButtons(mx, Control.YAW_MINUS, Control.YAW_PLUS, Control.RESET);
        if (my >= 43 && my < 59) return twoButtons(mx, Control.PITCH_MINUS, Control.PITCH_PLUS);
        if (my >= 63 && my < 79) return twoButtons(mx, Control.ZOOM_MINUS, Control.ZOOM_PLUS);
        if (my >= 84 && my < 100) {
            if (mx >= 8 && mx < 78) return Control.SLICE_TOGGLE;
            if (mx >= 82 && mx < 184) return Control.SLICE_DIRECTION;
            return Control.PANEL;
        }
        // The slider hit areas include their right edge at 182, matching the 10-to-182 track that
        // sliderFraction maps.
        if (mx >= 10 && mx <= 182 && my >= 116 && my < 131) return Control.HEIGHT;
        if (mx >= 10 && mx <= 182 && my >= 147 && my < 160) return Control.FEATHER;
        return Control.PANEL;
    }

    /**
     * Maps x onto the horizontal track that starts at logical 10 and spans 172 units, clamped to
     * 0..1; e.g. logical x 96 gives 86 / 172 = 0.5.
     */
    public double sliderFraction(double screenX) {
        return clamp((localX(screenX) - 10.0D) / 172.0D, 0.0D, 1.0D);
    }

    /**
     * Maps y onto the slice bar's vertical track, where logical 204 is 0 and 64 is 1, so moving up
     * raises the value; e.g. logical y 134 gives 70 / 140 = 0.5.
     */
    public double verticalFraction(double screenY) {
        return clamp((204.0D - localY(screenY)) / 140.0D, 0.0D, 1.0D);
    }

    private static Control threeButtons(double x, Control first, Control second, Control third) {
        if (x >= 8 && x < 64) return first;
        if (x >= 68 && x < 124) return second;
        if (x >= 128 && x < 184) return third;
        return Control.PANEL;
    }

    private static Control twoButtons(double x, Control first, Control second) {
        if (x >= 8 && x < 94) return first;
        if (x >= 98 && x < 184) return second;
        return Control.PANEL;
    }

    /**
     * If min exceeds max, the result is min.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public enum Control {
        NONE, PANEL, HEADER, COLLAPSE, YAW_MINUS, YAW_PLUS, PITCH_MINUS, PITCH_PLUS, ZOOM_MINUS,
        ZOOM_PLUS, RESET, SLICE_TOGGLE, SLICE_DIRECTION, HEIGHT, FEATHER
    }
}
