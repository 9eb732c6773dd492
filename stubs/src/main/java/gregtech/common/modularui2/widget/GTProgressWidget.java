// Stand-in for GregTech 5 (host, not served): GT's progress bar.
package gregtech.common.modularui2.widget;

import com.cleanroommc.modularui.drawable.UITexture;
import com.cleanroommc.modularui.widgets.ProgressWidget;

import gregtech.api.recipe.RecipeMap;

/**
 * A ModularUI2 progress widget that can stand for a recipe map in NEI (clicking it shows the map's
 * recipes).
 */
public class GTProgressWidget extends ProgressWidget {
    private RecipeMap<?> neiTransferRectMap;

    /** Clicking the bar shows the recipe map's recipes. */
    public GTProgressWidget neiTransferRect(RecipeMap<?> recipeMap) {
        this.neiTransferRectMap = recipeMap;
        return this;
    }

    public RecipeMap<?> getNeiTransferRectMap() { return neiTransferRectMap; }

    @Override
    public GTProgressWidget texture(UITexture texture, int imageSize) {
        super.texture(texture, imageSize);
        return this;
    }

    /** A left click with a recipe map set is taken (NEI would show the recipes; there is no NEI screen here). */
    @Override
    public Result onMousePressed(int mouseButton) {
        Result result = super.onMousePressed(mouseButton);
        if (result.accepts()) return result;
        return neiTransferRectMap != null && mouseButton == 0 ? Result.SUCCESS : Result.IGNORE;
    }
}
