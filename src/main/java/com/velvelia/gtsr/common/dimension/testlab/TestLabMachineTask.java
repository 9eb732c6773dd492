/*
 * Runs one machine or hatch through a function test inside the lab world and reports what it saw
 * as a TestLabReport.Result. start places the controller and, for multiblocks, a TestLabStructure.
 * Each tick call then does one step. Phase 0 builds the structure, and prepare plus
 * focusHatchRequests fill the PortRequest list. Phase 1 installs one requested port per tick, then
 * runs checkStructure, seedInputs, preheatFixture and enableWorking. Phase 2 samples outputs,
 * input use and redstone until a verdict. resumeExisting binds to a layout that is already built
 * and jumps straight to phase 2. Controllers that are not multiblocks go through singleBlock, and
 * stop undoes the supplies and the working state.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTEAmmoniaPlant;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.machine.MTECrustSteamBorer;
import com.velvelia.gtsr.common.machine.MTEHeavySteamTurbine;
import com.velvelia.gtsr.common.machine.MTELargeGeothermalSteamBoiler;
import com.velvelia.gtsr.common.machine.MTELargeSolarOverpressureArray;
import com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace;
import com.velvelia.gtsr.common.machine.MTESpacetimeCalibration;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchMaintenance;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * machineId is the controller that is placed and run, while targetId is what the report is about.
 * The two differ only when hatchTask pairs a hatch with a host machine that uses it.
 */
final class TestLabMachineTask implements TestLabTask {
    private final MetaTileEntityID machineId;
    private final MetaTileEntityID targetId;
    /**
     * Construction tier, passed as the stack size of the structure trigger item. A value of 1
     * leaves the id without a tier suffix.
     */
    private final int variant;
    /**
     * Every non-controller tile that was installed or adopted, in install order. The supply,
     * consumption, output and snapshot loops all walk this list.
     */
    private final List<IGregTechTileEntity> ports = new ArrayList<>();
    /**
     * Filled by prepare and focusHatchRequests before phase 1, then consumed one entry per tick
     * through portCursor.
     */
    private final List<PortRequest> requests = new ArrayList<>();
    /**
     * Serves two purposes: the nth output hatch installed is filtered to the nth entry, and
     * observedOutput only accepts fluids listed here.
     */
    private final List<FluidStack> expectedFluids = new ArrayList<>();
    private final List<ItemStack> expectedItems = new ArrayList<>();
    /**
     * focusedPort is set only when a port's meta id equals targetId and targetId differs from
     * machineId.
     */
    private IGregTechTileEntity controller, focusedPort;
    /**
     * Used only for VEIN_STEAM_PYROLYZER. Growth above initialDeposit counts as output, and stop
     * restores the deposit.
     */
    private TestLabUnderground deposit;
    private long initialDeposit;
    private MTEMultiBlockBase multi;
    private TestLabStructure structure;
    private GTRecipe recipe;
    /**
     * startedProcessing holds the elapsed tick at which phase 2 began. The 5-tick warm-up and the
     * 120-tick stall check are both measured from it.
     */
    private int phase, portCursor, startedProcessing, outputLocks;
    /**
     * itemConsumed is sticky once set. energyPrimed marks that energy hatches have had their first
     * top-up.
     */
    private boolean formed, itemConsumed, preheated, energyPrimed, energyConsumed;
    /**
     * Redstone evidence, which is only valid if it is seen in the order low, then high, then low
     * again.
     */
    private boolean redstoneSawInitialLow, redstoneSawHigh, redstoneSawFinalLow;
    private int lastRedstoneSignal;
    private long inputItemCount;
    /**
     * setup collects semicolon-terminated notes that are appended to every result and to the debug
     * text.
     */
    private String setup = "", expected = "", lastState = "";
    /**
     * A non-empty diagnosedProblem turns an otherwise passing production check into FAIL.
     */
    private String diagnosedProblem = "";
    private final Map<String, Object> solarEnvironmentFixture = new LinkedHashMap<>();
    private final Map<String, Object> thermalFixture = new LinkedHashMap<>();
    private final List<String> beforeThermalFixtureSnapshots = new ArrayList<>();
    /**
     * Counts how many times preheatFixture wrote a thermal field; thermalFixtureEvidence reports
     * it.
     */
    private int directThermalWrites;
    /**
     * Created lazily on the first phase-2 sample of a heavy steam turbine, and from then on it
     * decides that machine's outcome.
     */
    private TestLabHeavySteamTurbineProbe heavyTurbineProbe;

    /**
     * The machine tests itself, so target and host are the same id.
     */
    TestLabMachineTask(MetaTileEntityID id, int variant) {
        this(id, id, variant);
    }

    private TestLabMachineTask(MetaTileEntityID targetId, MetaTileEntityID hostId, int variant) {
        this.targetId = targetId;
        this.machineId = hostId;
        this.variant = variant;
    }

    /**
     * Maps each testable hatch to a host controller that uses that hatch, always at construction
     * 1. Any other id yields null.
     */
    static TestLabTask hatchTask(MetaTileEntityID id) {
        switch (id) {
            case STEAM_INPUT_HATCH_GENERIC, PRESSURE_STEAM_HATCH, STEAM_COOLING_HATCH,
                 PRESSURE_STEAM_COOLING_HATCH: return new TestLabMachineTask(id, MetaTileEntityID.AIR_COMPRESSOR, 1);
            case STEAM_OUTPUT_HATCH_GENERIC, PRESSURE_STEAM_OUTPUT_HATCH: return new TestLabMachineTask(id, MetaTileEntityID.GEAR_STEAM_COMPRESSOR, 1);
            case STEAM_OUTPUT_HATCH: return new TestLabMachineTask(id, MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY, 1);
            case MEGA_AIR_INPUT_HATCH: return new TestLabMachineTask(id, MetaTileEntityID.ATMOSPHERIC_CENTRIFUGE, 1);
            case DISTILLED_WATER_HATCH: return new TestLabMachineTask(id, MetaTileEntityID.LARGE_GEOTHERMAL_STEAM_BOILER, 1);
            case OVERPRESSURE_TURBINE_INPUT_HATCH: return new TestLabMachineTask(id, MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY, 1);
            case REDSTONE_HATCH: return new TestLabMachineTask(id, MetaTileEntityID.LARGE_COKE_OVEN, 1);
            default: return null;
        }
    }

