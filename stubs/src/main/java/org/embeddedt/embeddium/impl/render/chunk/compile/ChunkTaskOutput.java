// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk.compile;

import org.embeddedt.embeddium.impl.render.chunk.RenderSection;

/** What a chunk task produced for its section, and the frame it was built for. */
public class ChunkTaskOutput {
    public final RenderSection render;
    public final int buildTime;
    /**
     * Only set by delete here; no buffers are freed, unlike Embeddium's.
     */
    private boolean deleted;

    public ChunkTaskOutput(RenderSection render, int buildTime) {
        this.render = render;
        this.buildTime = buildTime;
    }

    /** Frees the output's buffers. */
    public void delete() { deleted = true; }

    public boolean isDeleted() { return deleted; }
}
