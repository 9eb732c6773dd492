/*
 * Keeps a controller's chunks forced through one tagged Forge ticket and reports when every
 * requested chunk is actually loaded. ensureAllStructureChunks binds a host tile and builds the
 * needed set, which is the host's own chunk followed by the desired chunks. It then calls
 * maintain, which checks the budget, unforces stale chunks and forces missing ones through
 * CriticalChunkTicketManager. maintain then asks for at most one asynchronous chunk load per tick
 * until all needed chunks report loaded. A static Supervisor, subscribed once, re-runs maintain
 * for registered loaders on world ticks and releases them when their world unloads. After any
 * failure, maintain stays idle for RETRY_TICKS.
 */
package com.velvelia.gtsr.common.critical;

import com.google.common.collect.ImmutableSetMultimap;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import gregtech.api.enums.GTValues;
import gregtech.api.metatileentity.BaseMetaTileEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

/**
 * Supervises the Forge ticket managed by {@link CriticalChunkTicketManager}.
 * <p>
 * The controller owns one normal ticket. The request set contains the controller's own chunk plus
 * every desired structure chunk.
 * <p>
 * Readiness stays false until the ticket covers the request and every requested chunk is loaded.
 */
public final class CriticalChunkLoading {

    /**
     * Used both as the key for Forge's per-mod chunk depth in budget() and as the mod id that
     * ownedBy requires on a ticket.
     */
    private static final String MOD_ID = "gtsr";
    /**
     * After a failure, maintain returns false without doing any work until now reaches the failure
     * tick plus 40.
     */
    private static final int RETRY_TICKS = 40;
    /**
     * Sets both the full reconcile interval inside maintain and the period at which the Supervisor
     * calls maintain.
     */
    private static final int MONITOR_TICKS = 20;

    /**
     * Outcome of the last maintain or release call; only READY makes ready() return true.
     */
    public enum Status {
        READY,
        WAITING_FOR_CHUNKS,
        BACKOFF,
        BUDGET_EXCEEDED,
        REQUEST_FAILED,
        DISABLED,
        INVALID_HOST
    }

    /** Loaders currently supervised by the monitor. */
    private static final Set<CriticalChunkLoading> LOADERS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Static guard so that registerMonitor subscribes a Supervisor only on its first call.
     */
    private static boolean registered;

    /**
     * A null owner means no host is bound, and the Supervisor then skips this loader.
     */
    private TileEntity owner;
    /**
     * The last ticket handle maintain saw; releaseTicket prefers it over searching persisted
     * tickets.
     */
    private ForgeChunkManager.Ticket nativeTicket;
    /**
     * Copy of the ticket's chunk list taken after the last verified reconcile, exposed through
     * currentSet.
     */
    private final Set<ChunkCoordIntPair> current = new LinkedHashSet<>();
    /**
     * Owner chunk first, then the desired chunks in their given order, with no duplicates.
     */
    private final Set<ChunkCoordIntPair> needed = new LinkedHashSet<>();
    private ChunkCoordIntPair activeChunk;
    /**
     * Chunk with an outstanding asynchronous load; while it is non-null, no further load request
     * is issued.
     */
    private ChunkCoordIntPair pendingLoad;
    /**
     * MIN_VALUE cannot equal a real now, so the first unloaded chunk can be requested at once.
     */
    private long lastLoadTick = Long.MIN_VALUE;
    /**
     * MIN_VALUE marks the loader as never reconciled and forces a full reconcile on the next
     * maintain.
     */
    private long lastReconcileTick = Long.MIN_VALUE;
    /**
     * A value of 0 lets the next maintain proceed for any non-negative now.
     */
    private long retryAt;
    private boolean enabled = true;
    private Status status = Status.INVALID_HOST;

    /**
     * Example: if the Forge config gives 64 for this mod the budget is 64, and a negative value
     * becomes 0, which makes maintain fail with BUDGET_EXCEEDED.
     */
    public int budget() {
        return Math.max(0, ForgeChunkManager.getMaxChunkDepthFor(MOD_ID));
    }

