// Stand-in for Minecraft Forge fluids (host, not served): fluids and containers hold what is registered.
package net.minecraftforge.fluids;

import net.minecraft.nbt.NBTTagCompound;

public class FluidStack {
    public int amount;
    public NBTTagCompound tag;
    private final Fluid fluid;

    public FluidStack(Fluid fluid, int amount) {
        // Holds the fluid itself, so an unregistered fluid still comes back from getFluid; Forge's
        // stores the registry id and looks the fluid up.
        this.fluid = fluid;
        this.amount = amount;
    }

    /** The same fluid (and tag) in another amount. */
    public FluidStack(FluidStack stack, int amount) {
        this(stack.fluid, amount);
        if (stack.tag != null) tag = (NBTTagCompound) stack.tag.func_74737_b();
    }

    public Fluid getFluid() { return fluid; }

    public NBTTagCompound writeToNBT(NBTTagCompound nbt) {
        nbt.func_74778_a("FluidName", FluidRegistry.getFluidName(fluid));
        nbt.func_74768_a("Amount", amount);
        if (tag != null) nbt.func_74782_a("Tag", tag.func_74737_b());
        return nbt;
    }

    /** The stack a compound written by {@link #writeToNBT} holds, or null for none or an unknown fluid. */
    public static FluidStack loadFluidStackFromNBT(NBTTagCompound nbt) {
        if (nbt == null || !nbt.func_74764_b("FluidName")) return null;
        Fluid fluid = FluidRegistry.getFluid(nbt.func_74779_i("FluidName"));
        if (fluid == null) return null;
        FluidStack stack = new FluidStack(fluid, nbt.func_74762_e("Amount"));
        if (nbt.func_150297_b("Tag", 10)) stack.tag = (NBTTagCompound) nbt.func_74775_l("Tag").func_74737_b();
        return stack;
    }

    public FluidStack copy() {
        FluidStack copy = new FluidStack(fluid, amount);
        if (tag != null) copy.tag = (NBTTagCompound) tag.func_74737_b();
        return copy;
    }

    public boolean isFluidEqual(FluidStack other) {
        return other != null && fluid == other.fluid && (tag == null ? other.tag == null : tag.equals(other.tag));
    }

    /** Same fluid, tag and amount. */
    public boolean isFluidStackIdentical(FluidStack other) { return isFluidEqual(other) && amount == other.amount; }

    /** The translated name of the fluid ("fluid." and its name). */
    public String getLocalizedName() { return net.minecraft.util.StatCollector.func_74838_a("fluid." + fluid.getName()); }

    @Override public String toString() { return amount + "mB " + fluid.getName(); }
}
