// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.block;

import net.minecraft.block.material.Material;

/** The host's sand and gravel, which fall when nothing holds them up; here the class only, nothing falls. */
public class BlockFalling extends Block {
    public BlockFalling(Material material) {
        super(material);
    }
}
