/*
 * Adds slice uniforms to Angelica's fixed-function shader manager, running SliceShaders.upload for
 * the current program after its own uniforms are uploaded.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.gtnewhorizons.angelica.glsm.ffp.Program;
import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.glsm.ffp.ShaderManager", remap = false)
public abstract class MixinSliceShaderManager {
    /**
     * This is the manager's active program, and it may be null.
     */
    @Shadow private Program currentProgram;

    // After the manager uploads its uniforms, uploads the slice uniforms for the current program as well.
    @Inject(method = "uploadUniforms", at = @At("RETURN"))
    private void core$sliceUniforms(CallbackInfo ci) {
        // When no program is bound, nothing is uploaded.
        if (this.currentProgram != null) {
            SliceShaders.upload(this.currentProgram.getProgramId());
        }
    }
}
