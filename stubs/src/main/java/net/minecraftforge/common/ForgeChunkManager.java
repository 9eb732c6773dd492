// Stand-in for Minecraft Forge (host, not served): chunk-loading tickets that keep chunks loaded for mods with a loading callback.
package net.minecraftforge.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.LinkedHashMultimap;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.config.Configuration;

/**
 * A mod that installed a loading callback may hold up to 200 tickets per world, each forcing up to
 * 25 chunks, unless config/forgeChunkLoading.cfg gives the mod other limits (read when the manager is
 * first used, as Forge reads it at start, and a mod's category again when its limits are asked for, so
 * limits a mod adds to the config apply; added keys are written out); forcing past a ticket's depth
 * drops its oldest chunk. Forced
 * chunks load at the next world tick and do not unload. When a world unloads its tickets are put
 * away (type, depth and mod data, not their chunks); when it loads again they are handed to the
 * owning mods' callbacks, which force their chunks anew.
 */
public class ForgeChunkManager {
    private static final Configuration config = new Configuration(new File(Loader.instance().getConfigDir(), "forgeChunkLoading.cfg"));
    private static final Map<String, Integer> ticketConstraints = new HashMap<>();
    private static final Map<String, Integer> chunkConstraints = new HashMap<>();
    private static int defaultMaxCount;
    private static int defaultMaxChunks;
    private static boolean overridesEnabled;

    private static final Map<String, LoadingCallback> callbacks = new HashMap<>();
    private static final Map<World, LinkedHashMultimap<String, Ticket>> tickets = new WeakHashMap<>();
    private static final Map<World, ImmutableSetMultimap<ChunkCoordIntPair, Ticket>> forcedChunks = new WeakHashMap<>();
    /** Put-away tickets by dimension: the saved forcedchunks data. */
    private static final Map<Integer, List<Ticket>> savedTickets = new HashMap<>();

    static {
        config.load();
        defaultMaxCount = config.get("defaults", "maximumTicketCount", 200).getInt(200);
        defaultMaxChunks = config.get("defaults", "maximumChunksPerTicket", 25).getInt(25);
        overridesEnabled = config.get("defaults", "enabled", true, null).getBoolean(true);
        for (String mod : config.getCategoryNames()) readLimits(mod);
        if (config.hasChanged()) config.save();
    }

    /** The mod's limits from its category of the config, if it has one. */
    private static void readLimits(String mod) {
        if (mod.equals("Forge") || mod.equals("defaults") || !config.getCategoryNames().contains(mod)) return;
        ticketConstraints.put(mod, config.get(mod, "maximumTicketCount", 200).getInt(200));
        chunkConstraints.put(mod, config.get(mod, "maximumChunksPerTicket", 25).getInt(25));
        if (config.hasChanged()) config.save();
    }

    public enum Type { NORMAL, ENTITY }

    public static Configuration getConfig() { return config; }

    public static int getMaxTicketLengthFor(String modId) {
        readLimits(modId);
        return ticketConstraints.containsKey(modId) && overridesEnabled ? ticketConstraints.get(modId) : defaultMaxCount;
    }

    public static int getMaxChunkDepthFor(String modId) {
        readLimits(modId);
        return chunkConstraints.containsKey(modId) && overridesEnabled ? chunkConstraints.get(modId) : defaultMaxChunks;
    }

    public interface LoadingCallback {
        void ticketsLoaded(List<Ticket> tickets, World world);
    }

    public interface OrderedLoadingCallback extends LoadingCallback {
        List<Ticket> ticketsLoaded(List<Ticket> tickets, World world, int maxTicketCount);
    }

    public static class Ticket {
        private final String modId;
        private final Type ticketType;
        private final LinkedHashSet<ChunkCoordIntPair> requestedChunks = new LinkedHashSet<>();
        private NBTTagCompound modData;
        public final World world;
        private int maxDepth;
        private Entity entity;

        Ticket(String modId, Type type, World world) {
            this.modId = modId;
            this.ticketType = type;
            this.world = world;
            this.maxDepth = getMaxChunkDepthFor(modId);
        }

