// Stand-in for StructureLib (host, not served): reads a tier from a block and metadata, null for none.
package com.gtnewhorizon.structurelib.structure;

import net.minecraft.block.Block;

@FunctionalInterface
public interface ITierConverter<E> {
    E convert(Block block, int meta);
}
