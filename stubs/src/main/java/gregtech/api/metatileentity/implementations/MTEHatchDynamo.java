// Stand-in for GregTech 5 (host, not served): the energy output hatch of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.enums.GTValues;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Gives 1 A of its tier's voltage out of its front and stores 512 + 2 × V[tier + 1] EU that the
 * multiblock puts in.
 */
public class MTEHatchDynamo extends MTEHatch {
    public MTEHatchDynamo(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 0, new String[] {"Dynamo for Multiblocks"});
    }

    public MTEHatchDynamo(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 0, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchDynamo(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public boolean isEnetOutput() { return true; }

    @Override public boolean isOutputFacing(ForgeDirection side) {
        return getBaseMetaTileEntity() != null && side == getBaseMetaTileEntity().getFrontFacing();
    }

    @Override public long maxEUOutput() { return GTValues.V[mTier]; }

    @Override public long maxEUStore() { return 512L + GTValues.V[mTier + 1] * 2L; }

    @Override public long maxAmperesOut() { return 1L; }
}
