// Stand-in for ModularUI2 (host GUI library, not served): drawing calls.
package com.cleanroommc.modularui.drawable;

import com.cleanroommc.modularui.widget.sizer.Area;

import java.util.ArrayList;
import java.util.List;

/**
 * Rectangles are recorded as the rectangles they fill, text and slot amounts are not drawn (there is
 * no screen to draw on).
 */
public final class GuiDraw {
    /** Each call as {x, y, width, height, startColour, endColour, vertical 1/0}; there is no screen to draw on. */
    public static final List<double[]> DRAWN = new ArrayList<>();

    private GuiDraw() {}

    public static void drawRect(float x, float y, float w, float h, int color) { DRAWN.add(new double[] {x, y, w, h, color, color, 1}); }

    public static void drawVerticalGradientRect(float x, float y, float w, float h, int top, int bottom) {
        DRAWN.add(new double[] {x, y, w, h, top, bottom, 1});
    }

    public static void drawHorizontalGradientRect(float x, float y, float w, float h, int left, int right) {
        DRAWN.add(new double[] {x, y, w, h, left, right, 0});
    }

    public static void drawText(String text, float x, float y, float scale, int color, boolean shadow) {}

    public static void drawStandardSlotAmountText(long amount, String format, Area area) {}
}
