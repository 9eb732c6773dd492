// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.recipe;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import gregtech.api.util.GTRecipe;

public final class RecipeMap<B extends RecipeMapBackend> {
    public static final Map<String, RecipeMap<?>> ALL_RECIPE_MAPS = new HashMap<>();

    public final String unlocalizedName;
    private final B backend;
    private final RecipeCategory defaultCategory;

    RecipeMap(String unlocalizedName, B backend) {
        if (ALL_RECIPE_MAPS.containsKey(unlocalizedName)) {
            throw new IllegalArgumentException("Cannot register recipemap with duplicated unlocalized name: " + unlocalizedName);
        }
        this.unlocalizedName = unlocalizedName;
        this.backend = backend;
        ALL_RECIPE_MAPS.put(unlocalizedName, this);
        this.defaultCategory = new RecipeCategory(unlocalizedName, this);
    }

    public B getBackend() { return backend; }

    public RecipeCategory getDefaultRecipeCategory() { return defaultCategory; }

    public Collection<GTRecipe> getAllRecipes() { return backend.getAllRecipes(); }

    /** Adds the recipe, giving it this map's default category when it has none. */
    public GTRecipe add(GTRecipe recipe) {
        if (recipe.getRecipeCategory() == null) recipe.setRecipeCategory(defaultCategory);
        backend.add(recipe);
        return recipe;
    }
}
