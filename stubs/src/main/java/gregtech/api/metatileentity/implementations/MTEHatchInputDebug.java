// Stand-in for GregTech 5 (host, not served): the debug fluid input hatch, which keeps the fluids it is set to.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraftforge.fluids.FluidStack;

public class MTEHatchInputDebug extends MTEHatchInput {
    /** The fluids the hatch is set to give. */
    public FluidStack[] fluidList = new FluidStack[0];

    public MTEHatchInputDebug(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier);
    }

    public MTEHatchInputDebug(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, description, textures);
    }

    public FluidStack[] getFluidList() { return fluidList; }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchInputDebug(mName, mTier, mDescriptionArray, mTextures);
    }
}
