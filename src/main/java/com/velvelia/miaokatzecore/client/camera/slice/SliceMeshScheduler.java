/*
 * Accepts a request to rebuild one Embeddium render section for the slice.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import org.embeddedt.embeddium.impl.render.chunk.RenderSection;

public interface SliceMeshScheduler {
    void core$scheduleSliceRebuild(RenderSection section);
}
