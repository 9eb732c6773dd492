/*
 * While WorldCameraHooks.disableVanillaFrustum() is true, each listed Viewport.isBoxVisible
 * overload returns true at once, so the viewport's box test rejects nothing; otherwise the normal
 * test runs.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.viewport.Viewport", remap = false)
public abstract class MixinCeleritasViewport {
    /**
     * The three descriptors select the overloads taking six doubles, three ints and one float, and
     * three ints and three floats, all returning boolean.
     */
    @Inject(method = {"isBoxVisible(DDDDDD)Z", "isBoxVisible(IIIF)Z", "isBoxVisible(IIIFFF)Z"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void core$orthographicFrustum(CallbackInfoReturnable<Boolean> cir) {
        if (WorldCameraHooks.disableVanillaFrustum()) {
            cir.setReturnValue(true);
        }
    }
}
