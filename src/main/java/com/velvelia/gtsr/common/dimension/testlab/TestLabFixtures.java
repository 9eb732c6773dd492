/*
 * Places GregTech machines into the isolated lab dimension, records every placed cell and every
 * machine host in a per-world saved journal, and later tears those cells back down in chunk-sized
 * batches spread over server ticks. attach runs first in each entry point: it pins the lab
 * dimension, loads the journal and mirrors its positions into PLACED, so placement, reset and
 * queue state all refer to one world. A reset call only fills per-chunk queues. tickReset must
 * then be called repeatedly, and each group holds one Forge ticket that forces its chunk while its
 * hosts are stopped, its cells restored and then audited. Positions travel as longs built by pack,
 * with x in the top 26 bits, z in the next 26 and y in the low 12.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalWorldData;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;
import com.velvelia.gtsr.main.GTSteamReborn;
import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.WorldSavedData;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.ForgeDirection;

/** Server-side fixture placement, reset and persisted construction journal. */
public final class TestLabFixtures {
    /**
     * Name-based UUID built from a fixed string, so every run yields the same owner id; it is
     * stamped on each placed machine and used for the fake player profile that stops critical
     * machines.
     */
    static final UUID OWNER =
            UUID.nameUUIDFromBytes("gtsr-isolated-machine-lab".getBytes(StandardCharsets.UTF_8));
    /** Positions placed by the lab, mirrored from the saved journal. */
    private static final Set<Long> PLACED = new LinkedHashSet<Long>();
    /**
     * Cells of the current chunk group still to be restored; taken from the back, so the last
     * enqueued cell is cleared first.
     */
    private static final Deque<Long> CLEAR = new ArrayDeque<Long>();
    /**
     * Host positions of the current group that must be stopped before any of its cells is touched;
     * at most 16 are handled per tick.
     */
    private static final Deque<Long> FREEZE = new ArrayDeque<Long>();
    /**
     * The same cells as CLEAR, audited front to back only once CLEAR is empty.
     */
    private static final Deque<Long> VERIFY_CLEAR = new ArrayDeque<Long>();
    /**
     * Pending groups keyed by packed chunk coordinate, in insertion order; hosts are enqueued
     * before cells, so host chunks come first. A host creates an entry even when its chunk has no
     * journaled cell, so that chunk is still visited.
     */
    private static final Map<Long, Deque<Long>> RESET_GROUPS =
            new LinkedHashMap<Long, Deque<Long>>();
    /**
     * Host positions per chunk key; a chunk's entry moves into FREEZE when its group starts.
     */
    private static final Map<Long, Deque<Long>> RESET_HOSTS =
            new LinkedHashMap<Long, Deque<Long>>();
    /**
     * Forge ticket keeping the current group's chunk loaded; set while a group is in progress and
     * cleared with the other group fields by releaseResetTicket.
     */
    private static ForgeChunkManager.Ticket resetTicket;
    private static WorldServer resetWorld;
    private static ChunkCoordIntPair resetChunkPosition;
    /**
     * Chunk object captured when the group began; null means no group is active, and each tick
     * checks that the world still returns this same object.
     */
    private static Chunk resetChunk;
    /**
     * Whether forceChunk actually added the chunk to the ticket; decides how releaseResetTicket
     * lets go of it.
     */
    private static boolean resetTicketForced;
    /**
     * Cells restored and audited in the current group, shown in diagnostics and zeroed per group.
     */
    private static int resetCleared;
    private static int resetVerified;
    /**
     * First lab dimension id seen; a later attach with another id fails, and this class never
     * clears it.
     */
    private static Integer dimension;
    private static Journal journal;
    private static WorldServer journalWorld;
    /**
     * Limits the EmptyChunk replacement log to one line per attached world.
     */
    private static boolean emptyChunkReported;

    private TestLabFixtures() {}

