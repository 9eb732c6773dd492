// Stand-in for GregTech 5 (host, not served): a machine with one fluid tank.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

/**
 * One tank of {@link #getCapacity()} litres in {@link #mFluid}: it fills only with what the tank
 * allows ({@link #isFluidInputAllowed}) and only while it is empty or holds the same fluid, and it
 * drains what it holds; the NBT keeps the fluid.
 */
public abstract class MTEBasicTank extends MTETieredMachineBlock {
    public FluidStack mFluid;

    public MTEBasicTank(int id, String name, String regionalName, int tier, int inventorySlots, String[] description,
            ITexture... textures) {
        super(id, name, regionalName, tier, inventorySlots, description, textures);
    }

    public MTEBasicTank(String name, int tier, int inventorySlots, String[] description, ITexture[][][] textures) {
        super(name, tier, inventorySlots, description, textures);
    }

    @Override public abstract int getCapacity();

    /**
     * Fixed to true in this stub, as is canTankBeEmptied; in GT, MTEBasicTank leaves both abstract
     * for each machine to define.
     */
    public boolean canTankBeFilled() { return true; }

    public boolean canTankBeEmptied() { return true; }

    public boolean isFluidInputAllowed(FluidStack fluid) { return true; }

    public FluidStack getFillableStack() { return mFluid; }

    public FluidStack setFillableStack(FluidStack fluid) {
        mFluid = fluid;
        return mFluid;
    }

    public FluidStack getDrainableStack() { return mFluid; }

    public FluidStack setDrainableStack(FluidStack fluid) {
        mFluid = fluid;
        return mFluid;
    }

    @Override public FluidStack getFluid() { return getDrainableStack(); }

    @Override public int getFluidAmount() { return getDrainableStack() == null ? 0 : getDrainableStack().amount; }

    @Override public FluidTankInfo[] getTankInfo(ForgeDirection side) {
        FluidStack fluid = getDrainableStack();
        return new FluidTankInfo[] {new FluidTankInfo(fluid == null ? null : fluid.copy(), getCapacity())};
    }

    /** Fills as much as fits; returns the litres taken. */
    public int fill(FluidStack fluid, boolean doFill) {
        if (fluid == null || fluid.getFluid() == null || fluid.amount <= 0 || !canTankBeFilled()
                || !isFluidInputAllowed(fluid)) {
            return 0;
        }
        FluidStack held = getFillableStack();
        if (held == null || held.amount <= 0) {
            int taken = Math.min(getCapacity(), fluid.amount);
            if (doFill && taken > 0) {
                FluidStack stored = fluid.copy();
                stored.amount = taken;
                setFillableStack(stored);
                markDirty();
            }
            return taken;
        }
        if (!held.isFluidEqual(fluid)) return 0;
        int taken = Math.min(getCapacity() - held.amount, fluid.amount);
        if (taken <= 0) return 0;
        if (doFill) {
            held.amount += taken;
            markDirty();
        }
        return taken;
    }

    @Override public int fill(ForgeDirection side, FluidStack fluid, boolean doFill) { return fill(fluid, doFill); }

    /** Drains up to {@code maxDrain} litres; an emptied tank holds nothing. */
    public FluidStack drain(int maxDrain, boolean doDrain) {
        FluidStack held = getDrainableStack();
        if (held == null || held.amount <= 0 || maxDrain <= 0 || !canTankBeEmptied()) return null;
        int used = Math.min(maxDrain, held.amount);
        FluidStack drained = held.copy();
        drained.amount = used;
        if (doDrain) {
            held.amount -= used;
            if (held.amount <= 0) setDrainableStack(null);
            markDirty();
        }
        return drained;
    }

    @Override public FluidStack drain(ForgeDirection side, int maxDrain, boolean doDrain) { return drain(maxDrain, doDrain); }

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        if (mFluid != null) tag.func_74782_a("mFluid", mFluid.writeToNBT(new NBTTagCompound()));
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        mFluid = FluidStack.loadFluidStackFromNBT(tag.func_74775_l("mFluid"));
    }
}
