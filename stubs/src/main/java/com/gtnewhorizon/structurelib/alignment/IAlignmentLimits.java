// Stand-in for StructureLib (host, not served): which facings, turns and mirrorings a structure may take.
package com.gtnewhorizon.structurelib.alignment;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;
import com.gtnewhorizon.structurelib.alignment.enumerable.Flip;
import com.gtnewhorizon.structurelib.alignment.enumerable.Rotation;

import net.minecraftforge.common.util.ForgeDirection;

@FunctionalInterface
public interface IAlignmentLimits {
    IAlignmentLimits UNLIMITED = (direction, rotation, flip) -> true;

    boolean isNewExtendedFacingValid(ForgeDirection direction, Rotation rotation, Flip flip);

    default boolean isNewExtendedFacingValid(ExtendedFacing facing) {
        return isNewExtendedFacingValid(facing.getDirection(), facing.getRotation(), facing.getFlip());
    }
}
