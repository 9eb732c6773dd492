/*
 * Routes the displayInGameMenu call that Angelica's FpsReducer makes in onRenderSkipped through
 * WorldCameraHooks.pauseOnLostFocus. That hook receives the Minecraft instance and a callback that
 * performs the original call, so it decides whether the menu actually opens.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.FpsReducer", remap = false)
public abstract class MixinAngelicaFpsReducer {
    /**
     * require = 0 lets the mixin apply without an error when this call site cannot be found, and
     * the original menu call then stays as it was.
     */
    @WrapOperation(method = "onRenderSkipped",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;displayInGameMenu()V", remap = true),
        remap = false,
        require = 0)
    private static void core$automaticPause(Minecraft mc, Operation<Void> original) {
        WorldCameraHooks.pauseOnLostFocus(mc, () -> original.call(mc));
    }
}
