/*
 * Generates each lab chunk as a fixed block layout with one biome across the whole plane, and
 * spawns no creatures.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.dimension.framework.GTSRChunkProviderBase;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;

/** Flat lab generator: bedrock floor, a stone layer and one top layer over a plains biome plane. */
public final class TestLabChunkProvider extends GTSRChunkProviderBase {

    public TestLabChunkProvider(World world, long seed) {
        super(world, seed);
    }

    @Override
    public Chunk func_73154_d(int x, int z) {
        // Indexed as x << 12 | z << 8 | y, giving 16 × 16 columns of 256 heights. For example, bx
        // 1 and bz 2 start at 4608, and column | 63 is height 63 in that column.
        Block[] blocks = new Block[16 * 16 * 256];
        for (int bx = 0; bx < 16; bx++) {
            for (int bz = 0; bz < 16; bz++) {
                int column = (bx << 12) | (bz << 8);
                blocks[column] = net.minecraft.init.Blocks.field_150357_h;
                blocks[column | 63] = net.minecraft.init.Blocks.field_150348_b;
                blocks[column | 64] = net.minecraft.init.Blocks.field_150371_ca;
            }
        }

        // The metadata array is all zeros, so every placed block uses metadata 0.
        Chunk chunk = new Chunk(this.worldObj, blocks, new byte[blocks.length], x, z);
        BiomeGenBase[] biomes = new BiomeGenBase[256];
        java.util.Arrays.fill(biomes, BiomeGenBase.field_76772_c);
        // If the biome plane cannot be written, the chunk is refused with an exception instead of
        // being returned.
        if (!com.velvelia.gtsr.common.dimension.framework.BiomePlaneAccess.write(chunk, biomes)) {
            throw new IllegalStateException("Cannot initialize real lab chunk biome plane at " + x + "," + z);
        }
        chunk.func_76603_b();
        return chunk;
    }

    @Override
    public List func_73155_a(EnumCreatureType type, int x, int y, int z) {
        return Collections.emptyList();
    }
}
