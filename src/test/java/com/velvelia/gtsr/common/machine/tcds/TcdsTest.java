/*
 * Drives the generator inside a running server and checks what it burns, what it makes and what
 * its terminal reports. The shared fixture starts the server once and registers a methane gas
 * turbine fuel with special value 104, which later shows up as the terminal's gas heat value. Each
 * test builds its own formed machine with build, fills the hatches and advances the server with
 * tick. It then compares hatch levels, machine fields and a snapshot that always goes through
 * assembleSnapshot and then readSnapshot, so encoder and decoder are tested together.
 */
package com.velvelia.gtsr.common.machine.tcds;

import static com.velvelia.gtsr.MachineFixtures.cell;
import static com.velvelia.gtsr.MachineFixtures.cells;
import static com.velvelia.gtsr.MachineFixtures.hatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.terminal.TcdsTerminalData;
import com.velvelia.gtsr.common.terminal.TerminalFixture;

import gregtech.api.enums.Materials;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipeBuilder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** The TCDS built in the overworld of a started server, burning methane with air into steam. */
class TcdsTest {
    static TerminalFixture f;
    static MinecraftServer server;
    static World world;

    @BeforeAll
    static void start() throws Exception {
        f = new TerminalFixture("Stoker");
        server = f.server;
        world = f.world;
        // Registered once for the whole class; the special value 104 is what the first test later
        // reads back as gasHeatValue.
        RecipeMaps.gasTurbineFuels.add(GTRecipeBuilder.builder().fluidInputs(Materials.Methane.getGas(1000L))
                .specialValue(104).build().get());
    }

    /** A formed generator at x with full methane, air and water hatches: [machine, methane, air, water, output]. */
    static Object[] build(int x) {
        // Each test passes its own x (0, 8, 16, 24), so it gets a fresh controller instead of one
        // that an earlier test already ran.
        MTEThermoChemicalDenseSteamGenerator tcds = MachineFixtures.machine(world, x, 64, 0,
                MetaTileEntityID.TCDS_CONTROLLER.ID);
        tcds.construct(MachineFixtures.trigger(1), false);
        // The muffler goes in before the back cells are listed.
        hatch(world, cell(tcds, "main", 1, 2, 0, new int[] {1, 0, 1}), MachineFixtures.MUFFLER);
        // Keeps the main piece's cells whose sixth value is 2. Their list order decides which one
        // becomes methane, air, water, output and maintenance, and the last test takes the sixth
        // one for a creosote input.
        List<int[]> back = cells(tcds, "main", 1, 2, 0).stream().filter(c -> c[5] == 2).toList();
        // Every test relies on this index order: 0 controller, 1 methane input, 2 air input, 3
        // water input, 4 output.
        Object[] parts = {tcds, hatch(world, back.get(0), MachineFixtures.INPUT), hatch(world, back.get(1), MachineFixtures.INPUT),
                hatch(world, back.get(2), MachineFixtures.INPUT), hatch(world, back.get(3), MachineFixtures.OUTPUT)};
        hatch(world, back.get(4), MachineFixtures.MAINTENANCE);
        ((MTEHatchInput) parts[1]).fill(Materials.Methane.getGas(32000L), true);
        ((MTEHatchInput) parts[2]).fill(Materials.Air.getGas(32000L), true);
        ((MTEHatchInput) parts[3]).fill(GTModHandler.getDistilledWater(32000L), true);
        // The hatches were placed after construct, so the structure is checked only now that they
        // are present; a failed check stops the test here.
        assertTrue(tcds.checkStructure(true, tcds.getBaseMetaTileEntity()));
        // Working is enabled last, so the first server tick already runs with full hatches.
        tcds.getBaseMetaTileEntity().enableWorking();
        return parts;
    }

