// Stand-in for Minecraft biomes (host, not served): which biome lies where in a dimension; SRG member names.
package net.minecraft.world.biome;

/** One biome everywhere unless a subclass says otherwise. */
public class WorldChunkManager {
    private final BiomeGenBase biome;

    protected WorldChunkManager() {
        this(BiomeGenBase.field_76772_c);
    }

    public WorldChunkManager(BiomeGenBase biome) {
        this.biome = biome;
    }

    public BiomeGenBase func_76935_a(int x, int z) { return biome; }
}
