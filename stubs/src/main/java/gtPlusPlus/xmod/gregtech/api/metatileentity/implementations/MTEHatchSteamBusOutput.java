// Stand-in for GT++ (host, not served): the item output bus of steam multiblocks.
package gtPlusPlus.xmod.gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;

/** Four slots. */
public class MTEHatchSteamBusOutput extends MTEHatchOutputBus {
    public MTEHatchSteamBusOutput(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 4);
    }

    public MTEHatchSteamBusOutput(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 4, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchSteamBusOutput(mName, mTier, mDescriptionArray, mTextures);
    }
}
