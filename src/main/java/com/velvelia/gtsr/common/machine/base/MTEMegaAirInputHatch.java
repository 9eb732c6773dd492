/*
 * Serves as a tier 4 multiblock input hatch with a fixed capacity of 1,024,000 L that accepts air
 * and nothing else.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.enums.Materials;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;

import net.minecraftforge.fluids.FluidStack;

/**
 * Mega air input hatch: a large store of air for the machines that breathe it.
 */
public class MTEMegaAirInputHatch extends MTEHatchInput {

    /**
     * Returned by getCapacity and also printed in the tooltip, which formats it as "1,024,000".
     */
    private static final int CAPACITY = 1_024_000;

    public MTEMegaAirInputHatch(int aID, String aName, String aNameRegional) {
        // The 4 is the hatch tier passed to the superclass; the capacity does not depend on it.
        super(aID, aName, aNameRegional, 4, new String[] {
            "Mega Air Input for Multiblocks", "Capacity: " + String.format("%,d", CAPACITY) + "L",
            GTSRUtils.getAddedByLine() });
    }

    public MTEMegaAirInputHatch(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEMegaAirInputHatch(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        return CAPACITY;
    }

    /** The machine's recipe map does not narrow it: the hatch takes its own fluid whatever the machine. */
    @Override
    public boolean isFluidInputAllowed(FluidStack aFluid) {
        // The hatch compares fluids with Materials.Air's gas stack, so an amount of 1 is enough
        // and only the fluid type counts. A null stack is refused.
        return aFluid != null && aFluid.isFluidEqual(Materials.Air.getGas(1L));
    }
}
