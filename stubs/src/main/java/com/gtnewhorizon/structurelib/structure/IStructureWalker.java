// Stand-in for StructureLib (host, not served): a visitor of a structure's cells.
package com.gtnewhorizon.structurelib.structure;

import net.minecraft.world.World;

@FunctionalInterface
public interface IStructureWalker<T> {
    /** Visits one cell at world (x, y, z), shape (a, b, c) counted from the controller; false stops the walk. */
    boolean visit(IStructureElement<T> element, World world, int x, int y, int z, int a, int b, int c);
}
