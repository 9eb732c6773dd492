/*
 * Holds the fixed numbers of the cluster. The tier arrays are indexed 0..3, in the same order as
 * the ClusterTier ordinals. BoosterType gives each amplifier kind its gain and per-round fluid
 * cost by tier, along with its translation keys and its fluid. Lookups that fall outside the
 * tables clamp or return 0 rather than throw.
 */
package com.velvelia.gtsr.common.machine.cluster;

import gregtech.api.enums.Materials;
import gregtech.api.util.GTModHandler;

import java.util.Locale;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * Tier and booster tables of the steam mineral logistics cluster.
 */
public final class ClusterParams {

    /** Link time factor by cluster tier: bronze, steel, titanium, tungstensteel. */
    public static final double[] TIER_TIME_FACTOR = { 1.0, 0.75, 0.5, 0.3 };
    /** Parallel lanes of a logistics batch by cluster tier, before parallel boosters. */
    public static final int[] TIER_PARALLEL = { 16, 32, 64, 128 };
    /** Crushing byproduct multiplier by cluster tier. */
    public static final double[] TIER_CRUSH_BYPRODUCT = { 0.1, 0.5, 1.0, 1.0 };
    /** The steam saver total is capped here, in percent. */
    public static final int STEAM_SAVER_CAP = 48;

    private ClusterParams() {}

    public enum ClusterTier {
        BRONZE, STEEL, TITANIUM, TUNGSTENSTEEL;

        /** The tier at this index, clamped to the known tiers. */
        public static ClusterTier get(int index) {
            // Out-of-range indexes clamp to the ends: -1 gives BRONZE and 7 gives TUNGSTENSTEEL.
            return values()[Math.max(0, Math.min(values().length - 1, index))];
        }

        public String getLangKey() {
            return "gtsr.cluster.tier." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Amplifier kinds, in the order of the terminal's summary cards. Each pays its fluid per round
     * of a batch, in tenths of a litre by tier, and adds its value by tier: percent, or lanes for
     * PARALLEL.
     */
    public enum BoosterType {
        /**
         * The first array holds the gain and the second the cost in tenths of a litre. For
         * example, SPEED at tier 2 adds 35 and costs 12 tenths, which is 1.2 L per round.
         */
        SPEED(new int[] { 10, 20, 35, 50 }, new int[] { 5, 8, 12, 16 }),
        PARALLEL(new int[] { 4, 8, 16, 32 }, new int[] { 10, 15, 20, 30 }),
        PRIMARY(new int[] { 5, 10, 15, 25 }, new int[] { 2, 4, 6, 8 }),
        SECONDARY(new int[] { 10, 20, 30, 50 }, new int[] { 2, 4, 6, 8 }),
        STEAM_SAVER(new int[] { 8, 12, 16, 24 }, new int[] { 10, 10, 15, 20 });

        private final int[] values;
        private final int[] costTenths;

        BoosterType(int[] values, int[] costTenths) {
            this.values = values;
            this.costTenths = costTenths;
        }

        public String getLangKey() {
            return "gtsr.cluster.booster." + name().toLowerCase(Locale.ROOT);
        }

        public String getFluidLangKey() {
            return getLangKey() + ".fluid";
        }

        /** The gain at this tier; 0 outside the known tiers. */
        public int getBoosterValue(int tier) {
            // Indexes are tier ordinals 0..3; any other tier gives no gain rather than an
            // exception.
            return tier < 0 || tier >= values.length ? 0 : values[tier];
        }

        /** Fluid paid per round, in tenths of a litre; 0 outside the known tiers. */
        public int getCostTenthsPerRound(int tier) {
            return tier < 0 || tier >= costTenths.length ? 0 : costTenths[tier];
        }

        /** The fluid this kind burns, or null when it is not registered. */
        public Fluid getFluid() {
            // The fluid is looked up on every call, and the switch covers every kind.
            FluidStack stack = switch (this) {
                case SPEED -> GTModHandler.getSuperHeatedSteam(1L);
                case PARALLEL -> Materials.Lubricant.getFluid(1L);
                case PRIMARY -> Materials.Mercury.getFluid(1L);
                case SECONDARY -> Materials.SodiumPersulfate.getFluid(1L);
                case STEAM_SAVER -> GTModHandler.getDistilledWater(1L);
            };
            // When the fluid is not registered, the helper returns a null stack, and the booster
            // then reports a null fluid.
            return stack == null ? null : stack.getFluid();
        }
    }
}
