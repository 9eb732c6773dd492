// Stand-in for GregTech 5 (host, not served): the muffler hatch a polluting multiblock vents through.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

public class MTEHatchMuffler extends MTEHatch {
    public MTEHatchMuffler(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 0, new String[] {"Outputs the Pollution"});
    }

    public MTEHatchMuffler(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 0, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchMuffler(mName, mTier, mDescriptionArray, mTextures);
    }

    /**
     * Both give the bare casing texture in this stub; GregTech 5 adds the muffler's face overlay.
     */
    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }
}
