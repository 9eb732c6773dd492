// Stand-in for Minecraft chunk saving (host, not served): a dimension's saved chunks, kept in memory while the server runs; SRG member names.
package net.minecraft.world.chunk.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * An unloaded chunk keeps its block sections and biomes; its tile entities are saved to NBT and
 * made anew from it when the chunk loads again, as the host's region files do. A tile entity
 * that cannot be saved (no id registered) is lost, as in the host.
 */
public class AnvilChunkLoader {
    private static final class Saved {
        ExtendedBlockStorage[] sections;
        byte[] biomes;
        final List<NBTTagCompound> tiles = new ArrayList<>();
    }

    private final Map<Long, Saved> saved = new HashMap<>();

    public Chunk func_75815_a(World world, int x, int z) {
        Saved data = saved.get(ChunkCoordIntPair.func_77272_a(x, z));
        if (data == null) return null;
        Chunk chunk = new Chunk(world, x, z);
        chunk.func_76602_a(data.sections);
        chunk.func_76616_a(data.biomes);
        chunk.func_76603_b();
        for (NBTTagCompound tag : data.tiles) {
            TileEntity tile = TileEntity.func_145827_c(tag);
            if (tile != null) chunk.func_150813_a(tile);
        }
        return chunk;
    }

    /**
     * Unlike the host's saving, only block sections, biomes and tile entities are kept here; the
     * chunk's entities and other saved fields, such as scheduled block ticks, are not.
     */
    public void func_75816_a(World world, Chunk chunk) {
        Saved data = new Saved();
        data.sections = chunk.func_76587_i();
        data.biomes = chunk.func_76605_m().clone();
        for (TileEntity tile : chunk.field_150816_i.values()) {
            NBTTagCompound tag = new NBTTagCompound();
            try {
                tile.func_145841_b(tag);
                data.tiles.add(tag);
            } catch (RuntimeException e) {
                System.out.println("[SERVER] Failed to save tile entity " + tile.getClass().getName() + ": " + e);
            }
        }
        saved.put(ChunkCoordIntPair.func_77272_a(chunk.field_76635_g, chunk.field_76647_h), data);
    }
}
