// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.block;

import net.minecraft.block.material.Material;

/** Sand and gravel: blocks that fall when nothing holds them up. */
public class BlockFalling extends Block {
    public BlockFalling(Material material) {
        super(material);
    }
}
