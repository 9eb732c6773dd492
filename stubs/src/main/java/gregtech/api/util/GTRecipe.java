// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.util;

import java.util.ArrayList;
import java.util.List;

import gregtech.api.recipe.RecipeCategory;
import gregtech.api.recipe.RecipeMetadataKey;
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
    public int mEUt;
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

    public <T> T getMetadata(RecipeMetadataKey<T> key) { return key.cast(metadataStorage.getMetadata(key)); }

    /** The recipe's value for the key, or the default when it has none. */
    public <T> T getMetadataOrDefault(RecipeMetadataKey<T> key, T defaultValue) {
        T value = getMetadata(key);
        return value == null ? defaultValue : value;
    }
    /** A copy with copied stacks, the same category and the same metadata. */
    public GTRecipe copy() {
        GTRecipe copy = new GTRecipe();
        copy.mInputs = copyItems(mInputs);
        copy.mOutputs = copyItems(mOutputs);
        copy.mFluidInputs = copyFluids(mFluidInputs);
        copy.mFluidOutputs = copyFluids(mFluidOutputs);
        copy.mInputChances = mInputChances == null ? null : mInputChances.clone();
        copy.mOutputChances = mOutputChances == null ? null : mOutputChances.clone();
        copy.mFluidInputChances = mFluidInputChances == null ? null : mFluidInputChances.clone();
        copy.mFluidOutputChances = mFluidOutputChances == null ? null : mFluidOutputChances.clone();
        copy.mSpecialItems = mSpecialItems;
        copy.mDuration = mDuration;
        copy.mEUt = mEUt;
        copy.mSpecialValue = mSpecialValue;
        copy.mEnabled = mEnabled;
        copy.mHidden = mHidden;
        copy.mFakeRecipe = mFakeRecipe;
        copy.mCanBeBuffered = mCanBeBuffered;
        copy.mNeedsEmptyOutput = mNeedsEmptyOutput;
        copy.isNBTSensitive = isNBTSensitive;
        copy.recipeCategory = recipeCategory;
        copy.neiDesc = neiDesc;
        for (java.util.Map.Entry<RecipeMetadataKey<?>, Object> entry : metadataStorage.getEntries()) copyEntry(copy, entry.getKey(), entry.getValue());
        return copy;
    }

    private static <T> void copyEntry(GTRecipe copy, RecipeMetadataKey<T> key, Object value) {
        copy.metadataStorage.store(key, key.cast(value));
    }

    private static ItemStack[] copyItems(ItemStack[] stacks) {
        if (stacks == null) return null;
        ItemStack[] copy = new ItemStack[stacks.length];
        for (int i = 0; i < stacks.length; i++) copy[i] = stacks[i] == null ? null : stacks[i].func_77946_l();
        return copy;
    }

    private static FluidStack[] copyFluids(FluidStack[] stacks) {
        if (stacks == null) return null;
        FluidStack[] copy = new FluidStack[stacks.length];
        for (int i = 0; i < stacks.length; i++) copy[i] = stacks[i] == null ? null : stacks[i].copy();
        return copy;
    }

    public String[] getNeiDesc() { return neiDesc; }
    public void setNeiDesc(String... neiDesc) { this.neiDesc = neiDesc; }

    /** A copy of the i-th item output, or null. */
    public ItemStack getOutput(int index) {
        return mOutputs == null || index < 0 || index >= mOutputs.length || mOutputs[index] == null ? null
                : mOutputs[index].func_77946_l();
    }

    /** The i-th item output's chance out of 10000; 10000 without chances. */
    public int getInputChance(int index) {
        return mInputChances == null || index < 0 || index >= mInputChances.length ? 10000 : mInputChances[index];
    }

    public int getFluidOutputChance(int index) {
        return mFluidOutputChances == null || index < 0 || index >= mFluidOutputChances.length ? 10000
                : mFluidOutputChances[index];
    }

    public int getOutputChance(int index) {
        return mOutputChances == null || index < 0 || index >= mOutputChances.length ? 10000 : mOutputChances[index];
    }

    /**
     * Whether the given fluids and items hold every input of the recipe (items by item, damage
     * and tag, counted over all stacks; fluids by fluid, summed). With {@code decrease} the inputs
     * are taken from the given stacks.
     */
    public boolean isRecipeInputEqual(boolean decrease, FluidStack[] fluidInputs, ItemStack... inputs) {
        if (mFluidInputs != null) {
            for (FluidStack needed : mFluidInputs) {
                if (needed == null || needed.amount <= 0) continue;
                long held = 0;
                if (fluidInputs != null) for (FluidStack fluid : fluidInputs) if (fluid != null && fluid.isFluidEqual(needed)) held += fluid.amount;
                if (held < needed.amount) return false;
            }
        }
        if (mInputs != null) {
            for (ItemStack needed : mInputs) {
                if (needed == null) continue;
                long held = 0;
                // Matching in this stub never reads isNBTSensitive, whereas GregTech uses that
                // flag to decide whether item tags must agree.
                if (inputs != null) for (ItemStack item : inputs) if (GTUtility.areStacksEqual(item, needed)) held += item.field_77994_a;
                long wanted = 0;
                for (ItemStack same : mInputs) if (same != null && GTUtility.areStacksEqual(same, needed)) wanted += same.field_77994_a;
                // An input of size 0 (a catalyst) is not used up, but must be there.
                if (held < Math.max(1, wanted)) return false;
            }
        }
        if (decrease) {
            if (mFluidInputs != null) {
                for (FluidStack needed : mFluidInputs) {
                    if (needed == null) continue;
                    int left = needed.amount;
                    for (FluidStack fluid : fluidInputs) {
                        if (left <= 0) break;
                        if (fluid != null && fluid.isFluidEqual(needed)) {
                            int taken = Math.min(left, fluid.amount);
                            fluid.amount -= taken;
                            left -= taken;
                        }
                    }
                }
            }
            if (mInputs != null) {
                for (ItemStack needed : mInputs) {
                    if (needed == null) continue;
                    int left = needed.field_77994_a;
                    for (ItemStack item : inputs) {
                        if (left <= 0) break;
                        if (GTUtility.areStacksEqual(item, needed)) {
                            int taken = Math.min(left, item.field_77994_a);
                            item.field_77994_a -= taken;
                            left -= taken;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** An assembly line recipe: ordered inputs, and the data stick research that unlocks it. */
    public static class RecipeAssemblyLine {
        public static final List<RecipeAssemblyLine> sAssemblylineRecipes = new ArrayList<>();

        public ItemStack mResearchItem;
        public int mResearchTime;
        public ItemStack[] mInputs;
        public FluidStack[] mFluidInputs;
        public ItemStack mOutput;
        public int mDuration;
        public int mEUt;
        public ItemStack[][] mOreDictAlt;

        public RecipeAssemblyLine(ItemStack researchItem, int researchTime, ItemStack[] inputs, FluidStack[] fluidInputs,
                ItemStack output, int duration, int eut) {
            mResearchItem = researchItem;
            mResearchTime = researchTime;
            mInputs = inputs;
            mFluidInputs = fluidInputs;
            mOutput = output;
            mDuration = duration;
            mEUt = eut;
            mOreDictAlt = new ItemStack[inputs.length][];
        }
    }

    public static class GTRecipe_WithAlt extends GTRecipe {
        public int[] mOreDictIds;
        public ItemStack[][] mOreDictAlt;

        public GTRecipe_WithAlt() {}

        /** A recipe whose item inputs each accept the alternatives at the same index. */
        public GTRecipe_WithAlt(boolean optimize, ItemStack[] inputs, ItemStack[] outputs, Object specialItems,
                int[] outputChances, int[] inputChances, int[] fluidInputChances, int[] fluidOutputChances,
                FluidStack[] fluidInputs, FluidStack[] fluidOutputs, int duration, int eut, int specialValue,
                ItemStack[][] oreDictAlt, int[] oreDictIds) {
            // The optimize argument is ignored in this stub, and each array is kept just as
            // passed. In GregTech, the recipe constructor uses that flag to reduce the item
            // amounts, fluid amounts and duration by a common factor.
            mInputs = inputs;
            mOutputs = outputs;
            mSpecialItems = specialItems;
            mOutputChances = outputChances;
            mInputChances = inputChances;
            mFluidInputChances = fluidInputChances;
            mFluidOutputChances = fluidOutputChances;
            mFluidInputs = fluidInputs;
            mFluidOutputs = fluidOutputs;
            mDuration = duration;
            mEUt = eut;
            mSpecialValue = specialValue;
            mOreDictAlt = oreDictAlt;
            mOreDictIds = oreDictIds;
        }
    }
}
