/*
 * Runs negative structure checks on several multiblock controllers as a task driven by ticks. It
 * builds a controller and its required pieces from the controller's own structure definition and
 * confirms the baseline formation verdict. It then either adds a broken optional piece holding a
 * hatch, or swaps shell cells for redstone hatches, and asserts the accepted state did not change.
 * tick moves through phases 0 to 3 and returns null until cleanup ends, spreading chunk loading,
 * placement and removal over ticks in batches of 16 or 128. Each planned position is recorded in
 * owned, so cleanup can remove it in reverse and release the temporary chunk tickets.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.gtnewhorizon.structurelib.alignment.constructable.ChannelDataAccessor;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.cluster.ClusterStructureDef;

import cpw.mods.fml.common.Loader;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.ForgeChunkManager;

/**
 * One instance covers one variant. The variant is chosen by three fields: hub, which when non-null
 * selects a hub controller; cluster, which chooses between cluster and turbine when hub is null;
 * and redstoneCount, where a value above zero switches phase 2 to the redstone probe.
 */
final class TestLabStructureFailureTask implements TestLabTask {
    private final boolean cluster;
    private final String hub;
    private final boolean validPort;
    /**
     * Cells of the required pieces, placed in phase 1; in redstone variants, also the pool from
     * which redstone hatch cells are drawn.
     */
    private final List<Cell> base = new ArrayList<>();
    /**
     * Cells of the optional piece that is built incomplete in phase 2; it stays empty in redstone
     * variants.
     */
    private final List<Cell> extra = new ArrayList<>();
    /**
     * Index 0 is always the controller cell, followed by each distinct planned position. Cleanup
     * walks this list backwards, so anything placed on these positions, including ghost and
     * redstone hatches, is removed.
     */
    private final List<Cell> owned = new ArrayList<>();
    private final List<ForgeChunkManager.Ticket> tickets = new ArrayList<>();
    private final Set<ChunkCoordIntPair> chunks = new LinkedHashSet<>();
    private final Map<String, Object> evidence = new LinkedHashMap<>();
    private final List<String> failures = new ArrayList<>();
    private MTEMultiBlockBase machine;
    private IGregTechTileEntity tile;
    private IGregTechTileEntity ghost;
    private TestLabStructure model;
    /**
     * Placement and hint stack; phase 0 writes channel value 1 onto it for casing, pipe, gear,
     * height and tier, so each native placeBlock call builds the lowest variant.
     */
    private final ItemStack trigger = new ItemStack(Items.field_151055_y, 1);
    private final int redstoneCount;
    /**
     * 0 = chunk preload and planning, 1 = base and required hatches, 2 = optional piece or
     * redstone probe, 3 = cleanup and report.
     */
    private int phase;
    /**
     * Forward index into base or extra during placement; in phase 3 it becomes a backward index
     * into owned.
     */
    private int cursor;
    private int preload;
    /**
     * Controller x coordinate; it steps by 512 when a footprint is occupied, giving the stations
     * 24576, 25088, 25600 and 26112 before setup gives up.
     */
    private int station = 24576;
    private boolean blocked;
    /**
     * Guards the one-time early removal of the controller at the start of phase 3.
     */
    private boolean cleaned;
    /**
     * Set by clear when a removal throws or leaves the position occupied; it turns the final
     * status into BLOCKED.
     */
    private boolean cleanupFailed;

    private TestLabStructureFailureTask(boolean cluster, boolean validPort) {
        this(cluster, validPort, 0);
    }

    private TestLabStructureFailureTask(boolean cluster, boolean validPort, int redstoneCount) {
        this.cluster = cluster;
        this.validPort = validPort;
        this.redstoneCount = redstoneCount;
        this.hub = null;
    }

    private TestLabStructureFailureTask(String hub, boolean validPort) {
        this(hub, validPort, 0);
    }

    private TestLabStructureFailureTask(String hub, boolean validPort, int redstoneCount) {
        this.cluster = false;
        this.validPort = validPort;
        this.redstoneCount = redstoneCount;
        this.hub = hub;
    }

