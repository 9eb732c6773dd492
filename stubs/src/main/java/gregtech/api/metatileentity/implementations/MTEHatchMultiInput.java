// Stand-in for GregTech 5 (host, not served): the input hatch holding several fluids, one in each slot.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

public class MTEHatchMultiInput extends MTEHatchInput {
    protected final FluidStack[] mStoredFluid;

    public MTEHatchMultiInput(String name, int slots, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, description, textures);
        mStoredFluid = new FluidStack[slots];
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchMultiInput(mName, mStoredFluid.length, mTier, mDescriptionArray, mTextures);
    }

    public FluidStack[] getStoredFluid() { return mStoredFluid; }

    /** Drains up to the asked amount of that fluid from the slot holding it. */
    @Override public FluidStack drain(ForgeDirection side, FluidStack fluid, boolean doDrain) {
        for (int slot = 0; fluid != null && slot < mStoredFluid.length; slot++) {
            FluidStack held = mStoredFluid[slot];
            if (held == null || !held.isFluidEqual(fluid)) continue;
            FluidStack drained = held.copy();
            drained.amount = Math.min(fluid.amount, held.amount);
            if (doDrain) {
                held.amount -= drained.amount;
                if (held.amount <= 0) mStoredFluid[slot] = null;
                markDirty();
            }
            return drained;
        }
        return null;
    }
}
