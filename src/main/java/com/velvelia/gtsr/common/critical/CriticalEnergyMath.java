/*
 * Integer energy arithmetic on BigInteger. Efficiency is a percentage clamped to 100..2000 and
 * applied with a floor division by 100. The logarithmic helpers give diminishing returns that
 * never exceed the stock. turbine converts six steam amounts into heat, half-heat EU and water,
 * and returns the water and half-EU remainders, which callers pass back in on the next call.
 */
package com.velvelia.gtsr.common.critical;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class CriticalEnergyMath {

    public static final int CYCLE_TICKS = 400;
    public static final int IRRADIATION_PARALLEL = 256;
    public static final int FUSION_PARALLEL = 8196;
    public static final int MIN_EFFICIENCY = 100, MAX_EFFICIENCY = 2000, EFFICIENCY_STEP = 10;
    public static final int TURBINE_WARMUP_TICKS = CYCLE_TICKS;
    public static final int TURBINE_FULL_WARMUP_BASE_AMPS_MAX = 16;
    public static final double WATER_A = 1_000_000D, WATER_B = 1_000_000D;
    public static final double SALT_A = 1_000_000D, SALT_B = 1_000_000D;
    /**
     * Equals 160; the water remainder always stays in 0..159, the range turbine accepts for old.
     */
    private static final BigInteger WATER_DENOMINATOR = BigInteger.valueOf(80L * 2L);

    public static final class TurbineBatch {

        public final BigInteger eu, water, rawHeat;
        /**
         * remainder is the water remainder in 0..159, while energyRemainder is the leftover
         * half-EU bit, 0 or 1.
         */
        public final int remainder, energyRemainder;

        private TurbineBatch(BigInteger eu, BigInteger water, int remainder, BigInteger rawHeat, int energyRemainder) {
            this.eu = eu;
            this.water = water;
            this.remainder = remainder;
            this.rawHeat = rawHeat;
            this.energyRemainder = energyRemainder;
        }
    }

    private CriticalEnergyMath() {
    }

    public static int efficiency(int value) {

        return Math.max(MIN_EFFICIENCY, Math.min(MAX_EFFICIENCY, value));
    }

    public static int trendEfficiency(int current, BigInteger previousProcessing,
        BigInteger currentProcessing) {
        return efficiency(current);
    }

    /**
     * Linear ramp over the clamped ticks; for example, 200 ticks gives 100 + 1900 * 200 / 400 =
     * 1050.
     */
    public static int runningEfficiency(int paidRunningTicks) {
        int ticks = Math.max(0, Math.min(CYCLE_TICKS, paidRunningTicks));
        return MIN_EFFICIENCY + (MAX_EFFICIENCY - MIN_EFFICIENCY) * ticks / CYCLE_TICKS;
    }

    /**
     * Scales halfEuTotal against (Integer.MAX_VALUE - 7) * 12800, floors the result and caps it at
     * 400; half of that load gives 200, and zero or negative input gives 0.
     */
    public static int targetWarmupTicks(BigInteger halfEuTotal) {
        if (halfEuTotal.signum() <= 0) return 0;

        BigInteger fullLoad = BigInteger.valueOf(Integer.MAX_VALUE - 7)
            .multiply(BigInteger.valueOf(12800L));
        return halfEuTotal.multiply(BigInteger.valueOf(TURBINE_WARMUP_TICKS))
            .divide(fullLoad)
            .min(BigInteger.valueOf(TURBINE_WARMUP_TICKS))
            .intValue();
    }

    /**
     * Floors the result; for example, raw 7 at efficiency 150 gives 10.
     */
    public static BigInteger generatedEU(BigInteger raw, int efficiency) {

        return raw.multiply(BigInteger.valueOf(efficiency(efficiency)))
            .divide(BigInteger.valueOf(100));
    }

    public static BigInteger steamHeatPerL(int mode) {
        // Index 0..5 only; any other mode throws ArrayIndexOutOfBoundsException.
        return BigInteger.valueOf(new int[] { 1, 3, 5, 1000, 3000, 5000 }[mode]);
    }

    public static long logarithmic(long stock, double factor, double a, double b) {
        // The negated comparisons also reject NaN parameters; for example, stock 1,000,000 with
        // factor 1 and a = b = 1e6 gives floor(1e6 * ln 2) = 693147.
        if (stock <= 0 || !(factor > 0D) || !(a > 0D) || !(b > 0D)) return 0L;

        double raw = Math.floor(factor * a * Math.log1p((double) stock / b));
        return raw >= stock ? stock : raw <= 0D ? 0L : (long) raw;
    }

    public static BigInteger logarithmic(BigInteger stock, double factor, double a, double b) {
        if (stock.signum() <= 0 || !(factor > 0D) || !(a > 0D) || !(b > 0D)) return BigInteger.ZERO;
        double raw = Math.floor(factor * a * Math.log1p(stock.doubleValue() / b));
        if (Double.isInfinite(raw)) return stock;
        if (!(raw > 0D)) return BigInteger.ZERO;
        // BigDecimal converts the floored double exactly, avoiding the overflow a long cast would
        // have for huge stock.
        return new BigDecimal(raw).toBigInteger()
            .min(stock);
    }

    public static TurbineBatch turbine(long[] steam, int old) {
        BigInteger[] converted = new BigInteger[6];
        // Reads indexes 0..5, so a shorter array throws.
        for (int i = 0; i < 6; i++) converted[i] = BigInteger.valueOf(steam[i]);
        return turbine(converted, old);
    }

    public static TurbineBatch turbine(BigInteger[] steam, int old) {
        return turbine(steam, old, 0);
    }

    /**
     * heat sums steam[i] * steamHeatPerL(i), and water adds 1 per litre for the first three slots
     * and 1000 for the last three on top of old; for example, one litre in slot 3 gives heat 1000,
     * EU 500, water 6 with remainder 40.
     */
    public static TurbineBatch turbine(BigInteger[] steam, int old, int oldHalfEu) {
        if (steam.length != 6 || old < 0 || old >= 80 * 2) throw new IllegalArgumentException(
            "Invalid steam snapshot or condensation remainder");
        if (oldHalfEu < 0 || oldHalfEu > 1) throw new IllegalArgumentException("Invalid half-EU remainder");

        BigInteger heat = BigInteger.ZERO;
        BigInteger projection = BigInteger.valueOf(old);
        for (int i = 0; i < 6; i++) {
            if (steam[i].signum() < 0) throw new IllegalArgumentException("Negative steam");
            heat = heat.add(steam[i].multiply(steamHeatPerL(i)));
            projection = projection.add(
                steam[i].multiply(BigInteger.valueOf(i < 3 ? 1L : 1000L)));
        }
        BigInteger[] divided = projection.divideAndRemainder(WATER_DENOMINATOR);
        BigInteger[] half = heat.add(BigInteger.valueOf(oldHalfEu))
            .divideAndRemainder(BigInteger.valueOf(2L));
        return new TurbineBatch(half[0], divided[0], divided[1].intValue(), heat, half[1].intValue());
    }
}
