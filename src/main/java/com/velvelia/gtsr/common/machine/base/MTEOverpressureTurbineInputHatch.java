/*
 * Serves as a tier 5 input hatch with a fixed capacity of 2,048,000 L for a turbine array. It
 * accepts a fluid only when SteamTurbineSteamTypes classifies it as a steam type. That check
 * replaces the recipe-map filtering of the superclass.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.common.machine.turbine.SteamTurbineSteamTypes;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;

import net.minecraftforge.fluids.FluidStack;

/**
 * Overpressure turbine input hatch of the Mega Steam Turbine Array: a very large store of any steam
 * the turbines burn.
 */
public class MTEOverpressureTurbineInputHatch extends MTEHatchInput {

    /**
     * Fixed capacity used by getCapacity and shown in the tooltip as "2,048,000".
     */
    private static final int CAPACITY = 2_048_000;

    public MTEOverpressureTurbineInputHatch(int aID, String aName, String aNameRegional) {
        // The 5 is the hatch tier passed to the superclass.
        super(aID, aName, aNameRegional, 5, new String[] {
            "Overpressure Turbine Input for the Mega Steam Turbine Array",
            "Capacity: " + String.format("%,d", CAPACITY) + "L",
            GTSRUtils.getAddedByLine() });
    }

    public MTEOverpressureTurbineInputHatch(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEOverpressureTurbineInputHatch(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        return CAPACITY;
    }

    /** The machine's recipe map does not narrow it: the hatch takes its own fluid whatever the machine. */
    @Override
    public boolean isFluidInputAllowed(FluidStack aFluid) {
        // The hatch accepts any fluid that classifyFluid assigns a steam type, and rejects one for
        // which it returns null.
        return SteamTurbineSteamTypes.classifyFluid(aFluid) != null;
    }
}
