// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.util;

import java.util.List;

import gregtech.api.recipe.RecipeCategory;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public class GTRecipe {
    public ItemStack[] mInputs;
    public ItemStack[] mOutputs;
    public FluidStack[] mFluidInputs;
    public FluidStack[] mFluidOutputs;
    public int[] mInputChances;
    public int[] mOutputChances;
    public int[] mFluidInputChances;
    public int[] mFluidOutputChances;
    public FluidStack[][] mAltFluidInputs;
    public Object mSpecialItems;
    public int mDuration;
    public long mEUt;
    public int mSpecialValue;
    public boolean mEnabled = true;
    public boolean mHidden;
    public boolean mFakeRecipe;
    public boolean mCanBeBuffered = true;
    public boolean mNeedsEmptyOutput;
    public boolean isNBTSensitive;
    public List<Object> owners;
    public List<String> stackTraces;
    private String[] neiDesc;
    private RecipeCategory recipeCategory;
    private final RecipeMetadataStorage metadataStorage = new RecipeMetadataStorage();

    public RecipeCategory getRecipeCategory() { return recipeCategory; }
    public void setRecipeCategory(RecipeCategory category) { recipeCategory = category; }
    public RecipeMetadataStorage getMetadataStorage() { return metadataStorage; }
    public String[] getNeiDesc() { return neiDesc; }
    public void setNeiDesc(String... neiDesc) { this.neiDesc = neiDesc; }

    public static class GTRecipe_WithAlt extends GTRecipe {
        public int[] mOreDictIds;
        public ItemStack[][] mOreDictAlt;
    }
}
