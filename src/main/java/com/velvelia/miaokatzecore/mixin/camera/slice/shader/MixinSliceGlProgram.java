/*
 * Clears the slice state kept for an Embeddium shader program before that program is destroyed.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.embeddedt.embeddium.impl.gl.shader.GlProgram;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.gl.shader.GlProgram", remap = false)
public abstract class MixinSliceGlProgram {
    // Drops the slice state tied to this program's handle before the program is destroyed.
    @Inject(method = "destroyInternal", at = @At("HEAD"))
    private void core$sliceProgramDeleted(CallbackInfo ci) {
        // The handle is the OpenGL program id, the same kind of int key that the GLSMPrograms and
        // ShaderManager hooks pass to SliceShaders.
        SliceShaders.forgetProgram(((GlProgram<?>) (Object) this).handle());
    }
}
