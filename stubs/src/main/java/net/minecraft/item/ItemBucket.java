// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.item;

import net.minecraft.block.Block;

/** A bucket that places the block it holds; one to a stack. */
public class ItemBucket extends Item {
    private final Block field_77876_a;

    public ItemBucket(Block contents) {
        field_77876_a = contents;
        field_77777_bU = 1;
    }
}
