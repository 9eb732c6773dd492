/*
 * Decides during chunk builds which blocks of registered machine entries are left out of the built
 * geometry. It also tracks what each uploaded build actually contained, so a group counts as
 * hidden or restored only once the renderer has caught up. publish changes an entry's group mask,
 * snapshots member cells into CELLS and bumps per-group epochs. hidden and neighbourHidden record
 * per-build decisions in a receipt keyed by build task; finishBuild moves it to OUTPUTS and
 * uploaded applies it to the cells. Cleared groups stay in restoringMask, with RestorationRequests
 * queued per section, until releaseRestoredGroups sees every member confirmed or section disposal
 * marks the cells absent.
 */
package com.velvelia.gtsr.client.machinevisual;

import com.velvelia.gtsr.client.machinevisual.MachineVisualClient.Entry;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ForgeDirection;

import org.lwjgl.opengl.GL11;

/** Client-side hiding of machine cells in chunk builds and their later restoration. */
public final class MachineVisualVisibility {
    /**
     * Cells keyed by "x:y:z", one per position; a later publish by another entry replaces the cell
     * at that key.
     */
    private static final Map<String, CellEntry> CELLS = new ConcurrentHashMap<>();
    /**
     * Receipts of builds in progress, keyed by build task; weak keys let a task the renderer drops
     * release its receipt.
     */
    private static final Map<Object, BuildReceipt> BUILDS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Receipts of finished builds waiting for upload, keyed by the build output object.
     */
    private static final Map<Object, BuildReceipt> OUTPUTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Render sections seen so far, weakly keyed by the renderer's section object.
     */
    private static final Map<Object, SectionState> SECTIONS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Pending restorations, one per owner, group bit and packed section; insertion order is the
     * service order, since pollRestorations moves each served request to the end.
     */
    private static final Map<Dependency, RestorationRequest> RESTORATIONS = new LinkedHashMap<>();
    /**
     * Client tick in which restorationActions was last reset; Long.MIN_VALUE makes the first poll
     * reset it.
     */
    private static long restorationPumpTick = Long.MIN_VALUE;
    /**
     * Requests handed out in the current tick, capped at 2 by pollRestorations.
     */
    private static int restorationActions;
    /**
     * Set between beginBuild and endBuild on the building thread; hidden and neighbourHidden
     * return false while it is unset.
     */
    private static final ThreadLocal<BuildContext> BUILD = new ThreadLocal<>();
    /**
     * True while restoreRetired draws its own copies, so those draws are not hidden again.
     */
    private static final ThreadLocal<Boolean> PROXY = ThreadLocal.withInitial(() -> false);
    /**
     * Bounding box of every cell published since the last clear, in block coordinates; it only
     * grows, so it is a cheap reject test rather than an exact extent.
     */
    private static volatile int minX = Integer.MAX_VALUE;
    private static volatile int minY = Integer.MAX_VALUE;
    private static volatile int minZ = Integer.MAX_VALUE;
    private static volatile int maxX = Integer.MIN_VALUE;
    private static volatile int maxY = Integer.MIN_VALUE;
    private static volatile int maxZ = Integer.MIN_VALUE;
    /**
     * Counters incremented without synchronization; diagnostics reports four of them.
     */
    public static long committedOutputs;
    public static long retiredProxyCubes;
    public static long restorationRequestsEnqueued;
    public static long mandatoryRestorations;
    public static long rendererRetirementAcks;
    public static long absentRendererAcks;

    private MachineVisualVisibility() {}

    /**
     * An instance is registered only so restoreRetired receives RenderWorldLastEvent; all state is
     * static.
     */
    static void register() { MinecraftForge.EVENT_BUS.register(new MachineVisualVisibility()); }

    /**
     * With no cells there is nothing to hide, so no context is set and both hooks return early.
     */
    public static void beginBuild(Object task, World world) {
        if (CELLS.isEmpty()) return;
        BUILD.set(new BuildContext(task, world));
    }

    public static void endBuild() { BUILD.remove(); }

    /**
     * sx, sy, sz are the section's block origin; sections whose 16-block span lies wholly outside
     * the box widened by one are skipped, e.g. minX 100 and sx 80 gives 96 < 99, rejected, while
     * sx 96 is kept.
     */
    public static void beginSection(Object task, World world, int sx, int sy, int sz) {
        if (CELLS.isEmpty() || world == null
            || sx + 16 < minX - 1 || sx > maxX + 1
            || sy + 16 < minY - 1 || sy > maxY + 1
            || sz + 16 < minZ - 1 || sz > maxZ + 1) {
            return;
        }
        // Every cell of this section in the same world is first recorded as shown at its group's
        // current epoch; hidden overwrites the decision for cells it visits under the same task,
        // so unvisited cells upload as visible.
        BuildReceipt receipt = new BuildReceipt();
        receipt.world = world;
        for (CellEntry cell : CELLS.values()) {
            if (cell.owner.world != world
                || (cell.x >> 4) != (sx >> 4)
                || (cell.y >> 4) != (sy >> 4)
                || (cell.z >> 4) != (sz >> 4)) continue;
            // groupBit is 1 << group index as set by publish, so its trailing-zero count is the
            // index, e.g. 0b100 gives 2.
            long epoch = cell.owner.maskEpochs[Integer.numberOfTrailingZeros(cell.groupBit)];
            receipt.cells.put(cell, new CellDecision(false, epoch));
        }
        BUILDS.put(task, receipt);
    }

