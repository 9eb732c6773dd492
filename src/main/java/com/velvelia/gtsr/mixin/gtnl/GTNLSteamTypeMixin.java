package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.compat.gtnl.GTNLSteamType;

import gregtech.api.util.GTUtility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor bridge onto {@code com.science.gtnl.utils.enums.SteamTypes}, which
 * may be absent at runtime, exposing its fluid and efficiency factor through
 * {@link GTNLSteamType}.
 */
@Pseudo
@Mixin(targets = "com.science.gtnl.utils.enums.SteamTypes", remap = false)
public interface GTNLSteamTypeMixin extends GTNLSteamType {

    /**
     * The accessor names must match the target's fields exactly, because remapping is off and the
     * class may be missing at runtime.
     */
    @Override
    @Accessor("fluid")
    GTUtility.FluidId gtsr$getFluid();

    /**
     * Returns the raw field value. Any scaling is up to the callers.
     */
    @Override
    @Accessor("efficiencyFactor")
    int gtsr$getEfficiencyFactor();
}
