// Stand-in for GregTech 5 (host, not served): how NEI reads a recipe map's recipes.
package gregtech.api.recipe;

import java.util.function.Function;

import gregtech.api.util.GTRecipe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** The inputs NEI shows for a recipe: its own unless the map gives getters. */
public final class NEIRecipeProperties {
    public final Function<GTRecipe, ItemStack[]> itemInputsGetter;
    public final Function<GTRecipe, FluidStack[]> fluidInputsGetter;

    NEIRecipeProperties(Function<GTRecipe, ItemStack[]> itemInputsGetter, Function<GTRecipe, FluidStack[]> fluidInputsGetter) {
        this.itemInputsGetter = itemInputsGetter;
        this.fluidInputsGetter = fluidInputsGetter;
    }

    public static NEIRecipePropertiesBuilder builder() { return new NEIRecipePropertiesBuilder(); }
}