    /**
     * Prefilter for the per-block hooks: true when the position lies inside the cell box widened
     * by one block on every side.
     */
    public static boolean mayOwn(int x, int y, int z) {
        return !CELLS.isEmpty() && x >= minX - 1 && x <= maxX + 1
            && y >= minY - 1 && y <= maxY + 1 && z >= minZ - 1 && z <= maxZ + 1;
    }

    /**
     * A null output discards the receipt, so that build's decisions never reach the cells.
     */
    public static void finishBuild(Object task, Object output) {
        BuildReceipt decisions = BUILDS.remove(task);
        if (output != null && decisions != null) OUTPUTS.put(output, decisions);
    }

    /**
     * Applies each decision to the cell now stored at the same key, not the object recorded at
     * build time, so a cell replaced by publish in between still receives it if the world matches.
     * Neighbour observations are merged per owner and group bit, then restoring groups are
     * rechecked.
     */
    public static void uploaded(Object output) {
        BuildReceipt decisions = OUTPUTS.remove(output);
        if (decisions == null) return;
        committedOutputs++;
        for (Map.Entry<CellEntry, CellDecision> decision : decisions.cells.entrySet()) {
            CellEntry built = decision.getKey();
            CellEntry current = CELLS.get(built.key);
            if (current != null && current.owner.world == built.owner.world) {
                current.uploadedHidden = decision.getValue().hidden;
                current.uploadedEpoch = decision.getValue().epoch;
                current.uploaded = true;
                current.rendererAbsent = false;
            }
        }
        // A later upload of the same section overwrites the earlier observation; publish drops the
        // whole map for a bit when its epoch changes.
        for (Map.Entry<Dependency, Long> item : decisions.neighbours.entrySet()) {
            Dependency dependency = item.getKey();
            dependency.owner.neighbourUploads.computeIfAbsent(dependency.bit, ignored -> new HashMap<>())
                .put(dependency.section, item.getValue());
        }
        releaseRestoredGroups();
    }

    public static void uploadedSection(Object output, Object renderSection,
                                       int sx, int sy, int sz, boolean empty) {
        // A retired section drops the pending receipt, so its decisions are never applied.
        SectionState known = SECTIONS.get(renderSection);
        if (known != null && known.retired) { OUTPUTS.remove(output); return; }
        BuildReceipt receipt = OUTPUTS.get(output);
        // First sighting through an upload records the section with no manager bound, so
        // sectionDisposed accepts any manager for it.
        if (receipt != null && receipt.world != null && known == null) {
            known = new SectionState(receipt.world, null, sx >> 4, sy >> 4, sz >> 4);
            SECTIONS.put(renderSection, known);
        }
        // An empty section uploaded without a receipt gets one synthesized with every cell in it
        // shown, so its restorations can complete; if beginSection rejects the section, receipt
        // stays null and uploaded does nothing.
        if (receipt == null && empty && known != null) {
            beginSection(output, known.world, sx, sy, sz);
            finishBuild(output, output);
            receipt = OUTPUTS.get(output);
        }
        // Binds each current cell to the renderer section now holding it; sectionDisposed and
        // enqueueRestoration use this link.
        if (receipt != null) {
            for (CellEntry built : receipt.cells.keySet()) {
                CellEntry current = CELLS.get(built.key);
                if (current == null || current.owner.world != built.owner.world) continue;
                current.renderSection = renderSection;
            }
        }
        uploaded(output);
    }

    /**
     * Registers an unknown section only if it may overlap the cell box; a known, live section of
     * the same world is rebound to the reporting manager.
     */
    public static void sectionPresent(World world, Object manager, Object section,
                                      int x, int y, int z) {
        SectionState state = SECTIONS.get(section);
        if (state == null) {
            if (CELLS.isEmpty() || x + 16 < minX - 1 || x > maxX + 1
                || y + 16 < minY - 1 || y > maxY + 1
                || z + 16 < minZ - 1 || z > maxZ + 1) return;
            SECTIONS.put(section, new SectionState(world, manager, x >> 4, y >> 4, z >> 4));
        } else if (state.world == world && !state.retired) state.bindManager(manager);
    }

