// Stand-in for Minecraft (host, not served): the host's maths helpers; SRG member names.
package net.minecraft.util;

public class MathHelper {
    public static float func_76126_a(float value) { return (float) Math.sin(value); }
    public static float func_76134_b(float value) { return (float) Math.cos(value); }
    public static float func_76129_c(float value) { return (float) Math.sqrt(value); }
    public static int func_76128_c(double value) { int i = (int) value; return value < i ? i - 1 : i; }
    public static int func_76141_d(float value) { int i = (int) value; return value < i ? i - 1 : i; }
    public static int func_76125_a(int value, int min, int max) { return value < min ? min : value > max ? max : value; }
    public static float func_76131_a(float value, float min, float max) { return value < min ? min : value > max ? max : value; }
    public static double func_151237_a(double value, double min, double max) { return value < min ? min : value > max ? max : value; }
    public static float func_76142_g(float degrees) {
        degrees %= 360.0F;
        if (degrees >= 180.0F) degrees -= 360.0F;
        if (degrees < -180.0F) degrees += 360.0F;
        return degrees;
    }
}
