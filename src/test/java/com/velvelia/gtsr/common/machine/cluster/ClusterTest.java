/*
 * Starts a server (server side by default, client side when ClusterTerminalTest calls
 * start(Side.CLIENT)), registers iron ore and its processing recipes, and builds whole clusters
 * with rig. Each test calls rig at its own x so its machines never overlap another test's in the
 * shared world. rig places the controller and two roof hatches filled with steam and lubricant. It
 * then puts a processing unit on pad 0 of segments 0 to 3, a logistics unit with five hatches, and
 * a primary booster fed with mercury, then checks the structure and enables the controller. Tests
 * fill the logistics input bus, tick the server and count items in the output bus. The other tests
 * cover the terminal snapshot and command layer, structure rejection, stalls and chain validation.
 */
package com.velvelia.gtsr.common.machine.cluster;

import static com.velvelia.gtsr.MachineFixtures.cell;
import static com.velvelia.gtsr.MachineFixtures.cells;
import static com.velvelia.gtsr.MachineFixtures.hatch;
import static com.velvelia.gtsr.MachineFixtures.machine;
import static com.velvelia.gtsr.MachineFixtures.trigger;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gtnewhorizon.structurelib.alignment.constructable.ChannelDataAccessor;
import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.client.terminal.ClusterTerminalClientCache;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterSnapshot;
import com.velvelia.gtsr.common.terminal.ClusterTerminalActions;
import com.velvelia.gtsr.common.terminal.ClusterTerminalData;
import com.velvelia.gtsr.common.terminal.PacketTerminalData;
import com.velvelia.gtsr.common.terminal.TerminalNet;

import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeBuilder;
import gregtech.api.util.GTUtility;
import io.netty.buffer.Unpooled;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Clusters built in the overworld of a started server: a base and three extensions with a crusher,
 * a furnace, a washer and a thermal centrifuge on the work pads, a logistics unit and a primary
 * output booster, fed steam and lubricant; recipes for iron ore.
 */
class ClusterTest {
    /**
     * Both set by start and shared by every test and by ClusterTerminalTest.
     */
    static MinecraftServer server;
    static World world;
    /**
     * Plain items: ORE at meta 0 is registered as iron ore in start, and INGOT is the furnace
     * output counted by the tests.
     */
    static final Item ORE = new Item(), INGOT = new Item();
    /**
     * Filled from the ore dictionary in start, since the recipes and tests need the unified iron
     * stacks.
     */
    static ItemStack crushed, purified;

    /** The parts of one cluster. */
    record Rig(MTESteamMineralLogisticsCluster cluster, MTEBasicLogisticsUnit logistics, MTEBasicAmplifierUnit booster,
            MTEHatchInput steam, MTEHatchInput lube, MTEHatchInputBus in, MTEHatchOutputBus out, MTEHatchInput water,
            MTEHatchInput residual, MTEHatchInput mercury, MTEUnitSelfPoweredProcessingUnit thermal) {}

    @BeforeAll
    static void start() throws Exception {
        start(Side.SERVER);
    }