    /**
     * Ticks the whole server, so machines that other tests placed in the same world also run.
     */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    @Test
    void burnsMethaneWithAirAndDistilledWaterIntoSteamAndTheTerminalShowsAndSetsTheFlow() {
        Object[] parts = build(0);
        MTEThermoChemicalDenseSteamGenerator tcds = (MTEThermoChemicalDenseSteamGenerator) parts[0];
        // Forty ticks at the default flow of 100 should burn 40 * 100 = 4000 methane and four
        // times that in air (16000). The water used must be at least one unit for every 160 steam
        // made.
        tick(40);
        int methane = 32000 - ((MTEHatchInput) parts[1]).getFluidAmount();
        int steam = ((MTEHatchOutput) parts[4]).getFluidAmount();
        assertTrue(GTModHandler.isSteam(((MTEHatchOutput) parts[4]).getFluid()) && steam > 0);
        assertEquals(40 * 100, methane);
        assertEquals(4 * methane, 32000 - ((MTEHatchInput) parts[2]).getFluidAmount());
        assertTrue(32000 - ((MTEHatchInput) parts[3]).getFluidAmount() >= steam / 160);

        // The values pin the default state: flow 100, fuel kind 1, 100 gas and no liquid per tick,
        // 400 air, and heat values of 104 for gas and 0 for liquid.
        TcdsTerminalData.Snapshot shown = TcdsTerminalData.readSnapshot(TcdsTerminalData.assembleSnapshot(tcds));
        assertEquals(List.of(100, 1, 100, 100, 0, 400, 104, 0), List.of(shown.flow, shown.fuelKind,
                shown.fuelConsumption, shown.gasConsumption, shown.liquidConsumption, shown.airConsumption,
                shown.gasHeatValue, shown.liquidHeatValue));
        assertEquals(tcds.mHeat, shown.heat);
        // The output is made at the heat the snapshot shows.
        assertEquals(Math.round(100 * 104 * 2.0 * tcds.mHeat / 100), shown.output);
        assertEquals("100.0%", shown.heatCap);
        assertEquals(1.0, shown.efficiency);

        // Setting 0 after 2000 is expected to leave the flow at 2000. At that flow the efficiency
        // is sqrt(0.5) ≈ 0.7071, which the heat cap shows to one decimal as "70.7%".
        tcds.setFlow(2000);
        tcds.setFlow(0);
        shown = TcdsTerminalData.readSnapshot(TcdsTerminalData.assembleSnapshot(tcds));
        assertEquals(2000, shown.flow);
        assertEquals(Math.sqrt(0.5), shown.efficiency, 1e-12);
        assertEquals("70.7%", shown.heatCap);
        // A flow past the limit is clamped to MAX_FLOW.
        tcds.setFlow(Integer.MAX_VALUE);
        assertEquals(MTEThermoChemicalDenseSteamGenerator.MAX_FLOW, tcds.getFlow());
    }

    @Test
    void shortageStopsTheBurnTheChipMakesDenseSteamAndBadSnapshotsAreRefused() {
        Object[] parts = build(8);
        MTEThermoChemicalDenseSteamGenerator tcds = (MTEThermoChemicalDenseSteamGenerator) parts[0];
        // Twenty ticks warm the generator so that its recorded heat has room to fall.
        tick(20);
        double heat = tcds.mHeat;
        ((MTEHatchInput) parts[3]).drain(ForgeDirection.UNKNOWN, 32000, true);
        // With the water hatch just emptied, five more ticks must burn no methane, report zero
        // fuel consumption and lose heat.
        int methane = ((MTEHatchInput) parts[1]).getFluidAmount();
        tick(5);
        assertEquals(methane, ((MTEHatchInput) parts[1]).getFluidAmount());
        assertEquals(0, tcds.mCurrentFuelConsumption);
        assertTrue(tcds.mHeat < heat);

        ((MTEHatchOutput) parts[4]).drain(ForgeDirection.UNKNOWN, 64000, true);
        ((MTEHatchInput) parts[3]).fill(GTModHandler.getDistilledWater(32000L), true);
        // The output was emptied and the water refilled first, so after the boost chip goes in the
        // output can only hold what is made from then on, and after 60 ticks that must be dense
        // steam.
        tcds.func_70299_a(1, GTSRItemList.TcdsBoostChip.get(1));
        tick(60);
        assertTrue(((MTEHatchOutput) parts[4]).getFluid().isFluidEqual(Materials.DenseSteam.getGas(1L)));

        // Flow 0 gives 0, 4000 gives 0.5 and anything far past the cap gives 0.25, next to the
        // sqrt(0.5) at 2000 seen earlier.
        assertEquals(0.25, MTEThermoChemicalDenseSteamGenerator.flowEfficiency(Integer.MAX_VALUE));
        assertEquals(0.5, MTEThermoChemicalDenseSteamGenerator.flowEfficiency(4000));
        assertEquals(0.0, MTEThermoChemicalDenseSteamGenerator.flowEfficiency(0));
        // readSnapshot must return null for anything that is not exactly a snapshot: one byte
        // short, one byte extra, a first byte of 2, or null.
        byte[] good = TcdsTerminalData.assembleSnapshot(tcds);
        byte[] longer = Arrays.copyOf(good, good.length + 1);
        byte[] version = good.clone();
        version[0] = 2;
        assertNull(TcdsTerminalData.readSnapshot(Arrays.copyOf(good, good.length - 1)));
        assertNull(TcdsTerminalData.readSnapshot(longer));
        assertNull(TcdsTerminalData.readSnapshot(version));
        assertNull(TcdsTerminalData.readSnapshot(null));
    }

