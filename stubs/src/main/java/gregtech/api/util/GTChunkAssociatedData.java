// Stand-in for GregTech 5 (host, not served): data kept per chunk of each world, made on first use.
package gregtech.api.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.World;

public abstract class GTChunkAssociatedData<T extends GTChunkAssociatedData.IData> {
    /**
     * Kept in memory only, while GT's also saves this data with the world.
     */
    private final Map<String, T> data = new HashMap<>();

    /** What one chunk holds. */
    public interface IData {}

    /** The data of a chunk that has none yet. */
    protected abstract T createData(World world, int chunkX, int chunkZ);

    private static String key(World world, int chunkX, int chunkZ) {
        return world.field_73011_w.field_76574_g + ":" + chunkX + ":" + chunkZ;
    }

    public final T get(World world, int chunkX, int chunkZ) {
        return data.computeIfAbsent(key(world, chunkX, chunkZ), k -> createData(world, chunkX, chunkZ));
    }

    protected void set(World world, int chunkX, int chunkZ, IData value) {
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        data.put(key(world, chunkX, chunkZ), typed);
    }
}