    public boolean ensure(final World world, final TileEntity host, final List<ChunkCoordIntPair> desired) {
        return ensureAllStructureChunks(world, host, desired);
    }

    /** Publishes the complete required chunk set and ensures that Forge keeps it forced. */
    public boolean ensureAllStructureChunks(final World world, final TileEntity host,
            final List<ChunkCoordIntPair> desired) {
        // A null list, a null element or an invalid host releases any held ticket, leaves status
        // INVALID_HOST through release, and returns false.
        if (!(validHost(world, host) && desired != null && !desired.contains(null))) {
            release();
            return false;
        }
        // Binding a different host first releases the previous owner's ticket, so one loader never
        // holds two owners' tickets.
        if (owner != host) {
            release();
            owner = host;
        }
        registerMonitor();
        LOADERS.add(this);
        // The shift floors block coordinates to chunk coordinates: x = 35 gives 2, and x = -1
        // gives -1.
        activeChunk = new ChunkCoordIntPair(host.field_145851_c >> 4, host.field_145849_e >> 4);
        // The controller's own chunk is always part of the footprint.
        Set<ChunkCoordIntPair> next = new LinkedHashSet<>();
        next.add(activeChunk);
        next.addAll(desired);
        // Only a changed set clears the backoff and the reconcile timer, so repeating the same
        // call during backoff still waits out RETRY_TICKS.
        if (!needed.equals(next)) {
            needed.clear();
            needed.addAll(next);
            retryAt = 0;
            lastReconcileTick = Long.MIN_VALUE;
        }
        return maintain(world);
    }

