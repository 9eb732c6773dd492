/*
 * Mixin into the Gear Steam Compressor that adds pipeless steam hatches as extra pressure steam
 * sources. During checkMachine, tiles accepted by PipelessSteamSupport.add are taken before the
 * original pressure-steam handling sees them. When at least one such hatch is counted,
 * hasPressureSteamHatch reports true. The probe and drain then replace the originals and walk the
 * steam kinds returned by IndependentSteamSupport.steamKinds. With no pipeless hatch, the probe
 * and drain fall through to the target's own methods.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTEGearSteamCompressor;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.compat.gtnl.IndependentSteamSupport;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.structure.error.StructureError;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the Gear Steam Compressor use pipeless steam hatches as additional
 * pressure steam sources. While any such hatch is present, the steam probe and
 * drain read from the input hatches, the pressure steam inputs and the
 * additional sources through {@link IndependentSteamSupport}.
 */
@Mixin(value = MTEGearSteamCompressor.class, remap = false)
public abstract class IndependentGearSteamMixin extends MTEGTSRMultiBlockBase<MTEGearSteamCompressor> {

    /**
     * Shadowed so the probe and drain can pass the target's pressure steam inputs to
     * IndependentSteamSupport together with mInputHatches.
     */
    @Shadow @Final private List<MTEHatchPressureSteamInput> mPressureSteamInputs;

    /**
     * The body never runs. Calls go to the target's hasEnoughSteam, which is itself intercepted by
     * gtsr$probeSteam below.
     */
    @Shadow
    private boolean hasEnoughSteam(long needed) {
        return false;
    }

    @Shadow
    private int getCasingTextureIndex() {
        return 0;
    }

    /**
     * Present only because the mixin extends MTEGTSRMultiBlockBase, which needs a name argument.
     */
    protected IndependentGearSteamMixin(String aName) {
        super(aName);
    }

    /**
     * Empties the list at the head, before the scan adds hatches through
     * addPressureSteamToMachineList, so hatches from an earlier check do not pile up.
     */
    @Inject(method = "checkMachine", at = @At("HEAD"))
    private void gtsr$clearSources(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack,
        List<StructureError> errors, CallbackInfo ci) {
        ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()
            .clear();
    }

    /** Accepts a pipeless steam hatch as an additional steam source. */
    @Inject(method = "addPressureSteamToMachineList", at = @At("HEAD"), cancellable = true)
    private void gtsr$addSource(IGregTechTileEntity tile, int casingIndex,
        CallbackInfoReturnable<Boolean> cir) {
        // If add rejects the tile, the original method still runs. Accepting it cancels the
        // original, which then never sees the tile.
        if (PipelessSteamSupport.add(this, tile, casingIndex)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "hasPressureSteamHatch", at = @At("RETURN"), cancellable = true)
    private void gtsr$countSource(CallbackInfoReturnable<Boolean> cir) {
        // Can only turn a false result into true. A true result from the target is never
        // overridden.
        if (PipelessSteamSupport.count(this) > 0) {
            cir.setReturnValue(true);
        }
    }

    /** Sums the available steam over every steam kind until the requirement is met. */
    @Inject(method = "hasEnoughSteam", at = @At("HEAD"), cancellable = true)
    private void gtsr$probeSteam(long needed, CallbackInfoReturnable<Boolean> cir) {
        if (PipelessSteamSupport.count(this) == 0) {
            return;
        }
        // Availability is summed across kinds and the loop stops once the total reaches the
        // requirement. For example, with needed = 1000, a first kind with 600 and a second with
        // 500, the sum is 1100 after two kinds and the method returns true.
        long have = 0;
        for (FluidStack steam : IndependentSteamSupport.steamKinds(this, getStoredFluids(),
            mPressureSteamInputs)) {
            have += IndependentSteamSupport.available(this, mInputHatches, mPressureSteamInputs, steam, needed);
            if (have >= needed) {
                break;
            }
        }
        cir.setReturnValue(have >= needed);
    }

    /** Drains steam kind by kind until the requirement is paid. */
    @Inject(method = "depleteSteam", at = @At("HEAD"), cancellable = true)
    private void gtsr$paySteam(long needed, CallbackInfoReturnable<Boolean> cir) {
        if (PipelessSteamSupport.count(this) == 0) {
            return;
        }
        // A zero or negative requirement succeeds without draining anything.
        if (needed <= 0) {
            cir.setReturnValue(true);
            return;
        }
        // Goes through the hooked probe first, so nothing is drained when the combined steam falls
        // short. This avoids a partial payment.
        if (!hasEnoughSteam(needed)) {
            cir.setReturnValue(false);
            return;
        }
        long outstanding = needed;
        for (FluidStack steam : IndependentSteamSupport.steamKinds(this, getStoredFluids(),
            mPressureSteamInputs)) {
            // A share is never more than what is still owed. For example, with needed = 1000: kind
            // A has 600 available, so 600 is drained and 400 is outstanding. Kind B has 900, so
            // min(400, 900) = 400 is drained and the loop ends.
            long share = Math
                .min(outstanding, IndependentSteamSupport.available(this, mInputHatches, mPressureSteamInputs, steam, outstanding));
            outstanding -= IndependentSteamSupport.drain(this, mInputHatches, mPressureSteamInputs, steam, share);
            if (outstanding <= 0) {
                break;
            }
        }
        // Reports failure if the kinds run out while steam is still owed, for example when a drain
        // returns less than its share.
        cir.setReturnValue(outstanding <= 0);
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
