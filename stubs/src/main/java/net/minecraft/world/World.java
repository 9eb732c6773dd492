// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Blocks, metadata and tile entities by position; unset positions hold air. Light: no block emits
 * light, and sky light is 15 above the highest non-air block of a column and 0 below it.
 */
public abstract class World implements IBlockAccess {
    private final Map<Long, Block> blocks = new HashMap<>();
    private final Map<Long, Integer> metadata = new HashMap<>();
    private final Map<Long, TileEntity> tileEntities = new HashMap<>();
    /** Tile entities that tick with the world, in the order they were added. */
    public final List<TileEntity> field_147482_g = new ArrayList<>();
    public boolean field_72995_K;

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    /**
     * Sets a block and its metadata; air clears the position. A block that has a tile entity for
     * the metadata gets a new one there, as the host's chunk does.
     */
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        long key = key(x, y, z);
        TileEntity previous = tileEntities.remove(key);
        if (previous != null) {
            previous.func_145843_s();
            field_147482_g.remove(previous);
        }
        if (block == Blocks.field_150350_a) {
            blocks.remove(key);
            metadata.remove(key);
        } else {
            blocks.put(key, block);
            metadata.put(key, meta);
            if (block.hasTileEntity(meta)) {
                TileEntity created = block.createTileEntity(this, meta);
                if (created != null) func_147455_a(x, y, z, created);
            }
        }
        return true;
    }

    public void func_147455_a(int x, int y, int z, TileEntity tileEntity) {
        TileEntity previous = tileEntities.put(key(x, y, z), tileEntity);
        if (previous != null && previous != tileEntity) {
            previous.func_145843_s();
            field_147482_g.remove(previous);
        }
        tileEntity.func_145834_a(this);
        tileEntity.field_145851_c = x;
        tileEntity.field_145848_d = y;
        tileEntity.field_145849_e = z;
        tileEntity.func_145829_t();
        if (!field_147482_g.contains(tileEntity)) field_147482_g.add(tileEntity);
    }

    /** Ticks every loaded tile entity that wants updates; invalid ones are dropped. */
    public void func_72939_s() {
        for (TileEntity tile : new ArrayList<>(field_147482_g)) {
            if (tile.func_145837_r()) {
                field_147482_g.remove(tile);
            } else if (tile.canUpdate()) {
                tile.func_145845_h();
            }
        }
    }

    @Override public Block func_147439_a(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), Blocks.field_150350_a);
    }

    @Override public TileEntity func_147438_o(int x, int y, int z) { return tileEntities.get(key(x, y, z)); }

    @Override public int func_72805_g(int x, int y, int z) { return metadata.getOrDefault(key(x, y, z), 0); }

    @Override public boolean func_147437_c(int x, int y, int z) { return func_147439_a(x, y, z) == Blocks.field_150350_a; }

    /** Sky light in bits 20-23 and block light in bits 4-7, block light raised to at least the minimum. */
    @Override public int func_72802_i(int x, int y, int z, int minBlockLight) {
        int sky = 15;
        for (int above = y + 1; above < func_72800_K(); above++) {
            if (!func_147437_c(x, above, z)) {
                sky = 0;
                break;
            }
        }
        return sky << 20 | Math.max(0, minBlockLight) << 4;
    }

    /** No stand-in block provides redstone power. */
    @Override public int func_72879_k(int x, int y, int z, int side) { return 0; }

    @Override public BiomeGenBase func_72807_a(int x, int z) { return BiomeGenBase.field_76772_c; }

    @Override public int func_72800_K() { return 256; }

    @Override public boolean func_72806_N() { return false; }

    /** Every stand-in block is a full solid cube. */
    @Override public boolean isSideSolid(int x, int y, int z, ForgeDirection side, boolean defaultValue) {
        return !func_147437_c(x, y, z);
    }
}
