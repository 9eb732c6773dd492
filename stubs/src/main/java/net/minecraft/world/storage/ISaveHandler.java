// Stand-in for Minecraft saves (host, not served): where a world keeps its files; SRG member names.
package net.minecraft.world.storage;

import java.io.File;

import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;

public interface ISaveHandler {
    File func_75765_b();

    /** The saved chunks of the provider's dimension. */
    AnvilChunkLoader func_75763_a(WorldProvider provider);

    /** The file of a named saved-data entry (in the world's data folder). */
    File func_75758_b(String name);
}
