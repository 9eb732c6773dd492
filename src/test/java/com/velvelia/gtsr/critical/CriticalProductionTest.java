/*
 * Runs one production batch per released kind on a shared server. Each test builds the kind with a
 * CriticalFixture at its own x, installs input and output hatches on the formed structure's work
 * ports and fills them. It then ticks until a 400-tick batch has opened and closed. Results are
 * checked against the policy classes' own formulas (solar heat and litres, the chemical match's
 * EU, the stellar run cost) or against fixed amounts. EU is measured as the change in the owner's
 * wireless balance, or in the loom's stored energy for the sun.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.critical.CompoundRecipe;
import com.velvelia.gtsr.common.critical.CriticalChemicalRecipes;
import com.velvelia.gtsr.common.critical.CriticalEnergyRuntime;
import com.velvelia.gtsr.common.critical.CriticalGTRecipes;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalSolarPolicy;
import com.velvelia.gtsr.common.critical.CriticalStellarPolicy;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputME;

import gregtech.api.enums.Materials;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;
import gregtech.common.misc.WirelessNetworkManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fluids.FluidStack;

/** Job 3: each released kind, built by its loom, runs a batch from inputs in its hatches to outputs, EU and refunds. */
class CriticalProductionTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = CriticalFixture.start();
    }

    /** Ticks until a 400-tick batch has run and closed. */
    static void runBatch(CriticalFixture f) {
        // seen records that the batch duration read 400 at least once. The loop ends only when the
        // duration reads 0 after that, or after 1000 ticks.
        boolean seen = false;
        for (int i = 0; i < 1000 && !(seen && f.state.getBatchDuration() == 0); i++) {
            server.tick();
            seen |= f.state.getBatchDuration() == 400;
        }
        // Fails with the machine's status if no 400-tick batch was ever seen.
        assertTrue(seen, f.state.getStatus());
    }

    @Test
    void solarTurnsDistilledWaterIntoSteamWithCoolantAndExciterFromTheGrid() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 0, 0).withHatches();
        f.build(CriticalMachineKind.SOLAR);
        MTEHatchInput water = f.install(MachineFixtures.INPUT);
        MTEHatchOutput steam = f.install(MachineFixtures.OUTPUT);
        // 1000 L of distilled water is the batch's only water, and the expected results below are
        // computed from that volume.
        water.fill(GTModHandler.getDistilledWater(1000L), true);
        CriticalSolarPolicy.Entry coolant = CriticalSolarPolicy.COOLANTS.get(0), exciter = CriticalSolarPolicy.EXCITERS.get(0);
        // The first coolant and the first exciter each come from the ME grid at 100,000,000 L.
        f.stock(withAmount(CriticalEnergyRuntime.solarCoolant(coolant), 100_000_000));
        f.stock(withAmount(CriticalEnergyRuntime.solarExciter(exciter), 100_000_000));
        // Sets the machine's steam mode to 5. The same 5 goes to every policy call below, so the
        // expected values match the mode the machine ran in.
        f.state.energyRuntimeData().func_74768_a("steamMode", 5);
        runBatch(f);
        BigInteger heat = CriticalSolarPolicy.batchWaterHalfHeat(BigInteger.valueOf(1000),
            CriticalEnergyRuntime.dimensionFactor(f.world), coolant, exciter, 5);
        // The water used and the steam made both follow from the half-heat figure, computed with
        // this world's dimension factor. The steam must also be the mode-5 steam fluid.
        assertEquals(1000 - CriticalSolarPolicy.batchWaterLitres(heat, 5).intValueExact(), water.getFluidAmount());
        assertEquals(CriticalSolarPolicy.steamLitres(heat, 5).intValueExact(), steam.getFluidAmount());
        assertTrue(steam.getFluid().isFluidEqual(CriticalEnergyRuntime.steam(5)));
    }

    @Test
    void turbineTurnsSteamIntoWirelessEuAndDistilledWater() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 400, 0).withHatches();
        f.build(CriticalMachineKind.TURBINE);
        MTEHatchInput steam = f.install(MachineFixtures.INPUT);
        MTEHatchOutput water = f.install(MachineFixtures.OUTPUT);
        // 1600 L of steam go in. After one batch the hatch is empty, 10 L of distilled water have
        // come out, and the owner's wireless EU has grown by exactly 800.
        steam.fill(GTModHandler.getSteam(1600L), true);
        BigInteger before = WirelessNetworkManager.getUserEU(f.player.func_110124_au());
        runBatch(f);
        assertEquals(0, steam.getFluidAmount());
        assertEquals(10, water.getFluidAmount());
        assertEquals(BigInteger.valueOf(800), WirelessNetworkManager.getUserEU(f.player.func_110124_au()).subtract(before));
    }

    @Test
    void batteryBurnsACompoundChosenByItsCircuitAndASaveMidBatchKeepsIt() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 800, 0).withHatches();
        f.build(CriticalMachineKind.BATTERY);
        // The first compound in the catalog built from GregTech's chemical fuels; each of its
        // components gets its own input hatch.
        CompoundRecipe recipe = CriticalChemicalRecipes.catalog(CriticalGTRecipes.chemicalFuels()).get(0);
        Map<GTUtility.FluidId, BigInteger> volumes = new LinkedHashMap<>();
        MTEHatchInput[] hatches = new MTEHatchInput[recipe.components.size()];
        for (int i = 0; i < hatches.length; i++) {
            // Each component is stocked at its ratio times 100, so the stocks keep the recipe's
            // proportions. volumes records the same amounts for the matcher.
            FluidStack stock = withAmount(recipe.components.get(i).fuel.fluid, recipe.components.get(i).ratio * 100);
            hatches[i] = f.install(MachineFixtures.INPUT);
            hatches[i].fill(stock, true);
            volumes.put(GTUtility.FluidId.create(stock), BigInteger.valueOf(stock.amount));
        }
        MTEHatchInputBus bus = f.install(MachineFixtures.INPUT_BUS);
        // The integrated circuit in the bus's circuit slot selects the compound. The matcher,
        // given the same volumes and circuit, must return this recipe.
        bus.func_70299_a(bus.getCircuitSlot(), GTUtility.getIntegratedCircuit(recipe.selectorCircuit));
        CriticalChemicalRecipes.Match match = CriticalChemicalRecipes.best(CriticalGTRecipes.chemicalFuels(), volumes,
            recipe.selectorCircuit);
        assertEquals(recipe.id, match.recipe.id);
        BigInteger before = WirelessNetworkManager.getUserEU(f.player.func_110124_au());

        // After 200 ticks the batch is running with duration 400, so the save below is taken
        // mid-batch.
        f.tick(200);
        assertEquals(400, f.state.getBatchDuration());
        NBTTagCompound saved = new NBTTagCompound();
        f.loom.saveNBTData(saved);
        f.tick(50);
        // The state runs 50 more ticks and is then loaded from the earlier save. A fresh save must
        // equal that save, and the batch then finishes from the restored point.
        f.loom.loadNBTData(saved);
        NBTTagCompound again = new NBTTagCompound();
        f.loom.saveNBTData(again);
        assertEquals(saved.func_74775_l("criticalState"), again.func_74775_l("criticalState"), "the journal reads back as it was");
        runBatch(f);
        // Every hatch is empty because the hundredfold stock burns as one batch. The circuit stays
        // in its slot, and the EU gained equals the matcher's generated figure.
        for (MTEHatchInput hatch : hatches) assertEquals(0, hatch.getFluidAmount(), "the whole stock is one batch");
        assertEquals(recipe.selectorCircuit, bus.func_70301_a(bus.getCircuitSlot()).func_77960_j(), "the circuit stays");
        assertEquals(match.evaluation.generatedEU, WirelessNetworkManager.getUserEU(f.player.func_110124_au()).subtract(before));
    }

    @Test
    void sunIgnitesOnHelium3SustainsAndRunsANativeFusionBatch() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 1200, 0).withHatches();
        f.build(CriticalMachineKind.SUN);
        // Picks the fusion recipe whose first fluid output is molten iridium; get() throws if
        // there is none. Each of its fluid inputs fills its own hatch.
        GTRecipe fusion = RecipeMaps.fusionRecipes.getAllRecipes().stream()
            .filter(r -> r.mFluidOutputs[0].isFluidEqual(Materials.Iridium.getMolten(1))).findFirst().get();
        for (FluidStack input : fusion.mFluidInputs) f.<MTEHatchInput>install(MachineFixtures.INPUT).fill(input.copy(), true);
        MTEHatchOutput product = f.install(MachineFixtures.OUTPUT);
        MTEHatchCriticalOutputME plasma = f.install(MetaTileEntityID.HATCH_CRITICAL_OUTPUT_ME.ID);
        // 50,100,000 L of helium-3 in total: 50,000,000 L for the burn plus 100,000 L for the
        // sustain, which uses 100 L a tick.
        f.stock(Materials.Helium3.getGas(50_100_000));
        long drawn = 0, sustainTicks = 0;
        boolean batch = false;
        // The loop stops once a batch id has appeared and then cleared, or after 2000 ticks.
        for (int i = 0; i < 2000 && !(batch && f.state.getBatchId().isEmpty()); i++) {
            // The loom is topped up to capacity before each tick, so the drop over the tick is
            // exactly what that tick drew.
            f.loomTile.increaseStoredEnergyUnits(f.state.energyCapacity() - f.loomTile.getStoredEU(), true);
            long full = f.loomTile.getStoredEU();
            server.tick();
            drawn += full - f.loomTile.getStoredEU();
            // sustainTicks counts ticks on which the stellar runtime marks the sustain cost as
            // paid. Both the EU and the fuel expected below scale with it.
            if (f.state.getStellarRuntimeData().func_74767_n("sustainPaidThisTick")) sustainTicks++;
            batch |= !f.state.getBatchId().isEmpty();
        }
        assertTrue(batch && f.state.getBatchId().isEmpty(), f.state.getStatus());
        // The draw splits into three parts: a fixed 10,000,000,000,000 EU, 1,000,000 EU per
        // sustained tick, and 400 ticks at the run rate derived from the fusion recipe's EU/t and
        // duration. For example, 30 sustained ticks add 30,000,000 EU.
        assertEquals(10_000_000_000_000L + sustainTicks * 1_000_000L
            + 400L * CriticalStellarPolicy.runEuPerTick(fusion.mEUt, fusion.mDuration, 1), drawn);
        // shutdownStellar must succeed and clear the hot flag.
        assertTrue(f.state.shutdownStellar(f.player));
        assertFalse(f.state.getStellarRuntimeData().func_74767_n("hot"));
        // Helium-3 burnt is 50,000,000 L plus 100 L per sustained tick; with 30 such ticks that is
        // 50,003,000 L. Half of it, 25,001,500 L, plus the iridium output must equal the plasma
        // cached in the ME output hatch plus the product hatch's fluid.
        long fuel = 50_000_000L + sustainTicks * 100L;
        assertEquals(fuel / 2 + fusion.mFluidOutputs[0].amount, plasma.getProvider().getCachedAmount() + product.getFluidAmount(),
            "half the helium-3 burnt comes back as helium plasma, with the fusion product");
    }

    static FluidStack withAmount(FluidStack fluid, int amount) {
        // Sets the amount on a copy, leaving the passed stack unchanged.
        FluidStack copy = fluid.copy();
        copy.amount = amount;
        return copy;
    }
}
