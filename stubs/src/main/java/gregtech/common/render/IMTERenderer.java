// Stand-in for GregTech 5 (host, not served): a machine that draws itself with a tile entity renderer.
package gregtech.common.render;

import net.minecraft.util.AxisAlignedBB;

public interface IMTERenderer {
    void renderTESR(double x, double y, double z, float timeSinceLastTick);

    /** The box the renderer draws within, for the machine at these coordinates. */
    AxisAlignedBB getRenderBoundingBox(int x, int y, int z);
}
