/*
 * Makes Angelica's chunk renderer report block-face culling as off whenever
 * WorldCameraHooks.skipCullFaceEnable() is true, by answering useBlockFaceCulling before its own
 * body runs; otherwise the target method runs unchanged.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaChunkRenderer", remap = false)
public abstract class MixinAngelicaChunkRenderer {
    @Inject(method = "useBlockFaceCulling", at = @At("HEAD"), cancellable = true, remap = false)
    private void core$orthographicFaceCulling(CallbackInfoReturnable<Boolean> cir) {
        if (WorldCameraHooks.skipCullFaceEnable()) {
            // Setting a return value in this cancellable HEAD callback skips the original method
            // body entirely, so false is returned without any of its own checks.
            cir.setReturnValue(false);
        }
    }
}
