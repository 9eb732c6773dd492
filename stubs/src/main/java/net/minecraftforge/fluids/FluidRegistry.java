// Stand-in for Minecraft Forge fluids (host, not served): fluids and containers hold what is registered.
package net.minecraftforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;

/** Fluids by name and by id, ids counted from 1 in registration order; water and lava are there from the start. */
public final class FluidRegistry {
    private static final Map<String, Fluid> FLUIDS = new LinkedHashMap<>();
    private static final Map<String, Integer> IDS = new LinkedHashMap<>();

    public static final Fluid WATER = register(new Fluid("water"));
    public static final Fluid LAVA = register(new Fluid("lava"));

    private FluidRegistry() {}

    private static Fluid register(Fluid fluid) {
        FLUIDS.put(fluid.getName(), fluid);
        IDS.put(fluid.getName(), IDS.size() + 1);
        return fluid;
    }

    /** False when a fluid of that name is registered already. */
    public static boolean registerFluid(Fluid fluid) {
        if (FLUIDS.containsKey(fluid.getName())) return false;
        // No registration event is posted, where Forge's announces each new fluid and its id on
        // the event bus.
        register(fluid);
        return true;
    }

    public static boolean isFluidRegistered(String name) { return FLUIDS.containsKey(name); }

    public static Fluid getFluid(String name) { return FLUIDS.get(name); }

    public static Fluid getFluid(int id) {
        for (Map.Entry<String, Integer> entry : IDS.entrySet()) if (entry.getValue() == id) return FLUIDS.get(entry.getKey());
        return null;
    }

    public static int getFluidID(String name) { return IDS.getOrDefault(name, -1); }

    public static String getFluidName(Fluid fluid) { return fluid == null ? null : fluid.getName(); }

    public static String getFluidName(FluidStack stack) { return stack == null ? null : getFluidName(stack.getFluid()); }

    public static FluidStack getFluidStack(String name, int amount) {
        Fluid fluid = FLUIDS.get(name);
        return fluid == null ? null : new FluidStack(fluid, amount);
    }
}
