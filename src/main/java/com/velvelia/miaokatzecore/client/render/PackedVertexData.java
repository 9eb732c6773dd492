/*
 * Static helpers for packed passes: one writes a 24-byte textured vertex (five floats, then a
 * color int), one checks that a vertex count closes its primitives.
 */
package com.velvelia.miaokatzecore.client.render;

import java.nio.ByteBuffer;

final class PackedVertexData {

    private PackedVertexData() {}

    static void texturedVertex(ByteBuffer target, double x, double y, double z, double u, double v, double offsetX,
            double offsetY, double offsetZ, int color) {
        target.putFloat((float) (x + offsetX));
        target.putFloat((float) (y + offsetY));
        target.putFloat((float) (z + offsetZ));
        target.putFloat((float) u);
        target.putFloat((float) v);
        target.putInt(color);
    }

    static void requireComplete(int count, boolean quads) {
        // Quads need a multiple of four and strips at least three: 8 quad vertices pass, 6 throw;
        // 2 strip vertices throw; zero passes; negatives throw.
        if (count < 0 || (count != 0 && (quads ? count % 4 != 0 : count < 3))) {
            throw new IllegalStateException("Packed batches require complete quads or a complete triangle strip");
        }
    }
}
