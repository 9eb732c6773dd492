package com.velvelia.miaokatzecore.api.camera;

/**
 * Fixed-size orthographic projection.
 *
 * <p>The default depth offset is the vertical half extent multiplied by 3.2,
 * rounded up and clamped to at least the requested minimum depth.</p>
 */
public final class OrthographicProjection {
    private final double halfWidth;
    private final double halfHeight;
    private final double depthOffset;
    private final double near;
    private final double far;

    /** Create an immutable orthographic projection from explicit bounds. */
    public OrthographicProjection(double halfWidth, double halfHeight,
                                  double depthOffset, double near, double far) {
        this.halfWidth = CameraNumbers.positive(halfWidth, "halfWidth");
        this.halfHeight = CameraNumbers.positive(halfHeight, "halfHeight");
        this.depthOffset = CameraNumbers.positive(depthOffset, "depthOffset");
        this.near = CameraNumbers.positive(near, "near");
        this.far = CameraNumbers.positive(far, "far");
        // Both values were already validated as positive, so only their order is left to check.
        if (far <= near) {
            throw new IllegalArgumentException("far must exceed near");
        }
    }

    /**
     * Build a centre-anchored orthographic projection from a scaled viewport.
     *
     * @param scaledWidth viewport width in screen pixels after GUI scaling
     * @param scaledHeight viewport height in screen pixels after GUI scaling
     * @param pixelsPerWorldUnit screen pixels per world unit
     * @param minimumDepth lower clamp for the depth offset
     */
    public static OrthographicProjection scaled(double scaledWidth, double scaledHeight,
                                                double pixelsPerWorldUnit, double minimumDepth) {
        CameraNumbers.positive(scaledWidth, "scaledWidth");
        CameraNumbers.positive(scaledHeight, "scaledHeight");
        CameraNumbers.positive(pixelsPerWorldUnit, "pixelsPerWorldUnit");
        CameraNumbers.positive(minimumDepth, "minimumDepth");
        // For an 854x480 viewport at 16 pixels per unit: halfWidth 26.6875, halfHeight 15, depth
        // max(minimumDepth, 48), far min(40000, 48 + 54 + 200) = 302.
        double halfWidth = scaledWidth / pixelsPerWorldUnit / 2.0;
        double halfHeight = scaledHeight / pixelsPerWorldUnit / 2.0;
        double depth = Math.max(minimumDepth, Math.ceil(3.2 * halfHeight));
        // Far is capped at 40000. A large minimumDepth or halfHeight can push depth up to the cap,
        // which the next check rejects.
        double far = Math.min(40000.0, depth + 3.6 * halfHeight + 200.0);
        // The focus sits at depth, so depth must lie strictly between the fixed near plane and
        // far, or the focus itself would be clipped.
        if (depth <= 0.05 || depth >= far) {
            throw new IllegalArgumentException("Scale/depth places the anchor outside the [.05, far] clipping interval");
        }
        return new OrthographicProjection(halfWidth, halfHeight, depth, 0.05, far);
    }

    /** Return half of the viewport width in world units. */
    public double halfWidth() { return halfWidth; }
    /** Return half of the viewport height in world units. */
    public double halfHeight() { return halfHeight; }
    /** Return world distance from the focus to the camera along its forward axis. */
    public double depthOffset() { return depthOffset; }
    /** Return the nearest renderable orthographic depth. */
    public double near() { return near; }
    /** Return the farthest renderable orthographic depth. */
    public double far() { return far; }
}
