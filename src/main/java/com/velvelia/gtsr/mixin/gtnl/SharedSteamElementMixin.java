/*
 * Lets the steam input and pressure steam input elements of GTSRHatchElement accept pipeless
 * hatches. mteClasses gets the pipeless hatch class appended for those two constants only. The
 * added matchesHatch asks PipelessSteamSupport.matches about a tile against that extended class
 * list.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.common.api.enums.GTSRHatchElement;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GTSRHatchElement.class, remap = false)
public abstract class SharedSteamElementMixin {

    public boolean matchesHatch(IMetaTileEntity tile) {
        return PipelessSteamSupport.matches(tile, ((IHatchElement<?>) this).mteClasses());
    }

    @Inject(method = "mteClasses", at = @At("RETURN"), cancellable = true)
    private void gtsr$addCandidate(CallbackInfoReturnable<List<? extends Class<? extends IMetaTileEntity>>> cir) {
        // The cast through Object is needed because the mixin class itself is not a
        // GTSRHatchElement at compile time.
        final GTSRHatchElement self = (GTSRHatchElement) (Object) this;
        // Only the steam input elements accept pipeless hatches
        if (self != GTSRHatchElement.SteamInputHatch && self != GTSRHatchElement.PressureSteamInputHatch) {
            return;
        }

        // The candidates are copied into a new ArrayList before the class is added, which leaves
        // the list returned by the original unchanged.
        final List<Class<? extends IMetaTileEntity>> classes = new ArrayList<>(cir.getReturnValue());
        classes.add(PipelessSteamSupport.hatchClass());
        cir.setReturnValue(classes);
    }
}
