// Stand-in for GregTech 5 (host, not served): how NEI reads a recipe map's recipes.
package gregtech.api.recipe;

import java.util.function.Function;

import gregtech.api.util.GTRecipe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class NEIRecipePropertiesBuilder {
    private Function<GTRecipe, ItemStack[]> itemInputsGetter = recipe -> recipe.mInputs;
    private Function<GTRecipe, FluidStack[]> fluidInputsGetter = recipe -> recipe.mFluidInputs;

    NEIRecipePropertiesBuilder() {}

    public NEIRecipePropertiesBuilder itemInputsGetter(Function<GTRecipe, ItemStack[]> getter) { itemInputsGetter = getter; return this; }
    public NEIRecipePropertiesBuilder fluidInputsGetter(Function<GTRecipe, FluidStack[]> getter) { fluidInputsGetter = getter; return this; }

    public NEIRecipeProperties build() { return new NEIRecipeProperties(itemInputsGetter, fluidInputsGetter); }
}