    @Override
    public String id() {
        // Superheated variant 3 gets a fixed name instead of a tier suffix.
        if (targetId == MetaTileEntityID.HEAVY_STEAM_TURBINE && variant == 3)
            return "heavy_steam_turbine_superheated";
        // For example, AIR_COMPRESSOR at variant 1 gives "air_compressor", and at variant 2 gives
        // "air_compressor_tier2".
        return targetId.name().toLowerCase(Locale.ROOT) + (variant == 1 ? "" : "_tier" + variant);
    }
    @Override
    public String displayName() { return targetId.name() + " [host=" + machineId + " construction=" + variant + "]"; }
    @Override
    public int timeoutTicks() {
        // The Siemens-Martin furnace gets 20,000 ticks, the vein pyrolyzer 12,000, and everything
        // else 8,000.
        return machineId == MetaTileEntityID.SIEMENS_MARTIN_FURNACE ? 20_000
            : machineId == MetaTileEntityID.VEIN_STEAM_PYROLYZER ? 12_000 : 8_000;
    }

    @Override
    public void start(WorldServer world, int x, int y, int z) throws Exception {
        TestLabFixtures.attach(world);
        phase = 0;
        // The controller sits at offset (80, 12, 48) from the given origin.
        controller = TestLabFixtures.machine(world, x + 80, y + 12, z + 48, machineId.ID);
        // Runs after the controller exists, because solarConditions reads the controller's biome.
        prepareSolarEnvironment(world);
        // Only multiblocks get a structure. multi stays null otherwise, which routes tick to
        // singleBlock.
        if (controller.getMetaTileEntity() instanceof MTEMultiBlockBase base) {
            multi = base;
            // Superheated turbine variant 3 is built as construction 2 and differs only in its
            // fuel.
            int construction = machineId == MetaTileEntityID.HEAVY_STEAM_TURBINE && variant == 3 ? 2 : variant;
            ItemStack trigger = new ItemStack(Items.field_151055_y, construction);
            structure = new TestLabStructure(world, multi, trigger);
        }
    }

