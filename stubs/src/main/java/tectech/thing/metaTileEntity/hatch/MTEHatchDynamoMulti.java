// Stand-in for TecTech (host, not served): the multi-amp dynamo hatch.
package tectech.thing.metaTileEntity.hatch;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.enums.GTValues;
import gregtech.api.metatileentity.implementations.MTEHatch;
import net.minecraftforge.common.util.ForgeDirection;

/** A dynamo giving {@link #Amperes} amps; it stores enough for them. */
public class MTEHatchDynamoMulti extends MTEHatch {
    public final int Amperes;

    public MTEHatchDynamoMulti(int id, String name, String regionalName, int tier, int amperes) {
        super(id, name, regionalName, tier, 0, new String[] {"Multi-amp dynamo hatch"});
        Amperes = amperes;
    }

    public MTEHatchDynamoMulti(String name, int tier, int amperes, String[] description, ITexture[][][] textures) {
        super(name, tier, 0, description, textures);
        Amperes = amperes;
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchDynamoMulti(mName, mTier, Amperes, mDescriptionArray, mTextures);
    }

    /**
     * Both active and inactive states return only the base texture in this stub. TecTech's hatch
     * also layers a dynamo overlay on top of it.
     */
    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public boolean isEnetOutput() { return true; }

    @Override public boolean isOutputFacing(ForgeDirection side) {
        return getBaseMetaTileEntity() != null && side == getBaseMetaTileEntity().getFrontFacing();
    }

    @Override public long maxEUOutput() { return GTValues.V[mTier]; }

    @Override public long maxAmperesOut() { return Amperes; }

    @Override public long maxEUStore() { return 512L + maxEUOutput() * 4L * Amperes; }
}
