/*
 * Drives one lab test of a critical machine through a fixed sequence of phases: building the loom
 * by hand, registering every structure voxel for tracking, letting normal construction finish,
 * fitting real hatches and stock, then watching one 400-tick batch and checking what it used and
 * produced. start sets up the fixtures and must run before tick, which does one step of the
 * current phase per call and returns null while work remains or a Result once the test ends. Each
 * per-kind prepare method stores expected amounts in shared fields, and the matching verify method
 * compares them with real hatch contents, stored EU and wireless balances. A solar run overrides a
 * cached power factor through reflection, and both result and stop put it back.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.critical.CompoundRecipe;
import com.velvelia.gtsr.common.critical.CriticalChemicalRecipes;
import com.velvelia.gtsr.common.critical.CriticalEnergyMath;
import com.velvelia.gtsr.common.critical.CriticalEnergyRuntime;
import com.velvelia.gtsr.common.critical.CriticalGTRecipes;
import com.velvelia.gtsr.common.critical.CriticalGeometry;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalRenderAnchors;
import com.velvelia.gtsr.common.critical.CriticalRuntime;
import com.velvelia.gtsr.common.critical.CriticalSolarPolicy;
import com.velvelia.gtsr.common.critical.CriticalStellarPolicy;
import com.velvelia.gtsr.common.critical.CriticalStructures;
import com.velvelia.gtsr.common.critical.CriticalTier;
import com.velvelia.gtsr.common.critical.CriticalWorldData;
import com.velvelia.gtsr.common.critical.recipe.RecipeMatch;
import com.velvelia.gtsr.common.debug.MachineDebugRegistry;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.mojang.authlib.GameProfile;

import gregtech.api.enums.GTValues;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.Mods;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeConstants;
import gregtech.api.util.GTUtility;
import gregtech.common.misc.WirelessNetworkManager;
import gregtech.common.misc.spaceprojects.SpaceProjectManager;

import gtnhintergalactic.config.IGConfig;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

/**
 * The key "loom" tests only the construction path toward a SUN target and ends as soon as that
 * structure validates; any other key names a kind and also runs that kind's production fixture.
 */
public final class TestLabCriticalTask implements TestLabTask {
    /**
     * Lower-cased key from the constructor, reused in the task id and display name.
     */
    private final String key;
    private final CriticalMachineKind kind;
    /**
     * True only for the key "loom"; kind is then forced to SUN.
     */
    private final boolean loomOnly;
    private MTECriticalMachine machine;
    private CriticalMachineState state;
    private IGregTechTileEntity tile;
    private FakePlayer player;
    private TestLabStructure loom;
    /**
     * Phases advance strictly in declaration order, and tick never moves back to an earlier phase.
     */
    private enum Phase { LOOM, TRACK, CONSTRUCT, PREPARE, RUN }
    private Phase phase;
    /**
     * Structure voxels plus optional work ports, registered with the fixtures in slices of at most
     * 256 per tick; trackingCursor is the index of the next voxel to register.
     */
    private List<CriticalGeometry.Voxel> tracked;
    private int trackingCursor;
    /**
     * Elapsed tick at which CONSTRUCT or RUN began, used for that phase's timeout.
     */
    private int phaseStarted;
    /**
     * Latched true once a 400-tick batch is seen in progress, so that a later empty batch id or
     * cleared "funded" flag counts as completion rather than as not yet started.
     */
    private boolean sawBatch;
    private MTEHatchInput fluidInput;
    private MTEHatchOutput fluidOutput;
    private MTEHatchInputBus itemInput;
    private MTEHatchOutputBus itemOutput;
    /**
     * Set only by the recipe-map fixture; when non-null it picks the verifyRecipe branch in RUN.
     */
    private RecipeMatch expectedRecipe;
    private ItemStack[] initialItems;
    private FluidStack[] initialFluids;
    private FluidStack sourceFluid, targetFluid;
    /**
     * For SOLAR and TURBINE: litres put into the input hatch, litres that must leave it, and
     * litres of target fluid that must appear in the output hatch.
     */
    private long suppliedFluid, consumedFluid, expectedFluid;
    private long initialEnergy;
    /**
     * Wireless EU of the test owner before the batch, and the exact increase the batch must add.
     */
    private BigInteger wirelessBefore, expectedWireless;
    private String production = "";
    /**
     * Live cached map read by reflection; non-null exactly while the solar factor is overridden,
     * which is how result and restoreSolarFactor know a restore is owed.
     */
    private Map<String, Double> leasedSolarFactors;
    private String solarFactorKey;
    /**
     * Whether the key existed before the override and its old value, so restore can either put it
     * back or remove it.
     */
    private boolean originalSolarFactorPresent;
    private Double originalSolarFactorEntry;
    private String solarEnvironment = "";
    /**
     * Parallel lists: index i holds an input hatch and the fluid stock loaded into it, so
     * verification checks each hatch only for its own fluid.
     */
    private final List<MTEHatchInput> reactionInputs = new ArrayList<>();
    private final List<FluidStack> reactionStock = new ArrayList<>();
    private MTEHatchInput stellarFuel;
    private MTEHatchOutput stellarPlasma;
    private GTRecipe fusionRecipe;
    private ItemStack circuitBefore;
    /**
     * Bitmasks: bit n is set once the foundation phase or construction stage n has been observed
     * during CONSTRUCT.
     */
    private int foundationPhases;
    private int constructionStages;
    /**
     * SUN only: ticks whose runtime data reported a sustain payment, and total EU drained from the
     * buffer, measured against the level left after the last refill.
     */
    private int sustainTicks;
    private long suppliedEnergy;
    private long lastStoredEnergy;
    /**
     * Any key other than "loom" must match a CriticalMachineKind constant after upper-casing,
     * otherwise Enum.valueOf throws IllegalArgumentException.
     */
    public TestLabCriticalTask(String kind) {
        this.key = kind.toLowerCase(Locale.ROOT);
        this.loomOnly = "loom".equals(key);
        this.kind = loomOnly ? CriticalMachineKind.SUN : CriticalMachineKind.valueOf(key.toUpperCase(Locale.ROOT));
    }

