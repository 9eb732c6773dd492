// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.recipe;

import java.util.HashMap;
import java.util.Map;

public final class RecipeCategory {
    public static final Map<String, RecipeCategory> ALL_RECIPE_CATEGORIES = new HashMap<>();

    public final String unlocalizedName;
    public final RecipeMap<?> recipeMap;

    RecipeCategory(String unlocalizedName, RecipeMap<?> recipeMap) {
        if (ALL_RECIPE_CATEGORIES.containsKey(unlocalizedName)) {
            throw new IllegalArgumentException("Cannot register recipe category with duplicated unlocalized name: " + unlocalizedName);
        }
        this.unlocalizedName = unlocalizedName;
        this.recipeMap = recipeMap;
        ALL_RECIPE_CATEGORIES.put(unlocalizedName, this);
    }
}
