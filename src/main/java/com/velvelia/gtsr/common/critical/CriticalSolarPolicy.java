/*
 * Turns a stock amount, an environment factor and a chosen coolant and exciter into per-batch
 * fluid yields, heat amounts, EU budgets and coolant costs, all as static BigInteger arithmetic.
 * Most yields follow a saturation curve of the form base × stock / (stock + halfSaturation),
 * scaled by the environment factor and the two Entry multipliers and floored to a fixed step.
 * Products with double factors go through BigDecimal, so the large long bases keep full precision
 * until the final truncation to an integer. The class holds no mutable state, and COOLANTS and
 * EXCITERS hold the only Entry instances.
 */
package com.velvelia.gtsr.common.critical;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CriticalSolarPolicy {
    public static final int VERSION = 13;

    /**
     * Stock at which stockYield returns half of its base yield; see the worked trace at
     * stockYield.
     */
    private static final BigInteger STOCK_HALF_SATURATION = BigInteger.valueOf(100_000_000_000L);
    private static final long BASE_DENSE_SUPERCRITICAL_LITRES = 24_000_000_000L;
    private static final long BASE_HOT_SALT_LITRES = 80_000_000_000L;
    public static final long BASE_WATER_HEAT_EUT = 7_000_000_000L * 10L;
    public static final long MAX_WATER_HEAT_EUT = 44_000_000_000L * 10L;
    /**
     * Equals BASE_WATER_HEAT_EUT scaled by 0.6 × 1.5 × 1.5, which is what ratedWaterHeatEUPerTick
     * returns for PRIVATE_DIMENSION_FACTOR with the cryotheum coolant and helium exciter:
     * 70,000,000,000 × 1.35 = 94,500,000,000.
     */
    public static final long REFERENCE_WATER_HEAT_EUT = 9_450_000_000L * 10L;
    public static final int WATER_HEAT_QUANTUM_EU = 7_500;
    public static final int BASE_AMPS_MAX = 640;
    public static final int MAX_WATER_AMPS_MAX = 4_096;
    public static final int MAX_SALT_AMPS_MAX = 8_192;
    public static final long MAX_VOLTAGE = Integer.MAX_VALUE - 7L;
    public static final double PRIVATE_DIMENSION_FACTOR = 0.6D;
    public static final int SALT_POWER_MULTIPLIER = 2;
    public static final int HOT_SALT_SUPERHEATED_LITRES = 1_000;
    public static final int FULL_TURBINE_MULTIPLIER = 20;
    /**
     * Step to which waterHalfHeat, saturatedWaterHalfHeat and batchWaterHalfHeat floor their heat
     * values.
     */
    private static final BigInteger HALF_HEAT_QUANTUM = BigInteger.valueOf(15_000L);

    public static final int REFERENCE_AMPS_MAX = 864;

    private CriticalSolarPolicy() {
    }

    public static BigInteger stockHalfSaturationLitres() {
        return STOCK_HALF_SATURATION;
    }

    public static BigInteger baseDenseSupercriticalLitres() {
        return BigInteger.valueOf(BASE_DENSE_SUPERCRITICAL_LITRES);
    }

    public static BigInteger baseHotSaltLitres() {
        return BigInteger.valueOf(BASE_HOT_SALT_LITRES);
    }

    public static BigInteger batchDenseSupercriticalLitres(BigInteger stock, double environmentFactor,
            Entry coolant, Entry exciter) {
        return stockYield(stock, environmentFactor, coolant, exciter, BASE_DENSE_SUPERCRITICAL_LITRES, 3);
    }

    public static BigInteger batchWaterHalfHeat(BigInteger stock, double environmentFactor, Entry coolant, Entry exciter, int fluidMode) {
        // The dense yield at half the base litres, in steps of 3, is turned into heat at 5,000 per
        // litre, capped at 160 per stock unit and floored to a multiple of 15,000.
        BigInteger previousDense = stockYield(stock, environmentFactor, coolant, exciter,
                BASE_DENSE_SUPERCRITICAL_LITRES / 2L, 3);
        BigInteger previousHeat = previousDense.multiply(BigInteger.valueOf(5_000L))
                .min(stock.multiply(BigInteger.valueOf(160L)))
                .divide(HALF_HEAT_QUANTUM)
                .multiply(HALF_HEAT_QUANTUM);
        // Doubled by SALT_POWER_MULTIPLIER, then capped below by what the stock can pay for as
        // steam.
        BigInteger heat = previousHeat.multiply(BigInteger.valueOf(SALT_POWER_MULTIPLIER));
        // floorMod keeps the mode in 0..5 even for negative input, so -1 becomes 5; modes 3..5
        // divide the steam litres by 1,000.
        int mode = Math.floorMod(fluidMode, 6);
        BigInteger previousSteam = stock.divide(BigInteger.valueOf(2L)).multiply(BigInteger.valueOf(160L))
                .divide(BigInteger.valueOf(mode < 3 ? 1L : 1000L));
        // Steam litres times steamHeatPerL(mode), doubled to match the heat above; the smaller of
        // the two is returned.
        BigInteger payableHeat = previousSteam.multiply(CriticalEnergyMath.steamHeatPerL(mode)).multiply(BigInteger.valueOf(SALT_POWER_MULTIPLIER));
        return heat.min(payableHeat);
    }

    public static BigInteger batchWaterLitres(BigInteger halfHeat, int fluidMode) {
        // Halves the heat, converts it to steam litres (floored) and then to water litres (rounded
        // up), then doubles, so the result is always even and rounding can push it above the exact
        // ratio.
        return waterLitres(steamLitres(halfHeat.divide(BigInteger.valueOf(SALT_POWER_MULTIPLIER)), fluidMode), fluidMode)
                .multiply(BigInteger.valueOf(SALT_POWER_MULTIPLIER));
    }

    public static BigInteger batchHotSaltLitres(BigInteger stock, double environmentFactor,
            Entry coolant, Entry exciter) {
        return stockYield(stock, environmentFactor, coolant, exciter, BASE_HOT_SALT_LITRES, 1);
    }

    public static BigInteger plasmaHalfSaturation(BigInteger hotSaltLitres, BigInteger denseSteamLitres) {
        // Rounded-up 40,000,000,000 × hotSaltLitres / denseSteamLitres; a zero denseSteamLitres
        // throws ArithmeticException.
        return ceilDivide(BigInteger.valueOf(40_000_000_000L).multiply(hotSaltLitres), denseSteamLitres);
    }

    public static BigInteger batchPlasmaLitres(BigInteger stock, double environmentFactor,
            Entry coolant, Entry exciter, BigInteger hotSaltLitres, BigInteger denseSteamLitres) {
        // Non-positive stock and a NaN, infinite or non-positive factor return zero before any
        // division.
        if (stock.signum() <= 0 || !Double.isFinite(environmentFactor) || environmentFactor <= 0.0D) {
            return BigInteger.ZERO;
        }
        // Computes 2.5 × base dense litres × hotSalt × stock × factors / (denseSteam × (stock +
        // plasmaHalfSaturation)); the division runs at scale 0 rounding down, so toBigIntegerExact
        // cannot throw.
        return new BigDecimal(baseDenseSupercriticalLitres()
                .multiply(BigInteger.valueOf(5L))
                .divide(BigInteger.valueOf(2L)))
                .multiply(new BigDecimal(hotSaltLitres))
                .multiply(new BigDecimal(stock))
                .multiply(BigDecimal.valueOf(environmentFactor))
                .multiply(BigDecimal.valueOf(coolant.multiplier))
                .multiply(BigDecimal.valueOf(exciter.multiplier))
                .divide(new BigDecimal(denseSteamLitres.multiply(stock.add(plasmaHalfSaturation(hotSaltLitres, denseSteamLitres)))),
                        0, RoundingMode.DOWN)
                .toBigIntegerExact();
    }

    public static BigInteger ratedBatchEquivalentEU(double environmentFactor, Entry coolant, Entry exciter,
            boolean salt) {
        if (!Double.isFinite(environmentFactor) || environmentFactor <= 0.0D) {
            return BigInteger.ZERO;
        }
        // Salt doubles the constant; toBigInteger drops any fraction left by the double factors.
        return BigDecimal.valueOf(salt ? 2_400_000_000_000_000L : 1_200_000_000_000_000L)
                .multiply(BigDecimal.valueOf(environmentFactor))
                .multiply(BigDecimal.valueOf(coolant.multiplier))
                .multiply(BigDecimal.valueOf(exciter.multiplier))
                .toBigInteger();
    }

    /**
     * Computes floor(base × stock × factors / ((stock + STOCK_HALF_SATURATION) × quantum)) ×
     * quantum, so results are multiples of outputQuantum. With stock 100,000,000,000, all factors
     * 1, base 24,000,000,000 and quantum 3: 24,000,000,000 × 100,000,000,000 / (200,000,000,000 ×
     * 3) = 4,000,000,000, times 3 gives 12,000,000,000, half the base.
     */
    private static BigInteger stockYield(BigInteger stock, double environmentFactor,
            Entry coolant, Entry exciter, long baseLitres, int outputQuantum) {
        if (stock.signum() <= 0 || !Double.isFinite(environmentFactor) || environmentFactor <= 0.0D) {
            return BigInteger.ZERO;
        }
        // BigDecimal.valueOf(double) uses the double's shortest decimal string, so a factor such
        // as 0.6 enters as exactly 0.6.
        return BigDecimal.valueOf(baseLitres)
                .multiply(new BigDecimal(stock))
                .multiply(BigDecimal.valueOf(environmentFactor))
                .multiply(BigDecimal.valueOf(coolant.multiplier))
                .multiply(BigDecimal.valueOf(exciter.multiplier))
                .divide(new BigDecimal(stock.add(STOCK_HALF_SATURATION)
                        .multiply(BigInteger.valueOf(outputQuantum))), 0, RoundingMode.DOWN)
                .toBigIntegerExact()
                .multiply(BigInteger.valueOf(outputQuantum));
    }

    /**
     * Immutable coolant or exciter option: multiplier scales the yields and ratings that take an
     * Entry, and litresPerSecond sets costLitres.
     */
    public static final class Entry {
        public final String id;
        public final String label;
        public final double multiplier;
        public final long referenceEUPerTick;
        public final double nativeLitresPerSecond;
        public final double litresPerSecond;

        /**
         * Private, so the COOLANTS and EXCITERS lists below hold the only instances; both lists
         * are unmodifiable.
         */
        private Entry(String id, String label, double multiplier, long referenceEUPerTick,
                double nativeLitresPerSecond, double litresPerSecond) {
            this.id = id;
            this.label = label;
            this.multiplier = multiplier;
            this.referenceEUPerTick = referenceEUPerTick;
            this.nativeLitresPerSecond = nativeLitresPerSecond;
            this.litresPerSecond = litresPerSecond;
        }
    }

    public static final List<Entry> COOLANTS = Collections.unmodifiableList(Arrays.asList(
            new Entry("supercoolant", "超级冷却液", 1.0D, 1_994_683_392L * 100L, 1_000D, 40_000D),
            new Entry("cryotheum", "极寒之凛冰", 1.5D, 3_656_919_552L * 100L, 1_000D, 20_000D),
            new Entry("tachyon", "富集快子流体", 2.5D, 6_648_944_640L * 100L, 20D, 200D)));

    public static final List<Entry> EXCITERS = Collections.unmodifiableList(Arrays.asList(
            new Entry("helium_gas", "氦气", 1.0D, 6_648_944_640L * 100L, 2_400D, 30_000D),
            new Entry("helium", "氦等离子体", 1.5D, 1_662_236_160L * 100L, 20D, 800D),
            new Entry("iron", "铁等离子体", 2.0D, 1_662_236_160L * 100L, 20D, 800D),
            new Entry("americium", "镅等离子体", 3.0D, 1_662_236_160L * 100L, 20D, 800D),
            new Entry("atomic", "熔融原子分离催化剂", 4.0D, 1_662_236_160L * 100L, 20D, 800D),
            new Entry("spatial", "扩大化空间流体", 8.0D, 6_648_944_640L * 100L, 20D, 200D)));

    public static BigInteger ratedWaterHeatEUPerTick(double environmentFactor, Entry coolant, Entry exciter) {
        if (!Double.isFinite(environmentFactor) || environmentFactor <= 0.0D) {
            return BigInteger.ZERO;
        }
        return BigDecimal.valueOf(BASE_WATER_HEAT_EUT)
                .multiply(BigDecimal.valueOf(environmentFactor))
                .multiply(BigDecimal.valueOf(coolant.multiplier))
                .multiply(BigDecimal.valueOf(exciter.multiplier))
                .toBigInteger();
    }

    public static BigInteger ratedWaterEUPerTick(double environmentFactor, Entry coolant, Entry exciter) {
        return ratedWaterHeatEUPerTick(environmentFactor, coolant, exciter).multiply(BigInteger.valueOf(20L));
    }

    public static BigInteger batchBudgetEU(double environmentFactor, Entry coolant, Entry exciter, boolean salt) {
        // Multiplies the per-tick rating by 400, doubled for salt: a heat rating of 1,000 gives
        // 20,000 per tick and a water budget of 8,000,000.
        return ratedWaterEUPerTick(environmentFactor, coolant, exciter)
                .multiply(BigInteger.valueOf(400L * (salt ? SALT_POWER_MULTIPLIER : 1L)));
    }

    public static BigInteger irradiationBudgetEU(BigInteger waterBudget) {
        BigInteger parallel = BigInteger.valueOf(CriticalEnergyMath.IRRADIATION_PARALLEL);
        // Rounded-up division by IRRADIATION_PARALLEL, so a remainder adds one EU instead of being
        // lost.
        return waterBudget.add(parallel.subtract(BigInteger.ONE)).divide(parallel);
    }

    public static BigInteger rawWaterHalfHeat(BigInteger equivalentEU) {
        return equivalentEU.divide(BigInteger.TEN);
    }

    public static BigInteger waterHalfHeat(BigInteger equivalentEU) {
        // Floors a tenth of the EU to a multiple of 15,000: 1,000,000 EU gives 100,000, then
        // 90,000.
        return rawWaterHalfHeat(equivalentEU)
                .divide(HALF_HEAT_QUANTUM)
                .multiply(HALF_HEAT_QUANTUM);
    }

    /**
     * Stock at which the saturation curve in saturatedWaterHalfHeat reaches half of the maximum heat.
     */
    public static BigInteger waterHalfSaturationStock(BigInteger maximumHalfHeat) {
        // Rounded up, so any positive heat gives a half-saturation stock of at least 1; 1,500,000
        // gives 9,375.
        return ceilDivide(maximumHalfHeat, BigInteger.valueOf(160L));
    }

    public static BigInteger saturatedWaterHalfHeat(BigInteger stock, BigInteger maximumHalfHeat) {
        if (stock.signum() <= 0 || maximumHalfHeat.signum() <= 0) {
            return BigInteger.ZERO;
        }
        BigInteger halfSaturation = waterHalfSaturationStock(maximumHalfHeat);
        // With maximum 1,500,000 and stock 9,375: 1,500,000 × 9,375 / (18,750 × 15,000) = 50,
        // times 15,000 gives 750,000, half the maximum; since the half-saturation stock is at
        // least 1, the result never reaches the maximum.
        return maximumHalfHeat.multiply(stock)
                .divide(stock.add(halfSaturation).multiply(HALF_HEAT_QUANTUM))
                .multiply(HALF_HEAT_QUANTUM);
    }

    public static BigInteger saturatedSaltLitres(BigInteger stock, BigInteger maximumLitres) {
        if (stock.signum() <= 0 || maximumLitres.signum() <= 0) {
            return BigInteger.ZERO;
        }
        // The maximum also serves as the half-saturation stock, so a stock equal to maximumLitres
        // yields half of it, floored.
        return maximumLitres.multiply(stock).divide(stock.add(maximumLitres));
    }

    private static BigInteger ceilDivide(BigInteger numerator, BigInteger denominator) {
        // Rounds up correctly for a non-negative numerator and a positive denominator.
        return numerator.add(denominator.subtract(BigInteger.ONE)).divide(denominator);
    }

    public static BigInteger steamLitres(BigInteger halfHeat, int fluidMode) {
        // Floors, so heat below one litre's worth gives zero litres.
        return halfHeat.divide(CriticalEnergyMath.steamHeatPerL(Math.floorMod(fluidMode, 6)));
    }

    public static BigInteger waterLitres(BigInteger steamLitres, int fluidMode) {
        BigInteger numerator = steamLitres.multiply(BigInteger.valueOf(Math.floorMod(fluidMode, 6) < 3 ? 1L : 1000L));
        // Rounds up: 320 steam litres need 2 water litres in modes 0..2 and 2,000 in modes 3..5.
        return numerator.add(BigInteger.valueOf(159L)).divide(BigInteger.valueOf(160L));
    }

    public static BigInteger saltLitres(BigInteger equivalentEU) {
        // Floored, so under 30,000 EU yields no salt.
        return equivalentEU.divide(BigInteger.valueOf(30_000L));
    }

    public static BigInteger paidLitres(Entry coolant, BigInteger consumedEU, BigInteger ratedEU) {
        // Zero or negative amounts pay nothing, which also keeps the division below from using a
        // zero rating.
        if (ratedEU.signum() <= 0 || consumedEU.signum() <= 0) {
            return BigInteger.ZERO;
        }
        // Charges the full cost in proportion to consumed over rated EU, rounded up: a cost of
        // 400,000 with half the rated EU consumed gives 200,000 litres.
        return ceilDivide(costLitres(coolant, ratedEU).multiply(consumedEU), ratedEU);
    }

    public static BigInteger costLitres(Entry coolant, BigInteger actualEU) {
        // litresPerSecond truncated to a long, times 20: cryotheum's 20,000 gives 400,000.
        return BigInteger.valueOf((long) coolant.litresPerSecond)
                .multiply(BigInteger.valueOf(20L));
    }
}
