/*
 * Describes an axis-aligned room and checks that a body's rotated bounds fit inside it. The
 * constructor accepts only finite corners with positive sizes of at most 256. validate reads the
 * body's world extents and throws if the body is too big or out of place.
 */
package com.velvelia.miaokatzecore.api.miaovision;

public final class SceneBounds {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public SceneBounds(double minX, double minY, double minZ,
                      double maxX, double maxY, double maxZ) {
        for (double n : new double[] { minX, minY, minZ, maxX, maxY, maxZ }) {
            if (!Double.isFinite(n) || Math.abs(n) > 1_000_000.0) {
                throw new IllegalArgumentException("bounds");
            }
        }
        if (maxX <= minX || maxY <= minY || maxZ <= minZ
                || maxX - minX > 256 || maxY - minY > 256 || maxZ - minZ > 256) {
            throw new IllegalArgumentException("room dimensions must be in (0,256]");
        }
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    public void validate(SceneBody body) {
        double ex = body.extentX();
        double ey = body.extentY();
        double ez = body.extentZ();
        // First rejects a body wider than the room on any axis, then requires each centre
        // coordinate to lie within [min+e, max−e] with 1e-5 slack. For example, in a room spanning
        // 0..10 on X, an unrotated body with halfX 1 needs x in [0.99999, 9.00001].
        if (ex * 2.0 > maxX - minX || ey * 2.0 > maxY - minY
                || ez * 2.0 > maxZ - minZ
                || body.x < minX + ex - 1.0e-5 || body.x > maxX - ex + 1.0e-5
                || body.y < minY + ey - 1.0e-5 || body.y > maxY - ey + 1.0e-5
                || body.z < minZ + ez - 1.0e-5 || body.z > maxZ - ez + 1.0e-5) {
            throw new IllegalArgumentException("body outside room: " + body.id);
        }
    }
}
