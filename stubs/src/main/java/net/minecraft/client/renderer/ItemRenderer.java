// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer;

/** Draws a flat item sprite as a card of the given thickness through the tessellator. */
public class ItemRenderer {
    public static void func_78439_a(Tessellator tessellator, float maxU, float minV, float minU, float maxV,
            int width, int height, float thickness) {
        tessellator.func_78382_b();
        tessellator.func_78375_b(0.0F, 0.0F, 1.0F);
        tessellator.func_78374_a(0.0D, 0.0D, 0.0D, maxU, maxV);
        tessellator.func_78374_a(1.0D, 0.0D, 0.0D, minU, maxV);
        tessellator.func_78374_a(1.0D, 1.0D, 0.0D, minU, minV);
        tessellator.func_78374_a(0.0D, 1.0D, 0.0D, maxU, minV);
        tessellator.func_78375_b(0.0F, 0.0F, -1.0F);
        tessellator.func_78374_a(0.0D, 1.0D, -thickness, maxU, minV);
        tessellator.func_78374_a(1.0D, 1.0D, -thickness, minU, minV);
        tessellator.func_78374_a(1.0D, 0.0D, -thickness, minU, maxV);
        tessellator.func_78374_a(0.0D, 0.0D, -thickness, maxU, maxV);
        tessellator.func_78381_a();
    }
}
