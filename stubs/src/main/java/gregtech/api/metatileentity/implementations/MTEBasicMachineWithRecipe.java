// Stand-in for GregTech 5 (host, not served): a basic machine built for one recipe map.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.recipe.RecipeMap;

public class MTEBasicMachineWithRecipe extends MTEBasicMachine {
    private final RecipeMap<?> recipes;

    public MTEBasicMachineWithRecipe(int id, String name, String regionalName, int tier, RecipeMap<?> recipes) {
        // Always two slots and no description in this stub; GT's constructor takes the input and
        // output slot counts.
        super(id, name, regionalName, tier, 2, new String[0]);
        this.recipes = recipes;
    }

    public MTEBasicMachineWithRecipe(String name, int tier, String[] description, RecipeMap<?> recipes,
            ITexture[][][] textures) {
        super(name, tier, 2, description, textures);
        this.recipes = recipes;
    }

    @Override public RecipeMap<?> getRecipeMap() { return recipes; }

    @Override public gregtech.api.interfaces.metatileentity.IMetaTileEntity newMetaEntity(
            gregtech.api.interfaces.tileentity.IGregTechTileEntity tile) {
        return new MTEBasicMachineWithRecipe(mName, mTier, mDescriptionArray, recipes, mTextures);
    }
}
