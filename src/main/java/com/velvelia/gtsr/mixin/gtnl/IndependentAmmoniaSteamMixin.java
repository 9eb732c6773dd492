/*
 * Mixin into the Ammonia Plant that adds pipeless steam hatches as extra steam sources. The
 * structure definition's hatch candidates swap InputHatch for IndependentAmmoniaInputElement. At
 * the start of checkMachine the holder's additional-source list is emptied, and its emptiness test
 * on mInputHatches also passes when PipelessSteamSupport.count is nonzero. The steam probe and
 * drain both run over the list from IndependentSteamSupport.withAdditional. The additional-source
 * list is state shared by the checkMachine, probe, drain and texture hooks.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.GTSRHatchFluidAccess;
import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTEAmmoniaPlant;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.compat.gtnl.IndependentAmmoniaInputElement;
import com.velvelia.gtsr.compat.gtnl.IndependentSteamSupport;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.structure.error.StructureError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the Ammonia Plant use pipeless steam hatches as additional steam sources:
 * the structure's InputHatch candidate is replaced by
 * {@link IndependentAmmoniaInputElement}, such hatches count towards the input
 * hatch requirement, and the steam probe and drain include them.
 */
@Mixin(value = MTEAmmoniaPlant.class, remap = false)
public abstract class IndependentAmmoniaSteamMixin extends MTEGTSRMultiBlockBase<MTEAmmoniaPlant> {

    /**
     * Shadowed from the target so the additional sources get the same casing texture the plant
     * gives its own hatches.
     */
    @Shadow @Final private static int CASING_TEXTURE_ID;

    /**
     * Present only because the mixin extends MTEGTSRMultiBlockBase, which needs a name argument.
     */
    protected IndependentAmmoniaSteamMixin(String name) {
        super(name);
    }

    @ModifyArg(
        method = "getStructureDefinition",
        at = @At(
            value = "INVOKE",
            target = "Lgregtech/api/util/HatchElementBuilder;atLeast([Lgregtech/api/interfaces/IHatchElement;)Lgregtech/api/util/HatchElementBuilder;"),
        index = 0)
    private IHatchElement<?>[] gtsr$inputCandidates(IHatchElement<?>[] elements) {
        // The array is copied before the swap, so the array passed to atLeast is left unchanged.
        // Every InputHatch entry is replaced and the other entries keep their positions, so
        // {InputHatch, OutputHatch} becomes {IndependentAmmoniaInputElement.INSTANCE,
        // OutputHatch}.
        IHatchElement<?>[] candidates = Arrays.copyOf(elements, elements.length);
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] == HatchElement.InputHatch) {
                candidates[i] = IndependentAmmoniaInputElement.INSTANCE;
            }
        }
        return candidates;
    }

    /**
     * Runs at the head of checkMachine, before the structure scan, so each check starts from an
     * empty list and does not keep hatches found by an earlier check.
     */
    @Inject(method = "checkMachine", at = @At("HEAD"))
    private void gtsr$clearSources(IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors,
        CallbackInfo ci) {
        ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()
            .clear();
    }

    @Redirect(
        method = "checkMachine",
        at = @At(value = "INVOKE", target = "Ljava/util/ArrayList;isEmpty()Z"))
    private boolean gtsr$countSource(ArrayList<?> list) {
        // Every ArrayList.isEmpty call in checkMachine lands here, and only the call on
        // mInputHatches (compared by reference) is changed. If mInputHatches is empty and two
        // pipeless hatches are counted, this returns false, so the requirement is met. Empty lists
        // other than mInputHatches still report true.
        return list.isEmpty() && (list != mInputHatches || PipelessSteamSupport.count(this) == 0);
    }

    @Redirect(
        method = { "consumeFuelAndSteam", "hasMaintainInputs" },
        at = @At(
            value = "INVOKE",
            target = "Lcom/velvelia/gtsr/api/compat/GTSRHatchFluidAccess;hasEnoughAcross(Ljava/util/List;Lnet/minecraftforge/fluids/FluidStack;)Z"))
    private boolean gtsr$probeSteam(List<? extends MTEHatch> sources, FluidStack fluid) {
        // Serves both consumeFuelAndSteam and hasMaintainInputs, so the availability check reads
        // the same widened hatch list that the drain below takes from.
        return GTSRHatchFluidAccess
            .hasEnoughAcross(IndependentSteamSupport.withAdditional(this, sources), fluid);
    }

    @Redirect(
        method = "consumeFuelAndSteam",
        at = @At(
            value = "INVOKE",
            target = "Lcom/velvelia/gtsr/api/compat/GTSRHatchFluidAccess;depleteFluidAcross(Ljava/util/List;Lnet/minecraftforge/fluids/FluidStack;)I"))
    private int gtsr$paySteam(List<? extends MTEHatch> sources, FluidStack fluid) {
        // Drains from the same widened list the probe checked, so steam that the probe found in an
        // additional source can be paid from it.
        return GTSRHatchFluidAccess
            .depleteFluidAcross(IndependentSteamSupport.withAdditional(this, sources), fluid);
    }

    /**
     * Hooked at RETURN so this runs after the target has textured its own hatches.
     */
    @Inject(method = "updateAllHatchTextures", at = @At("RETURN"))
    private void gtsr$updateSourceTextures(CallbackInfo ci) {
        for (MTEHatch hatch : ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()) {
            hatch.updateTexture(CASING_TEXTURE_ID);
        }
    }
}
