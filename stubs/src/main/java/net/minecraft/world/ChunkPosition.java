// Stand-in for Minecraft worlds (host, not served): a block position inside a chunk or a world; SRG member names.
package net.minecraft.world;

public class ChunkPosition {
    public final int field_151329_a;
    public final int field_151327_b;
    public final int field_151328_c;

    public ChunkPosition(int x, int y, int z) {
        field_151329_a = x;
        field_151327_b = y;
        field_151328_c = z;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChunkPosition)) return false;
        ChunkPosition that = (ChunkPosition) other;
        return that.field_151329_a == field_151329_a && that.field_151327_b == field_151327_b && that.field_151328_c == field_151328_c;
    }

    @Override
    public int hashCode() { return field_151329_a * 8976890 + field_151327_b * 981131 + field_151328_c; }
}