    @Override
    public String id() {
        return "critical_" + key;
    }
    @Override
    public String displayName() {
        return "临界" + key + "真实织机与最小功能";
    }
    @Override
    public int timeoutTicks() {
        // Overall limit; the CONSTRUCT phase fails on its own after 18_000 ticks and RUN after
        // 1_100.
        return 24_000;
    }

    @Override
    public void start(WorldServer world, int x, int y,
                      int z) throws Exception {
        // Kinds that are not released or have no fixture get no fixtures and keep phase null; tick
        // reports UNSUPPORTED for them before it reaches the switch, so the null phase is never
        // used.
        if (!loomOnly && (!kind.isReleased() || !implemented())) return;
        TestLabFixtures.attach(world);
        tile = TestLabFixtures.machine(world, x + 80, y + 4, z + 80, CriticalRuntime.getLoomMetaId());
        machine = (MTECriticalMachine)tile.getMetaTileEntity();
        state = machine.getCriticalState();
        player = FakePlayerFactory.get(world, new GameProfile(TestLabFixtures.OWNER, "[GTSR Test Lab]"));
        player.field_71075_bZ.field_75098_d = true;
        player.field_70128_L = false;
        player.func_70107_b(tile.getXCoord() + 0.5, tile.getYCoord() + 0.5, tile.getZCoord() - 2.5);
        // Ownership and configuration must both be accepted before anything else, otherwise the
        // debug adapter below would not grant this player access.
        if (!state.configure(player, CriticalTier.T3, kind, 8, 0, 0)) throw new IllegalStateException("Test owner/configuration rejected");
        MachineDebugRegistry.Adapter debug = MachineDebugRegistry.find(machine);
        if (debug == null || !"construction".equals(debug.family()) || !debug.canUse(machine, player)) {
            throw new IllegalStateException("Construction debug adapter unavailable to test owner");
        }
        // The debug settings are read back right away because the checks that follow depend on
        // them; any mismatch aborts start with an exception instead of letting a test run with
        // normal construction costs.
        debug.apply(machine, player, new int[]{3, 3, 1}, false);
        if (state.getConstructionDebugRequirements() != 3 || state.getConstructionDebugSpeed() != 3
            || !state.getConstructionDebugIgnoreEnergy()) {
            throw new IllegalStateException("Construction debug not applied");
        }
        // Kept disabled through construction and preparation; only the move into RUN turns it on.
        state.setEnabled(player, false);
        loom = new TestLabStructure(world, machine, CriticalRuntime.getLoomControllerStack());
        // A new list is copied because the optional work ports are appended to it.
        tracked = new ArrayList<>(CriticalStructures.voxels(state));
        tracked.addAll(CriticalGeometry.optionalWorkPorts(state));
        TestLabFixtures.track(world, CriticalRenderAnchors.getX(state), CriticalRenderAnchors.getY(state), CriticalRenderAnchors.getZ(state));
        phase = Phase.LOOM;
    }
    @Override
    public TestLabReport.Result tick(WorldServer world, int elapsedTicks) throws Exception {
        if (!loomOnly && !kind.isReleased()) return result(TestLabReport.Status.UNSUPPORTED, "该临界种类处于维护冻结，未施工");
        if (!loomOnly && !implemented()) return result(TestLabReport.Status.UNSUPPORTED,
            "本真实施工测试尚无该种类的专用生产fixture，未施工；不代表生产后端未实现");
        switch (phase) {
            case LOOM:
                // buildTick returns false while blocks are still being placed, so this phase keeps
                // returning null until the loom is complete.
                if (!loom.buildTick()) return null;
                if (!machine.forceLoomStructureCheck()) return result(TestLabReport.Status.FAIL, "手搭织机校验失败");
                phase = Phase.TRACK;
                return null;
            case TRACK:
                // At most 256 voxels per tick; the cursor survives between ticks, so a structure
                // with 1,000 voxels needs four ticks.
                for (int budget = 0; budget < 256 && trackingCursor < tracked.size(); budget++, trackingCursor++) {
                    CriticalGeometry.Voxel v = tracked.get(trackingCursor);
                    TestLabFixtures.track(world, state.blockWorldX(v), state.blockWorldY(v.y), state.blockWorldZ(v));
                }
                if (trackingCursor < tracked.size()) return null;
                phase = Phase.CONSTRUCT; phaseStarted = elapsedTicks; return null;
            case CONSTRUCT:
                // Records every phase and stage value seen; Java masks int shift distances to five
                // bits, so a value of 32 or more would set a low bit again.
                foundationPhases |= 1 << state.getFoundationPhase();
                constructionStages |= 1 << state.getStage();
                // A start request is made only while the journal state is 0; a rejection is
                // accepted while the status says it is waiting or begins with the
                // first-construction occupancy check, and any other reason fails the test.
                if (state.getState() == 0 && !state.startConstruction(player)) {
                    String reason = state.getStatus();
                    if (!reason.contains("等待") && !reason.startsWith("首次施工占位检查 ")) {
                        return result(TestLabReport.Status.FAIL, "正常施工请求受阻：" + reason);
                    }
                }
                // State 2 with a validated structure is treated as construction finished.
                if (state.getState() == 2 && state.isStructureValidated()) {
                    state.setEnabled(player, false);
                    if (!pairedMain(world)) return result(TestLabReport.Status.FAIL, "自然施工未生成同账本的目标控制器");
                    // 0x3f0 equals 1008 and covers bits 4 to 9, so every stage from 4 to 9 must
                    // have been observed at least once.
                    if ((constructionStages & 0x3f0) != 1008) {
                        return result(TestLabReport.Status.FAIL, "未观察到六个主体设备阶段");
                    }
                    if (loomOnly) return result(TestLabReport.Status.PASS,
                        "织机施工功能：真实手搭织机→正常净空/施工journal→目标SUN结构校验完成；未声明SUN生产通过");
                    phase = Phase.PREPARE; return null;
                }
                // Checked only after the completion test, so a structure that validates on the
                // timeout tick still passes.
                if (elapsedTicks - phaseStarted > 18_000) return result(TestLabReport.Status.FAIL, "正常施工未完成");
                return null;
            case PREPARE:
                {
                    TestLabReport.Result prepared = prepare(world);
                    if (prepared != null) return prepared;
                    // The machine is enabled only after prepare returns null; a non-null Result
                    // ends the test without ever running production.
                    phase = Phase.RUN; phaseStarted = elapsedTicks; state.setEnabled(player, true); return null;
                }
            case RUN:
                if (!state.isStructureValidated()) return result(TestLabReport.Status.FAIL, "生产期真实结构失效");
                if (kind == CriticalMachineKind.SUN) {
                    // The SUN path measures EU per tick: the drop since the previous refill is
                    // added to suppliedEnergy, then the buffer is refilled to capacity; for
                    // example, with capacity 1,000 and 600 stored, 400 is added and the buffer
                    // goes back to 1,000.
                    if (state.getStellarRuntimeData().func_74767_n("sustainPaidThisTick")) sustainTicks++;
                    long stored = tile.getStoredEU();
                    suppliedEnergy += lastStoredEnergy - stored;
                    // Refill the buffer so the next tick's drain can be measured.
                    machine.setEUVar(state.energyCapacity());
                    lastStoredEnergy = tile.getStoredEU();
                }
                // A batch counts only at duration 400 with progress above zero; SUN also needs a
                // non-empty batch id, because an empty id is what signals its end.
                sawBatch |= state.getBatchDuration() == 400 && state.getBatchProgress() > 0
                    && (kind != CriticalMachineKind.SUN || !state.getBatchId().isEmpty());
                // The SUN and BATTERY checks come before the recipe and fluid branches; BATTERY
                // leaves expectedRecipe null and is not SOLAR or TURBINE, so only its own check
                // can finish it.
                if (kind == CriticalMachineKind.SUN && sawBatch && state.getBatchId().isEmpty()) return verifyStellar();
                if (kind == CriticalMachineKind.BATTERY && sawBatch && !state.energyRuntimeData().func_74767_n("funded")) return verifyChemical();
                // Recipe fixtures finish when the batch id empties after a batch was seen; SOLAR
                // and TURBINE finish when the "funded" flag clears.
                if (expectedRecipe != null) {
                    if (sawBatch && state.getBatchId().isEmpty()) return verifyRecipe();
                } else if ((kind == CriticalMachineKind.SOLAR || kind == CriticalMachineKind.TURBINE)
                    && sawBatch && !state.energyRuntimeData().func_74767_n("funded")) {
                    return verifyFluids();
                }
                if (elapsedTicks - phaseStarted > 1_100) return result(TestLabReport.Status.FAIL, "最小生产批次未交付");
                return null;
        }
        throw new IllegalStateException("Unknown test phase");
    }