    /**
     * Ignored when the section is unknown, in another world, or bound to a different live manager;
     * a section whose manager was collected or never bound accepts any manager.
     */
    public static void sectionDisposed(World world, Object manager, Object section) {
        SectionState state = SECTIONS.get(section);
        if (state == null || state.world != world || (state.manager() != null && state.manager() != manager)) return;
        // Counted once per section, since retired is reset only by clear.
        if (!state.retired) rendererRetirementAcks++;
        state.bindManager(manager);
        state.retired = true;
        // Requests waiting on this section are marked queued, so pollRestorations stops handing
        // them out.
        for (RestorationRequest request : RESTORATIONS.values())
            if (request.world == world && request.expectedSection == section) {
                request.queued = true;
                request.state = "RENDERER_RETIRED_ACK";
            }
        // Cells this section drew will not be drawn by it again, so they count as restored at
        // their current epoch.
        for (CellEntry cell : CELLS.values())
            if (cell.owner.world == world && cell.renderSection == section)
                acknowledgeAbsence(cell);
        releaseRestoredGroups();
        pruneRestorations();
    }

    /**
     * Collects under the map's lock, as iterating a synchronized map requires, then disposes each
     * section outside it.
     */
    public static void managerDisposed(World world, Object manager) {
        List<Object> sections = new ArrayList<>();
        synchronized (SECTIONS) {
            for (Map.Entry<Object, SectionState> item : SECTIONS.entrySet())
                if (item.getValue().world == world && item.getValue().manager() == manager)
                    sections.add(item.getKey());
        }
        for (Object section : sections) sectionDisposed(world, manager, section);
    }

    /**
     * Leaves the cell as an upload of a shown cell would, at its group's current epoch, and flags
     * that no renderer confirmed it.
     */
    private static void acknowledgeAbsence(CellEntry cell) {
        cell.uploadedHidden = false;
        cell.uploaded = true;
        cell.uploadedEpoch = cell.owner.maskEpochs[Integer.numberOfTrailingZeros(cell.groupBit)];
        cell.rendererAbsent = true;
    }

    /**
     * Returns at most two requests per client tick for this world and manager; the budget is
     * shared by every call in the same tick, so a later caller may get none. Queued requests are
     * skipped, and ones bound to another manager get a waiting state.
     */
    public static List<RestorationRequest> pollRestorations(World world, Object manager) {
        pruneRestorations();
        long tick = MachineVisualClient.clientTick();
        if (restorationPumpTick != tick) {
            restorationPumpTick = tick;
            restorationActions = 0;
        }
        List<RestorationRequest> selected = new ArrayList<>();
        if (restorationActions >= 2) return selected;
        for (RestorationRequest request : RESTORATIONS.values()) {
            if (request.world != world || request.queued) continue;
            if (request.expectedManager != null && request.expectedManager != manager) {
                request.state = "WAITING_OWNING_MANAGER";
                continue;
            }
            selected.add(request);
            if (++restorationActions >= 2) break;
        }
        // Moving served requests to the end lets the next tick start with requests not yet served.
        for (RestorationRequest request : selected) {
            RESTORATIONS.remove(request.key);
            RESTORATIONS.put(request.key, request);
        }
        return selected;
    }

    /**
     * Accepts only a current request matching the world and any manager or section it is already
     * bound to, then binds it, registering the section if unseen. A known section that is retired
     * or in another world is refused without changing the request's state.
     */
    public static boolean bindRestoration(RestorationRequest request, World world,
                                          Object manager, Object section) {
        if (!currentRestoration(request) || request.world != world
            || (request.expectedManager != null && request.expectedManager != manager)
            || (request.expectedSection != null && request.expectedSection != section)) {
            request.state = "WAITING_EXACT_SECTION_RETIREMENT";
            return false;
        }
        SectionState state = SECTIONS.get(section);
        if (state == null) SECTIONS.put(section,
            new SectionState(world, manager, request.sectionX, request.sectionY, request.sectionZ));
        else if (state.world != world || state.retired) return false;
        request.expectedManager = manager;
        request.expectedSection = section;
        return true;
    }

    /**
     * Marks the request as queued by the caller, so pollRestorations no longer returns it.
     */
    public static void restorationPromoted(RestorationRequest request) {
        request.queued = true;
        request.state = "NATIVE_IMPORTANT_QUEUED";
        mandatoryRestorations++;
    }

    /**
     * For a request with no bound section: if any matching cell of that owner, group and section
     * still has a render section, it waits for that section's retirement; otherwise every matching
     * cell is acknowledged absent. The two passes keep this all or nothing.
     */
    public static void restorationSectionAbsent(RestorationRequest request, World world,
                                                Object manager) {
        if (!currentRestoration(request) || request.world != world
            || request.expectedSection != null) return;
        boolean acknowledged = false;
        for (CellEntry cell : CELLS.values()) {
            if (cell.owner == request.owner && cell.groupBit == request.bit
                && (cell.x >> 4) == request.sectionX && (cell.y >> 4) == request.sectionY
                && (cell.z >> 4) == request.sectionZ) {
                if (cell.renderSection != null) {
                    request.state = "WAITING_EXACT_SECTION_RETIREMENT";
                    return;
                }
            }
        }
        for (CellEntry cell : CELLS.values()) {
            if (cell.owner == request.owner && cell.groupBit == request.bit
                && (cell.x >> 4) == request.sectionX && (cell.y >> 4) == request.sectionY
                && (cell.z >> 4) == request.sectionZ) {
                acknowledgeAbsence(cell);
                acknowledged = true;
            }
        }
        // Counted once per call, not per cell.
        if (acknowledged) absentRendererAcks++;
        releaseRestoredGroups();
        pruneRestorations();
    }

