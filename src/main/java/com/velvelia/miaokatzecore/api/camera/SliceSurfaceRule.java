package com.velvelia.miaokatzecore.api.camera;

import java.util.Objects;

/**
 * Shared coverage and threshold rules for surfaces cut by {@link HeightSlice}.
 *
 * <p>Gives every renderer the same dither thresholds and cap policy.</p>
 */
public final class SliceSurfaceRule {
    /** Maximum height from the intended boundary for the definitive thin cap. */
    public static final double CAP_EPSILON = 0.002;
    /** Vertical normal magnitude that identifies true upper/lower caps. */
    public static final double NORMAL_Y_THRESHOLD = 0.999;

    /**
     * Each value 0..15 appears once, so the 4x4 tile yields 16 distinct thresholds.
     */
    private static final int[] BAYER_4 = {
            0, 8, 2, 10,
            12, 4, 14, 6,
            3, 11, 1, 9,
            15, 7, 13, 5
    };

    private SliceSurfaceRule() {
    }

    /**
     * @param normalY vertical component of the shaded world-space normal in
     *                {@code [-1, 1]}; zero for side walls, positive for upper
     *                caps and negative for lower caps
     * @return coverage in {@code [0, 1]}
     */
    public static double coverageAt(HeightSlice slice, double worldY, double normalY) {
        Objects.requireNonNull(slice, "slice");
        CameraNumbers.finite(worldY, "worldY");
        CameraNumbers.finite(normalY, "normalY");
        if (normalY < -1.0 || normalY > 1.0) {
            throw new IllegalArgumentException("normalY must be in [-1, 1]");
        }
        if (!slice.enabled()) return 1.0;

        // Caps lie exactly on integer Y. They are nudged into their own block before flooring: an
        // upper cap at 70.0 samples 69.998, giving 69.5.
        if (slice.featheredCaps() && slice.featherWidth() > 0.0) {
            double samplingY = worldY;
            if (normalY >= NORMAL_Y_THRESHOLD) {
                samplingY -= CAP_EPSILON;
            } else if (normalY <= -NORMAL_Y_THRESHOLD) {
                samplingY += CAP_EPSILON;
            }
            // Sample at the centre of the block layer the surface belongs to.
            worldY = Math.floor(samplingY) + 0.5;
        }

        // With solid caps, a thin cap within CAP_EPSILON of its bound is fully covered. Otherwise
        // an upper cap at maximumY would fall to the exclusive cut below.
        boolean solidCaps = !slice.featheredCaps() || slice.featherWidth() == 0.0;
        if (solidCaps && slice.hasUpper() && normalY >= NORMAL_Y_THRESHOLD
                && Math.abs(worldY - slice.maximumY()) <= CAP_EPSILON) return 1.0;
        if (solidCaps && slice.hasLower() && normalY <= -NORMAL_Y_THRESHOLD
                && Math.abs(worldY - slice.minimumY()) <= CAP_EPSILON) return 1.0;

        // Outside the retained interval, coverage is zero before any feathering applies.
        if ((slice.hasLower() && worldY < slice.minimumY())
                || (slice.hasUpper() && worldY >= slice.maximumY())) return 0.0;

        double width = slice.featherWidth();
        // A zero width gives a hard cut inside the interval.
        if (width == 0.0) return 1.0;
        double coverage = 1.0;
        // Coverage ramps from 0 at a bound to 1 at width inward, and the two ramps take their
        // minimum. Example: minimumY 64, width 4, Y 66 gives smooth(0.5) = 0.5.
        if (slice.hasLower()) {
            coverage = smooth((worldY - slice.minimumY()) / width);
        }
        if (slice.hasUpper()) {
            coverage = Math.min(coverage,
                    smooth((slice.maximumY() - worldY) / width));
        }
        return coverage;
    }

    /** Unique ordered 16-level Bayer threshold for texel-aligned dithering. */
    public static double thresholdAt(int pixelX, int pixelY) {
        // Row comes from the low two bits of pixelY, column from pixelX. The +0.5 puts thresholds
        // in 1/32..31/32, so coverage 0 never survives and coverage 1 always does.
        return (BAYER_4[((pixelY & 3) << 2) | (pixelX & 3)] + 0.5) / 16.0;
    }

    /** Returns whether the surface sample survives the intersection policy. */
    public static boolean keeps(HeightSlice slice, double worldY, double normalY,
                                int pixelX, int pixelY) {
        return coverageAt(slice, worldY, normalY) >= thresholdAt(pixelX, pixelY);
    }

    private static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        // Smoothstep: 0 at t = 0, 1 at t = 1, with zero slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }
}
