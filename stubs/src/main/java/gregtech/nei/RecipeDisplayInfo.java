// Stand-in for GregTech 5 (host, not served): what a recipe map's NEI page shows under a recipe.
package gregtech.nei;

import gregtech.api.util.GTRecipe;

public class RecipeDisplayInfo {
    public final GTRecipe recipe;

    public RecipeDisplayInfo(GTRecipe recipe) { this.recipe = recipe; }
}
