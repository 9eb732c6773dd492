// Stand-in for StructureLib (host, not served): an element of a structure's walk that moves to another shape position instead of being a cell.
package com.gtnewhorizon.structurelib.structure;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public interface IStructureNavigate<T> extends IStructureElement<T> {
    int getStepA();

    int getStepB();

    int getStepC();

    @Override
    default boolean isNavigating() { return true; }

    @Override
    default boolean check(T t, World world, int x, int y, int z) { return true; }

    @Override
    default boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) { return true; }

    @Override
    default boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) { return true; }
}
