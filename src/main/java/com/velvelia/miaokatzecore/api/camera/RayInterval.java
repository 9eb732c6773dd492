package com.velvelia.miaokatzecore.api.camera;

import java.util.Objects;

/** Finite interval on a ray expressed in ray-parameter units. */
public final class RayInterval {
    private final CameraRay ray;
    private final double minDistance;
    private final double maxDistance;

    /** Create an immutable finite parametric interval on a camera ray. */
    public RayInterval(CameraRay ray, double minDistance, double maxDistance) {
        this.ray = Objects.requireNonNull(ray, "ray");
        CameraNumbers.distances(minDistance, maxDistance);
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
    }

    /** Return the source ray for this interval. */
    public CameraRay ray() { return ray; }
    /** Return the nearest finite parametric distance retained by the interval. */
    public double minDistance() { return minDistance; }
    /** Return the farthest finite parametric distance retained by the interval. */
    public double maxDistance() { return maxDistance; }

    /**
     * Clip this interval to the horizontal planes of a height slice.
     *
     * @return the retained interval, or {@code null} when the ray is fully outside
     */
    public RayInterval clip(HeightSlice slice) {
        Objects.requireNonNull(slice, "slice");
        if (!slice.enabled()) return this;
        double originY = ray.originY();
        double directionY = ray.directionY();
        // A horizontal ray never crosses a slice plane, so the whole interval is kept or dropped
        // by its origin height. This also avoids dividing by zero.
        if (directionY == 0.0) {
            return (slice.hasLower() && originY < slice.minimumY())
                    || (slice.hasUpper() && originY >= slice.maximumY())
                    ? null : this;
        }
        double min = minDistance;
        double max = maxDistance;
        if (slice.hasLower()) {
            // Ray parameter at the lower plane. A rising ray enters the slice there, which raises
            // min; a falling ray leaves there, which lowers max.
            double distance = (slice.minimumY() - originY) / directionY;
            if (directionY > 0) min = Math.max(min, distance);
            else max = Math.min(max, distance);
        }
        if (slice.hasUpper()) {
            // The upper plane plays the opposite role. Example: origin Y 70, direction Y -1,
            // interval [0, 100], slice [64, 80): the lower plane gives max 6, the upper plane
            // gives -10, min stays 0, result [0, 6].
            double distance = (slice.maximumY() - originY) / directionY;
            if (directionY > 0) max = Math.min(max, distance);
            else min = Math.max(min, distance);
        }
        // min == max is kept as a single-point interval. Only a crossed pair returns null.
        return min <= max ? new RayInterval(ray, min, max) : null;
    }
}
