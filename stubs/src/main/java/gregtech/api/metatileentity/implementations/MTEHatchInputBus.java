// Stand-in for GregTech 5 (host, not served): the item input bus of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.RecipeMap;
import net.minecraft.item.ItemStack;

/**
 * (tier + 1)² item slots, plus one circuit slot after them that recipes read but never use up.
 */
public class MTEHatchInputBus extends MTEHatch {
    public RecipeMap<?> mRecipeMap;
    public boolean disableSort;
    public boolean disableFilter = true;
    public boolean disableLimited = true;

    public MTEHatchInputBus(int id, String name, String regionalName, int tier) {
        this(id, name, regionalName, tier, getSlots(tier) + 1);
    }

    public MTEHatchInputBus(int id, String name, String regionalName, int tier, int slots) {
        super(id, name, regionalName, tier, slots, new String[] {"Item Input for Multiblocks"});
    }

    public MTEHatchInputBus(String name, int tier, String[] description, ITexture[][][] textures) {
        this(name, tier, getSlots(tier) + 1, description, textures);
    }

    public MTEHatchInputBus(String name, int tier, int slots, String[] description, ITexture[][][] textures) {
        super(name, tier, slots, description, textures);
    }

    public static int getSlots(int tier) { return (1 + tier) * (1 + tier); }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchInputBus(mName, mTier, mInventory.length, mDescriptionArray, mTextures);
    }

    /**
     * Only the base texture is returned here, so the bus shows no overlay, unlike GregTech, whose
     * input bus draws its item input overlay on top of the base.
     */
    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    /** The circuit slot: the last slot. */
    public int getCircuitSlot() { return mInventory.length - 1; }

    public boolean allowSelectCircuit() { return true; }

    /** Recipes consume from every slot but the circuit slot. */
    @Override public boolean isItemValidForSlot(int slot, ItemStack stack) {
        return slot != getCircuitSlot() && (disableFilter || mRecipeMap == null || mRecipeMap.containsInput(stack));
    }

    /** Merges equal stacks and moves stacks to the front, as GT does after a recipe took items. */
    public void updateSlots() {
        int last = getCircuitSlot();
        for (int i = 0; i < last; i++) {
            if (mInventory[i] != null && mInventory[i].field_77994_a <= 0) mInventory[i] = null;
        }
        if (disableSort) return;
        for (int i = 0; i < last; i++) {
            for (int j = i + 1; j < last && mInventory[i] != null; j++) {
                ItemStack other = mInventory[j];
                if (other != null && gregtech.api.util.GTUtility.areStacksEqual(mInventory[i], other)) {
                    int room = Math.min(other.field_77994_a, 64 - mInventory[i].field_77994_a);
                    if (room > 0) {
                        mInventory[i].field_77994_a += room;
                        other.field_77994_a -= room;
                        if (other.field_77994_a <= 0) mInventory[j] = null;
                    }
                }
            }
        }
        int free = 0;
        for (int i = 0; i < last; i++) {
            if (mInventory[i] != null) {
                ItemStack stack = mInventory[i];
                mInventory[i] = null;
                mInventory[free++] = stack;
            }
        }
    }

    public void setRecipeMap(RecipeMap<?> recipeMap) { mRecipeMap = recipeMap; }
}
