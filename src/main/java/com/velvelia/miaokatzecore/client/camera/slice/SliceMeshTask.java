/*
 * Lets a mesh task be handed the SliceMeshes snapshot it builds with.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

public interface SliceMeshTask {
    void core$setSliceSnapshot(SliceMeshes.Snapshot snapshot);
}