    /**
     * Builds every variant and keeps those matching the request. "all" and "negative" keep all 14:
     * four port variants, two turbine redstone variants, four hub storage variants and four hub
     * redstone variants. A short name also matches once "structure." is prefixed, so
     * "negative.turbine_redstone.global4" selects one task. "hub-redstone" is honoured only in the
     * last loop.
     */
    static List<TestLabTask> select(String requested) {
        List<TestLabTask> selected = new ArrayList<>();
        for (boolean cluster : new boolean[] { true, false }) {
            for (boolean valid : new boolean[] { false, true }) {
                TestLabTask task = new TestLabStructureFailureTask(cluster, valid);
                if ("all".equals(requested) || "negative".equals(requested) || task.id().equals(requested) || task.id().equals("structure." + requested)) selected.add(task);
            }
        }
        for (int count : new int[] { 4, 5 }) {
            TestLabTask task = new TestLabStructureFailureTask(false, true, count);
            if ("all".equals(requested) || "negative".equals(requested) || task.id().equals(requested) || task.id().equals("structure." + requested)) selected.add(task);
        }
        for (String hub : new String[] { "steam", "water" }) {
            for (boolean valid : new boolean[] { false, true }) {
                TestLabTask task = new TestLabStructureFailureTask(hub, valid);
                if ("all".equals(requested) || "negative".equals(requested) || task.id().equals(requested) || task.id().equals("structure." + requested)) selected.add(task);
            }
        }
        for (String hub : new String[] { "steam", "water" }) {
            for (int count : new int[] { 4, 5 }) {
                TestLabTask task = new TestLabStructureFailureTask(hub, true, count);
                if ("all".equals(requested) || "negative".equals(requested) || "hub-redstone".equals(requested) || task.id().equals(requested) || task.id().equals("structure." + requested)) selected.add(task);
            }
        }
        return selected;
    }

    /**
     * Examples: a turbine with redstoneCount 5 gives
     * "structure.negative.turbine_redstone.global5", a water hub with a valid port gives
     * "structure.negative.water_hub_storage.accepted_state", and a cluster without one gives
     * "structure.negative.cluster_input.ghost_only".
     */
    public String id() {
        if (redstoneCount > 0) {
            return "structure.negative." + (hub == null ? "turbine" : hub + "_hub") + "_redstone.global" + redstoneCount;
        }
        if (hub != null) return "structure.negative." + hub + "_hub_storage" + (validPort ? ".accepted_state" : ".ghost_only");
        return "structure.negative." + (cluster ? "cluster_input" : "turbine_dynamo") + (validPort ? ".accepted_state" : ".ghost_only");
    }
    @Override public String displayName() { return id(); }
    @Override public int timeoutTicks() { return 2400; }
    @Override public boolean requiresFixtureChunks() { return false; }
    @Override public void start(WorldServer world, int x, int y, int z) { }

