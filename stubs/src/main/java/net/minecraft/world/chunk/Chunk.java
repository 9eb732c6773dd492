// Stand-in for Minecraft chunks (host, not served): a 16x256x16 column of blocks, metadata and tile entities; SRG member names.
package net.minecraft.world.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/** Blocks and metadata live in 16-high sections made on first use; unset cells are air with metadata 0. */
public class Chunk {
    private ExtendedBlockStorage[] field_76652_q = new ExtendedBlockStorage[16];
    private final byte[] field_76651_r = new byte[256];
    public final int[] field_76634_f = new int[256];
    public World field_76637_e;
    public final int field_76635_g;
    public final int field_76647_h;
    public boolean field_76636_d;
    public boolean field_76643_l;
    public Map<ChunkPosition, TileEntity> field_150816_i = new HashMap<>();

    public Chunk(World world, int x, int z) {
        field_76637_e = world;
        field_76635_g = x;
        field_76647_h = z;
        Arrays.fill(field_76651_r, (byte) -1);
    }

    /** Blocks and metadata indexed x * 16 * height + z * height + y, height being length / 256. */
    public Chunk(World world, Block[] blockArray, byte[] metaArray, int x, int z) {
        this(world, x, z);
        int height = blockArray.length / 256;
        for (int bx = 0; bx < 16; bx++) {
            for (int bz = 0; bz < 16; bz++) {
                for (int y = 0; y < height; y++) {
                    int index = bx * height * 16 | bz * height | y;
                    Block block = blockArray[index];
                    if (block != null && block != Blocks.field_150350_a) {
                        store(bx, y, bz, block, metaArray[index]);
                    }
                }
            }
        }
    }

    public Chunk(World world, Block[] blockArray, int x, int z) {
        this(world, blockArray, new byte[blockArray.length], x, z);
    }

    private void store(int x, int y, int z, Block block, int meta) {
        ExtendedBlockStorage section = field_76652_q[y >> 4];
        if (section == null) {
            if (block == Blocks.field_150350_a) return;
            section = field_76652_q[y >> 4] = new ExtendedBlockStorage(y >> 4 << 4);
        }
        section.func_150818_a(x, y & 15, z, block);
        section.func_76654_b(x, y & 15, z, meta);
    }

    public Block func_150810_a(int x, int y, int z) {
        if (y < 0 || y >= 256 || field_76652_q[y >> 4] == null) return Blocks.field_150350_a;
        return field_76652_q[y >> 4].func_150819_a(x, y & 15, z);
    }

    public int func_76628_c(int x, int y, int z) {
        if (y < 0 || y >= 256 || field_76652_q[y >> 4] == null) return 0;
        return field_76652_q[y >> 4].func_76665_b(x, y & 15, z);
    }

    public ExtendedBlockStorage[] func_76587_i() { return field_76652_q; }

    public void func_76602_a(ExtendedBlockStorage[] sections) { field_76652_q = sections; }

