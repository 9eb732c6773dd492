// Stand-in for GregTech 5 (host, not served): a hatch, the part of a multiblock that holds its inputs, outputs or energy.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A hatch takes on the casing texture of the multiblock that added it ({@link #updateTexture});
 * the texture id is a page (high bits) and an index (low 7 bits).
 */
public abstract class MTEHatch extends MTEBasicTank {
    private int texturePage;
    private int textureIndex;

    public MTEHatch(int id, String name, String regionalName, int tier, int inventorySlots, String[] description,
            ITexture... textures) {
        super(id, name, regionalName, tier, inventorySlots, description, textures);
    }

    public MTEHatch(String name, int tier, int inventorySlots, String[] description, ITexture[][][] textures) {
        super(name, tier, inventorySlots, description, textures);
    }

    public abstract ITexture[] getTexturesActive(ITexture baseTexture);

    public abstract ITexture[] getTexturesInactive(ITexture baseTexture);

    /** The casing texture the multiblock gave this hatch. */
    public void updateTexture(int id) {
        texturePage = id >> 7;
        textureIndex = id & 127;
    }

    public int getTextureIndex() { return texturePage << 7 | textureIndex; }

    /**
     * In this stub the hatch draws nothing, because the array is always empty and every argument
     * is ignored; in GregTech 5 a hatch shows its casing texture (from the page and index set by
     * updateTexture), with the active or inactive overlay added on its front face.
     */
    @Override public ITexture[] getTexture(IGregTechTileEntity baseMetaTileEntity, ForgeDirection side,
            ForgeDirection facing, int colorIndex, boolean active, boolean redstoneLevel) {
        return new ITexture[0];
    }

    /** Hatches hold no fluid unless they say so. */
    @Override public int getCapacity() { return 0; }

    @Override public boolean isFacingValid(ForgeDirection facing) { return true; }

    /** The amperes a multiblock may draw from this hatch in one tick. */
    public long maxWorkingAmperesIn() { return maxAmperesIn(); }

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        tag.func_74768_a("texturePage", texturePage);
        tag.func_74768_a("textureIndex", textureIndex);
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        texturePage = tag.func_74762_e("texturePage");
        textureIndex = tag.func_74762_e("textureIndex");
    }
}