        /** A depth above the mod's maximum (or none while the maximum is set) is refused. */
        public void setChunkListDepth(int depth) {
            int max = getMaxChunkDepthFor(modId);
            if (depth > max || (depth <= 0 && max > 0)) {
                System.out.println("[SERVER] The mod " + modId + " tried to modify the chunk ticket depth to: " + depth
                        + ", its allowed maximum is: " + max);
            } else {
                maxDepth = depth;
            }
        }

        public int getChunkListDepth() { return maxDepth; }

        public int getMaxChunkListDepth() { return getMaxChunkDepthFor(modId); }

        public void bindEntity(Entity entity) {
            if (ticketType != Type.ENTITY) throw new RuntimeException("Cannot bind an entity to a non-entity ticket");
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }

        public NBTTagCompound getModData() {
            if (modData == null) modData = new NBTTagCompound();
            return modData;
        }

        public Type getType() { return ticketType; }

        public String getModId() { return modId; }

        public ImmutableSet<ChunkCoordIntPair> getChunkList() { return ImmutableSet.copyOf(requestedChunks); }

        /**
         * Always false: this stub has no player tickets, which Forge hands out through
         * requestPlayerTicket under its own per-player limit.
         */
        public boolean isPlayerTicket() { return false; }
    }

    private static String modId(Object mod) {
        Mod annotation = mod == null ? null : mod.getClass().getAnnotation(Mod.class);
        return annotation == null ? null : annotation.modid();
    }

    public static void setForcedChunkLoadingCallback(Object mod, LoadingCallback callback) {
        String modId = modId(mod);
        if (modId == null) {
            System.out.println("[SERVER] Unable to register a callback for an unknown mod " + mod);
            return;
        }
        callbacks.put(modId, callback);
    }

    private static LinkedHashMultimap<String, Ticket> ticketsOf(World world) {
        return tickets.computeIfAbsent(world, w -> LinkedHashMultimap.create());
    }

    /** A new ticket, or null past the mod's limit; a mod without a callback may not ask. */
    public static Ticket requestTicket(Object mod, World world, Type type) {
        String modId = modId(mod);
        if (modId == null) {
            System.out.println("[SERVER] Failed to locate the container for mod instance " + mod);
            return null;
        }
        if (!callbacks.containsKey(modId)) {
            System.out.println("[SERVER] The mod " + modId + " has attempted to request a ticket without a listener in place");
            throw new RuntimeException("Invalid ticket request");
        }
        int allowed = getMaxTicketLengthFor(modId);
        if (ticketsOf(world).get(modId).size() >= allowed) {
            // Printed on every refused request, while Forge warns only once per mod.
            System.out.println("[SERVER] The mod " + modId
                    + " has attempted to allocate a chunkloading ticket beyond it's currently allocated maximum : " + allowed);
            return null;
        }
        Ticket ticket = new Ticket(modId, type, world);
        ticketsOf(world).put(modId, ticket);
        return ticket;
    }

    public static int ticketCountAvailableFor(Object mod, World world) {
        String modId = modId(mod);
        return modId == null ? 0 : getMaxTicketLengthFor(modId) - ticketsOf(world).get(modId).size();
    }

    public static void releaseTicket(Ticket ticket) {
        if (ticket == null || !ticketsOf(ticket.world).containsEntry(ticket.modId, ticket)) return;
        for (ChunkCoordIntPair chunk : ImmutableSet.copyOf(ticket.requestedChunks)) unforceChunk(ticket, chunk);
        ticketsOf(ticket.world).remove(ticket.modId, ticket);
    }

    public static void forceChunk(Ticket ticket, ChunkCoordIntPair chunk) {
        if (ticket == null || chunk == null) return;
        if (ticket.ticketType == Type.ENTITY && ticket.entity == null) {
            throw new RuntimeException("Attempted to use an entity ticket to force a chunk, without an entity");
        }
        if (!ticketsOf(ticket.world).containsEntry(ticket.modId, ticket)) {
            System.out.println("[SERVER] The mod " + ticket.modId + " attempted to force load a chunk with an invalid ticket");
            return;
        }
        // No ForceChunkEvent is posted here, and unforceChunk posts no UnforceChunkEvent, unlike
        // Forge, which posts both on the event bus.
        ticket.requestedChunks.add(chunk);
        forcedChunks.put(ticket.world, ImmutableSetMultimap.<ChunkCoordIntPair, Ticket>builder()
                .putAll(getPersistentChunksFor(ticket.world)).put(chunk, ticket).build());
        if (ticket.maxDepth > 0 && ticket.requestedChunks.size() > ticket.maxDepth) {
            unforceChunk(ticket, ticket.requestedChunks.iterator().next());
        }
    }

