/*
 * Lets WorldCameraHooks rewrite the player's movement input each time it is refreshed from the
 * keyboard, after vanilla has filled in the strafe, forward, jump and sneak values.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import net.minecraft.util.MovementInput;
import net.minecraft.util.MovementInputFromOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MovementInputFromOptions.class)
public abstract class MixinMovementInputFromOptions {
    /** At RETURN the keys have been read, so the camera's movement policy has the last word. */
    @Inject(method = "updatePlayerMoveState", at = @At("RETURN"))
    private void core$cameraMovement(CallbackInfo ci) {
        WorldCameraHooks.filterMovement((MovementInput) (Object) this);
    }
}
