/*
 * Sorts a fluid stack into one of the steam kinds the turbines accept, or null for anything else.
 * GregTech's own checks decide the first two cases, and IC2 steam is recognised by its registered
 * fluid name.
 */
package com.velvelia.gtsr.common.machine.turbine;

import gregtech.api.util.GTModHandler;

import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** The kinds of steam the steam turbines burn. */
public final class SteamTurbineSteamTypes {

    private SteamTurbineSteamTypes() {}

    public enum SteamType {
        /** Steam (GT's or IC2's): half an EU per litre at full efficiency. */
        STEAM,
        /** Superheated steam: one EU per litre at full efficiency. */
        SH_STEAM
    }

    /** The kind of steam the stack holds, or null for no stack or another fluid. */
    public static SteamType classifyFluid(FluidStack fluid) {
        if (fluid == null || fluid.getFluid() == null) return null;
        // Superheated steam is tested first, so it takes precedence over both plain-steam checks.
        if (GTModHandler.isSuperHeatedSteam(fluid)) return SteamType.SH_STEAM;
        if (GTModHandler.isSteam(fluid) || "ic2steam".equals(FluidRegistry.getFluidName(fluid))) return SteamType.STEAM;
        return null;
    }
}
