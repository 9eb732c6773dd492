/*
 * Called with each amount of burnt steam. The holder's two pending counters carry remainders from
 * one call to the next, so the holder owns all the state and this class keeps none.
 */
package com.velvelia.gtsr.api.compat;

/**
 * What burnt steam leaves behind: superheated steam cools litre for litre to steam, which goes
 * into the holder's pressure cooling hatches; steam condenses to distilled water, one litre for
 * every {@link #STEAM_PER_WATER} litres, which goes into its cooling hatches. What the hatches
 * cannot take yet waits in the holder's counters (in litres of burnt steam) for the next push; a
 * holder without hatches of the kind vents it.
 */
public final class SteamCoolingSupport {

    private static final int STEAM_PER_WATER = 160;

    private SteamCoolingSupport() {}

    public static void pushCoolingProducts(ICoolingHatchHolder holder, int amount, boolean superheated) {
        if (superheated) {
            // With no valid pressure hatch the amount is not added to the counter, so it is
            // vented.
            if (!hasValid(holder.gtsr$getPressureHatches())) return;
            // A negative amount counts as zero. The counter is a long and may grow past int range,
            // so each push is capped at Integer.MAX_VALUE.
            long pending = holder.gtsr$getPendingSuperheatedSteam() + Math.max(0, amount);
            for (IPressureSteamCoolingHatch hatch : holder.gtsr$getPressureHatches()) {
                if (pending <= 0L) break;
                // Each valid hatch takes what it can and the rest goes on to the next hatch;
                // invalid hatches are skipped.
                if (hatch.isValid()) pending -= hatch.pushCoolingSteam((int) Math.min(Integer.MAX_VALUE, pending));
            }
            holder.gtsr$setPendingSuperheatedSteam(pending);
        } else {
            if (!hasValid(holder.gtsr$getCoolingHatches())) return;
            long steam = holder.gtsr$getAccumulatedSteam() + Math.max(0, amount);
            for (ICoolingHatch hatch : holder.gtsr$getCoolingHatches()) {
                // Recomputed for each hatch because steam shrinks as hatches accept water.
                // Example: 300 L of steam gives 1 L of water (300 / 160).
                long water = steam / STEAM_PER_WATER;
                if (water <= 0L) break;
                if (hatch.isValid()) {
                    // Steam is taken off only in whole conversions of 160 L per litre accepted. In
                    // the example, 140 L stay in the counter for the next call.
                    steam -= (long) hatch.pushCoolingWater((int) Math.min(Integer.MAX_VALUE, water)) * STEAM_PER_WATER;
                }
            }
            holder.gtsr$setAccumulatedSteam(steam);
        }
    }

    private static boolean hasValid(Iterable<? extends ICoolingHatch> hatches) {
        for (ICoolingHatch hatch : hatches) if (hatch.isValid()) return true;
        return false;
    }
}
