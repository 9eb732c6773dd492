package com.velvelia.miaokatzecore.api.camera;

/** Point produced by camera projection in normalized device coordinates. */
public final class ProjectedPoint {
    private final double ndcX;
    private final double ndcY;
    private final double ndcZ;

    /** Create an immutable normalized-device-coordinate point. */
    public ProjectedPoint(double ndcX, double ndcY, double ndcZ) {
        // Only finiteness is checked, so a point outside the visible [-1, 1] range can still be
        // represented.
        this.ndcX = CameraNumbers.finite(ndcX, "ndcX");
        this.ndcY = CameraNumbers.finite(ndcY, "ndcY");
        this.ndcZ = CameraNumbers.finite(ndcZ, "ndcZ");
    }

    /** Return horizontal position in the inclusive [-1, 1] visible range. */
    public double ndcX() { return ndcX; }
    /** Return vertical position in the inclusive [-1, 1] visible range. */
    public double ndcY() { return ndcY; }
    /** Return depth in the inclusive projection-specific visible range. */
    public double ndcZ() { return ndcZ; }
}
