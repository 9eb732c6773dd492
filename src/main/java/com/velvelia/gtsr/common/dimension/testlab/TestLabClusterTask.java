/*
 * Runs one in-world test of a cluster machine as a small state machine keyed by the phase string.
 * start() (or resumeExisting() for a saved layout) prepares the fields, and each tick() call then
 * advances through BUILD, RECIPE and RUN. BUILD builds the controller and then each queued Spec
 * one at a time, installs ports through configurePorts and checks native structure and two-way
 * binding. RECIPE picks a single-input recipe with a certain product, seeds the input bus and
 * snapshots the baselines. RUN checks the cold preheat gate, applies one preheat acceleration and
 * passes only when output, consumption and accounting evidence all agree; stop() then removes the
 * supplies and disables the machines.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.cluster.ChainLink;
import com.velvelia.gtsr.common.machine.cluster.ClusterItemForms;
import com.velvelia.gtsr.common.machine.cluster.ClusterStructureDef;
import com.velvelia.gtsr.common.machine.cluster.LogisticsChain;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicAmplifierUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicLogisticsUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEClusterUnitBase;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.machine.cluster.MTEUnitSelfPoweredProcessingUnit;

import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * Keeps all per-run state in instance fields shared between start(), resumeExisting() and
 * successive tick() calls; a non-null Result from tick() ends the run, and every Result is built
 * by result() so it carries the same structured evidence.
 */
public final class TestLabClusterTask implements TestLabTask {
    /**
     * The ID under test; the constructor rejects any name without the CLUSTER_ prefix, so this
     * always has it.
     */
    private final MetaTileEntityID requested;
    /**
     * Chain step tested for the requested ID, derived once by linkFor; it decides which units are
     * mounted, which recipe map is scanned and which input forms are accepted.
     */
    private final ChainLink link;
    /**
     * Empty for the plain single-item test. Any non-empty value switches to 64-item batches;
     * "output_split", "distilled_bulk" and "residual_distilled_bulk" also trigger their own
     * fixtures and checks.
     */
    private final String batchRegression;
    /**
     * Only installed in residual_distilled_bulk mode; it is given one unit of distilled water, and
     * a wash batch passes only if that unit is still there afterwards.
     */
    private IGregTechTileEntity residualDistilledHatch;
    private boolean splitOutputUnblocked;
    /**
     * Stays -1 until the first RUN tick on which a split-output batch meets every check; PASS then
     * waits until 40 ticks have passed since that tick.
     */
    private int splitOutputCompletedAt = -1;
    /**
     * Controller first, then each mounted unit in spec order; for a resumed layout, the saved
     * multiblocks in the order they were handed in.
     */
    private final List<Node> nodes = new ArrayList<Node>();
    /**
     * Units still to mount during BUILD, consumed in order through specIndex.
     */
    private final List<Spec> specs = new ArrayList<Spec>();
    /**
     * Tiles registered with TestLabSupply; stop() unregisters each of them.
     */
    private final List<IGregTechTileEntity> feeds = new ArrayList<IGregTechTileEntity>();
    private MTESteamMineralLogisticsCluster cluster;
    private MTEBasicLogisticsUnit logistics;
    private MTEBasicAmplifierUnit booster;
    private MTEHatchInputBus inputBus;
    private MTEHatchOutputBus outputBus;
    private MTEHatchInput boosterHatch;
    /**
     * Booster hatch level right after it was filled, the baseline for checking what one batch
     * cost.
     */
    private int boosterInitial;
    private TestLabStructure building;
    /**
     * Node whose structure the current TestLabStructure is building.
     */
    private Node current;
    private int specIndex;
    /**
     * One of "NEW", "BUILD", "RECIPE", "RUN"; tick() ignores any other value and returns null.
     */
    private String phase = "NEW";
    /**
     * Kept across ticks so the budgeted recipe scan resumes where the previous tick stopped.
     */
    private Iterator<GTRecipe> recipes;
    /**
     * Copy of the chosen recipe's single input, size 1 until RECIPE resizes it to 24 or 64 in
     * batch modes.
     */
    private ItemStack input;
    /**
     * Chosen product normalized to size 1, used only as a matching template when counting outputs.
     */
    private ItemStack expected;
    private FluidStack recipeFluid;
    private IGregTechTileEntity logisticsFluid;
    private IGregTechTileEntity steamFeed;
    private IGregTechTileEntity lubricantFeed;
    private IGregTechTileEntity energyFeed;
    /**
     * Sum of uncapped EU over energyFeeds, taken after priming and before the input is seeded.
     */
    private long initialEnergy;
    private final List<IGregTechTileEntity> energyFeeds =
            new ArrayList<IGregTechTileEntity>();
    private final List<Map<String, Object>> energyFixtureActions =
            new ArrayList<Map<String, Object>>();
    private final Map<String, Long> initialEnergyByPort = new LinkedHashMap<String, Long>();
    private boolean recipeHit;
    /**
     * Sticky flag: true once any RUN tick saw the logistics unit report work in progress.
     */
    private boolean sawRunning;
    /**
     * Set once the cold gate held on a tick below 95 percent heat with preheat not ready.
     */
    private boolean sawColdInputPreserved;
    /**
     * Tick on which the input was seeded; RUN measures its 2-, 60- and 2400-tick windows from
     * here.
     */
    private int productionStart;
    private int scannedRecipes;
    private String formation = "pending";
    private boolean existingLayout;
    /**
     * True when the loaded layout was already at 95 percent heat or more, so no cold window can be
     * observed.
     */
    private boolean existingWarm;
    private double loadedHeatPercent;
    private boolean loadedPreheatReady;
    /**
     * Set only by resumeExisting; a fresh build compares processed-ore totals against the default
     * of 0.
     */
    private long initialProcessed;
    /**
     * Matching product already in the logistics output buses before production, so produced counts
     * only new items.
     */
    private int initialOutputCount;
    /**
     * Guarantees acceleratePreheat runs at most once per instance.
     */
    private boolean thermalFixtureIssued;
    private int directThermalWrites;
    private final Map<String, Object> thermalFixture = new LinkedHashMap<String, Object>();
    /**
     * Per-tile snapshots taken once, just before the thermal fixture, and copied into the fixture
     * record.
     */
    private final List<String> beforeThermalFixtureSnapshots = new ArrayList<String>();

    /**
     * Plain run with no batch regression.
     */
    public TestLabClusterTask(MetaTileEntityID requested) {
        this(requested, "");
    }

    /**
     * Package-private entry for batch regressions; throws IllegalArgumentException for non-cluster
     * IDs before requested and link are set.
     */
    TestLabClusterTask(MetaTileEntityID requested, String batchRegression) {
        this.batchRegression = batchRegression;
        if (!requested.name().startsWith("CLUSTER_")) {
            throw new IllegalArgumentException("Not a cluster ID: " + requested);
        }
        this.requested = requested;
        this.link = linkFor(requested);
    }

