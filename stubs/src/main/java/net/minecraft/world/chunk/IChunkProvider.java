// Stand-in for Minecraft chunks (host, not served): what generates or holds a world's chunks; SRG member names.
package net.minecraft.world.chunk;

import java.util.List;

import net.minecraft.entity.EnumCreatureType;

public interface IChunkProvider {
    /** Whether the chunk is loaded (a generator says true). */
    boolean func_73149_a(int x, int z);

    Chunk func_73154_d(int x, int z);

    Chunk func_73158_c(int x, int z);

    List func_73155_a(EnumCreatureType type, int x, int y, int z);
}