    /**
     * Adopts a controller and ports that are already standing, without rebuilding anything. It
     * throws if the controller id changed or the native structure check fails. The request list is
     * still built by prepare, but fluid requests are matched to existing hatches instead of being
     * installed.
     */
    void resumeExisting(WorldServer world, IGregTechTileEntity existing,
            List<IGregTechTileEntity> existingTiles) throws Exception {
        if (existing.getMetaTileID() != machineId.ID || !(existing.getMetaTileEntity() instanceof MTEMultiBlockBase base))
            throw new IllegalStateException("Existing controller identity changed for " + id());
        controller = existing;
        multi = base;
        formed = TestLabStructure.checkStructure(multi, controller);
        if (!formed)
            throw new IllegalStateException("Existing native checkStructure rejected " + id());
        prepareSolarEnvironment(world);
        for (IGregTechTileEntity port : existingTiles) {
            // Any other multiblock controller in the scanned tiles is left out of ports.
            if (port != controller && !(port.getMetaTileEntity() instanceof MTEMultiBlockBase))
                ports.add(port);
        }
        // The snapshot is taken before any fluid is added, so the evidence shows the state before
        // the fixture.
        captureBeforeThermalFixture();
        prepare(world);
        focusHatchRequests();

        // Identity-based, so two requests never land on the same hatch even if hatches compare
        // equal.
        Set<IGregTechTileEntity> assigned = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PortRequest request : requests) {
            // Requests without a fluid, such as buses, outputs and energy hatches, need no
            // matching here.
            if (request.fluid == null) continue;
            IGregTechTileEntity found = null;
            // First pass prefers hatches already holding the requested fluid.
            for (int pass = 0; pass < 2 && found == null; pass++) {
                for (IGregTechTileEntity port : ports) {
                    if (assigned.contains(port)) continue;
                    try {
                        MTEBasicTank tank = TestLabSupply.inputTank(world, port);
                        FluidStack stored = tank.getFluid();
                        // In the second pass, an empty hatch that validateFluid accepts may also
                        // be chosen.
                        if (pass == 0 && (stored == null || !stored.isFluidEqual(request.fluid))) continue;
                        TestLabSupply.validateFluid(world, port, request.fluid);
                        // Even in the second pass, a hatch still holding a different fluid is
                        // skipped.
                        if (stored != null && stored.amount > 0 && !stored.isFluidEqual(request.fluid)) continue;
                        found = port;
                        break;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            if (found == null)
                throw new IllegalStateException("Existing input hatch missing: " + request.role);
            assigned.add(found);
            TestLabSupply.add(world, found, request.fluid);
        }
        // Each output is emptied, so leftovers from an earlier run cannot count as fresh
        // production.
        for (IGregTechTileEntity port : ports) {
            if (targetId != machineId && port.getMetaTileID() == targetId.ID)
                focusedPort = port;
            TestLabExistingLayoutTask.emptyOutput(port);
            port.enableWorking();
        }
        seedInputs();
        preheatFixture();
        // The baseline is taken after seeding, so only a later drop below it counts as
        // consumption.
        inputItemCount = countInputItems();
        // Zero means the 5-tick warm-up is measured from elapsed tick 0.
        startedProcessing = 0;
        setup += " existing_layout=true rebuild=false direct_thermal_writes="
                + directThermalWrites + ";";
        controller.enableWorking();
        phase = 2;
    }

    /**
     * Applies only to LARGE_SOLAR_OVERPRESSURE_ARRAY and only inside TestLabWorldProvider;
     * otherwise it throws. It zeroes the four weather-strength fields that solarConditions labels
     * as previous and current rain and thunder strength. It records the conditions before and
     * after.
     */
    private void prepareSolarEnvironment(WorldServer world) {
        if (machineId != MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY) return;
        if (!(world.field_73011_w instanceof TestLabWorldProvider))
            throw new IllegalArgumentException("Solar environment fixture requires the isolated test dimension");
        solarEnvironmentFixture.put("scope", "only this isolated lab World's four weather-strength fields; shared overworld WorldInfo and time remain unchanged");
        solarEnvironmentFixture.put("before", solarConditions(world));
        world.field_73003_n = 0F;
        world.field_73004_o = 0F;
        world.field_73018_p = 0F;
        world.field_73017_q = 0F;
        solarEnvironmentFixture.put("sharedWorldInfoMutated", false);
        solarEnvironmentFixture.put("worldTimeMutated", false);
        solarEnvironmentFixture.put("daylightSource", "existing TestLabProvider fixed celestial angle 0; cached skylight updates on the next natural world tick");
        solarEnvironmentFixture.put("afterFixtureBeforeNaturalTick", solarConditions(world));
        solarEnvironmentFixture.put("weatherStrengthFixture",
            "Four real World previous/current rain/thunder strength fields reset to zero through normally reobfuscated public field access; no client-only setter or manual world/machine tick. Skylight settles on the next ordinary world tick");
        solarEnvironmentFixture.put("thermalNbtWrites", 0);
        solarEnvironmentFixture.put("manualMachineTicks", 0);
        setup += " solar_environment_fixture=lab_local_clear_weather_fixed_daylight shared_WorldInfo_writes=0 thermal_nbt_writes=0;";
    }

    /**
     * nativeClearWeatherGate is true when the world is neither raining nor thundering, or when the
     * controller's biome rainfall is exactly 0. The solar keys are added only when the controller
     * is the solar array.
     */
    private Map<String, Object> solarConditions(WorldServer world) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("worldTime", world.func_72820_D());
        result.put("rainingFlag", world.func_72912_H().func_76059_o());
        result.put("thunderingFlag", world.func_72912_H().func_76061_m());
        result.put("rainTime", world.func_72912_H().func_76083_p());
        result.put("thunderTime", world.func_72912_H().func_76071_n());
        result.put("nativeWorldIsDaytime", world.func_72935_r());
        result.put("nativeWorldIsRaining", world.func_72896_J());
        result.put("nativeWorldIsThundering", world.func_72911_I());
        result.put("rainStrength", world.func_72867_j(1F));
        result.put("prevRainingStrengthActual", world.field_73003_n);
        result.put("rainingStrengthActual", world.field_73004_o);
        result.put("prevThunderingStrengthActual", world.field_73018_p);
        result.put("thunderingStrengthActual", world.field_73017_q);
        result.put("celestialAngle", world.field_73011_w.func_76563_a(world.func_72820_D(), 0F));
        result.put("biomeRainfall", controller.getBiome().field_76751_G);
        result.put("nativeClearWeatherGate",
            (!world.func_72896_J() && !world.func_72911_I()) || controller.getBiome().field_76751_G == 0.0F);
        if (controller.getMetaTileEntity() instanceof MTELargeSolarOverpressureArray solar) {
            result.put("nativeSunRatio", solar.mSunRatio);
            result.put("nativeHeatObserved", solar.mHeat);
        }
        return result;
    }

    /**
     * Copies the recorded fixture and adds the live conditions. For machines other than the solar
     * array the map is empty and comes back empty.
     */
    Map<String, Object> solarEnvironmentEvidence() {
        Map<String, Object> result = new LinkedHashMap<>(solarEnvironmentFixture);
        if (!result.isEmpty()) {
            result.put("currentNativeConditions",
                solarConditions((WorldServer) controller.getWorld()));
        }
        return result;
    }

    @Override public String performancePhase() {
        // Machines that are not multiblocks report a single phase name no matter which phase
        // number they are in.
        if (multi == null) return "machine.singleBlock";
        return phase == 0 ? "structure.buildAndPrepare"
            : phase == 1 ? "structure.portsAndValidate" : "machine.execute";
    }

    /**
     * Returns null to keep ticking, or a Result once there is a verdict. Each call does at most
     * one build or install step.
     */
    @Override
    public TestLabReport.Result tick(WorldServer world, int elapsedTicks) throws Exception {
        if (multi == null) return singleBlock(world, elapsedTicks);
        if (phase == 0) {
            // buildTick returns false while the structure is still being placed.
            if (!structure.buildTick()) return null;
            prepare(world);
            focusHatchRequests();
            phase = 1;
            return null;
        }
        if (phase == 1) {
            if (portCursor < requests.size()) {
                PortRequest request = requests.get(portCursor++);
                IGregTechTileEntity port = structure.install(request.meta);
                // A missing optional hatch is skipped silently, while a missing required one ends
                // the test as BLOCKED.
                if (port == null) {
                    if (request.required)
                        return result(TestLabReport.Status.BLOCKED, "structure=BLOCKED compatible hatch unavailable id="
                            + request.meta + " role=" + request.role);
                } else {
                    ports.add(port);
                    if (targetId != machineId && port.getMetaTileID() == targetId.ID) focusedPort = port;
                    // Filters are assigned in install order. With two expected fluids and three
                    // output hatches, the third hatch stays unfiltered.
                    if (port.getMetaTileEntity() instanceof MTEHatchOutput output && outputLocks < expectedFluids.size()) {
                        output.setFilter(expectedFluids.get(outputLocks++));
                    }
                    // The requested fluid is supplied right after install, before the structure
                    // check.
                    if (request.fluid != null) TestLabSupply.add(world, port, request.fluid);
                }
                return null;
            }
            // Checked only after every request has been processed.
            formed = TestLabStructure.checkStructure(multi, controller);
            if (!formed)
                return result(TestLabReport.Status.FAIL, "structure=FAIL canonical checkStructure rejected; " + structure.describe() + " " + structure.diagnoseFailure());
            // The snapshot comes before seeding and preheat, so the before-state is recorded
            // unchanged.
            captureBeforeThermalFixture();
            seedInputs();
            preheatFixture();
            // Watches the working value with a threshold of 0.5, not inverted, updating every
            // tick. Assumes phase 1 found the focused hatch.
            if (targetId == MetaTileEntityID.REDSTONE_HATCH) {
                MTEGTSRRedstoneHatch hatch = (MTEGTSRRedstoneHatch) focusedPort.getMetaTileEntity();
                hatch.setEntryKey("working");
                hatch.setThreshold(0.5);
                hatch.setInverted(false);
                hatch.setUpdateInterval(1);
                focusedPort.enableWorking();
                setup += " redstone=real_working_entry_threshold_0.5_six_strong_sides;";
            }
            inputItemCount = countInputItems();
            startedProcessing = elapsedTicks;
            controller.enableWorking();
            phase = 2;
            return null;
        }

        // Gives the machine 5 ticks after start before sampling.
        if (elapsedTicks - startedProcessing < 5) return null;
        sampleRedstone();
        itemConsumed |= countInputItems() < inputItemCount;
        // Previous item use, supply refills and observed energy drain each count as consumption.
        boolean consumed = itemConsumed;
        for (IGregTechTileEntity port : ports) {
            consumed |= TestLabSupply.replenished(port) > 0;
            // Energy hatches are refilled every tick; a drop below capacity since the last refill counts as consumption.
            if (port.getMetaTileEntity() instanceof MTEHatchEnergy) {
                if (energyPrimed && port.getStoredEU() < port.getEUCapacity()) energyConsumed = true;
                ((BaseMetaTileEntity) port).setStoredEU(port.getEUCapacity());
                energyPrimed = true;
            }
        }
        consumed |= energyConsumed;
        String output = observedOutput();
        // The heavy turbine is judged entirely by its probe. This branch returns either null or
        // PASS and never FAIL, so a failure surfaces elsewhere.
        if (machineId == MetaTileEntityID.HEAVY_STEAM_TURBINE) {
            if (heavyTurbineProbe == null)
                heavyTurbineProbe = new TestLabHeavySteamTurbineProbe(
                        (MTEHeavySteamTurbine) multi,
                        ports, elapsedTicks, variant == 3);
            String evidence = heavyTurbineProbe.tick(elapsedTicks);
            return evidence == null
                    ? null
                    : result(TestLabReport.Status.PASS,
                            "structure=PASS production=PASS " + evidence);
        }
        // A pass needs matching output, real consumption and evidence that the focused hatch took
        // part. A diagnosed problem flips the status to FAIL while keeping the evidence.
        if (!output.isEmpty() && consumed && focusedPortUsed())
            return result(diagnosedProblem.isEmpty() ? TestLabReport.Status.PASS : TestLabReport.Status.FAIL,
                "structure=PASS production=PASS real_input_consumption=true diagnosedProblem="
                    + diagnosedProblem + " observed=" + output + " expected=" + expected
                    + " redstoneSignalCycle=" + (targetId == MetaTileEntityID.REDSTONE_HATCH ? "0_15_0" : "not_applicable")
                    + " processingTicks=" + (elapsedTicks - startedProcessing));
        // Fails once the controller is no longer allowed to work more than 120 ticks after
        // processing began.
        if (!controller.isAllowedToWork() && elapsedTicks - startedProcessing > 120)
            return result(TestLabReport.Status.FAIL, "structure=" + (multi.mMachine ? "PASS" : "FAIL")
                + " production=FAIL machine stopped naturally; " + debug(world));
        // Remembered so that debug can show the last unfinished sample.
        lastState = "observed=" + output + " consumed=" + consumed + " focusedPortUsed=" + focusedPortUsed();
        return null;
    }

    /**
     * Builds the port requests and the expected output in four stages: pick a recipe, choose a
     * steam fuel input, add ports for the recipe, then add machine-specific ports and
     * expectations. The same list serves both fresh installs and existing-layout matching.
     */
    private void prepare(WorldServer world) throws Exception {
        switch (machineId) {
            case LARGE_COKE_OVEN, REINFORCED_BRICK_BLAST_FURNACE, LARGE_STEAM_FURNACE, ATMOSPHERIC_CENTRIFUGE,
                 SIEMENS_MARTIN_FURNACE, AMMONIA_PLANT -> selectRecipe(multi.getRecipeMap());
            // Uses furnace recipes and hands the LV furnace stack to the controller at index 1.
            case KINETIC_PROCESSING_ARRAY -> { selectRecipe(RecipeMaps.furnaceRecipes); controller.func_70299_a(1, basicFurnace()); }
            default -> {}
        }
        // Primitive ovens and four named machines get no steam input; every other host does.
        boolean primitive = machineId == MetaTileEntityID.LARGE_COKE_OVEN || machineId == MetaTileEntityID.REINFORCED_BRICK_BLAST_FURNACE;
        boolean steam = !primitive && machineId != MetaTileEntityID.LARGE_GEOTHERMAL_STEAM_BOILER
                && machineId != MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY
                && machineId != MetaTileEntityID.TCDS_CONTROLLER
                && machineId != MetaTileEntityID.SPACETIME_CALIBRATION;
        if (steam) {
            // Later conditions override earlier ones. For example, a Siemens-Martin furnace starts
            // with Steam and ends up with superheated steam.
            FluidStack fuel = Materials.Steam.getGas(1L);
            if (machineId == MetaTileEntityID.HEAVY_STEAM_TURBINE && variant == 3) fuel = GTModHandler.getSuperHeatedSteam(1);
            if (machineId == MetaTileEntityID.SIEMENS_MARTIN_FURNACE || machineId == MetaTileEntityID.KINETIC_PROCESSING_ARRAY
                    || machineId == MetaTileEntityID.SINGULARITY_DRILLING_HUB) fuel = fluid("ic2superheatedsteam");
            if (machineId == MetaTileEntityID.VEIN_STEAM_PYROLYZER
                    || targetId == MetaTileEntityID.PRESSURE_STEAM_HATCH
                    || targetId == MetaTileEntityID.PRESSURE_STEAM_COOLING_HATCH) fuel = fluid("ic2superheatedsteam");
            if (machineId == MetaTileEntityID.CRITICAL_SINGULARITY_COMPRESSOR) fuel = fluid("densesupercriticalsteam");
            if (machineId == MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER) fuel = fluid("supercriticalsteam");
            // The kinetic array takes a pressure steam hatch and an LV energy hatch instead of the
            // usual HV input hatch.
            if (machineId == MetaTileEntityID.KINETIC_PROCESSING_ARRAY) {
                add(MetaTileEntityID.PRESSURE_STEAM_HATCH.ID, true, "required pressure steam input", fuel);
                add(nativeId(ItemList.Hatch_Energy_LV.get(1L)), true, "LV energy within tier1 casing limit", null);
            } else addInput(fuel);
        }
        if (recipe != null) {
            // Adds an item bus only when the recipe has item inputs, and an output bus only when
            // it has item outputs.
            if (recipe.mInputs.length > 0) busInput(true);
            if (recipe.mOutputs.length > 0) busOutput(true);
            for (FluidStack fluid : recipe.mFluidInputs) if (fluid != null) addInput(fluid);
            for (FluidStack output : recipe.mFluidOutputs) if (output != null) { output(true); expectedFluids.add(output.copy()); }
            // Only outputs with a positive stack size become expected items.
            for (ItemStack output : recipe.mOutputs) if (output != null && output.field_77994_a > 0) expectedItems.add(output.func_77946_l());
            // For example, a 100-tick 16-EU recipe gives "recipe:100t/16EU inputs=[...]".
            expected = "recipe:" + recipe.mDuration + "t/" + recipe.mEUt + "EU inputs=" + Arrays.toString(recipe.mInputs);
        }
        switch (machineId) {
            case SIEMENS_MARTIN_FURNACE -> addInput(Materials.Air.getGas(1));
            // Both outputs are optional, so a missing bus or hatch does not block the test.
            case AMMONIA_PLANT -> { addInput(Materials.NatruralGas.getGas(1)); busOutput(false); output(false); }
            case AIR_COMPRESSOR -> { output(true); expect(Materials.Air.getGas(1)); }
            case STEAM_FLUID_DRILL -> { output(true); expect(Materials.Water.getFluid(1)); }
            // The expected text starts with "ore item", which lets observedOutput accept any item
            // in the bus.
            case CRUST_STEAM_BORER, SINGULARITY_CRUST_STEAM_BORER -> { busOutput(true); expected="ore item from real Overworld drop pool"; }
            case VEIN_STEAM_PYROLYZER -> expected="underground reservoir growth";
            case STEAM_SINGULARITY_ENTANGLER -> { busOutput(true); expectedItems.add(GTSRItemList.SteamEntangledSingularity.get(1)); expected="SteamEntangledSingularity"; }
            case CRITICAL_SINGULARITY_COMPRESSOR -> { busOutput(true); expectedItems.add(GTSRItemList.CriticalSteamEntangledSingularity.get(1)); expected="CriticalSteamEntangledSingularity"; }
            case DENSE_STATE_MANIPULATOR -> {
                busInput(true); busOutput(false); output(true);
                expect(fluid("densesteam"));
            }
            case GEAR_STEAM_COMPRESSOR -> { output(true); expect(fluid("ic2superheatedsteam")); }
            case LARGE_GEOTHERMAL_STEAM_BOILER -> { addInput(fluid("lava")); addInput(Materials.Water.getFluid(1)); busOutput(false); output(true); expect(Materials.Steam.getGas(1)); }
            case LARGE_SOLAR_OVERPRESSURE_ARRAY -> {
                addInput(Materials.Water.getFluid(1));
                add(MetaTileEntityID.STEAM_OUTPUT_HATCH.ID, true, "steam output", null);
                expect(Materials.Steam.getGas(1));
            }
            case TCDS_CONTROLLER -> { addInput(Materials.Methane.getGas(1)); addInput(Materials.Air.getGas(1)); addInput(fluid("ic2distilledwater")); add(nativeId(ItemList.Hatch_AutoMaintenance.get(1L)), true, "automatic maintenance", null); add(nativeId(ItemList.Hatch_Muffler_HV.get(1L)), true, "real muffler", null); output(true); expect(Materials.Steam.getGas(1)); }
            // Success for these hosts is EU appearing in the dynamo, found by observedOutput.
            case MEGA_STEAM_TURBINE_ARRAY , HEAVY_STEAM_TURBINE-> { add(nativeId(ItemList.Hatch_Dynamo_IV.get(1L)), true, "real dynamo", null); output(false); expected="EU in real dynamo"; }
            case SPACETIME_CALIBRATION -> { add(nativeId(ItemList.Hatch_Energy_LuV.get(1L)), true, "LuV energy", null); add(nativeId(ItemList.Hatch_AutoMaintenance.get(1L)), true, "automatic maintenance", null); expected="portal activation"; }
            default -> {}
        }
    }

    /**
     * Puts the hatch under test into the host's request list. Cooling and redstone hatches are
     * added as an extra required port. Other hatches replace the first request that matches their
     * role. If nothing matches, it throws.
     */
    private void focusHatchRequests() {
        if (targetId == machineId) return;
        if (targetId == MetaTileEntityID.STEAM_COOLING_HATCH
                || targetId == MetaTileEntityID.PRESSURE_STEAM_COOLING_HATCH
                || targetId == MetaTileEntityID.REDSTONE_HATCH) {
            add(targetId.ID, true, "focused attached hatch", null);
            return;
        }
        for (int i = 0; i < requests.size(); i++) {
            PortRequest request = requests.get(i);
            boolean replace = switch (targetId) {
                case STEAM_INPUT_HATCH_GENERIC, PRESSURE_STEAM_HATCH, OVERPRESSURE_TURBINE_INPUT_HATCH ->
                    request.fluid != null && (request.fluid.isFluidEqual(Materials.Steam.getGas(1))
                        || request.fluid.isFluidEqual(fluid("ic2superheatedsteam")));
                case MEGA_AIR_INPUT_HATCH -> request.fluid != null
                    && request.fluid.isFluidEqual(Materials.Air.getGas(1));
                case DISTILLED_WATER_HATCH -> request.fluid != null
                    && request.fluid.isFluidEqual(Materials.Water.getFluid(1));
                // For output-type targets, the first fluid-less request whose meta tile is an
                // MTEHatchOutput is replaced.
                default -> request.fluid == null && GregTechAPI.METATILEENTITIES[request.meta] instanceof MTEHatchOutput;
            };
            if (replace) {
                requests.set(i, new PortRequest(targetId.ID, true,
                    "focused " + targetId, targetId == MetaTileEntityID.DISTILLED_WATER_HATCH ? null : request.fluid));
                return;
            }
        }
        throw new IllegalStateException("No matching host port request for " + targetId);
    }

    /**
     * Each target needs its own evidence. The redstone hatch needs a full cycle on the host. A
     * distilled-water hatch must be partly drained, so a full or empty tank does not count. An
     * output hatch must hold fluid. Anything else needs a supply refill.
     */
    private boolean focusedPortUsed() {
        if (targetId == machineId) return true;
        if (focusedPort == null) return false;
        if (targetId == MetaTileEntityID.REDSTONE_HATCH) {
            return ((MTEGTSRRedstoneHatch) focusedPort.getMetaTileEntity()).getController() == multi
                && redstoneSawInitialLow && redstoneSawHigh && redstoneSawFinalLow;
        }
        if (targetId == MetaTileEntityID.DISTILLED_WATER_HATCH) {
            MTEBasicTank hatch = (MTEBasicTank) focusedPort.getMetaTileEntity();
            FluidStack stack = hatch.getFluid();
            return stack != null && stack.amount > 0 && stack.amount < hatch.getCapacity();
        }
        if (focusedPort.getMetaTileEntity() instanceof MTEHatchOutput output) {
            FluidStack stack = output.getFluid();
            return stack != null && stack.amount > 0;
        }
        return TestLabSupply.replenished(focusedPort) > 0;
    }

    /**
     * A sample counts only if all six sides agree. lastRedstoneSignal keeps the side read last.
     * Highs before an initial low are ignored, and a low after a high closes the cycle.
     */
    private void sampleRedstone() {
        if (targetId != MetaTileEntityID.REDSTONE_HATCH || focusedPort == null) return;
        MTEGTSRRedstoneHatch hatch = (MTEGTSRRedstoneHatch) focusedPort.getMetaTileEntity();
        if (hatch.getController() != multi) return;
        boolean allLow = true, allHigh = true;
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            int actual = focusedPort.getStrongOutputRedstoneSignal(side);
            lastRedstoneSignal = actual;
            allLow &= actual == 0;
            allHigh &= actual == 15;
        }
        double working = hatch.readValue("working");
        if (working == 0 && allLow) {
            if (redstoneSawHigh) redstoneSawFinalLow = true;
            else redstoneSawInitialLow = true;
        }
        if (working == 1 && allHigh && redstoneSawInitialLow) redstoneSawHigh = true;
    }