    @Override
    public String id() {
        // For example, CLUSTER_UNIT_SIFTER with "output_split" gives
        // "cluster_unit_sifter_output_split"; a plain run adds no suffix.
        return requested.name().toLowerCase(Locale.ROOT)
                + (batchRegression.isEmpty() ? "" : "_" + batchRegression);
    }

    @Override
    public String displayName() {
        return requested + " 原生结构、绑定、自然预热与真实配方产出";
    }

    @Override
    public int timeoutTicks() {
        // Twice the 2400-tick production window RUN allows after seeding, which leaves room for
        // BUILD and the recipe scan.
        return 4800;
    }

    @Override
    public void start(WorldServer world, int x, int y, int z) throws Exception {
        // Resets build and recipe state so a repeated start() does not mix with an earlier run.
        nodes.clear();
        specs.clear();
        feeds.clear();
        specIndex = 0;
        scannedRecipes = 0;
        recipeHit = false;
        sawRunning = false;
        sawColdInputPreserved = false;
        input = null;
        expected = null;
        recipeFluid = null;
        booster = null;
        boosterHatch = null;
        logistics = null;
        logisticsFluid = null;
        steamFeed = null;
        lubricantFeed = null;
        recipes = null;
        inputBus = null;
        outputBus = null;
        energyFeed = null;
        initialEnergy = 0L;
        energyFeeds.clear();
        energyFixtureActions.clear();
        initialEnergyByPort.clear();
        formation = "pending";
        // The controller sits at a fixed offset of (48, 16, 16) from the given origin; every unit
        // is later mounted relative to the cluster.
        IGregTechTileEntity tile =
                TestLabFixtures.machine(world, x + 48, y + 16, z + 16,
                        MetaTileEntityID.CLUSTER_CONTROLLER.ID);
        cluster = (MTESteamMineralLogisticsCluster) tile.getMetaTileEntity();
        current = new Node(MetaTileEntityID.CLUSTER_CONTROLLER, tile);
        nodes.add(current);
        // The first structure built is the controller's own, using the one-stick trigger.
        building = new TestLabStructure(world, current.machine, trigger());
        // Built under the same condition that queues a furnace unit on segment 1 below.
        if (link != ChainLink.FURNACE) {
            building.piece("ext", ClusterStructureDef.extOffsetA(0),
                    ClusterStructureDef.extOffsetB(), ClusterStructureDef.extOffsetC(0));
        }
        // Working units are tested directly; any other ID uses the crusher when its link is CRUSH
        // (every booster) and the furnace otherwise. For example, CLUSTER_BOOSTER_SPEED queues a
        // crusher on F/0, a furnace on F/1, logistics on G/0 and the booster on H/0.
        MetaTileEntityID processing =
                isWorking(requested)
                        ? requested
                        : link == ChainLink.CRUSH
                                ? MetaTileEntityID.CLUSTER_UNIT_CRUSHER
                                : MetaTileEntityID.CLUSTER_UNIT_FURNACE;
        specs.add(new Spec(processing, 'F', 0));
        if (link != ChainLink.FURNACE) {
            specs.add(new Spec(MetaTileEntityID.CLUSTER_UNIT_FURNACE, 'F', 1));
        }
        specs.add(new Spec(MetaTileEntityID.CLUSTER_UNIT_LOGISTICS, 'G', 0));
        // Booster targets additionally mount the amplifier itself on pad 'H'.
        if (requested.name().startsWith("CLUSTER_BOOSTER_")) {
            specs.add(new Spec(requested, 'H', 0));
        }
        phase = "BUILD";
    }

    /**
     * Alternative to start() for a saved layout: it adopts the existing controller and
     * multiblocks, re-fills fixtures, and jumps straight to RECIPE with the build checks skipped.
     * It throws IllegalStateException if any port, the logistics unit or the steam/lubricant
     * identity is missing.
     */
    void resumeExisting(
            WorldServer world,
            IGregTechTileEntity existing,
            List<IGregTechTileEntity> existingTiles) {
        cluster = (MTESteamMineralLogisticsCluster) existing.getMetaTileEntity();
        existingLayout = true;
        loadedHeatPercent = cluster.getPreheatProgress();
        loadedPreheatReady = cluster.isPreheatReady();
        // 95 percent is the same threshold the RUN cold gate uses.
        existingWarm = loadedHeatPercent >= 95.0D;
        initialProcessed = cluster.getTotalProcessedOre();
        for (IGregTechTileEntity tile : existingTiles) {
            // Hatches and other non-multiblock tiles in the list are skipped.
            if (!(tile.getMetaTileEntity() instanceof MTEMultiBlockBase)) continue;
            MetaTileEntityID registered = null;
            // Linear scan over every registered ID; if several share a numeric ID, the last one
            // wins.
            for (MetaTileEntityID id : MetaTileEntityID.values()) {
                if (id.ID == tile.getMetaTileID()) registered = id;
            }
            if (registered == null) {
                throw new IllegalStateException(
                        "Unknown saved cluster controller " + tile.getMetaTileID());
            }
            Node node = new Node(registered, tile);
            nodes.add(node);
            if (node.machine instanceof MTEBasicLogisticsUnit) {
                logistics = (MTEBasicLogisticsUnit) node.machine;
                if (logistics.mInputBusses.isEmpty()
                        || logistics.mOutputBusses.isEmpty()
                        || logistics.mInputHatches.isEmpty()) {
                    throw new IllegalStateException("Saved logistics ports missing");
                }
                inputBus = logistics.mInputBusses.get(0);
                outputBus = logistics.mOutputBusses.get(0);
                logisticsFluid = logistics.mInputHatches.get(0).getBaseMetaTileEntity();
            } else if (node.machine instanceof MTEBasicAmplifierUnit) {
                booster = (MTEBasicAmplifierUnit) node.machine;
                if (booster.mInputHatches.isEmpty()) {
                    throw new IllegalStateException("Saved amplifier input missing");
                }
                boosterHatch = booster.mInputHatches.get(0);
                // Filling with Integer.MAX_VALUE tops the hatch up to whatever it accepts; the
                // resulting level becomes the cost baseline.
                boosterHatch.fill(ForgeDirection.UNKNOWN,
                        new FluidStack(booster.getBoosterFluidForAccess(), Integer.MAX_VALUE), true);
                boosterInitial = boosterHatch.getFluidAmount();
            } else if (node.machine instanceof MTEUnitSelfPoweredProcessingUnit) {
                if (node.machine.mEnergyHatches.isEmpty()) {
                    throw new IllegalStateException("Saved powered-unit energy port missing");
                }
                energyFeed = node.machine.mEnergyHatches.get(0)
                        .getBaseMetaTileEntity();
                // Also registers every energy hatch of the unit, so the saved layout is measured
                // the same way as a fresh one.
                primeEnergyWithoutOverflow(node.machine, energyFeed);
            }
        }
        // At least two controller input hatches are needed, one for steam and one for lubricant.
        if (logistics == null || cluster.mInputHatches.size() < 2) {
            throw new IllegalStateException("Saved cluster supply/logistics topology incomplete");
        }
        // Feeds are recognized only by the fluid already in them; if several hatches match, the
        // last one is used.
        for (MTEHatchInput hatch : cluster.mInputHatches) {
            FluidStack fluid = hatch.getFluid();
            if (fluid != null && fluid.isFluidEqual(Materials.Steam.getGas(1L))) {
                steamFeed = hatch.getBaseMetaTileEntity();
            }
            if (fluid != null && fluid.isFluidEqual(Materials.Lubricant.getFluid(1L))) {
                lubricantFeed = hatch.getBaseMetaTileEntity();
            }
        }
        if (steamFeed == null || lubricantFeed == null) {
            throw new IllegalStateException(
                    "Saved cluster steam/lubricant identity unavailable; refusing speculative remapping");
        }
        // Re-registering the feeds makes TestLabSupply count replenishment from here, which the
        // PASS check relies on.
        supply(world, steamFeed, Materials.Steam.getGas(1L));
        supply(world, lubricantFeed, Materials.Lubricant.getFluid(1L));
        formation = "PASS existing_controllers=" + nodes.size();
        // A fresh iterator for the scan; scannedRecipes keeps its previous value.
        recipes = link.getRecipeMap().getAllRecipes().iterator();
        phase = "RECIPE";
    }

