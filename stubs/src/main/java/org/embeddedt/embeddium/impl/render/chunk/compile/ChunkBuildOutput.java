// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk.compile;

import org.embeddedt.embeddium.impl.render.chunk.RenderSection;

/** A rebuilt section mesh. */
public class ChunkBuildOutput extends ChunkTaskOutput {
    public ChunkBuildOutput(RenderSection render, int buildTime) {
        super(render, buildTime);
    }
}
