/*
 * Builds a steam output hatch from two constructor values: its capacity, which also sets its push
 * rate, and whether superheated steam is allowed. Both values are carried into every copy the tile
 * creates.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTModHandler;

import net.minecraftforge.fluids.FluidStack;

/**
 * Steam output hatch of the steam machines: it stores the steam its machine makes and pushes it out
 * through its front. The generic hatch holds steam or superheated steam; the plain one (the Solar
 * Array's) steam only.
 */
public class MTESteamOutputHatchGeneric extends MTESteamOutputHatch {

    private final int capacity;
    private final boolean superheated;

    public MTESteamOutputHatchGeneric(int aID, String aName, String aNameRegional, int aCapacity,
        boolean aSuperheated) {
        // Fixed at tier 2 with 4 slots. The listed rate is capacity / 20 * 20, which is the real
        // per-second rate after integer division, so a capacity of 1,010 L shows 1,000 L/s.
        super(aID, aName, aNameRegional, 2, new String[] {
            aSuperheated ? "Steam Output for Multiblocks (steam and superheated steam)" : "Steam Output for Multiblocks",
            "Capacity: " + String.format("%,d", aCapacity) + "L",
            "Output: " + String.format("%,d", aCapacity / 20 * 20) + "L/s", GTSRUtils.getAddedByLine() }, 4);
        capacity = aCapacity;
        superheated = aSuperheated;
    }

    private MTESteamOutputHatchGeneric(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures,
        int aCapacity, boolean aSuperheated) {
        super(aName, aTier, aDescription, aTextures);
        capacity = aCapacity;
        superheated = aSuperheated;
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        // Passes capacity and the superheated flag on, since the copy constructor cannot recover
        // them from the description.
        return new MTESteamOutputHatchGeneric(mName, mTier, mDescriptionArray, mTextures, capacity, superheated);
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    /** A full hatch empties in one second. */
    @Override
    protected int getOutputPerTick() {
        // Integer division: a capacity under 20 pushes nothing.
        return capacity / 20;
    }

    @Override
    public boolean canStoreFluid(FluidStack aFluid) {
        // Applies to the machine's own fills and, through acceptsFluid, to outside input.
        return superheated ? GTModHandler.isAnySteam(aFluid) : GTModHandler.isSteam(aFluid);
    }
}
