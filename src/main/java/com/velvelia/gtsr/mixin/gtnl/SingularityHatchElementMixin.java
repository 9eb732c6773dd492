/*
 * Lets the SteamInput constant of SingularityHatchElement accept pipeless hatches. Its mteClasses
 * result gets the pipeless hatch class appended, and the added matchesHatch asks
 * PipelessSteamSupport.matches about a tile against that extended class list. Every other constant
 * keeps its own class list unchanged.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
    targets = "com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase$SingularityHatchElement",
    remap = false)
public abstract class SingularityHatchElementMixin {

    public boolean matchesHatch(IMetaTileEntity tile) {
        return PipelessSteamSupport.matches(tile, ((IHatchElement<?>) this).mteClasses());
    }

    @Inject(method = "mteClasses", at = @At("RETURN"), cancellable = true)
    private void gtsr$steamCandidates(CallbackInfoReturnable<List<? extends Class<? extends IMetaTileEntity>>> cir) {
        // The element enum is not visible here, so it is matched by constant name
        if (!((Enum<?>) (Object) this).name()
            .equals("SteamInput")) {
            // Constants with any other name return the original list as it was.
            return;
        }

        // The candidates are copied before the class is added, so the original's list is never
        // modified.
        final List<Class<? extends IMetaTileEntity>> classes = new ArrayList<>(cir.getReturnValue());
        classes.add(PipelessSteamSupport.hatchClass());
        cir.setReturnValue(classes);
    }
}
