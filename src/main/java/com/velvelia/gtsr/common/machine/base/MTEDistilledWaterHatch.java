/*
 * An input hatch that takes only distilled water and tops itself up every server tick. It holds up
 * to its fixed capacity. Whatever the machine drains is refilled at the set rate.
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
 * Distilled water hatch: it distils water into itself, {@link #WATER_PER_TICK} litres a tick up to
 * its capacity, and takes distilled water from outside as well. The machine drinks from it as
 * from any input hatch, so under a working boiler it stays part full.
 */
public class MTEDistilledWaterHatch extends MTEHatchInput {

    /**
     * Replaces the capacity that GT's input hatch would otherwise use.
     */
    private static final int CAPACITY = 64_000;
    private static final int WATER_PER_TICK = 50;

    public MTEDistilledWaterHatch(int aID, String aName, String aNameRegional) {
        // Tier 2; the tooltip lines are built from the constants so they always match the code.
        super(aID, aName, aNameRegional, 2, new String[] { "Distilled Water Input for Multiblocks",
            "Distils " + WATER_PER_TICK + "L of water per tick into itself",
            "Capacity: " + String.format("%,d", CAPACITY) + "L", GTSRUtils.getAddedByLine() });
    }

    public MTEDistilledWaterHatch(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        // Builds the per-tile copy from the registered prototype's fields.
        return new MTEDistilledWaterHatch(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        return CAPACITY;
    }

    @Override
    public boolean isFluidInputAllowed(FluidStack aFluid) {
        // Compares against a 1 L stack, so only the fluid's identity matters and not its amount.
        return aFluid != null && aFluid.isFluidEqual(GTModHandler.getDistilledWater(1L));
    }

    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // Server only; from empty, 50 L a tick reaches 64,000 L after 1280 ticks if nothing drains
        // the hatch.
        if (aBaseMetaTileEntity.isServerSide()) fill(GTModHandler.getDistilledWater(WATER_PER_TICK), true);
    }
}
