// Stand-in for GregTech 5 (host, not served): GT's handles on the steam and water fluids of other mods.
package gregtech.api.util;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Steam ("steam"), superheated steam ("ic2superheatedsteam") and distilled water ("ic2distilledwater"), registered on first use. */
public final class GTModHandler {
    private GTModHandler() {}

    private static Fluid fluid(String name) {
        Fluid fluid = FluidRegistry.getFluid(name);
        if (fluid == null) {
            FluidRegistry.registerFluid(new Fluid(name));
            fluid = FluidRegistry.getFluid(name);
        }
        return fluid;
    }

    private static FluidStack stack(String name, long amount) {
        return new FluidStack(fluid(name), (int) Math.max(0, Math.min(Integer.MAX_VALUE, amount)));
    }

    public static FluidStack getSteam(long amount) { return stack("steam", amount); }

    public static FluidStack getSuperHeatedSteam(long amount) { return stack("ic2superheatedsteam", amount); }

    public static FluidStack getDistilledWater(long amount) { return stack("ic2distilledwater", amount); }

    public static boolean isSteam(FluidStack fluid) { return fluid != null && fluid.getFluid() == fluid("steam"); }

    public static boolean isSuperHeatedSteam(FluidStack fluid) {
        return fluid != null && fluid.getFluid() == fluid("ic2superheatedsteam");
    }

    public static boolean isAnySteam(FluidStack fluid) { return isSteam(fluid) || isSuperHeatedSteam(fluid); }
}
