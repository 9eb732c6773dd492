/*
 * Rewrites the fixed-function fragment shader source that Angelica generates, replacing each
 * generated string with the output of SliceShaders.fragmentSource.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.glsm.ffp.FragmentShaderGenerator", remap = false)
public abstract class MixinSliceFragmentShaderGenerator {
    @Inject(method = "generate", at = @At("RETURN"), cancellable = true)
    private static void core$sliceFragment(CallbackInfoReturnable<String> cir) {
        // Cancellable is required here, because setReturnValue on a callback is only allowed when
        // the injection is cancellable.
        cir.setReturnValue(SliceShaders.fragmentSource(cir.getReturnValue()));
    }
}
