/*
 * Keeps chunks force-loaded for remote worker nodes and the hubs they are bound to, using Forge
 * chunk tickets held in static registries keyed by tile entity. Both ensure (for a node) and
 * bindHub (for a hub) go through ensureGroup, which requests enough tickets to cover the owner's
 * own chunk plus its work chunks, then reconcile spreads that list across the tickets in order.
 * BINDINGS maps each node to its hub, and a hub's tickets are released only once no node is bound
 * to it. World unload events mark the world and drop its registry entries without calling Forge.
 * The loading callback hands all other tickets to a fallback callback, and register must run first
 * because a null mod makes ensure and bindHub do nothing.
 */
package com.velvelia.gtsr.common.machine.base;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import gregtech.api.enums.GTValues;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.objects.GTChunkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.event.world.WorldEvent;

public final class RemoteWorkerChunkTickets implements ForgeChunkManager.OrderedLoadingCallback {

    /**
     * Tags written under OwnerType in each ticket's mod data; worker uses them to keep these
     * tickets away from the fallback callback.
     */
    private static final String NODE = "RemoteWorkerNode";
    private static final String HUB = "RemoteWorkerHub";
    /**
     * Ticket lists in request order, where the index equals the WorkerPart stored in the ticket,
     * so index 0 holds the start of the desired list, which begins with the owner's own chunk.
     */
    private static final Map<TileEntity, List<ForgeChunkManager.Ticket>> NODES = new HashMap<>();
    private static final Map<TileEntity, List<ForgeChunkManager.Ticket>> HUBS = new HashMap<>();
    /**
     * Node tile to hub tile; a hub appearing as any value here keeps its HUBS tickets alive.
     */
    private static final Map<TileEntity, TileEntity> BINDINGS = new HashMap<>();
    /**
     * Weak-keyed, so a world that is no longer referenced drops out; while a world is present,
     * ensure and bindHub refuse it and releases skip Forge calls.
     */
    private static final Set<World> UNLOADED = Collections.newSetFromMap(new WeakHashMap<>());

    private static Object mod;
    private final ForgeChunkManager.OrderedLoadingCallback fallback;

    private RemoteWorkerChunkTickets(ForgeChunkManager.OrderedLoadingCallback fallback) {
        this.fallback = fallback;
    }

    public static void register(Object ownerMod, ForgeChunkManager.OrderedLoadingCallback fallback) {
        mod = ownerMod;
        RemoteWorkerChunkTickets manager = new RemoteWorkerChunkTickets(fallback);
        ForgeChunkManager.setForcedChunkLoadingCallback(mod, manager);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(manager);
    }

    /**
     * Arithmetic shift floors toward negative infinity, so block x = -1 gives chunk -1 and x = 33
     * gives chunk 2.
     */
    private static ChunkCoordIntPair self(TileEntity owner) {
        return new ChunkCoordIntPair(owner.field_145851_c >> 4, owner.field_145849_e >> 4);
    }

    /**
     * Forge returns null when it refuses a ticket; the stored owner position and part index let
     * ticketsLoaded find the tile again after a reload.
     */
    private static ForgeChunkManager.Ticket request(TileEntity owner, String type, int part) {
        ForgeChunkManager.Ticket ticket = ForgeChunkManager.requestTicket(mod, owner.func_145831_w(),
            ForgeChunkManager.Type.NORMAL);
        if (ticket == null) return null;
        ticket.getModData().func_74778_a("OwnerType", type);
        ticket.getModData().func_74768_a("OwnerX", owner.field_145851_c);
        ticket.getModData().func_74768_a("OwnerY", owner.field_145848_d);
        ticket.getModData().func_74768_a("OwnerZ", owner.field_145849_e);
        ticket.getModData().func_74768_a("WorkerPart", part);
        return ticket;
    }

    /**
     * A non-positive depth falls back to desiredSize, so one such ticket counts as enough for the
     * whole list.
     */
    private static int capacity(ForgeChunkManager.Ticket ticket, int desiredSize) {
        return ticket.getChunkListDepth() > 0 ? ticket.getChunkListDepth() : desiredSize;
    }