    /**
     * True between beginResetGroup taking a ticket and releaseResetTicket dropping it.
     */
    static boolean hasResetTicket() { return resetTicket != null; }

    /** Binds to the lab world and loads its fixture journal when the world changes. */
    static void attach(WorldServer world) {
        if (!(world.field_73011_w instanceof TestLabWorldProvider))
            throw new IllegalArgumentException("Not a GTSR test world");
        // dimension is unboxed for the comparison; a different provider id after the first attach
        // counts as a fatal mid-run change.
        if (dimension != null && dimension != world.field_73011_w.field_76574_g)
            throw new IllegalStateException("Lab dimension changed during a run");
        dimension = world.field_73011_w.field_76574_g;
        // Only on a world change: the mirror and any pending reset are dropped because they belong
        // to the old world. Then the saved journal is loaded, or a fresh one is registered under
        // the same name so later dirty marks persist it.
        if (journalWorld != world) {
            PLACED.clear();
            cancelReset();
            journalWorld = world;
            emptyChunkReported = false;
            journal = (Journal) world.perWorldStorage.func_75742_a(Journal.class,
                    "gtsr_testlab_fixtures");
            if (journal == null) {
                journal = new Journal();
                world.perWorldStorage.func_75745_a("gtsr_testlab_fixtures", journal);
            }
            // PLACED starts as a copy of the saved positions, so cells placed before a restart are
            // still reset.
            PLACED.addAll(journal.positions);
        }
    }

    /** Records a construction placement in the persisted journal. */
    static void track(WorldServer world, int x, int y, int z) {
        attach(world);
        // pack ORs y in without masking, so limiting y to 0..255 keeps it from spilling into the z
        // bits.
        if (y < 0 || y >= 256)
            throw new IllegalArgumentException("Structure exceeds world height: " + y);
        long p = pack(x, y, z);
        // A duplicate placement leaves the journal untouched and does not mark it dirty.
        if (PLACED.add(p)) {
            journal.positions.add(p);
            journal.func_76185_a();
        }
    }

