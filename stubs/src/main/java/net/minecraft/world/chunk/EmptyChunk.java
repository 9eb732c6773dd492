// Stand-in for Minecraft chunks (host, not served): the air-only chunk handed out for chunks that are not loaded; SRG member names.
package net.minecraft.world.chunk;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** Reads as air and keeps nothing. */
public class EmptyChunk extends Chunk {
    public EmptyChunk(World world, int x, int z) {
        super(world, x, z);
    }

    @Override public boolean func_150807_a(int x, int y, int z, Block block, int meta) { return true; }
    @Override public boolean func_76589_b(int x, int y, int z, int meta) { return false; }
    @Override public TileEntity func_150806_e(int x, int y, int z) { return null; }
    @Override public void func_150813_a(TileEntity tile) {}
    @Override public void func_150812_a(int x, int y, int z, TileEntity tile) {}
    @Override public void func_150805_f(int x, int y, int z) {}
    @Override public void func_76631_c() {}
    @Override public void func_76623_d() {}
    @Override public boolean func_76621_g() { return true; }
}
