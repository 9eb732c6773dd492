/*
 * Provides chunks that are built fresh on every request and reports no spawnable creatures.
 */
package com.velvelia.gtsr.common.dimension.framework;

import java.util.Collections;
import java.util.List;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * Base generator of GTSR dimensions, and the plain one of a dimension without a definition: empty
 * chunks (air) and no creatures. Subclasses generate their terrain in {@link #func_73154_d}.
 */
public class GTSRChunkProviderBase implements IChunkProvider, GTSROwnedGenerator {

    protected final World worldObj;

    public GTSRChunkProviderBase(World world, long seed) {
        this.worldObj = world;
    }

    @Override
    public boolean func_73149_a(int x, int z) {
        // Reports every chunk position as existing.
        return true;
    }

    @Override
    public Chunk func_73154_d(int x, int z) {
        Chunk chunk = new Chunk(worldObj, x, z);
        // Computes the empty chunk's sky light before it is handed out.
        chunk.func_76603_b();
        return chunk;
    }

    @Override
    public Chunk func_73158_c(int x, int z) {
        // Loading builds a new chunk just as providing does.
        return func_73154_d(x, z);
    }

    @Override
    public List func_73155_a(EnumCreatureType type, int x, int y, int z) {
        // No creature type ever gets spawn entries.
        return Collections.emptyList();
    }
}
