package com.velvelia.gtsr.common.machine.base;

import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatchInput;

/**
 * Base of the GTSR steam multiblocks on GT's structure-defined multiblock: their working fluids
 * (steam, air, fuel) share the input hatches with the recipe fluids, so a formed machine's input
 * hatches take any fluid.
 */
public abstract class MTEGTSRMultiBlockBase<T extends MTEGTSRMultiBlockBase<T>> extends MTEEnhancedMultiBlockBase<T>
    implements ISurvivalConstructable {

    protected MTEGTSRMultiBlockBase(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    protected MTEGTSRMultiBlockBase(String aName) {
        super(aName);
    }

    @Override
    public boolean checkStructure(boolean aForceReset, IGregTechTileEntity aBaseMetaTileEntity) {
        boolean formed = super.checkStructure(aForceReset, aBaseMetaTileEntity);
        for (MTEHatchInput hatch : mInputHatches) hatch.mRecipeMap = null;
        return formed;
    }
}
