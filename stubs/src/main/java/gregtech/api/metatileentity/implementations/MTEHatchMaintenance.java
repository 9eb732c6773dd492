// Stand-in for GregTech 5 (host, not served): the maintenance hatch of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

public class MTEHatchMaintenance extends MTEHatch {
    public MTEHatchMaintenance(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 1, new String[] {"For maintaining Multiblocks"});
    }

    public MTEHatchMaintenance(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 1, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchMaintenance(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }
}
