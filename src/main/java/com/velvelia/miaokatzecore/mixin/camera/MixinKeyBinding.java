/*
 * Filters key-binding input through WorldCameraHooks.allowKey, so a binding's press count and held
 * state change only for keys the camera allows.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import net.minecraft.client.settings.KeyBinding;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyBinding.class)
public abstract class MixinKeyBinding {
    /**
     * onTick counts a press toward the binding; cancelling at HEAD drops that press, and a refused
     * key changes nothing.
     */
    @Inject(method = "onTick", at = @At("HEAD"), cancellable = true)
    private static void core$filterKeyPress(int keyCode, CallbackInfo ci) {
        if (!WorldCameraHooks.allowKey(keyCode)) {
            ci.cancel();
        }
    }

    /**
     * Only presses are filtered. Releases always pass, so a key held down when the filter began is
     * never left pressed.
     */
    @Inject(method = "setKeyBindState", at = @At("HEAD"), cancellable = true)
    private static void core$filterKeyState(int keyCode, boolean pressed, CallbackInfo ci) {
        if (pressed && !WorldCameraHooks.allowKey(keyCode)) {
            ci.cancel();
        }
    }
}
