/*
 * Checks that a delegate test task still works on a layout already saved in the world, without
 * rebuilding it. start() records the block and stock state of every journal position, refuses to
 * go on unless an old PASS baseline and matching origin exist and every controller passes
 * checkStructure, then resumes the delegate. tick() lets the delegate observe natural ticks and
 * then compares block fingerprints with the recorded ones. Every step adds to one shared evidence
 * map that goes into the final report. Only a calibration core cell may differ afterwards, and
 * only under the conditions checked in tick().
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.blocks.BlocksGTSR;
import com.velvelia.gtsr.common.machine.MTESpacetimeCalibration;
import com.velvelia.gtsr.common.machine.base.IHubController;
import com.velvelia.gtsr.common.machine.base.MTEHubArrayBase;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;

/**
 * Runs a delegate task against an already saved layout without rebuilding it.
 *
 * <p>Block identity fingerprints and stock snapshots are recorded before the resume and after the
 * natural ticks; only the exact calibration core may change, and only through its owning controller.
 */
final class TestLabExistingLayoutTask implements TestLabTask {
    /**
     * Task that does the real resume and production check; this class only guards it and records
     * evidence around it.
     */
    private final TestLabTask delegate;
    /**
     * Every GregTech tile found at the recorded positions, in position order; snapshots and stock
     * deltas depend on this order staying fixed.
     */
    private final List<IGregTechTileEntity> tiles = new ArrayList<>();
    /**
     * The subset of tiles whose meta tile entity is a multiblock controller.
     */
    private final List<IGregTechTileEntity> controllers = new ArrayList<>();
    /**
     * Journal positions as {x, y, z}, filled by start() and read again by every fingerprint and
     * the block comparison.
     */
    private List<int[]> positions;
    private String beforeFingerprint;
    private String beforeMachineBodyFingerprint;
    /**
     * Block identity per "x,y,z" key, captured before the resume; tick() compares each position
     * against this.
     */
    private final Map<String, String> beforeBlocks = new java.util.LinkedHashMap<>();
    /**
     * Core cell key mapped to the calibration controller whose centre it is; those keys are left
     * out of the machine-body fingerprint.
     */
    private final Map<String, MTESpacetimeCalibration> operationalCoreCells = new java.util.LinkedHashMap<>();
    /**
     * Whether each core cell was air or an owned singularity before the resume; a change there is
     * allowed only if this is true.
     */
    private final Map<String, Boolean> operationalCellsInitiallyValid = new java.util.LinkedHashMap<>();
    /**
     * First result decided: a gate failure in start(), the delegate's own result, or a timeout;
     * once set, the delegate is no longer ticked.
     */
    private TestLabReport.Result outcome;
    /**
     * True only when the delegate's resumeExisting returned without throwing.
     */
    private boolean resumed;
    /**
     * Set just before the resume try block, so stop() reaches the delegate only if a resume was
     * actually started.
     */
    private boolean resumeAttempted;
    /**
     * Latched true once every controller reports formed after the first tick.
     */
    private boolean sawNaturalFormed;
    private boolean sawNaturalActive;
    private final Map<String, Object> evidence = new java.util.LinkedHashMap<>();

    TestLabExistingLayoutTask(TestLabTask delegate) { this.delegate = delegate; }

    /**
     * Decides whether a task can run against a saved layout: cluster tasks always can, drilling
     * only for the id "singularity_drilling_node", and hub tasks when they say so. Machine tasks
     * can only if their GregTech registry entry is a multiblock controller.
     */
    static boolean supports(TestLabTask task) {
        if (task instanceof TestLabClusterTask) return true;
        if (task instanceof TestLabDrillingTask) {
            return "singularity_drilling_node".equals(task.id());
        }
        if (task instanceof TestLabHubTask) {
            return ((TestLabHubTask) task).supportsExisting();
        }
        if (!(task instanceof TestLabMachineTask)) return false;
        // A trailing "_tierN" or "_superheated" is stripped before lookup, so "x_tier3" resolves as
        // "X". An id with no enum constant makes valueOf throw.
        String name = task.id().replaceFirst("_(tier[0-9]+|superheated)$", "").toUpperCase(java.util.Locale.ROOT);
        MetaTileEntityID id = MetaTileEntityID.valueOf(name);
        return GregTechAPI.METATILEENTITIES[id.ID] instanceof MTEMultiBlockBase;
    }