    static IGregTechTileEntity machine(WorldServer world, int x, int y, int z, int id) {
        // The cell is journaled before placement is attempted, so a placement that fails below is
        // still covered by a later reset.
        track(world, x, y, z);
        if (id < 0 || id >= GregTechAPI.METATILEENTITIES.length ||
                GregTechAPI.METATILEENTITIES[id] == null)
            throw new IllegalArgumentException("Unregistered MTE " + id);
        IMetaTileEntity prototype = GregTechAPI.METATILEENTITIES[id];
        // The prototype's base type becomes the metadata of the shared GT machine block.
        int baseType = prototype.getTileEntityBaseType();
        // Forces a real load of the target chunk through the provider, failing if only a
        // placeholder is available.
        Chunk actualChunk = requireChunk(world, x >> 4, z >> 4);
        // Flag 2: send the change to clients without neighbour updates.
        boolean changed = world.func_147465_d(x, y, z, GregTechAPI.sBlockMachines, baseType, 2);
        // Block and metadata are read back; the message gathers what both the world and the chunk
        // itself report, to show where the placement went.
        if (world.func_147439_a(x, y, z) != GregTechAPI.sBlockMachines
                || world.func_72805_g(x, y, z) != baseType) {
            throw new IllegalStateException("GT block placement rejected at "
                    + x + "," + y + "," + z + " id=" + id + " changed=" + changed
                    + " expectedBaseType=" + baseType
                    + " actualBlock=" + Block.field_149771_c.func_148750_c(
                            world.func_147439_a(x, y, z))
                    + " actualMeta=" + world.func_72805_g(x, y, z)
                    + " chunk=" + chunkIdentity(actualChunk)
                    + " directBlock=" + Block.field_149771_c.func_148750_c(
                            actualChunk.func_150810_a(x & 15, y, z & 15))
                    + " gtBlockId=" + Block.func_149682_b(GregTechAPI.sBlockMachines)
                    + " worldClass=" + world.getClass().getName()
                    + " isRemote=" + world.field_72995_K);
        }
        TileEntity tile = world.func_147438_o(x, y, z);
        if (!(tile instanceof IGregTechTileEntity))
            throw new IllegalStateException("Missing GT tile at "
                    + x + "," + y + "," + z + " id=" + id + " baseType=" + baseType
                    + " changed=" + changed + " actualTile="
                    + (tile == null ? "null" : tile.getClass().getName()));
        IGregTechTileEntity gt = (IGregTechTileEntity) tile;
        // Initialises the tile with the requested id and no saved data, after which the id and the
        // MTE class are compared with the registered prototype.
        gt.setInitialValuesAsNBT(null, (short) id);
        if (gt.getMetaTileID() != id || !prototype.getClass().isInstance(gt.getMetaTileEntity()))
            throw new IllegalStateException("GT MTE initialization mismatch at "
                    + x + "," + y + "," + z + " expectedId=" + id
                    + " actualId=" + gt.getMetaTileID()
                    + " expectedClass=" + prototype.getClass().getName()
                    + " actualClass=" + (gt.getMetaTileEntity() == null
                            ? "null" : gt.getMetaTileEntity().getClass().getName()));
        gt.setFrontFacing(ForgeDirection.NORTH);
        gt.setOwnerName("GTSR Test Lab");
        gt.setOwnerUuid(OWNER);
        gt.disableWorking();
        // Multiblock controllers, remote worker nodes and hub cache nodes are also journaled as
        // hosts, which a reset stops in freeze before clearing any cell.
        if (gt.getMetaTileEntity() instanceof MTEMultiBlockBase
                || gt.getMetaTileEntity() instanceof MTERemoteWorkerNode
                || gt.getMetaTileEntity() instanceof IHubCacheNode) {
            journal.hosts.add(pack(x, y, z));
            journal.func_76185_a();
        }
        return gt;
    }

    /** Refuses to query or expose a null or synthetic/empty chunk. */
    static Chunk requireChunk(WorldServer world, int chunkX, int chunkZ) {
        // before is what the world returns without loading, loaded comes from the provider's
        // loadChunk, and visible is re-read afterwards. The provider's chunk must be real, carry
        // the requested coordinates and world, be what the world now returns, and be reported as
        // existing.
        attach(world);
        Chunk before = world.func_72964_e(chunkX, chunkZ);
        Chunk loaded = world.field_73059_b.func_73158_c(chunkX, chunkZ);
        Chunk visible = world.func_72964_e(chunkX, chunkZ);
        if (loaded == null || loaded instanceof EmptyChunk
                || loaded.field_76635_g != chunkX || loaded.field_76647_h != chunkZ
                || loaded.field_76637_e != world || visible != loaded
                || !world.field_73059_b.func_73149_a(chunkX, chunkZ))
            throw new IllegalStateException("Lab chunk is not physically loaded: requested="
                    + chunkX + "," + chunkZ + " loaded=" + chunkIdentity(loaded)
                    + " visible=" + chunkIdentity(visible)
                    + " loadChunkOnProvideRequest="
                    + world.field_73059_b.field_73250_a
                    + " worldClass=" + world.getClass().getName()
                    + " isRemote=" + world.field_72995_K);
        // An EmptyChunk seen before the explicit load is tolerated and only logged, once per
        // attached world.
        if (before instanceof EmptyChunk && !emptyChunkReported) {
            emptyChunkReported = true;
            GTSteamReborn.LOG.info("[GTSR-TESTLAB] explicit load replaced EmptyChunk: dim="
                    + world.field_73011_w.field_76574_g + " requested=" + chunkX + "," + chunkZ
                    + " before=" + chunkIdentity(before)
                    + " loaded=" + chunkIdentity(loaded)
                    + " loadChunkOnProvideRequest="
                    + world.field_73059_b.field_73250_a);
        }
        return loaded;
    }

