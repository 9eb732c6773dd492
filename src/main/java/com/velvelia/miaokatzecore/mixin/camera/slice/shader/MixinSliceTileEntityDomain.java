/*
 * Wraps Angelica's block-entity rendering so that it runs inside the TILE_ENTITIES slice domain.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.celeritas.CeleritasWorldRenderer", remap = false)
public abstract class MixinSliceTileEntityDomain {
    @WrapMethod(method = "renderBlockEntities(F)I")
    private int core$sliceTileEntities(float partialTicks, Operation<Integer> original) {
        // The scope closes when the original returns its int or throws, and the result is passed
        // back unchanged.
        try (SliceShaders.Scope ignored = SliceShaders.domain(SliceShaders.Domain.TILE_ENTITIES)) {
            return original.call(partialTicks);
        }
    }
}
