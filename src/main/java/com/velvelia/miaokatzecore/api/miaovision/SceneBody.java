/*
 * Holds and checks the pose, size and motion of one box, rejecting bad values when it is built.
 * The short constructors fill in defaults and pass everything to the full constructor, so every
 * instance goes through the same checks. The with-methods copy all fields but one and also go
 * through that constructor. The extent methods turn the rotated box into world-axis half-sizes for
 * bounds checks.
 */
package com.velvelia.miaokatzecore.api.miaovision;

/** Immutable, validated state of one box-shaped body in a scene. */
public final class SceneBody {
    public final String id;
    public final double halfX, halfY, halfZ;
    public final double x, y, z;
    /**
     * Rotation quaternion with w as the scalar part; the constructor requires qx²+qy²+qz²+qw² to
     * be within 1e-5 of 1.
     */
    public final double qx, qy, qz, qw;
    /**
     * The v and w triples are checked separately: any single component above 32 in magnitude is
     * rejected.
     */
    public final double vx, vy, vz, wx, wy, wz;
    public final boolean sleeping;
    /** Must lie in [0,20]. */
    public final int quietTicks;

    /**
     * Defaults to the identity rotation (0,0,0,1), zero v and w, not sleeping, and quietTicks 0.
     */
    public SceneBody(String id, double halfX, double halfY, double halfZ,
                     double x, double y, double z) {
        this(id, halfX, halfY, halfZ, x, y, z, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, false);
    }
    public SceneBody(String id, double halfX, double halfY, double halfZ,
                     double x, double y, double z,
                     double qx, double qy, double qz, double qw,
                     double vx, double vy, double vz, double wx, double wy, double wz,
                     boolean sleeping) {
        this(id, halfX, halfY, halfZ, x, y, z, qx, qy, qz, qw,
                vx, vy, vz, wx, wy, wz, sleeping, 0);
    }
    public SceneBody(String id, double halfX, double halfY, double halfZ,
                     double x, double y, double z,
                     double qx, double qy, double qz, double qw,
                     double vx, double vy, double vz, double wx, double wy, double wz,
                     boolean sleeping, int quietTicks) {
        if (quietTicks < 0 || quietTicks > 20) {
            throw new IllegalArgumentException("quietTicks");
        }
        this.quietTicks = quietTicks;
        if (id == null || id.isEmpty() || id.length() > 128) {
            throw new IllegalArgumentException("body id");
        }
        // Runs before the range checks because NaN fails every comparison, so a NaN half extent
        // would otherwise slip past the <= 0 test.
        for (double n : new double[] { halfX, halfY, halfZ, x, y, z,
                qx, qy, qz, qw, vx, vy, vz, wx, wy, wz }) {
            if (!Double.isFinite(n) || Math.abs(n) > 1_000_000.0) {
                throw new IllegalArgumentException("non-finite/unbounded body");
            }
        }
        if (halfX <= 0 || halfY <= 0 || halfZ <= 0
                || halfX > 16 || halfY > 16 || halfZ > 16) {
            throw new IllegalArgumentException("half extents outside (0,16]");
        }
        // The tolerance applies to the squared length, so callers must normalize with enough
        // precision rather than rounding the components to a few digits.
        double norm = qx * qx + qy * qy + qz * qz + qw * qw;
        if (Math.abs(norm - 1.0) > 1.0e-5) {
            throw new IllegalArgumentException("quaternion must be normalized");
        }
        if (Math.max(Math.max(Math.abs(vx), Math.abs(vy)), Math.abs(vz)) > 32.0
                || Math.max(Math.max(Math.abs(wx), Math.abs(wy)), Math.abs(wz)) > 32.0) {
            throw new IllegalArgumentException("velocity outside [-32,32]");
        }
        this.id = id;
        this.halfX = halfX; this.halfY = halfY; this.halfZ = halfZ;
        this.x = x; this.y = y; this.z = z;
        this.qx = qx; this.qy = qy; this.qz = qz; this.qw = qw;
        this.vx = vx; this.vy = vy; this.vz = vz;
        this.wx = wx; this.wy = wy; this.wz = wz;
        this.sleeping = sleeping;
    }

    /**
     * Because the copy goes through the full constructor, it is checked again: withPosition(2e6,
     * 0, 0) throws even though the source body was valid.
     */
    public SceneBody withPosition(double newX, double newY, double newZ) {
        return new SceneBody(id, halfX, halfY, halfZ, newX, newY, newZ,
                qx, qy, qz, qw, vx, vy, vz, wx, wy, wz, sleeping, quietTicks);
    }
    public SceneBody withVelocity(double newVx, double newVy, double newVz,
                                  double newWx, double newWy, double newWz) {
        return new SceneBody(id, halfX, halfY, halfZ, x, y, z,
                qx, qy, qz, qw, newVx, newVy, newVz, newWx, newWy, newWz, sleeping, quietTicks);
    }
    public SceneBody withRotation(double newQx, double newQy, double newQz, double newQw) {
        return new SceneBody(id, halfX, halfY, halfZ, x, y, z,
                newQx, newQy, newQz, newQw, vx, vy, vz, wx, wy, wz, sleeping, quietTicks);
    }
    public SceneBody withSleeping(boolean newSleeping) {
        return new SceneBody(id, halfX, halfY, halfZ, x, y, z,
                qx, qy, qz, qw, vx, vy, vz, wx, wy, wz, newSleeping, quietTicks);
    }
    public SceneBody withQuietTicks(int newQuietTicks) {
        return new SceneBody(id, halfX, halfY, halfZ, x, y, z,
                qx, qy, qz, qw, vx, vy, vz, wx, wy, wz, sleeping, newQuietTicks);
    }

    /** Half-size of the rotated box's world-axis-aligned bounds along X. */
    public double extentX() {
        // Each term is the absolute value of one rotation-matrix entry times a half extent. For a
        // 90° turn about Z, q=(0,0,√½,√½), the first and third terms are 0 and the second is
        // halfY, so the box's Y half-size lies along X.
        return Math.abs(1.0 - 2.0 * (qy * qy + qz * qz)) * halfX
                + Math.abs(2.0 * (qx * qy - qz * qw)) * halfY
                + Math.abs(2.0 * (qx * qz + qy * qw)) * halfZ;
    }
    public double extentY() {
        return Math.abs(2.0 * (qx * qy + qz * qw)) * halfX
                + Math.abs(1.0 - 2.0 * (qx * qx + qz * qz)) * halfY
                + Math.abs(2.0 * (qy * qz - qx * qw)) * halfZ;
    }
    public double extentZ() {
        return Math.abs(2.0 * (qx * qz - qy * qw)) * halfX
                + Math.abs(2.0 * (qy * qz + qx * qw)) * halfY
                + Math.abs(1.0 - 2.0 * (qx * qx + qy * qy)) * halfZ;
    }
}
