// Stand-in for GTNL (host, not served): the pipeless steam hatch, a steam input hatch with its own local tank.
package com.science.gtnl.common.machine.hatch;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTModHandler;
import net.minecraftforge.fluids.FluidStack;

/** Holds steam or superheated steam (8000 L × (tier + 1)), which the machine it is part of drains like an input hatch's. */
public class WirelessSteamEnergyHatch extends MTEHatchInput {
    public WirelessSteamEnergyHatch(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, new String[] {"Pipeless steam input for steam multiblocks"});
    }

    public WirelessSteamEnergyHatch(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new WirelessSteamEnergyHatch(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public boolean isFluidInputAllowed(FluidStack fluid) { return GTModHandler.isAnySteam(fluid); }
}
