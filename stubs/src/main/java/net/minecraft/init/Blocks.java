// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.item.ItemBlock;

public final class Blocks {
    /** Air, of the air material. */
    public static final Block field_150350_a = new Block(Material.field_151579_a) {};
    /** Glass, with its item. */
    public static final Block field_150359_w = withItem(new Block());
    public static final Block field_150357_h = new Block();
    /** Stone (with its item) and the quartz block. */
    public static final Block field_150348_b = withItem(new Block());
    public static final Block field_150371_ca = new Block();
    /** Cobblestone, sand, logs, bricks, nether bricks and the ores, each with its item. */
    public static final Block field_150347_e = withItem(new Block());
    public static final Block field_150354_m = withItem(new Block());
    public static final Block field_150364_r = withItem(new Block());
    public static final Block field_150336_V = withItem(new Block());
    public static final Block field_150385_bj = withItem(new Block());
    public static final Block field_150365_q = withItem(new Block());
    public static final Block field_150366_p = withItem(new Block());
    public static final Block field_150352_o = withItem(new Block());
    public static final Block field_150450_ax = withItem(new Block());
    public static final Block field_150369_x = withItem(new Block());
    public static final Block field_150482_ag = withItem(new Block());
    public static final Block field_150412_bA = withItem(new Block());
    public static final Block field_150449_bY = withItem(new Block());

    private Blocks() {}

    private static Block withItem(Block block) {
        new ItemBlock(block);
        return block;
    }
}
