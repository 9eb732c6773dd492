// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer.tileentity;

import java.util.HashMap;
import java.util.Map;

public class TileEntityRendererDispatcher {
    public static TileEntityRendererDispatcher field_147556_a = new TileEntityRendererDispatcher();
    public static double field_147554_b;
    public static double field_147555_c;
    public static double field_147552_d;
    public double field_147560_j;
    public double field_147561_k;
    public double field_147558_l;
    /** The special renderers by tile entity class. */
    public Map<Class<?>, TileEntitySpecialRenderer> field_147559_m = new HashMap<>();
}
