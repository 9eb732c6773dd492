/*
 * Applies the open-face rule to every shouldSideBeRendered call made from any RenderBlocks method:
 * SliceMeshes.opensFace can force a face to be drawn, and only when it declines does the block's
 * own test run.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.mesh;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshes;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderBlocks.class)
public abstract class MixinSliceRenderBlocks {
    /**
     * method = "*" matches all methods of RenderBlocks, so every block shape drawn through it gets
     * the same rule, not just the standard cube.
     */
    @WrapOperation(method = "*",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/block/Block;shouldSideBeRendered(Lnet/minecraft/world/IBlockAccess;IIII)Z"))
    private boolean core$boundaryFace(Block block, IBlockAccess world, int x, int y, int z, int side,
        Operation<Boolean> original) {
        return SliceMeshes.opensFace(world, x, y, z, side)
            || original.call(block, world, x, y, z, side);
    }
}
