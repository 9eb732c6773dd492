/*
 * Gives every gt++ steam multiblock its own list of additional steam sources, plus an add method
 * that succeeds only for the seven GTSR controllers listed. For those machines, add passes the
 * tile to PipelessSteamSupport. The list is emptied whenever the machine clears its hatches, so
 * pipeless sources go away together with normal ones. SharedSteamStructureMixin then counts and
 * retextures these sources for the same seven controllers.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTEAirCompressor;
import com.velvelia.gtsr.common.machine.MTEAtmosphericCentrifuge;
import com.velvelia.gtsr.common.machine.MTECrustSteamBorer;
import com.velvelia.gtsr.common.machine.MTELargeSteamFurnace;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.MTESteamFluidDrill;
import com.velvelia.gtsr.common.machine.MTEVeinSteamPyrolyzer;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTESteamMultiBlockBase;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MTESteamMultiBlockBase.class, remap = false)
public abstract class SharedSteamSourceMixin implements IAdditionalSteamSourceHolder {

    @Unique
    private final List<MTEHatch> gtsr$additionalSteamSources = new ArrayList<>();

    @Override
    public List<MTEHatch> gtsr$getAdditionalSteamSources() {
        return gtsr$additionalSteamSources;
    }

    @Override
    public boolean gtsr$addAdditionalSteamSource(IGregTechTileEntity tile, int casing) {
        // For any other steam multiblock this returns false without calling
        // PipelessSteamSupport.add, so the tile falls through to whatever the caller does next.
        return gtsr$isSupportedController() && PipelessSteamSupport.add(this, tile, casing);
    }

    @Unique
    private boolean gtsr$isSupportedController() {
        // The mixin class is unrelated to the controller classes at compile time, so instanceof on
        // this directly would not compile. Widening to Object first allows the checks.
        final Object self = this;
        // Only these seven controllers take pipeless sources. A new controller must be added here
        // and to the target list in SharedSteamStructureMixin.
        return self instanceof MTEAirCompressor || self instanceof MTEAtmosphericCentrifuge
            || self instanceof MTELargeSteamFurnace
            || self instanceof MTEVeinSteamPyrolyzer
            || self instanceof MTECrustSteamBorer
            || self instanceof MTESteamFluidDrill
            || self instanceof MTESingularityDrillingHub;
    }

    /**
     * Runs at the head of clearHatches, so the pipeless list is empty before the original clears
     * the normal hatch lists.
     */
    @Inject(method = "clearHatches", at = @At("HEAD"))
    private void gtsr$clearPipeless(CallbackInfo ci) {
        gtsr$additionalSteamSources.clear();
    }
}
