// Stand-in for Minecraft world generation (host, not served): the overworld's generator; the stand-in generates no terrain; SRG member names.
package net.minecraft.world.gen;

import java.util.Collections;
import java.util.List;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

/** Every chunk it makes is empty (air); blocks come from what the world is told to place. */
public class ChunkProviderFlat implements IChunkProvider {
    private final World field_73163_a;

    public ChunkProviderFlat(World world, long seed) {
        field_73163_a = world;
    }

    @Override public boolean func_73149_a(int x, int z) { return true; }

    @Override
    public Chunk func_73154_d(int x, int z) {
        Chunk chunk = new Chunk(field_73163_a, x, z);
        chunk.func_76603_b();
        return chunk;
    }

    @Override public Chunk func_73158_c(int x, int z) { return func_73154_d(x, z); }

    /**
     * Nothing spawns here, whereas the host's flat generator returns the biome's spawn list for
     * the creature type.
     */
    @Override public List func_73155_a(EnumCreatureType type, int x, int y, int z) { return Collections.emptyList(); }
}