    /**
     * Returning null keeps the task running. A Result is produced only after phase 3 has cleared
     * every owned cell. Several phases can run in one call, because each phase check falls through
     * to the next once its state changes.
     */
    @Override public TestLabReport.Result tick(WorldServer world, int elapsed) throws Exception {
        try {
            if (phase == 0) {
                // Force-load a 13x13 chunk area around the station, a few chunks per tick.
                for (int n = 0; n < 16 && preload < 13 * 13; n++, preload++) retain(world, station + (preload % 13 - 6) * 16, 24576 + (preload / 13 - 6) * 16);
                if (preload < 13 * 13) return null;
                // An occupied station drops the tickets and retries 512 blocks further along x
                // with a fresh preload. Past the last station the run is blocked instead.
                if (!world.func_147437_c(station, 120, 24576)) {
                    if (station >= 26112) throw new IllegalStateException("FIXTURE_BLOCKED occupied controller stations");
                    release();
                    station += 512;
                    preload = 0;
                    return null;
                }
                tile = TestLabFixtures.machine(world, station, 120, 24576,
                    (hub != null ? ("steam".equals(hub) ? MetaTileEntityID.STEAM_HUB_ARRAY : MetaTileEntityID.WATER_HUB_ARRAY) :
                    cluster ? MetaTileEntityID.CLUSTER_CONTROLLER : MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY).ID
                );
                machine = (MTEMultiBlockBase) tile.getMetaTileEntity();
                // The controller is registered as owned before any piece is planned, so an
                // exception thrown later still leaves it removable.
                owned.add(new Cell(null, station, 120, 24576, 0, 0, 0));
                for (String channel : new String[] { "casing", "pipe", "gear", "height", "tier" }) {
                    ChannelDataAccessor.setChannelData(trigger, channel, 1);
                }
                model = new TestLabStructure(world, machine, trigger);
                // Hub pieces use the controller's own offset fields, read by reflection. The steam
                // hub adds a cap one row below. The second stack layer at height 2 is only the
                // optional piece when no redstone is being probed.
                if (hub != null) {
                    int horizontal = (Integer) field(machine, "HORIZONTAL_OFF_SET");
                    int vertical = (Integer) field(machine, "VERTICAL_OFF_SET");
                    int depth = (Integer) field(machine, "DEPTH_OFF_SET");
                    if ("steam".equals(hub)) piece(world, base, "cap", horizontal, -1, depth);
                    piece(world, base, "base", horizontal, vertical, depth);
                    piece(world, base, "stack", horizontal, 1, depth);
                    if (redstoneCount == 0) piece(world, extra, "stack", horizontal, 2, depth);
                } else if (cluster) {
                    piece(world, base, "main", ClusterStructureDef.mainOffsetA(), ClusterStructureDef.mainOffsetB(), ClusterStructureDef.mainOffsetC());
                    piece(world, extra, "ext", ClusterStructureDef.mainOffsetA(), ClusterStructureDef.mainOffsetB(), ClusterStructureDef.extOffsetC(0));
                } else {
                    // The turbine offsets are fixed: the cap moves from height 7 to 11 when the
                    // redstone variant includes a stack layer at 9.
                    piece(world, base, "base", 6, 5, 0);
                    piece(world, base, "cap", 6, redstoneCount > 0 ? 11 : 7, 0);
                    if (redstoneCount > 0) piece(world, base, "stack", 6, 9, 0);
                    List<Cell> stack = new ArrayList<>();
                    piece(world, stack, "stack", 6, 9, 0);
                    // Only the first row prefix of the optional stack layer is used as the extra piece.
                    if (redstoneCount == 0) for (Cell c : stack) if (c.b == 0 && c.c == 0 && c.a <= 5) extra.add(c);
                    // Exactly six prefix cells are needed, because phase 2 addresses them by a
                    // values 4 (port) and 5 (hole).
                    if (redstoneCount == 0 && extra.size() != 6) throw new IllegalStateException("FIXTURE_BLOCKED incomplete native stack prefix");
                }
                // Positions shared between pieces are planned once, using world coordinates as the
                // key. Each one must be unoccupied before the task claims it, so the task never
                // later clears a block it did not create.
                Set<String> keys = new LinkedHashSet<>();
                for (Cell c : join(base, extra)) if (keys.add(c.key())) {
                    if (world.func_147437_c(c.x, c.y, c.z) && world.func_147438_o(c.x, c.y, c.z) == null) {
                        owned.add(c);
                        TestLabFixtures.track(world, c.x, c.y, c.z);
                    } else throw new IllegalStateException("FIXTURE_BLOCKED occupied planned position " + c.key());
                }
                // Record the chosen station and the planned piece sizes in the report evidence.
                evidence.put("station", station + ",120,24576");
                evidence.put("nativeBaseCells", base.size());
                evidence.put("nativeExtraCells", extra.size());
                // Phase 1 begins in the same call, because its check follows directly.
                phase = 1;
            }
            if (phase == 1) {
                for (int n = 0; n < 128 && cursor < base.size(); n++, cursor++) place(world, base.get(cursor));
                if (cursor < base.size()) return null;
                // Only the port named by validPort is optional. Ghost-only variants leave out the
                // accepted storage unit, input or dynamo, so the baseline must not form.
                if (hub != null) {
                    if (validPort) need(model.install(MetaTileEntityID.HUB_STORAGE_UNIT.ID), "accepted hub storage");
                    need(model.install(("steam".equals(hub) ? MetaTileEntityID.STEAM_HUB_INPUT_HATCH : MetaTileEntityID.WATER_HUB_INPUT_HATCH).ID), "hub input");
                    need(model.install(("steam".equals(hub) ? MetaTileEntityID.STEAM_HUB_OUTPUT_HATCH : MetaTileEntityID.WATER_HUB_OUTPUT_HATCH).ID), "hub output");
                    tile.func_70299_a(1, GTSRItemList.HubSingularityChip.get(1));
                } else if (cluster) {
                    if (validPort) need(model.install(ItemList.Hatch_Input_LV.get(1).func_77960_j()), "accepted input");
                } else {
                    need(model.install(ItemList.Hatch_Input_LV.get(1).func_77960_j()), "accepted input");
                    need(model.install(ItemList.Hatch_Output_LV.get(1).func_77960_j()), "accepted output");
                    if (validPort) need(model.install(ItemList.Hatch_Dynamo_LV.get(1).func_77960_j()), "accepted dynamo");
                }
                boolean formed = TestLabStructure.checkStructure(machine, tile);
                evidence.put("baselineFormed", formed);
                // A baseline mismatch is recorded as a failure rather than thrown, and the run
                // still goes on to phase 2.
                require(formed == validPort, "baseline formation=" + formed + " expected=" + validPort);
                // The snapshot is kept in evidence and compared with the post-hole snapshot in
                // phase 2.
                evidence.put("before", snapshot());
                cursor = 0;
                phase = 2;
                return null;
            }
            // Redstone variants skip the optional piece entirely. The probe runs, then cleanup
            // starts in the same call, because the next phase 2 check now sees phase 3.
            if (phase == 2 && redstoneCount > 0) {
                redstoneProbe(world);
                phase = 3;
                cursor = owned.size() - 1;
            }
            if (phase == 2) {
                for (int n = 0; n < 128 && cursor < extra.size(); n++, cursor++) {
                    Cell c = extra.get(cursor);
                    // For the turbine, only prefix cells with a below 4 get blocks. Cell a=4
                    // receives the ghost port and cell a=5 is never filled.
                    if (hub != null || cluster || c.a < 4) place(world, c);
                }
                if (cursor < extra.size()) return null;
                // The ghost port sits at a fixed position inside the optional piece: hub (2,0,2),
                // cluster (1,2,1), turbine (4,0,0). A missing position throws FIXTURE_BLOCKED from
                // at.
                Cell port = hub != null ? at(extra, 2, 0, 2) : at(extra, cluster ? 1 : 4, cluster ? 2 : 0, cluster ? 1 : 0);
                ghost = TestLabFixtures.machine(world, port.x, port.y, port.z,
                    hub != null ? MetaTileEntityID.HUB_STORAGE_UNIT.ID : (cluster ? ItemList.Hatch_Input_LV : ItemList.Hatch_Dynamo_LV).get(1).func_77960_j());
                List<IGregTechTileEntity> ghostHubPorts = new ArrayList<>();
                // Only the water hub also places its own input and output hatches inside the
                // optional layer. Each must be bound to no controller afterwards.
                if ("water".equals(hub)) {
                    ghostHubPorts.add(installExtra(world, ("steam".equals(hub) ? MetaTileEntityID.STEAM_HUB_INPUT_HATCH : MetaTileEntityID.WATER_HUB_INPUT_HATCH).ID));
                    ghostHubPorts.add(installExtra(world, ("steam".equals(hub) ? MetaTileEntityID.STEAM_HUB_OUTPUT_HATCH : MetaTileEntityID.WATER_HUB_OUTPUT_HATCH).ID));
                }
                // Knock a hole into the optional piece so it fails while the ghost port sits inside it.
                Cell hole = hub != null ? ("steam".equals(hub) ? at(extra, 5, 0, 7) : at(extra, 3, 0, 6)) :
                    cluster ? at(extra, 27, 14, 7) : at(extra, 5, 0, 0);
                // The hole position is cleared with block update flag 2, and the structure check
                // follows at once.
                world.func_147465_d(hole.x, hole.y, hole.z, Blocks.field_150350_a, 0, 2);
                boolean formed = TestLabStructure.checkStructure(machine, tile);
                Map<String, Object> after = snapshot();
                evidence.put("afterFailedOptionalPieceFormed", formed);
                evidence.put("after", after);
                evidence.put("ghostPosition", port.key());
                evidence.put("holePosition", hole.key());
                // The optional piece is broken, so its hatch must not change the verdict:
                // formation must still equal validPort.
                require(formed == validPort, "failed optional piece supplied a required hatch; formation=" + formed);
                // Map equality compares every field value and every hatch identity string, so even
                // a reordered or extra hatch list entry counts as a change.
                require(evidence.get("before").equals(after), "failed optional piece changed accepted counts/lists/tiers");
                if (hub == null) {
                    // The ghost tile's meta tile entity must not appear in the controller's input
                    // or dynamo hatch collection.
                    Collection<?> ports = (Collection<?>) field(machine, cluster ? "mInputHatches" : "mDynamoHatches");
                    require(!ports.contains(ghost.getMetaTileEntity()), "rejected piece hatch remains registered");
                } else {
                    for (IGregTechTileEntity hatch : ghostHubPorts) {
                        Object controller = field(hatch.getMetaTileEntity(), "mController");
                        require(controller == null, "rejected hub layer port remains bound");
                    }
                }
                phase = 3;
                cursor = owned.size() - 1;
            }
        } catch (Exception | LinkageError problem) {
            String message = problem.getClass().getSimpleName() + ": " + problem.getMessage();
            // Occupied footprints found during planning trigger a full reset and a move to the
            // next station. This includes cells already claimed, the controller and tickets. For
            // example, a failure at 25088 moves to 25600 and starts preloading again.
            if (phase == 0 && message.contains("FIXTURE_BLOCKED occupied") && station < 26112) {
                for (Cell cell : owned) clear(world, cell);
                release();
                base.clear();
                extra.clear();
                owned.clear();
                station += 512;
                preload = 0;
                cursor = 0;
                tile = null;
                machine = null;
                evidence.put("stationRelocatedAfterOccupiedFootprint", station);
                return null;
            }
            // Fixture problems make the result BLOCKED rather than FAIL; any other exception is a
            // contract failure. Both paths go straight to cleanup.
            if (message.contains("FIXTURE_BLOCKED")) {
                blocked = true;
                evidence.put("fixtureBlocked", message);
            } else failures.add(message);
            phase = 3;
            cursor = owned.size() - 1;
        }
        if (phase == 3) {
            // The controller is removed first, once, before the rest of the structure is taken
            // down.
            if (tile != null && !cleaned) {
                clear(world, owned.get(0));
                cleaned = true;
            }
            // Removal runs from the last owned cell back to index 0 at up to 128 a call; index 0
            // is the controller again.
            for (int n = 0; n < 128 && cursor >= 0; n++, cursor--) clear(world, owned.get(cursor));
            if (cursor >= 0) return null;
            release();
            evidence.put("failures", failures);
            evidence.put("cleanup", cleanupFailed ? "BLOCKED" : "PASS");
            evidence.put("production", "NOT_RUN: structure negative contract only");
            // BLOCKED outranks failures, so a failed cleanup hides a PASS or FAIL verdict.
            TestLabReport.Status status = blocked || cleanupFailed ? TestLabReport.Status.BLOCKED :
                failures.isEmpty() ? TestLabReport.Status.PASS : TestLabReport.Status.FAIL;
            return new TestLabReport.Result(status, id() + " failures=" + failures.size(), evidence);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void piece(WorldServer world, List<Cell> destination, String name, int oa, int ob, int oc) throws Exception {
        IStructureDefinition definition = (IStructureDefinition) machine.getClass().getMethod("getStructureDefinition").invoke(machine);
        definition.iterate(name, world, ((MTEEnhancedMultiBlockBase<?>) machine).getExtendedFacing(), tile.getXCoord(), tile.getYCoord(), tile.getZCoord(), oa, ob, oc,
            (element, worldIn, x, y, z, a, b, c) -> {
                if (x != tile.getXCoord() || y != tile.getYCoord() || z != tile.getZCoord()) destination.add(new Cell(element, x, y, z, a + oa, b + ob, c + oc, name));
                return true;
            });
        int expected = 0;
        for (IStructureElement element : definition.getStructureFor(name)) if (!element.isNavigating()) expected++;
        evidence.put(name + "DefinitionVisits", expected);
    }

    private void place(WorldServer world, Cell c) {
        // A cell counts as placed when the native element either places its block with the trigger
        // stack or already accepts what is there. Otherwise the fixture is blocked.
        if (c.element.placeBlock(machine, world, c.x, c.y, c.z, trigger) || c.element.check(machine, world, c.x, c.y, c.z)) return;
        throw new IllegalStateException("FIXTURE_BLOCKED native placement failed " + c.key());
    }

    /**
     * Tries the hatch on each extra cell that holds a placed block with no machine on it, in list
     * order. The block and meta are saved first, and the hatch is kept where the element accepts
     * it. Otherwise the machine is taken away and the saved block restored before the next cell is
     * tried. If no cell accepts the hatch, the fixture is blocked.
     */
    private IGregTechTileEntity installExtra(WorldServer world, int id) throws Exception {
        for (Cell c : extra) {
            if (world.func_147437_c(c.x, c.y, c.z) || world.func_147438_o(c.x, c.y, c.z) != null) continue;
            Block previous = world.func_147439_a(c.x, c.y, c.z);
            int meta = world.func_72805_g(c.x, c.y, c.z);
            IGregTechTileEntity hatch = TestLabFixtures.machine(world, c.x, c.y, c.z, id);
            if (c.element.check(machine, world, c.x, c.y, c.z)) return hatch;
            world.func_147475_p(c.x, c.y, c.z);
            world.func_147465_d(c.x, c.y, c.z, previous, meta, 2);
        }
        throw new IllegalStateException("FIXTURE_BLOCKED no legal extra port " + id);
    }

    /**
     * Puts up to redstoneCount redstone hatches on shell cells, taking pieces in sequence order.
     * For a turbine with count 4 that is base, stack, cap, base; count 5 adds a second stack. A
     * cell qualifies when it holds a block, has no machine, and its placement predicate accepts an
     * input hatch or, for hubs, a storage unit. A cell that already holds a hatch has a machine,
     * so a repeated piece picks a different cell.
     */
    private void redstoneProbe(WorldServer world) throws Exception {
        List<IGregTechTileEntity> hatches = new ArrayList<>();
        List<String> pieces = new ArrayList<>();
        String[] sequence = hub == null ? new String[] { "base", "stack", "cap", "base", "stack" } :
            new String[] { "base", "stack", "base", "stack", "base" };
        for (String piece : sequence) {
            if (hatches.size() >= redstoneCount) break;
            Cell chosen = null;
            for (Cell c : base) {
                if (!piece.equals(c.piece) || world.func_147437_c(c.x, c.y, c.z) || world.func_147438_o(c.x, c.y, c.z) != null) continue;
                IStructureElement.BlocksToPlace blocks = c.element.getBlocksToPlace(machine, world, c.x, c.y, c.z, trigger, null);
                ItemStack inputCandidate = hub == null ? ItemList.Hatch_Input_LV.get(1) : new ItemStack(GregTechAPI.sBlockMachines, 1,
                    "steam".equals(hub) ? MetaTileEntityID.STEAM_HUB_INPUT_HATCH.ID : MetaTileEntityID.WATER_HUB_INPUT_HATCH.ID);
                ItemStack storageCandidate = new ItemStack(GregTechAPI.sBlockMachines, 1, MetaTileEntityID.HUB_STORAGE_UNIT.ID);
                if (blocks != null && blocks.getPredicate() != null &&
                    (blocks.getPredicate().test(inputCandidate) || (hub != null && blocks.getPredicate().test(storageCandidate)))) {
                    chosen = c;
                    break;
                }
            }
            if (chosen == null) throw new IllegalStateException("FIXTURE_BLOCKED no redstone shell cell in " + piece);
            hatches.add(TestLabFixtures.machine(world, chosen.x, chosen.y, chosen.z, MetaTileEntityID.REDSTONE_HATCH.ID));
            pieces.add(piece + "@" + chosen.key());
        }
        boolean formed = TestLabStructure.checkStructure(machine, tile);
        evidence.put("redstonePieces", pieces);
        evidence.put("redstoneTotal", hatches.size());
        evidence.put("redstoneFormed", formed);
        evidence.put("redstoneAcceptedStackCount", field(machine, "mStackCount"));
        // Four redstone hatches must let the structure form and five must not. Each hatch's
        // controller binding must match that same verdict.
        require(formed == (redstoneCount == 4), "global redstone " + redstoneCount + " formation=" + formed);
        List<Boolean> bound = new ArrayList<>();
        for (IGregTechTileEntity hatch : hatches) {
            boolean attached = ((MTEGTSRRedstoneHatch) hatch.getMetaTileEntity()).getController() == machine;
            bound.add(attached);
            require(attached == (redstoneCount == 4), "redstone binding differs from full structure verdict");
        }
        evidence.put("redstoneControllersBound", bound);
    }

    /**
     * Reads a fixed list of controller fields by reflection, including inherited ones. Fields
     * missing on a given controller are skipped, so one list serves every controller type.
     * Collections become lists of identity strings, and hubs add their total capacity.
     */
    private Map<String, Object> snapshot() throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : new String[] {
            "actualCasingCount", "mCasingAmount", "mStackCount", "mCasingTier", "mPipeTier", "mGearTier", "mFrameTier", "mFireboxTier",
            "mMechanicalCasingCount", "mPressureUnitCount", "mHubUnitCount", "mReinforcedUnitCount", "mOverpressureUnitCount",
            "mSteamInputHatches", "mSteamOutputHatches", "mWaterInputHatches", "mWaterOutputHatches",
            "mSingularitySteamCompartmentCount", "mSingularitySteamOutputCompartmentCount", "mSingularityFluidInputCompartmentCount", "mSingularityFluidOutputCompartmentCount",
            "mInputHatches", "mInputBusses", "mOutputHatches", "mOutputBusses", "mDynamoHatches", "mDualInputHatches",
            "pressureSteamHatches", "mSmartInputHatches", "mPressureSteamInputs", "eDynamoMulti"
        }) {
            try {
                Object value = field(machine, name);
                if (value instanceof Collection) {
                    List<String> members = new ArrayList<>();
                    for (Object member : (Collection<?>) value) members.add(identity(member));
                    result.put(name, members);
                } else result.put(name, value);
            } catch (NoSuchFieldException ignored) { }
        }
        if (hub != null) result.put("capacity", machine.getClass().getMethod("getTotalCapacity").invoke(machine));
        return result;
    }

