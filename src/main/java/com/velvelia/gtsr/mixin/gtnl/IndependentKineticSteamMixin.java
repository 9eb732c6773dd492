/*
 * Mixin into the Kinetic Processing Array that adds pipeless steam hatches as extra pressure steam
 * sources for superheated steam. checkMachine first empties the additional-source list. Tiles
 * accepted by PipelessSteamSupport.add are then claimed before the original pressure-steam
 * handling. The structure's emptiness test on mPressureSteamInputs passes when any pipeless hatch
 * is counted. Once one is present, the superheated steam probe and drain are answered through
 * IndependentSteamSupport over mInputHatches and mPressureSteamInputs; otherwise the target's own
 * methods run.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTEKineticProcessingArray;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.compat.gtnl.IndependentSteamSupport;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.structure.error.StructureError;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the Kinetic Processing Array use pipeless steam hatches as additional
 * pressure steam sources. While any such hatch is present, the superheated
 * steam probe and drain go through {@link IndependentSteamSupport}.
 */
@Mixin(value = MTEKineticProcessingArray.class, remap = false)
public abstract class IndependentKineticSteamMixin extends MTEGTSRMultiBlockBase<MTEKineticProcessingArray> {

    /**
     * Shadowed so the probe and drain can pass the target's pressure steam inputs to
     * IndependentSteamSupport.
     */
    @Shadow @Final private List<MTEHatchPressureSteamInput> mPressureSteamInputs;

    @Shadow
    private int getCasingTextureIndex() {
        return 0;
    }

    /**
     * Present only because the mixin extends MTEGTSRMultiBlockBase, which needs a name argument.
     */
    protected IndependentKineticSteamMixin(String aName) {
        super(aName);
    }

    /**
     * Clears the list at the head of checkMachine, before hatches are added, so each check starts
     * with no additional sources.
     */
    @Inject(method = "checkMachine", at = @At("HEAD"))
    private void gtsr$clearSources(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack,
        List<StructureError> errors, CallbackInfo ci) {
        ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()
            .clear();
    }

    @Inject(method = "addPressureSteamToMachineList", at = @At("HEAD"), cancellable = true)
    private void gtsr$addSource(IGregTechTileEntity tile, int casingIndex,
        CallbackInfoReturnable<Boolean> cir) {
        // A rejected tile falls through to the original method. An accepted one cancels it with
        // true.
        if (PipelessSteamSupport.add(this, tile, casingIndex)) {
            cir.setReturnValue(true);
        }
    }

    /** Pipeless steam hatches satisfy the pressure steam input requirement. */
    @Redirect(
        method = "checkMachine",
        at = @At(value = "INVOKE", target = "Ljava/util/List;isEmpty()Z"))
    private boolean gtsr$countSource(List<?> list) {
        // Only the isEmpty call on mPressureSteamInputs, compared by reference, is changed. It
        // reports false when pipeless hatches exist, and every other list is unaffected.
        return list.isEmpty() && (list != mPressureSteamInputs || PipelessSteamSupport.count(this) == 0);
    }

    @Inject(method = "hasSufficientSuperheatedSteam", at = @At("HEAD"), cancellable = true)
    private void gtsr$probeSteam(long needed, CallbackInfoReturnable<Boolean> cir) {
        if (PipelessSteamSupport.count(this) == 0) {
            return;
        }
        // Builds a one-unit stack of superheated steam that names the fluid; the amount checked is
        // passed separately.
        FluidStack steam = FluidRegistry.getFluidStack("ic2superheatedsteam", 1);
        // A requirement of zero or less succeeds without checking availability.
        cir.setReturnValue(
            needed <= 0 || IndependentSteamSupport.available(this, mInputHatches, mPressureSteamInputs,
                steam, needed) >= needed);
    }

    @Inject(method = "depleteSuperheatedSteam", at = @At("HEAD"), cancellable = true)
    private void gtsr$paySteam(long needed, CallbackInfoReturnable<Boolean> cir) {
        if (PipelessSteamSupport.count(this) == 0) {
            return;
        }
        // A requirement of zero or less succeeds without draining.
        if (needed <= 0) {
            cir.setReturnValue(true);
            return;
        }
        FluidStack steam = FluidRegistry.getFluidStack("ic2superheatedsteam", 1);
        // Availability is checked before draining, so a shortfall drains nothing.
        if (IndependentSteamSupport.available(this, mInputHatches, mPressureSteamInputs, steam, needed) < needed) {
            cir.setReturnValue(false);
            return;
        }
        // Succeeds only if exactly the needed amount was drained.
        cir.setReturnValue(
            IndependentSteamSupport.drain(this, mInputHatches, mPressureSteamInputs, steam, needed) == needed);
    }

    /**
     * Hooked at RETURN so this runs after the target has textured its own hatches.
     */
    @Inject(method = "updateAllHatchTextures", at = @At("RETURN"))
    private void gtsr$updateSourceTextures(CallbackInfo ci) {
        for (MTEHatch hatch : ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()) {
            hatch.updateTexture(getCasingTextureIndex());
        }
    }
}