    /**
     * Confirms that natural construction placed a controller at the fixed structure position which
     * is a critical machine of the same preset kind and holds this very state object, compared by
     * reference.
     */
    private boolean pairedMain(WorldServer world) {
        TileEntity partner = world.func_147438_o(state.blockWorldX(56, 35), state.blockWorldY(4), state.blockWorldZ(56, 35));
        return partner instanceof IGregTechTileEntity
            && ((IGregTechTileEntity)partner).getMetaTileEntity() instanceof MTECriticalMachine
            && ((MTECriticalMachine)((IGregTechTileEntity)partner).getMetaTileEntity()).getPresetKind() == kind
            && ((MTECriticalMachine)((IGregTechTileEntity)partner).getMetaTileEntity()).getCriticalState() == state;
    }

    /**
     * Kinds with a production fixture; start and tick report every other released kind as
     * UNSUPPORTED.
     */
    private boolean implemented() {
        return kind == CriticalMachineKind.SOLAR || kind == CriticalMachineKind.TURBINE
            || kind == CriticalMachineKind.BATTERY || kind == CriticalMachineKind.SUN;
    }

    /**
     * Returns null when the fixture is ready, or a Result that ends the test; BATTERY and SUN have
     * their own methods, and every other kind goes through the recipe-map or fluid set-up below.
     */
    private TestLabReport.Result prepare(WorldServer world) throws Exception {
        if (kind == CriticalMachineKind.BATTERY) return prepareChemical();
        if (kind == CriticalMachineKind.SUN) return prepareStellar();
        // Item buses and an energy hatch go in first, then the structure is rechecked so that
        // prepareRecipe sees the new hatches.
        if (kind == CriticalMachineKind.PROCESSING || kind == CriticalMachineKind.ASSEMBLY) {
            itemInput = (MTEHatchInputBus)install(ItemList.Hatch_Input_Bus_IV).getMetaTileEntity();
            itemOutput = (MTEHatchOutputBus)install(ItemList.Hatch_Output_Bus_IV).getMetaTileEntity();
            install(ItemList.Hatch_Energy_IV);
            machine.forceLoomStructureCheck();
            return prepareRecipe();
        }
        // Each install takes the next free work port, so the order of these calls decides which
        // port holds which hatch.
        fluidInput = (MTEHatchInput)install(ItemList.Hatch_Input_IV).getMetaTileEntity();
        fluidOutput = (MTEHatchOutput)install(ItemList.Hatch_Output_IV).getMetaTileEntity();
        MTEHatchInput solarCoolant = null;
        MTEHatchInput solarExciter = null;
        if (kind == CriticalMachineKind.SOLAR) {
            solarCoolant = (MTEHatchInput)install(ItemList.Hatch_Input_IV).getMetaTileEntity();
            solarExciter = (MTEHatchInput)install(ItemList.Hatch_Input_IV).getMetaTileEntity();
        }
        machine.forceLoomStructureCheck();
        // SOLAR turns 100 L of distilled water into steam; otherwise 1,600 L of steam are expected
        // to become distilled water.
        sourceFluid = kind == CriticalMachineKind.SOLAR ? GTModHandler.getDistilledWater(100L) : GTModHandler.getSteam(1600L);
        targetFluid = kind == CriticalMachineKind.SOLAR ? CriticalEnergyRuntime.steam(5) : GTModHandler.getDistilledWater(1L);
        if (sourceFluid == null || targetFluid == null) return result(TestLabReport.Status.BLOCKED, "所需GT流体未注册");
        // Forge fill with doFill true commits the fluid; a smaller return means the hatch took
        // only part of it.
        suppliedFluid = fluidInput.fill(ForgeDirection.UNKNOWN, sourceFluid.copy(), true);
        if (suppliedFluid != sourceFluid.amount) return result(TestLabReport.Status.FAIL, "真实输入仓拒绝最小流体");
        // The lease must come before the dimensionFactor call below so the expected amounts are
        // computed with the factor forced to 1.0.
        if (kind == CriticalMachineKind.SOLAR) {
            leaseSolarFactor(world);
            CriticalSolarPolicy.Entry coolant = CriticalSolarPolicy.COOLANTS.get(0);
            CriticalSolarPolicy.Entry exciter = CriticalSolarPolicy.EXCITERS.get(0);
            // Expected steam is derived from the supplied water through dense litres, then heat,
            // then steam litres at mode 5, and the water the machine must consume is derived back
            // from that steam amount.
            BigInteger dense = CriticalSolarPolicy.batchDenseSupercriticalLitres(
                BigInteger.valueOf(suppliedFluid), CriticalEnergyRuntime.dimensionFactor(world), coolant, exciter);
            BigInteger heat = dense.multiply(CriticalEnergyMath.steamHeatPerL(5));
            expectedFluid = CriticalSolarPolicy.steamLitres(heat, 5).longValueExact();
            consumedFluid = CriticalSolarPolicy.waterLitres(BigInteger.valueOf(expectedFluid), 5).longValueExact();
            // The derived consumption must be positive and fit within what was supplied, or the
            // sample cannot pay its working fluid in full.
            if (consumedFluid <= 0 || consumedFluid > suppliedFluid) return result(TestLabReport.Status.BLOCKED,
                "最小锅炉样例不能完整支付工作流体");
            // Coolant and exciter amounts are charged on ten times the heat; intValueExact throws
            // ArithmeticException if either cost exceeds int range.
            BigInteger work = heat.multiply(BigInteger.TEN);
            FluidStack coolantInput = CriticalEnergyRuntime.solarCoolant(coolant).copy();
            coolantInput.amount = CriticalSolarPolicy.costLitres(coolant, work).intValueExact();
            FluidStack exciterInput = CriticalEnergyRuntime.solarExciter(exciter).copy();
            exciterInput.amount = CriticalSolarPolicy.costLitres(exciter, work).intValueExact();
            if (solarCoolant.fill(ForgeDirection.UNKNOWN, coolantInput.copy(), true) != coolantInput.amount
                || solarExciter.fill(ForgeDirection.UNKNOWN, exciterInput.copy(), true) != exciterInput.amount) {
                return result(TestLabReport.Status.FAIL, "真实输入仓拒绝冷却剂或激活剂");
            }
            // Runtime data is set to steam mode 5 without salt mode, matching the mode used in the
            // expected-amount calculation.
            state.energyRuntimeData().func_74768_a("steamMode", 5);
            state.energyRuntimeData().func_74757_a("solarSaltMode", false);
        } else {
            // TURBINE credits wireless EU, so it refuses to run when the test UUID's space-project
            // leader is anyone other than itself.
            if (!TestLabFixtures.OWNER.equals(SpaceProjectManager.getLeader(TestLabFixtures.OWNER))) {
                return result(TestLabReport.Status.BLOCKED, "测试UUID已加入其他无线团队，拒绝触碰其账户");
            }
            WirelessNetworkManager.strongCheckOrAddUser(TestLabFixtures.OWNER);
            wirelessBefore = WirelessNetworkManager.getUserEU(TestLabFixtures.OWNER);
            // Worked example: 1,600 L of steam supplied gives an expected wireless gain of 800 EU,
            // all 1,600 L consumed, and 10 L of distilled water produced.
            expectedWireless = BigInteger.valueOf(suppliedFluid).divide(BigInteger.valueOf(2L));
            consumedFluid = suppliedFluid;
            expectedFluid = suppliedFluid / 160L;
        }
        production = "source=" + sourceFluid.getFluid().getName()
            + " supplied=" + suppliedFluid + " expectedConsumed=" + consumedFluid
            + " target=" + targetFluid.getFluid().getName() + " expectedOutput=" + expectedFluid;
        return null;
    }

