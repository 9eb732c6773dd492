// Stand-in for Minecraft Forge fluids (host, not served): fluids and containers hold what is registered.
package net.minecraftforge.fluids;

public class Fluid {
    protected final String fluidName;

    public Fluid(String fluidName) { this.fluidName = fluidName.toLowerCase(java.util.Locale.ENGLISH); }

    public final String getName() { return fluidName; }
}
