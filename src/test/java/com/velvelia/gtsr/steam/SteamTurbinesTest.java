/*
 * Starts its own server and registers an IV dynamo hatch, then checks the heavy and mega steam
 * turbines. Heavy wraps a built heavy turbine with its input, coolant output and dynamo. Its tick
 * runs one server tick on a set steam amount and checks from NBT deltas that energy and coolant
 * balance against the steam consumed. Turbines sit at x 0, 60, 120 and 200 so they do not overlap.
 */
package com.velvelia.gtsr.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.gtnewhorizon.structurelib.alignment.constructable.ChannelDataAccessor;
import com.velvelia.gtsr.common.machine.MTEHeavySteamTurbine;
import com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray;
import com.velvelia.gtsr.common.machine.base.MTEOverpressureTurbineInputHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamCoolingHatch;
import com.velvelia.gtsr.common.machine.turbine.MegaSteamTurbineStructureDef;
import com.velvelia.gtsr.common.machine.turbine.SteamTurbineSteamTypes;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.util.GTModHandler;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** The turbines built in the overworld of the stand-in server and run tick by tick. */
class SteamTurbinesTest {
    /**
     * Tier 5; the mega test expects 8192 EU from it in one tick.
     */
    static final int DYNAMO_IV = 31104;

    @TempDir
    static Path game;
    static MinecraftServer server;
    static World world;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
        world = server.func_71218_a(0);
        MachineFixtures.hatches();
        new MTEHatchDynamo(DYNAMO_IV, "hatch.dynamo.iv", "Dynamo Hatch (IV)", 5);
    }

    /** A heavy turbine's hatches and the state its NBT shows. */
    static final class Heavy {
        final MTEHeavySteamTurbine turbine;
        final IGregTechTileEntity tile;
        final MTEHatchInput input;
        final MTEHatchOutput coolant;
        final MTEHatchDynamo dynamo;
        NBTTagCompound before;
        long energyBefore;
        int steamBefore, coolantBefore;

        /**
         * Controller offset (3, 3, 0) in "main"; the input goes at (1, 1, 0), the coolant output
         * at (5, 1, 0) and the dynamo at (0, 3, 0).
         */
        Heavy(int x, int tier) {
            turbine = MachineFixtures.machine(world, x, 100, 0, MetaTileEntityID.HEAVY_STEAM_TURBINE.ID);
            tile = turbine.getBaseMetaTileEntity();
            turbine.construct(MachineFixtures.trigger(tier), false);
            input = MachineFixtures.hatch(world, cell(1, 1, 0), MachineFixtures.INPUT);
            coolant = MachineFixtures.hatch(world, cell(5, 1, 0), MachineFixtures.OUTPUT);
            dynamo = MachineFixtures.hatch(world, cell(0, 3, 0), DYNAMO_IV);
            assertTrue(turbine.checkStructure(true, tile));
        }

        int[] cell(int a, int b, int c) { return MachineFixtures.cell(turbine, "main", 3, 3, 0, new int[] {a, b, c}); }

        /**
         * Reads the turbine's state by saving it into a fresh tag; deltas between two of these
         * measure one tick.
         */
        NBTTagCompound state() {
            NBTTagCompound tag = new NBTTagCompound();
            turbine.saveNBTData(tag);
            return tag;
        }

        /** One tick on this much steam, with an empty dynamo and coolant hatch, checking the balances. */
        int tick(int steam, boolean superheated) {
            // Input, dynamo and coolant are emptied first, so everything measured after the tick
            // comes from this tick alone.
            input.drain(Integer.MAX_VALUE, true);
            if (steam > 0) input.fill(superheated ? GTModHandler.getSuperHeatedSteam(steam) : GTModHandler.getSteam(steam), true);
            dynamo.getBaseMetaTileEntity().decreaseStoredEnergyUnits(dynamo.getBaseMetaTileEntity().getStoredEU(), true);
            coolant.drain(Integer.MAX_VALUE, true);
            // Taken after the hatches are reset and just before the tick.
            before = state();
            server.tick();
            NBTTagCompound after = state();
            int consumed = steam - input.getFluidAmount();
            long generated = dynamo.getBaseMetaTileEntity().getStoredEU();
            int effective = (int) turbine.getEntryValue("steam_efficiency");
            // Steam × efficiency, doubled for superheated steam, must equal EU × 200 plus the
            // change in energyCredit. For example, 512 L at 125% gives 64,000 = 320 × 200.
            assertEquals(consumed * (long) effective * (superheated ? 2 : 1),
                    generated * 200 + delta(after, "energyCredit"), "energy and credit are kept");
            int coolantMade = coolant.getFluidAmount() + delta(after, superheated ? "pendingSteam" : "pendingWater");
            // Superheated steam turns litre for litre into steam coolant. Plain steam gives 1 L of
            // water per 160 L, with the remainder held in excessWater.
            assertEquals(consumed, superheated ? coolantMade : coolantMade * 160 + delta(after, "excessWater"),
                    "the burnt steam is kept as coolant");
            assertEquals(generated, (long) turbine.getEntryValue("actual_output"));
            assertEquals(consumed, (int) turbine.getEntryValue("steam_rate"));
            return after.func_74762_e("turbineEfficiency");
        }

        int delta(NBTTagCompound after, String key) { return after.func_74762_e(key) - before.func_74762_e(key); }
    }

    @Test
    void heavyTurbineWarmsToItsLimitOnRatedFlowAndCoolsWhenStarved() {
        // x 0, tier 1, with a bronze limit of 125%.
        Heavy heavy = new Heavy(0, 1);
        // Ticks to get past start-up before any measured tick.
        for (int i = 0; i < 101; i++) server.tick();
        int rotor = 0;
        for (int i = 0; i < 19; i++) rotor = heavy.tick(16, false);
        assertEquals(0, rotor);
        assertEquals(2, heavy.tick(16, false), "2 points after 20 working ticks");
        // 980 more ticks at 16 L/t reach the 100% ceiling and hold there.
        for (int i = 0; i < 20 * 49; i++) rotor = heavy.tick(16, false);
        assertEquals(100, rotor, "16 L/t warms it to 100% only");
        for (int i = 0; i < 20 * 30; i++) rotor = heavy.tick(512, false);
        // 600 ticks are 30 seconds, so 100 would climb to 130, but it stops at 125.
        assertEquals(125, rotor, "rated flow climbs 1 point a second up to bronze's limit");
        assertEquals(320, heavy.turbine.getEntryValue("actual_output"), 0.0, "512 L/t at 125%");
        for (int i = 0; i < 20; i++) rotor = heavy.tick(256, false);
        assertEquals(125, rotor, "half flow keeps the rotor");
        assertEquals(100, heavy.turbine.getEntryValue("steam_efficiency"), 0.0, "but earns no more than 100%");
        for (int i = 0; i < 20; i++) rotor = heavy.tick(0, false);
        // 20 starved ticks are one second: 125 − 10 = 115.
        assertEquals(115, rotor, "starved: 10 points a second");
    }

    @Test
    void heavyTurbineStopsOnFullOutputsRestartsAloneAndKeepsItsState() {
        Heavy bronze = new Heavy(60, 1), steel = new Heavy(120, 2);
        for (int i = 0; i < 101; i++) server.tick();
        // The helper refills 1000 L each tick, so a full input afterwards means none was burnt.
        for (int i = 0; i < 40; i++) bronze.tick(1000, true);
        assertEquals(1000, bronze.input.getFluidAmount(), "bronze burns no superheated steam");
        assertFalse(bronze.tile.isActive());
        for (int i = 0; i < 40; i++) steel.tick(1024, true);
        assertEquals(1024, steel.turbine.getEntryValue("steam_rate"), 0.0, "steel takes its rated superheated flow");
        // After 40 ticks the steel rotor is at 4%.
        assertEquals(4, steel.state().func_74762_e("turbineEfficiency"));

        // A coolant hatch filled to the brim leaves no room for this tick's output.
        steel.coolant.fill(GTModHandler.getSteam(Integer.MAX_VALUE), true);
        steel.before = steel.state();
        steel.input.fill(GTModHandler.getSuperHeatedSteam(1024), true);
        server.tick();
        assertEquals(1024, steel.input.getFluidAmount(), "a full coolant output stops the flow");
        assertTrue(steel.tile.isAllowedToWork(), "without disabling the turbine");
        steel.coolant.drain(Integer.MAX_VALUE, true);
        server.tick();
        // Empty coolant lets the same 1024 L burn on the next tick with no re-enable.
        assertEquals(0, steel.input.getFluidAmount(), "and it restarts on its own");

        steel.tile.disableWorking();
        for (int i = 0; i < 20; i++) steel.tick(1024, true);
        assertEquals(0, steel.dynamo.getBaseMetaTileEntity().getStoredEU(), "a disabled turbine gives nothing");
        NBTTagCompound saved = steel.state();
        // Round trip: save, load into a new entity, save again, then compare each key.
        MTEHeavySteamTurbine copy = (MTEHeavySteamTurbine) steel.turbine.newMetaEntity(null);
        copy.loadNBTData(saved);
        NBTTagCompound again = new NBTTagCompound();
        copy.saveNBTData(again);
        for (String key : new String[] {"energyCredit", "excessWater", "pendingWater", "pendingSteam", "materialTier",
                "turbineEfficiency", "workingTicks", "idleTicks", "fullFlowTicks"}) {
            assertEquals(saved.func_74762_e(key), again.func_74762_e(key), key);
        }
        assertTrue(again.func_74767_n("superheated"));
        // Neither null nor distilled water counts as a steam type.
        assertNull(SteamTurbineSteamTypes.classifyFluid(null));
        assertNull(SteamTurbineSteamTypes.classifyFluid(GTModHandler.getDistilledWater(1)));
    }

    @Test
    void megaTurbineGroupsFollowTheLengthChannelAndPassSteamToTheDynamos() {
        MTEMegaSteamTurbineArray mega = MachineFixtures.machine(world, 200, 100, 0, MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY.ID);
        IGregTechTileEntity tile = mega.getBaseMetaTileEntity();
        ItemStack trigger = MachineFixtures.trigger(1);
        // Channel name as spelled in the structure; length 3 gives 2 stacks, 3 groups and 4 power
        // groups, as asserted below.
        ChannelDataAccessor.setChannelData(trigger, "lenght", 3);
        mega.construct(trigger, false);
        String piece = MegaSteamTurbineStructureDef.piece(2);
        // Hatches sit at cells 24, 26 and 27 on row 22 of piece(2), relative to controller offset
        // (25, 22, 1).
        MTEOverpressureTurbineInputHatch input = MachineFixtures.hatch(world,
                MachineFixtures.cell(mega, piece, 25, 22, 1, new int[] {24, 22, 1}),
                MetaTileEntityID.OVERPRESSURE_TURBINE_INPUT_HATCH.ID);
        MTEHatchDynamo dynamo = MachineFixtures.hatch(world, MachineFixtures.cell(mega, piece, 25, 22, 1,
                new int[] {26, 22, 1}), DYNAMO_IV);
        MTESteamCoolingHatch cooling = MachineFixtures.hatch(world, MachineFixtures.cell(mega, piece, 25, 22, 1,
                new int[] {27, 22, 1}), MetaTileEntityID.STEAM_COOLING_HATCH.ID);
        assertTrue(mega.checkStructure(true, tile));
        assertEquals(2, mega.mStackCount);
        assertEquals(3, mega.getGroupCount());
        assertEquals(4, mega.getPowerGroupCount());
        assertEquals(1, mega.mCasingTier);
        assertEquals(1, mega.mMaterialTier);
        assertEquals(MegaSteamTurbineStructureDef.visual(2), mega.visualDefinition());

        for (int i = 0; i < 101; i++) server.tick();
        input.fill(ForgeDirection.UNKNOWN, GTModHandler.getSteam(40_000), true);
        server.tick();
        // 16,384 L at 2 L an EU is 8192 EU, one tick of the IV dynamo.
        assertEquals(8192, dynamo.getBaseMetaTileEntity().getStoredEU(), "as much as the IV dynamo takes a tick");
        assertEquals(40_000 - 16_384, input.getFluidAmount(), "2 L of steam an EU");
        // 16,384 / 160 = 102.4, kept as 102 L.
        assertEquals(102, cooling.getFluidAmount(), "1 L of water per 160 L of steam");
        dynamo.getBaseMetaTileEntity().decreaseStoredEnergyUnits(8192, false);
        server.tick();
        // After taking 8192 out, the next tick fills the dynamo to 8192 again.
        assertEquals(8192 + 16_384 - 16_384, dynamo.getBaseMetaTileEntity().getStoredEU());
    }
}
