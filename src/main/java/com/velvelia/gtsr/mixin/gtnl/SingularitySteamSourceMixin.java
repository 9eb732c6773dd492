/*
 * Wires pipeless steam sources into every singularity machine. Each machine gets its own list of
 * sources, and steam input registration offers every tile to PipelessSteamSupport first,
 * cancelling the original when the tile is taken. getSteamInputHatches returns the sources after
 * the normal hatches, and stored fluids include their contents. clearHatches empties the list
 * together with the normal hatches, and texture updates give each source the GTSR hatch casing
 * index.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.machine.base.MTESingularityModeMachineBase;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MTESingularityMachineBase.class, remap = false)
public abstract class SingularitySteamSourceMixin extends MTESingularityModeMachineBase<MTESingularityMachineBase>
    implements IAdditionalSteamSourceHolder {

    @Unique
    private final List<MTEHatch> gtsr$additionalSteamSources = new ArrayList<>();

    protected SingularitySteamSourceMixin(String aName) {
        super(aName);
    }

    @Override
    public List<MTEHatch> gtsr$getAdditionalSteamSources() {
        return gtsr$additionalSteamSources;
    }

    /**
     * super is cleared first, then the pipeless list, so no stale source survives a hatch reset.
     */
    @Override
    public void clearHatches() {
        super.clearHatches();
        gtsr$additionalSteamSources.clear();
    }

    @Override
    public ArrayList<FluidStack> getStoredFluids() {
        // Pipeless contents are appended to the list super returns, after the fluids from normal
        // hatches.
        ArrayList<FluidStack> fluids = super.getStoredFluids();
        fluids.addAll(PipelessSteamSupport.getStored(this));
        return fluids;
    }

    @Inject(method = "addSteamInputToMachineList", at = @At("HEAD"), cancellable = true)
    private void gtsr$addSteamSource(IGregTechTileEntity tile, int casing, CallbackInfoReturnable<Boolean> cir) {
        // When add returns false, the original registration runs as usual for that tile.
        if (PipelessSteamSupport.add(this, tile, casing)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getSteamInputHatches", at = @At("RETURN"))
    private void gtsr$includeSteamSources(CallbackInfoReturnable<List<MTEHatch>> cir) {
        // Appends to the list the original returned, so callers see pipeless sources after the
        // normal steam input hatches.
        cir.getReturnValue()
            .addAll(gtsr$additionalSteamSources);
    }

    @Inject(method = "updateAllHatchTextures", at = @At("TAIL"))
    private void gtsr$updateSteamTextures(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a
        // MTESingularityMachineBase at compile time.
        final int casingTexture = ((MTESingularityMachineBase) (Object) this).getGTSRHatchCasingTextureIndex();
        for (MTEHatch hatch : gtsr$additionalSteamSources) {
            hatch.updateTexture(casingTexture);
        }
    }
}