    private static String chunkIdentity(Chunk chunk) {
        // Class, identity hash and chunk coordinates, so two distinct chunk objects at the same
        // coordinates print differently; null prints as null.
        return chunk == null ? "null" : chunk.getClass().getName()
                + "@" + Integer.toHexString(System.identityHashCode(chunk))
                + "(" + chunk.field_76635_g + "," + chunk.field_76647_h + ")";
    }

    public static void reset(WorldServer world) {
        // Drops earlier queues and any held ticket, then enqueues all journaled hosts and every
        // mirrored position. The world is not changed until tickReset runs, and the journal keeps
        // its entries.
        attach(world);
        clearResetQueues();
        // Supplies are cleared only by this full variant, not by the area variant.
        TestLabSupply.clear(world);
        for (long p : journal.hosts) enqueueResetHost(p);
        for (long p : PLACED) enqueueResetPosition(p);
    }

    /** Enqueues only journaled hosts and cells inside one 256x256 area. */
    public static void reset(WorldServer world, int originX, int originZ) {
        // Keeps hosts and cells with originX <= x < originX + 256 and the same for z; for example,
        // origin 0,0 keeps x and z from 0 to 255.
        attach(world);
        clearResetQueues();
        for (long p : journal.hosts) {
            // p >> 38 sign-extends the 26-bit x; shifting left 26 first puts z's top bit at bit
            // 63, so the following >> 38 sign-extends z the same way.
            int x = (int) (p >> 38), z = (int) (p << 26 >> 38);
            if (x >= originX && x < originX + 256
                    && z >= originZ && z < originZ + 256)
                enqueueResetHost(p);
        }
        for (long p : PLACED) {
            int x = (int) (p >> 38), z = (int) (p << 26 >> 38);
            if (x >= originX && x < originX + 256
                    && z >= originZ && z < originZ + 256)
                enqueueResetPosition(p);
        }
    }

    private static void clearResetQueues() {
        // Drops the active group and all pending groups; used before each new reset and on cancel
        // or failure.
        releaseResetTicket();
        FREEZE.clear();
        CLEAR.clear();
        VERIFY_CLEAR.clear();
        RESET_GROUPS.clear();
        RESET_HOSTS.clear();
    }

    /** Cancels the pending reset work without mutating the construction journal. */
    public static void cancelReset() { clearResetQueues(); }

    private static long resetChunkKey(long p) {
        // Chunk coordinates are x >> 4 and z >> 4, which floors, so x = -1 lies in chunk -1. The
        // key keeps chunk x in the low 32 bits and chunk z in the high 32, as beginResetGroup
        // decodes it.
        int x = (int) (p >> 38), z = (int) (p << 26 >> 38);
        return ChunkCoordIntPair.func_77272_a(x >> 4, z >> 4);
    }

    private static void enqueueResetHost(long p) {
        long key = resetChunkKey(p);
        // Creates an empty cell group for the host's chunk if needed, so the chunk is scheduled
        // even without cells.
        RESET_GROUPS.computeIfAbsent(key, ignored -> new ArrayDeque<Long>());
        RESET_HOSTS.computeIfAbsent(key, ignored -> new ArrayDeque<Long>()).addLast(p);
    }

    private static void enqueueResetPosition(long p) {
        RESET_GROUPS.computeIfAbsent(resetChunkKey(p), ignored -> new ArrayDeque<Long>())
                .addLast(p);
    }

    /** Advances the reset by one bounded step; returns true once all groups are done. Cancels on failure. */
    public static boolean tickReset(WorldServer world) {
        // Any runtime or linkage error drops all queues and the ticket before rethrowing, so a
        // failed reset keeps no chunk forced and never resumes half-way.
        try {
            return tickResetGroup(world);
        } catch (RuntimeException | LinkageError failure) {
            cancelReset();
            throw failure;
        }
    }

