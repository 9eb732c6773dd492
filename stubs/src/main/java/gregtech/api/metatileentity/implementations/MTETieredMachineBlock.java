// Stand-in for GregTech 5 (host, not served): a machine of one voltage tier.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.metatileentity.MetaTileEntity;

public abstract class MTETieredMachineBlock extends MetaTileEntity {
    public final byte mTier;
    public final String[] mDescriptionArray;
    public final ITexture[][][] mTextures;

    public MTETieredMachineBlock(int id, String name, String regionalName, int tier, int inventorySlots,
            String[] description, ITexture... textures) {
        super(id, name, regionalName, inventorySlots);
        mTier = (byte) Math.max(0, Math.min(tier, 15));
        mDescriptionArray = description == null ? new String[0] : description;
        // The textures argument is ignored and mTextures stays empty here, unlike GregTech, which
        // builds the texture set from it.
        mTextures = new ITexture[0][0][0];
    }

    public MTETieredMachineBlock(String name, int tier, int inventorySlots, String[] description,
            ITexture[][][] textures) {
        super(name, inventorySlots);
        mTier = (byte) tier;
        mDescriptionArray = description == null ? new String[0] : description;
        mTextures = textures;
    }

    @Override public String[] getDescription() { return mDescriptionArray; }
}
