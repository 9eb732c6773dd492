/*
 * Uploads the slice uniforms through SliceShaders right after Embeddium's default chunk shader
 * interface has set up its own state.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.shader.DefaultChunkShaderInterface", remap = false)
public abstract class MixinSliceDefaultChunkShaderInterface {
    /**
     * setupState runs with the terrain program bound, once per draw pass; at RETURN its own
     * uniforms are set and the slice uniforms follow for the bound program.
     */
    @Inject(method = "setupState", at = @At("RETURN"), remap = false)
    private void core$sliceUniforms(CallbackInfo ci) {
        // No program handle is passed in; SliceShaders works on whichever program is bound at this
        // point.
        SliceShaders.uploadCurrentProgram();
    }
}
