/*
 * Gives Embeddium's chunk sort task a field for a slice mesh snapshot and tags every output the
 * task produces with that snapshot through SliceMeshes.tag.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.mesh;

import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshTask;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshes;

import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkTaskOutput;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sort tasks receive the snapshot of the installed mesh from SliceMeshes.sortTaskCreated, and
 * their output carries it, so filter keeps re-sorted geometry that matches the slice.
 */
@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderSortTask", remap = false)
public abstract class MixinSliceSortTask implements SliceMeshTask {
    /**
     * Written by core$setSliceSnapshot and read once when execute returns; it stays null if no
     * snapshot was set before the task ran.
     */
    @Unique private SliceMeshes.Snapshot core$sliceSnapshot;

    /**
     * Implementing SliceMeshTask lets code outside the mixin set the snapshot on a task instance
     * through the interface.
     */
    @Override
    public void core$setSliceSnapshot(SliceMeshes.Snapshot snapshot) {
        core$sliceSnapshot = snapshot;
    }

    /**
     * A cancelled task returns no output, which is left alone; any output is stamped, even with a
     * null snapshot.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private void core$stampSortOutput(CallbackInfoReturnable<ChunkTaskOutput> cir) {
        if (cir.getReturnValue() != null) {
            SliceMeshes.tag(cir.getReturnValue(), core$sliceSnapshot);
        }
    }
}
