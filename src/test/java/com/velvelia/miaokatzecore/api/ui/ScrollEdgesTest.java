/*
 * Checks ScrollEdges.draw, which inside a one-pixel border draws top, bottom and side shades that
 * fade from their colour to the same colour with zero alpha, then draws the border. Each draw call
 * is recorded in GuiDraw.DRAWN and compared as rows of numbers.
 */
package com.velvelia.miaokatzecore.api.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.cleanroommc.modularui.drawable.GuiDraw;
import com.velvelia.miaokatzecore.ui.mui2.ScrollEdges;

/** The MUI2 scroll-edge drawable: shades fading inward inside a one-pixel border. */
class ScrollEdgesTest {
    @Test
    void drawsShadesFadingInwardThenBorder() {
        // Top and bottom shades would be 8 deep, but 40 / 8 caps them at 5; side shades are 6
        // wide.
        ScrollEdges.Style style = new ScrollEdges.Style(8, 6, 0x80112233, 0x90445566, 0xA0778899, 0xFFAAAAAA, 0xFF555555);
        ScrollEdges.draw(10, 20, 100, 40, style);
        // The interior is 98 by 38 after the border, so the bottom shade starts at 21 + 38 - 5 =
        // 54 and the right shade at 11 + 98 - 6 = 103.
        double[][] expected = {
            {11, 21, 98, 5, 0x80112233, 0x00112233, 1}, // depth capped at height / 8
            {11, 54, 98, 5, 0x00445566, 0x90445566, 1},
            {11, 21, 6, 38, 0xA0778899, 0x00778899, 0},
            {103, 21, 6, 38, 0x00778899, 0xA0778899, 0},
            {10, 20, 100, 1, 0xFFAAAAAA, 0xFFAAAAAA, 1},
            {10, 59, 100, 1, 0xFF555555, 0xFF555555, 1},
            {10, 21, 1, 38, 0xFF555555, 0xFF555555, 1},
            {109, 21, 1, 38, 0xFF555555, 0xFF555555, 1},
        };
        assertArrayEquals(expected, GuiDraw.DRAWN.toArray(new double[0][]));

        ScrollEdges.draw(0, 0, 2, 40, style); // too narrow for a border and an interior
        // Nothing new was recorded, because a width of 2 leaves no interior.
        assertEquals(expected.length, GuiDraw.DRAWN.size());
        // A zero shade depth is refused.
        assertThrows(IllegalArgumentException.class, () -> new ScrollEdges.Style(0, 1, 0, 0, 0, 0, 0));
    }
}