    /**
     * Drops any ticket GTChunkManager holds for the owner before the node's own tickets take over;
     * returns false when chunk loading is disabled, register has not run, or the world is
     * unloaded.
     */
    public static boolean ensure(TileEntity owner, List<ChunkCoordIntPair> work) {
        if (!GTValues.enableChunkloaders || mod == null || UNLOADED.contains(owner.func_145831_w())) return false;
        GTChunkManager.releaseTicket(owner);
        return ensureGroup(owner, work, NODES, NODE);
    }

    private static boolean ensureGroup(TileEntity owner, List<ChunkCoordIntPair> work,
        Map<TileEntity, List<ForgeChunkManager.Ticket>> registry, String type) {
        // Own chunk first, duplicates dropped: own (0,0) with work [(0,0),(1,0)] gives desired
        // [(0,0),(1,0)], size 2.
        Set<ChunkCoordIntPair> unique = new LinkedHashSet<>();
        unique.add(self(owner));
        unique.addAll(work);
        List<ChunkCoordIntPair> desired = new ArrayList<>(unique);
        List<ForgeChunkManager.Ticket> tickets = registry.computeIfAbsent(owner, key -> new ArrayList<>());
        int capacity = 0;
        for (ForgeChunkManager.Ticket ticket : tickets) capacity += capacity(ticket, desired.size());
        // Remembered so a refusal rolls back only tickets added in this call.
        int previousSize = tickets.size();
        // With a depth of 25 and 60 desired chunks, three tickets are requested: 25 + 25 + 25 = 75
        // ≥ 60.
        while (capacity < desired.size()) {
            ForgeChunkManager.Ticket ticket = request(owner, type, tickets.size());
            if (ticket == null) {
                // Keeps at least the first ticket even if none existed before, then shrinks it to
                // the own chunk so the owner stays loaded after a partial failure.
                while (tickets.size() > Math.max(1, previousSize))
                    ForgeChunkManager.releaseTicket(tickets.remove(tickets.size() - 1));
                if (!tickets.isEmpty()) {
                    reconcile(tickets, Collections.singletonList(self(owner)));
                }
                // Reached only when not even a first ticket could be obtained.
                if (tickets.isEmpty()) registry.remove(owner);
                return false;
            }
            tickets.add(ticket);
            capacity += capacity(ticket, desired.size());
        }
        reconcile(tickets, desired);
        // Checks what Forge actually holds; if anything is missing, the group falls back to the
        // own chunk alone and reports false.
        Set<ChunkCoordIntPair> actual = new LinkedHashSet<>();
        for (ForgeChunkManager.Ticket ticket : tickets) actual.addAll(ticket.getChunkList());
        if (actual.containsAll(desired) && actual.contains(self(owner))) return true;
        reconcile(tickets, Collections.singletonList(self(owner)));
        return false;
    }

    /**
     * Slices desired across tickets by capacity: with depth 25 and 60 chunks, the tickets get
     * [0,25), [25,50) and [50,60), and any tickets left over are released from the tail.
     */
    private static void reconcile(List<ForgeChunkManager.Ticket> tickets, List<ChunkCoordIntPair> desired) {
        int offset = 0;
        int used = 0;
        for (ForgeChunkManager.Ticket ticket : tickets) {
            // Once the list is exhausted, the remaining tickets stay unused and are released
            // below.
            if (offset >= desired.size()) break;
            int end = Math.min(desired.size(), offset + capacity(ticket, desired.size()));
            List<ChunkCoordIntPair> part = desired.subList(offset, end);
            // Unforces stale chunks before forcing new ones so the slice fits within the ticket's
            // depth; iterates over a snapshot of the list.
            for (ChunkCoordIntPair old : new ArrayList<>(ticket.getChunkList()))
                if (!part.contains(old)) ForgeChunkManager.unforceChunk(ticket, old);
            for (ChunkCoordIntPair chunk : part)
                if (!ticket.getChunkList()
                    .contains(chunk)) ForgeChunkManager.forceChunk(ticket, chunk);
            offset = end;
            used++;
        }
        while (tickets.size() > used) ForgeChunkManager.releaseTicket(tickets.remove(tickets.size() - 1));
    }

