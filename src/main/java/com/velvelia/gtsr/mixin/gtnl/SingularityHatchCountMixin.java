/*
 * Raises the value returned by count on the first anonymous SingularityHatchElement constant by
 * the machine's pipeless source count, so that element's count includes pipeless sources.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
    targets = "com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase$SingularityHatchElement$1",
    remap = false)
public abstract class SingularityHatchCountMixin {

    @Inject(
        method = "count(Lcom/velvelia/gtsr/common/machine/base/MTESingularityMachineBase;)J",
        at = @At("RETURN"),
        cancellable = true)
    private void gtsr$countSteamSources(MTESingularityMachineBase machine, CallbackInfoReturnable<Long> cir) {
        // The boxed Long result is unboxed and the int count is widened before adding. For
        // example, 1 hatch plus 1 pipeless source gives 2.
        cir.setReturnValue(cir.getReturnValue() + PipelessSteamSupport.count(machine));
    }
}