    @Override public String id() { return delegate.id(); }
    @Override public String displayName() { return "Existing saved layout: " + delegate.displayName(); }
    /**
     * Allows 200 ticks beyond the delegate's limit; tick() applies its own timeout at the
     * delegate's limit, so the task can end with its report before the outer limit is reached.
     */
    @Override public int timeoutTicks() { return delegate.timeoutTicks() + 200; }

    @Override
    public void start(WorldServer world, int x, int y, int z) throws Exception {
        // Loads the saved journal positions for this station; nothing here places or replaces a
        // block.
        positions = TestLabFixtures.existingPositions(world, x, z);
        // The old function baseline is read from dimension 0, not from the test world passed in.
        Map<String, Object> baseline = TestLabState.machineBaseline(
                net.minecraftforge.common.DimensionManager.getWorld(0), id());
        evidence.put("legacyFunctionBaseline", baseline);
        evidence.put("noRebuild", true);
        evidence.put("directWorldBlockWrites", 0);
        evidence.put("directMachineFormationWrites", 0);
        evidence.put("manualMachineTickCalls", 0);
        evidence.put("recordedPositions", positions.size());
        evidence.put(
                "chunkLoadVerification",
                "Runtime temporary Forge tickets; requireChunk validates real provider chunk identity before task start");
        // Only GregTech tiles are kept; other blocks at journal positions still take part in the
        // fingerprints through blockIdentity.
        for (int[] p : positions) {
            TileEntity tile = world.func_147438_o(p[0], p[1], p[2]);
            if (tile instanceof IGregTechTileEntity) {
                IGregTechTileEntity gt = (IGregTechTileEntity) tile;
                tiles.add(gt); if (gt.getMetaTileEntity() instanceof MTEMultiBlockBase) controllers.add(gt);
            }
        }
        // Snapshot of the loaded stock before any fixture or resume touches it.
        evidence.put("loadedBeforeAnyFixtureMutation", snapshots(tiles));
        // Works out the centre cell of each calibration controller from the local offset (23.5,
        // 24.5, 4.5), floored per axis. For example, a world point of (120.5, 70.5, -3.5) floors
        // to the key "120,70,-4". Negative coordinates round down, not toward zero.
        for (IGregTechTileEntity tile : controllers) {
            if (!(tile.getMetaTileEntity() instanceof MTESpacetimeCalibration)) continue;
            MTESpacetimeCalibration calibration = (MTESpacetimeCalibration) tile.getMetaTileEntity();
            Vec3 centre = calibration.localToWorld(23.5, 24.5, 4.5);
            int cx = (int) Math.floor(centre.field_72450_a);
            int cy = (int) Math.floor(centre.field_72448_b);
            int cz = (int) Math.floor(centre.field_72449_c);
            String key = cx + "," + cy + "," + cz;
            operationalCoreCells.put(key, calibration);
            operationalCellsInitiallyValid.put(key, validOperationalCore(world, calibration, cx, cy, cz));
        }
        // Identities and fingerprints are taken before any gate can return, so a blocked run still
        // has a before state for tick() to compare against.
        for (int[] p : positions) beforeBlocks.put(position(p), blockIdentity(world, p));
        // Two hashes are kept: one over every journal position, and one that skips the calibration
        // core cells, so changes to the body and ports can be told apart from core transitions.
        beforeFingerprint = fingerprint(world, false);
        beforeMachineBodyFingerprint = fingerprint(world, true);
        evidence.put("blockIdentitySha256Before", beforeFingerprint);
        evidence.put("machineBodyAndPortsSha256Before", beforeMachineBodyFingerprint);
        evidence.put("operationalCorePositions", new java.util.ArrayList<>(operationalCoreCells.keySet()));
        evidence.put(
                "operationalBlockPolicy",
                "Only the exact calibration centre may transition air <-> its controller-owned spacetime singularity; "
                        + "all other journal positions remain immutable. Saved drilling node has bedrock immediately below "
                        + "and uses GT deposit data without placing/retracting pipes; mining/pyrolysis resource fixtures modify GT data, not world blocks.");
        evidence.put(
                "loadedStockInterpretation",
                "Compare this pre-mutation snapshot with the stopped old-JVM offline fingerprint; later seeded stock does not prove conservation");
        // The gates run in order, and each one sets the outcome and returns before the resume.
        // resumed therefore stays false, and tick() reports at once.
        if (!Boolean.TRUE.equals(baseline.get("found")) || controllers.isEmpty()) {
            outcome = new TestLabReport.Result(TestLabReport.Status.BLOCKED,
                    "No completed old-layout function baseline/controller at original station; compatibility not established");
            return;
        }
        if (((Number) baseline.get("originX")).intValue() != x
                || ((Number) baseline.get("originZ")).intValue() != z) {
            outcome = new TestLabReport.Result(
                    TestLabReport.Status.BLOCKED,
                    "Old report origin does not match current catalog station; refusing implicit relocation");
            return;
        }
        // Non-cluster controllers are checked before cluster controllers; any rejection fails the
        // run before the old baseline status is even looked at.
        List<Map<String, Object>> checks = canonicalChecks();
        evidence.put("canonicalChecksAfterLoad", checks);
        for (Map<String, Object> check : checks) {
            if (!Boolean.TRUE.equals(check.get("accepted"))) {
                outcome = new TestLabReport.Result(
                        TestLabReport.Status.FAIL,
                        "Existing native checkStructure rejected under current rules; review current minimum casing rule; no rebuild or migration failure inferred");
                return;
            }
        }
        if (!"PASS".equals(baseline.get("status"))) {
            outcome = new TestLabReport.Result(
                    TestLabReport.Status.BLOCKED,
                    "Saved layout forms under current rules, but old function baseline was "
                            + baseline.get("status") + "; old production compatibility is not established");
            return;
        }
        // Picking the controller happens outside the try, so an ambiguous layout throws out of
        // start() itself with resumeAttempted still false.
        IGregTechTileEntity host = mainController();
        resumeAttempted = true;
        try {
            if (delegate instanceof TestLabMachineTask) {
                ((TestLabMachineTask) delegate).resumeExisting(world, host, tiles);
            }
            else if (delegate instanceof TestLabHubTask) {
                ((TestLabHubTask) delegate).resumeExisting(world, host, tiles);
            }
            else if (delegate instanceof TestLabClusterTask) {
                // Cluster output buses and hatches are emptied before the resume, so the delegate
                // starts measuring from empty outputs; that removal shows up in
                // fixtureStockChanges.
                for (IGregTechTileEntity tile : tiles) {
                    emptyOutput(tile);
                }
                ((TestLabClusterTask) delegate).resumeExisting(world, host, tiles);
            }
            else if (delegate instanceof TestLabDrillingTask) {
                ((TestLabDrillingTask) delegate).resumeExisting(world, host, tiles);
            }
            else {
                throw new IllegalStateException("No existing-layout resume implementation: " + id());
            }
            // Reached only if resumeExisting returned normally; a resume that threw leaves resumed
            // false, so no delegate ticks follow.
            resumed = true;
        }
        catch (Exception | LinkageError failure) {
            // A failed resume is recorded as FAIL, but start() carries on, so the post-resume
            // stock evidence is still written.
            outcome = new TestLabReport.Result(
                    TestLabReport.Status.FAIL,
                    "Existing-layout resume failed: " + failure.getClass().getName() + ": " + failure.getMessage());
        }
        evidence.put("fixtureStockAfterResumeBeforeFirstNaturalTick", snapshots(tiles));
        // Pairs the snapshot taken before any fixture with a fresh snapshot taken after the
        // resume, which shows exactly what the resume fixtures added or removed.
        evidence.put(
                "fixtureStockChanges",
                stockDelta(
                        castSnapshots(evidence.get("loadedBeforeAnyFixtureMutation")),
                        snapshots(tiles)));
        evidence.put("resumeSupply", TestLabSupply.describe(world));
        if (delegate instanceof TestLabDrillingTask) {
            evidence.put(
                    "drillingFixtureActions",
                    ((TestLabDrillingTask) delegate).existingFixtureEvidence());
        }
        if (delegate instanceof TestLabMachineTask) {
            Map<String, Object> environment =
                    ((TestLabMachineTask) delegate).solarEnvironmentEvidence();
            if (!environment.isEmpty()) {
                evidence.put("solarEnvironmentFixtureBeforeNaturalTicks", environment);
            }
        }
        recordThermalFixtureEvidence();
    }