    /**
     * A request goes stale once its group leaves restoringMask or its epoch moves on, e.g. showing
     * the group again bumps the epoch and invalidates the earlier request.
     */
    private static boolean currentRestoration(RestorationRequest request) {
        int index = Integer.numberOfTrailingZeros(request.bit);
        return (request.owner.restoringMask & request.bit) != 0
            && request.owner.maskEpochs[index] == request.epoch;
    }

    private static void pruneRestorations() {
        RESTORATIONS.values().removeIf(request -> !currentRestoration(request));
    }

    /**
     * Builds a read-only snapshot of counters, pending requests and per-owner cells; the 2 mirrors
     * the cap in pollRestorations, and a null section or manager reports identity 0.
     */
    static Map<String, Object> diagnostics(Iterable<MachineVisualClient.Entry> registered) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("maxMandatorySectionsPerClientTick", 2);
        result.put("requestsEnqueued", restorationRequestsEnqueued);
        result.put("mandatoryRequestsPromoted", mandatoryRestorations);
        result.put("rendererRetirementAcks", rendererRetirementAcks);
        result.put("unboundAbsentRendererAcks", absentRendererAcks);
        result.put("pendingRequests", RESTORATIONS.size());
        List<Map<String, Object>> requests = new ArrayList<>();
        for (RestorationRequest request : RESTORATIONS.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("nonce", request.owner.nonce);
            row.put("groupBit", request.bit);
            row.put("epoch", request.epoch);
            row.put("section", Arrays.asList(request.sectionX, request.sectionY, request.sectionZ));
            row.put("expectedSectionIdentity",
                System.identityHashCode(request.expectedSection));
            row.put("expectedManagerIdentity",
                System.identityHashCode(request.expectedManager));
            row.put("queued", request.queued);
            row.put("state", request.state);
            requests.add(Collections.unmodifiableMap(row));
        }
        result.put("requests", Collections.unmodifiableList(requests));

        // Unions registered entries with every cell owner by identity, so each owner appears once.
        Map<MachineVisualClient.Entry, Boolean> owners = new IdentityHashMap<>();
        for (MachineVisualClient.Entry entry : registered) owners.put(entry, true);
        for (CellEntry cell : CELLS.values()) owners.put(cell.owner, true);
        List<Map<String, Object>> entries = new ArrayList<>();
        for (MachineVisualClient.Entry entry : owners.keySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("definition", entry.definition.id);
            row.put("nonce", entry.nonce);
            row.put("origin", Arrays.asList(entry.originX, entry.originY, entry.originZ));
            row.put("worldIdentity", System.identityHashCode(entry.world));
            row.put("currentWorld", entry.world == Minecraft.func_71410_x().field_71441_e);
            row.put("mask", entry.mask);
            row.put("restoringMask", entry.restoringMask);
            row.put("retired", entry.retired);
            List<Map<String, Object>> cells = new ArrayList<>();
            // Lists every member position even when CELLS holds no cell there or another owner's
            // cell; details follow only for cells this entry owns.
            for (int group = 0; group < entry.definition.groups.size(); group++) {
                for (MachineVisualDefinition.Cell member
                    : entry.definition.groups.get(group).members) {
                    int[] position = entry.at(member.x, member.y, member.z);
                    CellEntry cell = CELLS.get(key(position[0], position[1], position[2]));
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("position", Arrays.asList(position[0], position[1], position[2]));
                    item.put("groupBit", 1 << group);
                    item.put("expectedEpoch", entry.maskEpochs[group]);
                    item.put("registered", cell != null && cell.owner == entry);
                    if (cell != null && cell.owner == entry) {
                        item.put("uploadedEpoch", cell.uploadedEpoch);
                        item.put("uploaded", cell.uploaded);
                        item.put("uploadedHidden", cell.uploadedHidden);
                        item.put("rendererAbsentAck", cell.rendererAbsent);
                        item.put("sectionIdentity", System.identityHashCode(cell.renderSection));
                        SectionState state = SECTIONS.get(cell.renderSection);
                        item.put("sectionKnown", state != null);
                        if (state != null) {
                            item.put("managerIdentity", state.managerIdentity);
                            item.put("sectionRetiredAck", state.retired);
                        }
                    }
                    cells.add(Collections.unmodifiableMap(item));
                }
            }
            row.put("cells", Collections.unmodifiableList(cells));
            entries.add(Collections.unmodifiableMap(row));
        }
        result.put("entries", Collections.unmodifiableList(entries));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Per-block hook during a build; true leaves the block out. A block is hidden only while the
     * values read from access match cell.block and cell.metadata, its owner is not retired and its
     * group bit is in mask. Each answer, hide or not, is recorded with the group's epoch in the
     * task's receipt.
     */
    public static boolean hidden(IBlockAccess access, Block block, int x, int y, int z) {
        if (!mayOwn(x, y, z) || PROXY.get()) return false;
        BuildContext context = BUILD.get();
        if (context == null || access == null) return false;
        CellEntry cell = CELLS.get(key(x, y, z));
        if (cell == null || context.world != cell.owner.world) return false;
        Entry entry = cell.owner;
        boolean hide = cell.block == block
            && access.func_72805_g(x, y, z) == cell.metadata
            && !entry.retired && (entry.mask & cell.groupBit) != 0;
        // The BUILDS lock also covers the receipt's unsynchronized maps.
        synchronized (BUILDS) {
            BuildReceipt receipt = BUILDS.computeIfAbsent(context.task, ignored -> new BuildReceipt());
            receipt.world = context.world;
            receipt.cells.put(cell, new CellDecision(hide, entry.maskEpochs[
                Integer.numberOfTrailingZeros(cell.groupBit)]));
        }
        return hide;
    }

