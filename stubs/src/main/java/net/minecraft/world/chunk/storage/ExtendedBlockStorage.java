// Stand-in for Minecraft chunks (host, not served): one 16x16x16 section of a chunk's blocks and metadata (16 bits, as NotEnoughIds gives GTNH); SRG member names.
package net.minecraft.world.chunk.storage;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

public class ExtendedBlockStorage {
    private final int field_76684_a;
    private final Block[] blocks = new Block[4096];
    private final short[] metadata = new short[4096];

    public ExtendedBlockStorage(int baseY) {
        field_76684_a = baseY;
    }

    public Block func_150819_a(int x, int y, int z) {
        Block block = blocks[y << 8 | z << 4 | x];
        return block == null ? Blocks.field_150350_a : block;
    }

    /**
     * Unlike the host's section, no count of non-air or ticking blocks is kept here.
     */
    public void func_150818_a(int x, int y, int z, Block block) { blocks[y << 8 | z << 4 | x] = block == Blocks.field_150350_a ? null : block; }

    public int func_76665_b(int x, int y, int z) { return metadata[y << 8 | z << 4 | x] & 0xFFFF; }

    public void func_76654_b(int x, int y, int z, int meta) { metadata[y << 8 | z << 4 | x] = (short) meta; }
}
