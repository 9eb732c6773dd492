// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.server.AppliedMixins;

/** The world renderer. Drawing needs a GL context, which this host has not: the passes only run their hooks. */
public class RenderGlobal {
    /** The world drawn. */
    public WorldClient field_72769_h;
    /** The client (private in the host). */
    public Minecraft field_72777_q;
    /** The stars' display list (private in the host). */
    public int field_72772_v;

    /** The clouds, fast. */
    public void func_72718_b(float partialTicks) {
        AppliedMixins.inject(this, RenderGlobal.class, "func_72718_b", "(F)V", "HEAD", partialTicks);
    }

    /** The clouds, fancy. */
    public void func_72735_c(float partialTicks) {
        AppliedMixins.inject(this, RenderGlobal.class, "func_72735_c", "(F)V", "HEAD", partialTicks);
    }
}
