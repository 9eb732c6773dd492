/*
 * Shared helpers for packed vertex writing: the Tessellator idle test, copying its offsets,
 * packing a color int and writing a 16-byte color vertex.
 */
package com.velvelia.miaokatzecore.client.render;

import com.velvelia.miaokatzecore.mixin.render.TessellatorAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ScreenLineData {

    private ScreenLineData() {}

    static boolean idle(boolean drawing, int vertices, int rawIndex, int added) {
        return !drawing && vertices == 0 && rawIndex == 0 && added == 0;
    }

    static void offsets(TessellatorAccessor input, double[] target) {
        target[0] = input.velvelia$getXOffset();
        target[1] = input.velvelia$getYOffset();
        target[2] = input.velvelia$getZOffset();
    }

    static int color(float red, float green, float blue, float alpha, ByteOrder order) {
        int r = channel(red);
        int g = channel(green);
        int b = channel(blue);
        int a = channel(alpha);
        // Either branch gives the byte sequence r, g, b, a in memory when the int is written in
        // the same byte order; for example, red 1.0 on little-endian gives 0x000000FF.
        return order == ByteOrder.LITTLE_ENDIAN ? (a << 24) | (b << 16) | (g << 8) | r : (r << 24) | (g << 16)
                | (b << 8)
                | a;
    }

    private static int channel(float value) {
        // Truncates, then clamps: 0.5 gives 127, 1.2 gives 306 and then 255, and -0.1 gives 0.
        int result = (int) (value * 255.0F);
        return result < 0 ? 0 : (result > 255 ? 255 : result);
    }

    static void vertex(ByteBuffer target, double x, double y, double z, double offsetX, double offsetY, double offsetZ,
            int color) {
        target.putFloat((float) (x + offsetX));
        target.putFloat((float) (y + offsetY));
        target.putFloat((float) (z + offsetZ));
        target.putInt(color);
    }
}
