/*
 * Static validators that throw IllegalArgumentException on a bad value and otherwise return it, so
 * callers can check and assign in one expression.
 */
package com.velvelia.miaokatzecore.api.camera;

/** Argument checks shared by the camera maths; each names the rejected argument. */
final class CameraNumbers {
    private CameraNumbers() {}

    static double finite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return value;
    }

    static double positive(double value, String name) {
        // finite already rejects NaN, so the negated test catches zero and negatives, -0.0
        // included, since -0.0 > 0 is false.
        if (!(finite(value, name) > 0)) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    // Equal distances are a single-point interval and are allowed.
    static void distances(double minimum, double maximum) {
        // Both bounds are checked first because a NaN makes minimum > maximum false and would
        // otherwise slip through.
        finite(minimum, "minimum");
        finite(maximum, "maximum");
        if (minimum > maximum) {
            throw new IllegalArgumentException("minimum must not exceed maximum");
        }
    }

    static void unitInterval(double value, String name) {
        // finite runs first, so NaN gets the finite message; both 0 and 1 pass.
        if (finite(value, name) < 0 || value > 1) {
            throw new IllegalArgumentException(name + " must lie in [0, 1]");
        }
    }
}
