// Stand-in for GregTech 5 (host, not served): the maintenance hatch of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.item.ItemStack;

/** Maintenance never breaks down in the stand-in, so the automatic hatch (mAuto) needs no supplies. */
public class MTEHatchMaintenance extends MTEHatch {
    public final boolean mAuto;

    public MTEHatchMaintenance(int id, String name, String regionalName, int tier) {
        this(id, name, regionalName, tier, false);
    }

    public MTEHatchMaintenance(int id, String name, String regionalName, int tier, boolean auto) {
        super(id, name, regionalName, tier, 1, new String[] {"For maintaining Multiblocks"});
        mAuto = auto;
    }

    public MTEHatchMaintenance(String name, int tier, boolean auto, String[] description, ITexture[][][] textures) {
        super(name, tier, 1, description, textures);
        mAuto = auto;
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchMaintenance(mName, mTier, mAuto, mDescriptionArray, mTextures);
    }

    /** What the automatic hatch uses up per repair: nothing, as nothing breaks. */
    public static ItemStack[] getAutoMaintenanceInputs() { return new ItemStack[0]; }

    /**
     * Both texture methods give the bare casing texture in this stub, while GregTech 5 lays the
     * maintenance hatch's face overlay over it.
     */
    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }
}
