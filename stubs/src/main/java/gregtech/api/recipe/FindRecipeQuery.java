// Stand-in for GregTech 5 (host, not served): a recipe search over one recipe map.
package gregtech.api.recipe;

import java.util.function.Predicate;
import java.util.stream.Stream;

import gregtech.api.util.GTRecipe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Finds the first enabled recipe, in the map's order, whose inputs the items and fluids hold and whose EU/t the voltage covers. */
public final class FindRecipeQuery {
    private final RecipeMap<?> map;
    private ItemStack[] items = new ItemStack[0];
    private FluidStack[] fluids = new FluidStack[0];
    private long voltage = Long.MAX_VALUE;
    private Predicate<GTRecipe> filter = recipe -> true;

    FindRecipeQuery(RecipeMap<?> map) { this.map = map; }

    public FindRecipeQuery items(ItemStack... items) {
        this.items = items == null ? new ItemStack[0] : items;
        return this;
    }

    public FindRecipeQuery fluids(FluidStack... fluids) {
        this.fluids = fluids == null ? new FluidStack[0] : fluids;
        return this;
    }

    public FindRecipeQuery voltage(long voltage) {
        this.voltage = voltage;
        return this;
    }

    /**
     * This stub ignores the filter, unlike GregTech's find, which applies it; findAll, in turn,
     * keeps disabled and fake recipes that find skips.
     */
    public GTRecipe find() {
        for (GTRecipe recipe : map.getAllRecipes()) {
            if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mEUt > voltage) continue;
            if (recipe.isRecipeInputEqual(false, fluids, items)) return recipe;
        }
        return null;
    }

    public FindRecipeQuery filter(Predicate<GTRecipe> filter) {
        this.filter = filter;
        return this;
    }

    /** Every recipe, in the map's order, whose inputs the items and fluids hold, within the voltage, that passes the filter. */
    public Stream<GTRecipe> findAll() {
        return map.getAllRecipes().stream()
                .filter(recipe -> recipe.mEUt <= voltage)
                .filter(recipe -> recipe.isRecipeInputEqual(false, fluids, items))
                .filter(filter);
    }
}
