// Stand-in for GregTech 5 (host, not served): the energy input hatch of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.enums.GTValues;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** Takes 2 A of its tier's voltage at its front and stores 512 + 2 × V[tier + 1] EU. */
public class MTEHatchEnergy extends MTEHatch {
    public MTEHatchEnergy(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 0, new String[] {"Energy Injector for Multiblocks"});
    }

    public MTEHatchEnergy(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 0, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchEnergy(mName, mTier, mDescriptionArray, mTextures);
    }

    /**
     * Only the base texture is returned, so this stub draws no overlay on the hatch, unlike
     * GregTech, whose energy hatch draws its tier's energy input overlay on top of the base.
     */
    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public boolean isEnetInput() { return true; }

    @Override public boolean isInputFacing(ForgeDirection side) {
        return getBaseMetaTileEntity() != null && side == getBaseMetaTileEntity().getFrontFacing();
    }

    @Override public long maxEUInput() { return GTValues.V[mTier]; }

    @Override public long maxEUStore() { return 512L + GTValues.V[mTier + 1] * 2L; }

    @Override public long maxAmperesIn() { return 2L; }
}