    /**
     * Same leader check and balance snapshot as the TURBINE branch, but it throws instead of
     * returning BLOCKED, so start of production aborts with an exception.
     */
    private void prepareWireless() {
        if (!TestLabFixtures.OWNER.equals(SpaceProjectManager.getLeader(TestLabFixtures.OWNER))) {
            throw new IllegalStateException("测试UUID已加入其他无线团队");
        }
        WirelessNetworkManager.strongCheckOrAddUser(TestLabFixtures.OWNER);
        wirelessBefore = WirelessNetworkManager.getUserEU(TestLabFixtures.OWNER);
    }

    /**
     * Loads every component of the first catalog compound into its own input hatch, sets the
     * selector circuit, and requires the matcher to choose that compound from these volumes and
     * this circuit before it records the expected wireless EU.
     */
    private TestLabReport.Result prepareChemical() throws Exception {
        CompoundRecipe recipe = CriticalChemicalRecipes.catalog(CriticalGTRecipes.chemicalFuels()).get(0);
        Map<GTUtility.FluidId, BigInteger> volumes = new LinkedHashMap<>();
        for (CompoundRecipe.Component component : recipe.components) {
            FluidStack stock = component.fuel.fluid.copy();
            // Each component gets 100 L per unit of its ratio, so a 2:1 compound loads 200 L and
            // 100 L.
            stock.amount = component.ratio * 100;
            MTEHatchInput hatch = (MTEHatchInput)install(ItemList.Hatch_Input_IV).getMetaTileEntity();
            if (hatch.fill(ForgeDirection.UNKNOWN, stock.copy(), true) != stock.amount) {
                return result(TestLabReport.Status.FAIL, "化学测试仓拒绝复合燃料");
            }
            reactionInputs.add(hatch);
            reactionStock.add(stock);
            volumes.put(GTUtility.FluidId.create(stock), BigInteger.valueOf(stock.amount));
        }
        itemInput = (MTEHatchInputBus)install(ItemList.Hatch_Input_Bus_IV).getMetaTileEntity();
        // circuitBefore is kept so verifyChemical can confirm the circuit in the bus was not
        // consumed.
        circuitBefore = GTUtility.getIntegratedCircuit(recipe.selectorCircuit);
        itemInput.func_70299_a(itemInput.getCircuitSlot(), circuitBefore.func_77946_l());
        machine.forceLoomStructureCheck();
        // best sees the same volumes the hatches hold; a different or missing match means the
        // circuit did not pick the compound without ambiguity.
        CriticalChemicalRecipes.Match match = CriticalChemicalRecipes.best(
            CriticalGTRecipes.chemicalFuels(), volumes, recipe.selectorCircuit);
        if (match == null || !match.recipe.id.equals(recipe.id)) {
            return result(TestLabReport.Status.FAIL, "化学电路未唯一选择预期复合配方");
        }
        prepareWireless();
        expectedWireless = match.evaluation.generatedEU;
        production = "compound=" + recipe.id + " circuit=" + recipe.selectorCircuit
            + " expectedEU=" + expectedWireless;
        return null;
    }

