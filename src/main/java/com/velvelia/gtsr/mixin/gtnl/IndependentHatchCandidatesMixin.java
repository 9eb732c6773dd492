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

/**
 * Adds the pipeless steam hatch class to the {@code PressureSteamInput}
 * candidates of the listed hatch element enums, and matches hatches against
 * the widened class list. The enum constant is matched by name.
 */
@Mixin(
    targets = { "com.velvelia.gtsr.common.machine.MTEGearSteamCompressor$GearSteamCompressorHatchElement",
        "com.velvelia.gtsr.common.machine.MTEKineticProcessingArray$KineticProcessingArrayHatchElement",
        "com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace$SiemensMartinHatchElement",
        "com.velvelia.gtsr.common.machine.cluster.ClusterStructureDef$ControllerInputHatchElement" },
    remap = false)
public abstract class IndependentHatchCandidatesMixin {

    // Added to each target enum. Hatches are tested against the widened mteClasses list, so
    // PressureSteamInput also accepts the pipeless hatch class.
    @SuppressWarnings("unchecked")
    public boolean matchesHatch(IMetaTileEntity mte) {
        return PipelessSteamSupport.matches(mte, ((IHatchElement<Object>) (IHatchElement<?>) this).mteClasses());
    }

    @Inject(method = "mteClasses", at = @At("RETURN"), cancellable = true)
    private void gtsr$appendCandidate(CallbackInfoReturnable<List<Class<? extends IMetaTileEntity>>> cir) {
        // Only the PressureSteamInput element gains the pipeless hatch class.
        if (!"PressureSteamInput".equals(((Enum<?>) (Object) this).name())) {
            // Other constants keep their original class list.
            return;
        }
        // Copies the returned list before adding, so the original list is never modified and the
        // class is not added more than once by this code.
        List<Class<? extends IMetaTileEntity>> widened = new ArrayList<>(cir.getReturnValue());
        widened.add(PipelessSteamSupport.hatchClass());
        cir.setReturnValue(widened);
    }
}
