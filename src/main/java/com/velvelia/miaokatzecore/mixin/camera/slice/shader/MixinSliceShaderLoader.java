/*
 * Routes the source text that Embeddium's shader loader returns through
 * SliceShaders.terrainSource, and hands back whatever that method returns.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.gl.shader.ShaderLoader", remap = false)
public abstract class MixinSliceShaderLoader {
    /**
     * Every terrain shader source passes through terrainSource as it is loaded; it patches only
     * the opaque block layer's vertex and fragment sources. Cancellable so the patched source
     * replaces the loaded one.
     */
    @Inject(method = "getShaderSource", at = @At("RETURN"), cancellable = true, remap = false)
    private static void core$sliceTerrainSource(String name, CallbackInfoReturnable<String> cir) {
        // Whatever terrainSource returns replaces the loaded source for every name, whether it
        // patched it or not.
        cir.setReturnValue(SliceShaders.terrainSource(name, cir.getReturnValue()));
    }
}
