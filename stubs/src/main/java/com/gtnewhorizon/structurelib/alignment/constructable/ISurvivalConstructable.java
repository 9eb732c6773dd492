// Stand-in for StructureLib (host, not served): something that can build its own structure from a player's items.
package com.gtnewhorizon.structurelib.alignment.constructable;

import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;

import net.minecraft.item.ItemStack;

public interface ISurvivalConstructable extends IConstructable {
    /**
     * Places at most {@code elementBudget} elements, paying from the environment's source; returns
     * how many were placed, or -1 when nothing was missing.
     */
    int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env);
}
