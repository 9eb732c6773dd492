// Stand-in for Minecraft chunks (host, not served): what generates or holds a world's chunks; SRG member names.
package net.minecraft.world.chunk;

import java.util.List;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.IProgressUpdate;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.World;

public interface IChunkProvider {
    /** Whether the chunk is loaded (a generator says true). */
    boolean func_73149_a(int x, int z);

    Chunk func_73154_d(int x, int z);

    Chunk func_73158_c(int x, int z);

    /** Decorates a chunk once its neighbours stand. */
    void func_73153_a(IChunkProvider provider, int x, int z);

    boolean func_73151_a(boolean all, IProgressUpdate progress);

    boolean func_73156_b();

    boolean func_73157_c();

    String func_73148_d();

    List func_73155_a(EnumCreatureType type, int x, int y, int z);

    /** The nearest structure of the named kind, or null. */
    ChunkPosition func_147416_a(World world, String structure, int x, int y, int z);

    int func_73152_e();

    void func_82695_e(int x, int z);

    void func_104112_b();
}
