/*
 * Tests GTSR's handling of GTNL steam on a live server. GTNLSteamPayment pays a steam demand from
 * a machine's hatches and cools the steam it spent. PipelessSteamSupport adds tier-0 wireless
 * steam hatches as extra sources, and IndependentSteamSupport orders hatches when it counts and
 * drains. start registers the machines and hatches at fixed ids, place sets tiles four blocks
 * apart along x, and hatch or pipeless join them to a machine. Two local subclasses give the
 * kinetic array and the mega turbine the source list and steam hooks, so whole structures can run
 * on pipeless steam.
 */
package com.velvelia.gtsr.gtnl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.science.gtnl.common.machine.hatch.WirelessSteamEnergyHatch;
import com.science.gtnl.common.machine.multiMachineBase.SteamMultiMachineBase;
import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTEKineticProcessingArray;
import com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray;
import com.velvelia.gtsr.common.machine.turbine.MegaSteamTurbineStructureDef;
import com.velvelia.gtsr.common.machine.turbine.SteamTurbineSteamTypes;
import com.velvelia.gtsr.compat.gtnl.GTNLSteamPayment;
import com.velvelia.gtsr.compat.gtnl.IndependentAmmoniaInputElement;
import com.velvelia.gtsr.compat.gtnl.IndependentSteamSupport;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.MultiblockTooltipBuilder;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/** With GTNL's stand-in on the class path: GTSR's payment of GTNL steam and its pipeless sources, on a GTNL machine. */
class GTNLSteamTest {
    /**
     * Test ids for the steam machine, the two wireless hatches and the two pipeless machines; each
     * is created once in start.
     */
    static final int MACHINE = 31101, WIRELESS = 31102, WIRELESS_HV = 31103, KINETIC = 31104, MEGA = 31105;
    /**
     * A temporary game directory, set as minecraft.gameDir before the server starts.
     */
    @TempDir
    static Path game;
    static MinecraftServer server;
    static World world;
    /**
     * Placement counter: each place call uses it and advances it, so no two placed tiles share a
     * spot.
     */
    static int next;

    /** A GTNL steam multiblock whose hatches are added as its structure check's adders add them. */
    static final class GTNLMachine extends SteamMultiMachineBase<GTNLMachine> {
        /**
         * The id constructor registers the prototype in GregTechAPI.METATILEENTITIES; the name
         * constructor is what newMetaEntity uses for each placed copy.
         */
        GTNLMachine(int id) { super(id, "gtnl.test", "GTNL Steam Machine"); }

        GTNLMachine(String name) { super(name); }

        @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) { return new GTNLMachine(mName); }

        /**
         * No structure definition; the tests join hatches through addToMachineList instead of a
         * structure check.
         */
        @Override public IStructureDefinition<GTNLMachine> getStructureDefinition() { return null; }

        @Override protected MultiblockTooltipBuilder createTooltip() { return new MultiblockTooltipBuilder(); }

