/*
 * Adds a snapshot field with a getter and setter to ChunkTaskOutput through the SliceMeshOutput
 * interface, so a SliceMeshes.Snapshot can stay attached to build output after the task finishes.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.mesh;

import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshOutput;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.compile.ChunkTaskOutput", remap = false)
public abstract class MixinSliceBuildOutput implements SliceMeshOutput {
    /**
     * Null until set, so the getter returns null for outputs that were never tagged.
     */
    @Unique private SliceMeshes.Snapshot core$sliceSnapshot;

    @Override
    public SliceMeshes.Snapshot core$getSliceSnapshot() {
        return core$sliceSnapshot;
    }

    @Override
    public void core$setSliceSnapshot(SliceMeshes.Snapshot snapshot) {
        core$sliceSnapshot = snapshot;
    }
}
