// Stand-in for GT++ (host, not served): GT++'s own fluids, registered when GT++ loads them.
package gtPlusPlus.core.fluids;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;

public final class GTPPFluids {
    public static final Fluid RP1RocketFuel = register("rp1fuel");
    public static final Fluid DenseHydrazineFuelMixture = register("fluid.densehydrazinefuelmixture");
    public static final Fluid CN3H7O3RocketFuel = register("fluid.cn3h7o3");
    public static final Fluid H8N4C2O4RocketFuel = register("fluid.h8n4c2o4");

    private GTPPFluids() {}

    private static Fluid register(String name) {
        if (FluidRegistry.getFluid(name) == null) FluidRegistry.registerFluid(new Fluid(name));
        return FluidRegistry.getFluid(name);
    }
}
