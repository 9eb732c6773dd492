/*
 * Immutable viewport rectangle that is checked on construction.
 */
package com.velvelia.miaokatzecore.client.miaovision;

public final class SceneViewport {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public SceneViewport(int x, int y, int width, int height) {
        // The origin must not be negative, and each size must be 1 to 32,768. The right and top
        // edges are summed as long so that x + width cannot overflow and must still fit in an int.
        if (x < 0 || y < 0 || width <= 0 || height <= 0
                || width > 32_768 || height > 32_768
                || (long) x + width > Integer.MAX_VALUE
                || (long) y + height > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("viewport");
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
