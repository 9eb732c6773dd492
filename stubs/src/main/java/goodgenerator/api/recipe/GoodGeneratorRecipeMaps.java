// Stand-in for GoodGenerator (host, not served): its recipe maps hold the recipes it adds.
package goodgenerator.api.recipe;

import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMapBackend;
import gregtech.api.recipe.RecipeMapBuilder;

public final class GoodGeneratorRecipeMaps {
    public static final RecipeMap<RecipeMapBackend> extremeHeatExchangerFuels =
            RecipeMapBuilder.of("gg.recipe.extreme_heat_exchanger").build();

    private GoodGeneratorRecipeMaps() {}
}
