// Stand-in for GT++ (host, not served): the recipe equality and the cell-to-fluid recipe converter.
package gtPlusPlus.xmod.gregtech.loaders;

import java.util.ArrayList;
import java.util.List;

import gregtech.api.recipe.RecipeMap;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeBuilder;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidContainerRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Rewrites each recipe of the input map for a machine with fluid hatches: filled cells become
 * fluids, empty cells are dropped, and the result is added to the output map.
 */
public final class RecipeGenMultisUsingFluidInsteadOfCells {
    private RecipeGenMultisUsingFluidInsteadOfCells() {}

    public static int generateRecipesNotUsingCells(RecipeMap<?> input, RecipeMap<?> output) {
        int generated = 0;
        for (GTRecipe recipe : input.getAllRecipes()) {
            List<ItemStack> itemsIn = new ArrayList<>(), itemsOut = new ArrayList<>();
            List<FluidStack> fluidsIn = new ArrayList<>(), fluidsOut = new ArrayList<>();
            split(recipe.mInputs, recipe.mFluidInputs, itemsIn, fluidsIn);
            split(recipe.mOutputs, recipe.mFluidOutputs, itemsOut, fluidsOut);
            GTRecipeBuilder.builder()
                    .itemInputsUnsafe(itemsIn.toArray(new ItemStack[0]))
                    .itemOutputs(itemsOut.toArray(new ItemStack[0]))
                    .fluidInputs(fluidsIn.toArray(new FluidStack[0]))
                    .fluidOutputs(fluidsOut.toArray(new FluidStack[0]))
                    .duration(recipe.mDuration)
                    .eut(recipe.mEUt)
                    .build()
                    .ifPresent(output::add);
            generated++;
        }
        return generated;
    }

    private static void split(ItemStack[] items, FluidStack[] fluids, List<ItemStack> itemsOut, List<FluidStack> fluidsOut) {
        for (FluidStack fluid : fluids) if (fluid != null) fluidsOut.add(fluid.copy());
        for (ItemStack stack : items) {
            if (stack == null || FluidContainerRegistry.isEmptyContainer(stack)) continue;
            FluidStack contained = FluidContainerRegistry.getFluidForFilledItem(stack);
            if (contained == null) {
                itemsOut.add(stack.func_77946_l());
                continue;
            }
            contained.amount *= stack.field_77994_a;
            fluidsOut.add(contained);
        }
    }
}
