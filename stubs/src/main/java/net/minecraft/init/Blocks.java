// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;

/**
 * Minecraft's fields look blocks up in the registry that Block fills; here they are made and
 * registered in this class.
 */
public final class Blocks {
    /** Air, of the air material. */
    public static final Block field_150350_a = new Block(Material.field_151579_a) {};
    /** Glass, with its item. */
    public static final Block field_150359_w = withItem(new Block());
    /**
     * Unlike Minecraft, bedrock gets no ItemBlock here.
     */
    public static final Block field_150357_h = new Block();
    /** Stone (with its item) and the quartz block. */
    public static final Block field_150348_b = withItem(new Block());
    /**
     * Unlike Minecraft, the quartz block gets no ItemBlock here.
     */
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

    /**
     * Vanilla blocks are in the block registry under their ids and "minecraft:" names, with their unlocalized names,
     * and their items in the item registry under the same id and name, as the game registers them.
     */
    static {
        // Minecraft registers every vanilla block; this table holds only these.
        Object[][] vanilla = {{0, "air", field_150350_a, "air"}, {1, "stone", field_150348_b, "stone"},
                {4, "cobblestone", field_150347_e, "stonebrick"}, {7, "bedrock", field_150357_h, "bedrock"},
                {12, "sand", field_150354_m, "sand"}, {14, "gold_ore", field_150352_o, "oreGold"},
                {15, "iron_ore", field_150366_p, "oreIron"}, {16, "coal_ore", field_150365_q, "oreCoal"},
                {17, "log", field_150364_r, "log"}, {20, "glass", field_150359_w, "glass"},
                {21, "lapis_ore", field_150369_x, "oreLapis"}, {45, "brick_block", field_150336_V, "brick"},
                {56, "diamond_ore", field_150482_ag, "oreDiamond"}, {73, "redstone_ore", field_150450_ax, "oreRedstone"},
                {112, "nether_brick", field_150385_bj, "netherBrick"}, {129, "emerald_ore", field_150412_bA, "oreEmerald"},
                {153, "quartz_ore", field_150449_bY, "netherquartz"}, {155, "quartz_block", field_150371_ca, "quartzBlock"}};
        for (Object[] entry : vanilla) {
            Block block = ((Block) entry[2]).func_149663_c((String) entry[3]);
            Block.field_149771_c.func_148756_a((Integer) entry[0], "minecraft:" + entry[1], block);
            Item item = Item.func_150898_a(block);
            if (item != null) Item.field_150901_e.func_148756_a((Integer) entry[0], "minecraft:" + entry[1], item);
        }
    }

    private Blocks() {}

    private static Block withItem(Block block) {
        new ItemBlock(block);
        return block;
    }
}