    @Override
    public TestLabReport.Result tick(WorldServer world, int elapsedTicks) throws Exception {
        if ("BUILD".equals(phase)) {
            // buildTick returns false while the structure is still being placed; building
            // continues on the next tick.
            if (!building.buildTick()) return null;
            current.geometry = building.describe();
            // Ports go into the just-finished structure before it is checked, since the native
            // check expects them.
            configurePorts(world, current);
            // Each freshly built unit must pass its own native structure check.
            if (current.machine instanceof MTEClusterUnitBase) {
                if (!TestLabStructure.checkStructure(current.machine, current.tile)) {
                    return result(TestLabReport.Status.FAIL, "单元原生checkStructure未成型："
                            + current.id + "; " + building.diagnoseFailure());
                }
            }
            // Mount the next queued unit and build it over the following ticks; the controller
            // check waits until every spec is mounted.
            if (specIndex < specs.size()) {
                Spec spec = specs.get(specIndex++);
                IGregTechTileEntity tile = TestLabClusterLayout.mount(world, cluster, spec.id, spec.pad,
                        spec.segment);
                current = new Node(spec.id, tile);
                nodes.add(current);
                building = new TestLabStructure(world, current.machine, trigger());
                return null;
            }
            // The controller itself is not an MTEClusterUnitBase, so it is checked here, once
            // after all units exist.
            if (!TestLabStructure.checkStructure(cluster, cluster.getBaseMetaTileEntity())) {
                return result(TestLabReport.Status.FAIL, "总控原生checkStructure未成型");
            }
            for (Node node : nodes) {
                // Every cluster unit must be formed, bound both ways and tier-valid.
                if (node.machine instanceof MTEClusterUnitBase) {
                    MTEClusterUnitBase unit = (MTEClusterUnitBase) node.machine;
                    if (!unit.isUnitStructureFormed() || unit.getCluster() != cluster
                            || !unit.isTierValidForConnection()
                            || !cluster.getTopology().getUnits().contains(unit)) {
                        return result(TestLabReport.Status.FAIL, "成型/双向绑定/tier不一致："
                                + node.id);
                    }
                }
            }
            // For example, a crusher test records controllers=5 (controller, crusher, furnace,
            // logistics and the booster when present) together with the topology's segment count.
            formation = "PASS controllers=" + nodes.size() + " segments="
                    + cluster.getTopology().getSegmentCount();
            // The chain is the tested link followed by the furnace, matching the mounted units; a
            // furnace test gets just FURNACE.
            LogisticsChain chain = new LogisticsChain();
            chain.append(link);
            if (link != ChainLink.FURNACE) chain.append(ChainLink.FURNACE);
            logistics.setChain(chain);
            if (!chain.isValidStructure()) {
                return result(TestLabReport.Status.FAIL, "测试链不满足原生FSM终态契约");
            }
            recipes = link.getRecipeMap().getAllRecipes().iterator();
            phase = "RECIPE";
            return null;
        }

        if ("RECIPE".equals(phase)) {
            // The furnace link is not scanned: if no iron dust is registered or no recipe matches,
            // input stays null and the task ends UNSUPPORTED right away.
            if (link == ChainLink.FURNACE) {
                // The furnace link is tested with the map's Iron Dust recipe.
                ItemStack iron = GTOreDictUnificator.get(OrePrefixes.dust, Materials.Iron, 1L);
                if (iron != null) {
                    selectRecipe(link.getRecipeMap().findRecipeQuery().items(iron).find());
                }
            } else {
                // At most 128 recipes are tried per tick, and scanning stops as soon as
                // selectRecipe sets input.
                for (int budget = 0; budget < 128 && recipes.hasNext() && input == null; budget++) {
                    scannedRecipes++;
                    selectRecipe(recipes.next());
                }
            }
            if (input == null) {
                // Recipes remain, so the scan continues next tick instead of declaring the chain
                // unsupported.
                if (link != ChainLink.FURNACE && recipes.hasNext()) return null;
                return result(TestLabReport.Status.UNSUPPORTED,
                        "成型与绑定通过；当前配方图无适合确定产物的单输入测试配方；未验证生产");
            }
            if (!batchRegression.isEmpty()) {
                // Batch modes change the stack size only: 24 items for output_split, 64 for every
                // other mode.
                input.field_77994_a = "output_split".equals(batchRegression) ? 24 : 64;
                if (link == ChainLink.ORE_WASH) {
                    // Only distilled_bulk washes with distilled water; other batch modes use plain
                    // water, both in effectively unlimited amounts.
                    recipeFluid = "distilled_bulk".equals(batchRegression)
                            ? GTModHandler.getDistilledWater(Integer.MAX_VALUE)
                            : Materials.Water.getFluid(Integer.MAX_VALUE);
                }
                // One unit only, so the later check can show it was left untouched.
                if (residualDistilledHatch != null) {
                    ((MTEHatchInput) residualDistilledHatch.getMetaTileEntity()).fill(ForgeDirection.UNKNOWN,
                            GTModHandler.getDistilledWater(1L), true);
                }
            }
            if (recipeFluid != null) supply(world, logisticsFluid, recipeFluid);
            // Machines are enabled only now, so nothing runs before the baselines below are taken.
            for (Node node : nodes) node.tile.enableWorking();
            cluster.setMachineEnabled(true);
            // Snapshot the observed controllers and stocks before the single thermal fixture write.
            captureThermalBaseline();
            // Energy baselines come after priming, so priming EU is never counted as consumption.
            beginEnergyObservation();
            // The split fixture fills the buses before the baseline count, so initialOutputCount
            // includes its preset 52 + 53 products.
            if ("output_split".equals(batchRegression)) prepareSplitOutputs();
            initialOutputCount = countOutputs(expected);
            // The input is seeded into slot 0 as a copy, so later counts compare against an
            // untouched template.
            inputBus.func_70299_a(0, input.func_77946_l());
            productionStart = elapsedTicks;
            phase = "RUN";
            return null;
        }

        if ("RUN".equals(phase)) {
            // Every RUN tick re-checks formation and binding; losing either fails at once.
            if (!cluster.isClusterStructureFormed()) {
                return result(TestLabReport.Status.FAIL, "运行期间总控失去成型");
            }
            for (Node node : nodes) {
                if (node.machine instanceof MTEClusterUnitBase) {
                    MTEClusterUnitBase unit = (MTEClusterUnitBase) node.machine;
                    if (!unit.isUnitStructureFormed() || unit.getCluster() != cluster) {
                        return result(TestLabReport.Status.FAIL, "运行期间单元成型/连接丢失：" + node.id);
                    }
                }
            }
            // Cold gate: while heat is below 95 percent and preheat is not ready, two ticks after
            // seeding no input may be taken, no ore counted and no output made.
            if (!cluster.isPreheatReady() && cluster.getPreheatProgress() < 95.0D
                    && elapsedTicks > productionStart + 2) {
                if (count(inputBus, input) != input.field_77994_a
                        || cluster.getTotalProcessedOre() != initialProcessed
                        || countOutputs(expected) != initialOutputCount) {
                    return result(TestLabReport.Status.FAIL, "低温门控失败：预热期间吞料/输出/记账");
                }
                sawColdInputPreserved = true;
                // Only the first cold observation is recorded.
                if (!thermalFixture.containsKey("coldGateNaturalCheck")) {
                    // Captured only after at least two ticks. Warm loaded layouts are labeled
                    // separately because they may already be above 95 percent.
                    Map<String, Object> check = new LinkedHashMap<String, Object>();
                    check.put("elapsedTicksAfterInputSeed", elapsedTicks - productionStart);
                    check.put("heatPercentObserved", cluster.getPreheatProgress());
                    check.put("inputRemaining", count(inputBus, input));
                    check.put("expectedInputRemaining", input.field_77994_a);
                    check.put("processedDelta", cluster.getTotalProcessedOre() - initialProcessed);
                    check.put("outputObserved", countOutputs(expected));
                    thermalFixture.put("coldGateNaturalCheck", check);
                }
            }
            // Acceleration is an explicitly labeled test fixture; the cold gate above remains the
            // separate natural evidence.
            if (!thermalFixtureIssued && elapsedTicks > productionStart + 2
                    && (sawColdInputPreserved || existingLayout && existingWarm)) {
                // Runs only after a real cold-gate pass, or on a loaded layout that was already
                // warm and so had no cold window.
                acceleratePreheat();
            }
            // Split guard: 60 ticks after seeding with preheat ready, nothing may have moved,
            // because the buses lack room. With a 64-item stack limit the preset slots leave 12 +
            // 11 = 23 free, one short of the 24-item batch.
            if ("output_split".equals(batchRegression) && !splitOutputUnblocked
                    && cluster.isPreheatReady() && elapsedTicks > productionStart + 60) {
                if (countOutputs(expected) != initialOutputCount
                        || count(inputBus, input) != input.field_77994_a
                        || cluster.getTotalProcessedOre() != initialProcessed
                        || logistics.hasPendingOutputs()) {
                    return result(TestLabReport.Status.FAIL,
                            "Insufficient split capacity changed stock or consumed input");
                }
                // Free one item of room in the second bus so the split output can complete.
                MTEHatchOutputBus second = logistics.getLogisticsOutputBusses().get(1);
                ItemStack retained = second.func_70301_a(0).func_77946_l();
                // Removing one product brings room to 24; lowering initialOutputCount keeps the
                // produced delta exact.
                retained.field_77994_a--;
                second.func_70299_a(0, retained);
                initialOutputCount--;
                splitOutputUnblocked = true;
            }
            // Both flags are sticky ORs, because work progress and the batch's link set may only
            // be visible on some ticks.
            sawRunning |= logistics.isWorkInProgress();
            recipeHit |= lastBatchLinks().contains(link);
            int produced = countOutputs(expected) - initialOutputCount;
            // A plain run passes on the first product; batch modes also need the input bus empty
            // and no pending outputs.
            boolean drained = batchRegression.isEmpty()
                    || count(inputBus, input) == 0 && !logistics.hasPendingOutputs();
            if (produced >= 1 && drained) {
                // The product alone is not enough: heat, the cold-gate evidence, recipe hit,
                // observed work, full input use, processed accounting and an empty pending queue
                // must all agree.
                if (!cluster.isPreheatReady() || !sawColdInputPreserved && !(existingLayout && existingWarm)
                        || !recipeHit || !sawRunning || count(inputBus, input) != 0
                        || cluster.getTotalProcessedOre() - initialProcessed < 1L
                        || logistics.hasPendingOutputs()) {
                    return result(TestLabReport.Status.FAIL,
                            "已见产物但预热/真实配方命中/运行进度/扣料/排空证据不完整");
                }
                // A positive replenished amount means the machine really drew steam and lubricant
                // from the feeds.
                if (TestLabSupply.replenished(steamFeed) <= 0
                        || TestLabSupply.replenished(lubricantFeed) <= 0) {
                    return result(TestLabReport.Status.FAIL, "已见产物但未观测到真实蒸汽/润滑消耗");
                }
                // Powered chain steps must have drawn real EU from their energy hatches.
                if (!energyFeeds.isEmpty() && totalUncappedEnergy() >= initialEnergy) {
                    return result(TestLabReport.Status.FAIL,
                            "需持续供电链步未观察到能源仓真实EU扣除");
                }
                if (booster != null) {
                    // The hatch must have lost exactly the native price for the rounds the last
                    // batch was charged.
                    if (booster.isLastBatchPrecheckFailed()
                            || boosterInitial - boosterHatch.getFluidAmount()
                            != booster.batchCost(logistics.getLastBatchChargedRounds())) {
                        return result(TestLabReport.Status.FAIL, "增幅液未按原生批单价真实扣除");
                    }
                }
                if (link == ChainLink.ORE_WASH && !batchRegression.isEmpty()) {
                    String fluidSummary = logistics.getLastBatchFluidSummary().toString();
                    // The fluid summary must name the fluid in use followed by a colon, and
                    // exactly the 64 batch items must be counted as processed.
                    String wantedFluid = recipeFluid.getFluid().getName() + ":";
                    if (!fluidSummary.contains(wantedFluid)
                            || cluster.getTotalProcessedOre() - initialProcessed != 64L) {
                        return result(TestLabReport.Status.FAIL, "Washing batch accounting mismatch: "
                                + fluidSummary);
                    }
                    if (residualDistilledHatch != null && ((MTEHatchInput)
                            residualDistilledHatch.getMetaTileEntity()).getFluidAmount() != 1) {
                        return result(TestLabReport.Status.FAIL,
                                "Insufficient residual distilled water was consumed");
                    }
                }
                // Because the whole RUN block runs again each tick, waiting 40 ticks re-applies
                // every check above to the finished split output before PASS.
                if ("output_split".equals(batchRegression)) {
                    if (!splitOutputUnblocked) {
                        return result(TestLabReport.Status.FAIL,
                                "Split-output operation bypassed the capacity guard");
                    }
                    if (splitOutputCompletedAt < 0) splitOutputCompletedAt = elapsedTicks;
                    if (elapsedTicks - splitOutputCompletedAt < 40) return null;
                }
                return result(TestLabReport.Status.PASS, "batchRegression=" + batchRegression
                        + " formation=" + formation
                        + " binding=PASS coldGate=" + coldGateStatus()
                        + " preheat=traceable_fixture_acceleration directThermalWrites="
                        + directThermalWrites
                        + " recipeHit=" + link
                        + " steamConsumed=" + TestLabSupply.replenished(steamFeed)
                        + " lubricantConsumed=" + TestLabSupply.replenished(lubricantFeed)
                        + " inputConsumed=" + input.field_77994_a
                        + " observedOutput=" + countOutputs(expected)
                        + " output=" + expected.func_82833_r()
                        + " pending=empty"
                        + (booster == null
                        ? "" : " boosterPaid=" + (boosterInitial - boosterHatch.getFluidAmount()))
                        + "; 仅验证本配方与基础档，不代表所有链/档位/概率增益/断供回滚已覆盖");
            }
            // Production window of 2400 ticks from seeding, after which the run fails instead of
            // forcing state.
            if (elapsedTicks - productionStart > 2400) {
                return result(TestLabReport.Status.FAIL,
                        "可追溯预热fixture后的自然配方生产超时（不强写成型/进度）");
            }
        }
        return null;
    }