    /**
     * Chooses the controller passed to the delegate: the first cluster controller for a cluster
     * task, the first hub controller for a hub task, otherwise the only controller if there is
     * exactly one.
     */
    private IGregTechTileEntity mainController() {
        for (IGregTechTileEntity tile : controllers) {
            if (delegate instanceof TestLabClusterTask
                    && tile.getMetaTileEntity() instanceof MTESteamMineralLogisticsCluster) {
                return tile;
            }
            if (delegate instanceof TestLabHubTask
                    && tile.getMetaTileEntity() instanceof MTEHubArrayBase) {
                return tile;
            }
        }
        if (controllers.size() == 1) {
            return controllers.get(0);
        }
        // Two or more controllers with no type match cannot be settled, so the run stops rather
        // than guessing.
        throw new IllegalStateException("Ambiguous existing main controller at " + id());
    }

    private List<Map<String, Object>> canonicalChecks() {
        List<Map<String, Object>> checks = new ArrayList<>();
        // Makes two passes over the controllers. Pass 0 takes controllers that are not clusters
        // and pass 1 takes clusters, so for controllers [cluster A, hub B] the result order is B
        // then A.
        for (int pass = 0; pass < 2; pass++) {
            for (IGregTechTileEntity tile : controllers) {
                boolean cluster = tile.getMetaTileEntity() instanceof MTESteamMineralLogisticsCluster;
                if (cluster != (pass == 1)) continue;
                MTEMultiBlockBase machine = (MTEMultiBlockBase) tile.getMetaTileEntity();
                Map<String, Object> check = new java.util.LinkedHashMap<>();
                check.put("position", position(tile));
                check.put("metaTileId", tile.getMetaTileID());
                check.put("class", machine.getClass().getName());
                check.put("accepted", TestLabStructure.checkStructure(machine, tile));
                checks.add(check);
            }
        }
        return checks;
    }

