// Stand-in for Minecraft (host, not served): a point or direction in space; SRG member names.
package net.minecraft.util;

public class Vec3 {
    public double field_72450_a;
    public double field_72448_b;
    public double field_72449_c;

    /**
     * The host's constructor is protected and turns -0.0 into 0.0; this one is public and keeps
     * it.
     */
    public Vec3(double x, double y, double z) {
        field_72450_a = x;
        field_72448_b = y;
        field_72449_c = z;
    }

    public static Vec3 func_72443_a(double x, double y, double z) { return new Vec3(x, y, z); }

    public double func_72436_e(Vec3 other) {
        double dx = other.field_72450_a - field_72450_a;
        double dy = other.field_72448_b - field_72448_b;
        double dz = other.field_72449_c - field_72449_c;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The point of the segment to 'other' where x equals the value, or null when not between them. */
    public Vec3 func_72429_b(Vec3 other, double x) {
        double dx = other.field_72450_a - field_72450_a;
        if (dx * dx < 1.0E-7D) return null;
        double t = (x - field_72450_a) / dx;
        return t >= 0.0D && t <= 1.0D ? func_72443_a(field_72450_a + dx * t, field_72448_b + (other.field_72448_b - field_72448_b) * t,
                field_72449_c + (other.field_72449_c - field_72449_c) * t) : null;
    }

    public Vec3 func_72435_c(Vec3 other, double y) {
        double dy = other.field_72448_b - field_72448_b;
        if (dy * dy < 1.0E-7D) return null;
        double t = (y - field_72448_b) / dy;
        return t >= 0.0D && t <= 1.0D ? func_72443_a(field_72450_a + (other.field_72450_a - field_72450_a) * t, field_72448_b + dy * t,
                field_72449_c + (other.field_72449_c - field_72449_c) * t) : null;
    }

    public Vec3 func_72434_d(Vec3 other, double z) {
        double dz = other.field_72449_c - field_72449_c;
        if (dz * dz < 1.0E-7D) return null;
        double t = (z - field_72449_c) / dz;
        return t >= 0.0D && t <= 1.0D ? func_72443_a(field_72450_a + (other.field_72450_a - field_72450_a) * t,
                field_72448_b + (other.field_72448_b - field_72448_b) * t, field_72449_c + dz * t) : null;
    }

    @Override
    public String toString() { return "(" + field_72450_a + ", " + field_72448_b + ", " + field_72449_c + ")"; }
}