    /**
     * Passes only when every reaction hatch holds none of its stock fluid, the circuit slot still
     * compares equal to circuitBefore, and the owner's wireless balance rose by exactly the
     * evaluated EU.
     */
    private TestLabReport.Result verifyChemical() {
        state.setEnabled(player, false);
        for (int i = 0; i < reactionInputs.size(); i++) {
            if (amount(reactionInputs.get(i).getTankInfo(ForgeDirection.UNKNOWN), reactionStock.get(i)) != 0L) {
                return result(TestLabReport.Status.FAIL, "化学复合燃料未整仓扣除");
            }
        }
        if (!ItemStack.func_77989_b(itemInput.func_70301_a(itemInput.getCircuitSlot()), circuitBefore)) {
            return result(TestLabReport.Status.FAIL, "化学编程电路被消耗");
        }
        BigInteger delta = WirelessNetworkManager.getUserEU(TestLabFixtures.OWNER).subtract(wirelessBefore);
        if (!delta.equals(expectedWireless)) return result(TestLabReport.Status.FAIL,
            "化学无线增量不符 actual=" + delta);
        return result(TestLabReport.Status.PASS,
            "复合配方真实扣料、保留电路与400tick无线发电通过；" + production);
    }

    /**
     * Searches native fusion recipes for one that needs no items, takes two fluids and gives one,
     * is deterministic and runs at V[10]; helium-3 ignition fuel and helium plasma are excluded so
     * the per-fluid totals from amount() cannot mix the sample with fuel or by-product.
     */
    private TestLabReport.Result prepareStellar() throws Exception {
        FluidStack helium3 = Materials.Helium3.getGas(1L);
        FluidStack plasma = Materials.Helium.getPlasma(1L);
        for (GTRecipe candidate : RecipeMaps.fusionRecipes.getAllRecipes()) {
            // The threshold is read as a boxed Long, with -1 when the recipe has no threshold
            // metadata.
            long threshold = (Long)candidate.getMetadataOrDefault(GTRecipeConstants.FUSION_THRESHOLD, -1L);
            if (candidate.mEnabled && !candidate.mFakeRecipe && candidate.mDuration > 0
                && CriticalStellarPolicy.nativeCapability(threshold, candidate.mEUt, GTValues.V[10])
                && candidate.mInputs.length == 0 && candidate.mOutputs.length == 0
                && candidate.mFluidInputs.length == 2 && candidate.mFluidOutputs.length == 1
                && deterministic(candidate)) {
                boolean separate = true;
                for (FluidStack fluid : candidate.mFluidInputs) separate &= fluid != null && !fluid.isFluidEqual(helium3);
                if (separate && candidate.mFluidOutputs[0] != null && !candidate.mFluidOutputs[0].isFluidEqual(plasma)) {
                    fusionRecipe = candidate;
                    break;
                }
            }
        }
        if (fusionRecipe == null) return result(TestLabReport.Status.BLOCKED,
            "未找到独立于氦三与氦等离子体的原生聚变样例");
        for (FluidStack source : fusionRecipe.mFluidInputs) {
            MTEHatchInput hatch = (MTEHatchInput)install(ItemList.Hatch_Input_MAX).getMetaTileEntity();
            if (hatch.fill(ForgeDirection.UNKNOWN, source.copy(), true) != source.amount) {
                return result(TestLabReport.Status.FAIL, "聚变测试仓拒绝原料");
            }
            reactionInputs.add(hatch);
            reactionStock.add(source.copy());
        }
        stellarFuel = (MTEHatchInput)install(ItemList.Hatch_Input_MAX).getMetaTileEntity();
        // 50_100_000 L of helium-3: verifyStellar expects 50,000,000 L for ignition plus 100 L for
        // each sustain tick to be drawn from this hatch.
        helium3.amount = 50_100_000;
        if (stellarFuel.fill(ForgeDirection.UNKNOWN, helium3, true) != helium3.amount)
            return result(TestLabReport.Status.FAIL, "点火氦三不能完整装入真实输入仓");
        fluidOutput = (MTEHatchOutput)install(ItemList.Hatch_Output_MAX).getMetaTileEntity();
        stellarPlasma = (MTEHatchOutput)install(ItemList.Hatch_Output_MAX).getMetaTileEntity();
        // Each output hatch is locked to a single fluid, so the fusion product and the extra
        // helium plasma end up in separate hatches and can be checked apart.
        fluidOutput.setLockedFluid(fusionRecipe.mFluidOutputs[0].getFluid());
        fluidOutput.lockFluid(true);
        stellarPlasma.setLockedFluid(plasma.getFluid());
        stellarPlasma.lockFluid(true);
        machine.forceLoomStructureCheck();
        // Fill the energy buffer; later drains are summed per tick in the RUN phase.
        machine.setEUVar(state.energyCapacity());
        lastStoredEnergy = tile.getStoredEU();
        production = "nativeFusion=" + fusionRecipe.mFluidInputs[0].getFluid().getName()
            + "+" + fusionRecipe.mFluidInputs[1].getFluid().getName()
            + " nativeTicks=" + fusionRecipe.mDuration;
        return null;
    }

