// Stand-in for Minecraft saves (host, not served): the world folder; saved data is kept as NBT in memory by file name.
package net.minecraft.world.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;

/**
 * The world folder (files the mods write themselves go there for real). Saved data written
 * through MapStorage is kept as NBT by file, in memory, for as long as the server runs.
 */
public class SaveHandler implements ISaveHandler {
    private final File field_75770_b;
    private final Map<File, NBTTagCompound> stored;
    private final Map<String, AnvilChunkLoader> chunkLoaders;

    public SaveHandler(File worldDirectory) {
        this(worldDirectory, new HashMap<>(), new HashMap<>());
    }

    private SaveHandler(File worldDirectory, Map<File, NBTTagCompound> stored, Map<String, AnvilChunkLoader> chunkLoaders) {
        field_75770_b = worldDirectory;
        this.stored = stored;
        this.chunkLoaders = chunkLoaders;
        worldDirectory.mkdirs();
    }

    @Override
    public AnvilChunkLoader func_75763_a(WorldProvider provider) {
        return chunkLoaders.computeIfAbsent(String.valueOf(provider.getSaveFolder()), folder -> new AnvilChunkLoader());
    }

    @Override public File func_75765_b() { return field_75770_b; }

    @Override public File func_75758_b(String name) { return new File(new File(field_75770_b, "data"), name + ".dat"); }

    /** The handler of a dimension's own folder (null: the world folder), sharing this one's store. */
    public SaveHandler forFolder(String folder) {
        return folder == null ? this : new SaveHandler(new File(field_75770_b, folder), stored, chunkLoaders);
    }

    public NBTTagCompound read(File file) { return stored.get(file); }

    public void write(File file, NBTTagCompound tag) { stored.put(file, tag); }
}
