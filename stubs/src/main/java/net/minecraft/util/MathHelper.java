// Stand-in for Minecraft (host, not served): the host's maths helpers; SRG member names.
package net.minecraft.util;

public class MathHelper {
    /**
     * Exact cosine; Minecraft reads a sine table.
     */
    public static float func_76134_b(float value) { return (float) Math.cos(value); }
}