    /**
     * Fills both native output buses with sticks and leaves 52 and 53 of the expected product in
     * their first slots, so the batch initially lacks room for its output.
     */
    private void prepareSplitOutputs() {
        if (logistics.getLogisticsOutputBusses().size() != 2) {
            throw new IllegalStateException("Split-output fixture needs exactly two native output buses");
        }
        // busIndex++ == 0 gives the first bus 52 and the second 53.
        int busIndex = 0;
        for (MTEHatchOutputBus bus : logistics.getLogisticsOutputBusses()) {
            for (int slot = 0; slot < bus.func_70302_i_(); slot++) {
                bus.func_70299_a(slot, new ItemStack(Items.field_151055_y, 64));
            }
            ItemStack retained = expected.func_77946_l();
            retained.field_77994_a = busIndex++ == 0 ? 52 : 53;
            bus.func_70299_a(0, retained);
        }
    }

    /**
     * Sums over every logistics output bus, not just outputBus, so split outputs landing in the
     * second bus count too; 0 while logistics is unknown.
     */
    private int countOutputs(ItemStack stack) {
        if (logistics == null) return 0;
        int total = 0;
        for (MTEHatchOutputBus bus : logistics.getLogisticsOutputBusses()) total += count(bus, stack);
        return total;
    }

