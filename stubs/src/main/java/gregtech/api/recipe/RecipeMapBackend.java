// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.recipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import gregtech.api.util.GTRecipe;

/** Stores a map's recipes in insertion order. */
public class RecipeMapBackend {
    private final List<GTRecipe> recipes = new ArrayList<>();

    public Collection<GTRecipe> getAllRecipes() { return Collections.unmodifiableList(new ArrayList<>(recipes)); }

    void add(GTRecipe recipe) { recipes.add(recipe); }

    /** Stores a recipe the map's owner prepared, as adding it does. */
    public GTRecipe compileRecipe(GTRecipe recipe) {
        recipes.add(recipe);
        return recipe;
    }

    public void clearRecipes() { recipes.clear(); }
}
