/*
 * While WorldCameraHooks.disableVanillaFrustum() is true, Angelica's render section manager
 * reports both occlusion culling and fog occlusion as disabled, which turns off those two
 * visibility tests; when the hook is false both methods run normally.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaRenderSectionManager", remap = false)
public abstract class MixinAngelicaRenderSectionManager {
    /**
     * One handler injects at the head of both boolean methods because each gets the same override.
     */
    @Inject(method = {"shouldUseOcclusionCulling", "useFogOcclusion"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void core$orthographicOcclusion(CallbackInfoReturnable<Boolean> cir) {
        if (WorldCameraHooks.disableVanillaFrustum()) {
            cir.setReturnValue(false);
        }
    }
}
