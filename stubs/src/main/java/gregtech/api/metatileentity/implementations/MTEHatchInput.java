// Stand-in for GregTech 5 (host, not served): the fluid input hatch of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.RecipeMap;
import net.minecraftforge.fluids.FluidStack;

/**
 * Holds one fluid of up to 8000 L × 2^tier; fills from outside, drains into the machine. With
 * its filter switched on (a screwdriver turns it on; it is off as placed), only the input fluids of
 * the map the multiblock set ({@link #mRecipeMap}) are let in.
 */
public class MTEHatchInput extends MTEHatch {
    public RecipeMap<?> mRecipeMap;
    public boolean disableFilter = true;

    public MTEHatchInput(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 3, new String[] {"Fluid Input for Multiblocks"});
    }

    public MTEHatchInput(int id, String name, String regionalName, int tier, String[] description) {
        super(id, name, regionalName, tier, 3, description);
    }

    public MTEHatchInput(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 3, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchInput(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public int getCapacity() { return 8000 * (1 << mTier); }

    @Override public boolean isFluidInputAllowed(FluidStack fluid) {
        return disableFilter || mRecipeMap == null || mRecipeMap.containsInput(fluid);
    }

    public void setRecipeMap(RecipeMap<?> recipeMap) { mRecipeMap = recipeMap; }
}