    /**
     * Returns true only after it sets READY. Each failure path releases the ticket and sets a
     * backoff, and missing chunk loads return false with WAITING_FOR_CHUNKS.
     */
    private boolean maintain(final World world) {
        if (!enabled || !GTValues.enableChunkloaders) {
            releaseTicket();
            status = Status.DISABLED;
            return false;
        }
        // The value of func_82737_E drives the backoff check, the reconcile interval and the
        // one-load-per-tick rule.
        final long now = world.func_82737_E();
        if (now < retryAt) {
            return false;
        }

        // A single snapshot serves both the adoption of a persisted ticket and every
        // externallyForced check in this pass.
        ImmutableSetMultimap<ChunkCoordIntPair, ForgeChunkManager.Ticket> forcedSnapshot = ForgeChunkManager
                .getPersistentChunksFor(world);
        ForgeChunkManager.Ticket ticket = CriticalChunkTicketManager.getTicket(owner);
        if (ticket == null) {
            // Adopt a persisted ticket tagged with this owner's position.
            ticket = findTicket(forcedSnapshot, owner);
        }
        nativeTicket = ticket;

        // Chunks already forced by other tickets need not be forced by this one.
        Set<ChunkCoordIntPair> selfNeeded = new LinkedHashSet<>();
        // Example: needed {A, B, C}, where B is also forced by a ticket not owned by this host,
        // gives selfNeeded {A, C}; tickets tagged with this host's position do not count as
        // external.
        for (ChunkCoordIntPair chunk : needed) {
            if (!externallyForced(forcedSnapshot, chunk, owner)) {
                selfNeeded.add(chunk);
            }
        }
        int ticketDepth = ticket == null ? 0 : ticket.getChunkListDepth();
        // Example: with a budget of 64 and an existing ticket depth of 25, 30 self-needed chunks
        // exceed the limit of 25, so the ticket is released and retried after 40 ticks.
        int limit = ticketDepth > 0 ? Math.min(budget(), ticketDepth) : budget();
        if (limit <= 0 || selfNeeded.size() > limit) {
            return fail(world, Status.BUDGET_EXCEEDED);
        }
        // A ticket is created only after the budget check passes, so an over-budget request does
        // not create one.
        if (ticket == null) {
            ticket = CriticalChunkTicketManager.ensureTicket(owner);
            nativeTicket = ticket;
            if (ticket == null) {
                return fail(world, Status.REQUEST_FAILED);
            }
        }

        // The first flag checks that the ticket covers selfNeeded; the second is true when the
        // ticket's set differs in any way, extra chunks included, ignoring order.
        boolean ticketMatchesNeed = ticket == null ? selfNeeded.isEmpty()
                : (ticket.getChunkList().containsAll(selfNeeded));
        boolean ticketContainsStale = ticket != null
                && !new LinkedHashSet<>(ticket.getChunkList()).equals(selfNeeded);
        // A full reconcile runs on any mismatch, on the first pass, or when at least MONITOR_TICKS
        // have passed since the last one.
        if (!ticketMatchesNeed || ticketContainsStale || lastReconcileTick == Long.MIN_VALUE
                || now - lastReconcileTick >= MONITOR_TICKS) {
            // Apply reductions before additions, so obsolete footprint chunks are dropped even if a
            // later add is rejected.
            if (ticket != null) {
                // Iterating over a copy keeps the loop apart from the ticket list that
                // releaseChunk changes.
                for (ChunkCoordIntPair old : new ArrayList<>(ticket.getChunkList())) {
                    if (!selfNeeded.contains(old)) {
                        CriticalChunkTicketManager.releaseChunk(owner, old);
                    }
                }
            }
            for (ChunkCoordIntPair chunk : selfNeeded) {
                if (!(ticket != null && ticket.getChunkList().contains(chunk))
                        && !CriticalChunkTicketManager.requestChunkLoad(owner, chunk)) {
                    return fail(world, Status.REQUEST_FAILED);
                }
                // The ticket is re-read from the registry after each request, because
                // requestChunkLoad goes through ensureTicket and can register a ticket.
                ticket = CriticalChunkTicketManager.getTicket(owner);
                nativeTicket = ticket;
                if (ticket == null) {
                    return fail(world, Status.REQUEST_FAILED);
                }
                // Drop stale chunks from the refreshed ticket.
                for (ChunkCoordIntPair old : new ArrayList<>(ticket.getChunkList())) {
                    if (!selfNeeded.contains(old)) {
                        CriticalChunkTicketManager.releaseChunk(owner, old);
                    }
                }
                // Membership is checked again after the stale pass, and the chunk is requested
                // once more if it is absent.
                if (!ticket.getChunkList().contains(chunk) && !CriticalChunkTicketManager.requestChunkLoad(owner, chunk)) {
                    return fail(world, Status.REQUEST_FAILED);
                }
            }
            if (ticket != null) {
                for (ChunkCoordIntPair old : new ArrayList<>(ticket.getChunkList())) {
                    if (!selfNeeded.contains(old)) {
                        CriticalChunkTicketManager.releaseChunk(owner, old);
                    }
                }
            }
            // Final check: if any self-needed chunk is missing from the ticket, the whole pass
            // fails and the ticket is released.
            if (!selfNeeded.isEmpty() && (ticket == null || !ticket.getChunkList().containsAll(selfNeeded))) {
                return fail(world, Status.REQUEST_FAILED);
            }
            current.clear();
            if (ticket != null) {
                current.addAll(ticket.getChunkList());
            }
            lastReconcileTick = now;
        }

        // Readiness covers every needed chunk, including externally forced ones, because forcing
        // alone does not mean the chunk is loaded.
        for (ChunkCoordIntPair chunk : needed) {
            if (!world.func_72863_F().func_73149_a(chunk.field_77276_a, chunk.field_77275_b)) {
                // At most one asynchronous load request per tick, and only while none is pending.
                if (pendingLoad == null && lastLoadTick != now && world instanceof WorldServer) {
                    final ChunkCoordIntPair requested = chunk;
                    pendingLoad = chunk;
                    lastLoadTick = now;
                    ((WorldServer) world).field_73059_b.loadChunk(chunk.field_77276_a, chunk.field_77275_b,
                        () -> {
                            if (pendingLoad == requested) {
                                pendingLoad = null;
                            }
                        });
                }
                // Stops at the first unloaded chunk; chunks after it are checked again on later
                // calls.
                status = Status.WAITING_FOR_CHUNKS;
                return false;
            }
        }
        status = Status.READY;
        return true;
    }

