/*
 * Hooks the client world renderer so WorldCameraHooks can frame each world pass, swap in an
 * orthographic projection after vanilla's camera transform, and restore the view entity before
 * Forge's world-last event. It also lets the hooks veto cull-face enables, hand rendering, fog
 * setup, hurt shake, view bobbing and the lost-focus pause menu. Each method is a thin call into
 * WorldCameraHooks, which holds all the shared state. Within one renderWorld call the hooks run in
 * this order: begin, projection, world-last, then complete or abort, and end last in every case.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class MixinEntityRenderer {
    /**
     * The camera frame begins before the world pass, is completed after a normal return and
     * aborted when the pass throws; the finally closes its render scope either way.
     */
    @WrapMethod(method = "renderWorld")
    private void core$cameraWorldPass(float partialTicks, long finishTimeNano, Operation<Void> original) {
        Minecraft mc = Minecraft.func_71410_x();
        WorldCameraHooks.beginWorldRender(mc, partialTicks);
        // completed becomes true only after completeWorldRender returns, so a throw from either
        // the original pass or completeWorldRender itself leads to abortWorldRender.
        boolean completed = false;
        try {
            original.call(partialTicks, finishTimeNano);
            WorldCameraHooks.completeWorldRender(mc);
            completed = true;
        } finally {
            // The nested try makes endWorldRender run even when abortWorldRender throws, so the
            // render scope opened by beginWorldRender is always closed.
            try {
                if (!completed) {
                    WorldCameraHooks.abortWorldRender();
                }
            } finally {
                WorldCameraHooks.endWorldRender(mc);
            }
        }
    }

    /**
     * Runs after vanilla's perspective camera setup, which the orthographic projection then
     * replaces before the frustum is taken from the matrices.
     */
    @Inject(method = "renderWorld",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/EntityRenderer;setupCameraTransform(FI)V",
            shift = At.Shift.AFTER))
    private void core$orthographicProjection(float partialTicks, long finishTimeNano, CallbackInfo ci) {
        WorldCameraHooks.applyProjection(Minecraft.func_71410_x());
    }

    /**
     * Runs just before Forge's world-last event, so its handlers see the view entity back at its
     * real position.
     */
    @Inject(method = "renderWorld",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/client/ForgeHooksClient;dispatchRenderLast(Lnet/minecraft/client/renderer/RenderGlobal;F)V",
            remap = false))
    private void core$beforeWorldLast(float partialTicks, long finishTimeNano, CallbackInfo ci) {
        WorldCameraHooks.beforeWorldLast(Minecraft.func_71410_x(), partialTicks);
    }

    /**
     * Only the face-culling enable is skipped; every other capability passes. require = 0 because
     * Angelica may already have redirected these GL11 calls.
     */
    @WrapOperation(method = "renderWorld",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glEnable(I)V", remap = false),
        require = 0)
    private void core$keepCullFaceOff(int capability, Operation<Void> original) {
        // Any capability other than GL_CULL_FACE goes straight to the original call without asking
        // the hook, and cull face is dropped only while skipCullFaceEnable returns true.
        if (capability == GL11.GL_CULL_FACE && WorldCameraHooks.skipCullFaceEnable()) {
            return;
        }
        original.call(capability);
    }

    /**
     * Cancelling at HEAD skips the whole hand draw for that pass whenever hideHand returns true.
     */
    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void core$hideHand(float partialTicks, int pass, CallbackInfo ci) {
        if (WorldCameraHooks.hideHand()) {
            ci.cancel();
        }
    }

    /**
     * A true result means the hook already set up (disabled) the fog, so vanilla's setup is
     * skipped.
     */
    @Inject(method = "setupFog", at = @At("HEAD"), cancellable = true)
    private void core$cameraFog(int mode, float partialTicks, CallbackInfo ci) {
        if (WorldCameraHooks.setupFog()) {
            ci.cancel();
        }
    }

    /** No hurt shake or view bobbing while the orthographic camera draws the world. */
    @Inject(method = {"hurtCameraEffect", "setupViewBobbing"}, at = @At("HEAD"), cancellable = true)
    private void core$steadyCamera(float partialTicks, CallbackInfo ci) {
        if (WorldCameraHooks.orthographicActive()) {
            ci.cancel();
        }
    }

    /**
     * The pause menu vanilla opens when the window loses focus opens through pauseOnLostFocus, so
     * the camera knows it as an automatic pause. The menu opens only if the callback runs.
     */
    @WrapOperation(method = "updateCameraAndRender",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;displayInGameMenu()V"))
    private void core$automaticPause(Minecraft mc, Operation<Void> original) {
        // The lambda captures mc, so the deferred call opens the menu on the same client; the
        // mixin never calls displayInGameMenu directly.
        WorldCameraHooks.pauseOnLostFocus(mc, () -> original.call(mc));
    }
}
