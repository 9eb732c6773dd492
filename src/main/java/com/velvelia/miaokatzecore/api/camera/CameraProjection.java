/*
 * Static projection between world space and normalized device coordinates for a CameraPose and an
 * OrthographicProjection; the trigonometry is computed on every call, with the same formulas as
 * CameraBasis.
 */
package com.velvelia.miaokatzecore.api.camera;

public final class CameraProjection {
    private CameraProjection() {}

    public static ProjectedPoint project(CameraPose pose, OrthographicProjection projection,
                                         double worldX, double worldY, double worldZ) {
        CameraNumbers.finite(worldX, "worldX");
        CameraNumbers.finite(worldY, "worldY");
        CameraNumbers.finite(worldZ, "worldZ");
        double yaw = Math.toRadians(pose.yawDegrees() % 360.0D);
        double pitch = Math.toRadians(pose.pitchDegrees() % 360.0D);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);

        double relativeX = worldX - pose.anchorX();
        double relativeY = worldY - pose.anchorY();
        double relativeZ = worldZ - pose.anchorZ();
        // Rotates the offset from the anchor about the Y axis by yaw, then tilts it by pitch;
        // viewX is the sideways part, which pitch leaves unchanged.
        double yawedX = cosYaw * relativeX + sinYaw * relativeZ;
        double yawedZ = -sinYaw * relativeX + cosYaw * relativeZ;
        double viewX = yawedX;
        double viewY = cosPitch * relativeY - sinPitch * yawedZ;
        // A larger forward distance from the anchor gives a larger viewZ, and the depth then maps
        // near to -1 and far to 1.
        double viewZ = projection.depthOffset() - (sinPitch * relativeY + cosPitch * yawedZ);
        return new ProjectedPoint(
            viewX / projection.halfWidth(),
            viewY / projection.halfHeight(),
            2.0D * ((viewZ - projection.near()) / (projection.far() - projection.near())) - 1.0D);
    }

    public static CameraRay unprojectRay(CameraPose pose, OrthographicProjection projection,
                                         double ndcX, double ndcY) {
        CameraNumbers.finite(ndcX, "ndcX");
        CameraNumbers.finite(ndcY, "ndcY");
        double yaw = Math.toRadians(pose.yawDegrees() % 360.0D);
        double pitch = Math.toRadians(pose.pitchDegrees() % 360.0D);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);

        double x = ndcX * projection.halfWidth();
        double y = ndcY * projection.halfHeight();
        double z = projection.depthOffset() - projection.near();
        // Applies the inverse rotations, pitch then yaw, to the screen offset placed at depth
        // depthOffset minus near, so the origin projects back to ndcX, ndcY at depth -1; the
        // direction is the forward vector.
        double viewY = cosPitch * y + sinPitch * z;
        double viewZ = -sinPitch * y + cosPitch * z;
        return new CameraRay(
            pose.anchorX() + cosYaw * x - sinYaw * viewZ,
            pose.anchorY() + viewY,
            pose.anchorZ() + sinYaw * x + cosYaw * viewZ,
            sinYaw * cosPitch,
            -sinPitch,
            -cosYaw * cosPitch);
    }
}
