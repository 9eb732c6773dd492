/*
 * Gives recipe logic one way to read and take fluid from GregTech input hatches. probeFluidAmount
 * simulates a single drain. hasEnoughAcross adds those simulated drains over a list of hatches,
 * and depleteFluidAcross then takes the fluid for real, hatch by hatch, so a caller checks first
 * and depletes second. The two support checks decide whether a set of hatches and dual inputs is
 * made only of the classes these drains are meant for.
 */
package com.velvelia.gtsr.api.compat;

import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.common.tileentities.machines.IDualInputHatch;
import gregtech.common.tileentities.machines.MTEHatchCraftingInputME;
import gregtech.common.tileentities.machines.MTEHatchCraftingInputSlave;

import java.util.List;

import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * Fluid access to input hatches that behaves the same on every hatch: probe, drain across several
 * hatches, and a check that the hatches are implementations whose drains are exact.
 */
public final class GTSRHatchFluidAccess {

    private GTSRHatchFluidAccess() {}

    /** What a drain of the request would give, without taking anything. */
    public static FluidStack probeFluidAmount(MTEHatch hatch, FluidStack request) {
        // A missing or non-positive request gives null, the same result as a failed probe, so
        // callers need only one check.
        if (hatch == null || request == null || request.amount <= 0) return null;
        // The false flag makes this a simulation, so the hatch keeps its fluid.
        return hatch.drain(ForgeDirection.UNKNOWN, request, false);
    }

    /** Drains up to the request from the hatches in order and returns the litres taken. */
    public static int depleteFluidAcross(List<? extends MTEHatch> hatches, FluidStack request) {
        if (request == null || request.amount <= 0) return 0;
        // The remaining amount counts down from the request, and each hatch is asked only for what
        // is still missing. Example: for a request of 1000 L where the first hatch gives 600, the
        // second is asked for 400.
        int remaining = request.amount;
        for (MTEHatch hatch : hatches) {
            if (remaining <= 0) break;
            // A fresh copy for each hatch leaves the caller's request unchanged, because its
            // amount is read again at the end.
            FluidStack wanted = request.copy();
            wanted.amount = remaining;
            FluidStack drained = hatch.drain(ForgeDirection.UNKNOWN, wanted, true);
            // Only a drain of the same fluid counts; a null drain leaves remaining as it is and
            // the loop goes on to the next hatch.
            if (drained != null && drained.isFluidEqual(request)) remaining -= drained.amount;
        }
        // Litres taken, from 0 up to the request; an empty list gives 0.
        return request.amount - remaining;
    }

    /**
     * True when the simulated drains of all hatches together reach the request; a null or
     * non-positive request always passes. found is a long so the sum cannot overflow int before
     * the comparison.
     */
    public static boolean hasEnoughAcross(List<? extends MTEHatch> hatches, FluidStack request) {
        if (request == null || request.amount <= 0) return true;
        long found = 0L;
        for (MTEHatch hatch : hatches) {
            FluidStack probe = probeFluidAmount(hatch, request);
            if (probe != null && probe.isFluidEqual(request)) found += probe.amount;
        }
        return found >= request.amount;
    }

    /** Only GT's native crafting-input ME buffer and its slave are supported as dual inputs. */
    public static boolean hasUnsupportedDuals(List<IDualInputHatch> duals) {
        for (IDualInputHatch dual : duals) {
            // Compares exact classes, so subclasses of the two supported classes also count as
            // unsupported.
            if (dual.getClass() != MTEHatchCraftingInputME.class
                && dual.getClass() != MTEHatchCraftingInputSlave.class) return true;
        }
        return false;
    }

    /**
     * Working fluids may only come from GT's own hatch implementations, whose drains report exactly
     * what they took, and from the supported dual inputs.
     */
    public static boolean hasUnsupportedWorkingFluidSources(List<MTEHatchInput> hatches,
        List<IDualInputHatch> duals) {
        for (MTEHatchInput hatch : hatches) {
            // One hatch whose class name lies outside the gregtech package rejects the whole set;
            // an empty hatch list falls through to the dual check.
            if (!hatch.getClass().getName().startsWith("gregtech.")) return true;
        }
        return hasUnsupportedDuals(duals);
    }
}
