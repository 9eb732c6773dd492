/*
 * Picks a biome per chunk with a weighted choice driven by a seeded hash, so the block's place
 * within the chunk does not matter.
 */
package com.velvelia.gtsr.common.dimension.framework;

import java.util.List;

import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.biome.WorldChunkManager;

/**
 * Biomes of a GTSR dimension: each chunk takes one of the definition's biomes by weight, chosen
 * from the world seed and the chunk's position, so the same world gives the same biomes. Without
 * a definition or biomes, every place is plains.
 */
public class GTSRWorldChunkManager extends WorldChunkManager {

    private final long seed;
    private final GTSRDimensionDef def;

    public GTSRWorldChunkManager(long seed, GTSRDimensionDef def) {
        this.seed = seed;
        this.def = def;
    }

    @Override
    public BiomeGenBase func_76935_a(int x, int z) {
        if (def == null || def.getBiomes().isEmpty()) return BiomeGenBase.field_76772_c;
        List<GTSRDimensionDef.BiomeEntry> biomes = def.getBiomes();
        // A single biome needs no hashing.
        if (biomes.size() == 1) return biomes.get(0).biome;
        int total = 0;
        for (GTSRDimensionDef.BiomeEntry entry : biomes) total += entry.weight;
        // x >> 4 turns block coordinates into chunk coordinates, so all 256 columns of a chunk
        // share one biome; the seed salt separates dimensions.
        long hash = seed ^ def.getSeedSalt() ^ ((long) (x >> 4) * 341873128712L) ^ ((long) (z >> 4) * 132897987541L);
        hash ^= hash >>> 33;
        hash *= 0xff51afd7ed558ccdL;
        hash ^= hash >>> 33;
        // floorMod keeps pick in 0 to total - 1 even for a negative hash.
        int pick = (int) Math.floorMod(hash, (long) total);
        for (GTSRDimensionDef.BiomeEntry entry : biomes) {
            // Weights 3 then 1 give total 4: pick 0, 1 or 2 ends on the first biome, and pick 3
            // reaches -1 on the second.
            pick -= entry.weight;
            if (pick < 0) return entry.biome;
        }
        return biomes.get(biomes.size() - 1).biome;
    }
}
