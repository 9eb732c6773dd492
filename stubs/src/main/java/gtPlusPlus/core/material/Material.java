// Stand-in for GT++ (host, not served): a GT++ material whose fluid is registered on first use.
package gtPlusPlus.core.material;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public class Material {
    private final String fluidName;

    Material(String fluidName) { this.fluidName = fluidName; }

    public FluidStack getFluidStack(int amount) {
        if (FluidRegistry.getFluid(fluidName) == null) FluidRegistry.registerFluid(new Fluid(fluidName));
        return new FluidStack(FluidRegistry.getFluid(fluidName), amount);
    }
}
