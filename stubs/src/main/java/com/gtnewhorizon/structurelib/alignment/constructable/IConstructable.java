// Stand-in for StructureLib (host, not served): something that can build (or hint) its own structure.
package com.gtnewhorizon.structurelib.alignment.constructable;

import net.minecraft.item.ItemStack;

public interface IConstructable {
    void construct(ItemStack stackSize, boolean hintsOnly);
}
