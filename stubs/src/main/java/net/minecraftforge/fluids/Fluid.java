// Stand-in for Minecraft Forge fluids (host, not served): fluids and containers hold what is registered.
package net.minecraftforge.fluids;

import net.minecraft.util.IIcon;

public class Fluid {
    protected final String fluidName;
    protected IIcon stillIcon;
    protected IIcon flowingIcon;
    protected int temperature = 295;
    protected int color = 0xFFFFFF;

    public Fluid(String fluidName) { this.fluidName = fluidName.toLowerCase(java.util.Locale.ENGLISH); }

    public final String getName() { return fluidName; }

    /** The id the registry gave the fluid, -1 before it is registered. */
    /** The name shown for the fluid: its lang entry "fluid.name" (the key when absent). */
    public String getLocalizedName(FluidStack stack) {
        // Uses the lower-cased name, where Forge's keys on the name as given or one set with
        // setUnlocalizedName.
        return net.minecraft.util.StatCollector.func_74838_a("fluid." + fluidName);
    }

    public final int getID() { return FluidRegistry.getFluidID(fluidName); }

    public IIcon getStillIcon() { return stillIcon; }
    public IIcon getFlowingIcon() { return flowingIcon; }

    public Fluid setTemperature(int temperature) { this.temperature = temperature; return this; }
    public int getTemperature() { return temperature; }

    public Fluid setColor(int color) { this.color = color; return this; }
    public int getColor() { return color; }
}
