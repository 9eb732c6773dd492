/*
 * Draws an inset frame for a scrolling area: shadows that fade inward along all four inner edges,
 * plus a one-pixel border on the outermost ring. Style holds the sizes and ARGB colours.
 */
package com.velvelia.miaokatzecore.ui.mui2;

import com.cleanroommc.modularui.drawable.GuiDraw;

public final class ScrollEdges {
    private ScrollEdges() {}

    public static final class Style {
        public final int depth;
        public final int sideWidth;
        public final int topShade;
        public final int bottomShade;
        public final int sideShade;
        public final int topBorder;
        public final int border;

        public Style(int depth, int sideWidth,
                     int topShade, int bottomShade, int sideShade,
                     int topBorder, int border) {
            // Colours are not checked; only both dimensions must be at least 1.
            if (depth < 1 || sideWidth < 1) {
                throw new IllegalArgumentException("Positive edge dimensions required");
            }
            this.depth = depth;
            this.sideWidth = sideWidth;
            this.topShade = topShade;
            this.bottomShade = bottomShade;
            this.sideShade = sideShade;
            this.topBorder = topBorder;
            this.border = border;
        }
    }

    public static void draw(int x, int y, int width, int height, Style style) {
        // Below 3 pixels there is no interior inside the one-pixel border, so nothing is drawn.
        if (width < 3 || height < 3) {
            return;
        }
        // Shade depth is capped at an eighth of the height but kept at least 1: height 40 with
        // style depth 8 gives min(8, 5) = 5.
        int depth = Math.min(style.depth, Math.max(1, height / 8));
        int side = Math.min(style.sideWidth, width - 2);
        // Clearing the alpha byte keeps the RGB but makes it fully transparent, so each gradient
        // fades from the shade colour to nothing.
        int topTransparent = style.topShade & 0x00FFFFFF;
        int bottomTransparent = style.bottomShade & 0x00FFFFFF;
        int sideTransparent = style.sideShade & 0x00FFFFFF;

        GuiDraw.drawVerticalGradientRect(
                x + 1, y + 1, width - 2, depth, style.topShade, topTransparent);
        // The bottom gradient runs from transparent to opaque, so its shade is strongest beside
        // the bottom edge.
        GuiDraw.drawVerticalGradientRect(
                x + 1, y + height - depth - 1, width - 2, depth,
                bottomTransparent, style.bottomShade);
        GuiDraw.drawHorizontalGradientRect(
                x + 1, y + 1, side, height - 2, style.sideShade, sideTransparent);
        GuiDraw.drawHorizontalGradientRect(
                x + width - side - 1, y + 1, side, height - 2,
                sideTransparent, style.sideShade);

        // Only the top line uses topBorder; the other three sides share border.
        GuiDraw.drawRect(x, y, width, 1, style.topBorder);
        GuiDraw.drawRect(x, y + height - 1, width, 1, style.border);
        GuiDraw.drawRect(x, y + 1, 1, height - 2, style.border);
        GuiDraw.drawRect(x + width - 1, y + 1, 1, height - 2, style.border);
    }
}
