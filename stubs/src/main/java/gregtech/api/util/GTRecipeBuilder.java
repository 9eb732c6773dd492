// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.util;

import java.util.Optional;

import gregtech.api.recipe.RecipeCategory;
import gregtech.api.recipe.RecipeMetadataKey;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Collects a recipe's fields, then builds it; a recipe with no inputs of any kind is rejected. */
public final class GTRecipeBuilder {
    private final GTRecipe recipe = new GTRecipe();
    private final RecipeMetadataStorage metadata = new RecipeMetadataStorage();
    private boolean forceOreDict;

    private GTRecipeBuilder() {
        recipe.mInputs = new ItemStack[0];
        recipe.mOutputs = new ItemStack[0];
        recipe.mFluidInputs = new FluidStack[0];
        recipe.mFluidOutputs = new FluidStack[0];
    }

    public static GTRecipeBuilder builder() { return new GTRecipeBuilder(); }

    public GTRecipeBuilder itemInputsUnsafe(ItemStack... inputs) { recipe.mInputs = inputs; return this; }

    /** Item inputs given as stacks, or as {ore dictionary name, count} pairs such as a circuit of a tier. */
    public GTRecipeBuilder itemInputs(Object... inputs) {
        ItemStack[] stacks = new ItemStack[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] instanceof ItemStack stack) {
                stacks[i] = stack;
            } else if (inputs[i] instanceof Object[] pair && pair.length == 2) {
                stacks[i] = GTOreDictUnificator.getFirstOre(pair[0], ((Number) pair[1]).longValue());
                if (stacks[i] == null) throw new IllegalArgumentException("No stack for " + pair[0]);
            } else {
                throw new IllegalArgumentException("Unsupported recipe input " + inputs[i]);
            }
        }
        recipe.mInputs = stacks;
        return this;
    }

    /** Builds the recipe and adds it to the map; an invalid recipe adds nothing. */
    public java.util.Collection<GTRecipe> addTo(gregtech.api.recipe.RecipeMap<?> map) {
        java.util.List<GTRecipe> added = new java.util.ArrayList<>();
        // In this stub the built recipe goes only to the given map, once; GregTech's addTo hands
        // the builder to the map, which can also add recipes to maps downstream of it.
        build().ifPresent(built -> added.add(map.add(built)));
        return added;
    }
    public GTRecipeBuilder itemOutputs(ItemStack... outputs) { recipe.mOutputs = outputs; return this; }
    public GTRecipeBuilder fluidInputs(FluidStack... inputs) { recipe.mFluidInputs = inputs; return this; }
    public GTRecipeBuilder fluidOutputs(FluidStack... outputs) { recipe.mFluidOutputs = outputs; return this; }
    public GTRecipeBuilder duration(int ticks) { recipe.mDuration = ticks; return this; }
    public GTRecipeBuilder eut(long eut) { recipe.mEUt = (int) eut; return this; }
    public GTRecipeBuilder special(Object special) { recipe.mSpecialItems = special; return this; }
    public GTRecipeBuilder specialValue(int value) { recipe.mSpecialValue = value; return this; }
    public GTRecipeBuilder recipeCategory(RecipeCategory category) { recipe.setRecipeCategory(category); return this; }
    public GTRecipeBuilder setNEIDesc(String... desc) { recipe.setNeiDesc(desc); return this; }
    public GTRecipeBuilder disabled() { recipe.mEnabled = false; return this; }
    public GTRecipeBuilder hidden() { recipe.mHidden = true; return this; }
    public GTRecipeBuilder fake() { recipe.mFakeRecipe = true; return this; }
    public GTRecipeBuilder noBuffer() { recipe.mCanBeBuffered = false; return this; }
    public GTRecipeBuilder needsEmptyOutput() { recipe.mNeedsEmptyOutput = true; return this; }
    public GTRecipeBuilder nbtSensitive() { recipe.isNBTSensitive = true; return this; }
    public GTRecipeBuilder forceOreDictInput() { forceOreDict = true; return this; }
    public <T> GTRecipeBuilder metadata(RecipeMetadataKey<T> key, T value) { metadata.store(key, value); return this; }

    public Optional<GTRecipe> build() { return valid() ? Optional.of(fill(new GTRecipe())) : Optional.empty(); }

    public Optional<GTRecipe.GTRecipe_WithAlt> buildWithAlt() {
        return valid() && forceOreDict ? Optional.of(fill(new GTRecipe.GTRecipe_WithAlt())) : Optional.empty();
    }

    private boolean valid() { return recipe.mInputs.length + recipe.mFluidInputs.length > 0; }

    private <R extends GTRecipe> R fill(R out) {
        out.mInputs = recipe.mInputs;
        out.mOutputs = recipe.mOutputs;
        out.mFluidInputs = recipe.mFluidInputs;
        out.mFluidOutputs = recipe.mFluidOutputs;
        out.mDuration = recipe.mDuration;
        out.mEUt = recipe.mEUt;
        out.mSpecialItems = recipe.mSpecialItems;
        out.mSpecialValue = recipe.mSpecialValue;
        out.mEnabled = recipe.mEnabled;
        out.mHidden = recipe.mHidden;
        out.mFakeRecipe = recipe.mFakeRecipe;
        out.mCanBeBuffered = recipe.mCanBeBuffered;
        out.mNeedsEmptyOutput = recipe.mNeedsEmptyOutput;
        out.isNBTSensitive = recipe.isNBTSensitive;
        out.setRecipeCategory(recipe.getRecipeCategory());
        out.setNeiDesc(recipe.getNeiDesc());
        for (java.util.Map.Entry<RecipeMetadataKey<?>, Object> entry : metadata.getEntries()) store(out, entry.getKey(), entry.getValue());
        return out;
    }

    private static <T> void store(GTRecipe out, RecipeMetadataKey<T> key, Object value) {
        out.getMetadataStorage().store(key, key.cast(value));
    }
}
