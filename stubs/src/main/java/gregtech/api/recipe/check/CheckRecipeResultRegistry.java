// Stand-in for GregTech 5 (host, not served): the recipe check outcomes GT knows.
package gregtech.api.recipe.check;

public final class CheckRecipeResultRegistry {
    public static final CheckRecipeResult SUCCESSFUL = result("success", true);
    public static final CheckRecipeResult NONE = result("none", false);
    public static final CheckRecipeResult NO_RECIPE = result("no_recipe", false);
    public static final CheckRecipeResult ITEM_OUTPUT_FULL = result("item_output_full", false);
    public static final CheckRecipeResult FLUID_OUTPUT_FULL = result("fluid_output_full", false);
    public static final CheckRecipeResult INTERNAL_ERROR = result("internal_error", false);

    private CheckRecipeResultRegistry() {}

    private static CheckRecipeResult result(String id, boolean success) {
        return new CheckRecipeResult() {
            @Override public String getID() { return id; }

            @Override public boolean wasSuccessful() { return success; }

            @Override public String toString() { return id; }
        };
    }

    /** A recipe needing more EU/t than the machine can take. */
    public static CheckRecipeResult insufficientPower(long required) { return result("insufficient_power:" + required, false); }
}