    /**
     * Any non-air block counts toward the height here; Minecraft's chunk counts only blocks that
     * stop light, and it also rebuilds the sky light.
     */
    public void func_76603_b() {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int y = 255;
                while (y >= 0 && func_150810_a(x, y, z) == Blocks.field_150350_a) y--;
                field_76634_f[z << 4 | x] = y + 1;
            }
        }
    }

    /**
     * Sets a block and metadata; unchanged cells return false. The old block is broken, a tile
     * entity the change refreshes is removed, and a block with a tile entity gets one.
     */
    public boolean func_150807_a(int x, int y, int z, Block block, int meta) {
        if (y < 0 || y >= 256) return false;
        Block old = func_150810_a(x, y, z);
        int oldMeta = func_76628_c(x, y, z);
        if (old == block && oldMeta == meta) return false;
        int worldX = field_76635_g * 16 + x;
        int worldZ = field_76647_h * 16 + z;
        store(x, y, z, block, meta);
        if (old != Blocks.field_150350_a && field_76637_e != null && !field_76637_e.field_72995_K) {
            old.func_149749_a(field_76637_e, worldX, y, worldZ, old, oldMeta);
        }
        TileEntity tile = field_150816_i.get(new ChunkPosition(x, y, z));
        if (tile != null && tile.shouldRefresh(old, block, oldMeta, meta, field_76637_e, worldX, y, worldZ)) {
            field_76637_e.func_147475_p(worldX, y, worldZ);
        }
        if (func_150810_a(x, y, z) != block) return false;
        if (block != Blocks.field_150350_a && field_76637_e != null && !field_76637_e.field_72995_K) {
            block.func_149726_b(field_76637_e, worldX, y, worldZ);
        }
        if (block.hasTileEntity(meta)) {
            TileEntity current = func_150806_e(x, y, z);
            if (current != null) {
                current.func_145836_u();
                current.field_145847_g = meta;
            }
        }
        // Only the height map follows the change here; Minecraft's chunk also relights the column
        // and spreads sky light to its neighbours.
        int column = z << 4 | x;
        if (block == Blocks.field_150350_a) {
            if (y + 1 == field_76634_f[column]) {
                int top = y;
                while (top > 0 && func_150810_a(x, top - 1, z) == Blocks.field_150350_a) top--;
                field_76634_f[column] = top;
            }
        } else if (y >= field_76634_f[column]) {
            field_76634_f[column] = y + 1;
        }
        field_76643_l = true;
        return true;
    }

    public boolean func_76589_b(int x, int y, int z, int meta) {
        if (y < 0 || y >= 256 || field_76652_q[y >> 4] == null) return false;
        if (field_76652_q[y >> 4].func_76665_b(x, y & 15, z) == meta) return false;
        field_76652_q[y >> 4].func_76654_b(x, y & 15, z, meta);
        field_76643_l = true;
        TileEntity tile = field_150816_i.get(new ChunkPosition(x, y, z));
        if (tile != null) {
            tile.func_145836_u();
            tile.field_145847_g = meta;
        }
        return true;
    }

    /** The tile entity at the cell; a block that should have one and has none gets a new one. */
    public TileEntity func_150806_e(int x, int y, int z) {
        ChunkPosition position = new ChunkPosition(x, y, z);
        TileEntity tile = field_150816_i.get(position);
        if (tile != null && tile.func_145837_r()) {
            field_150816_i.remove(position);
            tile = null;
        }
        if (tile == null) {
            Block block = func_150810_a(x, y, z);
            int meta = func_76628_c(x, y, z);
            if (!block.hasTileEntity(meta)) return null;
            tile = block.createTileEntity(field_76637_e, meta);
            if (tile == null) return null;
            field_76637_e.func_147455_a(field_76635_g * 16 + x, y, field_76647_h * 16 + z, tile);
        }
        return tile;
    }

    public void func_150813_a(TileEntity tile) {
        int x = tile.field_145851_c - field_76635_g * 16;
        int z = tile.field_145849_e - field_76647_h * 16;
        func_150812_a(x, tile.field_145848_d, z, tile);
        if (field_76636_d) field_76637_e.func_147448_a(java.util.Collections.singletonList(tile));
    }

    /** Puts a tile entity at a cell whose block has one; others are refused, as the host refuses them. */
    public void func_150812_a(int x, int y, int z, TileEntity tile) {
        ChunkPosition position = new ChunkPosition(x, y, z);
        tile.func_145834_a(field_76637_e);
        tile.field_145851_c = field_76635_g * 16 + x;
        tile.field_145848_d = y;
        tile.field_145849_e = field_76647_h * 16 + z;
        if (func_150810_a(x, y, z).hasTileEntity(func_76628_c(x, y, z))) {
            TileEntity previous = field_150816_i.get(position);
            if (previous != null && previous != tile) previous.func_145843_s();
            tile.func_145829_t();
            field_150816_i.put(position, tile);
        }
    }

    public void func_150805_f(int x, int y, int z) {
        if (!field_76636_d) return;
        TileEntity tile = field_150816_i.remove(new ChunkPosition(x, y, z));
        if (tile != null) tile.func_145843_s();
    }

    /** The chunk joins its world: its tile entities start ticking. */
    public void func_76631_c() {
        // Only tile entities join the world here; Minecraft's chunk also adds its stored entities,
        // and Forge posts a chunk load event.
        field_76636_d = true;
        field_76637_e.func_147448_a(field_150816_i.values());
    }

    /** The chunk leaves its world: its tile entities are told and stop ticking. */
    public void func_76623_d() {
        // Only tile entities leave here; Minecraft's chunk also removes its entities from the
        // world, and Forge posts a chunk unload event.
        field_76636_d = false;
        for (TileEntity tile : new ArrayList<>(field_150816_i.values())) {
            tile.onChunkUnload();
            field_76637_e.func_147457_a(tile);
        }
    }

    public byte[] func_76605_m() { return field_76651_r; }

    /**
     * The bytes are copied into the chunk's own array, and an array shorter than 256 throws;
     * Minecraft's chunk keeps the given array itself.
     */
    public void func_76616_a(byte[] biomes) { System.arraycopy(biomes, 0, field_76651_r, 0, field_76651_r.length); }

    public void func_76630_e() { field_76643_l = true; }

    public boolean func_76621_g() { return false; }

    public ChunkCoordIntPair func_76632_l() { return new ChunkCoordIntPair(field_76635_g, field_76647_h); }
}