    /**
     * Only the first ticket is checked because the own chunk is always slot 0 of the desired list
     * and so lands in ticket 0.
     */
    public static boolean hasSelf(TileEntity owner) {
        List<ForgeChunkManager.Ticket> tickets = NODES.get(owner);
        return tickets != null && !tickets.isEmpty()
            && tickets.get(0)
                .getChunkList()
                .contains(self(owner));
    }

    public static void bindHub(TileEntity owner, TileEntity hub) {
        TileEntity previous = BINDINGS.get(owner);
        // Rebinding to a different hub, or to null, detaches the old hub and frees its tickets if
        // no other node still uses it.
        if (previous != hub) {
            BINDINGS.remove(owner);
            releaseUnusedHub(previous);
        }
        if (hub == null || !GTValues.enableChunkloaders
            || mod == null
            || UNLOADED.contains(owner.func_145831_w())
            || UNLOADED.contains(hub.func_145831_w())) {
            return;
        }
        // The binding is recorded before ensureGroup runs and remains even if the hub's tickets
        // cannot be obtained, since the result is ignored.
        BINDINGS.put(owner, hub);
        // A drilling hub supplies its own chunk footprint; any other hub keeps only its own chunk
        // loaded.
        List<ChunkCoordIntPair> footprint = hub instanceof IGregTechTileEntity
            ? (((IGregTechTileEntity) hub)
                .getMetaTileEntity() instanceof com.velvelia.gtsr.common.machine.MTESingularityDrillingHub
                    ? ((com.velvelia.gtsr.common.machine.MTESingularityDrillingHub) ((IGregTechTileEntity) hub)
                        .getMetaTileEntity()).getChunkLoadingFootprint() : Collections.singletonList(self(hub)))
            : Collections.singletonList(self(hub));
        ensureGroup(hub, footprint, HUBS, HUB);
    }

    private static void releaseUnusedHub(TileEntity hub) {
        // The registry entry is always dropped, but Forge is called only while the server runs and
        // the hub's world is loaded.
        if (hub == null || BINDINGS.containsValue(hub)) return;
        List<ForgeChunkManager.Ticket> tickets = HUBS.remove(hub);
        if (tickets != null && running() && !UNLOADED.contains(hub.func_145831_w())) {
            for (ForgeChunkManager.Ticket ticket : tickets) ForgeChunkManager.releaseTicket(ticket);
        }
    }

    public static void release(TileEntity owner) {
        // When the server is not running or the world is unloaded, only the bookkeeping is cleared
        // and no Forge release is attempted.
        boolean live = running() && !UNLOADED.contains(owner.func_145831_w());
        if (live) GTChunkManager.releaseTicket(owner);
        List<ForgeChunkManager.Ticket> tickets = NODES.remove(owner);
        if (tickets != null && live) {
            for (ForgeChunkManager.Ticket ticket : tickets) ForgeChunkManager.releaseTicket(ticket);
        }
        // Removing the binding first lets releaseUnusedHub see whether the hub is now orphaned.
        releaseUnusedHub(BINDINGS.remove(owner));
    }

    private static boolean running() {
        net.minecraft.server.MinecraftServer server = net.minecraft.server.MinecraftServer.func_71276_C();
        // True when there is no server instance; otherwise it follows the server's own flag.
        return server == null || server.func_71278_l();
    }

    @SubscribeEvent
    public void unload(WorldEvent.Unload event) {
        // Client-side worlds are ignored.
        if (event.world.field_72995_K) return;
        UNLOADED.add(event.world);
        Set<TileEntity> detachedHubs = new LinkedHashSet<>();
        // Iterates over copies because entries are removed from the maps during the loop.
        for (TileEntity owner : new ArrayList<>(NODES.keySet())) {
            if (owner.func_145831_w() != event.world) continue;
            NODES.remove(owner);
        }
        for (TileEntity hub : new ArrayList<>(HUBS.keySet())) {
            if (hub.func_145831_w() != event.world) continue;
            HUBS.remove(hub);
        }
        BINDINGS.entrySet()
            .removeIf(
                entry -> {
                    if (entry.getKey()
                        .func_145831_w() != event.world
                        && entry.getValue()
                            .func_145831_w() != event.world) return false;
                    // Hubs tied to any binding that touches this world are collected, whichever
                    // side of the binding is in it.
                    detachedHubs.add(entry.getValue());
                    return true;
                });
        // Hubs in the unloading world were already removed from HUBS above, so only hubs in other
        // worlds that lost their last node are released.
        for (TileEntity hub : detachedHubs)
            if (hub.func_145831_w() != event.world) releaseUnusedHub(hub);
    }

