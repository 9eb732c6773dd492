/*
 * Writes a full 16 by 16 biome plane into a chunk and reads it back to confirm it took.
 */
package com.velvelia.gtsr.common.dimension.framework;

import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;

/** Writes a chunk's biome plane (one biome id per column, index z * 16 + x). */
public final class BiomePlaneAccess {

    private BiomePlaneAccess() {}

    /** False when the plane is not 256 biomes or one is missing, or the chunk did not take it. */
    public static boolean write(Chunk chunk, BiomeGenBase[] biomes) {
        if (chunk == null || biomes == null || biomes.length != 256) return false;
        byte[] ids = new byte[256];
        for (int i = 0; i < 256; i++) {
            if (biomes[i] == null) return false;
            // Only the low 8 bits fit the byte array; ids above 127 are stored as negative bytes.
            ids[i] = (byte) (biomes[i].field_76756_M & 255);
        }
        chunk.func_76616_a(ids);
        byte[] written = chunk.func_76605_m();
        // The read-back comparison catches a chunk that kept another plane or a different array.
        if (written == null || written.length != 256) return false;
        for (int i = 0; i < 256; i++) if (written[i] != ids[i]) return false;
        return true;
    }
}
