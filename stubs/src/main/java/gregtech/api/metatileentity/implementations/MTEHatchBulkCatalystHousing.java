// Stand-in for GregTech 5 (host, not served): the bulk catalyst housing, one catalyst kind held in bulk.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Holds up to {@link #getItemCapacity()} of a single catalyst item: the stack kind and a count. */
public class MTEHatchBulkCatalystHousing extends MTEHatch {
    private ItemStack itemStack;
    private int itemCount;

    public MTEHatchBulkCatalystHousing(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 1, new String[] {"Bulk catalyst storage for Multiblocks"});
    }

    public MTEHatchBulkCatalystHousing(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 1, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchBulkCatalystHousing(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    public int getItemCapacity() { return 65536 * (mTier + 1); }

    public ItemStack getItemStack() { return itemStack; }

    public int getItemCount() { return itemStack == null ? 0 : itemCount; }

    /** Sets the catalyst and its count; a zero count empties it. */
    public void setItemStack(ItemStack stack, int count) {
        if (stack == null || count <= 0) {
            itemStack = null;
            itemCount = 0;
            return;
        }
        itemStack = stack.func_77946_l();
        itemStack.field_77994_a = 1;
        itemCount = Math.min(count, getItemCapacity());
    }

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        if (itemStack != null) tag.func_74782_a("itemStack", itemStack.func_77955_b(new NBTTagCompound()));
        tag.func_74768_a("itemCount", itemCount);
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        itemStack = tag.func_74764_b("itemStack") ? ItemStack.func_77949_a(tag.func_74775_l("itemStack")) : null;
        itemCount = tag.func_74762_e("itemCount");
    }
}