        /**
         * Building does nothing, for the same reason.
         */
        @Override public void construct(ItemStack trigger, boolean hintsOnly) {}
    }

    @BeforeAll
    static void start() throws Exception {
        // Set before the server starts, so the server's files go into the temporary directory.
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
        world = server.func_71218_a(0);
        // The shared hatches first, then this test's machine, a tier-0 and a tier-3 wireless
        // hatch, and the two pipeless machines at their fixed ids.
        MachineFixtures.hatches();
        new GTNLMachine(MACHINE);
        new WirelessSteamEnergyHatch(WIRELESS, "hatch.wireless_steam.0", "Wireless Steam Hatch", 0);
        new WirelessSteamEnergyHatch(WIRELESS_HV, "hatch.wireless_steam.3", "Wireless Steam Hatch (HV)", 3);
        new PipelessKinetic(KINETIC);
        new PipelessMega(MEGA);
    }

    /** The kinetic array as the pipeless mixins make it: a source holder whose steam probe and payment hook pays through them. */
    static final class PipelessKinetic extends MTEKineticProcessingArray implements IAdditionalSteamSourceHolder {
        /**
         * Returned by the source-holder hook, so this is the list the pipeless support reads and
         * fills for this instance.
         */
        final List<MTEHatch> sources = new ArrayList<>();

        PipelessKinetic(int id) { super(id, "gtsr.test.kinetic", "Kinetic Array"); }

        PipelessKinetic(String name) { super(name); }

        @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) { return new PipelessKinetic(mName); }

        @Override public List<MTEHatch> gtsr$getAdditionalSteamSources() { return sources; }

        @Override public boolean hasSufficientSuperheatedSteam(long needed) {
            // Counts superheated steam in the input hatches, with no pressure hatches, then in the
            // extra sources, up to the amount needed.
            return IndependentSteamSupport.available(this, mInputHatches, List.of(), GTModHandler.getSuperHeatedSteam(1), needed) >= needed;
        }

        @Override public boolean depleteSuperheatedSteam(long needed) {
            // The check comes first so a shortfall drains nothing; the drain must then return
            // exactly the amount asked.
            return hasSufficientSuperheatedSteam(needed)
                    && IndependentSteamSupport.drain(this, mInputHatches, List.of(), GTModHandler.getSuperHeatedSteam(1), needed) == needed;
        }
    }

    /** The mega turbine as the pipeless mixins make it, with no steam hatch of its own: the pipeless sources count, are stored and pay. */
    static final class PipelessMega extends MTEMegaSteamTurbineArray implements IAdditionalSteamSourceHolder {
        final List<MTEHatch> sources = new ArrayList<>();

        PipelessMega(int id) { super(id, "gtsr.test.mega", "Mega Turbine"); }

        PipelessMega(String name) { super(name); }

        @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) { return new PipelessMega(mName); }

        @Override public List<MTEHatch> gtsr$getAdditionalSteamSources() { return sources; }

        /**
         * Counted as having a pressure steam hatch when a pipeless source is present, which lets
         * the mega turbine form without a steam hatch.
         */
        @Override public boolean hasPressureSteamHatch() { return super.hasPressureSteamHatch() || PipelessSteamSupport.count(this) > 0; }

        @Override public ArrayList<FluidStack> getStoredFluids() {
            // The structure's own fluids first, with the pipeless stores appended after them.
            ArrayList<FluidStack> stored = super.getStoredFluids();
            stored.addAll(PipelessSteamSupport.getStored(this));
            return stored;
        }

        @Override public boolean depleteSteamByType(SteamTurbineSteamTypes.SteamType type, long demand) {
            // The pipeless steam is drained only when the turbine's own hatches fail to pay, and
            // it is drained as plain steam whatever the type asked.
            return super.depleteSteamByType(type, demand) || PipelessSteamSupport.drain(this, GTModHandler.getSteam(1), demand, false) >= demand;
        }
    }

    /** Fills the tier-0 pipeless hatch placed and makes it the machine's source. */
    static MTEHatch pipeless(Object machine, FluidStack steam) {
        // Placed, filled and then added; the assertion fails if the machine refuses the hatch as a
        // source.
        IGregTechTileEntity wireless = place(WIRELESS);
        ((MTEHatch) wireless.getMetaTileEntity()).fill(steam, true);
        assertTrue(PipelessSteamSupport.add(machine, wireless, 0));
        return (MTEHatch) wireless.getMetaTileEntity();
    }

    static IGregTechTileEntity place(int id) {
        // Each tile gets its own x, four blocks after the last one, at y 70, facing north.
        return MachineFixtures.place(world, 4 * next++, 70, 0, id, ForgeDirection.NORTH);
    }

    /** A hatch joined to the machine as GT's hatch adder joins it, holding the fluid given. */
    static <H extends MTEHatch> H hatch(GTNLMachine machine, int id, FluidStack fluid) {
        IGregTechTileEntity tile = place(id);
        // Joined through addToMachineList, so the machine's own hatch lists hold it.
        assertTrue(machine.addToMachineList(tile, 0));
        @SuppressWarnings("unchecked") H hatch = (H) tile.getMetaTileEntity();
        // Filling must take the whole amount, so a hatch that rejects the fluid fails here; null
        // leaves the hatch empty.
        if (fluid != null) assertEquals(fluid.amount, hatch.fill(fluid, true));
        return hatch;
    }

    @Test
    void demandIsPaidInSteamTypeOrderBoostedOnlyInSuperheatedSteamAndCools() {
        GTNLMachine machine = (GTNLMachine) place(MACHINE).getMetaTileEntity();
        MTEHatch steam = hatch(machine, MachineFixtures.INPUT_LV, GTModHandler.getSteam(1000));
        MTEHatch superheated = hatch(machine, MachineFixtures.INPUT_LV, GTModHandler.getSuperHeatedSteam(1000));
        MTEHatch water = hatch(machine, MetaTileEntityID.STEAM_COOLING_HATCH.ID, null);
        MTEHatch cooledSteam = hatch(machine, MetaTileEntityID.PRESSURE_STEAM_COOLING_HATCH.ID, null);
        List<GTNLSteamPayment.Fuel> fuels = GTNLSteamPayment.nativeFuels();
        // Payment drains through the machine's depleteInputQuantity, so it reads and drains the
        // hatches joined above.
        GTNLSteamPayment.Drain drain = machine::depleteInputQuantity;

        // Fourfold 100 costs 200 L of superheated steam (2 a litre); fourfold 600 would cost 1200, more than held.
        assertTrue(GTNLSteamPayment.canBoost(fuels, 100, drain));
        assertFalse(GTNLSteamPayment.canBoost(fuels, 600, drain));
        // Boosted, 100 costs 200 L of superheated steam, leaving 1000 - 200 = 800.
        GTNLSteamPayment.Receipt boosted = GTNLSteamPayment.pay(fuels, 100, true, drain);
        assertEquals(200, boosted.amount());
        // Cooling turns the 200 L of spent superheated steam into 200 L of steam in the pressure
        // cooling hatch.
        GTNLSteamPayment.cool((ICoolingHatchHolder) machine, boosted);
        assertTrue(GTModHandler.getSteam(200).isFluidStackIdentical(cooledSteam.getFluid()));

        // Unboosted, steam comes first; 320 L of it condense into 2 L of water.
        GTNLSteamPayment.Receipt plain = GTNLSteamPayment.pay(fuels, 320, false, drain);
        assertTrue(GTModHandler.isSteam(plain.fluid()));
        GTNLSteamPayment.cool((ICoolingHatchHolder) machine, plain);
        assertEquals(2, water.getFluid().amount);
        // 1000 - 320 = 680 L of steam left.
        assertEquals(680, steam.getFluid().amount);

        // Steam short of 1000 L: superheated steam pays 500 L; short of both, nothing pays (the mixin stops the machine).
        assertTrue(GTModHandler.isSuperHeatedSteam(GTNLSteamPayment.pay(fuels, 1000, false, drain).fluid()));
        // 800 - 500 = 300 L: superheated steam pays half the litres, 1000 / 2, being worth 2 a
        // litre.
        assertEquals(300, superheated.getFluid().amount);
        // 2000 would need 2000 L of steam or 1000 L of superheated steam; neither is held, so the
        // result is null and the 680 L of steam are untouched.
        assertNull(GTNLSteamPayment.pay(fuels, 2000, false, drain));
        assertEquals(680, steam.getFluid().amount);
    }

    @Test
    void onlyTierZeroPipelessHatchesJoinAsSourcesOnceAndPayTheirSteam() {
        GTNLMachine machine = (GTNLMachine) place(MACHINE).getMetaTileEntity();
        IGregTechTileEntity wireless = place(WIRELESS), highTier = place(WIRELESS_HV);
        MTEHatch source = (MTEHatch) wireless.getMetaTileEntity();
        source.fill(GTModHandler.getSteam(500), true);
        List<Class<? extends IMetaTileEntity>> inputs = List.of(MTEHatchInput.class);

        assertTrue(PipelessSteamSupport.add(machine, wireless, 7));
        // Adding the same hatch again still returns true, but the count below stays 1, so a
        // duplicate is not stored twice.
        assertTrue(PipelessSteamSupport.add(machine, wireless, 7));
        // The tier-3 hatch is refused, and so is an object that is not a source holder.
        assertFalse(PipelessSteamSupport.add(machine, highTier, 7));
        assertFalse(PipelessSteamSupport.add(new Object(), wireless, 7));
        assertEquals(1, PipelessSteamSupport.count(machine));
        // matches accepts the tier-0 wireless hatch against the input-hatch classes, but not the
        // high-tier one.
        assertTrue(PipelessSteamSupport.matches(source, inputs));
        assertFalse(PipelessSteamSupport.matches(highTier.getMetaTileEntity(), inputs));

        assertEquals(500, PipelessSteamSupport.available(machine, GTModHandler.getSteam(1)));
        assertEquals(0, PipelessSteamSupport.available(machine, GTModHandler.getSuperHeatedSteam(1)));
        // 500 L are held: 300 are drained, leaving 200, and a later demand of 900 gets only those
        // 200, not zero.
        assertEquals(300, PipelessSteamSupport.drain(machine, GTModHandler.getSteam(1), 300, false));
        assertTrue(GTModHandler.getSteam(200).isFluidStackIdentical(PipelessSteamSupport.getStored(machine).get(0)));
        assertEquals(200, PipelessSteamSupport.drain(machine, GTModHandler.getSteam(1), 900, false));

        // A new structure check finds its sources again.
        machine.clearHatches();
        // clearHatches drops the pipeless sources along with the other hatches, bringing the count
        // back to 0.
        assertEquals(0, PipelessSteamSupport.count(machine));
        assertSame(WirelessSteamEnergyHatch.class, PipelessSteamSupport.hatchClass());
    }

    @Test
    void aTierZeroPipelessHatchIsAnExtraSteamSourceAfterTheMachinesHatchesInCandidatesAndCounts() {
        GTNLMachine machine = (GTNLMachine) place(MACHINE).getMetaTileEntity();
        IGregTechTileEntity wireless = place(WIRELESS), highTier = place(WIRELESS_HV);
        ((MTEHatch) wireless.getMetaTileEntity()).fill(GTModHandler.getSuperHeatedSteam(500), true);
        // Added before any hatch is joined, yet the order checked below still puts it after them.
        assertTrue(PipelessSteamSupport.add(machine, wireless, 0));
        MTEHatch ordinary = hatch(machine, MachineFixtures.INPUT, GTModHandler.getSuperHeatedSteam(300));
        MTEHatch pressure = hatch(machine, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID, GTModHandler.getSuperHeatedSteam(200));

        // The ammonia plant's input element takes GTNL's pipeless hatch besides input hatches, at tier 0 only.
        IndependentAmmoniaInputElement element = IndependentAmmoniaInputElement.INSTANCE;
        assertTrue(element.mteClasses().contains(WirelessSteamEnergyHatch.class));
        assertTrue(element.matchesHatch(wireless.getMetaTileEntity()) && element.matchesHatch(ordinary));
        assertFalse(element.matchesHatch(highTier.getMetaTileEntity()));
        // Only the ammonia plant accepts independent steam; the GTNL machine does not.
        assertTrue(IndependentSteamSupport.accepts(GregTechAPI.METATILEENTITIES[MetaTileEntityID.AMMONIA_PLANT.ID]));
        assertFalse(IndependentSteamSupport.accepts(machine));

        // Ordinary hatches, then pressure hatches, then the pipeless source, counted and paid in that order.
        FluidStack superheated = GTModHandler.getSuperHeatedSteam(1);
        List<MTEHatch> ordinaries = List.of(ordinary), pressures = List.of(pressure);
        // withAdditional appends the pipeless source after the hatches given.
        assertEquals(List.of(ordinary, wireless.getMetaTileEntity()), IndependentSteamSupport.withAdditional(machine, ordinaries));
        // 300 + 200 + 500 = 1000 L of superheated steam; no plain steam is held, so that count is
        // 0.
        assertEquals(1000, IndependentSteamSupport.available(machine, ordinaries, pressures, superheated, 5000));
        assertEquals(0, IndependentSteamSupport.available(machine, ordinaries, pressures, GTModHandler.getSteam(1), 5000));
        // 700 L take the ordinary hatch's 300, the pressure hatch's 200, then 200 of the pipeless
        // 500, leaving 300 there.
        assertEquals(700, IndependentSteamSupport.drain(machine, ordinaries, pressures, superheated, 700));
        assertNull(ordinary.getFluid());
        assertNull(pressure.getFluid());
        assertEquals(300, ((MTEHatch) wireless.getMetaTileEntity()).getFluid().amount);
        // A demand of 900 then gets only the 300 left.
        assertEquals(300, IndependentSteamSupport.drain(machine, ordinaries, pressures, superheated, 900));
        ordinary.fill(GTModHandler.getSteam(40), true);
        // Two stacks of the same steam count as one kind.
        assertEquals(1, IndependentSteamSupport.steamKinds(machine,
                new java.util.ArrayList<>(List.of(GTModHandler.getSteam(40), GTModHandler.getSteam(10))), pressures).size());
    }

    @Test
    void theKineticArrayCountsItsParallelsAndPaysThroughItsSteamProbeAndDrain() {
        // Placed at 0, 100, 64 and built; its hatches are then put into cells of the main piece.
        PipelessKinetic kinetic = MachineFixtures.machine(world, 0, 100, 64, KINETIC);
        kinetic.construct(MachineFixtures.trigger(1), false);
        // Each port row holds three coordinates for the cell and a hatch id; the energy hatch's id
        // is taken from its item.
        int[][] ports = {{0, 7, 0, ItemList.Hatch_Energy_LV.get(1).func_77960_j()}, {1, 7, 0, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID},
                {2, 7, 0, MachineFixtures.INPUT_BUS}, {3, 7, 0, MachineFixtures.OUTPUT_BUS}};
        List<IInventory> hatches = new ArrayList<>();
        for (int[] port : ports) hatches.add(MachineFixtures.hatch(world, MachineFixtures.cell(kinetic, "main", 6, 6, 5, port), port[3]));
        // 8000 L of superheated steam in the pipeless source are the only steam the array is
        // given.
        MTEHatch wireless = pipeless(kinetic, GTModHandler.getSuperHeatedSteam(8000));
        ((IInventory) kinetic.getBaseMetaTileEntity()).func_70299_a(1, GregTechAPI.METATILEENTITIES[1150].getStackForm(2));
        hatches.get(2).func_70299_a(0, new ItemStack(Blocks.field_150366_p, 2, 0));
        assertTrue(kinetic.checkStructure(true, kinetic.getBaseMetaTileEntity()));
        // The energy hatch is topped up to 10,000 EU every tick so power never stops the run, and
        // 270 ticks give the work time to finish.
        for (int i = 0; i < 270; i++) {
            ((BaseMetaTileEntity) ((MTEHatch) hatches.get(0)).getBaseMetaTileEntity()).setStoredEU(10_000);
            server.tick();
        }
        assertEquals(2, hatches.get(3).func_70301_a(0).field_77994_a, "two furnaces on the pipeless steam");
        // 20 * 2 * 64 = 2560 L paid, so 5440 L must be left in the pipeless source.
        assertEquals(8000 - 20 * 2 * 64, wireless.getFluid().amount);
    }

    @Test
    void theMegaTurbineReadsAndPaysItsSteamThroughItsStoredFluidsAndDrain() {
        PipelessMega mega = MachineFixtures.machine(world, 0, 100, 200, MEGA);
        mega.construct(MachineFixtures.trigger(1), false);
        MTEHatch dynamo = MachineFixtures.hatch(world, MachineFixtures.cell(mega, MegaSteamTurbineStructureDef.piece(0), 25, 22, 1,
                new int[] {26, 22, 1}), ItemList.Hatch_Dynamo_IV.get(1).func_77960_j());
        // 8000 L of plain steam, held only by the pipeless source, since the turbine has no steam
        // hatch of its own.
        MTEHatch wireless = pipeless(mega, GTModHandler.getSteam(8000));
        assertTrue(mega.checkStructure(true, mega.getBaseMetaTileEntity()), "formed on its pipeless source");
        for (int i = 0; i < 102; i++) server.tick();
        // 102 ticks turn all 8000 L into 4000 EU, at 2 L an EU, and the emptied hatch reports
        // null.
        assertEquals(4000, dynamo.getBaseMetaTileEntity().getStoredEU(), "2 L of steam an EU");
        assertNull(wireless.getFluid());
    }

    @Test
    void paymentRefusesNegativeOrOverflowingDemandsAndATankThatChangesUnderIt() {
        List<GTNLSteamPayment.Fuel> fuels = GTNLSteamPayment.nativeFuels();
        // This drain meets any simulated or real request in full, so only the demand's own checks
        // can refuse it.
        GTNLSteamPayment.Drain plenty = (fluid, simulate) -> fluid.amount;
        // A negative demand gives null, and so does a boosted demand of half of Long.MAX_VALUE,
        // which overflows.
        assertNull(GTNLSteamPayment.pay(fuels, -1, false, plenty));
        assertNull(GTNLSteamPayment.pay(fuels, Long.MAX_VALUE / 2, true, plenty));
        assertFalse(GTNLSteamPayment.canBoost(fuels, Long.MAX_VALUE / 2, plenty));
        // A litre at least, and no fuel whose litres pass the int range.
        GTNLSteamPayment.Drain superheatedOnly = (fluid, simulate) -> GTModHandler.isSuperHeatedSteam(fluid) ? fluid.amount : 0;
        // A demand of 1 paid in superheated steam still costs 1 L, not the half litre that 1 / 2
        // would round to.
        assertEquals(1, GTNLSteamPayment.pay(fuels, 1, false, superheatedOnly).amount());
        // 2 * Integer.MAX_VALUE - 2 L of steam pass the int range, so steam is skipped and
        // superheated steam pays Integer.MAX_VALUE - 1 L.
        assertTrue(GTModHandler.isSuperHeatedSteam(GTNLSteamPayment.pay(fuels, 2L * Integer.MAX_VALUE - 2, false, plenty).fluid()));
        // A drain that delivers a litre less than its simulation promised makes pay throw
        // IllegalStateException instead of returning a short receipt.
        assertThrows(IllegalStateException.class,
                () -> GTNLSteamPayment.pay(fuels, 100, false, (fluid, simulate) -> simulate ? fluid.amount : fluid.amount - 1));
    }
}