    /**
     * Installs ports according to the machine type; every requiredPort goes into the structure
     * currently held by building, so this must run right after that structure finishes.
     */
    private void configurePorts(WorldServer world, Node node) throws Exception {
        if (node.machine == cluster) {
            // Both controller hatches are HV inputs; the first installed is fed steam and the
            // second lubricant.
            steamFeed = requiredPort(ItemList.Hatch_Input_HV.get(1L));
            lubricantFeed = requiredPort(ItemList.Hatch_Input_HV.get(1L));
            supply(world, steamFeed, Materials.Steam.getGas(1L));
            supply(world, lubricantFeed, Materials.Lubricant.getFluid(1L));
        } else if (node.machine instanceof MTEBasicLogisticsUnit) {
            logistics = (MTEBasicLogisticsUnit) node.machine;
            inputBus = (MTEHatchInputBus) requiredPort(ItemList.Hatch_Input_Bus_HV.get(1L))
                    .getMetaTileEntity();
            // Split mode uses an LV output bus plus a second LV bus, giving the two buses
            // prepareSplitOutputs requires.
            outputBus = (MTEHatchOutputBus) requiredPort(
                    ("output_split".equals(batchRegression) ? ItemList.Hatch_Output_Bus_LV
                            : ItemList.Hatch_Output_Bus_HV).get(1L))
                    .getMetaTileEntity();
            if ("output_split".equals(batchRegression)) {
                requiredPort(ItemList.Hatch_Output_Bus_LV.get(1L));
            }
            // Batch modes use an LV fluid hatch; the plain run uses HV.
            logisticsFluid = requiredPort((batchRegression.isEmpty()
                    ? ItemList.Hatch_Input_HV : ItemList.Hatch_Input_LV).get(1L));
            if ("residual_distilled_bulk".equals(batchRegression)) {
                residualDistilledHatch = requiredPort(ItemList.Hatch_Input_LV.get(1L));
            }
            // An HV output hatch is installed but not kept, because the native structure requires
            // it.
            requiredPort(ItemList.Hatch_Output_HV.get(1L));
        } else if (node.machine instanceof MTEBasicAmplifierUnit) {
            booster = (MTEBasicAmplifierUnit) node.machine;
            boosterHatch = (MTEHatchInput) requiredPort(ItemList.Hatch_Input_HV.get(1L))
                    .getMetaTileEntity();
            FluidStack boosterFluid = booster.getBoosterFluidForAccess() == null
                    ? null : new FluidStack(booster.getBoosterFluidForAccess(), Integer.MAX_VALUE);
            if (boosterFluid == null) {
                throw new IllegalStateException("Missing registered booster fluid " + requested);
            }
            boosterHatch.fill(ForgeDirection.UNKNOWN, boosterFluid, true);
            boosterInitial = boosterHatch.getFluidAmount();
        } else if (node.machine instanceof MTEUnitSelfPoweredProcessingUnit) {
            // Powered units get an IV energy hatch placed through TestLabClusterLayout by its item
            // damage value.
            ItemStack energyHatch = ItemList.Hatch_Energy_IV.get(1L);
            if (energyHatch == null) {
                throw new IllegalStateException("Missing registered IV fixture energy hatch");
            }
            energyFeed = TestLabClusterLayout.energyPort(world,
                    (MTEClusterUnitBase) node.machine, energyHatch.func_77960_j());
            primeEnergyWithoutOverflow(node.machine, energyFeed);
        }
    }

