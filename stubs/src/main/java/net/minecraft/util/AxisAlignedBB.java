// Stand-in for Minecraft (host, not served): an axis-aligned box; SRG member names.
package net.minecraft.util;

public class AxisAlignedBB {
    public double field_72340_a;
    public double field_72338_b;
    public double field_72339_c;
    public double field_72336_d;
    public double field_72337_e;
    public double field_72334_f;

    protected AxisAlignedBB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        func_72324_b(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static AxisAlignedBB func_72330_a(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public AxisAlignedBB func_72324_b(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        field_72340_a = minX;
        field_72338_b = minY;
        field_72339_c = minZ;
        field_72336_d = maxX;
        field_72337_e = maxY;
        field_72334_f = maxZ;
        return this;
    }

    /** A new box grown by the amounts on every side. */
    public AxisAlignedBB func_72314_b(double x, double y, double z) {
        return func_72330_a(field_72340_a - x, field_72338_b - y, field_72339_c - z, field_72336_d + x, field_72337_e + y, field_72334_f + z);
    }

    /** Whether the boxes overlap (touching faces do not). */
    public boolean func_72326_a(AxisAlignedBB other) {
        return other.field_72336_d > field_72340_a && other.field_72340_a < field_72336_d
                && other.field_72337_e > field_72338_b && other.field_72338_b < field_72337_e
                && other.field_72334_f > field_72339_c && other.field_72339_c < field_72334_f;
    }

    /** Whether the point is strictly inside. */
    public boolean func_72318_a(Vec3 point) {
        return point.field_72450_a > field_72340_a && point.field_72450_a < field_72336_d
                && point.field_72448_b > field_72338_b && point.field_72448_b < field_72337_e
                && point.field_72449_c > field_72339_c && point.field_72449_c < field_72334_f;
    }

    /** Where the segment from..to first enters the box, or null if it misses. */
    public MovingObjectPosition func_72327_a(Vec3 from, Vec3 to) {
        Vec3[] hits = {
                from.func_72429_b(to, field_72340_a), from.func_72429_b(to, field_72336_d),
                from.func_72435_c(to, field_72338_b), from.func_72435_c(to, field_72337_e),
                from.func_72434_d(to, field_72339_c), from.func_72434_d(to, field_72334_f)};
        int[] sides = {4, 5, 0, 1, 2, 3};
        Vec3 best = null;
        int side = -1;
        for (int i = 0; i < hits.length; i++) {
            Vec3 hit = hits[i];
            boolean inside = hit != null && (i < 2 ? onYZ(hit) : i < 4 ? onXZ(hit) : onXY(hit));
            if (inside && (best == null || from.func_72436_e(hit) < from.func_72436_e(best))) {
                best = hit;
                side = sides[i];
            }
        }
        return best == null ? null : new MovingObjectPosition(0, 0, 0, side, best);
    }

    private boolean onYZ(Vec3 v) {
        return v.field_72448_b >= field_72338_b && v.field_72448_b <= field_72337_e && v.field_72449_c >= field_72339_c && v.field_72449_c <= field_72334_f;
    }

    private boolean onXZ(Vec3 v) {
        return v.field_72450_a >= field_72340_a && v.field_72450_a <= field_72336_d && v.field_72449_c >= field_72339_c && v.field_72449_c <= field_72334_f;
    }

    private boolean onXY(Vec3 v) {
        return v.field_72450_a >= field_72340_a && v.field_72450_a <= field_72336_d && v.field_72448_b >= field_72338_b && v.field_72448_b <= field_72337_e;
    }

    @Override
    public String toString() {
        return "box[" + field_72340_a + ", " + field_72338_b + ", " + field_72339_c + " -> " + field_72336_d + ", " + field_72337_e + ", " + field_72334_f + "]";
    }
}