    @Override
    public TestLabReport.Result tick(WorldServer world, int elapsedTicks) throws Exception {
        // The layout counts as formed only when every controller has mMachine set; with no
        // controllers it counts as not formed.
        boolean formed = !controllers.isEmpty();
        for (IGregTechTileEntity tile : controllers) {
            formed &= ((MTEMultiBlockBase) tile.getMetaTileEntity()).mMachine;
            sawNaturalActive |= tile.isActive();
        }
        // Tick 1 is skipped here, so a formed flag left over from load does not alone count as
        // natural formation.
        if (elapsedTicks > 1) sawNaturalFormed |= formed;
        if (resumed && outcome == null) {
            try {
                outcome = delegate.tick(world, elapsedTicks);
            }
            catch (Exception | LinkageError failure) {
                outcome = new TestLabReport.Result(
                        TestLabReport.Status.FAIL,
                        "Existing-layout natural tick observation failed: " + failure);
            }
        }
        // The delegate's own limit is used, not this task's limit of that value plus 200.
        if (outcome == null && elapsedTicks > delegate.timeoutTicks()) {
            outcome = new TestLabReport.Result(TestLabReport.Status.FAIL,
                    "Existing-layout natural production timed out; " + debug(world));
        }
        // Returns null while undecided. After a successful resume, even an early delegate result
        // is held back until at least tick 40, so natural formation and activity are seen over
        // that many ticks.
        if (outcome == null || (resumed && elapsedTicks < 40)) return null;
        // A delegate PASS is turned into FAIL if any controller is not formed at the moment of
        // reporting.
        if (resumed && outcome.status == TestLabReport.Status.PASS && !formed) {
            outcome = new TestLabReport.Result(TestLabReport.Status.FAIL,
                    "Existing controller lost natural formation after resume; " + outcome.detail);
        }
        evidence.put("naturalTicksObserved", elapsedTicks);
        evidence.put("naturalFormationObserved", sawNaturalFormed);
        evidence.put("naturalActiveObserved", sawNaturalActive);
        evidence.put("resumedFunctionVerified", resumed && outcome.status == TestLabReport.Status.PASS);
        evidence.put("stockAfterNaturalTicks", snapshots(tiles));
        recordThermalFixtureEvidence();
        java.util.Map<String, Object> supplied = new java.util.LinkedHashMap<>();
        for (IGregTechTileEntity tile : tiles) {
            // Records how much input fluid the supply topped up per tile after the first fill;
            // tiles with zero are left out.
            long amount = TestLabSupply.replenished(tile);
            if (amount > 0) supplied.put(position(tile), amount);
        }
        evidence.put("actualInputFluidReplenishedAfterInitialFill", supplied);
        String after = fingerprint(world, false);
        String machineBodyAfter = fingerprint(world, true);
        // The body hash skips core cells, so a legal core transition alone does not mark the body
        // as changed.
        boolean bodyUnchanged = beforeMachineBodyFingerprint.equals(machineBodyAfter);
        boolean operationalChangesValid = true;
        List<Map<String, Object>> changes = new ArrayList<>();
        for (int[] p : positions) {
            String key = position(p);
            String current = blockIdentity(world, p);
            // Positions whose identity is unchanged are skipped; each remaining position becomes
            // one entry in journalBlockChanges.
            if (beforeBlocks.get(key).equals(current)) continue;
            MTESpacetimeCalibration calibration = operationalCoreCells.get(key);
            // A change passes only at a calibration core cell that was valid before and is valid
            // now, after a successful resume with a PASS outcome, while that calibration's portal
            // is active. Any other changed position is never allowed.
            boolean allowed = calibration != null
                    && Boolean.TRUE.equals(operationalCellsInitiallyValid.get(key))
                    && validOperationalCore(world, calibration, p[0], p[1], p[2])
                    && resumed
                    && outcome.status == TestLabReport.Status.PASS
                    && calibration.isPortalActive();
            // One position that is not allowed makes the whole run fail.
            operationalChangesValid &= allowed;
            Map<String, Object> change = new java.util.LinkedHashMap<>();
            change.put("position", key);
            change.put("before", beforeBlocks.get(key));
            change.put("after", current);
            change.put(
                    "classification",
                    calibration == null
                            ? "MACHINE_BODY_OR_PORTS_MUST_NOT_CHANGE"
                            : "CALIBRATION_OWNED_OPERATIONAL_CORE");
            change.put("allowedNaturalTransition", allowed);
            change.put(
                    "productionEvidence",
                    calibration == null
                            ? "none"
                            : outcome.detail);
            changes.add(change);
        }
        evidence.put("blockIdentitySha256After", after);
        evidence.put("originalBlockIdentityUnchanged", beforeFingerprint.equals(after));
        evidence.put("machineBodyAndPortsSha256After", machineBodyAfter);
        evidence.put("originalMachineBodyAndPortsUnchanged", bodyUnchanged);
        evidence.put("allOperationalTransitionsAllowed", operationalChangesValid);
        evidence.put("journalBlockChanges", changes);
        evidence.put("resumedTaskDetails", outcome.details);
        // The final status takes the delegate's status only when the body and ports are unchanged
        // and every transition is allowed; otherwise it is FAIL, even if the delegate passed.
        TestLabReport.Status status = bodyUnchanged && operationalChangesValid
                ? outcome.status
                : TestLabReport.Status.FAIL;
        return new TestLabReport.Result(status,
                "existing_layout=true no_rebuild=true originalBlocksUnchanged=" + beforeFingerprint.equals(after)
                        + " originalMachineBodyAndPortsUnchanged=" + bodyUnchanged
                        + " operationalTransitionsAllowed=" + operationalChangesValid
                        + " naturalTicks=" + elapsedTicks
                        + " resumed=" + resumed + "; " + outcome.detail, evidence);
    }

