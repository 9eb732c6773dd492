// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.item;

import net.minecraft.block.Block;

/** The item that places a block. */
public class ItemBlock extends Item {
    public final Block field_150939_a;

    public ItemBlock(Block block) {
        field_150939_a = block;
        BLOCK_ITEMS.putIfAbsent(block, this);
    }
}
