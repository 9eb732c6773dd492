/*
 * For seven GTSR steam controllers, pipeless sources count as entries of mSteamInputFluids during
 * the structure check. The isEmpty and size calls in checkMachine are wrapped, and only calls made
 * on that exact list are adjusted. Calls on other lists keep their original result. After all
 * hatch textures are updated, the additional sources also take the controller's casing texture.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTEAirCompressor;
import com.velvelia.gtsr.common.machine.MTEAtmosphericCentrifuge;
import com.velvelia.gtsr.common.machine.MTECrustSteamBorer;
import com.velvelia.gtsr.common.machine.MTELargeSteamFurnace;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.MTESteamFluidDrill;
import com.velvelia.gtsr.common.machine.MTEVeinSteamPyrolyzer;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.metatileentity.implementations.MTEHatch;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTESteamMultiBlockBase;

import java.util.ArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = { MTEAirCompressor.class, MTEAtmosphericCentrifuge.class, MTELargeSteamFurnace.class,
    MTEVeinSteamPyrolyzer.class, MTECrustSteamBorer.class, MTESteamFluidDrill.class,
    MTESingularityDrillingHub.class }, remap = false)
public abstract class SharedSteamStructureMixin {

    // The invoker exposes each target's getCasingTextureID, so the texture hook can read it
    // without a shadow field.
    @Invoker("getCasingTextureID")
    public abstract int gtsr$getCasingTextureID();

    @Inject(method = "updateAllHatchTextures", at = @At("RETURN"))
    private void gtsr$updateSteamTextures(CallbackInfo ci) {
        final int casing = gtsr$getCasingTextureID();
        // The cast relies on SharedSteamSourceMixin adding IAdditionalSteamSourceHolder to these
        // steam multiblocks. Without it, the cast throws ClassCastException.
        for (MTEHatch hatch : ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()) {
            hatch.updateTexture(casing);
        }
    }

    // Pipeless sources count towards the steam input list during the structure check
    @WrapOperation(
        method = "checkMachine",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/ArrayList;isEmpty()Z"),
        require = 0)
    private boolean gtsr$hasSteam(ArrayList<?> list, Operation<Boolean> original) {
        // The original call is made first, so any other wrapper around the same call still runs.
        final boolean empty = original.call(list);
        // The list is matched by identity. With no steam input hatch but one pipeless source, the
        // check sees a non-empty list.
        return list == ((MTESteamMultiBlockBase<?>) (Object) this).mSteamInputFluids
            ? empty && PipelessSteamSupport.count(this) == 0 : empty;
    }

    @WrapOperation(
        method = "checkMachine",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/ArrayList;size()I"),
        require = 0)
    private int gtsr$countSteam(ArrayList<?> list, Operation<Integer> original) {
        final int size = original.call(list);
        // For example, two steam input hatches plus one pipeless source give a size of 3, so
        // count-based limits include pipeless sources.
        return list == ((MTESteamMultiBlockBase<?>) (Object) this).mSteamInputFluids
            ? size + PipelessSteamSupport.count(this) : size;
    }
}
