// Stand-in for GoodGenerator (host, not served): its materials, each with a molten fluid registered on first use.
package goodgenerator.items;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class GGMaterial {
    public static final GGMaterial atomicSeparationCatalyst = new GGMaterial("atomicseparationcatalyst");

    private final String name;

    private GGMaterial(String name) { this.name = name; }

    public FluidStack getMolten(int amount) {
        String fluidName = "molten." + name;
        if (FluidRegistry.getFluid(fluidName) == null) FluidRegistry.registerFluid(new Fluid(fluidName));
        return new FluidStack(FluidRegistry.getFluid(fluidName), amount);
    }
}
