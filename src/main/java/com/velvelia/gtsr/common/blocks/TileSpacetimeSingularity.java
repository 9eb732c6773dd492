/*
 * Gives each spacetime singularity block a tile, registered under "gtsr.spacetimeSingularity",
 * that only turns off updates.
 */
package com.velvelia.gtsr.common.blocks;

import net.minecraft.tileentity.TileEntity;

/** The spacetime singularity's tile: it holds no state and never ticks. */
public class TileSpacetimeSingularity extends TileEntity {

    @Override
    public boolean canUpdate() {
        return false;
    }
}