    /**
     * Requires a non-null world and field_73011_w, a false field_72995_K, and a BaseMetaTileEntity
     * not flagged by func_145837_r in that world. Its own chunk must be reported by func_73149_a,
     * and the tile at its coordinates must be this exact instance.
     */
    private static boolean validHost(final World world, final TileEntity host) {
        return world != null && !world.field_72995_K && world.field_73011_w != null
            && host instanceof BaseMetaTileEntity && !host.func_145837_r() && host.func_145831_w() == world
            && world.func_72863_F().func_73149_a(host.field_145851_c >> 4, host.field_145849_e >> 4)
            && world.func_147438_o(host.field_145851_c, host.field_145848_d, host.field_145849_e) == host;
    }

    /**
     * Ownership is matched by position only: a non-player ticket with this mod id whose three
     * Owner keys equal the host's coordinates.
     */
    private static boolean ownedBy(final ForgeChunkManager.Ticket ticket, final TileEntity host) {
        NBTTagCompound data = ticket.getModData();
        return MOD_ID.equals(ticket.getModId()) && !ticket.isPlayerTicket() && data.func_74764_b("OwnerX")
            && data.func_74764_b("OwnerY") && data.func_74764_b("OwnerZ")
            && data.func_74762_e("OwnerX") == host.field_145851_c
            && data.func_74762_e("OwnerY") == host.field_145848_d
            && data.func_74762_e("OwnerZ") == host.field_145849_e;
    }

    private static ForgeChunkManager.Ticket findTicket(final World world, final TileEntity host) {
        return findTicket(ForgeChunkManager.getPersistentChunksFor(world), host);
    }

    private static ForgeChunkManager.Ticket findTicket(
            final ImmutableSetMultimap<ChunkCoordIntPair, ForgeChunkManager.Ticket> forced,
            final TileEntity host) {
        // Multimap values can hold a ticket once per forced chunk; the first owned match is
        // returned.
        for (ForgeChunkManager.Ticket ticket : forced.values()) {
            if (ownedBy(ticket, host)) {
                return ticket;
            }
        }
        return null;
    }

    private static boolean externallyForced(
            final ImmutableSetMultimap<ChunkCoordIntPair, ForgeChunkManager.Ticket> forced,
            final ChunkCoordIntPair chunk, final TileEntity host) {
        // True as soon as any ticket forcing the chunk is not owned by host; a chunk with no
        // tickets, or only the host's own, gives false.
        for (ForgeChunkManager.Ticket ticket : forced.get(chunk)) {
            if (!ownedBy(ticket, host)) {
                return true;
            }
        }
        return false;
    }

    private boolean fail(final World world, final Status failure) {
        // Releasing on failure unforces every chunk this loader held until a later retry succeeds.
        releaseTicket();
        retryAt = world.func_82737_E() + RETRY_TICKS;
        status = failure;
        return false;
    }

