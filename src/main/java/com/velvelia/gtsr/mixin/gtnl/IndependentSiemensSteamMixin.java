/*
 * Lets pipeless steam sources stand in for the Siemens-Martin furnace's pressure steam input
 * hatches. Each structure check first empties the machine's additional-source list, then both
 * hatch registration methods offer every tile to PipelessSteamSupport before their own logic runs.
 * While at least one pipeless source is counted, the superheated steam check and its consumption
 * are both worked out by IndependentSteamSupport, from the machine, its input hatches and its
 * pressure steam inputs. With no pipeless source, both steam methods run unchanged. After each
 * texture update, the additional sources take the controller's casing texture.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace;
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

@Mixin(value = MTESiemensMartinFurnace.class, remap = false)
public abstract class IndependentSiemensSteamMixin extends MTEGTSRMultiBlockBase<MTESiemensMartinFurnace> {

    @Shadow
    @Final
    private List<MTEHatchPressureSteamInput> mPressureSteamInputs;

    @Shadow
    protected abstract int getCasingTextureID();

    protected IndependentSiemensSteamMixin(String aName) {
        super(aName);
    }

    /**
     * Clearing at the start of every structure check means the list holds nothing from an earlier
     * check when hatches are registered again.
     */
    @Inject(method = "checkMachine", at = @At("HEAD"))
    private void gtsr$clearSources(IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors,
                                   CallbackInfo ci) {
        ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()
            .clear();
    }

    /**
     * One handler serves both registration methods. When add returns true, the original is
     * cancelled and reports success, so the tile is not also registered as a normal hatch. When it
     * returns false, the original runs as usual.
     */
    @Inject(method = { "addPressureSteamToMachineList", "addInputHatchToMachineList" }, at = @At("HEAD"),
        cancellable = true)
    private void gtsr$addSource(IGregTechTileEntity tile, int casing, CallbackInfoReturnable<Boolean> cir) {
        if (PipelessSteamSupport.add(this, tile, casing)) {
            cir.setReturnValue(true);
        }
    }

    // Pipeless steam sources count as pressure steam inputs for the structure check
    @Redirect(
        method = "checkMachine",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/List;isEmpty()Z"))
    private boolean gtsr$countSource(List<?> list) {
        // Every List.isEmpty call in checkMachine lands here, so only the pressure steam list is
        // compared by identity and adjusted. For example, with that list empty and two pipeless
        // sources, this returns false and the pressure input requirement is met.
        return list.isEmpty() && (list != mPressureSteamInputs || PipelessSteamSupport.count(this) == 0);
    }

    /**
     * Zero or negative power always passes. Otherwise it passes when the available amount is at
     * least the power: with power 100 and 80 available, it returns false.
     */
    @Inject(method = "hasEnoughSuperheatedSteam", at = @At("HEAD"), cancellable = true)
    private void gtsr$probeSteam(int aProcessingPower, CallbackInfoReturnable<Boolean> cir) {
        if (PipelessSteamSupport.count(this) == 0) {
            return;
        }

        // The stack of 1 only names the fluid, because the amount wanted is passed separately as
        // aProcessingPower.
        final FluidStack steam = FluidRegistry.getFluidStack("ic2superheatedsteam", 1);

        cir.setReturnValue(
            aProcessingPower <= 0
                || IndependentSteamSupport
                    .available(this, mInputHatches, mPressureSteamInputs, steam, aProcessingPower)
                >= aProcessingPower);
    }

    @Inject(method = "consumeSuperheatedSteam", at = @At("HEAD"), cancellable = true)
    private void gtsr$paySteam(int aProcessingPower, CallbackInfoReturnable<Boolean> cir) {
        if (PipelessSteamSupport.count(this) == 0) {
            return;
        }

        // Returning true here means zero or negative power succeeds without touching any steam.
        if (aProcessingPower <= 0) {
            cir.setReturnValue(true);
            return;
        }

        final FluidStack steam = FluidRegistry.getFluidStack("ic2superheatedsteam", 1);
        // Checking the total first means this method never calls drain when there is not enough
        // steam.
        if (IndependentSteamSupport
            .available(this, mInputHatches, mPressureSteamInputs, steam, aProcessingPower)
            < aProcessingPower) {
            cir.setReturnValue(false);
            return;
        }

        // Success is reported only when the drained amount equals the power exactly: asking for
        // 100 and getting 100 returns true.
        cir.setReturnValue(
            IndependentSteamSupport
                .drain(this, mInputHatches, mPressureSteamInputs, steam, aProcessingPower)
                == aProcessingPower);
    }

    /**
     * Injected at RETURN, so the original has already retextured its own hatches before the
     * additional sources get the same casing.
     */
    @Inject(method = "updateHatchTexture", at = @At("RETURN"))
    private void gtsr$updateSourceTextures(CallbackInfo ci) {
        final int casing = getCasingTextureID();
        for (MTEHatch hatch : ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()) {
            hatch.updateTexture(casing);
        }
    }
}
