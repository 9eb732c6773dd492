/*
 * Integer arithmetic for a two-tier steam turbine: tier 1 bronze, tier 2 steel, and any other tier
 * produces nothing. Efficiency is a percentage the caller keeps between calls; warmUp and coolDown
 * move it, and efficiencyLimit caps it. Energy is counted in units of 1/200 EU, so the fraction
 * that settle cannot pay out comes back as credit for the next call. settle combines rated steam,
 * available steam, coolant room and output room into one Settlement.
 */
package com.velvelia.gtsr.common.machine.turbine;

public final class HeavySteamTurbineCycle {

    public static final int BRONZE_OUTPUT_EUT = 256;
    public static final int STEEL_OUTPUT_EUT = 1024;
    public static final int ENERGY_UNITS_PER_EU = 200;
    public static final int STEAM_PER_WATER = 160;
    public static final int TICKS_PER_SECOND = 20;

    private HeavySteamTurbineCycle() {}

    public static int output(int tier) {
        return tier == 1 ? BRONZE_OUTPUT_EUT : tier == 2 ? STEEL_OUTPUT_EUT : 0;
    }

    /**
     * Only tier 2 accepts superheated steam, and it is worth double, so it needs half the flow:
     * tier 1 plain draws 512, tier 2 plain 2048 and tier 2 superheated 1024.
     */
    public static int ratedSteam(int tier, boolean superheated) {
        if (superheated && tier != 2) return 0;
        return output(tier) * (superheated ? 1 : 2);
    }

    public static int efficiencyLimit(int tier, boolean superheated) {
        return tier == 1 ? (superheated ? 0 : 125) : tier == 2 ? (superheated ? 200 : 150) : 0;
    }

    /**
     * Below 100 the value climbs by 2 per call and stops at 100, so 99 gives 100. From 100 up it
     * gains 1 only on a full-flow call that is still under the limit.
     */
    public static int warmUp(int efficiency, int limit, boolean fullFlowSecond) {
        if (efficiency < 100) return Math.min(100, efficiency + 2);
        return fullFlowSecond && efficiency < limit ? efficiency + 1 : efficiency;
    }

    public static int coolDown(int efficiency) {
        return Math.max(0, efficiency - 10);
    }

    public static Settlement settle(
            int tier, boolean superheated, int efficiency, int credit, int availableSteam, long outputRoom,
            int coolantSteamRoom) {
        int rated = ratedSteam(tier, superheated);
        int prepaidEU = credit / ENERGY_UNITS_PER_EU;
        if (rated == 0 || outputRoom <= 0L) {
            return new Settlement(0, 0, prepaidEU * ENERGY_UNITS_PER_EU, 0, false);
        }

        int flow = Math.min(rated, Math.min(availableSteam, coolantSteamRoom));
        int limitedEfficiency = Math.min(efficiency, efficiencyLimit(tier, superheated));
        int unitEnergy = limitedEfficiency * (superheated ? 2 : 1);
        long fullFlowOutput = prepaidEU + (long) rated * unitEnergy / ENERGY_UNITS_PER_EU;
        // Full flow needs the whole rated steam and room for every EU it would make; otherwise any
        // efficiency above 100 is cut back to 100.
        boolean fullFlow = flow == rated && outputRoom >= fullFlowOutput;
        int effectiveEfficiency = fullFlow ? limitedEfficiency : Math.min(100, limitedEfficiency);
        unitEnergy = effectiveEfficiency * (superheated ? 2 : 1);

        if (unitEnergy > 0 && !fullFlow) {
            // Throttles flow to the steam needed to fill the remaining room, rounded up: room 10,
            // prepaid 2 and unit energy 100 give a demand of 1600 and a flow of at most 16.
            long demand = Math.max(0L, outputRoom - prepaidEU) * ENERGY_UNITS_PER_EU;
            flow = (int) Math.min(flow, (demand + unitEnergy - 1L) / unitEnergy);
        }

        int energy = prepaidEU + flow * unitEnergy / ENERGY_UNITS_PER_EU;
        int output = (int) Math.min(outputRoom, energy);
        // Energy that does not fit in outputRoom is returned as credit in energy units, so it is
        // paid out on a later call.
        return new Settlement(
                flow,
                output,
                (energy - output) * ENERGY_UNITS_PER_EU,
                effectiveEfficiency,
                fullFlow && flow == rated);
    }

    /**
     * Limited by both one transfer of voltage times amperes and the free space left in the buffer,
     * and never below zero.
     */
    public static long usableDynamoCapacity(long voltage, long amperes, long capacity, long stored) {
        return Math.min(voltage * amperes, Math.max(0L, capacity - stored));
    }

    public static final class Settlement {
        private final int steam;
        private final int output;
        private final int credit;
        private final int efficiency;
        private final boolean fullFlow;

        private Settlement(int steam, int output, int credit, int efficiency, boolean fullFlow) {
            this.steam = steam;
            this.output = output;
            this.credit = credit;
            this.efficiency = efficiency;
            this.fullFlow = fullFlow;
        }

        public int steam() {
            return steam;
        }

        public int output() {
            return output;
        }

        public int credit() {
            return credit;
        }

        public int efficiency() {
            return efficiency;
        }

        public boolean fullFlow() {
            return fullFlow;
        }
    }
}
