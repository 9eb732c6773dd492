// Stand-in for GregTech 5 (host, not served): the data access hatch; the data sticks in its slots carry assembly line recipes.
package gregtech.api.metatileentity.implementations;

import java.util.ArrayList;
import java.util.List;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;
import net.minecraft.item.ItemStack;

/**
 * Its slots hold data sticks; {@link #getAssemblyLineRecipes} gives the assembly line recipes the
 * sticks name.
 */
public class MTEHatchDataAccess extends MTEHatch {
    public MTEHatchDataAccess(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 16, new String[] {"Data Access for Multiblocks"});
    }

    public MTEHatchDataAccess(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 16, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchDataAccess(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    /** The assembly line recipes whose output the "output" item in a stick's tag names. */
    public List<GTRecipe.RecipeAssemblyLine> getAssemblyLineRecipes() {
        List<GTRecipe.RecipeAssemblyLine> result = new ArrayList<>();
        for (ItemStack stick : mInventory) {
            if (stick == null || stick.func_77978_p() == null || !stick.func_77978_p().func_74764_b("output")) continue;
            ItemStack output = ItemStack.func_77949_a(stick.func_77978_p().func_74775_l("output"));
            for (GTRecipe.RecipeAssemblyLine recipe : GTRecipe.RecipeAssemblyLine.sAssemblylineRecipes) {
                if (GTUtility.areStacksEqual(recipe.mOutput, output) && !result.contains(recipe)) result.add(recipe);
            }
        }
        return result;
    }
}