    /**
     * The dependency is keyed by the section of the position one step from the cell against side,
     * the block whose face borders the cell.
     */
    public static boolean neighbourHidden(IBlockAccess access, int x, int y, int z, int side) {
        if (!mayOwn(x, y, z) || PROXY.get()) return false;
        BuildContext context = BUILD.get();
        if (context == null) return false;
        CellEntry cell = CELLS.get(key(x, y, z));
        if (cell == null || context.world != cell.owner.world) return false;
        boolean hide = !cell.owner.retired && (cell.owner.mask & cell.groupBit) != 0
            && access.func_147439_a(x, y, z) == cell.block
            && access.func_72805_g(x, y, z) == cell.metadata;
        ForgeDirection normal = ForgeDirection.getOrientation(side);
        Dependency dependency = new Dependency(
            cell.owner, cell.groupBit,
            section(x - normal.offsetX, y - normal.offsetY, z - normal.offsetZ));
        long epoch = cell.owner.maskEpochs[Integer.numberOfTrailingZeros(cell.groupBit)];
        // Hide is encoded as the epoch and show as -epoch-1, so both fit in one long: epoch 3
        // gives 3 or -4.
        long observation = hide ? epoch : -epoch - 1L;
        synchronized (BUILDS) {
            Map<Dependency, Long> observations = BUILDS
                .computeIfAbsent(context.task, ignored -> new BuildReceipt()).neighbours;
            // Differing observations for one dependency within one build collapse to
            // Long.MIN_VALUE as a conflict marker.
            Long previous = observations.get(dependency);
            observations.put(dependency,
                previous == null || previous == observation ? observation : Long.MIN_VALUE);
        }
        return hide;
    }