    private static boolean tickResetGroup(WorldServer world) {
        attach(world);
        // With no active group, finish if nothing is pending, otherwise start the next group in
        // this same tick.
        if (resetChunk == null) {
            if (RESET_GROUPS.isEmpty()) return true;
            beginResetGroup(world);
        }
        // Each tick rechecks that the world still returns the captured chunk and that the ticket
        // still lists it.
        Chunk visible = requireChunk(world,
                resetChunkPosition.field_77276_a, resetChunkPosition.field_77275_b);
        if (visible != resetChunk || !resetTicket.getChunkList().contains(resetChunkPosition))
            throw new IllegalStateException("Lab reset lost its retained chunk: "
                    + resetGroupDiagnostic(visible));
        // Chunks already checked in this tick, so requireChunk runs once per chunk per tick rather
        // than once per cell.
        Set<Long> loadedChunks = new HashSet<Long>();
        // Phase one stops up to 16 hosts per tick, and an entry is removed only after freeze
        // returns. The tick ends here even once the queue empties, so clearing starts on the next
        // tick.
        if (!FREEZE.isEmpty()) {
            for (int i = 0; i < 16 && !FREEZE.isEmpty(); i++) {
                freeze(world, FREEZE.peekFirst(), loadedChunks);
                FREEZE.removeFirst();
            }
            return false;
        }
        // Phase two restores up to 2048 cells per tick from the back of the queue. For example,
        // 5000 cells take three ticks (2048, 2048, 904), and auditing takes three more.
        boolean clearing = !CLEAR.isEmpty();
        for (int n = 0; n < 2048 && !CLEAR.isEmpty(); n++) {
            long p = CLEAR.peekLast();
            // The low 8 bits suffice for y because track limits it to 0..255.
            int x = (int) (p >> 38), y = (int) (p & 0xFF), z = (int) (p << 26 >> 38);
            requireChunkOnce(world, x, z, loadedChunks);
            TileEntity tile = world.func_147438_o(x, y, z);
            if (tile instanceof IGregTechTileEntity) {
                IGregTechTileEntity gt = (IGregTechTileEntity) tile;
                gt.disableWorking();
            }
            // The tile entity is removed before the block is replaced; the layer's expected block
            // is then set with metadata 0 and flag 2 and read back.
            world.func_147475_p(x, y, z);
            Block canonical = canonicalBlock(y);
            world.func_147465_d(x, y, z, canonical, 0, 2);
            if (world.func_147439_a(x, y, z) != canonical
                    || world.func_72805_g(x, y, z) != 0)
                throw new IllegalStateException("Lab reset failed to restore physical block at "
                        + x + "," + y + "," + z + "; " + resetGroupDiagnostic(visible));
            CLEAR.removeLast();
            resetCleared++;
        }
        // Any clearing ends the tick, so the audit always starts on a later tick, after every
        // restore.
        if (clearing) return false;
        // Phase three audits the same cells in queue order: expected block, metadata 0 and no tile
        // entity.
        for (int n = 0; n < 2048 && !VERIFY_CLEAR.isEmpty(); n++) {
            long p = VERIFY_CLEAR.peekFirst();
            int x = (int) (p >> 38), y = (int) (p & 0xFF), z = (int) (p << 26 >> 38);
            requireChunkOnce(world, x, z, loadedChunks);
            Block canonical = canonicalBlock(y);
            if (world.func_147439_a(x, y, z) != canonical
                    || world.func_72805_g(x, y, z) != 0
                    || world.func_147438_o(x, y, z) != null)
                throw new IllegalStateException("Lab reset audit found a remaining block/tile at "
                        + x + "," + y + "," + z + " actual="
                        + Block.field_149771_c.func_148750_c(world.func_147439_a(x, y, z))
                        + " metadata=" + world.func_72805_g(x, y, z)
                        + "; " + resetGroupDiagnostic(visible));
            VERIFY_CLEAR.removeFirst();
            resetVerified++;
        }
        if (!VERIFY_CLEAR.isEmpty()) return false;
        // Group finished: its ticket is released, which also nulls resetChunk so the next tick
        // starts another group, and true is returned only when no group is pending.
        GTSteamReborn.LOG.info("[GTSR-TESTLAB] reset_chunk phase=VERIFIED "
                + resetGroupDiagnostic(visible));
        releaseResetTicket();
        return RESET_GROUPS.isEmpty();
    }

