/*
 * Widens the shouldSideBeRendered calls in SBRWorldContext's renderNegativeYFacing and
 * renderPositiveYFacing: a face is drawn if SliceMeshes.opensFace reports it open, and otherwise
 * the block's own check decides.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.mesh;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshes;

import net.minecraft.block.Block;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "gregtech.common.render.SBRWorldContext", remap = false)
public abstract class MixinSliceGTWorldContext {
    @WrapOperation(method = {"renderNegativeYFacing", "renderPositiveYFacing"},
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/block/Block;shouldSideBeRendered(Lnet/minecraft/world/IBlockAccess;IIII)Z",
            remap = true),
        remap = false)
    private boolean core$gtBoundaryFace(Block block, IBlockAccess world, int x, int y, int z, int side,
        Operation<Boolean> original) {
        // opensFace is tried first and short-circuits; when it returns true the block's own check
        // is never called, so opensFace can only add faces, never hide ones the block would draw.
        return SliceMeshes.opensFace(world, x, y, z, side)
            || original.call(block, world, x, y, z, side);
    }
}
