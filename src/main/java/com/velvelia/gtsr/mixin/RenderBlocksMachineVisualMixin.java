/*
 * Stops vanilla block drawing at positions that MachineVisualVisibility marks as hidden, checking
 * against the renderer's shadowed block access before any render type is dispatched.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.client.machinevisual.MachineVisualVisibility;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderBlocks.class)
public abstract class RenderBlocksMachineVisualMixin {

    @Shadow
    public IBlockAccess field_147845_a;

    @Inject(method = "renderBlockByRenderType", at = @At("HEAD"), cancellable = true)
    private void gtsr$machineProxy(Block block, int x, int y, int z, CallbackInfoReturnable<Boolean> callback) {
        // Returning false cancels the whole method, so no geometry is tessellated for this block
        // and the caller is told nothing was drawn.
        if (MachineVisualVisibility.hidden(field_147845_a, block, x, y, z)) {
            callback.setReturnValue(false);
        }
    }
}
