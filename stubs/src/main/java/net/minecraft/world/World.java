// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.world;

import java.util.HashMap;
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

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    /** Sets a block and its metadata; air clears the position. */
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        long key = key(x, y, z);
        if (block == Blocks.field_150350_a) {
            blocks.remove(key);
            metadata.remove(key);
            tileEntities.remove(key);
        } else {
            blocks.put(key, block);
            metadata.put(key, meta);
        }
        return true;
    }

    public void func_147455_a(int x, int y, int z, TileEntity tileEntity) { tileEntities.put(key(x, y, z), tileEntity); }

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
