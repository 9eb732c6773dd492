// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.recipe;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class RecipeMap<B extends RecipeMapBackend> {
    public static final Map<String, RecipeMap<?>> ALL_RECIPE_MAPS = new HashMap<>();

    public final String unlocalizedName;
    private final B backend;
    private final RecipeCategory defaultCategory;
    private final RecipeMapFrontend frontend;

    RecipeMap(String unlocalizedName, B backend, RecipeMapFrontend frontend) {
        if (ALL_RECIPE_MAPS.containsKey(unlocalizedName)) {
            throw new IllegalArgumentException("Cannot register recipemap with duplicated unlocalized name: " + unlocalizedName);
        }
        this.unlocalizedName = unlocalizedName;
        this.backend = backend;
        this.frontend = frontend;
        ALL_RECIPE_MAPS.put(unlocalizedName, this);
        this.defaultCategory = new RecipeCategory(unlocalizedName, this);
    }

    public B getBackend() { return backend; }

    public RecipeMapFrontend getFrontend() { return frontend; }

    /** Amperes a recipe of the map may draw at its voltage. */
    public int getAmperage() { return 1; }

    /** A search of the map's recipes against inputs, a voltage and a filter. */
    public FindRecipeQuery findRecipeQuery() { return new FindRecipeQuery(this); }

    public RecipeCategory getDefaultRecipeCategory() { return defaultCategory; }

    public Collection<GTRecipe> getAllRecipes() { return backend.getAllRecipes(); }

    /** Whether some recipe of the map takes this item as an input. */
    public boolean containsInput(ItemStack stack) {
        if (stack == null) return false;
        for (GTRecipe recipe : getAllRecipes()) {
            if (recipe.mInputs != null) for (ItemStack input : recipe.mInputs) if (GTUtility.areStacksEqual(input, stack)) return true;
        }
        return false;
    }

    /** Whether some recipe of the map takes this fluid as an input. */
    public boolean containsInput(FluidStack fluid) {
        if (fluid == null) return false;
        for (GTRecipe recipe : getAllRecipes()) {
            if (recipe.mFluidInputs != null) for (FluidStack input : recipe.mFluidInputs) if (fluid.isFluidEqual(input)) return true;
        }
        return false;
    }

    /** Adds the recipe, giving it this map's default category when it has none. */
    public GTRecipe add(GTRecipe recipe) {
        if (recipe.getRecipeCategory() == null) recipe.setRecipeCategory(defaultCategory);
        backend.add(recipe);
        return recipe;
    }
}
