/*
 * Carries a per-task SliceMeshes.Snapshot through Angelica's chunk meshing task and scopes block
 * drawing and vertex encoding to it. The snapshot arrives through core$setSliceSnapshot from the
 * SliceMeshTask interface this mixin adds. In drawBlock the RenderBlocks world access is swapped
 * for the one SliceMeshes.renderAccess returns and a FaceScope is open around the render call. The
 * encodeTessellated calls in renderBlock and finishDeferred also run inside a scope, and the
 * output built in finalizeSection passes through SliceMeshes.tag so the snapshot travels with it.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.mesh;

import com.gtnewhorizons.angelica.rendering.celeritas.AngelicaChunkBuildContext;
import com.gtnewhorizons.angelica.rendering.celeritas.iris.ContextAwareChunkVertexEncoder;
import com.gtnewhorizons.angelica.rendering.celeritas.world.WorldSlice;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshTask;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshes;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.world.IBlockAccess;

import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildBuffers;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildOutput;
import org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaChunkBuilderMeshingTask", remap = false)
public abstract class MixinAngelicaSliceTask implements SliceMeshTask {
    /**
     * Snapshot for this task; null until the setter runs, and every hook below passes it to
     * SliceMeshes as is, null included.
     */
    @Unique private SliceMeshes.Snapshot core$sliceSnapshot;

    @Override
    public void core$setSliceSnapshot(SliceMeshes.Snapshot snapshot) {
        core$sliceSnapshot = snapshot;
    }

    /**
     * Wraps only the renderBlockByRenderType call inside drawBlock, so the swapped access is in
     * place for that block's rendering and for nothing else in drawBlock.
     */
    @WrapOperation(method = "drawBlock",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/RenderBlocks;renderBlockByRenderType(Lnet/minecraft/block/Block;III)Z",
            remap = true),
        remap = false)
    private boolean core$nativeBoundaryScope(RenderBlocks renderer, Block block, int x, int y, int z,
        Operation<Boolean> original) {
        // Saved so the finally block can put back the exact access the renderer had before, even
        // if rendering throws.
        IBlockAccess originalAccess = renderer.field_147845_a;
        // Only y, not x or z, is passed, so the replacement access can depend on the block's
        // height alone.
        renderer.field_147845_a = SliceMeshes.renderAccess(core$sliceSnapshot, originalAccess, y);
        // The scope opens with the replaced access, the same one the render call now sees;
        // try-with-resources closes it before the finally block restores the field.
        try (SliceMeshes.FaceScope ignored = SliceMeshes.enter(
            core$sliceSnapshot,
            renderer.field_147845_a,
            x,
            y,
            z)) {
            return original.call(renderer, block, x, y, z);
        } finally {
            // Without this restore, any later use of the same RenderBlocks would keep this block's
            // replaced access.
            renderer.field_147845_a = originalAccess;
        }
    }

    @WrapOperation(method = "renderBlock",
        at = @At(value = "INVOKE",
            target = "Lcom/gtnewhorizons/angelica/rendering/celeritas/AngelicaChunkBuilderMeshingTask;encodeTessellated([III[I[ILnet/minecraft/block/Block;Lorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildBuffers;Lcom/gtnewhorizons/angelica/rendering/celeritas/AngelicaChunkBuildContext;Lorg/embeddedt/embeddium/impl/render/chunk/terrain/material/Material;ZLcom/gtnewhorizons/angelica/rendering/celeritas/iris/ContextAwareChunkVertexEncoder;)V"),
        remap = false)
    private void core$nativeLightingScope(int[] raw, int vertexOffset, int count, int[] states, int[] ids, Block block,
        ChunkBuildBuffers buffers, AngelicaChunkBuildContext context, Material material, boolean override,
        ContextAwareChunkVertexEncoder encoder, Operation<Void> original,
        @Local(argsOnly = true) RenderBlocks renderer, @Local(argsOnly = true, ordinal = 1) int x,
        @Local(argsOnly = true, ordinal = 2) int y, @Local(argsOnly = true, ordinal = 3) int z) {
        // Unlike drawBlock, the access is not replaced here; the scope uses whatever
        // renderer.field_147845_a holds at this point.
        try (SliceMeshes.FaceScope ignored = SliceMeshes.enter(
            core$sliceSnapshot,
            renderer.field_147845_a,
            x,
            y,
            z)) {
            original.call(raw, vertexOffset, count, states, ids, block, buffers, context, material, override, encoder);
        }
    }

    /**
     * In finishDeferred the block access is the local named slice rather than a RenderBlocks
     * field, and x, y and z are captured by name, so this hook depends on those local names
     * existing in the target.
     */
    @WrapOperation(method = "finishDeferred",
        at = @At(value = "INVOKE",
            target = "Lcom/gtnewhorizons/angelica/rendering/celeritas/AngelicaChunkBuilderMeshingTask;encodeTessellated([III[I[ILnet/minecraft/block/Block;Lorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildBuffers;Lcom/gtnewhorizons/angelica/rendering/celeritas/AngelicaChunkBuildContext;Lorg/embeddedt/embeddium/impl/render/chunk/terrain/material/Material;ZLcom/gtnewhorizons/angelica/rendering/celeritas/iris/ContextAwareChunkVertexEncoder;)V"),
        remap = false)
    private void core$deferredLightingScope(int[] raw, int vertexOffset, int count, int[] states, int[] ids,
        Block block, ChunkBuildBuffers buffers, AngelicaChunkBuildContext context, Material material, boolean override,
        ContextAwareChunkVertexEncoder encoder, Operation<Void> original,
        @Local(name = "slice") WorldSlice slice, @Local(name = "x") int x, @Local(name = "y") int y,
        @Local(name = "z") int z) {
        // Only a scope, no access swap, closed once encoding returns or throws.
        try (SliceMeshes.FaceScope ignored = SliceMeshes.enter(core$sliceSnapshot, slice, x, y, z)) {
            original.call(raw, vertexOffset, count, states, ids, block, buffers, context, material, override, encoder);
        }
    }

    /**
     * Wraps the ChunkBuildOutput constructor call in finalizeSection, so finalizeSection continues
     * with whatever object SliceMeshes.tag returns instead of the freshly built one.
     */
    @ModifyExpressionValue(method = "finalizeSection",
        at = @At(value = "NEW",
            target = "(Lorg/embeddedt/embeddium/impl/render/chunk/RenderSection;Lorg/embeddedt/embeddium/impl/render/chunk/data/BuiltRenderSectionData;Lit/unimi/dsi/fastutil/objects/Reference2ReferenceMap;I)Lorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildOutput;"),
        remap = false)
    private ChunkBuildOutput core$stampSliceOutput(ChunkBuildOutput output) {
        // A task whose setter was never called tags its output with a null snapshot.
        return SliceMeshes.tag(output, core$sliceSnapshot);
    }
}