    /**
     * Hatches are identified by class and world position, so two snapshots stay equal only if the
     * same hatch types sit at the same places.
     */
    private String identity(Object member) throws Exception {
        if (member instanceof IMetaTileEntity) {
            IGregTechTileEntity base = ((IMetaTileEntity) member).getBaseMetaTileEntity();
            return member.getClass().getName() + "@" + base.getXCoord() + ',' + base.getYCoord() + ',' + base.getZCoord();
        }
        return String.valueOf(member);
    }
    /**
     * Searches the runtime class and then each superclass for a declared field, making it
     * accessible. If no class declares it, a NoSuchFieldException names the field.
     */
    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (type != null) {
            try { Field f = type.getDeclaredField(name); f.setAccessible(true); return f.get(owner); }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    private static List<Cell> join(List<Cell> first, List<Cell> second) { List<Cell> joined = new ArrayList<>(first); joined.addAll(second); return joined; }
    /**
     * Matches the shifted a, b and c coordinates stored by piece; it returns the first match in
     * list order.
     */
    private static Cell at(List<Cell> cells, int a, int b, int c) {
        for (Cell cell : cells) if (cell.a == a && cell.b == b && cell.c == c) return cell;
        throw new IllegalStateException("FIXTURE_BLOCKED missing native ABC " + a + ',' + b + ',' + c);
    }
    /**
     * A failed install aborts the run as a fixture problem, while require only records a contract
     * failure and lets the run continue.
     */
    private static void need(Object object, String name) { if (object == null) throw new IllegalStateException("FIXTURE_BLOCKED cannot install " + name); }
    private void require(boolean condition, String message) { if (!condition) failures.add(message); }
    /**
     * Any throw, or a position still occupied or holding a machine afterwards, marks cleanup as
     * failed without stopping the remaining removals.
     */
    private void clear(WorldServer world, Cell c) {
        try {
            world.func_147465_d(c.x, c.y, c.z, Blocks.field_150350_a, 0, 2);
            if (!world.func_147437_c(c.x, c.y, c.z) || world.func_147438_o(c.x, c.y, c.z) != null) cleanupFailed = true;
        } catch (RuntimeException | LinkageError problem) { cleanupFailed = true; evidence.put("cleanupProblem", problem.toString()); }
    }
    /**
     * Each chunk is forced only once, since the chunks set rejects repeats. The newest ticket is
     * reused until its chunk list reaches the allowed depth, and then a new ticket is requested
     * for the gtsr mod and tagged with OwnerType TestLabTransient. The x >> 4 shift turns block
     * coordinates into chunk coordinates; for example, x = 24480 gives chunk 1530.
     */
    private void retain(WorldServer world, int x, int z) {
        ChunkCoordIntPair chunk = new ChunkCoordIntPair(x >> 4, z >> 4);
        if (!chunks.add(chunk)) return;
        ForgeChunkManager.Ticket ticket = tickets.isEmpty() ? null : tickets.get(tickets.size() - 1);
        if (ticket == null || ticket.getChunkList().size() >= ticket.getChunkListDepth()) {
            Object mod = Loader.instance().getIndexedModList().get("gtsr").getMod();
            ticket = ForgeChunkManager.requestTicket(mod, world, ForgeChunkManager.Type.NORMAL);
            if (ticket == null) throw new IllegalStateException("FIXTURE_BLOCKED no temporary chunk ticket");
            ticket.getModData().func_74778_a("OwnerType", "TestLabTransient");
            tickets.add(ticket);
        }
        ForgeChunkManager.forceChunk(ticket, chunk);
        TestLabFixtures.requireChunk(world, chunk.field_77276_a, chunk.field_77275_b);
    }
    /**
     * Clears the chunks set along with the tickets, so a later retain at a new station forces its
     * chunks again.
     */
    private void release() {
        for (ForgeChunkManager.Ticket ticket : tickets) TestLabRuntime.releaseOwnedTicket(ticket);
        tickets.clear();
        chunks.clear();
    }
    /**
     * Stops the controller and frees the tickets, but leaves placed blocks in the world.
     */
    @Override public void stop(WorldServer world) { if (tile != null) tile.disableWorking(); release(); }
    @Override public String debug(WorldServer world) { return id() + " phase=" + phase + " cursor=" + cursor; }

    /**
     * One planned position: world x, y and z, the offset-shifted structure coordinates a, b and c,
     * the native element that owns the position, and the name of its piece. The controller cell
     * has a null element and the piece name "controller"; only clear and key are used on it.
     */
    private static final class Cell {
        final IStructureElement element;
        final int x, y, z, a, b, c;
        final String piece;
        Cell(IStructureElement element, int x, int y, int z, int a, int b, int c) { this(element, x, y, z, a, b, c, "controller"); }
        Cell(IStructureElement element, int x, int y, int z, int a, int b, int c, String piece) { this.piece = piece; this.element = element; this.x = x; this.y = y; this.z = z; this.a = a; this.b = b; this.c = c; }
        String key() { return x + "," + y + "," + z; }
    }
}
