/*
 * Input hatch of 64,000 L whose admission rule is GTModHandler.isAnySteam alone.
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
 * Steam input hatch for any GTSR steam machine: holds steam or superheated steam, whichever comes first.
 */
public class MTESteamInputHatchGeneric extends MTEHatchInput {

    /**
     * Reported by getCapacity and printed in the tooltip.
     */
    private static final int CAPACITY = 64_000;

    public MTESteamInputHatchGeneric(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional, 2, new String[] {
            "Steam Input for Multiblocks (steam and superheated steam)",
            "Capacity: " + String.format("%,d", CAPACITY) + "L",
            GTSRUtils.getAddedByLine() });
    }

    public MTESteamInputHatchGeneric(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTESteamInputHatchGeneric(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        return CAPACITY;
    }

    /** The machine's recipe map does not narrow it: the hatch takes its own fluid whatever the machine. */
    @Override
    public boolean isFluidInputAllowed(FluidStack aFluid) {
        // The base class check is never called, so the steam test alone decides what enters.
        return GTModHandler.isAnySteam(aFluid);
    }
}