    @SubscribeEvent
    public void load(WorldEvent.Load event) {
        // Clearing the mark lets ensure and bindHub work again once the world is loaded.
        if (!event.world.field_72995_K) UNLOADED.remove(event.world);
    }

    private static boolean worker(ForgeChunkManager.Ticket ticket) {
        String type = ticket.getModData()
            .func_74779_i("OwnerType");
        return NODE.equals(type) || HUB.equals(type);
    }

    /**
     * Tickets for an unloaded world are all dropped; otherwise the fallback chooses among
     * non-worker tickets first, so they take precedence within maxTicketCount.
     */
    @Override
    public List<ForgeChunkManager.Ticket> ticketsLoaded(List<ForgeChunkManager.Ticket> tickets, World world,
        int maxTicketCount) {
        if (UNLOADED.contains(world)) return new ArrayList<>();
        List<ForgeChunkManager.Ticket> others = new ArrayList<>();
        List<ForgeChunkManager.Ticket> kept = new ArrayList<>();
        for (ForgeChunkManager.Ticket ticket : tickets) {
            if (!worker(ticket)) others.add(ticket);
        }
        kept.addAll(fallback.ticketsLoaded(others, world, maxTicketCount));
        // Hub tickets and node tickets past part 0 are never returned, so they are rebuilt by
        // later ensure or bindHub calls.
        if (!GTValues.enableChunkloaders || !GTValues.alwaysReloadChunkloaders) return kept;
        // Re-attach the first ticket of each bound node so its own chunk stays loaded
        for (ForgeChunkManager.Ticket ticket : tickets) {
            if (kept.size() >= maxTicketCount) break;
            if (!NODE.equals(
                ticket.getModData()
                    .func_74779_i("OwnerType"))
                || ticket.getModData()
                    .func_74762_e("WorkerPart") != 0)
                continue;
            int x = ticket.getModData()
                .func_74762_e("OwnerX");
            int y = ticket.getModData()
                .func_74762_e("OwnerY");
            int z = ticket.getModData()
                .func_74762_e("OwnerZ");
            // Rejects stored heights outside 0 to 255 before looking up the tile.
            if (y < 0 || y >= 256) continue;
            TileEntity tile = world.func_147438_o(x, y, z);
            if (!(tile instanceof IGregTechTileEntity)) continue;
            IMetaTileEntity metaTileEntity = ((IGregTechTileEntity) tile).getMetaTileEntity();
            if (!(metaTileEntity instanceof MTERemoteWorkerNode)) continue;
            MTERemoteWorkerNode node = (MTERemoteWorkerNode) metaTileEntity;
            // Skips unbound nodes and nodes whose tickets are already registered.
            if (!node.isBound() || NODES.containsKey(tile)) continue;
            List<ForgeChunkManager.Ticket> ownerTickets = new ArrayList<>();
            ownerTickets.add(ticket);
            NODES.put(tile, ownerTickets);
            // Only the own chunk is forced here; work chunks return when ensure runs again.
            ForgeChunkManager.forceChunk(ticket, self(tile));
            kept.add(ticket);
        }
        return kept;
    }

    @Override
    public void ticketsLoaded(List<ForgeChunkManager.Ticket> tickets, World world) {
        List<ForgeChunkManager.Ticket> others = new ArrayList<>();
        for (ForgeChunkManager.Ticket ticket : tickets) {
            if (!worker(ticket)) others.add(ticket);
        }
        fallback.ticketsLoaded(others, world);
    }
}
