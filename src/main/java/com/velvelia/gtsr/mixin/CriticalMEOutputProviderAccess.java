/*
 * Adds a setter for the provider field of both GT ME output classes, reached by casting either
 * machine to this interface.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.common.machine.hatch.critical.CriticalMEOutputProvider;

import gregtech.common.tileentities.machines.outputme.MTEHatchOutputBusME;
import gregtech.common.tileentities.machines.outputme.MTEHatchOutputME;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets the critical ME output bus and hatch replace GT's final cache provider with the
 * long-capable one.
 */
@Mixin(value = { MTEHatchOutputBusME.class, MTEHatchOutputME.class }, remap = false)
public interface CriticalMEOutputProviderAccess {

    // Mutable strips the final modifier so the generated setter may assign the field; without it
    // Mixin rejects a setter on a final field.
    @Mutable
    @Accessor("provider")
    void gtsr$setCriticalProvider(CriticalMEOutputProvider<?> provider);
}