    /**
     * Leaves recipe null when the map is null or no candidate qualifies, and prepare then skips
     * the recipe ports. The furnace map is queried directly at voltage 128 with three block
     * inputs, and it throws if none smelts.
     */
    private void selectRecipe(RecipeMap<?> map) {
        if (map == null) return;
        if (map == RecipeMaps.furnaceRecipes) {
            for (Block block : new Block[]{Blocks.field_150347_e, Blocks.field_150354_m, Blocks.field_150366_p}) {
                GTRecipe found = map.findRecipeQuery().items(new ItemStack(block)).voltage(128).find();
                if (found != null) {
                    recipe = found;
                    setup += " recipe_source=real_dynamic_FurnaceBackend_lookup;";
                    return;
                }
            }
            throw new IllegalStateException("Real furnace backend returned no recipe for lab's ordinary smelting inputs");
        }
        List<GTRecipe> candidates = new ArrayList<>();
        for (GTRecipe candidate : map.getAllRecipes()) {
            // Rejects recipes with non-positive or over-100,000 duration, EUt above 128, or
            // special items. For the atmospheric centrifuge it also requires exactly one Air input
            // and at most 6000 ticks.
            if (candidate.mDuration <= 0 || candidate.mDuration > 100_000 || candidate.mEUt > 128
                    || candidate.mSpecialItems != null
                    || (machineId == MetaTileEntityID.ATMOSPHERIC_CENTRIFUGE
                    && (candidate.mFluidInputs.length != 1
                    || !candidate.mFluidInputs[0].isFluidEqual(Materials.Air.getGas(1))
                    || candidate.mDuration > 6000))) continue;
            // Deterministic means there is any fluid output, or an item output whose chance equals
            // 10,000.
            boolean deterministic = candidate.mFluidOutputs.length > 0;
            for (int i = 0; i < candidate.mOutputs.length; i++) {
                if (candidate.mOutputs[i] != null && candidate.getOutputChance(i) == 10_000) deterministic = true;
            }
            if (deterministic) candidates.add(candidate);
        }
        // Sorts by EUt × 100,000 + duration × 10 + input counts. For example, 8 EUt, 200 ticks,
        // one item and no fluid gives 802,001. Ties break on the text of the inputs, so the pick
        // is repeatable.
        candidates.sort(Comparator.comparingLong((GTRecipe r) -> r.mEUt * 100_000L + r.mDuration * 10L +
                r.mInputs.length + r.mFluidInputs.length).thenComparing(r -> Arrays.toString(r.mInputs) + Arrays.toString(r.mFluidInputs)));
        if (!candidates.isEmpty()) recipe = candidates.get(0);
    }

