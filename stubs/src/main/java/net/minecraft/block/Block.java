// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.block;

import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public class Block {
    protected double field_149759_B;
    protected double field_149760_C;
    protected double field_149754_D;
    protected double field_149755_E = 1.0D;
    protected double field_149756_F = 1.0D;
    protected double field_149757_G = 1.0D;

    /** The block an item places, or air for other items. */
    public static Block func_149634_a(Item item) {
        return item instanceof ItemBlock ? ((ItemBlock) item).field_150939_a : Blocks.field_150350_a;
    }

    /** Forge: whether the block has a tile entity for this metadata. */
    public boolean hasTileEntity(int metadata) { return false; }

    /** Forge: the tile entity a newly set block of this metadata gets. */
    public TileEntity createTileEntity(World world, int metadata) { return null; }

    /** A neighbouring block changed. */
    public void func_149695_a(World world, int x, int y, int z, Block neighbor) {}

    /** The block was placed in the world (server side). */
    public void func_149726_b(World world, int x, int y, int z) {}

    /** The block is being replaced or removed (server side), before its tile entity goes. */
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {}

    /** A block event queued at this block arrived (a block container hands it to its tile entity). */
    public boolean func_149696_a(World world, int x, int y, int z, int eventId, int eventParam) { return false; }

    /** Render type 0: a standard cube. */
    public int func_149645_b() { return 0; }

    public void func_149676_a(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        field_149759_B = minX;
        field_149760_C = minY;
        field_149754_D = minZ;
        field_149755_E = maxX;
        field_149756_F = maxY;
        field_149757_G = maxZ;
    }

    public double func_149704_x() { return field_149759_B; }
    public double func_149665_z() { return field_149760_C; }
    public double func_149706_B() { return field_149754_D; }
    public double func_149753_y() { return field_149755_E; }
    public double func_149669_A() { return field_149756_F; }
    public double func_149693_C() { return field_149757_G; }
}
