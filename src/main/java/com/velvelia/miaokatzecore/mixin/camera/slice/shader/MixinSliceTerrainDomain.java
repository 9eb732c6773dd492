/*
 * Wraps Angelica's chunk renderer so that all terrain drawn by one render call happens inside the
 * TERRAIN slice domain. Shader code called during that pass can then tell terrain apart from other
 * geometry.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.shader;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.velvelia.miaokatzecore.client.camera.slice.SliceShaders;

import org.embeddedt.embeddium.impl.gl.device.CommandList;
import org.embeddedt.embeddium.impl.render.chunk.ChunkRenderMatrices;
import org.embeddedt.embeddium.impl.render.chunk.lists.ChunkRenderListIterable;
import org.embeddedt.embeddium.impl.render.chunk.terrain.TerrainRenderPass;
import org.embeddedt.embeddium.impl.render.viewport.CameraTransform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaChunkRenderer", remap = false)
public abstract class MixinSliceTerrainDomain {
    /**
     * WrapMethod surrounds the entire method body, so every path through render runs inside the
     * scope.
     */
    @WrapMethod(method = "render")
    private void core$sliceTerrain(
            ChunkRenderMatrices matrices,
            CommandList commands,
            ChunkRenderListIterable lists,
            TerrainRenderPass pass,
            CameraTransform occlusionCamera,
            CameraTransform camera,
            Operation<Void> original
    ) {
        // Try-with-resources closes the scope even if the original render throws, so the TERRAIN
        // domain cannot leak into later drawing.
        try (SliceShaders.Scope ignored = SliceShaders.domain(SliceShaders.Domain.TERRAIN)) {
            original.call(matrices, commands, lists, pass, occlusionCamera, camera);
        }
    }
}
