/*
 * Helpers for recipes that carry a QFT_CATALYST metadata stack. One sums how much of that catalyst
 * a set of stacks holds. The other builds a copy of the recipe with the catalyst appended as an
 * extra input and the output chances spread evenly.
 */
package com.velvelia.gtsr.common.critical;

import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeConstants;

import java.util.Arrays;

import net.minecraft.item.ItemStack;

public final class CriticalAdvancedRecipes {

    private CriticalAdvancedRecipes() {}

    public static int qftCatalysts(GTRecipe recipe, ItemStack[] items) {
        ItemStack required = recipe.getMetadata(GTRecipeConstants.QFT_CATALYST);
        if (required == null) return 0;
        // Summing in a long and capping at Integer.MAX_VALUE keeps the int cast below in range,
        // and negative field_77994_a values add nothing.
        long count = 0;
        for (ItemStack item : items)
            if (item != null && item.func_77969_a(required) && ItemStack.func_77970_a(item, required))
                count = Math.min(Integer.MAX_VALUE, count + Math.max(0, item.field_77994_a));
        return (int) count;
    }

    public static GTRecipe qftBase(GTRecipe original) {
        ItemStack required = original.getMetadata(GTRecipeConstants.QFT_CATALYST);
        if (required == null) return null;
        GTRecipe recipe = original.copy();
        recipe.mInputs = Arrays.copyOf(recipe.mInputs, recipe.mInputs.length + 1);
        ItemStack catalyst = required.func_77946_l(); catalyst.field_77994_a = 0;
        recipe.mInputs[recipe.mInputs.length - 1] = catalyst;
        int outputCount = recipe.mOutputs.length + recipe.mFluidOutputs.length;
        // With no item or fluid outputs there are no chances to spread, so null is returned, as it
        // is when no catalyst is set.
        if (outputCount == 0) return null;
        recipe.mOutputChances = new int[recipe.mOutputs.length];
        recipe.mFluidOutputChances = new int[recipe.mFluidOutputs.length];
        // Each output gets 10000 divided by the total output count, remainder dropped; for
        // example, two item outputs and one fluid output give 3333 each.
        Arrays.fill(recipe.mOutputChances, 10000 / outputCount);
        Arrays.fill(recipe.mFluidOutputChances, 10000 / outputCount);
        return recipe;
    }

}
