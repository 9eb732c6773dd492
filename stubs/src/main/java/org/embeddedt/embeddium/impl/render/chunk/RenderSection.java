// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk;

import org.embeddedt.embeddium.impl.util.task.CancellationToken;

/** One 16x16x16 section of the world as the chunk renderer tracks it. */
public class RenderSection {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;
    private CancellationToken buildCancellationToken;
    private ChunkUpdateType pendingUpdate;
    private int lastSubmittedFrame = -1;
    private boolean disposed;

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getChunkX() { return chunkX; }
    public int getChunkY() { return chunkY; }
    public int getChunkZ() { return chunkZ; }
    public int getOriginX() { return chunkX << 4; }
    public int getOriginY() { return chunkY << 4; }
    public int getOriginZ() { return chunkZ << 4; }
    public int getCenterX() { return (chunkX << 4) + 8; }
    public int getCenterY() { return (chunkY << 4) + 8; }
    public int getCenterZ() { return (chunkZ << 4) + 8; }

    public boolean isDisposed() { return disposed; }
    public void delete() { disposed = true; }

    public CancellationToken getBuildCancellationToken() { return buildCancellationToken; }
    public void setBuildCancellationToken(CancellationToken token) { buildCancellationToken = token; }

    public ChunkUpdateType getPendingUpdate() { return pendingUpdate; }
    public void setPendingUpdate(ChunkUpdateType type) { pendingUpdate = type; }

    /** Asks for a rebuild of this kind (an important one replaces a plain one pending). */
    public void requestUpdate(ChunkUpdateType type) {
        if (pendingUpdate == null || type == ChunkUpdateType.IMPORTANT_REBUILD) pendingUpdate = type;
    }

    public int getLastSubmittedFrame() { return lastSubmittedFrame; }
    public void setLastSubmittedFrame(int frame) { lastSubmittedFrame = frame; }
}
