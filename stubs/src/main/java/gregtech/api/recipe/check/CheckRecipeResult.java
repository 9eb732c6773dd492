// Stand-in for GregTech 5 (host, not served): the outcome of a multiblock's recipe check.
package gregtech.api.recipe.check;

public interface CheckRecipeResult {
    String getID();

    boolean wasSuccessful();
}