    /**
     * Fills every input the run needs before the controller starts. Auto-maintenance hatches get
     * their consumables slot by slot. The recipe's item inputs go one per slot into the first
     * input bus, and a few machines get machine-specific setup.
     */
    private void seedInputs() throws Exception {
        for (IGregTechTileEntity port : ports) {
            if (port.getMetaTileEntity() instanceof MTEHatchMaintenance maintenance
                    && maintenance.mAuto) {
                ItemStack[] costs = MTEHatchMaintenance.getAutoMaintenanceInputs();
                IInventory inventory = port;
                // Throws rather than drop supplies when the hatch has fewer slots than there are
                // costs.
                if (costs.length > inventory.func_70302_i_())
                    throw new IllegalStateException("Auto-maintenance supplies exceed actual hatch inventory");
                for (int slot = 0; slot < costs.length; slot++) {
                    if (costs[slot] != null) inventory.func_70299_a(slot, costs[slot].func_77946_l());
                }
                setup += " maintenance=real_autorepair_consumables;";
            }
        }
        if (recipe != null) {
            IGregTechTileEntity bus = firstPort(MTEHatchInputBus.class);
            // Item inputs without an input bus throw, while a recipe with no item inputs is fine
            // without one.
            if (recipe.mInputs.length > 0 && bus == null)
                throw new IllegalStateException("No real input bus for selected recipe");
            if (bus != null) {
                IInventory inventory = bus;
                int slot = 0;
                for (ItemStack input : recipe.mInputs) {
                    if (input == null) continue;
                    if (slot >= inventory.func_70302_i_())
                        throw new IllegalStateException("Recipe inputs exceed bus capacity");
                    ItemStack copy = input.func_77946_l();
                    // Stacks of size 0 are raised to 1 so that something is actually placed.
                    copy.field_77994_a = Math.max(1, copy.field_77994_a);
                    inventory.func_70299_a(slot++, copy);
                }
            }
        }
        if (machineId == MetaTileEntityID.DENSE_STATE_MANIPULATOR) {
            IGregTechTileEntity bus = firstPort(MTEHatchInputBus.class);
            if (bus != null) bus.func_70299_a(0,
                GTSRItemList.CriticalSteamEntangledSingularity.get(1));
        }
        // Points the borer's dimension fields at 0 and invokes its declared calculateDropMap, so
        // the drop pool is built for that dimension rather than the lab's.
        if (machineId == MetaTileEntityID.CRUST_STEAM_BORER) {
            setup += " lab_dimension_gate=REJECTED; environment=instance_Overworld_pool_fixture;";
            setField(multi, "mCurrentDimId", 0);
            setField(multi, "canMineInCurrentDim", true);
            Method method = MTECrustSteamBorer.class.getDeclaredMethod("calculateDropMap");
            method.setAccessible(true);
            method.invoke(multi);
        }
        if (machineId == MetaTileEntityID.VEIN_STEAM_PYROLYZER) {
            // Block coordinates shift down by 4 to give chunk coordinates. For example, x = -17
            // becomes chunk -2.
            deposit = new TestLabUnderground((WorldServer) controller.getWorld(), controller.getXCoord() >> 4, controller.getZCoord() >> 4);
            initialDeposit = deposit.amount();
            setup += " resource=real_GT_underground_deposit_in_lab_chunk;";
        }
        // Uses the dimension display item when the aggregator accepts it. Otherwise it sets the
        // dimension id to 0, and if an item existed but was rejected, it records diagnosedProblem,
        // which later turns a pass into FAIL.
        if (machineId == MetaTileEntityID.SINGULARITY_CRUST_STEAM_BORER) {
            ItemStack dimension = dimensionItem();
            MTECrustMatterAggregator aggregator = (MTECrustMatterAggregator) multi;
            if (dimension != null && MTECrustMatterAggregator.isDimensionDisplayItem(dimension)) {
                aggregator.getPluginSlotInventory().func_70299_a(0, dimension);
                setup += " resource=real_Overworld_dimension_display_item;";
            } else {
                if (dimension != null)
                    diagnosedProblem = "native_dimension_display_gate_rejected_registered_item class="
                            + dimension.func_77973_b().getClass().getName();
                aggregator.mCurrentDimId = 0;
                setup += " lab_native_dimension_gate=REJECTED; environment=instance_Overworld_pool_fixture; dimension_item="
                    + (dimension == null ? "optional_plugin_unavailable" : "native_gate_rejected") + ";";
            }
            aggregator.forceRefreshPool();
        }
    }

