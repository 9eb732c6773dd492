/*
 * Hooks vanilla RenderGlobal at two points. In renderEntities, each renderEntitySimple call first
 * asks WorldCameraHooks.deferPlayerBody whether to skip that entity. In clipRenderersByFrustum,
 * when the vanilla frustum is disabled and the angelica mod is absent, the vanilla clipping pass
 * is replaced by a loop that flags renderers as visible.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import cpw.mods.fml.common.Loader;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderGlobal.class)
public abstract class MixinRenderGlobal {
    /**
     * Shadowed renderer array walked by the frustum override; it may be null, which the override
     * checks before iterating.
     */
    @Shadow private WorldRenderer[] field_72765_l;

    @WrapOperation(method = "renderEntities", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/RenderManager;renderEntitySimple(Lnet/minecraft/entity/Entity;F)Z"))
    private boolean core$deferPlayerBody(RenderManager manager, Entity entity, float partialTicks, Operation<Boolean> original) {
        // Short-circuit: when deferPlayerBody returns true the original draw is never made and
        // true is returned; otherwise the original result passes through.
        return WorldCameraHooks.deferPlayerBody(entity) || original.call(manager, entity, partialTicks);
    }

    @Inject(method = "clipRenderersByFrustum", at = @At("HEAD"), cancellable = true)
    private void core$frustum(ICamera camera, float partialTicks, CallbackInfo ci) {
        // The Loader check limits this override to runs without the angelica mod; with it loaded,
        // the vanilla method runs and the Angelica mixins handle culling instead.
        if (WorldCameraHooks.disableVanillaFrustum() && !Loader.isModLoaded("angelica")) {
            if (field_72765_l != null) {
                for (WorldRenderer renderer : field_72765_l) {
                    // Null slots are skipped, and renderers for which func_78906_e() is true keep
                    // whatever flag they had before.
                    if (renderer != null && !renderer.func_78906_e()) {
                        // Mark every renderer that has something to draw as inside the frustum.
                        renderer.field_78927_l = true;
                    }
                }
            }
            // Cancelling skips the vanilla clipping pass, so it cannot overwrite the flags just
            // set.
            ci.cancel();
            return;
        }
    }
}
