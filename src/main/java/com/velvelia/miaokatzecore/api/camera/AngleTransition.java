/*
 * Moves an angle in degrees toward a target over a set time, along the shorter way round, with
 * quadratic ease-in-out; transitionTo starts a move, and sample both reads the value and finishes
 * the move once its time is up.
 */
package com.velvelia.miaokatzecore.api.camera;

public final class AngleTransition {
    private double current;
    private double from;
    private double delta;
    private double destination;
    private long startedNanos;
    private long durationNanos;
    private boolean transitioning;

    public AngleTransition(double initialDegrees) {
        snap(initialDegrees);
    }

    public void snap(double degrees) {
        current = CameraNumbers.finite(degrees, "degrees");
        transitioning = false;
    }

    public void transitionTo(double degrees, long nowNanos, long durationNanos) {
        CameraNumbers.finite(degrees, "degrees");
        if (durationNanos < 0L) {
            throw new IllegalArgumentException("durationNanos must not be negative");
        } else if (durationNanos == 0L) {
            snap(degrees);
            return;
        }
        // Starting from the sampled value lets a new target interrupt a running move without a
        // jump.
        from = sample(nowNanos);
        // Java's % keeps the dividend's sign, so the difference is folded into (-180, 180]: going
        // from 350 to 10 gives -340, then 20; at the end current becomes destination, 10, not 370.
        delta = degrees % 360.0 - from % 360.0;
        delta %= 360.0;
        if (delta > 180.0) delta -= 360.0;
        if (delta <= -180.0) delta += 360.0;
        destination = degrees;
        startedNanos = nowNanos;
        this.durationNanos = durationNanos;
        transitioning = true;
    }

    public double sample(long nowNanos) {
        if (!transitioning) return current;
        long elapsed = nowNanos - startedNanos;
        if (elapsed >= durationNanos) {
            transitioning = false;
            current = destination;
        } else if (elapsed <= 0L) {
            current = from;
        } else {
            double progress = (double) elapsed / (double) durationNanos;
            // Progress 0.25 gives 0.125, 0.5 gives 0.5, 0.75 gives 0.875.
            double eased = progress < 0.5D ? (2.0D * progress * progress)
                : (1.0D - (-2.0D * progress + 2.0D) * (-2.0D * progress + 2.0D) / 2.0D);
            current = from + delta * eased;
        }
        return current;
    }
}
