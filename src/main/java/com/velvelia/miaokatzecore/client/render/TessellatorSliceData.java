package com.velvelia.miaokatzecore.client.render;

final class TessellatorSliceData {
    private TessellatorSliceData() {}

    /**
     * The vertex count must be non-negative, use exactly 8 raw ints per vertex and equal the added
     * count. For example, 4 vertices need 32 ints and an added count of 4. The product is taken in
     * long so it cannot wrap.
     */
    static boolean validDeltas(int ints, int vertices, int added) {
        return vertices >= 0 && ints == vertices * 8L && added == vertices;
    }

    /// Copies each 8-int vertex: ints 0-2 always, ints 3-4 for mask bit 0x01, int 5 for 0x02, int 6 for 0x08
    /// and int 7 for 0x04. Runs of full masks (0x0F) are copied in one block.
    static void copy(int[] source, byte[] masks, int[] target, int offset) {
        // Ints a mask leaves out are not written, so target keeps its earlier values there. For
        // example, masks {0x0F, 0x0F, 0x01} copy 16 ints in one block, then ints 0-4 of the third
        // vertex.
        for (int vertex = 0; vertex < masks.length;) {
            int mask = masks[vertex];
            int start = vertex;
            if (mask == 0x0F) {
                while (vertex < masks.length && masks[vertex] == 0x0F) vertex++;
                System.arraycopy(source, start * 8, target, offset + start * 8, (vertex - start) * 8);
                continue;
            }
            int src = vertex * 8, dst = offset + src;
            System.arraycopy(source, src, target, dst, 3);
            if ((mask & 0x01) != 0) System.arraycopy(source, src + 3, target, dst + 3, 2);
            if ((mask & 0x02) != 0) target[dst + 5] = source[src + 5];
            if ((mask & 0x08) != 0) target[dst + 6] = source[src + 6];
            if ((mask & 0x04) != 0) target[dst + 7] = source[src + 7];
            vertex++;
        }
    }
}
