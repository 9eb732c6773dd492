/*
 * Hooks the meshing task so that MachineVisualVisibility learns which section is being built,
 * which blocks are drawn inside it, and what output the build produced. The order within one task
 * is beginSection right after onEnterExecute, then beginBuild at the head of each claimed
 * drawBlock and endBuild at its return, then finishBuild with finalizeSection's result. Every call
 * passes the task instance itself, which ties these steps together.
 */
package com.velvelia.gtsr.mixin.angelica;

import com.gtnewhorizons.angelica.rendering.celeritas.AngelicaBuiltRenderSectionData;
import com.velvelia.gtsr.client.machinevisual.MachineVisualVisibility;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import org.embeddedt.embeddium.impl.render.chunk.RenderSection;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildBuffers;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildContext;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildOutput;
import org.embeddedt.embeddium.impl.util.task.CancellationToken;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaChunkBuilderMeshingTask",
        remap = false)
public abstract class MachineVisualMeshingMixin {

    @Shadow
    @Final
    protected RenderSection render;

    @Shadow
    protected abstract IBlockAccess getBlockAccess();

    @Inject(
            method = "execute(Lorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildContext;Lorg/embeddedt/embeddium/impl/util/task/CancellationToken;)Lorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildOutput;",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/gtnewhorizons/angelica/rendering/celeritas/AngelicaChunkBuilderMeshingTask;onEnterExecute()V",
                    shift = At.Shift.AFTER),
            require = 1)
    private void gtsr$captureSection(
            ChunkBuildContext buildContext,
            CancellationToken cancellationToken,
            CallbackInfoReturnable<ChunkBuildOutput> cir) {
        // A world slice yields its backing client world and a plain World is used as is; any other
        // block access leaves world null, which is still passed on.
        IBlockAccess blockAccess = getBlockAccess();
        World world = null;
        if (blockAccess instanceof MachineVisualWorldSliceAccess worldSlice) {
            world = worldSlice.gtsr$world();
        } else if (blockAccess instanceof World realWorld) {
            world = realWorld;
        }
        // The section's origin comes from the shadowed render field, so the coordinates are the
        // section's origin rather than those of any single block.
        MachineVisualVisibility.beginSection(this, world, render.getOriginX(), render.getOriginY(), render.getOriginZ());
    }

    @Inject(
            method = "drawBlock",
            at = @At("HEAD"),
            require = 1)
    private void gtsr$beginMachineMasks(
            Block block,
            int x,
            int y,
            int z,
            int pass,
            Tessellator tessellator,
            RenderBlocks renderer,
            CallbackInfo ci) {
        // Blocks that mayOwn rejects skip beginBuild here, but the RETURN hook still calls
        // endBuild for every drawBlock, including these.
        if (!MachineVisualVisibility.mayOwn(x, y, z)) {
            return;
        }
        World world = null;
        // Here the world comes from the renderer's block access rather than from getBlockAccess,
        // resolved the same slice-or-World way as at section start.
        IBlockAccess blockAccess = renderer.field_147845_a;
        if (blockAccess instanceof MachineVisualWorldSliceAccess worldSlice) {
            world = worldSlice.gtsr$world();
        } else if (renderer.field_147845_a instanceof World realWorld) {
            world = realWorld;
        }
        MachineVisualVisibility.beginBuild(this, world);
    }

    @Inject(
            method = "drawBlock",
            at = @At("RETURN"),
            require = 1)
    private void gtsr$endMachineMasks(
            Block block,
            int x,
            int y,
            int z,
            int pass,
            Tessellator tessellator,
            RenderBlocks renderer,
            CallbackInfo ci) {
        MachineVisualVisibility.endBuild();
    }

    @Inject(
            method = "finalizeSection",
            at = @At("RETURN"),
            require = 1)
    private void gtsr$bindMachineOutput(
            ChunkBuildBuffers buffers,
            AngelicaBuiltRenderSectionData buildData,
            int startVertexCount,
            int startElementCount,
            int startDistanceCount,
            CallbackInfoReturnable<ChunkBuildOutput> cir) {
        // The returned ChunkBuildOutput is handed over keyed by this task;
        // MachineVisualUploadMixin later reports that same output object once its upload finishes.
        MachineVisualVisibility.finishBuild(this, cir.getReturnValue());
    }
}