    private static void beginResetGroup(WorldServer world) {
        // Takes the oldest pending group; its key gives chunk x from the low 32 bits and chunk z
        // from the high 32.
        Map.Entry<Long, Deque<Long>> e = RESET_GROUPS.entrySet().iterator().next();
        long key = e.getKey();
        resetWorld = world;
        resetChunkPosition = new ChunkCoordIntPair((int) key, (int) (key >> 32));
        // The ticket is a NORMAL ticket requested for the mod registered as gtsr and tagged in its
        // mod data.
        Object mod = Loader.instance().getIndexedModList().get("gtsr").getMod();
        resetTicket = ForgeChunkManager.requestTicket(mod, world, ForgeChunkManager.Type.NORMAL);
        if (resetTicket == null)
            throw new IllegalStateException("Forge has no ticket for the bounded lab reset window");
        resetTicket.getModData().func_74778_a("OwnerType", "TestLabTransientReset");
        // Success is read from the ticket's chunk list. If the chunk was not added,
        // resetTicketForced stays false, so the failure handler releases the ticket directly.
        ForgeChunkManager.forceChunk(resetTicket, resetChunkPosition);
        resetTicketForced = resetTicket.getChunkList().contains(resetChunkPosition);
        if (!resetTicketForced)
            throw new IllegalStateException("Forge rejected the lab reset chunk retention");
        resetChunk = requireChunk(world, resetChunkPosition.field_77276_a, resetChunkPosition.field_77275_b);
        // Hosts go to FREEZE, and cells are copied into both CLEAR and VERIFY_CLEAR. Those queues
        // are empty here because a group only ends after its audit has drained them.
        Deque<Long> hosts = RESET_HOSTS.remove(key);
        if (hosts != null) FREEZE.addAll(hosts);
        CLEAR.addAll(e.getValue());
        VERIFY_CLEAR.addAll(e.getValue());
        RESET_GROUPS.remove(key);
        resetVerified = 0;
        resetCleared = 0;
        GTSteamReborn.LOG.info("[GTSR-TESTLAB] reset_chunk phase=RETAIN cells="
                + CLEAR.size() + " hosts=" + FREEZE.size() + " "
                + resetGroupDiagnostic(resetChunk));
    }

    private static String resetGroupDiagnostic(Chunk visible) {
        // Shared suffix for reset logs and errors: the captured and the currently visible chunk,
        // the forced flag and the counters.
        return "expected=" + chunkIdentity(resetChunk)
                + " visible=" + chunkIdentity(visible)
                + " forced=" + resetTicketForced
                + " cleared=" + resetCleared + " verified=" + resetVerified;
    }

    private static void releaseResetTicket() {
        // An unforced ticket is released at once; a forced one only while Forge's persistent chunk
        // map for resetWorld still maps the chunk to this ticket. All group fields are cleared
        // either way.
        if (resetTicket != null && (!resetTicketForced
                || (resetWorld != null && ForgeChunkManager
                        .getPersistentChunksFor(resetWorld)
                        .containsEntry(resetChunkPosition, resetTicket))))
            ForgeChunkManager.releaseTicket(resetTicket);
        resetTicket = null;
        resetWorld = null;
        resetChunkPosition = null;
        resetChunk = null;
        resetTicketForced = false;
    }

