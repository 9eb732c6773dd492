/*
 * Wraps each copyRawBuffer call made by the meshing task's encodeTessellated, so the copy runs
 * inside a critical capture scoped to the block being encoded. The Block comes from
 * encodeTessellated's own parameters through @Local(argsOnly = true). The capture flag that
 * CriticalChunkBuildContextMixin reads is therefore set only while the original copy runs.
 */
package com.velvelia.gtsr.mixin.angelica;

import com.gtnewhorizons.angelica.rendering.celeritas.AngelicaChunkBuildContext;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.velvelia.gtsr.client.critical.CriticalAngelicaCompat;

import net.minecraft.block.Block;

import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildBuffers;
import org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(
        targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaChunkBuilderMeshingTask",
        remap = false)
public abstract class CriticalMeshingTaskMixin {

    @WrapOperation(
            method = "encodeTessellated",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/gtnewhorizons/angelica/rendering/celeritas/AngelicaChunkBuildContext;copyRawBuffer([III[I[ILorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildBuffers;Lorg/embeddedt/embeddium/impl/render/chunk/terrain/material/Material;ZZ)V"),
            require = 1)
    private static void gtsr$captureCritical(
            AngelicaChunkBuildContext context,
            int[] tess,
            int stride,
            int vertexCount,
            int[] states,
            int[] modelOffsets,
            ChunkBuildBuffers buffers,
            Material debugMaterial,
            boolean is16Vertex,
            boolean shader16Vertex,
            Operation<Void> original,
            @Local(argsOnly = true) Block block) {
        // beginCapture hands back the prior capture state, and that value is passed back unchanged
        // afterwards, so an outer capture that was already active is restored rather than cleared.
        Boolean previous = CriticalAngelicaCompat.beginCapture(block);
        try {
            original.call(context, tess, stride, vertexCount, states, modelOffsets, buffers, debugMaterial,
                    is16Vertex, shader16Vertex);
        } finally {
            // Running this in finally restores the state even if the copy throws, so later quads
            // do not stay in the UNASSIGNED bucket.
            CriticalAngelicaCompat.endCapture(previous);
        }
    }
}
