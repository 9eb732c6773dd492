/*
 * Sets the rules for a parallel recipe run: a native recipe passes nativeCapability when its
 * startup and per-tick figures fit, every run lasts DURATION_TICKS, and its per-tick cost grows
 * with the parallel count through runEuPerTick. powerLimitedParallel searches that cost for the
 * largest parallel within a power limit, and processingPowerBudget caps what a paid pool may spend
 * per tick. No state is kept, so calls are independent.
 */
package com.velvelia.gtsr.common.critical;

import java.math.BigInteger;

public final class CriticalStellarPolicy {
    public static final int VERSION = 4;

    public static final int MAX_PARALLEL = 8_196;

    public static final int DURATION_TICKS = 400;
    public static final long IGNITION_EU = 10_000_000_000_000L;
    public static final long LEGACY_IGNITION_EU = 1_000_000_000_000_000L;
    public static final long LEGACY_IGNITION_HELIUM3_L = 1_000_000L;
    public static final long IGNITION_HELIUM3_L = 50_000_000L;
    public static final long SUSTAIN_EUT = 1_000_000L;
    public static final long SUSTAIN_HELIUM3_L_PER_TICK = 100L;
    public static final long MKV_STARTUP = 20_480_000_000L;

    private CriticalStellarPolicy() {
    }

    public static boolean nativeCapability(long nativeStartupEU, long nativeEUPerTick, long nativeVoltage) {
        // Startup must lie in 0..MKV_STARTUP, and the per-tick EU must be non-negative and no
        // greater than the native voltage.
        return nativeStartupEU >= 0L
                && nativeStartupEU <= MKV_STARTUP
                && nativeEUPerTick >= 0L
                && nativeEUPerTick <= nativeVoltage;
    }

    // The duration is fixed regardless of the recipe's own duration.
    public static int duration(int recipeDurationTicks) {
        // A non-positive recipe duration throws; any positive one maps to 400.
        if (recipeDurationTicks <= 0) throw new IllegalArgumentException("nativeTicks");
        return DURATION_TICKS;
    }

    public static long runEuPerTick(long nativeEUPerTick, int parallel) {
        // With 400 ticks the cost reduces to ceil(eu × parallel / 20): 1,000 EU/t at parallel 8
        // costs 400.
        return runEuPerTick(nativeEUPerTick, DURATION_TICKS, parallel);
    }

    public static long runEuPerTick(long nativeEUPerTick, int nativeTicks, int parallel) {
        if (parallel < 1 || parallel > MAX_PARALLEL) throw new IllegalArgumentException("parallel");
        if (nativeEUPerTick < 0L) throw new IllegalArgumentException("nativeEuPerTick");
        if (nativeTicks <= 0) throw new IllegalArgumentException("nativeTicks");
        // Native ticks are clamped to [8, 800]; the cost is ceil(eu * parallel * ticks / 8000).
        int clampedTicks = Math.min(800, Math.max(8, nativeTicks));
        // BigInteger keeps the product from overflowing; longValueExact throws ArithmeticException
        // if the result does not fit in a long.
        return BigInteger.valueOf(nativeEUPerTick)
                .multiply(BigInteger.valueOf(parallel))
                .multiply(BigInteger.valueOf(clampedTicks))
                .add(BigInteger.valueOf(7_999L))
                .divide(BigInteger.valueOf(8_000L))
                .longValueExact();
    }

    public static int powerLimitedParallel(long efficiencyPowerLimit, long nativeEUPerTick, int controllerParallel) {
        return powerLimitedParallel(efficiencyPowerLimit, nativeEUPerTick, DURATION_TICKS, controllerParallel);
    }

    public static int powerLimitedParallel(long efficiencyPowerLimit, long nativeEUPerTick,
            int nativeTicks, int controllerParallel) {
        int low = 0;
        // A zero or negative controllerParallel makes high 0, so the result is 0; the result never
        // exceeds MAX_PARALLEL.
        int high = Math.min(MAX_PARALLEL, Math.max(0, controllerParallel));
        while (low < high) {
            // Binary search for the largest parallel whose cost fits the power limit.
            int mid = low + ((high - low + 1) / 2);
            if (runEuPerTick(nativeEUPerTick, nativeTicks, mid) <= efficiencyPowerLimit) low = mid;
            else high = mid - 1;
        }
        // 0 means even a single parallel exceeds the limit.
        return low;
    }

    public static long processingPowerBudget(long paidPool, long nativeEUPerTick, boolean poolCoversCapability) {
        if (!poolCoversCapability || paidPool < 0L || nativeEUPerTick <= 0L) return 0L;
        // Per-tick spend is the recipe's EU/t or the pool, whichever is smaller.
        return Math.min(nativeEUPerTick, paidPool);
    }
}
