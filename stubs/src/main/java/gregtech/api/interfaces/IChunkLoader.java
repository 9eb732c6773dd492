// Stand-in for GregTech 5 (host, not served): a machine that keeps a chunk loaded.
package gregtech.api.interfaces;

import net.minecraft.world.ChunkCoordIntPair;

public interface IChunkLoader {
    /** The chunk the machine needs loaded now, or null. */
    ChunkCoordIntPair getActiveChunk();
}
