// Stand-in for TecTech (host, not served): adds research assembly line recipes to GT's list and display map.
package tectech.recipe;

import gregtech.api.enums.GTValues;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTRecipe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class TTRecipeAdder {
    private TTRecipeAdder() {}

    /**
     * Inputs are stacks or {ore dictionary name, count} pairs. A missing input rejects the
     * recipe; otherwise it is listed with GT's assembly line recipes and shown in their map.
     */
    public static boolean addResearchableAssemblylineRecipe(ItemStack research, int totalComputation, int computationPerSecond,
            int researchEut, int researchAmperage, Object[] inputs, FluidStack[] fluidInputs, ItemStack output,
            int duration, int eut) {
        if (research == null || output == null || inputs == null || inputs.length == 0) return false;
        ItemStack[] stacks = new ItemStack[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] instanceof ItemStack stack) stacks[i] = stack;
            else if (inputs[i] instanceof Object[] pair && pair.length == 2)
                stacks[i] = GTOreDictUnificator.getFirstOre(pair[0], ((Number) pair[1]).longValue());
            if (stacks[i] == null) return false;
        }
        for (FluidStack fluid : fluidInputs) if (fluid == null) return false;
        // Only the assembly line recipe is added; TecTech's also adds the research station recipe
        // that unlocks it from the research item.
        GTRecipe.RecipeAssemblyLine.sAssemblylineRecipes.add(new GTRecipe.RecipeAssemblyLine(research, totalComputation,
                stacks, fluidInputs, output, duration, eut));
        GTValues.RA.stdBuilder().itemInputsUnsafe(stacks).fluidInputs(fluidInputs).itemOutputs(output)
                .duration(duration).eut(eut).addTo(RecipeMaps.assemblylineVisualRecipes);
        return true;
    }
}
