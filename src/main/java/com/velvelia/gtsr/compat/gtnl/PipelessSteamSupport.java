/*
 * Manages GTNL wireless steam hatches that are registered as extra steam sources on a controller
 * implementing IAdditionalSteamSourceHolder. add registers a tier-0 hatch once during structure
 * checks, and matches refuses the other tiers. count, getStored, available and drain walk the
 * holder's source list in order. For other controllers these methods return false, zero or an
 * empty list instead of throwing. hatchClass looks the hatch class up by name on every call and
 * treats its absence as a startup error.
 */
package com.velvelia.gtsr.compat.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fluids.FluidStack;

public final class PipelessSteamSupport {

    private PipelessSteamSupport() {}

    @SuppressWarnings("unchecked")
    public static Class<? extends IMetaTileEntity> hatchClass() {
        try {
            // Passing false loads the class without initialising it.
            return (Class<? extends IMetaTileEntity>) Class.forName(
                "com.science.gtnl.common.machine.hatch.WirelessSteamEnergyHatch",
                false, PipelessSteamSupport.class.getClassLoader());
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(
                "GTNL pipeless compatibility loaded without its hatch", missing);
        }
    }

    public static boolean add(Object controller, IGregTechTileEntity tile, int casing) {
        if (!(controller instanceof IAdditionalSteamSourceHolder) || tile == null) {
            return false;
        }
        IAdditionalSteamSourceHolder holder = (IAdditionalSteamSourceHolder) controller;
        IMetaTileEntity metaTileEntity = tile.getMetaTileEntity();
        if (!(metaTileEntity instanceof MTEHatch)) return false;
        MTEHatch hatch = (MTEHatch) metaTileEntity;
        // Only tier-0 wireless hatches are accepted; other tiers and other hatch types are left
        // for the next adder.
        if (!hatchClass().isInstance(hatch) || hatch.mTier != 0) return false;

        hatch.updateTexture(casing);
        // The duplicate check stops a hatch met twice during structure checking from being counted
        // or drained twice.
        if (!holder.gtsr$getAdditionalSteamSources().contains(hatch)) {
            holder.gtsr$getAdditionalSteamSources().add(hatch);
        }
        return true;
    }

    public static boolean matches(IMetaTileEntity tile,
        List<? extends Class<? extends IMetaTileEntity>> classes) {
        // A wireless hatch of nonzero tier is refused even when a listed class would match it.
        if (hatchClass().isInstance(tile) && ((MTEHatch) tile).mTier != 0) {
            return false;
        }
        return classes.stream().anyMatch(type -> type.isInstance(tile));
    }

    public static int count(Object controller) {
        return controller instanceof IAdditionalSteamSourceHolder
            ? ((IAdditionalSteamSourceHolder) controller).gtsr$getAdditionalSteamSources().size()
            : 0;
    }

    public static List<FluidStack> getStored(Object controller) {
        List<FluidStack> result = new ArrayList<FluidStack>();
        if (!(controller instanceof IAdditionalSteamSourceHolder)) return result;
        for (MTEHatch hatch : ((IAdditionalSteamSourceHolder) controller)
            .gtsr$getAdditionalSteamSources()) {
            if (!hatch.isValid()) continue;
            FluidStack stack = hatch.drain(Integer.MAX_VALUE, false);
            // Records a copy of each valid hatch's full simulated contents and leaves out empty
            // hatches.
            if (stack != null && stack.amount > 0) result.add(stack.copy());
        }
        return result;
    }

    public static long available(Object controller, FluidStack request) {
        // Simulates a drain of up to Long.MAX_VALUE, so the result is the total matching fluid
        // across all valid sources.
        return drain(controller, request, Long.MAX_VALUE, true);
    }

    public static long drain(Object controller, FluidStack request, long amount, boolean simulate) {
        if (!(controller instanceof IAdditionalSteamSourceHolder)
            || request == null || amount <= 0L) {
            return 0L;
        }
        long remaining = amount;
        for (MTEHatch hatch : ((IAdditionalSteamSourceHolder) controller)
            .gtsr$getAdditionalSteamSources()) {
            // Invalid hatches are skipped, and once nothing remains the rest of the list is passed
            // over.
            if (!hatch.isValid() || remaining <= 0L) continue;
            int limit = (int) Math.min(remaining, Integer.MAX_VALUE);
            FluidStack probe = hatch.drain(limit, false);
            if (probe == null || !probe.isFluidEqual(request) || probe.amount <= 0) {
                continue;
            }
            // In a simulation the probe counts as drained; otherwise the real drain is capped at
            // what the probe showed.
            FluidStack drained = simulate ? probe : hatch.drain(Math.min(limit, probe.amount), true);
            if (drained != null && drained.isFluidEqual(request)) {
                remaining -= drained.amount;
            }
        }
        // With 1000 asked and hatches holding 300 and 500 of the fluid, this returns 800.
        return amount - remaining;
    }
}
