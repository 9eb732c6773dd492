/*
 * Makes the turbine array's hatch elements accept pipeless steam sources. For the
 * PressureSteamInput constant, mteClasses gains the pipeless hatch class, and matchesHatch is
 * replaced so matching goes through PipelessSteamSupport using those classes.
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

@Mixin(targets = "com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray$MegaSteamTurbineArrayHatchElement",
    remap = false)
public abstract class TurbineHatchElementMixin {

    /**
     * 匹配仓室时交给 {@link PipelessSteamSupport}, 以便无管线蒸汽源也能被接受.
     */
    @SuppressWarnings("UnresolvedMixinReference")
    public boolean matchesHatch(IMetaTileEntity mte) {
        // Passes this element's own mteClasses, which for PressureSteamInput already includes the
        // added class.
        return PipelessSteamSupport.matches(mte, ((IHatchElement<?>) (Object) this).mteClasses());
    }

    // PressureSteamInput 的候选类中追加无管线蒸汽源的类
    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "mteClasses", at = @At("RETURN"), cancellable = true)
    private void gtsr$steamCandidates(CallbackInfoReturnable<List<? extends Class<? extends IMetaTileEntity>>> cir) {
        // Every other constant keeps its original class list.
        if (!((Enum<?>) (Object) this).name()
            .equals("PressureSteamInput")) {
            return;
        }
        // Works on a copy so the returned list object is left unchanged.
        List<Class<? extends IMetaTileEntity>> classes = new ArrayList<>(cir.getReturnValue());
        classes.add(PipelessSteamSupport.hatchClass());
        cir.setReturnValue(classes);
    }
}
