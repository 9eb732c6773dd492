/*
 * Tells SliceShaders that Minecraft's resources are being refreshed, at the start of
 * refreshResources and before any reload work runs.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinSliceShaderReload {
    /**
     * HEAD placement means the notice comes before any resources are reloaded.
     */
    @Inject(method = "refreshResources", at = @At("HEAD"))
    private void core$sliceResourceReloaded(CallbackInfo ci) {
        SliceShaders.resourceReloaded();
    }
}
