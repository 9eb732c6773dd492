// Stand-in for Applied Energistics 2 (host, not served): a fluid stack with a long amount.
package appeng.api.storage.data;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public interface IAEFluidStack extends IAEStack<IAEFluidStack> {
    /** A plain stack of this fluid, its amount clamped to int. */
    FluidStack getFluidStack();

    Fluid getFluid();
}
