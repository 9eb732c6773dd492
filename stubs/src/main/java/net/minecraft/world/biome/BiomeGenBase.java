// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.world.biome;

/** Biomes by id; the stand-in holds the plains, the biome of every stand-in world. */
public class BiomeGenBase {
    private static final BiomeGenBase[] field_76773_a = new BiomeGenBase[256];
    public static final BiomeGenBase field_76772_c = new BiomeGenBase(1, "Plains", 0.8F, 0.4F);

    public final int field_76756_M;
    public String field_76791_y;
    public float field_76750_F;
    public float field_76751_G;

    public BiomeGenBase(int id, String name, float temperature, float rainfall) {
        field_76756_M = id;
        field_76791_y = name;
        field_76750_F = temperature;
        field_76751_G = rainfall;
        field_76773_a[id] = this;
    }
}
