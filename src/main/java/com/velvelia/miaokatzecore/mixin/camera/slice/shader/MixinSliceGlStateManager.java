/*
 * Clears the slice state kept for an OpenGL program id when it is deleted through Angelica's
 * GLSMPrograms.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.glsm.GLSMPrograms", remap = false)
public abstract class MixinSliceGlStateManager {
    // Drops the slice state tied to a program id before it is deleted.
    @Inject(method = "glDeleteProgram(I)V", at = @At("HEAD"))
    private static void core$sliceProgramDeleted(int program, CallbackInfo ci) {
        // Injecting at HEAD means the id is forgotten while it still refers to the program, before
        // GL can reuse the name.
        SliceShaders.forgetProgram(program);
    }
}
