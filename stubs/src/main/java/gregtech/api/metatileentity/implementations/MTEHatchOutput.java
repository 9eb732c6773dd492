// Stand-in for GregTech 5 (host, not served): the fluid output hatch of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.IOutputHatch;
import gregtech.api.interfaces.IOutputHatchTransaction;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTUtility;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Holds one fluid of up to 8000 L × 2^tier that the machine puts in; it takes nothing from
 * outside. A locked hatch (mode 8 or 9, locked by name) stores only its locked fluid.
 */
public class MTEHatchOutput extends MTEHatch implements IOutputHatch {
    public String lockedFluidName;
    public byte mMode;

    public MTEHatchOutput(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 4, new String[] {"Fluid Output for Multiblocks"});
    }

    public MTEHatchOutput(int id, String name, String regionalName, int tier, String[] description, int slots) {
        super(id, name, regionalName, tier, slots, description);
    }

    public MTEHatchOutput(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 4, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchOutput(mName, mTier, mDescriptionArray, mTextures);
    }

    /**
     * Both texture methods give the bare casing texture in this stub, while GregTech 5 lays the
     * fluid output face overlay over it.
     */
    @Override public ITexture[] getTexturesActive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public ITexture[] getTexturesInactive(ITexture baseTexture) { return new ITexture[] {baseTexture}; }

    @Override public int getCapacity() { return 8000 * (1 << mTier); }

    /** The machine fills it; pipes and cells from outside do not. */
    @Override public boolean isFluidInputAllowed(FluidStack fluid) { return canStoreFluid(fluid); }

    public boolean outputsSteam() { return mMode != 4 && mMode != 5 && mMode != 8 && mMode != 9; }

    public boolean outputsLiquids() { return mMode != 2 && mMode != 3 && mMode != 6 && mMode != 7; }

    public boolean isFluidLocked() { return lockedFluidName != null && !lockedFluidName.isEmpty(); }

    public String getLockedFluidName() { return lockedFluidName; }

    public void setLockedFluidName(String name) { lockedFluidName = name; }

    public Fluid getLockedFluid() {
        return isFluidLocked() ? FluidRegistry.getFluid(lockedFluidName) : null;
    }

    /** Names the fluid a lock keeps (null clears the name). */
    public void setLockedFluid(Fluid fluid) { lockedFluidName = fluid == null ? null : FluidRegistry.getFluidName(fluid); }

    /** Locks to the named fluid (mode 8), or unlocks to any fluid (mode 0). */
    public void lockFluid(boolean lock) {
        mMode = (byte) (lock ? 8 : 0);
        if (!lock) lockedFluidName = null;
    }

    /**
     * Locks the hatch to this fluid, or unlocks it for a null filter; refused while it holds another
     * fluid.
     */
    public boolean setFilter(FluidStack fluid) {
        if (fluid != null && mFluid != null && mFluid.amount > 0 && !mFluid.isFluidEqual(fluid)) return false;
        setLockedFluid(fluid == null ? null : fluid.getFluid());
        lockFluid(fluid != null);
        return true;
    }

    /** Whether this fluid may go in: a locked hatch takes its fluid only. */
    public boolean canStoreFluid(FluidStack fluid) {
        if (fluid == null) return false;
        return !isFluidLocked() || lockedFluidName.equals(FluidRegistry.getFluidName(fluid.getFluid()));
    }

    public boolean isEmptyAndAcceptsAnyFluid() { return !isFluidLocked() && getFluidAmount() == 0; }

    @Override public IOutputHatchTransaction createTransaction() { return new Transaction(); }

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        tag.func_74774_a("mMode", mMode);
        if (lockedFluidName != null) tag.func_74778_a("lockedFluidName", lockedFluidName);
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        mMode = tag.func_74771_c("mMode");
        lockedFluidName = tag.func_74764_b("lockedFluidName") ? tag.func_74779_i("lockedFluidName") : null;
    }

    /** Stores into a copy of the tank, written back on commit. */
    private final class Transaction implements IOutputHatchTransaction {
        private FluidStack pending = mFluid == null ? null : mFluid.copy();

        @Override public IOutputHatch getHatch() { return MTEHatchOutput.this; }

        @Override public boolean hasAvailableSpace() { return pending == null || pending.amount < getCapacity(); }

        @Override public boolean storePartial(GTUtility.FluidId id, FluidStack stack, long stackSize,
                long fullStackSize) {
            if (stack == null || stack.amount <= 0 || !canStoreFluid(stack)) return false;
            if (pending != null && pending.amount > 0 && !pending.isFluidEqual(stack)) return false;
            int held = pending == null ? 0 : pending.amount;
            int taken = Math.min(stack.amount, getCapacity() - held);
            if (taken <= 0) return false;
            if (pending == null || pending.amount <= 0) {
                pending = stack.copy();
                pending.amount = taken;
            } else {
                pending.amount += taken;
            }
            stack.amount -= taken;
            return true;
        }

        @Override public void complete(GTUtility.FluidId id) {}

        @Override public void commit() {
            mFluid = pending == null ? null : pending.copy();
            markDirty();
        }
    }
}
