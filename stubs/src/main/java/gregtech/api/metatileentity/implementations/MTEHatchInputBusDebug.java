// Stand-in for GregTech 5 (host, not served): the debug item input bus; its last slot is its circuit slot.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

public class MTEHatchInputBusDebug extends MTEHatchInputBus {
    public MTEHatchInputBusDebug(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 17);
    }

    public MTEHatchInputBusDebug(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 17, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchInputBusDebug(mName, mTier, mDescriptionArray, mTextures);
    }
}