    /**
     * Loads only the uncharged headroom of actual hatches. It can never decrease stored EU and only
     * prepares a test stock before the production recipe starts; it is not used while running.
     */
    private void primeEnergyWithoutOverflow(
            MTEMultiBlockBase poweredUnit, IGregTechTileEntity selectedPort) {
        // Every energy hatch of the unit is registered once, plus the selected port, so
        // totalUncappedEnergy counts each tile once.
        for (MTEHatchEnergy hatch : poweredUnit.mEnergyHatches) {
            IGregTechTileEntity port = hatch.getBaseMetaTileEntity();
            if (!energyFeeds.contains(port)) energyFeeds.add(port);
        }
        if (!energyFeeds.contains(selectedPort)) energyFeeds.add(selectedPort);
        long before = uncappedEnergy(selectedPort);
        // Target is 1,000,000 EU or the capacity if smaller. With 250,000 stored and a larger
        // capacity, 750,000 is added; with 1,200,000 stored the request is 0 and nothing is
        // removed.
        long target = Math.min(1000000L, selectedPort.getEUCapacity());
        long requested = Math.max(0L, target - before);
        if (requested > 0L) selectedPort.increaseStoredEnergyUnits(requested, false);
        Map<String, Object> action = new LinkedHashMap<String, Object>();
        action.put("position", energyPosition(selectedPort));
        action.put("capacity", selectedPort.getEUCapacity());
        action.put("uncappedBeforeFixture", before);
        action.put("requestedTarget", target);
        action.put("requestedAddedEu", requested);
        action.put("uncappedAfterFixture", uncappedEnergy(selectedPort));
        action.put("actualAddedEu", uncappedEnergy(selectedPort) - before);
        action.put("cappedAfterFixture", selectedPort.getStoredEU());
        action.put("scope", "Isolated test stock; preserve existing over-capacity stock, never refill during production");
        energyFixtureActions.add(action);
    }

    /**
     * Per-port baselines are keyed by position string; two ports at the same position would share
     * one entry.
     */
    private void beginEnergyObservation() {
        initialEnergy = totalUncappedEnergy();
        initialEnergyByPort.clear();
        for (IGregTechTileEntity port : energyFeeds) {
            initialEnergyByPort.put(energyPosition(port), uncappedEnergy(port));
        }
    }

    private static long uncappedEnergy(IGregTechTileEntity port) {
        // Only BaseMetaTileEntity exposes the uncapped reading, so any other tile throws
        // IllegalStateException.
        if (!(port instanceof BaseMetaTileEntity)) {
            throw new IllegalStateException("Expected real GT energy tile");
        }
        return ((BaseMetaTileEntity) port).getStoredEUuncapped();
    }

    private long totalUncappedEnergy() {
        long result = 0L;
        // Math.addExact throws ArithmeticException on overflow instead of wrapping to a negative
        // total.
        for (IGregTechTileEntity port : energyFeeds) result = Math.addExact(result, uncappedEnergy(port));
        return result;
    }

    private static String energyPosition(IGregTechTileEntity port) {
        return port.getXCoord() + "," + port.getYCoord() + "," + port.getZCoord();
    }

