// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;

/** Entity rendering; no entity renderers are registered in the stand-in. */
public class RenderManager {
    public static RenderManager field_78727_a = new RenderManager();
    public static double field_78725_b;
    public static double field_78726_c;
    public static double field_78723_d;
    public double field_78730_l;
    public double field_78731_m;
    public double field_78728_n;

    /** Renders an entity at a position relative to the render origin; false when it has no renderer. */
    public boolean func_147940_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        return false;
    }
}