    /** Disabling releases the ticket. */
    public void setEnabled(final boolean value) {
        // A change resets the backoff and the reconcile timer; re-enabling leaves status DISABLED
        // until the next maintain runs.
        if (enabled == value) {
            return;
        }
        enabled = value;
        retryAt = 0;
        lastReconcileTick = Long.MIN_VALUE;
        if (!enabled) {
            releaseTicket();
            status = Status.DISABLED;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Releases the ticket requested by this owner. */
    public void release() {
        // Full release: the owner and needed set are cleared, and removal from LOADERS stops
        // Supervisor maintenance until ensure is called again.
        release(false);
    }

    /**
     * When Forge has already unloaded its tickets, only the local handles are cleared instead of
     * releasing the ticket.
     */
    private void release(final boolean forgeTicketsUnloaded) {
        // Only local handles are cleared here, with no Forge release call.
        if (forgeTicketsUnloaded) {
            nativeTicket = null;
            current.clear();
            pendingLoad = null;
        } else {
            releaseTicket();
        }
        LOADERS.remove(this);
        owner = null;
        needed.clear();
        activeChunk = null;
        retryAt = 0;
        lastReconcileTick = Long.MIN_VALUE;
        status = Status.INVALID_HOST;
    }

    /**
     * Releases the persisted ticket of a host other than the current owner, then this loader's own
     * state.
     */
    public void release(final TileEntity host) {
        // Frees a persisted ticket tagged with another host's position, then the loader's own
        // ticket.
        if (host instanceof BaseMetaTileEntity && host != owner && host.func_145831_w() != null) {
            ForgeChunkManager.Ticket persisted = findTicket(host.func_145831_w(), host);
            releaseNativeTicket(host, persisted);
        }
        release();
    }

    private void releaseTicket() {
        if (owner != null) {
            // Without a cached handle, falls back to searching the owner world's persisted tickets
            // by position tag.
            ForgeChunkManager.Ticket ticket = nativeTicket != null ? nativeTicket
                    : owner.func_145831_w() == null ? null : findTicket(owner.func_145831_w(), owner);
            releaseNativeTicket(owner, ticket);
        }
        nativeTicket = null;
        current.clear();
        pendingLoad = null;
    }

    /** Drops the host's registered ticket, then releases the given ticket if there is one. */
    private static void releaseNativeTicket(final TileEntity host, final ForgeChunkManager.Ticket detached) {
        // Clears the registry entry first; the detached ticket may be the same ticket that was
        // just registered.
        CriticalChunkTicketManager.releaseTicket(host);
        if (detached == null) {
            return;
        }
        ForgeChunkManager.releaseTicket(detached);
    }

    public ChunkCoordIntPair getActiveChunk() {
        return activeChunk;
    }

    public Set<ChunkCoordIntPair> currentSet() {
        // Returns a snapshot, so later reconciles do not change what a caller holds.
        return Collections.unmodifiableSet(new LinkedHashSet<>(current));
    }

    public Status getStatus() {
        return status;
    }

    public boolean ready() {
        return status == Status.READY;
    }

    private static void registerMonitor() {
        if (registered) {
            return;
        }
        final Supervisor supervisor = new Supervisor();
        // Tick events are posted on FML's bus and world unload on Forge's, so register on both.
        FMLCommonHandler.instance().bus().register(supervisor);
        MinecraftForge.EVENT_BUS.register(supervisor);
        registered = true;
    }

    /** Maintains supervised loaders on world ticks and releases them on world unload. */
    public static final class Supervisor {

        @SubscribeEvent
        public void tick(final TickEvent.WorldTickEvent event) {
            // Acts only in the START phase and only for worlds whose field_72995_K is false.
            if (event.phase != TickEvent.Phase.START || event.world.field_72995_K) {
                return;
            }
            // Iterates over a copy because loader.release() removes entries from LOADERS during
            // the loop.
            for (CriticalChunkLoading loader : new ArrayList<>(LOADERS)) {
                // LOADERS spans every world, so loaders bound to other worlds are skipped.
                if (loader.owner == null || loader.owner.func_145831_w() != event.world) {
                    continue;
                }
                if (!validHost(event.world, loader.owner)) {
                    loader.release();
                    continue;
                }
                // Full maintenance every MONITOR_TICKS, or sooner when the owner chunk is no longer
                // forced.
                if (event.world.func_82737_E() % MONITOR_TICKS == 0
                        || ForgeChunkManager.getPersistentChunksFor(event.world).get(loader.activeChunk).isEmpty()) {
                    loader.maintain(event.world);
                }
            }
        }

        /**
         * Tickets are only released while the server is still running; otherwise only the local
         * references are dropped.
         */
        @SubscribeEvent
        public void unload(final WorldEvent.Unload event) {
            if (event.world.field_72995_K) {
                return;
            }
            // A false result from func_71278_l means Forge's tickets are treated as already
            // unloaded.
            boolean forgeTicketsUnloaded = !MinecraftServer.func_71276_C().func_71278_l();
            for (CriticalChunkLoading loader : new ArrayList<>(LOADERS)) {
                if (loader.owner != null && loader.owner.func_145831_w() == event.world) {
                    loader.release(forgeTicketsUnloaded);
                }
            }
            // Also clears manager registrations in this world for owners that no loader
            // supervises.
            CriticalChunkTicketManager.releaseWorld(event.world, forgeTicketsUnloaded);
        }
    }
}
