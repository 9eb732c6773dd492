/*
 * At the start of every structure check of the crust matter aggregator, its list of additional
 * steam sources is emptied, so nothing from a previous check remains when hatches are registered
 * again. The cast works only if the aggregator implements IAdditionalSteamSourceHolder; otherwise
 * it throws ClassCastException.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.structure.error.StructureError;

import java.util.List;

import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MTECrustMatterAggregator.class, remap = false)
public abstract class SingularityAggregatorStructureMixin {

    @Inject(method = "checkMachine", at = @At("HEAD"))
    private void gtsr$clearSteamSources(IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors,
                                         CallbackInfo ci) {
        ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()
            .clear();
    }
}
