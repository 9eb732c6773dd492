/*
 * Cancels Entity.setAngles at its start whenever WorldCameraHooks reports mouse look frozen for
 * that entity, so neither yaw nor pitch changes; otherwise vanilla runs as normal.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MixinEntity {
    /** Mouse look turns the player through setAngles; a free camera cursor leaves the view still. */
    @Inject(method = "setAngles", at = @At("HEAD"), cancellable = true)
    private void core$freezeMouseLook(float yaw, float pitch, CallbackInfo ci) {
        if (WorldCameraHooks.freezeMouseLook((Entity) (Object) this)) {
            // Cancelling at HEAD drops this call's yaw and pitch changes entirely; nothing here
            // keeps them for later.
            ci.cancel();
        }
    }
}
