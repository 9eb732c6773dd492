// Stand-in for Minecraft world generation (host, not served): the overworld's generator; the stand-in generates no terrain; SRG member names.
package net.minecraft.world.gen;

import java.util.Collections;
import java.util.List;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.IProgressUpdate;
import net.minecraft.world.ChunkPosition;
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

    @Override public List func_73155_a(EnumCreatureType type, int x, int y, int z) { return Collections.emptyList(); }

    @Override public void func_73153_a(IChunkProvider provider, int x, int z) {}

    @Override public boolean func_73151_a(boolean all, IProgressUpdate progress) { return true; }

    @Override public boolean func_73156_b() { return false; }

    @Override public boolean func_73157_c() { return true; }

    @Override public String func_73148_d() { return "FlatLevelSource"; }

    @Override public ChunkPosition func_147416_a(World world, String structure, int x, int y, int z) { return null; }

    @Override public int func_73152_e() { return 0; }

    @Override public void func_82695_e(int x, int z) {}

    @Override public void func_104112_b() {}
}
