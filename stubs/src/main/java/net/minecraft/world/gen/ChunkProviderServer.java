// Stand-in for Minecraft chunk loading (host, not served): a server world's loaded chunks, made by its generator; SRG member names.
package net.minecraft.world.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.IProgressUpdate;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.ForgeChunkManager;

/**
 * Loads chunks on request (saved ones back from the loader, new ones from the generator), hands out an empty chunk for unloaded ones when
 * asked not to load, and unloads queued chunks that no ticket forces. A world other than one
 * that keeps its spawn loaded is unloaded once it holds no chunk, as Forge does.
 */
public class ChunkProviderServer implements IChunkProvider {
    private final Set<Long> field_73248_b = new LinkedHashSet<>();
    private final Chunk field_73249_c;
    public IChunkProvider field_73246_d;
    public boolean field_73250_a = true;
    private final Map<Long, Chunk> field_73244_f = new HashMap<>();
    public List<Chunk> field_73245_g = new ArrayList<>();
    public WorldServer field_73251_h;
    private final AnvilChunkLoader field_73247_e;

    public ChunkProviderServer(WorldServer world, AnvilChunkLoader loader, IChunkProvider generator) {
        field_73251_h = world;
        field_73247_e = loader;
        field_73246_d = generator;
        field_73249_c = new EmptyChunk(world, 0, 0);
    }

    @Override
    public boolean func_73149_a(int x, int z) { return field_73244_f.containsKey(ChunkCoordIntPair.func_77272_a(x, z)); }

    /** Queues a chunk to unload at the next tick (spawn chunks of a world that keeps its spawn stay). */
    public void func_73241_b(int x, int z) {
        if (field_73251_h.field_73011_w.func_76567_e() && DimensionManager.shouldLoadSpawn(field_73251_h.field_73011_w.field_76574_g)) {
            int dx = x * 16 + 8 - field_73251_h.func_72861_E().field_71574_a;
            int dz = z * 16 + 8 - field_73251_h.func_72861_E().field_71573_c;
            if (dx >= -128 && dx <= 128 && dz >= -128 && dz <= 128) return;
        }
        field_73248_b.add(ChunkCoordIntPair.func_77272_a(x, z));
    }

    @Override
    public Chunk func_73158_c(int x, int z) {
        long key = ChunkCoordIntPair.func_77272_a(x, z);
        field_73248_b.remove(key);
        Chunk chunk = field_73244_f.get(key);
        if (chunk == null) {
            chunk = field_73247_e.func_75815_a(field_73251_h, x, z);
            if (chunk == null) chunk = field_73246_d == null ? field_73249_c : field_73246_d.func_73154_d(x, z);
            if (chunk == field_73249_c) return chunk;
            field_73244_f.put(key, chunk);
            field_73245_g.add(chunk);
            chunk.func_76631_c();
        }
        return chunk;
    }

    /** Forge's chunk load with a callback: the chunk is loaded now and the callback runs after. */
    public Chunk loadChunk(int x, int z, Runnable callback) {
        Chunk chunk = func_73158_c(x, z);
        if (callback != null) callback.run();
        return chunk;
    }

    @Override
    public Chunk func_73154_d(int x, int z) {
        Chunk chunk = field_73244_f.get(ChunkCoordIntPair.func_77272_a(x, z));
        if (chunk != null) return chunk;
        return field_73250_a ? func_73158_c(x, z) : field_73249_c;
    }

    /** Unloads up to 100 queued chunks that no Forge ticket forces. */
    @Override
    public boolean func_73156_b() {
        Set<ChunkCoordIntPair> forced = ForgeChunkManager.getPersistentChunksFor(field_73251_h).keySet();
        int unloaded = 0;
        for (Long key : new ArrayList<>(field_73248_b)) {
            if (unloaded >= 100) break;
            field_73248_b.remove(key);
            Chunk chunk = field_73244_f.get(key);
            if (chunk == null || forced.contains(chunk.func_76632_l())) continue;
            chunk.func_76623_d();
            field_73247_e.func_75816_a(field_73251_h, chunk);
            field_73244_f.remove(key);
            field_73245_g.remove(chunk);
            unloaded++;
        }
        if (field_73244_f.isEmpty() && forced.isEmpty()
                && !DimensionManager.shouldLoadSpawn(field_73251_h.field_73011_w.field_76574_g)) {
            DimensionManager.unloadWorld(field_73251_h.field_73011_w.field_76574_g);
        }
        return false;
    }

    /** Saves and unloads every chunk (the world is going away). */
    public void func_73240_a() {
        for (Chunk chunk : new ArrayList<>(field_73245_g)) {
            chunk.func_76623_d();
            field_73247_e.func_75816_a(field_73251_h, chunk);
        }
        field_73244_f.clear();
        field_73245_g.clear();
        field_73248_b.clear();
    }

    @Override
    public List func_73155_a(EnumCreatureType type, int x, int y, int z) {
        return field_73246_d == null ? new ArrayList<>() : field_73246_d.func_73155_a(type, x, y, z);
    }

    @Override
    public void func_73153_a(IChunkProvider provider, int x, int z) {
        if (field_73246_d != null) field_73246_d.func_73153_a(provider, x, z);
    }

    @Override public boolean func_73151_a(boolean all, IProgressUpdate progress) { return true; }

    @Override public boolean func_73157_c() { return true; }

    @Override public String func_73148_d() { return "ServerChunkCache: " + field_73244_f.size(); }

    @Override
    public ChunkPosition func_147416_a(World world, String structure, int x, int y, int z) {
        return field_73246_d == null ? null : field_73246_d.func_147416_a(world, structure, x, y, z);
    }

    @Override public int func_73152_e() { return field_73244_f.size(); }

    @Override public void func_82695_e(int x, int z) {}

    @Override public void func_104112_b() {}
}
