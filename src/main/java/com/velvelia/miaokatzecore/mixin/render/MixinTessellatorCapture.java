/*
 * Hooks Tessellator so TessellatorCapture is told about each vertex and about each point where the
 * buffered geometry stops being valid. Every addVertex call reports the tessellator before the
 * vertex is written, and reset, startDrawing and draw report invalidation at their start, before
 * they clear, restart or flush the buffer.
 */
package com.velvelia.miaokatzecore.mixin.render;

import com.velvelia.miaokatzecore.client.render.internal.TessellatorCapture;

import net.minecraft.client.renderer.Tessellator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Tessellator.class)
public abstract class MixinTessellatorCapture {
    @Inject(method = "addVertex", at = @At("HEAD"))
    private void velvelia$captureVertex(double x, double y, double z, CallbackInfo ci) {
        TessellatorCapture.vertex((Tessellator) (Object) this);
    }

    @Inject(method = { "reset", "startDrawing" }, at = @At("HEAD"))
    private void velvelia$invalidateRestart(CallbackInfo ci) {
        TessellatorCapture.invalidate((Tessellator) (Object) this);
    }

    /**
     * draw returns an int, so this hook takes a CallbackInfoReturnable and leaves the return value
     * alone.
     */
    @Inject(method = "draw", at = @At("HEAD"))
    private void velvelia$invalidateDraw(CallbackInfoReturnable<Integer> cir) {
        TessellatorCapture.invalidate((Tessellator) (Object) this);
    }
}
