// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer;

/** One 16-block chunk section's display lists. */
public class WorldRenderer {
    public boolean field_78927_l;
    private final boolean[] skipRenderPass = {true, true};

    /** Whether both render passes are empty. */
    public boolean func_78906_e() { return skipRenderPass[0] && skipRenderPass[1]; }
}