    private Map<String, Object> energyEvidence() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("measurement", "sum of actual energy hatches BaseMetaTileEntity.getStoredEUuncapped(); capped getter is diagnostic only");
        result.put("fixtureActions", new ArrayList<Map<String, Object>>(energyFixtureActions));
        result.put("uncappedBaselineTotal", initialEnergy);
        result.put("uncappedCurrentTotal", totalUncappedEnergy());
        // Positive when hatches lost EU between the baseline and now.
        result.put("actualEuConsumed", initialEnergy - totalUncappedEnergy());
        List<Map<String, Object>> ports = new ArrayList<Map<String, Object>>();
        for (IGregTechTileEntity port : energyFeeds) {
            Map<String, Object> state = new LinkedHashMap<String, Object>();
            state.put("position", energyPosition(port));
            state.put("uncappedBaseline", initialEnergyByPort.get(energyPosition(port)));
            state.put("uncappedCurrent", uncappedEnergy(port));
            state.put("cappedCurrent", port.getStoredEU());
            state.put("capacity", port.getEUCapacity());
            ports.add(state);
        }
        result.put("actualEnergyHatches", ports);
        return result;
    }

    /**
     * Installs the hatch whose item damage value is the stack's; a null stack means the item is
     * not registered, and a null hatch means the structure has no place for it. Either way it
     * throws.
     */
    private IGregTechTileEntity requiredPort(ItemStack stack) throws Exception {
        if (stack == null) throw new IllegalStateException("Missing registered GT fixture port");
        IGregTechTileEntity hatch = building.install(stack.func_77960_j());
        if (hatch == null) {
            throw new IllegalStateException("Native structure accepts no required port "
                    + stack.func_82833_r() + " on " + current.id);
        }
        hatch.enableWorking();
        return hatch;
    }

    /**
     * Every supplied tile is remembered so stop() can unregister it.
     */
    private void supply(WorldServer world, IGregTechTileEntity tile, FluidStack fluid) {
        if (fluid == null) throw new IllegalStateException("Missing registered fixture supply fluid");
        TestLabSupply.add(world, tile, fluid);
        feeds.add(tile);
    }

    /**
     * Leaves input, expected and recipeFluid unchanged unless the candidate qualifies: one input
     * of size 1, at least one output, at most one fluid, an input form the link accepts, and a
     * fluid only for ore washing. The recipe is then resolved again through the map and the first
     * guaranteed, non-identity product is taken.
     */
    private void selectRecipe(GTRecipe candidate) {
        if (candidate == null || candidate.mInputs == null || candidate.mInputs.length != 1
                || candidate.mInputs[0] == null || candidate.mInputs[0].field_77994_a != 1
                || candidate.mOutputs == null || candidate.mOutputs.length == 0
                || candidate.mFluidInputs != null && candidate.mFluidInputs.length > 1) return;
        ItemStack selectedInput = candidate.mInputs[0].func_77946_l();
        if (!accepts(ClusterItemForms.classify(selectedInput))) return;
        FluidStack fluid = candidate.mFluidInputs == null || candidate.mFluidInputs.length == 0
                ? null : candidate.mFluidInputs[0];
        if (fluid != null && link != ChainLink.ORE_WASH) return;
        if (link == ChainLink.ORE_WASH) {
            // Wash recipes are resolved against a full stack of plain water.
            fluid = Materials.Water.getFluid(Integer.MAX_VALUE);
        }
        GTRecipe resolved = fluid == null
                ? link.getRecipeMap().findRecipeQuery().items(selectedInput).find()
                : link.getRecipeMap().findRecipeQuery().items(selectedInput).fluids(fluid)
                .find();
        // The resolved recipe may differ from the candidate, so its input shape is checked again.
        if (resolved == null || resolved.mInputs.length != 1 || resolved.mInputs[0].field_77994_a != 1) {
            return;
        }
        for (int i = 0; i < resolved.mOutputs.length; i++) {
            // Chance 10000 is 100 percent, so only guaranteed outputs qualify; crushing also uses
            // only output 0.
            if (resolved.getOutputChance(i) < 10000
                    || link == ChainLink.CRUSH && i > 0) continue;
            ItemStack product = resolved.getOutput(i);
            if (product == null) continue;
            // The chain ends in the furnace, so ore-form products are expected in smelted form.
            if (link != ChainLink.FURNACE
                    && ClusterItemForms.classify(product) != ClusterItemForms.OreForm.OTHER) {
                GTRecipe smelt = ChainLink.FURNACE.getRecipeMap().findRecipeQuery()
                        .items(product.func_77946_l()).find();
                if (smelt != null && smelt.mOutputs.length > 0
                        && smelt.getOutputChance(0) >= 10000) {
                    product = smelt.getOutput(0);
                }
            }
            // A product equal to the input could not show that processing happened.
            if (product == null || GTUtility.areStacksEqual(selectedInput, product)) continue;
            input = selectedInput;
            expected = product.func_77946_l();
            // Size 1 because expected is only a matching template.
            expected.field_77994_a = 1;
            recipeFluid = fluid;
            return;
        }
    }

    /**
     * Maps each link to the input forms it processes; the furnace takes any classified form except
     * OTHER, and unlisted links accept nothing.
     */
    private boolean accepts(ClusterItemForms.OreForm form) {
        switch (link) {
            case CRUSH: return form == ClusterItemForms.OreForm.ORE;
            case ORE_WASH: return form == ClusterItemForms.OreForm.CRUSHED;
            case CENTRIFUGE: return form == ClusterItemForms.OreForm.DUST_IMPURE
                    || form == ClusterItemForms.OreForm.DUST_PURE;
            case THERMOCENTRIFUGE: return form == ClusterItemForms.OreForm.CRUSHED
                    || form == ClusterItemForms.OreForm.CRUSHED_PURIFIED;
            case SIFTER: return form == ClusterItemForms.OreForm.CRUSHED_PURIFIED;
            case MAGNETIC_SEPARATOR: return form == ClusterItemForms.OreForm.DUST_PURE;
            case FURNACE: return form != ClusterItemForms.OreForm.OTHER;
            default: return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Set<ChainLink> lastBatchLinks() throws Exception {
        Method method = MTESteamMineralLogisticsCluster.class.getDeclaredMethod("getLastBatchLinks");
        method.setAccessible(true);
        return (Set<ChainLink>) method.invoke(cluster);
    }

    /**
     * Counts across every slot, adding the sizes of stacks that GTUtility.areStacksEqual matches
     * to the template.
     */
    private static int count(IMetaTileEntity inventory, ItemStack template) {
        int result = 0;
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            ItemStack stack = inventory.func_70301_a(slot);
            if (stack != null && GTUtility.areStacksEqual(stack, template)) {
                result += stack.field_77994_a;
            }
        }
        return result;
    }

    private TestLabReport.Result result(TestLabReport.Status status, String detail) {
        // Structured evidence accompanies the textual detail.
        Map<String, Object> evidence = new LinkedHashMap<String, Object>();
        evidence.put("thermalFixture", thermalFixtureEvidence());
        evidence.put("freshProductionObservations", freshProductionObservations());
        if (!energyFeeds.isEmpty()) evidence.put("realEnergyConsumption", energyEvidence());
        // debug ignores its world argument, so null is passed.
        return new TestLabReport.Result(status, detail + "; " + debug(null), evidence);
    }

    private void captureThermalBaseline() {
        // Taken only once per instance; later calls keep the first snapshots.
        if (!beforeThermalFixtureSnapshots.isEmpty()) return;
        // An identity set so a tile that is both a node and a feed is snapshotted once.
        Set<IGregTechTileEntity> observed =
                Collections.newSetFromMap(new IdentityHashMap<IGregTechTileEntity, Boolean>());
        for (Node node : nodes) observed.add(node.tile);
        observed.addAll(feeds);
        if (inputBus != null) observed.add(inputBus.getBaseMetaTileEntity());
        if (outputBus != null) observed.add(outputBus.getBaseMetaTileEntity());
        if (boosterHatch != null) observed.add(boosterHatch.getBaseMetaTileEntity());
        if (logisticsFluid != null) observed.add(logisticsFluid);
        if (energyFeed != null) observed.add(energyFeed);
        for (IGregTechTileEntity tile : observed) {
            beforeThermalFixtureSnapshots.add(TestLabFixtures.snapshot(tile));
        }
    }

    /**
     * Writes the preheat progress once through the public thermal API and records the write and its
     * readback. This is not an NBT seed.
     */
    private void acceleratePreheat() {
        thermalFixtureIssued = true;
        double before = cluster.getPreheat().getProgress();
        // The write happens only below full normalized progress, so an already-full controller
        // records no write and thermalFixtureApplied stays false.
        if (before < 1.0D) {
            cluster.getPreheat().setProgress(1.0D);
            directThermalWrites++;
        }
        thermalFixture.put("scope", "FUNCTION_TEST_PREHEAT_ACCELERATION; natural full "
                + "preheat and thermal save compatibility are not established");
        thermalFixture.put("field", "ClusterPreheatController.heatLevel");
        thermalFixture.put("persistedNbtKey", "clusterPreheat");
        thermalFixture.put("writeMethod", "cluster.getPreheat().setProgress(1D), public thermal API only");
        thermalFixture.put("beforeNormalizedProgress", before);
        thermalFixture.put("targetNormalizedProgress", 1D);
        thermalFixture.put("readbackNormalizedProgress", cluster.getPreheat().getProgress());
        // Records the cold-gate status as it stands when the fixture is applied.
        thermalFixture.put("coldGate", coldGateStatus());
        thermalFixture.put("beforeFixtureControllerAndStockSnapshots",
                new ArrayList<String>(beforeThermalFixtureSnapshots));
    }

    /**
     * NBT fields are fixed at false and 0 because acceleratePreheat only writes through the
     * thermal API.
     */
    Map<String, Object> thermalFixtureEvidence() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("thermalFixtureApplied", directThermalWrites > 0);
        result.put("thermalNbtFixture", false);
        result.put("thermalNbtWrites", 0);
        result.put("directThermalWrites", directThermalWrites);
        result.put("fixture", new LinkedHashMap<String, Object>(thermalFixture));
        return result;
    }

    /** Distinguishes a real below-95 observation from a loaded layout that has no cold test window. */
    private String coldGateStatus() {
        if (sawColdInputPreserved) return "PASS_REAL_NATURAL_CHECK";
        return existingLayout && existingWarm
                ? "NOT_RUN_NO_COLD_WINDOW_ON_LOADED_LAYOUT"
                : "NOT_RUN_NOT_OBSERVED";
    }

    /**
     * Optional entries are added only when their source object exists, so early failures still
     * produce a report.
     */
    private Map<String, Object> freshProductionObservations() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("coldGate", coldGateStatus());
        result.put("actualColdGateObserved", sawColdInputPreserved);
        result.put("loadedHeatPercent", loadedHeatPercent);
        result.put("loadedPreheatReady", loadedPreheatReady);
        result.put("loadedHasNoBelow95PercentObservationWindow", existingLayout && existingWarm);
        result.put("recipeHitObserved", recipeHit);
        result.put("workInProgressObserved", sawRunning);
        result.put("initialProcessed", initialProcessed);
        result.put("initialOutputCount", initialOutputCount);
        if (cluster != null) {
            result.put("currentProcessed", cluster.getTotalProcessedOre());
            result.put("processedDelta", cluster.getTotalProcessedOre() - initialProcessed);
            result.put("nativePreheatReady", cluster.isPreheatReady());
        }
        if (logistics != null) {
            result.put("pendingOutputsEmpty", !logistics.hasPendingOutputs());
        }
        if (inputBus != null && input != null) {
            result.put("inputRemaining", count(inputBus, input));
        }
        if (outputBus != null && expected != null) {
            result.put("currentOutputCount", countOutputs(expected));
            result.put("freshOutputDelta", countOutputs(expected) - initialOutputCount);
        }
        return result;
    }

    @Override
    public void stop(WorldServer world) {
        // Supplies are unregistered before the machines are disabled; the built structures stay in
        // the world.
        for (IGregTechTileEntity tile : feeds) TestLabSupply.remove(tile);
        feeds.clear();
        for (Node node : nodes) node.tile.disableWorking();
        if (cluster != null) cluster.setMachineEnabled(false);
    }

    @Override
    public String debug(WorldServer world) {
        StringBuilder out = new StringBuilder("phase=").append(phase).append(" formation=")
                .append(formation).append(" recipesScanned=").append(scannedRecipes);
        out.append(" coldGate=").append(coldGateStatus())
                .append(" recipeHit=").append(recipeHit).append(" sawRunning=").append(sawRunning)
                .append(" initialProcessed=").append(initialProcessed);
        if (cluster != null) {
            out.append(" heat=").append(cluster.getPreheatProgress())
                    .append(" supplyFlags=").append(cluster.getSupplyFlags())
                    .append(" processed=").append(cluster.getTotalProcessedOre());
        }
        if (logistics != null) {
            out.append(" chainExecutable=").append(logistics.isChainExecutableNow())
                    .append(" cooldown=").append(logistics.getChainCooldownTicks())
                    .append(" pending=").append(logistics.hasPendingOutputs());
        }
        if (inputBus != null && input != null) {
            out.append(" inputRemaining=").append(count(inputBus, input));
        }
        if (outputBus != null && expected != null) {
            out.append(" expectedOutputCount=").append(countOutputs(expected));
        }
        // Building geometry is shown only while BUILD is active.
        if (building != null && "BUILD".equals(phase)) out.append(" building=").append(building.describe());
        for (Node node : nodes) {
            // mMachine is the base multiblock's formed flag, shown for every node including the
            // controller.
            out.append(" [").append(node.id).append(" formed=").append(node.machine.mMachine);
            if (node.machine instanceof MTEClusterUnitBase) {
                MTEClusterUnitBase unit = (MTEClusterUnitBase) node.machine;
                out.append(" tier=").append(unit.getUnitStructureTier())
                        .append(" clusterTier=").append(unit.getClusterTier())
                        .append(" segment=").append(unit.getSegmentIndex())
                        .append(" status=").append(unit.getUnitStatus());
            }
            out.append(" geometry=").append(node.geometry).append(" errors=")
                    .append(structureErrors(node.machine)).append(" tile=")
                    .append(TestLabFixtures.snapshot(node.tile)).append(']');
        }
        return out.toString();
    }

    /**
     * One-item stack of the same item prepareSplitOutputs uses as filler, handed to each
     * TestLabStructure.
     */
    private static ItemStack trigger() {
        return new ItemStack(Items.field_151055_y, 1);
    }

    private static String structureErrors(MTEMultiBlockBase machine) {
        // The errors field is read by reflection; if that fails, the exception's simple name is
        // returned instead of throwing.
        try {
            Field errors = MTEMultiBlockBase.class.getDeclaredField("structureErrors");
            errors.setAccessible(true);
            return String.valueOf(errors.get(machine));
        } catch (ReflectiveOperationException exception) {
            return "unavailable:" + exception.getClass().getSimpleName();
        }
    }

    /**
     * True for every CLUSTER_UNIT_ ID except logistics, including the furnace unit.
     */
    private static boolean isWorking(MetaTileEntityID id) {
        return id.name().startsWith("CLUSTER_UNIT_")
                && id != MetaTileEntityID.CLUSTER_UNIT_LOGISTICS;
    }

    /**
     * Every booster is tested on the crushing link, and every ID not listed, the controller and
     * furnace unit included, on the furnace link.
     */
    private static ChainLink linkFor(MetaTileEntityID id) {
        switch (id) {
            case CLUSTER_UNIT_CRUSHER: return ChainLink.CRUSH;
            case CLUSTER_UNIT_ORE_WASHER: return ChainLink.ORE_WASH;
            case CLUSTER_UNIT_CENTRIFUGE: return ChainLink.CENTRIFUGE;
            case CLUSTER_UNIT_THERMOCENTRIFUGE: return ChainLink.THERMOCENTRIFUGE;
            case CLUSTER_UNIT_SIFTER: return ChainLink.SIFTER;
            case CLUSTER_UNIT_MAGNETIC_SEPARATOR: return ChainLink.MAGNETIC_SEPARATOR;
            case CLUSTER_BOOSTER_PARALLEL:
            case CLUSTER_BOOSTER_SPEED:
            case CLUSTER_BOOSTER_PRIMARY:
            case CLUSTER_BOOSTER_SECONDARY:
            case CLUSTER_BOOSTER_STEAM_SAVER:
                return ChainLink.CRUSH;
            default: return ChainLink.FURNACE;
        }
    }

    /**
     * Queued mount: unit ID, the pad letter and the segment index handed to
     * TestLabClusterLayout.mount.
     */
    private static final class Spec {
        final MetaTileEntityID id; final char pad; final int segment;
        Spec(MetaTileEntityID id, char pad, int segment) {
            this.id = id; this.pad = pad; this.segment = segment;
        }
    }

    /**
     * Pairs an ID with its tile; the constructor casts the meta tile to MTEMultiBlockBase and
     * throws ClassCastException otherwise.
     */
    private static final class Node {
        final MetaTileEntityID id;
        final IGregTechTileEntity tile;
        final MTEMultiBlockBase machine;
        /**
         * Filled in only after the node's structure finishes building; null before that.
         */
        String geometry;
        Node(MetaTileEntityID id, IGregTechTileEntity tile) {
            this.id = id;
            this.tile = tile;
            this.machine = (MTEMultiBlockBase) tile.getMetaTileEntity();
        }
    }
}