    /**
     * Only the first call records, so resumeExisting and phase 1 cannot take a second, later
     * snapshot.
     */
    private void captureBeforeThermalFixture() {
        if (!beforeThermalFixtureSnapshots.isEmpty()) return;
        beforeThermalFixtureSnapshots.add(TestLabFixtures.snapshot(controller));
        for (IGregTechTileEntity port : ports)
            beforeThermalFixtureSnapshots.add(TestLabFixtures.snapshot(port));
    }

    /**
     * Raises one thermal field per machine to at least its target and never lowers it. preheated
     * is true only if the value changed. For example, a furnace already at 2.0 keeps 2.0, and
     * preheated stays false.
     */
    private void preheatFixture() {
        String key;
        double before;
        double target;
        double readback;
        switch (machineId) {
            case SIEMENS_MARTIN_FURNACE -> {
                var machine = (MTESiemensMartinFurnace) multi;
                key = "mFurnaceTemperature";
                before = machine.mFurnaceTemperature;
                target = Math.max(before, 1.5D);
                machine.mFurnaceTemperature = target;
                readback = machine.mFurnaceTemperature;
            }
            case AMMONIA_PLANT -> {
                var machine = (MTEAmmoniaPlant) multi;
                key = "mHeatLevel";
                before = machine.mHeatLevel;
                target = Math.max(before, 10_000D);
                // The ammonia heat level is an int, so the target is cast down.
                machine.mHeatLevel = (int) target;
                readback = machine.mHeatLevel;
            }
            case STEAM_SINGULARITY_ENTANGLER, CRITICAL_SINGULARITY_COMPRESSOR -> {
                var machine = (MTESingularityMachineBase) multi;
                key = "mHeat";
                before = machine.mHeat;
                target = Math.max(before, 0.99D);
                machine.mHeat = target;
                readback = machine.mHeat;
            }
            case LARGE_GEOTHERMAL_STEAM_BOILER -> {
                var machine = (MTELargeGeothermalSteamBoiler) multi;
                key = "mHeat";
                before = machine.mHeat;
                target = Math.max(before, 1D);
                machine.mHeat = target;
                readback = machine.mHeat;
            }
            default -> {
                return;
            }
        }
        // Counted even when the value was already at or above the target.
        directThermalWrites++;
        preheated = before != readback;
        thermalFixture.put("scope", "FUNCTION_TEST_PREHEAT_ACCELERATION; natural preheat and thermal save compatibility are not established");
        thermalFixture.put("machineClass", multi.getClass().getName());
        thermalFixture.put("field", key);
        thermalFixture.put("persistedNbtKey", key);
        thermalFixture.put("before", before);
        thermalFixture.put("target", target);
        thermalFixture.put("readback", readback);
        thermalFixture.put("valueChanged", preheated);
        thermalFixture.put("writeMethod", "explicit public thermal field; no full machine NBT reload");
        thermalFixture.put("afterCanonicalCheck", formed);
        thermalFixture.put("beforeFixtureControllerAndStockSnapshots",
                new ArrayList<>(beforeThermalFixtureSnapshots));
    }

