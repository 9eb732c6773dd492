/*
 * Raises the value returned by count on two anonymous GTSRHatchElement constants by the machine's
 * pipeless source count, so any reader of those counts sees the pipeless sources as well.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
    targets = { "com.velvelia.gtsr.common.api.enums.GTSRHatchElement$3",
        "com.velvelia.gtsr.common.api.enums.GTSRHatchElement$7" },
    remap = false)
public abstract class SharedSteamElementCountMixin {

    @Inject(method = "count(Lgregtech/api/metatileentity/implementations/MTEMultiBlockBase;)J", at = @At("RETURN"),
        cancellable = true)
    private void gtsr$countPipeless(MTEMultiBlockBase machine, CallbackInfoReturnable<Long> cir) {
        // getReturnValueJ reads the original result as a primitive long. For example, an original
        // count of 1 with 2 pipeless sources becomes 3.
        cir.setReturnValue(cir.getReturnValueJ() + PipelessSteamSupport.count(machine));
    }
}
