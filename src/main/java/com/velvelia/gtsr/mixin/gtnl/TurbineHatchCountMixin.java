/*
 * Adds the number of pipeless steam sources to the count reported by the turbine array's anonymous
 * hatch-element count method, so those sources are counted alongside ordinary hatches.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray$MegaSteamTurbineArrayHatchElement$1",
    remap = false)
public abstract class TurbineHatchCountMixin {

    @Inject(method = "count(Lcom/velvelia/gtsr/common/machine/MTEMegaSteamTurbineArray;)J", at = @At("RETURN"),
        cancellable = true)
    private void gtsr$countSteamSources(MTEMegaSteamTurbineArray machine, CallbackInfoReturnable<Long> cir) {
        // Example: 3 counted hatches plus 2 pipeless sources returns 5.
        cir.setReturnValue(cir.getReturnValue() + PipelessSteamSupport.count(machine));
    }
}
