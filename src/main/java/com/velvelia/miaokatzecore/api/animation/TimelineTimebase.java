package com.velvelia.miaokatzecore.api.animation;

import java.math.BigInteger;

/** Core.Animation v1 canonical timeline math. */
public final class TimelineTimebase {
    /**
     * 120,000 divides evenly by 1,000 ms and by 20 Hz, and also by 24, 25, 30 and 60, so each of
     * those steps is a whole number of units (e.g. 120,000 / 24 = 5,000).
     */
    public static final long UNITS_PER_SECOND = 120_000L;
    public static final long UNITS_PER_MILLISECOND = 120L;
    /** Exact 20 Hz migration scale: 120,000 / 20. */
    public static final long UNITS_PER_LEGACY_TICK_20HZ = 6_000L;

    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private TimelineTimebase() {}

    /** Convert a nonnegative millisecond duration to canonical units. */
    public static long fromMilliseconds(long milliseconds) {
        // Rejects negative input and any product above Long.MAX_VALUE instead of wrapping.
        return multiply(milliseconds, UNITS_PER_MILLISECOND);
    }

    /** Convert 20 Hz legacy ticks to canonical units with no rounding. */
    public static long fromLegacyTicks20(long ticks) {
        return multiply(ticks, UNITS_PER_LEGACY_TICK_20HZ);
    }

    /** Compatibility projection, deliberately truncating sub-millisecond time. */
    public static long toMillisecondsFloor(long units) {
        // Drops any remainder: 239 units give 1 ms, not 2.
        nonnegative(units);
        return units / UNITS_PER_MILLISECOND;
    }

    /** Project only an exact millisecond-aligned value to milliseconds. */
    public static long toMillisecondsExact(long units) {
        nonnegative(units);
        // Rejects 121 units, for example, where the floor projection would silently give 1 ms.
        if (units % UNITS_PER_MILLISECOND != 0L) {
            throw new IllegalArgumentException("sub-millisecond value");
        }
        return units / UNITS_PER_MILLISECOND;
    }

    /** Start time of a frame in canonical units, rounded down. */
    public static long frameTimeFloor(long frameIndex, long fpsNumerator, long fpsDenominator) {
        nonnegative(frameIndex);
        rate(fpsNumerator, fpsDenominator);
        // BigInteger keeps index * 120,000 * denominator from overflowing. Division rounds down
        // because every operand is nonnegative: frame 1 at 30000/1001 fps is 120,120,000 / 30,000
        // = 4,004 units.
        return checked(BigInteger.valueOf(frameIndex)
            .multiply(BigInteger.valueOf(UNITS_PER_SECOND))
            .multiply(BigInteger.valueOf(fpsDenominator))
            .divide(BigInteger.valueOf(fpsNumerator)));
    }

    /** Number of distinct 0-based frame positions needed to reach a duration. */
    public static long frameCountCeiling(long durationUnits, long fpsNumerator, long fpsDenominator) {
        nonnegative(durationUnits);
        rate(fpsNumerator, fpsDenominator);
        BigInteger divisor = BigInteger.valueOf(UNITS_PER_SECOND).multiply(BigInteger.valueOf(fpsDenominator));
        BigInteger numerator = BigInteger.valueOf(durationUnits).multiply(BigInteger.valueOf(fpsNumerator));
        // Ceiling division (n + d - 1) / d. One second at 30/1 fps is 3,600,000 / 120,000 = 30
        // frames; one unit gives 1 frame; zero duration gives 0.
        return checked(numerator.add(divisor).subtract(BigInteger.ONE).divide(divisor));
    }

    private static long multiply(long value, long scale) {
        nonnegative(value);
        // Tests against MAX / scale before multiplying, so the check itself never overflows.
        if (value > Long.MAX_VALUE / scale) {
            throw new IllegalArgumentException("time overflow");
        }
        return value * scale;
    }

    private static long checked(BigInteger value) {
        // Rejects any exact result that a long cannot hold before narrowing it.
        if (value.signum() < 0 || value.compareTo(LONG_MAX) > 0) {
            throw new IllegalArgumentException("time/count overflow");
        }
        return value.longValue();
    }

    private static void rate(long numerator, long denominator) {
        if (numerator <= 0L || denominator <= 0L) {
            throw new IllegalArgumentException("positive rational frame rate required");
        }
    }

    private static void nonnegative(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("nonnegative time/index required");
        }
    }
}
