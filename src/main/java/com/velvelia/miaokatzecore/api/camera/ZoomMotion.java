package com.velvelia.miaokatzecore.api.camera;

/**
 * Bounded current/target zoom follower with inertia.
 *
 * <p>The bounds constrain both the target and rendered value.</p>
 */
public final class ZoomMotion {
    private double minimum;
    private double maximum;
    private double actual;
    private double target;
    private double velocity;

    /** Create a bounded scalar motion state snapped to {@code initial}. */
    public ZoomMotion(double initial, double minimum, double maximum) {
        // Bounds must be set before snap, because snap clamps with them.
        bounds(minimum, maximum);
        snap(initial);
    }

    /** Replace the physical bounds and clamp both the target and actual state. */
    public void bounds(double minimum, double maximum) {
        boundsPreservingActual(minimum, maximum);
        actual = clamp(actual);
    }

    /** Replace the inclusive physical bounds while deferring clamping of the current actual value. */
    public void boundsPreservingActual(double minimum, double maximum) {
        CameraNumbers.positive(minimum, "minimum");
        CameraNumbers.positive(maximum, "maximum");
        if (maximum < minimum) {
            throw new IllegalArgumentException("maximum must not be below minimum");
        }
        this.minimum = minimum;
        this.maximum = maximum;
        // Only the target is clamped here. An out-of-range actual value is drawn back in by
        // advance, which eases toward a clamped target.
        target = clamp(target);
    }

    /** Set the current and target values immediately and clear all velocity. */
    public void snap(double value) {
        CameraNumbers.finite(value, "value");
        actual = target = clamp(value);
        velocity = 0.0;
    }

    /** Add gesture velocity and immediately move the target by the bounded factor. */
    public void multiply(double factor, double inertiaStrength) {
        CameraNumbers.positive(factor, "factor");
        CameraNumbers.finite(inertiaStrength, "inertiaStrength");
        if (inertiaStrength < 0.0) {
            throw new IllegalArgumentException("inertiaStrength must not be negative");
        }
        // Velocity grows by the clamped change only, so a gesture at a bound adds none. Example:
        // target 2, factor 1.5, maximum 10, strength 0.5 gives target 3 and velocity +0.5.
        double nextTarget = clamp(target * factor);
        double nextVelocity = velocity + (nextTarget - target) * inertiaStrength;
        // Validated before assignment, so a failure leaves target and velocity unchanged.
        CameraNumbers.finite(nextVelocity, "resulting velocity");
        target = nextTarget;
        velocity = nextVelocity;
    }

    /**
     * Decay velocity and ease the actual value toward the target offset by the velocity.
     *
     * @param smoothing follower intensity, at least 0.05 is applied; one snaps to target
     * @param decay per-frame velocity retention in the inclusive [0, 1] range
     */
    public void advance(double smoothing, double decay) {
        CameraNumbers.unitInterval(smoothing, "smoothing");
        CameraNumbers.unitInterval(decay, "decay");
        // Smoothing 1 snaps straight to the target and discards any inertia.
        if (smoothing == 1.0) {
            actual = target;
            velocity = 0.0;
            return;
        }
        velocity *= decay;
        // Tiny residual velocity is cut to zero so the inertia settles instead of decaying
        // forever.
        if (Math.abs(velocity) < 0.0001) velocity = 0;
        double inertiaTarget = clamp(target + velocity);
        // The 0.05 floor makes smoothing 0 still converge.
        double movement = Math.max(0.05, smoothing);
        actual += (inertiaTarget - actual) * movement;
        // Ends the easing exactly on the target once inertia is gone, instead of approaching it
        // forever.
        if (velocity == 0 && Math.abs(target - actual) < 0.001) actual = target;
    }

    /** Return the currently rendered scalar value. */
    public double actual() { return actual; }
    /** Return the clamped value before current inertia is applied. */
    public double target() { return target; }

    private double clamp(double value) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
