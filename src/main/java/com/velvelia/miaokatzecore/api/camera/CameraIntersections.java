/*
 * Ray intersection tests that return the distance along a CameraRay to a plane or an axis-aligned
 * box within a given distance range, or NaN when nothing is hit in range. CameraRay directions are
 * unit length, so the result is a world-space distance.
 */
package com.velvelia.miaokatzecore.api.camera;

public final class CameraIntersections {
    private CameraIntersections() {}

    public static double plane(CameraRay ray, double normalX, double normalY, double normalZ, double planeOffset,
                               double minimumDistance, double maximumDistance) {
        CameraNumbers.finite(normalX, "nx");
        CameraNumbers.finite(normalY, "ny");
        CameraNumbers.finite(normalZ, "nz");
        CameraNumbers.finite(planeOffset, "planeOffset");
        CameraNumbers.distances(minimumDistance, maximumDistance);
        // The plane holds the points p whose dot product with the normal equals planeOffset;
        // dividing both by the largest normal component keeps the same plane. For normal (0,2,0)
        // and offset 10 this gives y = 5, and a ray from the origin along +Y hits at 5.
        double scale = Math.max(Math.abs(normalX), Math.max(Math.abs(normalY), Math.abs(normalZ)));
        if (scale == 0.0D) {
            throw new IllegalArgumentException("Plane normal must be nonzero");
        }
        normalX /= scale;
        normalY /= scale;
        normalZ /= scale;
        double signedOriginDistance = planeOffset / scale
            - (normalX * ray.originX() + normalY * ray.originY() + normalZ * ray.originZ());
        double denominator = normalX * ray.directionX() + normalY * ray.directionY() + normalZ * ray.directionZ();
        // A ray parallel to the plane counts as a hit only if it lies in it, reported as
        // minimumDistance; otherwise the result is NaN.
        if (denominator == 0.0D) {
            return signedOriginDistance == 0.0D ? minimumDistance : Double.NaN;
        }
        double distance = signedOriginDistance / denominator;
        // A hit outside [minimumDistance, maximumDistance], including one behind the origin when
        // the range excludes negatives, gives NaN.
        return distance >= minimumDistance && distance <= maximumDistance ? distance : Double.NaN;
    }

    public static double aabb(CameraRay ray, double minimumX, double minimumY, double minimumZ,
                              double maximumX, double maximumY, double maximumZ,
                              double minimumDistance, double maximumDistance) {
        CameraNumbers.finite(minimumX, "minX");
        CameraNumbers.finite(minimumY, "minY");
        CameraNumbers.finite(minimumZ, "minZ");
        CameraNumbers.finite(maximumX, "maxX");
        CameraNumbers.finite(maximumY, "maxY");
        CameraNumbers.finite(maximumZ, "maxZ");
        CameraNumbers.distances(minimumDistance, maximumDistance);
        if (minimumX > maximumX || minimumY > maximumY || minimumZ > maximumZ) {
            throw new IllegalArgumentException("Inverted box bounds");
        }
        // Slab method: the [enter, exit] interval starts as the allowed distance range, each axis
        // narrows it to where the ray lies between that axis's bounds, and an empty interval means
        // a miss.
        double enter = minimumDistance;
        double exit = maximumDistance;
        // A ray with no motion on an axis stays inside that slab forever or never enters it, with
        // the bounds counted as inside.
        if (ray.directionX() == 0.0D) {
            if (ray.originX() < minimumX || ray.originX() > maximumX) return Double.NaN;
        } else {
            double a = (minimumX - ray.originX()) / ray.directionX();
            double b = (maximumX - ray.originX()) / ray.directionX();
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
            if (enter > exit) return Double.NaN;
        }
        if (ray.directionY() == 0.0D) {
            if (ray.originY() < minimumY || ray.originY() > maximumY) return Double.NaN;
        } else {
            double a = (minimumY - ray.originY()) / ray.directionY();
            double b = (maximumY - ray.originY()) / ray.directionY();
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
            if (enter > exit) return Double.NaN;
        }
        if (ray.directionZ() == 0.0D) {
            if (ray.originZ() < minimumZ || ray.originZ() > maximumZ) return Double.NaN;
        } else {
            double a = (minimumZ - ray.originZ()) / ray.directionZ();
            double b = (maximumZ - ray.originZ()) / ray.directionZ();
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
        }
        // Returns the entry distance, which is minimumDistance when the origin is already inside;
        // for the box [0,1] on each axis, origin (-1,0.5,0.5), direction +X and range [0,10], the
        // result is 1.
        return enter <= exit ? enter : Double.NaN;
    }
}
