/*
 * Gives every GregTech multiblock controller a lazily created GTSRRedstoneHatchCheck, exposed
 * through IGTSRRedstoneHatchCheck, and ties it into the structure-check lifecycle. When
 * checkStructure or checkMachine_TT calls checkMachine, the wrap calls begin, runs the original
 * check, then calls finish with whether the check ended with no errors. clearHatches clears the
 * tracker first whenever one exists. require = 0 lets the wrap find no target in either method
 * without failing.
 */
package com.velvelia.gtsr.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.gtsr.common.api.compat.IGTSRRedstoneHatchCheck;
import com.velvelia.gtsr.common.structure.GTSRRedstoneHatchCheck;
import com.velvelia.gtsr.common.structure.GTSRRedstoneHatchLimitError;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.structure.error.StructureError;

import java.util.List;

import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MTEMultiBlockBase.class, remap = false)
public abstract class MTEMultiBlockRedstoneLifecycleMixin implements IGTSRRedstoneHatchCheck {
    /**
     * Null until first requested; after that there is one instance per controller, reused by every
     * later check.
     */
    @Unique private GTSRRedstoneHatchCheck gtsr$redstoneHatchCheck;

    @Override
    public GTSRRedstoneHatchCheck getGTSRRedstoneHatchCheck() {
        // Created on first use, so controllers that are never checked allocate nothing.
        if (gtsr$redstoneHatchCheck == null) {
            gtsr$redstoneHatchCheck = new GTSRRedstoneHatchCheck((MTEMultiBlockBase) (Object) this);
        }
        return gtsr$redstoneHatchCheck;
    }

    @Inject(method = "clearHatches", at = @At("HEAD"))
    private void gtsr$clearRedstoneHatches(CallbackInfo ci) {
        // The null test avoids creating a tracker only to clear it when no check has run yet.
        if (gtsr$redstoneHatchCheck != null) gtsr$redstoneHatchCheck.clear();
    }

    // Wraps the structure check so redstone hatches are tracked and the hatch limit is reported as an error.
    @WrapOperation(method = {"checkStructure", "checkMachine_TT"}, at = @At(value = "INVOKE",
            target = "Lgregtech/api/metatileentity/implementations/MTEMultiBlockBase;checkMachine("
                    + "Lgregtech/api/interfaces/tileentity/IGregTechTileEntity;"
                    + "Lnet/minecraft/item/ItemStack;Ljava/util/List;)V"), require = 0)
    private void gtsr$checkRedstoneHatches(MTEMultiBlockBase controller,
            IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors,
            Operation<Void> original) {
        GTSRRedstoneHatchCheck check = getGTSRRedstoneHatchCheck();
        // begin runs before the wrapped call, and finish runs in finally, so every begin is paired
        // with a finish. If checkMachine throws, success is still false when finish runs.
        check.begin();
        boolean success = false;
        try {
            original.call(controller, tile, stack, errors);
            // The limit error is added only when the original check reported nothing else, so it
            // never stacks on another error. Adding it makes success false.
            if (check.isOverLimit() && errors.isEmpty()) {
                errors.add(new GTSRRedstoneHatchLimitError(5));
            }
            success = errors.isEmpty();
        } finally {
            check.finish(success);
        }
    }
}
