/*
 * Precomputes, from one CameraPose, the camera's orthonormal right, up and forward vectors. With
 * them it turns screen offsets into world offsets, projects world points to normalized device
 * coordinates through an OrthographicProjection, and builds a ray back through a screen point. It
 * uses the same formulas as CameraProjection, with the trigonometry done once at construction.
 */
package com.velvelia.miaokatzecore.api.camera;

import java.util.Objects;

public final class CameraBasis {
    private final CameraPose pose;
    private final double rightX, rightZ;
    private final double upX, upY, upZ;
    private final double forwardX, forwardY, forwardZ;

    public CameraBasis(CameraPose pose) {
        this.pose = Objects.requireNonNull(pose, "pose");
        // Reducing by 360 first keeps each radian argument within one turn in either direction.
        double yaw = Math.toRadians(pose.yawDegrees() % 360.0), pitch = Math.toRadians(pose.pitchDegrees() % 360.0);
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        // At yaw 0 and pitch 0, right is (1,0,0), up (0,1,0) and forward (0,0,-1); right never has
        // a Y part, which is why rightY is a constant zero.
        rightX = cy; rightZ = sy;
        upX = sy * sp; upY = cp; upZ = -cy * sp;
        forwardX = sy * cp; forwardY = -sp; forwardZ = -cy * cp;
    }

    public CameraPose pose() { return pose; }

    public double rightX() { return rightX; }
    public double rightY() { return 0.0D; }
    public double rightZ() { return rightZ; }
    public double upX() { return upX; }
    public double upY() { return upY; }
    public double upZ() { return upZ; }
    public double forwardX() { return forwardX; }
    public double forwardY() { return forwardY; }
    public double forwardZ() { return forwardZ; }

    /**
     * All three delta methods check both inputs, even where one of them is unused.
     */
    public double screenDeltaX(double screenRight, double screenUp) {
        validateDelta(screenRight, screenUp);
        return CameraNumbers.finite(rightX * screenRight + upX * screenUp, "worldDeltaX");
    }

    public double screenDeltaY(double screenRight, double screenUp) {
        validateDelta(screenRight, screenUp);
        return CameraNumbers.finite(upY * screenUp, "worldDeltaY");
    }

    public double screenDeltaZ(double screenRight, double screenUp) {
        validateDelta(screenRight, screenUp);
        return CameraNumbers.finite(rightZ * screenRight + upZ * screenUp, "worldDeltaZ");
    }

    public ProjectedPoint project(OrthographicProjection proj, double worldX, double worldY, double worldZ) {
        Objects.requireNonNull(proj, "projection");
        CameraNumbers.finite(worldX, "worldX");
        CameraNumbers.finite(worldY, "worldY");
        CameraNumbers.finite(worldZ, "worldZ");
        // Depth is the forward distance plus depthOffset, mapped linearly so that viewZ equal to
        // near gives -1 and far gives 1; with near 0 and far 100, viewZ 25 gives -0.5.
        double dx = worldX - pose.anchorX(), dy = worldY - pose.anchorY(), dz = worldZ - pose.anchorZ();
        double viewZ = proj.depthOffset() + forwardX * dx + forwardY * dy + forwardZ * dz;
        return new ProjectedPoint(
            (rightX * dx + rightZ * dz) / proj.halfWidth(),
            (upX * dx + upY * dy + upZ * dz) / proj.halfHeight(),
            2.0D * ((viewZ - proj.near()) / (proj.far() - proj.near())) - 1.0D);
    }

    public CameraRay ray(OrthographicProjection proj, double ndcX, double ndcY) {
        Objects.requireNonNull(proj, "projection");
        CameraNumbers.finite(ndcX, "ndcX");
        CameraNumbers.finite(ndcY, "ndcY");
        double x = ndcX * proj.halfWidth(), y = ndcY * proj.halfHeight();
        double z = proj.depthOffset() - proj.near();
        // The origin is the screen offset moved back along forward by depthOffset minus near;
        // because the basis is orthonormal, project maps it back to ndcX, ndcY at depth -1, and
        // the direction is forward itself.
        return new CameraRay(
            pose.anchorX() + rightX * x + upX * y - forwardX * z,
            pose.anchorY() + upY * y - forwardY * z,
            pose.anchorZ() + rightZ * x + upZ * y - forwardZ * z,
            forwardX, forwardY, forwardZ);
    }

    private static void validateDelta(double screenRight, double screenUp) {
        CameraNumbers.finite(screenRight, "screenRight");
        CameraNumbers.finite(screenUp, "screenUp");
    }
}
