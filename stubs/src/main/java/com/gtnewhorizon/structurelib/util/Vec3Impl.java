// Stand-in for StructureLib (host, not served): an integer vector.
package com.gtnewhorizon.structurelib.util;

public class Vec3Impl {
    private final int x;
    private final int y;
    private final int z;

    public Vec3Impl(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int get0() { return x; }

    public int get1() { return y; }

    public int get2() { return z; }

    public Vec3Impl add(Vec3Impl other) { return new Vec3Impl(x + other.x, y + other.y, z + other.z); }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3Impl && ((Vec3Impl) o).x == x && ((Vec3Impl) o).y == y && ((Vec3Impl) o).z == z;
    }

    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }

    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