    private static Block canonicalBlock(int y) {
        // Block each layer should hold after reset, always with metadata 0: fixed blocks at layers
        // 0, 63 and 64 and air elsewhere.
        return y == 0 ? Blocks.field_150357_h : y == 63 ? Blocks.field_150348_b :
                y == 64 ? Blocks.field_150371_ca : Blocks.field_150350_a;
    }

    private static void requireChunkOnce(WorldServer world, int x, int z, Set<Long> loadedChunks) {
        long key = ChunkCoordIntPair.func_77272_a(x >> 4, z >> 4);
        // Set.add returns false for a chunk already checked in this tick, which skips the repeat.
        if (loadedChunks.add(key)) requireChunk(world, x >> 4, z >> 4);
    }

    private static void freeze(WorldServer world, long p, Set<Long> loadedChunks) {
        int x = (int) (p >> 38), y = (int) (p & 0xFF), z = (int) (p << 26 >> 38);
        requireChunkOnce(world, x, z, loadedChunks);
        TileEntity tile = world.func_147438_o(x, y, z);
        // A position that no longer holds a GT tile is skipped without error.
        if (!(tile instanceof IGregTechTileEntity)) return;
        IGregTechTileEntity gt = (IGregTechTileEntity) tile;
        gt.disableWorking();
        if (gt.getMetaTileEntity() instanceof IHubCacheNode) unbindNode(gt);
        // A critical machine is switched off through its state on behalf of a fake player with the
        // lab owner profile, creative flag set, marked alive and placed at the machine's centre; a
        // refusal aborts the reset.
        if (gt.getMetaTileEntity() instanceof MTECriticalMachine) {
            CriticalMachineState s = ((MTECriticalMachine) gt.getMetaTileEntity())
                    .getCriticalState();
            String id = s.getStructureId();
            FakePlayer player = FakePlayerFactory.get(world,
                    new GameProfile(OWNER, "[GTSR Test Lab]"));
            player.field_71075_bZ.field_75098_d = true;
            player.field_70128_L = false; player.func_70107_b(s.xCoord + .5, s.yCoord, s.zCoord + .5);
            if (!s.setEnabled(player, false))
                throw new IllegalStateException("Cannot stop lab construction journal before reset: " + id);
            // Chunk loading is then turned off and the state invalidated; when the structure id is
            // non-empty, that id is released in the world's critical data.
            s.setChunkLoadingEnabled(false); s.invalidate();
            if (!id.isEmpty()) CriticalWorldData.get(world).release(id);
        }
        // Remote worker nodes lose their hub link and release all chunks they hold.
        if (gt.getMetaTileEntity() instanceof MTERemoteWorkerNode) {
            unbindNode(gt); ((MTERemoteWorkerNode) gt.getMetaTileEntity()).releaseAllChunks();
        }
    }

    static void unbindNode(IGregTechTileEntity node) {
        // Takes the hub link out by saving the MTE's data, deleting the gtsr.hubPos key if present
        // and loading the result back into the same MTE; working is then disabled.
        NBTTagCompound saved = new NBTTagCompound();
        node.getMetaTileEntity().saveNBTData(saved);
        if (saved.func_74764_b("gtsr.hubPos")) saved.func_82580_o("gtsr.hubPos");
        node.getMetaTileEntity().loadNBTData(saved);
        node.disableWorking();
    }

    static String snapshot(IGregTechTileEntity tile) {
        // Diagnostic text for a controller: position, dimension, meta id, activity flags and the
        // tile's full saved NBT.
        if (tile == null) return "controller=null";
        NBTTagCompound nbt = new NBTTagCompound();
        ((TileEntity) tile).func_145841_b(nbt);
        return "pos=" + tile.getXCoord() + "," + tile.getYCoord() + "," + tile.getZCoord()
                + " dim=" + tile.getWorld().field_73011_w.field_76574_g
                + " meta=" + tile.getMetaTileID()
                + " active=" + tile.isActive() + " allowed=" + tile.isAllowedToWork()
                + " nbt=" + nbt;
    }