    /**
     * Shuts the star down, then checks total EU, emptied sample inputs, the exact fusion product,
     * helium-3 drawn and helium plasma delivered.
     */
    private TestLabReport.Result verifyStellar() {
        if (!state.shutdownStellar(player)) return result(TestLabReport.Status.FAIL, "人工恒星正常停机被拒绝");
        long perTick = CriticalStellarPolicy.runEuPerTick(fusionRecipe.mEUt, fusionRecipe.mDuration, 1);
        // Fixed ignition cost plus 1,000,000 EU per sustain tick plus 400 ticks of the recipe's
        // run rate; with 5 sustain ticks and a run rate of 2,000, this is 10,000,000,000,000 +
        // 5,000,000 + 800,000.
        long expectedEu = 10_000_000_000_000L + sustainTicks * 1_000_000L + 400L * perTick;
        if (suppliedEnergy != expectedEu) return result(TestLabReport.Status.FAIL,
            "点火/维持/聚变真实EU差额不符 actual=" + suppliedEnergy + " expected=" + expectedEu);
        for (int i = 0; i < reactionInputs.size(); i++) {
            if (amount(reactionInputs.get(i).getTankInfo(ForgeDirection.UNKNOWN), reactionStock.get(i)) != 0L)
                return result(TestLabReport.Status.FAIL, "原生聚变输入扣料不符");
        }
        FluidStack product = fusionRecipe.mFluidOutputs[0];
        if (amount(fluidOutput.getTankInfo(ForgeDirection.UNKNOWN), product) != product.amount)
            return result(TestLabReport.Status.FAIL, "原生聚变输出不符");
        // Example with 10 sustain ticks: fuel is 50,001,000, so 99,000 L of helium-3 must remain
        // and 25,000,500 L of helium plasma must have been delivered.
        long fuel = 50_000_000L + sustainTicks * 100L;
        if (amount(stellarFuel.getTankInfo(ForgeDirection.UNKNOWN), Materials.Helium3.getGas(1L))
            != 50_100_000L - fuel) return result(TestLabReport.Status.FAIL, "点火/维持氦三扣料不符");
        if (amount(stellarPlasma.getTankInfo(ForgeDirection.UNKNOWN), Materials.Helium.getPlasma(1L))
            != fuel / 2L) return result(TestLabReport.Status.FAIL, "额外氦等离子体交付不符");
        return result(TestLabReport.Status.PASS, "真实400tick点火→维持→400tick聚变、EU/氦三扣除与双产物通过；"
            + "EU=" + suppliedEnergy + " sustainTicks=" + sustainTicks + "; " + production);
    }

    /**
     * Without GalacticraftCore nothing is overridden and only the factor in use is recorded;
     * otherwise the private cache map is read by reflection and this dimension's entry is set to
     * 1.0.
     */
    private void leaseSolarFactor(WorldServer world) throws ReflectiveOperationException {
        TestLabFixtures.attach(world);
        double original = CriticalEnergyRuntime.dimensionFactor(world);
        if (!Mods.GalacticraftCore.isModLoaded()) {
            solarEnvironment = "solarFactor original=" + original + " test=" + original
                + " lease=not_required";
            return;
        }
        solarFactorKey = String.valueOf(world.field_73011_w.field_76574_g);
        // The factor is looked up once before the private cache map is read.
        IGConfig.dysonSwarm.getPowerFactor(solarFactorKey);
        Field cache = IGConfig.dysonSwarm.getClass().getDeclaredField("cachedPowerFactors");
        cache.setAccessible(true);
        leasedSolarFactors = (Map<String, Double>)cache.get(IGConfig.dysonSwarm);
        // Presence and value are both recorded, because a key mapped to null and an absent key
        // have to be restored differently.
        originalSolarFactorPresent = leasedSolarFactors.containsKey(solarFactorKey);
        originalSolarFactorEntry = leasedSolarFactors.get(solarFactorKey);
        leasedSolarFactors.put(solarFactorKey, 1.0D);
        double actual = CriticalEnergyRuntime.dimensionFactor(world);
        solarEnvironment = "solarFactor original=" + original + " test=" + actual
            + " scope=lab_dimension_key:" + solarFactorKey + " restore=on_task_stop";
        // The override must be visible to the resolver the machine uses, otherwise solar
        // expectations would use a different factor than production.
        if (actual != 1.0D) throw new IllegalStateException("Native solar resolver did not observe the lab factor lease");
    }

    /**
     * Puts the old entry back, or removes the key if it was absent; clearing the map reference
     * makes later calls do nothing, so result and stop may both call it.
     */
    private void restoreSolarFactor() {
        if (leasedSolarFactors == null) return;
        if (originalSolarFactorPresent) leasedSolarFactors.put(solarFactorKey, originalSolarFactorEntry);
        else leasedSolarFactors.remove(solarFactorKey);
        leasedSolarFactors = null;
        solarEnvironment += " restored=true";
    }

    /**
     * Places the hatch at the first optional work port, in getResourceHatchPorts order, that
     * passes the world check on its coordinates, requires the state to accept it as a standard
     * hatch, and rechecks the structure; it throws when no such port is left.
     */
    private IGregTechTileEntity install(ItemList item) throws Exception {
        WorldServer world = (WorldServer)tile.getWorld();
        for (CriticalGeometry.Voxel port : state.getResourceHatchPorts()) {
            int x = state.blockWorldX(port), y = state.blockWorldY(port.y), z = state.blockWorldZ(port);
            if (CriticalStructures.isOptionalWorkPort(port) && world.func_147437_c(x, y, z)) {
                IGregTechTileEntity hatch = TestLabFixtures.machine(world, x, y, z, item.get(1L).func_77960_j());
                if (!state.isStandardHatch(port)) throw new IllegalStateException("Canonical work port rejected " + item.name());
                machine.forceLoomStructureCheck();
                return hatch;
            }
        }
        throw new IllegalStateException("No empty canonical work port accepts " + item.name());
    }

