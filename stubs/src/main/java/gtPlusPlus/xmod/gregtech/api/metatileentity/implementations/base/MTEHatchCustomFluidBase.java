// Stand-in for GT++ (host, not served): an input hatch that takes one fluid only (the steam hatch is one).
package gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/** Holds up to its capacity of its one fluid. */
public class MTEHatchCustomFluidBase extends MTEHatchInput {
    public final Fluid mLockedFluid;
    public final int mFluidCapacity;

    public MTEHatchCustomFluidBase(Fluid fluid, int capacity, int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, new String[] {"Holds " + capacity + "L of " + fluid.getName()});
        mLockedFluid = fluid;
        mFluidCapacity = capacity;
    }

    public MTEHatchCustomFluidBase(Fluid fluid, int capacity, String name, int tier, String[] description,
            ITexture[][][] textures) {
        super(name, tier, description, textures);
        mLockedFluid = fluid;
        mFluidCapacity = capacity;
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchCustomFluidBase(mLockedFluid, mFluidCapacity, mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public int getCapacity() { return mFluidCapacity; }

    @Override public boolean isFluidInputAllowed(FluidStack fluid) { return fluid != null && fluid.getFluid() == mLockedFluid; }
}
