/*
 * Connects Embeddium's chunk section manager to the slice mesh bookkeeping in SliceMeshes at each
 * stage of a section's life: when it is created, when a sort task is made, when build results
 * arrive, after their upload, when build outputs are constructed, and when the manager is
 * destroyed. Every hook passes the manager itself, so SliceMeshes can keep separate state for each
 * manager. Within processChunkBuildResults, the filter runs first, then the original upload, then
 * the upload acknowledgement. The class also implements SliceMeshScheduler, so slice code can
 * force a section to be rebuilt.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.mesh;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshScheduler;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshes;

import it.unimi.dsi.fastutil.objects.ReferenceSet;

import java.util.ArrayList;
import java.util.Collection;

import org.embeddedt.embeddium.impl.gl.device.CommandList;
import org.embeddedt.embeddium.impl.render.chunk.RenderSection;
import org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildOutput;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkTaskOutput;
import org.embeddedt.embeddium.impl.render.chunk.compile.executor.ChunkJobResult;
import org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderSortTask;
import org.embeddedt.embeddium.impl.render.chunk.region.RenderRegionManager;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager", remap = false)
public abstract class MixinSliceUploadManager implements SliceMeshScheduler {
    /**
     * This is the manager's own set of sections waiting for work, and it is shared with the target
     * class.
     */
    @Shadow @Final protected ReferenceSet<RenderSection> sectionsRequestingUpdate;

    @Override
    public void core$scheduleSliceRebuild(RenderSection section) {
        // The double cast through Object is needed because the mixin class is not statically a
        // RenderSectionManager; at runtime this is the target instance.
        RenderSectionManager manager = (RenderSectionManager) (Object) this;
        manager.scheduleRebuild(section.getChunkX(), section.getChunkY(), section.getChunkZ(), true);
        // The section is queued only if scheduleRebuild left a pending update on it. Otherwise
        // nothing is added to the set.
        if (section.getPendingUpdate() != null) {
            sectionsRequestingUpdate.add(section);
        }
    }

    /**
     * The section returned by sectionAdded replaces the newly constructed RenderSection, so it
     * must be a usable section. Returning the argument unchanged keeps the original behaviour.
     */
    @ModifyExpressionValue(method = "onSectionAdded", at = @At(value = "NEW", target = "(Lorg/embeddedt/embeddium/impl/render/chunk/region/RenderRegion;III)Lorg/embeddedt/embeddium/impl/render/chunk/RenderSection;"), remap = false)
    private RenderSection core$trackNewBoundarySection(RenderSection section) {
        return SliceMeshes.sectionAdded((RenderSectionManager) (Object) this, section);
    }

    /**
     * Running at RETURN hands SliceMeshes the task that createSortTask actually produced, together
     * with the section and frame it was made for.
     */
    @Inject(method = "createSortTask", at = @At("RETURN"), remap = false)
    private void core$freezeSortGeometry(RenderSection section, int frame, CallbackInfoReturnable<ChunkBuilderSortTask> cir) {
        SliceMeshes.sortTaskCreated((RenderSectionManager) (Object) this, section, cir.getReturnValue());
    }

    /**
     * At HEAD, SliceMeshes receives the mutable results list before the manager iterates it, so
     * any entries it removes are never processed or uploaded.
     */
    @Inject(method = "processChunkBuildResults", at = @At("HEAD"), remap = false)
    private void core$discardObsoleteSliceResults(ArrayList<ChunkJobResult.Success<? extends ChunkTaskOutput>> results, CallbackInfo ci) {
        SliceMeshes.filter((RenderSectionManager) (Object) this, results);
    }

    @WrapOperation(method = "processChunkBuildResults", at = @At(
            value = "INVOKE",
            target = "Lorg/embeddedt/embeddium/impl/render/chunk/region/RenderRegionManager;uploadMeshes(Lorg/embeddedt/embeddium/impl/gl/device/CommandList;Ljava/util/Collection;Ljava/lang/Runnable;)V"
    ), remap = false)
    private void core$acknowledgeSliceUpload(RenderRegionManager regions, CommandList commands, Collection<ChunkJobResult.Success<? extends ChunkTaskOutput>> results, Runnable completion, Operation<Void> original) {
        // The original upload runs first, so the acknowledgement below happens only after
        // uploadMeshes returns. If the upload throws, uploaded is not called.
        original.call(regions, commands, results, completion);
        // This is the same collection that was just uploaded.
        SliceMeshes.uploaded((RenderSectionManager) (Object) this, results);
    }

    /**
     * Every ChunkBuildOutput built in submitRebuildTasks passes through tagEmpty, and whatever it
     * returns is used in place of the output.
     */
    @ModifyExpressionValue(method = "submitRebuildTasks", at = @At(
            value = "NEW",
            target = "(Lorg/embeddedt/embeddium/impl/render/chunk/RenderSection;Lorg/embeddedt/embeddium/impl/render/chunk/data/BuiltRenderSectionData;Lit/unimi/dsi/fastutil/objects/Reference2ReferenceMap;I)Lorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildOutput;"
    ), remap = false)
    private ChunkBuildOutput core$stampEmptySection(ChunkBuildOutput output) {
        return SliceMeshes.tagEmpty((RenderSectionManager) (Object) this, output);
    }

    /**
     * At HEAD, the manager is still intact when SliceMeshes lets go of it.
     */
    @Inject(method = "destroy", at = @At("HEAD"), remap = false)
    private void core$detachSliceManager(CallbackInfo ci) {
        SliceMeshes.managerDestroyed((RenderSectionManager) (Object) this);
    }
}
