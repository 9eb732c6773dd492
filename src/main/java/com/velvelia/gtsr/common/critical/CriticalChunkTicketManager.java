/*
 * Creates and tracks one Forge NORMAL ticket per controller tile, tagged in its mod data with the
 * tile's coordinates. REGISTERED maps each owner tile to its ticket, and CriticalChunkLoading
 * drives it through ensureTicket, requestChunkLoad, releaseChunk and releaseTicket. When a world
 * loads, Forge first calls the ordered callback to choose which persisted tickets to keep: it
 * re-registers those and forces only their owner chunk. The second callback then hands each kept
 * ticket to its machine's loader so it can rebuild the full footprint. register must run first,
 * because ensureTicket returns null while mod is null.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.base.RemoteWorkerChunkTickets;

import cpw.mods.fml.common.Loader;

import gregtech.api.enums.GTValues;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.common.config.Configuration;

/**
 * Tagged Forge tickets for critical machine controllers.
 * <p>
 * Every ticket is a normal ticket that stores the owning controller's position in its mod data, so
 * ownership can be recovered when Forge reloads the tickets.
 */
public final class CriticalChunkTicketManager implements ForgeChunkManager.OrderedLoadingCallback {

    /**
     * Sole instance, passed to RemoteWorkerChunkTickets.register in register().
     */
    private static final CriticalChunkTicketManager INSTANCE = new CriticalChunkTicketManager();
    /** Tickets currently held per owner tile. */
    private static final Map<TileEntity, ForgeChunkManager.Ticket> REGISTERED = new HashMap<>();
    /**
     * Null until register runs; it also acts as register's once-guard and as a precondition for
     * ensureTicket.
     */
    private static Object mod;

    private CriticalChunkTicketManager() {}

    public static void register() {
        if (mod != null) {
            return;
        }
        mod = Loader.instance().getIndexedModList().get("gtsr").getMod();
        configureDefaults(ForgeChunkManager.getConfig());
        RemoteWorkerChunkTickets.register(mod, INSTANCE);
    }

    /** Adds this mod's ticket limits to Forge's chunk loading config with their defaults. */
    static void configureDefaults(final Configuration config) {
        // Configuration.get adds each property with its default when it is absent and keeps any
        // existing value; the values are not read here.
        config.get("gtsr", "maximumChunksPerTicket", 64);
        config.get("gtsr", "maximumTicketCount", 200);
    }

    /**
     * Forces a chunk on the owner's ticket, creating the ticket if needed. Returns whether the
     * ticket now contains the chunk.
     */
    static boolean requestChunkLoad(final TileEntity owner, final ChunkCoordIntPair chunk) {
        // Creates and tags the ticket on first use, so callers need not call ensureTicket
        // beforehand.
        ForgeChunkManager.Ticket ticket = ensureTicket(owner);
        if (ticket == null) {
            return false;
        }
        ForgeChunkManager.forceChunk(ticket, chunk);
        // Membership is checked rather than assumed after forceChunk.
        return ticket.getChunkList().contains(chunk);
    }

    static ForgeChunkManager.Ticket getTicket(final TileEntity owner) {
        return REGISTERED.get(owner);
    }

    static ForgeChunkManager.Ticket ensureTicket(final TileEntity owner) {
        // Returns null when chunk loaders are disabled, when register has not run, or when Forge's
        // requestTicket gives no ticket.
        if (!GTValues.enableChunkloaders || mod == null) {
            return null;
        }
        ForgeChunkManager.Ticket ticket = REGISTERED.get(owner);
        if (ticket == null) {
            ticket = ForgeChunkManager.requestTicket(mod, owner.func_145831_w(), ForgeChunkManager.Type.NORMAL);
            if (ticket == null) {
                return null;
            }
            // These coordinates are what ownedBy and both ticketsLoaded callbacks match on to
            // recover the owner.
            ticket.getModData().func_74768_a("OwnerX", owner.field_145851_c);
            ticket.getModData().func_74768_a("OwnerY", owner.field_145848_d);
            ticket.getModData().func_74768_a("OwnerZ", owner.field_145849_e);
            ticket.getModData().func_74778_a("OwnerType", "CriticalLoom");
            REGISTERED.put(owner, ticket);
        }
        return ticket;
    }

    static void releaseChunk(final TileEntity owner, final ChunkCoordIntPair chunk) {
        // Does nothing when the owner has no registered ticket.
        ForgeChunkManager.Ticket ticket = REGISTERED.get(owner);
        if (ticket != null) {
            ForgeChunkManager.unforceChunk(ticket, chunk);
        }
    }

