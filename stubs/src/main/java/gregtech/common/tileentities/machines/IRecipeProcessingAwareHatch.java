// Stand-in for GregTech 5 (host, not served): a hatch that shows its stock while a recipe is looked for and pays on the end.
package gregtech.common.tileentities.machines;

import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.check.CheckRecipeResult;

public interface IRecipeProcessingAwareHatch {
    /** Refreshes the stock the hatch shows; recipes then take from it in place. */
    void startRecipeProcessing();

    /** Takes from the network what recipes took from the shown stock; fails when the network no longer has it. */
    CheckRecipeResult endRecipeProcessing(MTEMultiBlockBase controller);
}
