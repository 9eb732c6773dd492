/*
 * Gives every MTEGTSRMultiBlockBase its own list of additional steam sources, exposed through
 * IAdditionalSteamSourceHolder, which other mixins cast the machine to. Input hatch registration
 * offers the tile to PipelessSteamSupport first, but only for machines that
 * IndependentSteamSupport accepts. Stored fluids include pipeless contents, and clearHatches
 * empties the list together with the normal hatches.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.compat.gtnl.IndependentSteamSupport;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = MTEGTSRMultiBlockBase.class, remap = false)
public abstract class IndependentSteamSourceMixin extends MTEEnhancedMultiBlockBase
    implements IAdditionalSteamSourceHolder {

    @Unique
    private final List<MTEHatch> gtsr$additionalSteamSources = new ArrayList<>();

    protected IndependentSteamSourceMixin(String aName) {
        super(aName);
    }

    @Override
    public List<MTEHatch> gtsr$getAdditionalSteamSources() {
        return gtsr$additionalSteamSources;
    }

    @Override
    public boolean addInputHatchToMachineList(IGregTechTileEntity tile, int casing) {
        // The short-circuit means super is called only if the machine is not accepted or add
        // returns false, so a tile taken as a pipeless source never also becomes a normal input
        // hatch.
        return (IndependentSteamSupport.accepts(this) && PipelessSteamSupport.add(this, tile, casing))
            || super.addInputHatchToMachineList(tile, casing);
    }

    @Override
    public ArrayList<FluidStack> getStoredFluids() {
        // Pipeless contents are appended to the list super returns, after the fluids from normal
        // hatches.
        ArrayList<FluidStack> stored = super.getStoredFluids();
        stored.addAll(PipelessSteamSupport.getStored(this));
        return stored;
    }

    @Override
    public void clearHatches() {
        super.clearHatches();
        gtsr$additionalSteamSources.clear();
    }
}
