// Stand-in for Applied Energistics 2 (host, not served): a fluid stack with a long amount.
package appeng.util.item;

import java.util.Objects;

import appeng.api.storage.data.IAEFluidStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public final class AEFluidStack implements IAEFluidStack {
    private final Fluid fluid;
    private final NBTTagCompound tag;
    private long stackSize;

    private AEFluidStack(Fluid fluid, NBTTagCompound tag, long stackSize) {
        this.fluid = fluid;
        this.tag = tag;
        this.stackSize = stackSize;
    }

    /** The AE form of a fluid stack (its amount included), or null for null. */
    public static AEFluidStack create(FluidStack stack) {
        if (stack == null || stack.getFluid() == null) return null;
        return new AEFluidStack(stack.getFluid(), stack.tag == null ? null : (NBTTagCompound) stack.tag.func_74737_b(),
                stack.amount);
    }

    @Override public FluidStack getFluidStack() {
        FluidStack stack = new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, stackSize));
        if (tag != null) stack.tag = (NBTTagCompound) tag.func_74737_b();
        return stack;
    }

    @Override public Fluid getFluid() { return fluid; }

    @Override public long getStackSize() { return stackSize; }

    @Override public IAEFluidStack setStackSize(long size) {
        stackSize = size;
        return this;
    }

    @Override public IAEFluidStack copy() { return new AEFluidStack(fluid, tag, stackSize); }

    @Override public void incStackSize(long amount) { stackSize += amount; }

    @Override public void decStackSize(long amount) { stackSize -= amount; }

    @Override public boolean isSameType(IAEFluidStack other) {
        return other instanceof AEFluidStack && fluid == ((AEFluidStack) other).fluid
                && Objects.equals(tag, ((AEFluidStack) other).tag);
    }

    /** AE counts fluid power by the bucket. */
    @Override public int getAmountPerUnit() { return 1000; }

    @Override public boolean isItem() { return false; }

    @Override public boolean isFluid() { return true; }

    /**
     * Only another AEFluidStack can be equal here, unlike AE2, which also matches a plain
     * FluidStack of the same fluid.
     */
    @Override public boolean equals(Object o) { return o instanceof AEFluidStack && isSameType((AEFluidStack) o); }

    @Override public int hashCode() { return Objects.hash(System.identityHashCode(fluid), tag); }

    @Override public String toString() { return stackSize + "mB " + fluid.getName(); }
}