    /** Removes the owner's registered ticket and releases it. */
    static void releaseTicket(final TileEntity owner) {
        ForgeChunkManager.Ticket ticket = REGISTERED.remove(owner);
        if (ticket != null) {
            ForgeChunkManager.releaseTicket(ticket);
        }
    }

    /**
     * Drops the registrations of all owners in the given world. Tickets are released unless Forge
     * has already unloaded them, in which case only the registration is removed.
     */
    static void releaseWorld(final World world, final boolean forgeTicketsUnloaded) {
        // Iterates over a copy of the keys because the loop removes entries from REGISTERED.
        for (TileEntity owner : new ArrayList<>(REGISTERED.keySet())) {
            if (owner.func_145831_w() != world) {
                continue;
            }
            // Forge has already unloaded its tickets, so only the mapping is dropped.
            if (forgeTicketsUnloaded) {
                REGISTERED.remove(owner);
                continue;
            }
            releaseTicket(owner);
        }
    }

    @Override
    public List<ForgeChunkManager.Ticket> ticketsLoaded(final List<ForgeChunkManager.Ticket> tickets,
            final World world, final int maxTicketCount) {
        // Forge keeps only the tickets returned here, so the empty list releases every loaded
        // ticket.
        List<ForgeChunkManager.Ticket> kept = new ArrayList<>();
        // Both flags must be true for any ticket to survive a reload.
        if (!GTValues.enableChunkloaders || !GTValues.alwaysReloadChunkloaders) {
            return kept;
        }
        for (ForgeChunkManager.Ticket ticket : tickets) {
            // Keep at most maxTicketCount tickets.
            if (kept.size() >= maxTicketCount) {
                break;
            }
            // Tickets missing any coordinate key are not kept.
            boolean hasOwner = ticket.getModData().func_74764_b("OwnerX")
                    && ticket.getModData().func_74764_b("OwnerY")
                    && ticket.getModData().func_74764_b("OwnerZ");

            if (hasOwner) {
                int x = ticket.getModData().func_74762_e("OwnerX");
                int y = ticket.getModData().func_74762_e("OwnerY");
                int z = ticket.getModData().func_74762_e("OwnerZ");
                // The tile at the recorded position must be a critical machine whose state marks
                // it as journal owner with chunk loading enabled.
                TileEntity te = world.func_147438_o(x, y, z);
                if (te instanceof BaseMetaTileEntity) {
                    BaseMetaTileEntity base = (BaseMetaTileEntity) te;
                    IMetaTileEntity metaTileEntity = base.getMetaTileEntity();
                    if (metaTileEntity instanceof MTECriticalMachine) {
                        MTECriticalMachine machine = (MTECriticalMachine) metaTileEntity;
                        CriticalMachineState state = machine.getLocalCriticalState();

                        // Only journal owners with chunk loading enabled get their ticket back.
                        if (!state.isLoomJournalOwner() || !state.isChunkLoadingEnabled()) {
                            continue;
                        }

                        // The first ticket seen for a tile is kept; later tickets for the same
                        // tile are not returned.
                        if (!REGISTERED.containsKey(te)) {
                            REGISTERED.put(te, ticket);
                            // Only the owner's chunk is forced here; the rest of the footprint is
                            // restored in the second callback.
                            ForgeChunkManager.forceChunk(ticket, new ChunkCoordIntPair(x >> 4, z >> 4));
                            kept.add(ticket);
                        }
                    }
                }
            }
        }
        return kept;
    }

    @Override
    public void ticketsLoaded(final List<ForgeChunkManager.Ticket> tickets, final World world) {
        for (ForgeChunkManager.Ticket ticket : tickets) {
            int x = ticket.getModData().func_74762_e("OwnerX");
            int y = ticket.getModData().func_74762_e("OwnerY");
            int z = ticket.getModData().func_74762_e("OwnerZ");
            TileEntity te = world.func_147438_o(x, y, z);
            // Hand each kept ticket back to its controller so it can restore its full footprint.
            if (REGISTERED.get(te) == ticket && te instanceof BaseMetaTileEntity) {
                BaseMetaTileEntity base = (BaseMetaTileEntity) te;
                IMetaTileEntity metaTileEntity = base.getMetaTileEntity();
                if (metaTileEntity instanceof MTECriticalMachine) {
                    MTECriticalMachine machine = (MTECriticalMachine) metaTileEntity;
                    CriticalMachineState state = machine.getLocalCriticalState();
                    // This call also adds the machine's loader to the Supervisor, so the footprint
                    // is maintained from then on.
                    state.getChunkLoading().ensureAllStructureChunks(
                            world, te, state.getChunkLoadingFootprint());
                }
            }
        }
    }
}
