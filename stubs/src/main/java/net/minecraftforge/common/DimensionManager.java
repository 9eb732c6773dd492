// Stand-in for Minecraft Forge (host, not served): dimension ids, their provider types and the loaded worlds.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldProviderSurface;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.DerivedWorldInfo;
import net.minecraftforge.event.world.WorldEvent;

/**
 * Provider types and dimensions registered by id (the overworld, 0, is registered at start;
 * the stand-in has no Nether or End). Loaded worlds are kept by id; a world queued for
 * unloading goes at the end of the server tick, after {@link WorldEvent.Unload}.
 */
public class DimensionManager {
    private static final Map<Integer, Class<? extends WorldProvider>> providers = new HashMap<>();
    private static final Map<Integer, Boolean> spawnSettings = new HashMap<>();
    private static final Map<Integer, WorldServer> worlds = new TreeMap<>();
    private static final Map<Integer, Integer> dimensions = new TreeMap<>();
    private static final List<Integer> unloadQueue = new ArrayList<>();

    static {
        registerProviderType(0, WorldProviderSurface.class, true);
        registerDimension(0, 0);
    }

    public static boolean registerProviderType(int id, Class<? extends WorldProvider> provider, boolean keepLoaded) {
        if (providers.containsKey(id)) return false;
        providers.put(id, provider);
        spawnSettings.put(id, keepLoaded);
        return true;
    }

    /** Returns the dimension ids that used the provider type, which are unregistered with it. */
    public static int[] unregisterProviderType(int id) {
        if (!providers.containsKey(id)) return new int[0];
        providers.remove(id);
        spawnSettings.remove(id);
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, Integer> dim : new ArrayList<>(dimensions.entrySet())) {
            if (dim.getValue() == id) {
                ids.add(dim.getKey());
                dimensions.remove(dim.getKey());
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    public static void registerDimension(int id, int providerType) {
        if (!providers.containsKey(providerType)) {
            throw new IllegalArgumentException(String.format(
                    "Failed to register dimension for id %d, provider type %d does not exist", id, providerType));
        }
        if (dimensions.containsKey(id)) {
            throw new IllegalArgumentException(String.format("Failed to register dimension for id %d, One is already registered", id));
        }
        dimensions.put(id, providerType);
    }

    public static void unregisterDimension(int id) {
        if (!dimensions.containsKey(id)) {
            throw new IllegalArgumentException(String.format("Failed to unregister dimension for id %d; No provider registered", id));
        }
        dimensions.remove(id);
    }

    public static boolean isDimensionRegistered(int dim) { return dimensions.containsKey(dim); }

    public static int getProviderType(int dim) {
        if (!dimensions.containsKey(dim)) {
            throw new IllegalArgumentException(String.format("Could not get provider type for dimension %d, does not exist", dim));
        }
        return dimensions.get(dim);
    }

    public static WorldProvider getProvider(int dim) { return getWorld(dim).field_73011_w; }

    public static Integer[] getIDs() { return worlds.keySet().toArray(new Integer[0]); }

    public static Integer[] getStaticDimensionIDs() { return dimensions.keySet().toArray(new Integer[0]); }

    /**
     * Only the map of loaded worlds changes here, unlike Forge's setWorld, which also rebuilds the
     * server's array of worlds to tick and logs the load or unload. Here load and unloadWorlds do
     * that logging instead.
     */
    public static void setWorld(int id, WorldServer world) {
        if (world != null) worlds.put(id, world);
        else worlds.remove(id);
    }

    /**
     * Loads a registered dimension (the overworld must be loaded): its world shares the
     * overworld's info and saved data, its saved Forge tickets are handed back, then
     * {@link WorldEvent.Load} is posted.
     */
    public static void initDimension(int dim) {
        WorldServer overworld = getWorld(0);
        if (overworld == null) throw new RuntimeException("Cannot Hotload Dim: Overworld is not Loaded!");
        try {
            getProviderType(dim);
        } catch (Exception e) {
            System.err.println("Cannot Hotload Dim: " + e.getMessage());
            return;
        }
        if (worlds.containsKey(dim)) return;
        MinecraftServer server = overworld.func_73046_m();
        WorldServer world = new WorldServer(server, overworld.func_72860_G(), overworld.func_72912_H().func_76065_j(), dim,
                new DerivedWorldInfo(overworld.func_72912_H()));
        world.field_72988_C = overworld.field_72988_C;
        load(dim, world);
    }

    /** Registers a newly made world and announces it, as the server's world loading does. */
    public static void load(int dim, WorldServer world) {
        setWorld(dim, world);
        System.out.println("[SERVER] Loading dimension " + dim + " (" + world.field_73011_w.func_80007_l() + ")");
        ForgeChunkManager.loadWorld(world);
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
    }

    public static WorldServer getWorld(int id) { return worlds.get(id); }

    public static WorldServer[] getWorlds() { return worlds.values().toArray(new WorldServer[0]); }

    public static boolean shouldLoadSpawn(int dim) {
        // An unregistered dimension gives false here, unlike Forge, where getProviderType throws
        // IllegalArgumentException for it.
        Integer id = dimensions.get(dim);
        return id != null && Boolean.TRUE.equals(spawnSettings.get(id));
    }

    /** A new provider of the dimension's type, told its id. */
    public static WorldProvider createProviderFor(int dim) {
        try {
            Class<? extends WorldProvider> type = providers.get(getProviderType(dim));
            if (type == null) throw new RuntimeException(String.format("No WorldProvider bound for dimension %d", dim));
            WorldProvider provider = type.getDeclaredConstructor().newInstance();
            provider.setDimension(dim);
            return provider;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(String.format("An error occurred trying to create an instance of WorldProvider %d (%s)",
                    dim, providers.get(getProviderType(dim)).getSimpleName()), e);
        }
    }

    public static void unloadWorld(int id) {
        if (!unloadQueue.contains(id)) unloadQueue.add(id);
    }

    /** Unloads the queued worlds: each is saved, its Forge tickets are put away, then {@link WorldEvent.Unload} is posted. */
    public static void unloadWorlds() {
        // Unlike Forge's unloadWorlds, this one takes no tick-time table, so no tick times are
        // dropped for the unloaded worlds.
        for (int id : new ArrayList<>(unloadQueue)) {
            WorldServer world = worlds.get(id);
            if (world == null) continue;
            ForgeChunkManager.unloadWorld(world);
            world.func_73041_k();
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(world));
            net.minecraftforge.common.util.FakePlayerFactory.unloadWorld(world);
            setWorld(id, null);
            System.out.println("[SERVER] Unloading dimension " + id);
        }
        unloadQueue.clear();
    }

    /**
     * Only registered ids are skipped here. Forge also skips ids marked in its saved dimension
     * bitmap, so it may hand out a higher id.
     */
    public static int getNextFreeDimId() {
        int next = 0;
        while (dimensions.containsKey(next)) next++;
        return next;
    }

    /** The server is stopping: every world goes (the registrations stay, as Forge's do within one run). */
    public static void unloadAll() {
        List<Integer> ids = new ArrayList<>(worlds.keySet());
        Collections.reverse(ids);
        unloadQueue.clear();
        unloadQueue.addAll(ids);
        unloadWorlds();
    }
}
