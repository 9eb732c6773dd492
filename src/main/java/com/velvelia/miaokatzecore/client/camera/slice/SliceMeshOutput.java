/*
 * Lets a mesh output object carry a SliceMeshes snapshot through a getter and a setter.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

public interface SliceMeshOutput {
    SliceMeshes.Snapshot core$getSliceSnapshot();
    void core$setSliceSnapshot(SliceMeshes.Snapshot snapshot);
}
