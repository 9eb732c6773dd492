// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.item;

import net.minecraft.block.Block;

/** A bucket holding its block, one to a stack; the host's use (filling, placing) is not stood in. */
public class ItemBucket extends Item {
    private final Block field_77876_a;

    public ItemBucket(Block contents) {
        field_77876_a = contents;
        // Sets no creative tab; the host's bucket sets the miscellaneous tab.
        field_77777_bU = 1;
    }
}
