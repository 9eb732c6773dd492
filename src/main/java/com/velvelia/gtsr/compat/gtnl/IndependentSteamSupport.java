/*
 * Lets five GTSR steam machines draw steam from three kinds of source in a fixed order: ordinary
 * hatches, pressure hatches, then pipeless sources registered on the machine. available adds up
 * what could be drawn without changing anything. drain takes steam in the same order until the
 * requirement is met or the sources run dry. steamKinds lists the distinct steam fluids currently
 * held. withAdditional casts the machine to IAdditionalSteamSourceHolder, while the pipeless
 * helpers just return nothing for other objects.
 */
package com.velvelia.gtsr.compat.gtnl;

import appeng.me.GridAccessException;

import com.velvelia.gtsr.api.compat.GTSRHatchFluidAccess;
import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTEAmmoniaPlant;
import com.velvelia.gtsr.common.machine.MTEGearSteamCompressor;
import com.velvelia.gtsr.common.machine.MTEKineticProcessingArray;
import com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;

import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;
import gregtech.common.tileentities.machines.MTEHatchInputME;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public final class IndependentSteamSupport {

    private IndependentSteamSupport() {}

    public static boolean accepts(Object machine) {
        return machine instanceof MTEGearSteamCompressor
            || machine instanceof MTEKineticProcessingArray
            || machine instanceof MTESiemensMartinFurnace
            || machine instanceof MTEAmmoniaPlant
            || machine instanceof MTESteamMineralLogisticsCluster;
    }

    /**
     * Copies the ordinary hatches and appends the machine's extra sources; the cast throws for a
     * machine that does not hold extra sources.
     */
    public static List<MTEHatch> withAdditional(
        Object machine, List<? extends MTEHatch> ordinary) {
        List<MTEHatch> sources = new ArrayList<MTEHatch>(ordinary);
        sources.addAll(((IAdditionalSteamSourceHolder) machine)
            .gtsr$getAdditionalSteamSources());
        return sources;
    }

    public static long available(Object machine,
        List<? extends MTEHatch> ordinary, List<? extends MTEHatch> pressure,
        FluidStack fluid, long required) {
        // A null fluid or a requirement of zero or less reports nothing available.
        if (fluid == null || required <= 0L) return 0L;
        FluidStack request = fluid.copy();
        // The request is capped at int range because fluid stacks hold an int amount; a
        // requirement of 3,000,000,000 probes with 2,147,483,647.
        request.amount = (int) Math.min(required, Integer.MAX_VALUE);

        // ME input hatches sharing one network are counted once, keyed by their fluid inventory.
        IdentityHashMap<Object, Integer> amounts =
            new IdentityHashMap<Object, Integer>();
        for (MTEHatch hatch : GTUtility.validMTEList(ordinary)) {
            Object source = hatch;
            if (hatch instanceof MTEHatchInputME) {
                MTEHatchInputME me = (MTEHatchInputME) hatch;
                // Subclasses of the ME input hatch are skipped entirely rather than counted as
                // separate sources.
                if (me.getClass() != MTEHatchInputME.class) {
                    continue;
                }
                try {
                    source = me.getProxy().getStorage().getFluidInventory();
                } catch (GridAccessException unavailable) {
                    continue;
                }
            }
            FluidStack simulated = GTSRHatchFluidAccess.probeFluidAmount(hatch, request);
            if (simulated != null) {
                // Hatches with the same source keep only their largest probed amount. Two ME
                // hatches on one network reporting 500 and 800 count as 800, while two ordinary
                // hatches holding 500 each count as 1000. Keys compare by identity, so distinct
                // objects stay separate.
                amounts.merge(source, simulated.amount, Math::max);
            }
        }
        long amount = 0L;
        for (int stored : amounts.values()) amount += stored;

        // Pressure hatches are probed by amount alone, and the result counts only if its fluid
        // matches the requested one.
        for (MTEHatch hatch : GTUtility.validMTEList(pressure)) {
            FluidStack simulated = hatch.drain(request.amount, false);
            if (simulated != null && simulated.isFluidEqual(fluid)) {
                amount += simulated.amount;
            }
        }
        // Pipeless sources are added last, probed with the capped request.
        return amount + PipelessSteamSupport.available(machine, request);
    }

    public static long drain(Object machine, List<? extends MTEHatch> ordinary,
        List<? extends MTEHatch> pressure, FluidStack fluid, long required) {
        long remaining = required;

        // Ordinary hatches are drained in int-sized chunks. A short chunk means they are empty, so
        // the loop stops: with 5000 required and 3000 paid, 2000 remains and the loop ends.
        while (remaining > 0L) {
            FluidStack request = fluid.copy();
            request.amount = (int) Math.min(remaining, Integer.MAX_VALUE);
            int paid = GTSRHatchFluidAccess.depleteFluidAcross(ordinary, request);
            remaining -= paid;
            if (paid < request.amount) break;
        }

        for (MTEHatch hatch : GTUtility.validMTEList(pressure)) {
            if (remaining <= 0L) break;
            // Each pressure hatch is simulated first, so a hatch holding a different fluid is
            // never drained.
            FluidStack simulated = hatch.drain(
                (int) Math.min(remaining, Integer.MAX_VALUE), false);
            if (simulated != null && simulated.isFluidEqual(fluid)) {
                FluidStack paid = hatch.drain(simulated.amount, true);
                if (paid != null && paid.isFluidEqual(fluid)) {
                    remaining -= paid.amount;
                }
            }
        }
        // Pipeless sources cover only what the ordinary and pressure hatches left unpaid.
        if (remaining > 0L) {
            remaining -= PipelessSteamSupport.drain(machine, fluid, remaining, false);
        }
        // Returns the amount actually drained, which can fall short of required.
        return required - remaining;
    }

    public static List<FluidStack> steamKinds(Object machine,
        List<FluidStack> stored, List<? extends MTEHatch> pressure) {
        List<FluidStack> all = new ArrayList<FluidStack>(stored);
        all.addAll(PipelessSteamSupport.getStored(machine));
        for (MTEHatch hatch : GTUtility.validMTEList(pressure)) {
            FluidStack fluid = hatch.drain(Integer.MAX_VALUE, false);
            if (fluid != null) all.add(fluid);
        }
        // Keeps the first stack of each steam fluid and drops nulls, non-steam fluids and later
        // stacks of a fluid already seen; the order is stored, then pipeless, then pressure.
        Set<Fluid> seen = new HashSet<Fluid>();
        all.removeIf(fluid -> fluid == null
            || !GTModHandler.isAnySteam(fluid)
            || !seen.add(fluid.getFluid()));
        return all;
    }
}
