/*
 * Mixin into the constant bodies of four GTSR hatch element enums. It raises the result of
 * count(Object) by the controller's pipeless steam hatch count, so those hatches count toward the
 * element's limits.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the controller's pipeless steam hatches to the count of the
 * {@code PressureSteamInput} hatch element. The enum constant is matched by
 * name.
 */
@Mixin(
    targets = { "com.velvelia.gtsr.common.machine.MTEGearSteamCompressor$GearSteamCompressorHatchElement$1",
        "com.velvelia.gtsr.common.machine.MTEKineticProcessingArray$KineticProcessingArrayHatchElement$1",
        "com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace$SiemensMartinHatchElement$4",
        "com.velvelia.gtsr.common.machine.cluster.ClusterStructureDef$ControllerInputHatchElement$3" },
    remap = false)
public abstract class IndependentHatchCountMixin {

    @Inject(method = "count(Ljava/lang/Object;)J", at = @At("RETURN"), cancellable = true)
    private void gtsr$countSources(Object controller, CallbackInfoReturnable<Long> cir) {
        // The check is by enum constant name. Any constant other than PressureSteamInput keeps its
        // original count.
        if (!"PressureSteamInput".equals(((Enum<?>) (Object) this).name())) {
            return;
        }

        // For example, an original count of 1 plus 2 pipeless hatches gives 3.
        cir.setReturnValue(cir.getReturnValue() + PipelessSteamSupport.count(controller));
    }
}
