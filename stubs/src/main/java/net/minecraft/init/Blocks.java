// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public final class Blocks {
    /** Air, of the air material. */
    public static final Block field_150350_a = new Block(Material.field_151579_a) {};
    public static final Block field_150359_w = new Block();
    public static final Block field_150357_h = new Block();

    private Blocks() {}
}
