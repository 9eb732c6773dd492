/*
 * Rewrites Angelica's generated fixed-function vertex shader source, passing each string through
 * SliceShaders.vertexSource.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.glsm.ffp.VertexShaderGenerator", remap = false)
public abstract class MixinSliceVertexShaderGenerator {
    @Inject(method = "generate", at = @At("RETURN"), cancellable = true)
    private static void core$sliceVertex(CallbackInfoReturnable<String> cir) {
        // Unlike the fragment hook, this one passes true as a second argument.
        cir.setReturnValue(SliceShaders.vertexSource(cir.getReturnValue(), true));
    }
}
