/*
 * Lets a machine tile entity expose its visual state, visual definition and facing, and gives it
 * default rendering hooks built from them. The special renderer call is passed to the mod proxy,
 * and the render box is the definition's bounds turned by the facing.
 */
package com.velvelia.gtsr.common.machinevisual;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;
import com.velvelia.gtsr.main.GTSteamReborn;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.common.render.IMTERenderer;

import net.minecraft.util.AxisAlignedBB;

/**
 * Implemented by MTEs that render decorative machine visuals.
 */
public interface MachineVisualHost extends IMetaTileEntity, IMTERenderer {

    MachineVisualState visualState();

    MachineVisualDefinition visualDefinition();

    ExtendedFacing getExtendedFacing();

    @Override
    default void renderTESR(double x, double y, double z, float partialTick) {
        // Rendering runs through the proxy with this host and the partial tick.
        GTSteamReborn.proxy.renderMachineVisual(this, x, y, z, partialTick);
    }

    @Override
    default AxisAlignedBB getRenderBoundingBox(int x, int y, int z) {
        MachineVisualDefinition d = visualDefinition();
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Each a from 0 to 7 picks one box corner, with bit 0 choosing min or max x, bit 1 y and
        // bit 2 z; all eight are transformed because the facing transform may move any corner to
        // an extreme.
        for (int a = 0; a < 8; a++) {
            // Corners are shifted by half a block so the transform works around the block centre;
            // the half block is added back when building the box.
            double[] p = MachineVisualSpace.transform(
                getExtendedFacing(),
                (a & 1) == 0 ? d.minX - 0.5 : d.maxX - 0.5,
                (a & 2) == 0 ? d.minY - 0.5 : d.maxY - 0.5,
                (a & 4) == 0 ? d.minZ - 0.5 : d.maxZ - 0.5);
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            minZ = Math.min(minZ, p[2]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
            maxZ = Math.max(maxZ, p[2]);
        }
        // The box is the axis-aligned hull of the transformed corners, placed at the block
        // position.
        return AxisAlignedBB.func_72330_a(
            x + 0.5 + minX,
            y + 0.5 + minY,
            z + 0.5 + minZ,
            x + 0.5 + maxX,
            y + 0.5 + maxY,
            z + 0.5 + maxZ);
    }
}