    /** The chunk stops being forced by the ticket; unforced and unwatched, it is queued to unload. */
    public static void unforceChunk(Ticket ticket, ChunkCoordIntPair chunk) {
        if (ticket == null || chunk == null) return;
        ticket.requestedChunks.remove(chunk);
        LinkedHashMultimap<ChunkCoordIntPair, Ticket> copy = LinkedHashMultimap.create(getPersistentChunksFor(ticket.world));
        copy.remove(chunk, ticket);
        forcedChunks.put(ticket.world, ImmutableSetMultimap.copyOf(copy));
        if (!copy.containsKey(chunk) && ticket.world instanceof WorldServer) {
            WorldServer world = (WorldServer) ticket.world;
            boolean watched = false;
            for (Object player : world.field_73010_i) {
                if (player instanceof net.minecraft.entity.player.EntityPlayerMP
                        && world.func_73040_p().func_72694_a((net.minecraft.entity.player.EntityPlayerMP) player,
                                chunk.field_77276_a, chunk.field_77275_b)) {
                    watched = true;
                }
            }
            if (!watched) world.field_73059_b.func_73241_b(chunk.field_77276_a, chunk.field_77275_b);
        }
    }

    public static void reorderChunk(Ticket ticket, ChunkCoordIntPair chunk) {
        if (ticket == null || chunk == null || !ticket.requestedChunks.contains(chunk)) return;
        ticket.requestedChunks.remove(chunk);
        ticket.requestedChunks.add(chunk);
    }

    public static ImmutableSetMultimap<ChunkCoordIntPair, Ticket> getPersistentChunksFor(World world) {
        ImmutableSetMultimap<ChunkCoordIntPair, Ticket> forced = forcedChunks.get(world);
        return forced == null ? ImmutableSetMultimap.of() : forced;
    }

    /**
     * A world loaded: its put-away tickets go back to their mods. An ordered callback picks which
     * to keep (up to the mod's limit) first; the others are dropped. Tickets of a mod without a
     * callback are dropped.
     */
    public static void loadWorld(World world) {
        List<Ticket> saved = savedTickets.remove(world.field_73011_w.field_76574_g);
        if (saved == null) return;
        Map<String, List<Ticket>> byMod = new LinkedHashMap<>();
        for (Ticket old : saved) {
            // Entity tickets come back with no entity bound, unlike Forge, which rebinds a saved
            // entity ticket to its entity by the entity's persistent id.
            Ticket ticket = new Ticket(old.modId, old.ticketType, world);
            ticket.maxDepth = old.maxDepth;
            if (old.modData != null) ticket.modData = (NBTTagCompound) old.modData.func_74737_b();
            byMod.computeIfAbsent(ticket.modId, id -> new ArrayList<>()).add(ticket);
        }
        for (Map.Entry<String, List<Ticket>> mod : byMod.entrySet()) {
            LoadingCallback callback = callbacks.get(mod.getKey());
            if (callback == null) continue;
            List<Ticket> loaded = mod.getValue();
            if (callback instanceof OrderedLoadingCallback) {
                loaded = ((OrderedLoadingCallback) callback).ticketsLoaded(ImmutableList.copyOf(loaded), world,
                        getMaxTicketLengthFor(mod.getKey()));
            }
            if (loaded.size() > getMaxTicketLengthFor(mod.getKey())) loaded = loaded.subList(0, getMaxTicketLengthFor(mod.getKey()));
            for (Ticket ticket : loaded) ticketsOf(world).put(ticket.modId, ticket);
            callback.ticketsLoaded(ImmutableList.copyOf(loaded), world);
        }
    }

    /** A world unloads: its tickets are put away and its forced chunks forgotten. */
    public static void unloadWorld(World world) {
        List<Ticket> held = new ArrayList<>(ticketsOf(world).values());
        if (!held.isEmpty()) savedTickets.put(world.field_73011_w.field_76574_g, held);
        tickets.remove(world);
        forcedChunks.remove(world);
    }
}
