/*
 * Hooks vanilla's per-face culling test so that a face beside a cell MachineVisualVisibility
 * reports hidden is forced to draw instead of being culled against that neighbour.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.client.machinevisual.MachineVisualVisibility;

import net.minecraft.block.Block;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Block.class)
public abstract class BlockMachineVisualFaceMixin {

    /**
     * x, y, z is the cell beside the face being tested. A face toward a moving cell hidden from this
     * section build is drawn, and the build records that it saw the cell hidden.
     */
    @Inject(method = "shouldSideBeRendered", at = @At("HEAD"), cancellable = true)
    private void gtsr$machineNeighbour(IBlockAccess world, int x, int y, int z, int side,
            CallbackInfoReturnable<Boolean> callback) {
        if (MachineVisualVisibility.neighbourHidden(world, x, y, z, side)) {
            // Setting the return value at HEAD cancels the vanilla test, so the neighbour's own
            // shape is never consulted; when the check is false, vanilla's test runs unchanged.
            callback.setReturnValue(true);
        }
    }
}