    @Override
    public void stop(WorldServer world) { if (resumeAttempted) delegate.stop(world); }

    private void recordThermalFixtureEvidence() {
        // Only machine and cluster delegates provide thermal evidence; for other delegates the
        // empty map makes the flags below fall back to false and 0.
        Map<String, Object> thermal = delegate instanceof TestLabMachineTask
                ? ((TestLabMachineTask) delegate).thermalFixtureEvidence()
                : delegate instanceof TestLabClusterTask
                        ? ((TestLabClusterTask) delegate).thermalFixtureEvidence()
                        : Collections.emptyMap();
        evidence.put("thermalFixture", thermal);
        evidence.put("thermalFixtureApplied", thermal.getOrDefault("thermalFixtureApplied", false));
        evidence.put("thermalNbtFixture", thermal.getOrDefault("thermalNbtFixture", false));
        evidence.put("directThermalWrites", thermal.getOrDefault("directThermalWrites", 0));
        // When a thermal fixture was applied, the report says that only functional production was
        // shown, not natural preheat.
        if (Boolean.TRUE.equals(thermal.get("thermalFixtureApplied"))) {
            evidence.put(
                    "preheatValidationScope",
                    "FUNCTIONAL_PRODUCTION_ONLY; natural preheat and thermal save compatibility are not established");
        }
    }