    /**
     * Applies a new mask: unchanged bits are skipped, and each changed group gets a new epoch, has
     * its cells passed to the world for update, and is either planned and snapshotted (newly
     * shown) or queued for restoration (newly cleared).
     */
    static void publish(Entry entry, int mask) {
        int old = entry.mask;
        if (old == mask) return;
        entry.mask = mask;
        // Cleared bits stay held until releaseRestoredGroups confirms uploads: old 0b011, new
        // 0b001 adds 0b010.
        entry.restoringMask |= old & ~mask;
        MachineVisualDefinition definition = entry.definition;
        for (int i = 0; i < definition.groups.size(); i++) {
            int bit = 1 << i;
            if (((mask ^ old) & bit) == 0) continue;
            // A new epoch invalidates build decisions, neighbour observations and restoration
            // requests made under the old one.
            entry.maskEpochs[i]++;
            entry.neighbourUploads.remove(bit);
            if ((mask & bit) != 0) planNeighbourSections(entry, i);
            for (MachineVisualDefinition.Cell member : definition.groups.get(i).members) {
                int[] p = entry.at(member.x, member.y, member.z);
                String key = key(p[0], p[1], p[2]);
                CellEntry oldCell = CELLS.get(key);
                // A newly shown group snapshots each member's current block and metadata; uploaded
                // flags carry over from a same-world cell at that key, but uploadedEpoch restarts
                // at Long.MIN_VALUE.
                if ((mask & bit) != 0 && (oldCell == null || oldCell.owner != entry)) {
                    CellEntry next = new CellEntry(
                        entry, bit, p[0], p[1], p[2], entry.world.func_147439_a(p[0], p[1], p[2]),
                        entry.world.func_72805_g(p[0], p[1], p[2]));
                    if (oldCell != null && oldCell.owner.world == entry.world) {
                        next.uploaded = oldCell.uploaded;
                        next.uploadedHidden = oldCell.uploadedHidden;
                    }
                    // Widened before the put, so a thread that finds the cell in CELLS also finds
                    // it inside the box.
                    minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]); minZ = Math.min(minZ, p[2]);
                    maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]); maxZ = Math.max(maxZ, p[2]);
                    CELLS.put(key, next);
                }
                // Passes the 3x3x3 block box around each member to the world, for newly shown and
                // newly cleared groups alike.
                entry.world.func_147458_c(p[0] - 1, p[1] - 1, p[2] - 1,
                    p[0] + 1, p[1] + 1, p[2] + 1);
            }
            if ((old & bit) != 0 && (mask & bit) == 0) enqueueRestoration(entry, i);
        }
        releaseRestoredGroups();
    }

    /**
     * Queues one request per owner, group and section holding member cells; cells in an already
     * retired section are acknowledged absent instead. A request at the same epoch is kept, an
     * older one replaced.
     */
    private static void enqueueRestoration(Entry entry, int group) {
        int bit = 1 << group;
        for (MachineVisualDefinition.Cell member : entry.definition.groups.get(group).members) {
            int[] p = entry.at(member.x, member.y, member.z);
            CellEntry cell = CELLS.get(key(p[0], p[1], p[2]));
            if (cell == null || cell.owner != entry) continue;
            SectionState known = cell.renderSection == null ? null : SECTIONS.get(cell.renderSection);
            if (known != null && known.world == entry.world && known.retired) {
                acknowledgeAbsence(cell);
                continue;
            }
            Dependency key = new Dependency(entry, bit, section(p[0], p[1], p[2]));
            RestorationRequest prior = RESTORATIONS.get(key);
            if (prior != null && prior.epoch == entry.maskEpochs[group]) continue;
            RESTORATIONS.put(key, new RestorationRequest(key, entry.maskEpochs[group],
                p[0] >> 4, p[1] >> 4, p[2] >> 4, cell.renderSection,
                known == null ? null : known.manager()));
            restorationRequestsEnqueued++;
        }
    }

    /**
     * Returns {sum of memberCost over held owners, number of held group bits}; an owner holding
     * 0b101 adds 2 groups.
     */
    static int[] heldCosts() {
        Map<Entry, Integer> owners = heldOwners();
        int members = 0;
        int groups = 0;
        for (Map.Entry<Entry, Integer> item : owners.entrySet()) {
            members += MachineVisualClient.memberCost(item.getKey(), item.getValue());
            groups += Integer.bitCount(item.getValue());
        }
        return new int[]{members, groups};
    }

    /**
     * Held means shown or still restoring; owners with both masks zero are left out.
     */
    private static Map<Entry, Integer> heldOwners() {
        Map<Entry, Integer> owners = new IdentityHashMap<>();
        for (CellEntry cell : CELLS.values()) {
            int mask = cell.owner.mask | cell.owner.restoringMask;
            if (mask != 0) owners.put(cell.owner, mask);
        }
        return owners;
    }

    /**
     * Clears a restoring bit once every member cell is owned, uploaded and passes
     * restorationAcknowledged for the group's epoch; one failing cell keeps the whole group held.
     * The final prune drops requests of groups released here.
     */
    private static void releaseRestoredGroups() {
        for (Entry entry : heldOwners().keySet()) {
            int restored = entry.restoringMask;
            for (int i = 0; i < entry.definition.groups.size(); i++) {
                int bit = 1 << i;
                if ((restored & bit) == 0) continue;
                for (MachineVisualDefinition.Cell member
                    : entry.definition.groups.get(i).members) {
                    int[] p = entry.at(member.x, member.y, member.z);
                    CellEntry cell = CELLS.get(key(p[0], p[1], p[2]));
                    if (cell == null || cell.owner != entry || !cell.uploaded
                        || !MachineVisualClient.restorationAcknowledged(
                        entry.maskEpochs[i], cell.uploadedEpoch, cell.uploadedHidden)) {
                        restored &= ~bit; break;
                    }
                }
            }
            entry.restoringMask &= ~restored;
        }
        pruneRestorations();
    }

    /**
     * Returns the shown groups the renderer has caught up with: every member uploaded hidden, and
     * each planned neighbour section having reported the group hidden at the current epoch. A
     * group with no planned sections needs only its own cells.
     */
    static int ready(Entry entry) {
        int ready = entry.mask;
        for (int i = 0; i < entry.definition.groups.size(); i++) {
            int bit = 1 << i;
            if ((ready & bit) == 0) continue;
            for (MachineVisualDefinition.Cell member : entry.definition.groups.get(i).members) {
                int[] p = entry.at(member.x, member.y, member.z);
                if (!uploadedHidden(entry, p[0], p[1], p[2])) { ready &= ~bit; break; }
            }
            Map<Long, Long> uploaded = entry.neighbourUploads.get(bit);
            for (long neighbour : entry.neighbourSections.getOrDefault(bit, Collections.emptySet())) {
                if (uploaded == null || !Long.valueOf(entry.maskEpochs[i]).equals(uploaded.get(neighbour))) {
                    ready &= ~bit; break;
                }
            }
        }
        return ready;
    }

    /**
     * A cell at the position owned by another entry does not count.
     */
    static boolean uploadedHidden(Entry entry, int x, int y, int z) {
        CellEntry cell = CELLS.get(key(x, y, z));
        return cell != null && cell.owner == entry && cell.uploaded && cell.uploadedHidden;
    }

    /**
     * Retiring first stops hidden from hiding these cells in new builds; publishing 0 queues
     * restorations for every shown group.
     */
    static void remove(Entry entry) { entry.retired = true; publish(entry, 0); prune(); }

    /**
     * The public counters are kept across a clear.
     */
    static void clear() {
        CELLS.clear(); BUILDS.clear(); OUTPUTS.clear(); SECTIONS.clear();
        RESTORATIONS.clear(); restorationPumpTick = Long.MIN_VALUE; restorationActions = 0;
        BUILD.remove();
        minX = minY = minZ = Integer.MAX_VALUE; maxX = maxY = maxZ = Integer.MIN_VALUE;
    }

    static void beginProxy() { PROXY.set(true); }

    static void endProxy() { PROXY.remove(); }

    /**
     * Releases first so restoringMask is current, then drops cells whose owner's world is not the
     * World in field_71441_e, and cells whose group is neither shown nor restoring and whose last
     * upload drew them; unuploaded or still-hidden cells stay.
     */
    static void prune() {
        releaseRestoredGroups();
        World world = Minecraft.func_71410_x().field_71441_e;
        CELLS.entrySet().removeIf(item -> {
            CellEntry cell = item.getValue();
            return cell.owner.world != world
                || (((cell.owner.mask | cell.owner.restoringMask) & cell.groupBit) == 0
                && cell.uploaded && !cell.uploadedHidden);
        });
    }

    /**
     * Draws, each frame, cells the last upload hid whose owner is retired or was not drawn this
     * render frame, provided the world block still matches the snapshot.
     */
    @SubscribeEvent
    public void restoreRetired(RenderWorldLastEvent event) {
        if (CELLS.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71451_h == null) return;
        prune();
        List<CellEntry> targets = null;
        for (CellEntry cell : CELLS.values()) if ((cell.owner.retired
            || cell.owner.lastRenderFrame != MachineVisualClient.renderFrame())
            && cell.uploadedHidden && cell.owner.world == mc.field_71441_e
            && mc.field_71441_e.func_147439_a(cell.x, cell.y, cell.z) == cell.block
            && mc.field_71441_e.func_72805_g(cell.x, cell.y, cell.z) == cell.metadata) {
            if (targets == null) targets = new ArrayList<>();
            targets.add(cell);
        }
        if (targets == null) return;
        // Interpolates each axis by partialTicks from the first field toward the second: 10 and 11
        // with 0.25 gives 10.25.
        double cameraX = mc.field_71451_h.field_70142_S + (mc.field_71451_h.field_70165_t
            - mc.field_71451_h.field_70142_S) * event.partialTicks;
        double cameraY = mc.field_71451_h.field_70137_T + (mc.field_71451_h.field_70163_u
            - mc.field_71451_h.field_70137_T) * event.partialTicks;
        double cameraZ = mc.field_71451_h.field_70136_U + (mc.field_71451_h.field_70161_v
            - mc.field_71451_h.field_70136_U) * event.partialTicks;
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        // Covers the lighting, cull-face and colour changes below; popped in the outer finally.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_LIGHTING_BIT | GL11.GL_CURRENT_BIT);
        // Makes hidden and neighbourHidden return false on this thread until endProxy.
        beginProxy();
        try {
            GL11.glDisable(GL11.GL_LIGHTING); GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glColor4f(1, 1, 1, 1);
            RenderBlocks renderer = new RenderBlocks(mc.field_71441_e);
            renderer.field_147837_f = true;
            Tessellator tess = Tessellator.field_78398_a;
            // The negative camera offset places world-coordinate blocks relative to the camera;
            // the inner finally resets it to zero even if a block render throws.
            tess.func_78382_b(); tess.func_78373_b(-cameraX, -cameraY, -cameraZ);
            try {
                for (CellEntry cell : targets) {
                    renderer.func_147805_b(cell.block, cell.x, cell.y, cell.z);
                    retiredProxyCubes++;
                }
                MachineVisualClient.recordSubmission(tess.func_78381_a(), true);
            }
            finally { tess.func_78373_b(0, 0, 0); }
        } finally { endProxy(); GL11.glPopAttrib(); }
    }

    /**
     * (1, -2, 3) gives "1:-2:3"; the separators keep coordinate triples distinct.
     */
    private static String key(int x, int y, int z) { return x + ":" + y + ":" + z; }

    /** Packs section coordinates into one long: x above bit 38, z in bits 12-37, y in bits 0-11. */
    private static long section(int x, int y, int z) {
        // Block (40, 70, -20) gives sections 2, 4, -2; -2 masks to 0x3fffffe, so the result is 2
        // << 38 | 0x3fffffe << 12 | 4.
        return ((long) (x >> 4 & 0x3ff_ffff) << 38) | ((long) (z >> 4 & 0x3ff_ffff) << 12)
            | (y >> 4 & 0xfff);
    }

    /**
     * Collects the sections of neighbours of this group's cells, skipping positions of any group
     * of the entry and those excluded by the two world checks, whose block's func_149646_a returns
     * false for the cell position and opposite direction; the set replaces this bit's previous one
     * and ready waits on each.
     */
    private static void planNeighbourSections(Entry entry, int groupIndex) {
        Set<String> moving = new HashSet<>();
        for (MachineVisualDefinition.Group group : entry.definition.groups)
            for (MachineVisualDefinition.Cell member : group.members) {
                int[] p = entry.at(member.x, member.y, member.z);
                moving.add(key(p[0], p[1], p[2]));
            }
        Set<Long> required = new HashSet<>();
        for (MachineVisualDefinition.Cell member : entry.definition.groups.get(groupIndex).members) {
            int[] p = entry.at(member.x, member.y, member.z);
            for (ForgeDirection direction : ForgeDirection.VALID_DIRECTIONS) {
                int x = p[0] + direction.offsetX, y = p[1] + direction.offsetY,
                    z = p[2] + direction.offsetZ;
                if (moving.contains(key(x, y, z)) || !entry.world.func_72899_e(x, y, z)
                    || entry.world.func_147437_c(x, y, z)) continue;
                Block neighbour = entry.world.func_147439_a(x, y, z);
                if (!neighbour.func_149646_a(entry.world, p[0], p[1], p[2],
                    direction.getOpposite().ordinal())) required.add(section(x, y, z));
            }
        }
        entry.neighbourSections.put(1 << groupIndex, required);
    }

    /**
     * Decisions of one build: cells keyed by CellEntry identity, neighbour observations by
     * Dependency.
     */
    private static final class BuildReceipt {
        World world;
        final Map<CellEntry, CellDecision> cells = new IdentityHashMap<>();
        final Map<Dependency, Long> neighbours = new HashMap<>();
    }

    private static final class CellDecision {
        final boolean hidden; final long epoch;
        CellDecision(boolean hidden, long epoch) { this.hidden = hidden; this.epoch = epoch; }
    }

    /**
     * Equality on owner identity, bit and section, consistent with hashCode, so equal keys merge
     * in the hash maps.
     */
    private static final class Dependency {
        final Entry owner; final int bit; final long section;
        Dependency(Entry owner, int bit, long section) {
            this.owner = owner; this.bit = bit; this.section = section;
        }
        @Override public int hashCode() {
            return System.identityHashCode(owner) * 31 + bit * 17
                + Long.hashCode(section);
        }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Dependency)) return false;
            Dependency d = (Dependency) other;
            return owner == d.owner && bit == d.bit && section == d.section;
        }
    }

    /**
     * Snapshot of one member position; the uploaded fields describe the last applied upload or
     * absence acknowledgement, and renderSection the renderer object last seen holding it.
     */
    private static final class CellEntry {
        final Entry owner; final String key; final int groupBit;
        final int x; final int y; final int z; final int metadata; final Block block;
        boolean uploaded; boolean uploadedHidden; boolean rendererAbsent;
        Object renderSection;
        /**
         * Stays Long.MIN_VALUE until an upload or acknowledgement sets it.
         */
        long uploadedEpoch = Long.MIN_VALUE;
        CellEntry(Entry owner, int groupBit, int x, int y, int z, Block block, int metadata) {
            this.owner = owner; this.groupBit = groupBit;
            this.x = x; this.y = y; this.z = z; key = MachineVisualVisibility.key(x, y, z);
            this.block = block; this.metadata = metadata;
        }
    }

    /**
     * Coordinates are stored already shifted right by 4.
     */
    private static final class SectionState {
        final World world;
        final int x; final int y; final int z;
        /**
         * Weak so the state does not keep the manager alive; managerIdentity survives collection
         * for diagnostics, and binding null stores 0.
         */
        WeakReference<Object> manager;
        int managerIdentity;
        /**
         * Set by sectionDisposed and never reset while the entry stays in the map.
         */
        boolean retired;
        SectionState(World world, Object manager, int x, int y, int z) {
            this.world = world; this.x = x; this.y = y; this.z = z;
            bindManager(manager);
        }
        void bindManager(Object value) {
            manager = new WeakReference<>(value);
            managerIdentity = System.identityHashCode(value);
        }
        Object manager() { return manager.get(); }
    }

    /**
     * state is a label shown by diagnostics; queued stops polling; expectedSection and
     * expectedManager are filled by bindRestoration when unknown at enqueue time.
     */
    public static final class RestorationRequest {
        private final Dependency key;
        private final Entry owner;
        private final World world;
        private final int bit;
        private final long epoch;
        public final int sectionX; public final int sectionY; public final int sectionZ;
        private Object expectedSection;
        private Object expectedManager;
        private boolean queued;
        private String state = "PENDING_NATIVE_QUEUE";
        RestorationRequest(Dependency key, long epoch, int x, int y, int z,
                           Object section, Object manager) {
            this.key = key; this.owner = key.owner; this.world = owner.world;
            bit = key.bit; this.epoch = epoch;
            sectionX = x; sectionY = y; sectionZ = z;
            expectedSection = section; expectedManager = manager;
        }
        public Object expectedSection() { return expectedSection; }
        public Object expectedManager() { return expectedManager; }
    }

    private static final class BuildContext {
        final Object task; final World world;
        BuildContext(Object task, World world) { this.task = task; this.world = world; }
    }
}