    /**
     * Selects the processing mode, picks the first minimal recipe, stocks its inputs into the bus,
     * snapshots items, fluids and EU, and requires the machine's own match to be a 400-tick recipe
     * with item outputs.
     */
    private TestLabReport.Result prepareRecipe() {
        RecipeMap<?> map = kind == CriticalMachineKind.ASSEMBLY
            ? RecipeMaps.assemblerRecipes : RecipeMaps.maceratorRecipes;
        if (!state.selectProcessingMode(player, map.unlocalizedName)) {
            return result(TestLabReport.Status.BLOCKED, "真实RecipeMap模式不可选：" + map.unlocalizedName);
        }
        GTRecipe selected = null;
        int inspected = 0;
        for (GTRecipe candidate : map.getAllRecipes()) {
            // Gives up after 20,000 recipes, so the sample is limited to the first 20,000 the map
            // returns.
            if (++inspected > 20_000) break;
            if (minimalRecipe(candidate)) {
                selected = candidate;
                break;
            }
        }
        if (selected == null) return result(
            TestLabReport.Status.BLOCKED, "原生RecipeMap没有确定性、无流体的最小配方：" + map.unlocalizedName);
        int slot = 0;
        // Inputs fill consecutive slots, stepping over the circuit slot; zero-size inputs are
        // stocked as one item.
        for (ItemStack input : selected.mInputs) if (input != null) {
            while (slot == itemInput.getCircuitSlot()) slot++;
            ItemStack stock = input.func_77946_l();
            stock.field_77994_a = Math.max(1, stock.field_77994_a);
            itemInput.func_70299_a(slot++, stock);
        }
        initialItems = machine.criticalRecipeItemsSnapshot();
        initialFluids = machine.criticalPhysicalFluidsSnapshot();
        // The buffer is set to 10,000,000 EU before the snapshot, so verifyRecipe reads the
        // batch's cost as the drop from this level.
        machine.setEUVar(10_000_000L);
        initialEnergy = tile.getStoredEU();
        expectedRecipe = CriticalGTRecipes.match(state, machine);
        if (expectedRecipe == null || expectedRecipe.itemOutputs.length == 0 || expectedRecipe.durationTicks != 400) {
            return result(TestLabReport.Status.FAIL, "真实仓口原生配方匹配失败");
        }
        // Every native recipe that the stocked inputs match must be deterministic, or the expected
        // outputs could not be asserted exactly.
        Iterator<GTRecipe> matches = map.findRecipeQuery().items(initialItems).fluids(initialFluids)
            .voltage(machine.criticalRecipeVoltage()).findAll().iterator();
        while (matches.hasNext()) {
            if (!deterministic(matches.next())) {
                return result(TestLabReport.Status.BLOCKED,
                    "原生输入命中概率配方，无法给出确定性最小断言");
            }
        }
        production = "map=" + map.unlocalizedName + " duration=" + expectedRecipe.durationTicks
            + " EUt=" + expectedRecipe.euPerTick + " input=" + describe(expectedRecipe.itemInputs)
            + " expectedOutput=" + describe(expectedRecipe.itemOutputs);
        return null;
    }