    /**
     * Always reports zero NBT writes, alongside the count of direct field writes and a copy of the
     * fixture details.
     */
    Map<String, Object> thermalFixtureEvidence() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("thermalFixtureApplied", directThermalWrites > 0);
        result.put("thermalNbtFixture", false);
        result.put("thermalNbtWrites", 0);
        result.put("directThermalWrites", directThermalWrites);
        result.put("fixture", new LinkedHashMap<>(thermalFixture));
        return result;
    }

    /**
     * Returns the first evidence found, in order: deposit growth, an active portal, dynamo EU, an
     * expected fluid, then an expected item. An empty string means nothing was found yet.
     */
    private String observedOutput() throws Exception {
        if (deposit != null && deposit.amount() > initialDeposit)
            return "underground_GT_internal_growth=" + (deposit.amount() - initialDeposit);
        if (multi instanceof MTESpacetimeCalibration spacetime && spacetime.isPortalActive())
            return "portalActive=true after real 600 tick preheat";
        for (IGregTechTileEntity port : ports) {
            IMetaTileEntity mte = port.getMetaTileEntity();
            if (mte instanceof MTEHatchDynamo && port.getStoredEU() > 0)
                return "dynamoEU=" + port.getStoredEU();
            if (mte instanceof MTEHatchOutput output) {
                FluidStack found = output.getFluid();
                if (found != null && found.amount > 0)
                    for (FluidStack wanted : expectedFluids)
                        if (found.isFluidEqual(wanted)) return found.getFluid().getName() + "=" + found.amount;
            }
            if (mte instanceof MTEHatchOutputBus) {
                IInventory inventory = port;
                for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
                    ItemStack found = inventory.func_70301_a(slot);
                    if (found == null || found.field_77994_a < 1) continue;
                    // Borers expect no specific item, so any non-empty slot in the output bus
                    // counts.
                    if (expectedItems.isEmpty() && expected.startsWith("ore item")) return found.toString();
                    for (ItemStack wanted : expectedItems)
                        if (found.func_77969_a(wanted)) return found.toString();
                }
            }
        }
        return "";
    }

    /**
     * Tests a standalone tank with a fill-then-drain round trip. The first sample that fills at
     * all decides the result, and the drain must return the same fluid and amount. For example,
     * 1000 filled and 1000 drained passes. Unregistered samples are skipped. With no tank, or
     * nothing accepted, the result is BLOCKED.
     */
    private TestLabReport.Result singleBlock(WorldServer world, int elapsedTicks) {
        if (elapsedTicks < 5) return null;
        IMetaTileEntity mte = controller.getMetaTileEntity();
        if (mte instanceof MTEBasicTank tank) {
            FluidStack[] samples = new FluidStack[]{Materials.Steam.getGas(1000), fluidOrNull("ic2superheatedsteam", 1000), Materials.Water.getFluid(1000), Materials.Air.getGas(1000)};
            for (FluidStack sample : samples) {
                if (sample == null) continue;
                int filled = tank.fill(ForgeDirection.UNKNOWN, sample, true);
                if (filled <= 0) continue;
                FluidStack drained = tank.drain(ForgeDirection.UNKNOWN, new FluidStack(sample, filled), true);
                return drained != null && drained.isFluidEqual(sample) && drained.amount == filled
                        ? result(TestLabReport.Status.PASS, "structure=NOT_APPLICABLE function=PASS real_fill_drain_roundtrip=" + filled + " " + sample.getFluid().getName() + "; production=NOT_APPLICABLE")
                        : result(TestLabReport.Status.FAIL, "structure=NOT_APPLICABLE function=FAIL fill=" + filled + " drain=" + drained);
            }
        }
        return result(TestLabReport.Status.BLOCKED, "structure=NOT_APPLICABLE production=NOT_TESTED dependent module requires its dedicated host scenario; controller placed only");
    }

    @Override
    public void stop(WorldServer world) {
        // Removes supplies before disabling, then stops the multiblock and restores any deposit it
        // changed.
        for (IGregTechTileEntity port : ports) { TestLabSupply.remove(port); port.disableWorking(); }
        if (controller != null) { controller.disableWorking(); if (multi != null) multi.stopMachine(ShutDownReasonRegistry.NONE); }
        if (deposit != null) deposit.restore();
    }

    /**
     * Used in stall failures and elsewhere. It joins the redstone cycle flags, phase, setup and
     * snapshots, and adds solar or thermal evidence only when those fixtures were recorded.
     */
    @Override
    public String debug(WorldServer world) {
        StringBuilder debug = new StringBuilder().append("diagnosedProblem=").append(diagnosedProblem)
            .append(" redstoneCycle=").append(redstoneSawInitialLow).append('/')
            .append(redstoneSawHigh).append('/').append(redstoneSawFinalLow)
            .append(" lastStrongRedstone=").append(lastRedstoneSignal)
            .append(" phase=").append(phase)
            .append(" structure=").append(formed)
            .append(" setup=").append(setup).append(" preheated=").append(preheated).append(" expected=").append(expected)
            .append(" last=").append(lastState).append(" supply=").append(TestLabSupply.describe(world)).append(' ')
            .append(TestLabFixtures.snapshot(controller));
        for (IGregTechTileEntity port : ports) debug.append(" port{").append(TestLabFixtures.snapshot(port)).append('}');
        if (!solarEnvironmentFixture.isEmpty())
            debug.append(" solarEnvironment=").append(solarEnvironmentEvidence());
        if (!thermalFixture.isEmpty())
            debug.append(" thermalFixture=").append(thermalFixtureEvidence());
        return debug.toString();
    }

    /**
     * Appends the setup notes, the preheat flag, the target and the focused port id. Thermal
     * evidence is always attached, but solar evidence only when it was recorded.
     */
    private TestLabReport.Result result(TestLabReport.Status status, String detail) {
        Map<String, Object> evidence = new LinkedHashMap<>();
        if (!solarEnvironmentFixture.isEmpty())
            evidence.put("solarEnvironmentFixture", solarEnvironmentEvidence());
        evidence.put("thermalFixture", thermalFixtureEvidence());
        return new TestLabReport.Result(status, detail + " setup=" + setup
            + " preheated=" + preheated + " target=" + targetId
            + " focusedPort=" + (focusedPort == null ? "none" : focusedPort.getMetaTileID())
            + " " + (controller == null ? ""
            : "controller=" + controller.getXCoord() + "," + controller.getYCoord() + "," + controller.getZCoord()),
            evidence);
    }

    /**
     * Each helper adds an HV hatch request whose meta id comes from the ItemList stack through
     * nativeId.
     */
    private void addInput(FluidStack fluid) { add(nativeId(ItemList.Hatch_Input_HV.get(1L)), true, "input " + fluid.getFluid().getName(), fluid); }
    private void output(boolean required) { add(nativeId(ItemList.Hatch_Output_HV.get(1L)), required, "fluid output", null); }
    private void busInput(boolean required) { add(nativeId(ItemList.Hatch_Input_Bus_HV.get(1L)), required, "item input", null); }
    private void busOutput(boolean required) { add(nativeId(ItemList.Hatch_Output_Bus_HV.get(1L)), required, "item output", null); }
    private void add(int meta, boolean required, String role, FluidStack fluid) { requests.add(new PortRequest(meta, required, role, fluid)); }
    /**
     * Overwrites the expected text, so the last call before a result wins.
     */
    private void expect(FluidStack output) { expectedFluids.add(output); expected = output.getFluid().getName(); }
    private static int nativeId(ItemStack stack) { return stack.func_77960_j(); }

    /**
     * Returns the first matching port in install order, or null.
     */
    private IGregTechTileEntity firstPort(Class<?> type) {
        for (IGregTechTileEntity port : ports)
            if (type.isInstance(port.getMetaTileEntity())) return port;
        return null;
    }

    /**
     * Sums stack sizes over input buses only, ignoring fluids and other hatches.
     */
    private long countInputItems() {
        long count = 0L;
        for (IGregTechTileEntity port : ports) {
            if (port.getMetaTileEntity() instanceof MTEHatchInputBus) {
                IInventory inventory = port;
                for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
                    ItemStack stack = inventory.func_70301_a(slot);
                    if (stack != null) count += stack.field_77994_a;
                }
            }
        }
        return count;
    }

    /**
     * Unlike fluidOrNull, this throws when the fluid name is unregistered.
     */
    private static FluidStack fluid(String name) {
        FluidStack stack = fluidOrNull(name, 1);
        if (stack == null) throw new IllegalStateException("Missing registered fluid " + name);
        return stack;
    }

    private static FluidStack fluidOrNull(String name, int amount) { return FluidRegistry.getFluidStack(name, amount); }

    /**
     * Picks the first registry entry whose class name contains BasicMachine, whose getRecipeMap
     * returns the furnace map, and whose mTier is 1. Entries without getRecipeMap are skipped. Any
     * other failure propagates.
     */
    private static ItemStack basicFurnace() throws Exception {
        for (IMetaTileEntity mte : GregTechAPI.METATILEENTITIES) {
            if (mte == null || !mte.getClass().getSimpleName().contains("BasicMachine")) continue;
            try {
                Object map = mte.getClass().getMethod("getRecipeMap").invoke(mte);
                if (map == RecipeMaps.furnaceRecipes && TestLabStructure.readInt(mte, "mTier") == 1)
                    return mte.getStackForm(1L);
            } catch (NoSuchMethodException ignored) {}
        }
        throw new IllegalStateException("No registered LV furnace for kinetic array");
    }

    /**
     * Tries two class names and, for each, two static methods taking one string. It returns the
     * first stack produced, or null when neither class or method exists.
     */
    private static ItemStack dimensionItem() throws Exception {
        for (String name : new String[]{"gtneioreplugin.plugin.item.ItemDimensionDisplay", "pers.gwyog.gtneioreplugin.plugin.item.ItemDimensionDisplay"}) {
            try {
                Class<?> display = Class.forName(name);
                for (String method : new String[]{"getItem", "getDimensionStack"}) {
                    try {
                        return (ItemStack) display.getMethod(method, String.class).invoke(null, "Ow");
                    } catch (NoSuchMethodException ignored) {}
                }
            } catch (ClassNotFoundException ignored) {}
        }
        return null;
    }

    /**
     * Walks up the superclasses until the declared field is found, and throws NoSuchFieldException
     * if none has it.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * One port wanted for the structure: its meta id, whether its absence blocks the test, a role
     * label for messages, and an optional fluid to supply after install. A null fluid means it is
     * not pre-filled.
     */
    private static final class PortRequest {
        final int meta; final boolean required; final String role; final FluidStack fluid;
        PortRequest(int meta, boolean required, String role, FluidStack fluid) {
            this.meta = meta; this.required = required; this.role = role; this.fluid = fluid;
        }
    }
}
