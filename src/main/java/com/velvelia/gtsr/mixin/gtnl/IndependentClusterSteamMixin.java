package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.metatileentity.implementations.MTEHatch;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the Steam Mineral Logistics Cluster use pipeless steam hatches as
 * additional pressure steam sources: they join the cluster's fluid input
 * hatches and count towards its pressure steam hatches in the structure check.
 */
@Mixin(value = MTESteamMineralLogisticsCluster.class, remap = false)
public abstract class IndependentClusterSteamMixin {

    /**
     * Compared by reference in the size redirect to pick out the pressure steam count.
     */
    @Shadow @Final private List<MTEHatchPressureSteamInput> pressureSteamHatches;

    @Shadow
    private int getCasingTextureID() {
        // Shadow stub: the target's own method is called instead, so this return value is never
        // used.
        return 0;
    }

    /** Adds the additional steam sources to the cluster's fluid input hatches. */
    @Inject(method = "getClusterFluidInputHatches", at = @At("RETURN"))
    private void gtsr$includeSources(CallbackInfoReturnable<List<MTEHatch>> cir) {
        // Appends to the list the target returns, in place, so that list must be mutable.
        cir.getReturnValue()
            .addAll(((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources());
    }

    /** Counts pipeless steam hatches together with the pressure steam hatches. */
    @Redirect(
        method = "checkMachine",
        at = @At(value = "INVOKE", target = "Ljava/util/List;size()I"))
    private int gtsr$countSources(List<?> list) {
        // This redirects every List.size call in checkMachine. Only pressureSteamHatches gets the
        // pipeless count added. For example, 1 pressure hatch and 2 pipeless hatches reads as 3.
        return list.size() + (list == pressureSteamHatches ? PipelessSteamSupport.count(this) : 0);
    }

    @Inject(method = "updateAllHatchTextures", at = @At("RETURN"))
    private void gtsr$updateSourceTextures(CallbackInfo ci) {
        for (MTEHatch hatch : ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()) {
            // Runs after the original update and gives additional sources the cluster's casing
            // texture.
            hatch.updateTexture(getCasingTextureID());
        }
    }
}
