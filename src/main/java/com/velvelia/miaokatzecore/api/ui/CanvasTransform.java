/*
 * Maps points between a local space and screen space, in both directions, using an offset and a
 * uniform positive scale, and chains transforms through compose. Every coordinate passed in or
 * stored is checked to be finite.
 */
package com.velvelia.miaokatzecore.api.ui;

import java.util.Objects;

/**
 * Affine transform represented as screenX = targetX + (localX - sourceX) * scale and
 * screenY = targetY + (localY - sourceY) * scale.
 */
public final class CanvasTransform {
    /**
     * Zero offsets and scale 1 map every point to itself.
     */
    private static final CanvasTransform IDENTITY = new CanvasTransform(0.0, 0.0, 0.0, 0.0, 1.0);

    private final double sourceX;
    private final double sourceY;
    private final double targetX;
    private final double targetY;
    private final double scale;

    public CanvasTransform(double sourceX, double sourceY, double targetX, double targetY, double scale) {
        this.sourceX = finite(sourceX, "sourceX");
        this.sourceY = finite(sourceY, "sourceY");
        this.targetX = finite(targetX, "targetX");
        this.targetY = finite(targetY, "targetY");
        this.scale = finite(scale, "scale");
        // Zero or negative scale is refused, which keeps the division in toLocalX and toLocalY
        // defined.
        if (scale <= 0.0) {
            throw new IllegalArgumentException("scale must be positive");
        }
    }

    public static CanvasTransform identity() {
        return IDENTITY;
    }

    public double toScreenX(double localX) {
        return targetX + (finite(localX, "localX") - sourceX) * scale;
    }

    public double toScreenY(double localY) {
        return targetY + (finite(localY, "localY") - sourceY) * scale;
    }

    /**
     * Inverts toScreenX: with source 10, target 100 and scale 2, local 15 maps to 110, and 110
     * maps back to 15.
     */
    public double toLocalX(double screenX) {
        return sourceX + (finite(screenX, "screenX") - targetX) / scale;
    }

    public double toLocalY(double screenY) {
        return sourceY + (finite(screenY, "screenY") - targetY) / scale;
    }

    public double scale() {
        return scale;
    }

    /**
     * Gives a transform from this local space straight to the parent's screen. This (0,0,10,10,2)
     * under parent (0,0,5,5,3) yields target 35 and scale 6, so local 1 maps to 41 either way. An
     * overflowing product fails the constructor's finite check.
     */
    public CanvasTransform compose(CanvasTransform parent) {
        Objects.requireNonNull(parent, "parent");
        return new CanvasTransform(sourceX, sourceY,
            parent.toScreenX(targetX), parent.toScreenY(targetY), scale * parent.scale);
    }

    private static double finite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return value;
    }
}
