// Stand-in for Minecraft (host, not served): a block position; SRG member names.
package net.minecraft.util;

public class ChunkCoordinates implements Comparable<ChunkCoordinates> {
    public int field_71574_a;
    public int field_71572_b;
    public int field_71573_c;

    public ChunkCoordinates() {}

    public ChunkCoordinates(int x, int y, int z) {
        field_71574_a = x;
        field_71572_b = y;
        field_71573_c = z;
    }

    public ChunkCoordinates(ChunkCoordinates other) { this(other.field_71574_a, other.field_71572_b, other.field_71573_c); }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChunkCoordinates)) return false;
        ChunkCoordinates that = (ChunkCoordinates) other;
        return field_71574_a == that.field_71574_a && field_71572_b == that.field_71572_b && field_71573_c == that.field_71573_c;
    }

    @Override
    public int hashCode() { return field_71574_a + field_71573_c << 8 + field_71572_b << 16; }

    @Override
    public int compareTo(ChunkCoordinates other) {
        if (field_71572_b != other.field_71572_b) return field_71572_b - other.field_71572_b;
        if (field_71573_c != other.field_71573_c) return field_71573_c - other.field_71573_c;
        return field_71574_a - other.field_71574_a;
    }

    @Override
    public String toString() { return "Pos{x=" + field_71574_a + ", y=" + field_71572_b + ", z=" + field_71573_c + '}'; }
}
