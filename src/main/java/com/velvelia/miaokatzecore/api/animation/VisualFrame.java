/*
 * Holds the result of sampling a visual clip at one local time: one TargetPose per target with its
 * final position, unit quaternion, scale, colour, opacity and visibility. VisualPlan builds
 * frames, and each frame remembers the clip object it came from so callers can check origin by
 * identity.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sampled pose of every visual target at one local time. */
public final strictfp class VisualFrame {
    /**
     * One target's sampled pose, ready for drawing.
     */
    public static final strictfp class TargetPose {
        public final String targetId, materialId;
        public final double x, y, z, qx, qy, qz, qw, scaleX, scaleY, scaleZ, opacity;
        public final int rgb;
        public final boolean visible;

        /**
         * Package-private, so only code in this package can create poses.
         */
        TargetPose(String targetId, String materialId, double x, double y, double z,
                   double qx, double qy, double qz, double qw, double scaleX, double scaleY,
                   double scaleZ, int rgb, double opacity, boolean visible) {
            this.targetId = targetId; this.materialId = materialId;
            this.x = x; this.y = y; this.z = z;
            this.qx = qx; this.qy = qy; this.qz = qz; this.qw = qw;
            this.scaleX = scaleX; this.scaleY = scaleY; this.scaleZ = scaleZ;
            this.rgb = rgb; this.opacity = opacity; this.visible = visible;
        }

        /** Sixteen column-major elements: scaled rotation basis columns, then translation at 12..14. */
        public double[] matrix() {
            // Standard unit-quaternion rotation matrix with each column scaled by its axis; for
            // example the quaternion (0, 0, 0, 1) with scale 2 gives 2 on the diagonal, 0
            // elsewhere in the upper 3x3, and x, y, z in the last column.
            return new double[] {
                (1.0 - 2.0 * (qy * qy + qz * qz)) * scaleX,
                2.0 * (qx * qy + qz * qw) * scaleX,
                2.0 * (qx * qz - qy * qw) * scaleX,
                0.0,
                2.0 * (qx * qy - qz * qw) * scaleY,
                (1.0 - 2.0 * (qx * qx + qz * qz)) * scaleY,
                2.0 * (qy * qz + qx * qw) * scaleY,
                0.0,
                2.0 * (qx * qz + qy * qw) * scaleZ,
                2.0 * (qy * qz - qx * qw) * scaleZ,
                (1.0 - 2.0 * (qx * qx + qy * qy)) * scaleZ,
                0.0, x, y, z, 1.0
            };
        }
    }

    /**
     * Kept only for the identity check in sampledFrom.
     */
    private final VisualClip source;
    public final String documentId;
    public final long localTimeMs;
    public final List<TargetPose> targets;

    VisualFrame(VisualClip source, long timeMs, List<TargetPose> targets) {
        this.source = source;
        this.documentId = source.scalar.id;
        this.localTimeMs = timeMs;
        // Poses are copied and wrapped read-only.
        this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
    }

    /**
     * Compares by reference, so an equal but separately decoded clip returns false.
     */
    public boolean sampledFrom(VisualClip clip) { return source == clip; }
}
