/*
 * Immutable ray with a finite origin and a direction scaled to unit length at construction, so
 * distances along it are in world units.
 */
package com.velvelia.miaokatzecore.api.camera;

public final class CameraRay {
    private final double originX;
    private final double originY;
    private final double originZ;
    private final double directionX;
    private final double directionY;
    private final double directionZ;

    public CameraRay(double originX, double originY, double originZ,
                     double directionX, double directionY, double directionZ) {
        this.originX = CameraNumbers.finite(originX, "originX");
        this.originY = CameraNumbers.finite(originY, "originY");
        this.originZ = CameraNumbers.finite(originZ, "originZ");
        CameraNumbers.finite(directionX, "directionX");
        CameraNumbers.finite(directionY, "directionY");
        CameraNumbers.finite(directionZ, "directionZ");
        // Dividing by the largest component before squaring keeps the length from overflowing or
        // underflowing, e.g. (1e200,0,0) would square to infinity but scales to (1,0,0), and
        // (0,3,4) becomes (0,0.75,1), length 1.25, then (0,0.6,0.8); an all-zero direction is
        // rejected.
        double scale = Math.max(Math.abs(directionX), Math.max(Math.abs(directionY), Math.abs(directionZ)));
        if (scale == 0.0D) {
            throw new IllegalArgumentException("Direction must be nonzero");
        }
        double x = directionX / scale;
        double y = directionY / scale;
        double z = directionZ / scale;
        double length = Math.sqrt(x * x + y * y + z * z);
        this.directionX = x / length;
        this.directionY = y / length;
        this.directionZ = z / length;
    }

    public double originX() { return originX; }
    public double originY() { return originY; }
    public double originZ() { return originZ; }
    public double directionX() { return directionX; }
    public double directionY() { return directionY; }
    public double directionZ() { return directionZ; }
}
