/*
 * Adds to GTNL's steam multiblock base a list of pipeless steam source hatches, two steam counters
 * and cooling hatch lookups worked out from the machine's output hatches. The source list is
 * handed out live, so callers add to it directly, and it is emptied whenever the machine clears
 * its hatches. The counters are plain fields read and written only through the holder interface.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.api.compat.ICoolingHatch;
import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.api.compat.IPressureSteamCoolingHatch;

import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes GTNL's steam multiblock base a cooling hatch holder and a pipeless source holder, which
 * SteamMultiMachineBaseGTNLMixin and the payment code cast it to. Applies whenever GTNL is
 * present: it only adds these two interfaces, and changes no GTNL behaviour by itself.
 */
@Pseudo
@Mixin(
    targets = "com.science.gtnl.common.machine.multiMachineBase.SteamMultiMachineBase",
    remap = false)
public abstract class GTNLNativeSteamMachineMixin implements ICoolingHatchHolder, IAdditionalSteamSourceHolder {

    /**
     * Final and returned as is by the getter, so every caller shares and fills this very list.
     */
    @Unique
    private final List<MTEHatch> gtsr$additionalSteamSources = new ArrayList<>();
    /**
     * Starts at zero with each instance; nothing here saves it with the machine.
     */
    @Unique
    private long gtsr$accumulatedSteam;
    @Unique
    private long gtsr$pendingSuperheatedSteam;

    @Override
    public List<MTEHatch> gtsr$getAdditionalSteamSources() {
        return gtsr$additionalSteamSources;
    }

    // Cooling hatches sit among the output hatches; the pressure ones take steam, the others water.
    @Override
    public ArrayList<ICoolingHatch> gtsr$getCoolingHatches() {
        // A new list on every call, so callers may change it without touching the machine's hatch
        // list.
        ArrayList<ICoolingHatch> hatches = new ArrayList<>();
        // The mixin class is not declared as MTEMultiBlockBase, so the cast goes through Object;
        // at runtime this is the target instance.
        for (MTEHatchOutput hatch : ((MTEMultiBlockBase) (Object) this).mOutputHatches) {
            // A hatch that implements both interfaces lands only in the pressure list, never in
            // both.
            if (hatch instanceof ICoolingHatch && !(hatch instanceof IPressureSteamCoolingHatch)) {
                hatches.add((ICoolingHatch) hatch);
            }
        }
        return hatches;
    }

    @Override
    public ArrayList<IPressureSteamCoolingHatch> gtsr$getPressureHatches() {
        ArrayList<IPressureSteamCoolingHatch> hatches = new ArrayList<>();
        for (MTEHatchOutput hatch : ((MTEMultiBlockBase) (Object) this).mOutputHatches) {
            if (hatch instanceof IPressureSteamCoolingHatch) hatches.add((IPressureSteamCoolingHatch) hatch);
        }
        return hatches;
    }

    @Override
    public long gtsr$getAccumulatedSteam() {
        return gtsr$accumulatedSteam;
    }

    /**
     * No range check: any long, negative included, is stored as given.
     */
    @Override
    public void gtsr$setAccumulatedSteam(long value) {
        gtsr$accumulatedSteam = value;
    }

    @Override
    public long gtsr$getPendingSuperheatedSteam() {
        return gtsr$pendingSuperheatedSteam;
    }

    @Override
    public void gtsr$setPendingSuperheatedSteam(long value) {
        gtsr$pendingSuperheatedSteam = value;
    }

    // The pipeless sources are found again by each structure check, like the hatch lists.
    @Inject(method = "clearHatches", at = @At("HEAD"))
    private void gtsr$clearSources(CallbackInfo ci) {
        // At HEAD, so the list is already empty before the base clear runs and the next structure
        // check starts from nothing.
        gtsr$additionalSteamSources.clear();
    }
}