    @Test
    void aColdGeneratorWithoutWaterBurnsNothing() {
        Object[] parts = build(16);
        ((MTEHatchInput) parts[3]).drain(ForgeDirection.UNKNOWN, 32000, true);
        // At the least flow even the first tick's steam rounds to nothing, so no water would be owed.
        ((MTEThermoChemicalDenseSteamGenerator) parts[0]).setFlow(MTEThermoChemicalDenseSteamGenerator.MIN_FLOW);
        // After 200 ticks, methane and air are still full, the output is empty and the heat stays
        // at zero.
        tick(200);
        assertEquals(List.of(32000, 32000, 0), List.of(((MTEHatchInput) parts[1]).getFluidAmount(),
                ((MTEHatchInput) parts[2]).getFluidAmount(), ((MTEHatchOutput) parts[4]).getFluidAmount()));
        assertEquals(0.0, ((MTEThermoChemicalDenseSteamGenerator) parts[0]).mHeat);
    }

    @Test
    void theTerminalsGasAndLiquidTermsAddUpToItsTotal() {
        // Creosote is registered as a diesel fuel with special value 330, giving the generator a
        // liquid fuel alongside methane.
        RecipeMaps.dieselFuels.add(GTRecipeBuilder.builder().fluidInputs(Materials.Creosote.getFluid(1000L))
                .specialValue(330).build().get());
        MTEThermoChemicalDenseSteamGenerator tcds = (MTEThermoChemicalDenseSteamGenerator) build(24)[0];
        // Uses the same filter as build; the sixth back cell, left unused there, becomes a
        // creosote input.
        List<int[]> back = cells(tcds, "main", 1, 2, 0).stream().filter(c -> c[5] == 2).toList();
        ((MTEHatchInput) hatch(world, back.get(5), MachineFixtures.INPUT)).fill(Materials.Creosote.getFluid(32000L), true);
        // Checked again because the new hatch was placed after build had already formed the
        // structure.
        assertTrue(tcds.checkStructure(true, tcds.getBaseMetaTileEntity()));
        tick(40);
        f.holdTerminal();
        f.use(tcds.getBaseMetaTileEntity());
        // The second child of the kv_output_total row holds the text with the gas term, the liquid
        // term and the total.
        String total = ((TextWidget<?>) f.<ParentWidget<?>>widget("gtsr.tcds_terminal.kv_output_total").getChildren()
                .get(1)).getText();
        // Commas are stripped and the text is split on runs of non-digits, dropping the empty
        // pieces a leading separator leaves. A text like "gas 1,200 + liquid 300 ... 1,500" gives
        // [1200, 300, 1500], so n[0] is gas, n[1] liquid and n[2] the total.
        long[] n = Arrays.stream(total.replace(",", "").split("[^0-9]+")).filter(t -> !t.isEmpty())
                .mapToLong(Long::parseLong).toArray();
        assertTrue(total.startsWith("gas ") && total.contains(" + liquid ") && n[2] > 0, total);
        assertEquals(n[0] + n[1], n[2], total);
    }
}
