/*
 * Output hatch that only ever holds distilled water, up to 64,000 L. Machines push condensed water
 * in through pushCoolingWater, and the returned count tells them how much was taken.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.api.compat.ICoolingHatch;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.util.GTModHandler;

import net.minecraftforge.fluids.FluidStack;

/**
 * Steam cooling hatch: the steam a machine burns condenses into it as distilled water, one litre for
 * every 160 litres of steam (see {@link com.velvelia.gtsr.api.compat.SteamCoolingSupport}).
 */
public class MTESteamCoolingHatch extends MTEHatchOutput implements ICoolingHatch {

    /**
     * Reported by getCapacity and printed in the tooltip.
     */
    private static final int CAPACITY = 64_000;

    public MTESteamCoolingHatch(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional, 2, new String[] {
            "Steam Cooling Hatch: collects the distilled water of the steam burnt",
            "Capacity: " + String.format("%,d", CAPACITY) + "L", GTSRUtils.getAddedByLine() }, 4);
    }

    public MTESteamCoolingHatch(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTESteamCoolingHatch(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        return CAPACITY;
    }

    @Override
    public boolean canStoreFluid(FluidStack aFluid) {
        // The 1 L reference only names the fluid: isFluidEqual ignores amounts, so any amount of
        // distilled water passes.
        return aFluid != null && aFluid.isFluidEqual(GTModHandler.getDistilledWater(1L));
    }

    /** Stores what fits of the condensed water and returns the litres taken. */
    @Override
    public int pushCoolingWater(int amount) {
        // Zero or negative amounts return 0 at once. Otherwise the count is what fill reports:
        // with 63,900 L stored, pushing 500 L takes only 100.
        return amount <= 0 ? 0 : fill(GTModHandler.getDistilledWater(amount), true);
    }
}
