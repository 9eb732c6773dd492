/*
 * Maps sprite coordinates. planar shifts by -0.5. depth adds 1/32 and then multiplies by 16, so
 * depth(-1/32) = 0, depth(0) = 0.5 and depth(1/32) = 1.
 */
package com.velvelia.miaokatzecore.client.miaovision;

public final class SceneSpriteTransform {
    public static final float NATIVE_DEPTH = 1.0F / 16.0F;
    public static final double SCALE_Z = 1.0D / NATIVE_DEPTH;
    public static final double OFFSET_XY = -0.5D;
    public static final double OFFSET_Z = NATIVE_DEPTH / 2.0D;

    private SceneSpriteTransform() {}

    public static double planar(double value) {
        return value + OFFSET_XY;
    }

    public static double depth(double value) {
        return (value + OFFSET_Z) * SCALE_Z;
    }
}
