// Stand-in for Minecraft dimensions (host, not served): the overworld; SRG member names.
package net.minecraft.world;

public class WorldProviderSurface extends WorldProvider {
    @Override public String func_80007_l() { return "Overworld"; }
}
