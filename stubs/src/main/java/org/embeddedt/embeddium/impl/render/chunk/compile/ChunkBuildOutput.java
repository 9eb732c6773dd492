// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk.compile;

import java.util.HashMap;
import java.util.Map;

import org.embeddedt.embeddium.impl.render.chunk.RenderSection;
import org.embeddedt.embeddium.impl.render.chunk.terrain.TerrainRenderPass;

/** A rebuilt section mesh. */
public class ChunkBuildOutput extends ChunkTaskOutput {
    /** The section's meshes by render pass (none for an empty section). */
    public final Map<TerrainRenderPass, Object> meshes = new HashMap<>();

    public ChunkBuildOutput(RenderSection render, int buildTime) {
        super(render, buildTime);
    }
}
