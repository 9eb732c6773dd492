/*
 * Supplies a 512,000 L input hatch that takes superheated steam alone, whatever recipe map its
 * machine has.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTModHandler;

import net.minecraftforge.fluids.FluidStack;

/**
 * Pressure steam input hatch: holds superheated steam only. The machines that run on pressure steam
 * keep these hatches in a list of their own and drain them directly.
 */
public class MTEHatchPressureSteamInput extends MTEHatchInput {

    /**
     * Returned by getCapacity and shown in the tooltip; the same for every hatch of this kind.
     */
    private static final int CAPACITY = 512_000;

    public MTEHatchPressureSteamInput(int aID, String aName, String aNameRegional) {
        // Registered at tier 4, with the description lines as its tooltip.
        super(aID, aName, aNameRegional, 4, new String[] {
            "Pressure Steam Input for Multiblocks (superheated steam)",
            "Capacity: " + String.format("%,d", CAPACITY) + "L",
            GTSRUtils.getAddedByLine() });
    }

    public MTEHatchPressureSteamInput(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        // Carries over name, tier, description and textures, so the placed tile matches the
        // registered hatch.
        return new MTEHatchPressureSteamInput(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        return CAPACITY;
    }

    /** The machine's recipe map does not narrow it: the hatch takes its own fluid whatever the machine. */
    @Override
    public boolean isFluidInputAllowed(FluidStack aFluid) {
        // Every fluid but superheated steam is refused, plain steam included.
        return GTModHandler.isSuperHeatedSteam(aFluid);
    }
}