    /**
     * Accepts enabled, non-fake recipes with 1 to 8,192 EUt, at most 8 item inputs, 1 to 4 item
     * outputs, no fluids, every chance equal to 10_000, each input size between 0 and min(64, max
     * stack size), and at least one positive input and one positive output.
     */
    private static boolean minimalRecipe(GTRecipe recipe) {
        if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mEUt <= 0 || recipe.mEUt > 8_192
            || recipe.mInputs.length > 8 || recipe.mOutputs.length == 0 || recipe.mOutputs.length > 4
            || recipe.mFluidInputs.length != 0 || recipe.mFluidOutputs.length != 0 || !deterministic(recipe)) {
            return false;
        }
        boolean consumed = false;
        boolean produced = false;
        for (ItemStack stack : recipe.mInputs) if (stack != null) {
            if (stack.field_77994_a < 0 || stack.field_77994_a > Math.min(64, stack.func_77976_d())) return false;
            consumed |= stack.field_77994_a > 0;
        }
        for (ItemStack stack : recipe.mOutputs) if (stack != null && stack.field_77994_a > 0) produced = true;
        return consumed && produced;
    }

    /**
     * A recipe is deterministic only if every item output, fluid output and item input chance
     * equals 10_000.
     */
    private static boolean deterministic(GTRecipe recipe) {
        for (int i = 0; i < recipe.mOutputs.length; i++) if (recipe.getOutputChance(i) != 10_000) return false;
        for (int i = 0; i < recipe.mFluidOutputs.length; i++) if (recipe.getFluidOutputChance(i) != 10_000) return false;
        for (int i = 0; i < recipe.mInputs.length; i++) if (recipe.getInputChance(i) != 10_000) return false;
        return true;
    }

    /**
     * Each stocked item type must drop by exactly its recipe count, each expected output must
     * appear in exactly its recipe count, no other output may appear, and stored EU must fall by
     * EUt times 400.
     */
    private TestLabReport.Result verifyRecipe() {
        state.setEnabled(player, false);
        ItemStack[] remaining = machine.criticalRecipeItemsSnapshot();
        for (ItemStack cost : initialItems) {
            if (count(initialItems, cost) - count(remaining, cost)
                != count(expectedRecipe.itemInputs, cost)) {
                return result(TestLabReport.Status.FAIL, "原生配方真实输入扣除不符");
            }
        }
        ItemStack[] outputs = new ItemStack[itemOutput.func_70302_i_()];
        for (int i = 0; i < outputs.length; i++) outputs[i] = itemOutput.func_70301_a(i);
        for (ItemStack output : expectedRecipe.itemOutputs) {
            if (count(outputs, output) != count(expectedRecipe.itemOutputs, output)) {
                return result(TestLabReport.Status.FAIL, "原生配方真实输出不符 actual="+describe(outputs));
            }
        }
        // The second pass catches outputs that match no expected stack, since the first pass only
        // checks expected types.
        for (ItemStack output : outputs) if (output != null
            && count(outputs, output) != count(expectedRecipe.itemOutputs, output)) {
            return result(TestLabReport.Status.FAIL, "原生配方产生额外输出 actual=" + describe(outputs));
        }
        long energySpent = initialEnergy - tile.getStoredEU();
        if (energySpent != expectedRecipe.euPerTick * 400L) return result(TestLabReport.Status.FAIL,
            "400tick真实EU差额不符 actual=" + energySpent);
        return result(TestLabReport.Status.PASS,
            "原生RecipeMap真实扣料、400tick交付、真实输出和EU差额通过；" + production);
    }

    /**
     * Passes when supplied minus remaining equals consumedFluid and output equals expectedFluid;
     * for TURBINE the wireless gain must also match exactly.
     */
    private TestLabReport.Result verifyFluids() {
        state.setEnabled(player, false);
        long remaining = amount(fluidInput.getTankInfo(ForgeDirection.UNKNOWN), sourceFluid);
        long output = amount(fluidOutput.getTankInfo(ForgeDirection.UNKNOWN), targetFluid);
        // Example for TURBINE: 1,600 supplied and 0 remaining must give 10 L of output.
        if (suppliedFluid - remaining != consumedFluid || output != expectedFluid) {
            return result(TestLabReport.Status.FAIL, "真实流体差额不符 remaining=" + remaining
                + " output=" + output + "; " + production);
        }
        if (kind == CriticalMachineKind.TURBINE) {
            BigInteger delta = WirelessNetworkManager.getUserEU(TestLabFixtures.OWNER).subtract(wirelessBefore);
            if (!delta.equals(expectedWireless)) return result(TestLabReport.Status.FAIL,
                "专属测试无线账户增量不符 actual=" + delta + " expected=" + expectedWireless);
            production += " wirelessDelta=" + delta;
        }
        return result(TestLabReport.Status.PASS, "真实仓口400tick批次输入/输出差额通过；" + production);
    }

    /**
     * Sums every tank holding fluid equal to type; null tanks or empty tanks add nothing.
     */
    private static long amount(FluidTankInfo[] tanks, FluidStack type) {
        long result = 0L;
        for (FluidTankInfo tank : tanks) if (tank != null && tank.fluid != null && tank.fluid.isFluidEqual(type)) {
            result += tank.fluid.amount;
        }
        return result;
    }

    /**
     * Sums the sizes of the non-null stacks that both ItemStack comparisons match with type; a
     * null type counts as zero.
     */
    private static long count(ItemStack[] items, ItemStack type) {
        if (type == null) return 0L;
        long result = 0L;
        for (ItemStack stack : items) if (stack != null && stack.func_77969_a(type)
            && ItemStack.func_77970_a(stack, type)) result += stack.field_77994_a;
        return result;
    }

    /**
     * Builds one "size x …:…;" entry per non-null stack for messages; nulls are skipped.
     */
    private static String describe(ItemStack[] items) {
        StringBuilder result = new StringBuilder();
        for (ItemStack stack : items) if (stack != null) {
            result.append(stack.field_77994_a).append('x').append(stack.func_77977_a())
                .append(':').append(stack.func_77960_j()).append(';');
        }
        return result.toString();
    }

    /**
     * Every finishing path goes through here; when a solar lease is active, the machine is
     * disabled first and the factor is restored even if disabling throws.
     */
    private TestLabReport.Result result(TestLabReport.Status status, String message) {
        if (leasedSolarFactors != null) {
            try {
                state.setEnabled(player, false);
            } finally {
                restoreSolarFactor();
            }
        }
        return new TestLabReport.Result(status, message + "; " + diagnostics()
            + (production.isEmpty() ? "" : "; fixture=" + production));
    }

    /**
     * With state null only the phase is reported, which covers the period before start and kinds
     * that start skipped.
     */
    private String diagnostics() {
        if (state == null) return "phase=" + phase;
        return "phase=" + phase + " kind=" + kind.key + " tier=" + state.getTier()
            + " journalState=" + state.getState() + " validated=" + state.isStructureValidated()
            + " loom=" + machine.isLoomGeometryValid() + " stage=" + state.getStage()
            + " observedFoundationPhases=" + foundationPhases
            + " observedConstructionStages=" + constructionStages
            + " cursor=" + state.getCursor() + " placed=" + state.getConstructionPlaced()
            + " structureId=" + state.getStructureId() + " jobId=" + state.getJobId()
            + " status=" + state.getStatus() + " chunkLoading="
            + state.getChunkLoading().getStatus() + " " + (loom == null ? "" : loom.describe())
            + (solarEnvironment.isEmpty() ? "" : "; " + solarEnvironment);
    }

    /**
     * Reports stored energy as 0 and the batch as empty when start never created the tile or
     * state.
     */
    @Override
    public String debug(WorldServer world) {
        return diagnostics() + "; " + production + "; energy=" + (tile == null ? 0L : tile.getStoredEU())
            + "; batch=" + (state == null ? "" : state.getBatchId());
    }

    /**
     * Stops a SUN star, disables the machine, drops chunk loading and releases night data; the
     * finally block still restores the solar factor when state is null or a call throws.
     */
    @Override
    public void stop(WorldServer world) {
        try {
            if (state == null) return;
            if (kind == CriticalMachineKind.SUN) state.shutdownStellar(player);
            state.setEnabled(player, false);
            state.setChunkLoadingEnabled(false);
            state.getChunkLoading().release(state.getHost());
            CriticalWorldData.get(world).releaseNight(state.getStructureId());
        } finally {
            restoreSolarFactor();
        }
    }
}
