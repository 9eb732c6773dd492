// Stand-in for NotEnoughItems (host, not served): the recipe screen, opened by a recipe handler's id.
package codechicken.nei.recipe;

/** No recipe handler is loaded in the stand-in, so no recipe page opens for any id. */
public class GuiCraftingRecipe {
    private GuiCraftingRecipe() {}

    /** Opens the recipes the handler with this id shows; false when none shows any. */
    public static boolean openRecipeGui(String outputId, Object... results) {
        return false;
    }
}
