/*
 * Describes which world heights are kept: a band of Y values with an optional lower bound, an
 * optional upper bound, a feather width and two rendering flags. The static factories build
 * enabled slices, and the with methods return variants that differ in one flag. containsBlockY
 * tests a block Y against the bounds, with the minimum inclusive and the maximum exclusive.
 * Instances never change and compare by value, so slices with equal settings can be used
 * interchangeably.
 */
package com.velvelia.miaokatzecore.api.camera;

/** Immutable world-Y interval with optional feathered boundaries. */
public final class HeightSlice {
    /**
     * Shared instance whose bounds and width are zero and never read, because every query checks
     * enabled first.
     */
    private static final HeightSlice DISABLED =
            new HeightSlice(false, false, false, 0, 0, 0);

    private final boolean enabled;
    /**
     * Each bound is only meaningful while its flag is set; the factories store 0 for an absent
     * bound.
     */
    private final boolean hasLower;
    private final boolean hasUpper;
    private final int minimumY;
    private final int maximumY;
    private final double featherWidth;
    private final boolean featheredCaps;
    private final boolean lightCompensation;

    private HeightSlice(boolean enabled, boolean hasLower, boolean hasUpper,
                        int minimumY, int maximumY, double featherWidth,
                        boolean featheredCaps, boolean lightCompensation) {
        CameraNumbers.finite(featherWidth, "featherWidth");
        if (featherWidth < 0) {
            throw new IllegalArgumentException("featherWidth must not be negative");
        }
        // Order is only enforced when both bounds exist; between(10, 10, w) throws, while
        // between(5, 10, w) keeps Y 5 through 9.
        if (hasLower && hasUpper && minimumY >= maximumY) {
            throw new IllegalArgumentException("minimumY must be below maximumY");
        }
        this.enabled = enabled;
        this.hasLower = hasLower;
        this.hasUpper = hasUpper;
        this.minimumY = minimumY;
        this.maximumY = maximumY;
        // Turns -0.0 into +0.0. -0.0 passes the negative check because -0.0 < 0 is false, yet its
        // bits differ from +0.0. Without this step, equals and hashCode would treat the two widths
        // as different.
        this.featherWidth = featherWidth == 0.0 ? 0.0 : featherWidth;
        this.featheredCaps = featheredCaps;
        this.lightCompensation = lightCompensation;
    }

    /**
     * Convenience form with feathered caps and light compensation both off.
     */
    private HeightSlice(boolean enabled, boolean hasLower, boolean hasUpper,
                        int minimumY, int maximumY, double featherWidth) {
        this(enabled, hasLower, hasUpper, minimumY, maximumY, featherWidth,
                false, false);
    }

    /** Return the shared disabled height slice. */
    public static HeightSlice disabled() { return DISABLED; }

    /** Keep Y at or above {@code minInclusive}, feathering inward from it. */
    public static HeightSlice above(int minInclusive, double featherWidth) {
        // The unused maximum of 0 skips the order check because hasUpper is false.
        return new HeightSlice(true, true, false, minInclusive, 0, featherWidth);
    }

    /** Keep Y below {@code maxExclusive}, feathering inward from it. */
    public static HeightSlice below(int maxExclusive, double featherWidth) {
        return new HeightSlice(true, false, true, 0, maxExclusive, featherWidth);
    }

    /** Clip outside {@code [minInclusive, maxExclusive)}. */
    public static HeightSlice between(int minInclusive, int maxExclusive, double featherWidth) {
        return new HeightSlice(true, true, true, minInclusive,
                maxExclusive, featherWidth);
    }

    public boolean enabled() { return enabled; }
    public boolean hasLower() { return hasLower; }
    public boolean hasUpper() { return hasUpper; }
    public int minimumY() { return minimumY; }
    public int maximumY() { return maximumY; }
    public double featherWidth() { return featherWidth; }

    /** Return a copy with the given feathered-caps setting. */
    public HeightSlice withFeatheredCaps(boolean value) {
        // Returns the same instance when the flag is already set, which is sound because the
        // object is immutable.
        return featheredCaps == value ? this : new HeightSlice(enabled, hasLower,
                hasUpper, minimumY, maximumY, featherWidth, value, lightCompensation);
    }

    /** Whether upper and lower caps dither like the side boundaries. */
    public boolean featheredCaps() { return featheredCaps; }

    /** Return a copy with the given light-compensation setting. */
    public HeightSlice withLightCompensation(boolean value) {
        return lightCompensation == value ? this : new HeightSlice(enabled, hasLower,
                hasUpper, minimumY, maximumY, featherWidth, featheredCaps, value);
    }

    /** Whether exposed slice surfaces receive light compensation. */
    public boolean lightCompensation() { return lightCompensation; }

    /** Return whether a block-space Y coordinate lies in the retained interval. */
    public boolean containsBlockY(int blockY) {
        // The && binds tighter than ||, so a disabled slice keeps every Y. For between(0, 64, w),
        // 63 is kept, while 64 and -1 are rejected.
        return !enabled
                || (!hasLower || blockY >= minimumY)
                && (!hasUpper || blockY < maximumY);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof HeightSlice)) return false;
        HeightSlice other = (HeightSlice) object;
        // The feather width is compared by its bits so that equals stays consistent with hashCode.
        return enabled == other.enabled
                && hasLower == other.hasLower
                && hasUpper == other.hasUpper
                && minimumY == other.minimumY
                && maximumY == other.maximumY
                && featheredCaps == other.featheredCaps
                && lightCompensation == other.lightCompensation
                && Double.doubleToLongBits(featherWidth)
                == Double.doubleToLongBits(other.featherWidth);
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, with multiplier 31, so equal slices hash
        // alike.
        int result = enabled ? 1 : 0;
        result = 31 * result + (hasLower ? 1 : 0);
        result = 31 * result + (hasUpper ? 1 : 0);
        result = 31 * result + minimumY;
        result = 31 * result + maximumY;
        result = 31 * result + (featheredCaps ? 1 : 0);
        result = 31 * result + (lightCompensation ? 1 : 0);
        long bits = Double.doubleToLongBits(featherWidth);
        // Folds the 64-bit pattern of the width into an int by XORing its high and low halves.
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }
}