    /** The start on this side (a client start's first player is the client's), with the hatches and recipes. */
    static void start(Side side) throws Exception {
        server = MinecraftServer.start(side);
        world = server.func_71218_a(0);
        // The hatch types are registered before any rig tries to place them.
        MachineFixtures.hatches();
        // Registering ORE meta 0 as iron ore is what lets ClusterItemForms.classify return ORE for
        // it.
        GTOreDictUnificator.set(OrePrefixes.ore, Materials.Iron, new ItemStack(ORE, 1, 0));
        crushed = GTOreDictUnificator.get(OrePrefixes.crushed, Materials.Iron, 1);
        purified = GTOreDictUnificator.get(OrePrefixes.crushedPurified, Materials.Iron, 1);
        // Crushing one ore gives 2 crushed ore and one iron dust.
        GTRecipe crush = recipe(new ItemStack(ORE, 1, 0), null, GTUtility.copyAmount(2, crushed), Materials.Iron.getDust(1));
        // Chances use GregTech's 10000 = 100 % scale: the crushed ore is certain and the dust
        // comes 10 % of the time.
        crush.mOutputChances = new int[] {10000, 1000};
        RecipeMaps.maceratorRecipes.add(crush);
        // Both crushed and purified crushed ore smelt to one INGOT each, so either path through
        // the chain ends in ingots.
        RecipeMaps.furnaceRecipes.add(recipe(crushed, null, new ItemStack(INGOT, 1, 0)));
        RecipeMaps.furnaceRecipes.add(recipe(purified, null, new ItemStack(INGOT, 1, 0)));
        // Each crushed ore washed costs 1000 L of water; the wash test's water amounts follow from
        // this.
        RecipeMaps.oreWasherRecipes.add(recipe(crushed, new FluidStack(FluidRegistry.WATER, 1000), purified));
        GTRecipe heat = recipe(purified, null, GTOreDictUnificator.get(OrePrefixes.crushedCentrifuged, Materials.Iron, 1));
        // 48 EU/t is the rate checked at the end of the batch test.
        heat.mEUt = 48;
        RecipeMaps.thermalCentrifugeRecipes.add(heat);
    }

    static GTRecipe recipe(ItemStack input, FluidStack fluid, ItemStack... outputs) {
        // Every test recipe lasts 100 ticks; the fluid input is added only when one is given.
        GTRecipeBuilder builder = GTRecipeBuilder.builder().itemInputsUnsafe(input).itemOutputs(outputs).duration(100);
        if (fluid != null) builder.fluidInputs(fluid);
        return builder.build().get();
    }

    static int[] pad(MTESteamMineralLogisticsCluster cluster, int segment, int pad) {
        // Segment 0 takes the main piece's offsets; segment n > 0 takes the extension offsets for
        // n - 1. The pad index selects from ClusterStructureDef.PADS.
        return segment == 0
                ? cell(cluster, "main", ClusterStructureDef.mainOffsetA(), ClusterStructureDef.mainOffsetB(),
                        ClusterStructureDef.mainOffsetC(), ClusterStructureDef.PADS[pad])
                : cell(cluster, "ext", ClusterStructureDef.extOffsetA(segment - 1), ClusterStructureDef.extOffsetB(),
                        ClusterStructureDef.extOffsetC(segment - 1), ClusterStructureDef.PADS[pad]);
    }

    /** A unit on the pad, built, with hatches of these ids on its back face (the energy hatch on 'P'). */
    static <T extends MTEClusterUnitBase> T unit(int[] at, int id, int tier, int... hatches) {
        T unit = machine(world, at[0], at[1], at[2], id);
        ItemStack trigger = trigger(1);
        // The tier goes onto the trigger as channel data before construct, so the unit is built at
        // that tier.
        ChannelDataAccessor.setChannelData(trigger, "tier", tier);
        unit.construct(trigger, false);
        // Back-face cells are those with c[5] == 2, leaving out the cell with c[3] == 1 and c[4]
        // == 1, where the energy hatch goes. The i-th hatch id is placed on the i-th such cell, so
        // asking for more hatches than there are cells throws.
        List<int[]> back = cells(unit, "main", 1, 2, 0).stream().filter(c -> c[5] == 2 && !(c[3] == 1 && c[4] == 1)).toList();
        for (int i = 0; i < hatches.length; i++) hatch(world, back.get(i), hatches[i]);
        // Only powered units also get an energy hatch, at {1, 1, 2}.
        if (unit.isPowered()) hatch(world, cell(unit, "main", 1, 2, 0, new int[] {1, 1, 2}), MachineFixtures.ENERGY);
        // The structure must form here, or later failures would hide a badly built unit.
        assertTrue(unit.checkStructure(true, unit.getBaseMetaTileEntity()));
        unit.getBaseMetaTileEntity().enableWorking();
        return unit;
    }

    static List<int[]> roof(MTESteamMineralLogisticsCluster cluster, String piece, int a, int b, int c) {
        // Keeps only the cells whose cell[4] is 2; rig and the broken-extension test use the first
        // of these for hatches.
        return cells(cluster, piece, a, b, c).stream().filter(cell -> cell[4] == 2).toList();
    }

