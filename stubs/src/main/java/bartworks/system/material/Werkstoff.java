// Stand-in for bartworks (host, not served): a bartworks material whose fluid or gas is registered on first use.
package bartworks.system.material;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public class Werkstoff {
    private final String fluidName;

    Werkstoff(String fluidName) { this.fluidName = fluidName; }

    public FluidStack getFluidOrGas(int amount) {
        if (FluidRegistry.getFluid(fluidName) == null) FluidRegistry.registerFluid(new Fluid(fluidName));
        return new FluidStack(FluidRegistry.getFluid(fluidName), amount);
    }
}