    private static long pack(int x, int y, int z) {
        // Only 26 bits of x and z are kept. Example: x = -1, y = 64, z = 5 puts 0x3FFFFFF in bits
        // 38 to 63, 5 << 12 in the z field and 64 in the low bits; decoding yields x = -1 because
        // >> 38 sign-extends.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | y;
    }

    /** Read-only probe over the saved construction journal. */
    static List<int[]> existingPositions(WorldServer world, int originX, int originZ) {
        // Reads the saved journal straight from world storage without attach, so no static state
        // or pending reset changes; with no saved journal it fails rather than creating one.
        if (!(world.field_73011_w instanceof TestLabWorldProvider))
            throw new IllegalArgumentException("Not a GTSR test world");
        Journal saved = (Journal) world.perWorldStorage.func_75742_a(Journal.class,
                "gtsr_testlab_fixtures");
        if (saved == null)
            throw new IllegalStateException("Existing-layout probe requires a saved fixture journal");
        List<int[]> result = new ArrayList<int[]>();
        for (long p : saved.positions) {
            // The 0xFFF mask covers the whole 12-bit y field; values from track are below 256
            // anyway.
            int x = (int) (p >> 38), y = (int) (p & 0xFFF), z = (int) (p << 26 >> 38);
            // The window is 208 blocks square from the origin, narrower than the 256 used by the
            // area reset.
            if (x >= originX && x < originX + 208 &&
                    z >= originZ && z < originZ + 208)
                result.add(new int[] {x, y, z});
        }
        // Sorted by x, then y, then z, so the result does not depend on journal insertion order.
        result.sort(Comparator.<int[]>comparingInt(v -> v[0])
                .thenComparingInt(v -> v[1]).thenComparingInt(v -> v[2]));
        return result;
    }

    /** Per-world saved journal of placed positions and machine hosts. */
    public static final class Journal extends WorldSavedData {
        /**
         * positions holds every placed cell and hosts the subset that needs freezing; both keep
         * insertion order, which sets the reset order.
         */
        final Set<Long> positions = new LinkedHashSet<Long>();
        final Set<Long> hosts = new LinkedHashSet<Long>();
        public Journal() { super("gtsr_testlab_fixtures"); }
        /**
         * Name-taking constructor, the form world storage uses when it rebuilds saved data from
         * disk.
         */
        public Journal(String name) { super(name); }
        /**
         * Replaces both sets from lists of compounds (tag type 10), each holding the packed long
         * under p.
         */
        public void func_76184_a(NBTTagCompound nbt) {
            positions.clear();
            NBTTagList list = nbt.func_150295_c("positions", 10);
            for (int i = 0; i < list.func_74745_c(); i++)
                positions.add(list.func_150305_b(i).func_74763_f("p"));
            hosts.clear();
            NBTTagList hostList = nbt.func_150295_c("hosts", 10);
            for (int i = 0; i < hostList.func_74745_c(); i++)
                hosts.add(hostList.func_150305_b(i).func_74763_f("p"));
        }
        /**
         * Writes both sets as lists of compounds with the packed long under p, matching the read
         * format.
         */
        public void func_76187_b(NBTTagCompound nbt) {
            NBTTagList list = new NBTTagList();
            for (long p : positions) {
                NBTTagCompound entry = new NBTTagCompound();
                entry.func_74772_a("p", p); list.func_74742_a(entry);
            }
            nbt.func_74782_a("positions", list);
            NBTTagList hostList = new NBTTagList();
            for (long p : hosts) {
                NBTTagCompound entry = new NBTTagCompound();
                entry.func_74772_a("p", p); hostList.func_74742_a(entry);
            }
            nbt.func_74782_a("hosts", hostList);
        }
    }
}