    @Override
    public String debug(WorldServer world) {
        return "existing_layout=true no_rebuild=true resumed=" + resumed
                + " controllers=" + controllers.size()
                + " naturalFormed=" + sawNaturalFormed
                + " naturalActive=" + sawNaturalActive
                + (resumed ? " " + delegate.debug(world) : "");
    }

    /**
     * For an output bus, each non-null slot has its full stack size removed; for an output hatch,
     * the tank is drained of up to Integer.MAX_VALUE. Any other tile is left alone.
     */
    static void emptyOutput(IGregTechTileEntity tile) {
        if (tile.getMetaTileEntity() instanceof MTEHatchOutputBus) {
            IInventory inventory = tile;
            for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
                ItemStack stack = inventory.func_70301_a(slot);
                if (stack != null) inventory.func_70298_a(slot, stack.field_77994_a);
            }
        }
        if (tile.getMetaTileEntity() instanceof MTEHatchOutput) {
            ((MTEBasicTank) tile.getMetaTileEntity()).drain(net.minecraftforge.common.util.ForgeDirection.UNKNOWN, Integer.MAX_VALUE, true);
        }
    }

    private String fingerprint(WorldServer world, boolean machineBodyOnly) throws Exception {
        // Hashes one "x,y,z=identity\n" line per position, in journal order, so reordering the
        // positions changes the result even when the blocks are the same.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int[] p : positions) {
            if (machineBodyOnly && operationalCoreCells.containsKey(position(p))) continue;
            String line = position(p) + "=" + blockIdentity(world, p);
            digest.update((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        StringBuilder result = new StringBuilder();
        // Each digest byte is masked to 0–255 and written as two lowercase hex digits, giving a
        // 64-character string.
        for (byte value : digest.digest()) result.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    private static String position(int[] p) { return p[0] + "," + p[1] + "," + p[2]; }
    /**
     * Identity is the registry name and metadata, plus the meta tile id and front facing ordinal
     * for GregTech tiles. For example, metadata 0, meta id 1000 and facing ordinal 3 give
     * "<name>:0:1000:3", so turning a machine alone counts as a change.
     */
    private static String blockIdentity(WorldServer world, int[] p) {
        String result = net.minecraft.block.Block.field_149771_c.func_148750_c(world.func_147439_a(p[0], p[1], p[2]))
                + ":" + world.func_72805_g(p[0], p[1], p[2]);
        TileEntity tile = world.func_147438_o(p[0], p[1], p[2]);
        if (tile instanceof IGregTechTileEntity) {
            result += ":" + ((IGregTechTileEntity) tile).getMetaTileID()
                    + ":" + ((IGregTechTileEntity) tile).getFrontFacing().ordinal();
        }
        return result;
    }

    private static boolean validOperationalCore(
            WorldServer world,
            MTESpacetimeCalibration calibration,
            int x,
            int y,
            int z) {
        // Because && binds tighter than ||, the cell is valid if it is air, or if it holds the
        // singularity block and that calibration owns it.
        return world.func_147437_c(x, y, z)
                || world.func_147439_a(x, y, z) == BlocksGTSR.spacetimeSingularity
                        && calibration.ownsSingularity(x, y, z);
    }

    private static String position(IGregTechTileEntity tile) {
        return tile.getXCoord() + "," + tile.getYCoord() + "," + tile.getZCoord();
    }

    /**
     * Each entry records a tile's identity, owner, power, full NBT both as SNBT and as plain Java
     * values, and a stock map. Item keys include the slot, id, damage and tag, so the same item in
     * two slots gives two keys.
     */
    private static List<Map<String, Object>> snapshots(List<IGregTechTileEntity> tiles) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (IGregTechTileEntity tile : tiles) {
            Map<String, Object> entry = new java.util.LinkedHashMap<>();
            entry.put("position", position(tile));
            entry.put("metaTileId", tile.getMetaTileID());
            entry.put("facing", tile.getFrontFacing().ordinal());
            entry.put("ownerName", tile.getOwnerName());
            entry.put("ownerUuid", String.valueOf(tile.getOwnerUuid()));
            entry.put("allowed", tile.isAllowedToWork());
            entry.put("storedEU", tile.getStoredEU());
            NBTTagCompound nbt = new NBTTagCompound();
            ((TileEntity) tile).func_145841_b(nbt);
            entry.put("completeTileNbtSnbt", nbt.toString());
            entry.put("completeTileNbt", nbtValue(nbt));
            Map<String, Long> stock = new java.util.LinkedHashMap<>();
            if (tile instanceof IInventory) {
                IInventory inventory = tile;
                for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
                    ItemStack item = inventory.func_70301_a(slot);
                    if (item != null) {
                        String key = "item:slot=" + slot
                                + ":id=" + Item.func_150891_b(item.func_77973_b())
                                + ":damage=" + item.func_77960_j()
                                + ":tag=" + item.func_77978_p();
                        stock.put(key, (long) item.field_77994_a);
                    }
                }
            }
            if (tile.getMetaTileEntity() instanceof MTEBasicTank) {
                net.minecraftforge.fluids.FluidStack fluid = ((MTEBasicTank) tile.getMetaTileEntity()).getFluid();
                // Fluid stock is keyed by fluid name only, so a tank holding 8000 of one fluid
                // shows as a single key with 8000.
                if (fluid != null) stock.put("fluid:" + fluid.getFluid().getName(), (long) fluid.amount);
            }
            if (tile.getMetaTileEntity() instanceof IHubController) {
                // Hub controllers add their internally stored fluid as well, under one fixed key.
                stock.put("hubStoredFluid", ((IHubController) tile.getMetaTileEntity()).getStoredFluidAmount());
            }
            entry.put("stock", stock);
            result.add(entry);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object nbtValue(NBTBase nbt) {
        if (nbt instanceof NBTTagCompound) {
            Map<String, Object> result = new java.util.LinkedHashMap<>();
            NBTTagCompound compound = (NBTTagCompound) nbt;
            for (String key : (java.util.Set<String>) (Object) compound.func_150296_c()) {
                result.put(key, nbtValue(compound.func_74781_a(key)));
            }
            return result;
        }
        if (nbt instanceof NBTTagList) {
            List<Object> result = new ArrayList<>();
            // Reads the list from its last index down to 0, then reverses the result, so the
            // returned list keeps the list's original order.
            NBTTagList list = (NBTTagList) nbt.func_74737_b();
            for (int index = list.func_74745_c() - 1; index >= 0; index--) {
                result.add(nbtValue(list.func_74744_a(index)));
            }
            Collections.reverse(result);
            return result;
        }
        if (nbt instanceof NBTTagString) return ((NBTTagString) nbt).func_150285_a_();
        if (nbt instanceof NBTTagByteArray) {
            List<Integer> result = new ArrayList<>();
            // Bytes are stored unsigned, so a byte of -1 appears as 255.
            for (byte value : ((NBTTagByteArray) nbt).func_150292_c()) result.add(value & 0xff);
            return result;
        }
        if (nbt instanceof NBTTagIntArray) return ((NBTTagIntArray) nbt).func_150302_c();
        // Any other tag is treated as a number: its trailing type letter is dropped, for example
        // "12s" becomes the Long 12 and "1.5f" becomes the Double 1.5.
        String number = nbt.toString().replaceFirst("[bBsSlLfFdD]$", "");
        if (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0) {
            return Double.valueOf(number);
        }
        return Long.valueOf(number);
    }

    private static List<Map<String, Object>> castSnapshots(Object value) {
        return (List<Map<String, Object>>) value;
    }

    /**
     * Pairs before and after entries by index, which holds because both snapshots are built from
     * the same tiles list. A key missing on one side counts as 0: 8000 water before and 2000 after
     * gives -6000, and a new key gives its full amount.
     */
    private static Map<String, Object> stockDelta(
            List<Map<String, Object>> before,
            List<Map<String, Object>> after) {
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        for (int index = 0; index < before.size(); index++) {
            Map<String, Long> oldStock =
                    (Map<String, Long>) before.get(index).get("stock");
            Map<String, Long> newStock =
                    (Map<String, Long>) after.get(index).get("stock");
            Map<String, Long> changes = new java.util.LinkedHashMap<>();
            java.util.Set<String> keys = new java.util.LinkedHashSet<>(oldStock.keySet());
            keys.addAll(newStock.keySet());
            for (String key : keys) {
                long delta = newStock.getOrDefault(key, 0L) - oldStock.getOrDefault(key, 0L);
                if (delta != 0L) changes.put(key, delta);
            }
            // Tiles with no net change are left out, so an empty result means the fixtures changed
            // no recorded stock.
            if (!changes.isEmpty()) {
                result.put(String.valueOf(before.get(index).get("position")), changes);
            }
        }
        return result;
    }
}