    static Rig rig(int x) {
        MTESteamMineralLogisticsCluster cluster = machine(world, x, 64, 0, MetaTileEntityID.CLUSTER_CONTROLLER.ID);
        cluster.construct(trigger(4), false);
        List<int[]> roof = roof(cluster, "main", 13, 13, 0);
        // The first two roof cells become the steam and lubricant hatches, each filled with 32000
        // L.
        MTEHatchInput steam = hatch(world, roof.get(0), MachineFixtures.INPUT);
        MTEHatchInput lube = hatch(world, roof.get(1), MachineFixtures.INPUT);
        steam.fill(GTModHandler.getSteam(32000L), true);
        lube.fill(Materials.Lubricant.getFluid(32000L), true);
        // The four processing units sit on pad 0 of segments 0, 1, 2 and 3 respectively.
        unit(pad(cluster, 0, 0), MetaTileEntityID.CLUSTER_UNIT_CRUSHER.ID, 0);
        unit(pad(cluster, 1, 0), MetaTileEntityID.CLUSTER_UNIT_FURNACE.ID, 0);
        unit(pad(cluster, 2, 0), MetaTileEntityID.CLUSTER_UNIT_ORE_WASHER.ID, 0);
        MTEUnitSelfPoweredProcessingUnit thermal = unit(pad(cluster, 3, 0), MetaTileEntityID.CLUSTER_UNIT_THERMOCENTRIFUGE.ID, 0);
        // The hatch order sets the Rig fields: input bus, output bus, first input (water), second
        // input (residual), then an output hatch.
        MTEBasicLogisticsUnit logistics = unit(pad(cluster, 0, 2), MetaTileEntityID.CLUSTER_UNIT_LOGISTICS.ID, 0,
                MachineFixtures.INPUT_BUS, MachineFixtures.OUTPUT_BUS, MachineFixtures.INPUT, MachineFixtures.INPUT_LV,
                MachineFixtures.OUTPUT);
        // The booster's one input hatch is filled with 32000 L of mercury; the first test compares
        // its drain with batchCost.
        MTEBasicAmplifierUnit booster = unit(pad(cluster, 0, 1), MetaTileEntityID.CLUSTER_BOOSTER_PRIMARY.ID, 0,
                MachineFixtures.INPUT);
        booster.mInputHatches.get(0).fill(Materials.Mercury.getFluid(32000L), true);
        // The controller is checked only after all units are in place, so it counts every unit in
        // its topology.
        assertTrue(cluster.checkStructure(true, cluster.getBaseMetaTileEntity()));
        cluster.setMachineEnabled(true);
        return new Rig(cluster, logistics, booster, steam, lube, logistics.mInputBusses.get(0),
                logistics.mOutputBusses.get(0), logistics.mInputHatches.get(0), logistics.mInputHatches.get(1),
                booster.mInputHatches.get(0), thermal);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /**
     * Sums stack sizes of every slot holding the item at any meta; ORE at meta 1 in the full bus
     * is never counted as INGOT.
     */
    static int count(MTEHatchOutputBus bus, Item item) {
        int total = 0;
        for (int slot = 0; slot < bus.func_70302_i_(); slot++) {
            ItemStack stack = bus.func_70301_a(slot);
            if (stack != null && stack.func_77973_b() == item) total += stack.field_77994_a;
        }
        return total;
    }

    static boolean runUntil(BooleanSupplier done) {
        // Ticks at most 2000 times, stopping as soon as done holds. The result is checked once
        // more so callers can assert it.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) server.tick();
        return done.getAsBoolean();
    }

    @Test
    void aChainCrushesAndSmeltsOreAfterPreheatWithItsBoosterAndCountsIt() throws Exception {
        Rig rig = rig(0);
        MTESteamMineralLogisticsCluster cluster = rig.cluster();
        // Four segments and six units: the four processors plus the logistics unit and the
        // booster.
        assertEquals(4, cluster.getTopology().getSegmentCount());
        assertEquals(6, cluster.getTopology().getUnits().size());
        for (MTEClusterUnitBase unit : cluster.getTopology().getUnits()) {
            assertTrue(unit.isUnitStructureFormed() && unit.getCluster() == cluster && unit.isTierValidForConnection());
        }
        rig.logistics().setChain(new LogisticsChain().append(ChainLink.CRUSH).append(ChainLink.FURNACE));
        rig.in().func_70299_a(0, new ItemStack(ORE, 20, 0));
        // Ten ticks raise preheat without finishing it, so the input stays at 20 and no ore is
        // counted as processed.
        tick(10);
        assertTrue(cluster.getPreheatProgress() > 0 && !cluster.isPreheatReady());
        assertEquals(20, rig.in().func_70301_a(0).field_77994_a);
        assertEquals(0, cluster.getTotalProcessedOre());

        // Preheat is forced to completion so the batch can start.
        cluster.getPreheat().setProgress(1.0);
        assertTrue(runUntil(() -> count(rig.out(), INGOT) > 0));
        assertNull(rig.in().func_70301_a(0));
        assertEquals(20, cluster.getTotalProcessedOre());
        // 20 ore crush into 40 crushed ores, 42 with the bronze primary booster's 5 % at the peak (step 0).
        assertEquals(42, count(rig.out(), INGOT));
        // The mercury drained must equal the booster's batch cost for the rounds the logistics
        // unit charged.
        assertEquals(32000 - rig.booster().batchCost(rig.logistics().getLastBatchChargedRounds()),
                rig.mercury().getFluidAmount());
        assertTrue(rig.steam().getFluidAmount() < 32000 && rig.lube().getFluidAmount() < 32000);
        // getLastBatchLinks is called through reflection.
        Method links = MTESteamMineralLogisticsCluster.class.getDeclaredMethod("getLastBatchLinks");
        links.setAccessible(true);
        assertEquals(Set.of(ChainLink.CRUSH, ChainLink.FURNACE), links.invoke(cluster));
        // Statistics map 0 counts ore taken in, map 1 the ingots put out, and map 2 records 2,
        // equal to the booster's 42 - 40 extra.
        assertEquals(20L, cluster.getStatistics().get(0).get(GTUtility.ItemId.create(new ItemStack(ORE, 1, 0))));
        assertEquals(42L, cluster.getStatistics().get(1).get(GTUtility.ItemId.create(new ItemStack(INGOT, 1, 0))));
        assertEquals(2L, cluster.getStatistics().get(2).get(GTUtility.ItemId.create(new ItemStack(INGOT, 1, 0))));
    }

    @Test
    void theTerminalGetsDeltasAndItsCommandsAreRunOrRefused() throws Exception {
        // Built at x 100 so the client cache check at the end can find it anchored at 100, 64, 0.
        Rig rig = rig(100);
        MTESteamMineralLogisticsCluster cluster = rig.cluster();
        UUID viewer = UUID.randomUUID();
        Object handler = new Object();
        // The session is tied to the viewer and this handler object; releasing with a different
        // handler leaves it open.
        ClusterTerminalData.beginSession(viewer, handler);
        byte[] full = ClusterTerminalData.assembleSnapshot(cluster, viewer);
        // The first snapshot of a session is full (mask -1) and merges into a fresh
        // ClusterSnapshot from null.
        assertEquals(-1, ClusterSnapshot.mask(full));
        ClusterSnapshot shown = ClusterSnapshot.merge(null, 1, full);
        assertEquals(0, shown.getInt("cl.tier", -1));
        assertEquals(3, shown.getInt("cl.segs", -1));
        assertEquals(13, shown.getBytes("cl.topo")[2 * 5]);
        assertEquals(0, shown.getInt("cl.selLogi", -1));
        // Assembling again with nothing changed gives mask 0.
        assertEquals(0, ClusterSnapshot.mask(ClusterTerminalData.assembleSnapshot(cluster, viewer)));

        assertTrue(ClusterTerminalData.executeAction(cluster, ClusterTerminalActions.TOGGLE_POWER.ordinal(), new byte[0]));
        byte[] delta = ClusterTerminalData.assembleSnapshot(cluster, viewer);
        shown = ClusterSnapshot.merge(shown, 2, delta);
        assertFalse(shown.getBool("cl.enabled", true));
        assertEquals(0, shown.getInt("cl.tier", -1));
        // After toggling power, bit 0 of the delta's mask is set. The merge keeps cl.tier from the
        // earlier snapshot while changing cl.enabled.
        assertEquals(1, ClusterSnapshot.mask(delta) & 1);

        int crush = ChainLink.CRUSH.ordinal(), furnace = ChainLink.FURNACE.ordinal(), sifter = ChainLink.SIFTER.ordinal();
        int save = ClusterTerminalActions.SAVE_CHAIN.ordinal();
        // The payload is a count of 2, two link ordinals and a last value that becomes the chain's
        // peak of 1.
        assertTrue(ClusterTerminalData.executeAction(cluster, save, ints(2, crush, furnace, 1)));
        assertEquals(List.of(ChainLink.CRUSH, ChainLink.FURNACE), rig.logistics().getChain().getLinks());
        assertEquals(1, rig.logistics().getChain().getPeak());
        assertEquals(crush + "," + furnace,
                ClusterSnapshot.merge(shown, 3, ClusterTerminalData.assembleSnapshot(cluster, viewer)).getStr("cl.le.chain", ""));
        // Refused payloads: furnace before sifter, a missing last value, ordinal 99, and a count
        // of 0.
        for (byte[] refused : new byte[][] {ints(2, furnace, sifter, 0), ints(2, crush, furnace), ints(1, 99, 0), ints(0, 0)}) {
            assertFalse(ClusterTerminalData.executeAction(cluster, save, refused));
        }
        // A SELECT_LOGISTICS index of 1 is refused and 0 is accepted; a 3-byte payload is too
        // short for an int.
        assertFalse(ClusterTerminalData.executeAction(cluster, ClusterTerminalActions.SELECT_LOGISTICS.ordinal(), ints(1)));
        assertFalse(ClusterTerminalData.executeAction(cluster, ClusterTerminalActions.SELECT_LOGISTICS.ordinal(), new byte[3]));
        assertTrue(ClusterTerminalData.executeAction(cluster, ClusterTerminalActions.SELECT_LOGISTICS.ordinal(), ints(0)));
        // CLEAR_STATS takes no payload, so one extra byte is enough to refuse it.
        assertFalse(ClusterTerminalData.executeAction(cluster, ClusterTerminalActions.CLEAR_STATS.ordinal(), new byte[1]));
        assertTrue(ClusterTerminalData.executeAction(cluster, ClusterTerminalActions.CLEAR_STATS.ordinal(), new byte[0]));
        assertFalse(ClusterTerminalData.executeAction(cluster, ClusterTerminalActions.APPEND_LINK.ordinal(), new byte[0]));
        // An action number with no matching action is refused.
        assertFalse(ClusterTerminalData.executeAction(cluster, 99, new byte[0]));

        ClusterTerminalData.invalidateLogisticsSample(viewer);
        int mask = ClusterSnapshot.mask(ClusterTerminalData.assembleSnapshot(cluster, viewer));
        assertEquals(0x8007E000, mask);
        // Releasing with a different handler does nothing, so the next snapshot is still a delta.
        // Releasing with the right handler ends the session, and the next snapshot is full again.
        ClusterTerminalData.releaseSession(viewer, new Object());
        assertEquals(0, ClusterSnapshot.mask(ClusterTerminalData.assembleSnapshot(cluster, viewer)));
        ClusterTerminalData.releaseSession(viewer, handler);
        assertEquals(-1, ClusterSnapshot.mask(ClusterTerminalData.assembleSnapshot(cluster, viewer)));

        // The legacy client cache takes a snapshot sent on the terminal channel.
        EntityPlayerMP player = server.addPlayer("viewer");
        // The NETWORK field is read through reflection so a PacketTerminalData can be sent
        // straight to the added player.
        Field network = TerminalNet.class.getDeclaredField("NETWORK");
        network.setAccessible(true);
        ((SimpleNetworkWrapper) network.get(null)).sendTo(new PacketTerminalData(100, 64, 0, 0, 7, full), player);
        assertTrue(ClusterTerminalClientCache.isAnchored(100, 64, 0, 0));
        assertEquals(3, ClusterTerminalClientCache.getInt("cl.segs", -1));
    }

    @Test
    void brokenExtensionsWrongPadsAndLowTierUnitsStayOut() {
        // Built at x 200 from trigger(2); the structure check fails before the roof hatch is
        // added.
        MTESteamMineralLogisticsCluster cluster = machine(world, 200, 64, 0, MetaTileEntityID.CLUSTER_CONTROLLER.ID);
        cluster.construct(trigger(2), false);
        assertFalse(cluster.checkStructure(true, cluster.getBaseMetaTileEntity()));
        MTEHatchPressureSteamInput input = hatch(world, roof(cluster, "main", 13, 13, 0).get(0),
                MetaTileEntityID.PRESSURE_STEAM_HATCH.ID);
        // 1000 L of superheated steam, so the 20 ticks below can be measured as 1000 - 20.
        input.fill(GTModHandler.getSuperHeatedSteam(1000L), true);
        // A port in the broken extension must not count.
        hatch(world, cell(cluster, "ext", 13, 13, -8, new int[] {1, 2, 1}), MachineFixtures.INPUT_LV);
        // hole is the cell the next call acts on; afterwards the topology reports segment 1 as
        // broken.
        int[] hole = cell(cluster, "ext", 13, 13, -8, new int[] {27, 14, 7});
        world.func_147468_f(hole[0], hole[1], hole[2]);
        // A speed booster on a work pad: the cluster forms without it, and it gets no cluster.
        MTEBasicAmplifierUnit misplaced = unit(pad(cluster, 0, 0), MetaTileEntityID.CLUSTER_BOOSTER_SPEED.ID, 0,
                MachineFixtures.INPUT);
        assertTrue(cluster.checkStructure(true, cluster.getBaseMetaTileEntity()));
        // Only the pressure steam hatch counts; the LV input in the broken extension never enters
        // mInputHatches.
        assertEquals(List.of(input), cluster.getPressureSteamHatches());
        assertTrue(cluster.mInputHatches.isEmpty());
        cluster.setMachineEnabled(true);
        tick(20);
        // Twenty ticks use 20 L, one litre per tick.
        assertEquals(1000 - 20, input.getFluidAmount());
        assertEquals(1, cluster.getTopology().getSegmentCount());
        assertEquals(1, cluster.getTopology().getBrokenSegment());
        assertNull(misplaced.getCluster());
        assertEquals(4, cluster.buildTopologySnapshot()[3]);

        // A second controller at x 300, whose tier channel data is 2 and whose structure tier
        // index comes out as 1.
        MTESteamMineralLogisticsCluster steel = machine(world, 300, 64, 0, MetaTileEntityID.CLUSTER_CONTROLLER.ID);
        ItemStack trigger = trigger(1);
        ChannelDataAccessor.setChannelData(trigger, "tier", 2);
        steel.construct(trigger, false);
        hatch(world, roof(steel, "main", 13, 13, 0).get(0), MachineFixtures.INPUT);
        // A unit built at tier 1 still joins this cluster but fails isTierValidForConnection.
        MTEBasicProcessingUnit bronze = unit(pad(steel, 0, 0), MetaTileEntityID.CLUSTER_UNIT_CRUSHER.ID, 1);
        assertTrue(steel.checkStructure(true, steel.getBaseMetaTileEntity()));
        assertEquals(1, steel.getStructureTierIndex());
        assertSame(steel, bronze.getCluster());
        assertFalse(bronze.isTierValidForConnection());
        assertEquals(2, steel.buildTopologySnapshot()[3]);
        assertEquals(1, steel.lockKind(ChainLink.FURNACE));
        assertEquals(2, steel.lockKind(ChainLink.CRUSH));
    }

    @Test
    void batchesWaitForRoomSkipBoostersThatCannotPayWashRoundByRoundAndStallWithoutPower() {
        Rig rig = rig(400);
        rig.cluster().getPreheat().setProgress(1.0);
        rig.logistics().setChain(new LogisticsChain().append(ChainLink.CRUSH).append(ChainLink.FURNACE));
        // Every output slot is filled with ORE meta 1, so there is no room: the batch waits, the
        // status is BLOCKED and the 4 ore stay in the bus.
        for (int slot = 0; slot < rig.out().func_70302_i_(); slot++) rig.out().func_70299_a(slot, new ItemStack(ORE, 64, 1));
        rig.in().func_70299_a(0, new ItemStack(ORE, 4, 0));
        tick(40);
        assertEquals(4, rig.in().func_70301_a(0).field_77994_a);
        assertEquals(ClusterUnitStatus.BLOCKED, rig.logistics().getUnitStatus());
        rig.out().func_70299_a(0, null);
        // Freeing slot 0 lets the batch run, but with the mercury drained the booster cannot pay.
        // The 4 ore give 8 ingots with no bonus, and the precheck-failed flag is set.
        rig.mercury().drain(ForgeDirection.UNKNOWN, 32000, true);
        assertTrue(runUntil(() -> count(rig.out(), INGOT) > 0));
        assertEquals(8, count(rig.out(), INGOT));
        assertTrue(rig.booster().isLastBatchPrecheckFailed());
        assertEquals(0, rig.mercury().getFluidAmount());

        for (int slot = 0; slot < rig.out().func_70302_i_(); slot++) rig.out().func_70299_a(slot, null);
        rig.logistics().setChain(new LogisticsChain().append(ChainLink.ORE_WASH).append(ChainLink.FURNACE));
        // 20 crushed ore need 20 × 1000 L. The hatch holds 16000, which pays the 16 lanes of round
        // one, and round two stalls as STARVED waiting for 4000 more.
        rig.water().fill(new FluidStack(FluidRegistry.WATER, 16000), true);
        rig.residual().fill(GTModHandler.getDistilledWater(1L), true);
        rig.in().func_70299_a(0, GTUtility.copyAmount(20, crushed));
        // Two rounds of 16 lanes: the hatch pays the first, the second waits for its 4000 L.
        assertTrue(runUntil(() -> rig.logistics().getUnitStatus() == ClusterUnitStatus.STARVED));
        assertEquals("water:20000", rig.logistics().getLastBatchFluidSummary());
        assertNull(rig.in().func_70301_a(0));
        assertEquals(0, rig.water().getFluidAmount());
        // The refill pays round two's 4000 L and leaves 12000, for 20 ingots in all. The 1 L in
        // the residual hatch is never touched.
        rig.water().fill(new FluidStack(FluidRegistry.WATER, 16000), true);
        assertTrue(runUntil(() -> count(rig.out(), INGOT) > 0));
        assertEquals(20, count(rig.out(), INGOT));
        assertEquals(12000, rig.water().getFluidAmount());
        assertEquals(1, rig.residual().getFluidAmount());

        rig.in().func_70299_a(0, null);
        rig.out().func_70299_a(0, null);
        rig.logistics().setChain(new LogisticsChain().append(ChainLink.THERMOCENTRIFUGE));
        rig.in().func_70299_a(0, GTUtility.copyAmount(1, purified));
        // With no stored energy the thermal round starts but stays STARVED.
        tick(40);
        assertTrue(rig.logistics().isWorkInProgress());
        assertEquals(ClusterUnitStatus.STARVED, rig.logistics().getUnitStatus());
        // 60000 EU is added to the thermal unit's energy hatch.
        assertTrue(rig.thermal().mEnergyHatches.get(0).getBaseMetaTileEntity().increaseStoredEnergyUnits(60000, false));
        assertTrue(runUntil(() -> !rig.logistics().isWorkInProgress()));
        // 48 EU/t for the whole round: 10 s × 20 ticks at the bronze tier.
        assertEquals(60000 - 48 * 200, rig.thermal().mEnergyHatches.get(0).getBaseMetaTileEntity().getStoredEU());
    }

    @Test
    void theFurnaceLinkSmeltsDustsAndLeavesWhatIsNoOreForm() {
        Rig rig = rig(500);
        rig.cluster().getPreheat().setProgress(1.0);
        // The mercury is drained, so the booster adds nothing and the copper ingot count stays
        // exactly 4.
        rig.mercury().drain(ForgeDirection.UNKNOWN, 32000, true);
        rig.logistics().setChain(new LogisticsChain().append(ChainLink.FURNACE));
        // Sand has a furnace recipe but no ore form: it stays in the bus.
        rig.in().func_70299_a(0, GTUtility.copyAmount(4, new ItemStack(Blocks.field_150354_m)));
        tick(40);
        assertEquals(4, rig.in().func_70301_a(0).field_77994_a);
        // Four copper dusts become four copper ingots in output slot 0.
        rig.in().func_70299_a(0, Materials.Copper.getDust(4));
        ItemStack ingot = GTOreDictUnificator.get(OrePrefixes.ingot, Materials.Copper, 4);
        assertTrue(runUntil(() -> ItemStack.func_77989_b(ingot, rig.out().func_70301_a(0))));
    }

    @Test
    void chainsFollowTheirFormsAndItemsSortByPrefix() {
        // A valid chain may pass through the same link kind twice, as here with two CRUSH links.
        assertTrue(LogisticsChain.fromOrdinalArray(new int[] {ChainLink.CRUSH.ordinal(), ChainLink.ORE_WASH.ordinal(),
                ChainLink.THERMOCENTRIFUGE.ordinal(), ChainLink.CRUSH.ordinal(), ChainLink.FURNACE.ordinal()}).isValidStructure());
        assertTrue(new LogisticsChain().append(ChainLink.MAGNETIC_SEPARATOR).append(ChainLink.FURNACE).isValidStructure());
        assertTrue(new LogisticsChain().append(ChainLink.SIFTER).append(ChainLink.FURNACE).isValidStructure());
        // A furnace followed by another furnace, a furnace followed by a crush, and an empty chain
        // are all invalid.
        assertFalse(new LogisticsChain().append(ChainLink.FURNACE).append(ChainLink.FURNACE).isValidStructure());
        assertFalse(new LogisticsChain().append(ChainLink.FURNACE).append(ChainLink.CRUSH).isValidStructure());
        assertFalse(new LogisticsChain().isValidStructure());
        // An array of 17 zeros and an ordinal of -1 are both rejected.
        assertFalse(LogisticsChain.fromOrdinalArray(new int[17]).isValidStructure());
        assertFalse(LogisticsChain.fromOrdinalArray(new int[] {-1}).isValidStructure());
        // SIMPLE_WASH turns impure dust into dust, while ORE_WASH on impure dust gives INVALID.
        assertEquals(ClusterChainFSM.Form.DUST, ClusterChainFSM.next(ClusterChainFSM.Form.DUST_IMPURE, ChainLink.SIMPLE_WASH));
        assertEquals(ClusterChainFSM.Form.INVALID, ClusterChainFSM.next(ClusterChainFSM.Form.DUST_IMPURE, ChainLink.ORE_WASH));
        // Classification depends on the ore dictionary entries registered in start: ORE meta 0 is
        // ORE, the unified purified stack is CRUSHED_PURIFIED, and INGOT is OTHER.
        assertEquals(ClusterItemForms.OreForm.ORE, ClusterItemForms.classify(new ItemStack(ORE, 1, 0)));
        assertEquals(ClusterItemForms.OreForm.CRUSHED_PURIFIED, ClusterItemForms.classify(purified));
        assertEquals(ClusterItemForms.OreForm.OTHER, ClusterItemForms.classify(new ItemStack(INGOT, 1, 0)));
    }

    static byte[] ints(int... values) {
        // Each value is written as a 4-byte big-endian int and the readable bytes are copied out;
        // for example, ints(2, a, b, 1) is 16 bytes.
        PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
        for (int value : values) buffer.writeInt(value);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }
}
