/*
 * Serves as a tier 2 output hatch holding up to 64,000 L that accepts plain steam only. Through
 * IPressureSteamCoolingHatch, a machine pushes cooled steam in with pushCoolingSteam, which stores
 * what fill accepts and reports it. pushCoolingWater always refuses, so condensed water is never
 * collected here.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.api.compat.IPressureSteamCoolingHatch;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.util.GTModHandler;

import net.minecraftforge.fluids.FluidStack;

/**
 * Pressure steam cooling hatch: superheated steam a machine burns cools into it as steam, litre for
 * litre. It holds steam only, so it takes no condensed water.
 */
public class MTEPressureSteamCoolingHatch extends MTEHatchOutput implements IPressureSteamCoolingHatch {

    /**
     * Fixed capacity returned by getCapacity and shown in the tooltip.
     */
    private static final int CAPACITY = 64_000;

    public MTEPressureSteamCoolingHatch(int aID, String aName, String aNameRegional) {
        // The 2 is the tier. The trailing 4 is passed to MTEHatchOutput's constructor as it
        // stands.
        super(aID, aName, aNameRegional, 2, new String[] {
            "Pressure Steam Cooling Hatch: collects the steam that superheated steam cools to",
            "Capacity: " + String.format("%,d", CAPACITY) + "L", GTSRUtils.getAddedByLine() }, 4);
    }

    public MTEPressureSteamCoolingHatch(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEPressureSteamCoolingHatch(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        return CAPACITY;
    }

    @Override
    public boolean canStoreFluid(FluidStack aFluid) {
        // Matches GTModHandler's steam fluid only, so any other fluid, including other steam
        // types, cannot be stored.
        return aFluid != null && aFluid.isFluidEqual(GTModHandler.getSteam(1L));
    }

    @Override
    public int pushCoolingWater(int amount) {
        // Always reports 0 litres taken, so any water the caller offers stays with the caller.
        return 0;
    }

    /** Stores what fits of the cooled steam and returns the litres taken. */
    @Override
    public int pushCoolingSteam(int amount) {
        // Zero or negative amounts return 0 without calling fill. Otherwise, the litres fill
        // actually stored are returned, so a nearly full hatch may report less than was offered.
        return amount <= 0 ? 0 : fill(GTModHandler.getSteam(amount), true);
    }
}
