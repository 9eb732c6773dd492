/*
 * Places the addon's steam hatches in a server's world and checks several things: the fluids the
 * hatches accept, how SteamCoolingSupport moves burnt steam into a holder's cooling hatches, and
 * how redstone hatches bind to an air compressor and report its state. It also checks that the
 * classes and methods the GTNL mixins name by string exist. The server starts once for the class.
 * Each case puts its machines at their own x positions on y 70, and cases advance time by ticking
 * the shared server.
 */
package com.velvelia.gtsr.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.api.compat.ICoolingHatch;
import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.api.compat.IPressureSteamCoolingHatch;
import com.velvelia.gtsr.api.compat.SteamCoolingSupport;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTEAirCompressor;
import com.velvelia.gtsr.common.machine.base.MTEDistilledWaterHatch;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.MTEPressureSteamCoolingHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamCoolingHatch;
import com.velvelia.gtsr.common.machine.turbine.SteamTurbineSteamTypes;
import com.velvelia.gtsr.common.structure.GTSRRedstoneHatchLimitError;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTModHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** The steam hatches as the addon's start registers them, placed in the overworld of the stand-in server. */
class SteamHatchesTest {
    /**
     * Static, so the whole class shares one game directory, set before the server starts.
     */
    @TempDir
    static Path game;
    /**
     * Kept so that cases can tick the world, which the distilling and redstone checks need.
     */
    static MinecraftServer server;
    static World world;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
        world = server.func_71218_a(0);
    }

    /**
     * Puts a GT machine block at (x, 70, 0), reads the tile back from that position, and gives it
     * the meta tile ID and a north front. The block must exist before its tile can be read back.
     */
    static IGregTechTileEntity place(MetaTileEntityID id, int x) {
        world.func_147465_d(x, 70, 0, GregTechAPI.sBlockMachines, 0, 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(x, 70, 0);
        tile.setInitialValuesAsNBT(null, (short) id.ID);
        tile.setFrontFacing(ForgeDirection.NORTH);
        return tile;
    }

    static int fill(IGregTechTileEntity tile, FluidStack fluid) {
        // Fills from no particular side and commits the fill, returning the amount taken. A hatch
        // that refuses the fluid returns 0.
        return ((MTEBasicTank) tile.getMetaTileEntity()).fill(ForgeDirection.UNKNOWN, fluid, true);
    }

    @Test
    void eachInputHatchStoresItsOwnFluidUpToItsCapacityAndRefusesOthers() {
        // The pressure steam hatch's item carries the hatch's meta tile ID as its func_77960_j
        // value.
        assertTrue(GTSRItemList.PressureSteamHatch.get(1).func_77960_j() == MetaTileEntityID.PRESSURE_STEAM_HATCH.ID);
        FluidStack steam = GTModHandler.getSteam(1000), hot = GTModHandler.getSuperHeatedSteam(1000);
        FluidStack water = new FluidStack(FluidRegistry.WATER, 1000), air = Materials.Air.getGas(1000);

        IGregTechTileEntity pressure = place(MetaTileEntityID.PRESSURE_STEAM_HATCH, 0);
        assertEquals(0, fill(pressure, steam));
        // Having refused plain steam, the pressure hatch takes 512,000 L of the 600,000 L offered:
        // its capacity, with the rest refused.
        assertEquals(512_000, fill(pressure, GTModHandler.getSuperHeatedSteam(600_000)));

        IGregTechTileEntity generic = place(MetaTileEntityID.STEAM_INPUT_HATCH_GENERIC, 2);
        assertEquals(0, fill(generic, water));
        // The generic hatch refuses water but takes superheated steam. Once it holds superheated
        // steam, it refuses plain steam.
        assertEquals(1000, fill(generic, hot));
        assertEquals(0, fill(generic, steam), "one fluid at a time");

        IGregTechTileEntity overpressure = place(MetaTileEntityID.OVERPRESSURE_TURBINE_INPUT_HATCH, 4);
        // The overpressure turbine hatch refuses air but takes steam; the mega air hatch below
        // does the reverse.
        assertEquals(0, fill(overpressure, air));
        assertEquals(1000, fill(overpressure, steam));

        IGregTechTileEntity megaAir = place(MetaTileEntityID.MEGA_AIR_INPUT_HATCH, 6);
        assertEquals(0, fill(megaAir, steam));
        assertEquals(1000, fill(megaAir, air));

        IGregTechTileEntity distilled = place(MetaTileEntityID.DISTILLED_WATER_HATCH, 8);
        assertInstanceOf(MTEDistilledWaterHatch.class, distilled.getMetaTileEntity());
        // Water is refused even by the distilled water hatch, which fills itself instead.
        assertEquals(0, fill(distilled, water));
        for (int i = 0; i < 4; i++) server.tick();
        FluidStack made = ((MTEBasicTank) distilled.getMetaTileEntity()).getFluid();
        // After four ticks it holds 200 L, four times the per-tick amount.
        assertTrue(made.isFluidEqual(GTModHandler.getDistilledWater(1)) && made.amount == 200, "distils 50 L a tick");
    }

    @Test
    void burntSteamCoolsIntoTheHoldersCoolingHatchesAndWaitsWhenTheyAreFull() {
        MTESteamCoolingHatch cooling = (MTESteamCoolingHatch) place(MetaTileEntityID.STEAM_COOLING_HATCH, 10)
                .getMetaTileEntity();
        MTEPressureSteamCoolingHatch pressure = (MTEPressureSteamCoolingHatch) place(
                MetaTileEntityID.PRESSURE_STEAM_COOLING_HATCH, 12).getMetaTileEntity();
        // The holder gives SteamCoolingSupport one cooling hatch and one pressure hatch, and keeps
        // the carried and pending amounts in plain fields the test reads.
        Holder holder = new Holder();
        holder.cooling.add(cooling);
        holder.pressure.add(pressure);

        // 1000 L of steam is 6 × 160 + 40: 6 L of distilled water go into the hatch and 40 L are
        // carried in accumulated.
        SteamCoolingSupport.pushCoolingProducts(holder, 1000, false);
        assertEquals(6, cooling.getFluidAmount(), "one litre of distilled water per 160 L of steam");
        assertEquals(40, holder.accumulated, "the remainder waits for the next push");
        // The carried 40 L plus these 120 L make exactly 160 L, which gives one more litre and
        // leaves nothing carried.
        SteamCoolingSupport.pushCoolingProducts(holder, 120, false);
        assertEquals(7, cooling.getFluidAmount());
        assertEquals(0, holder.accumulated);

        // 70,000 L of superheated steam cool to 70,000 L of steam. The pressure hatch fills to
        // 64,000 L and the other 6,000 L stay pending.
        SteamCoolingSupport.pushCoolingProducts(holder, 70_000, true);
        assertEquals(64_000, pressure.getFluidAmount(), "superheated steam cools litre for litre to steam");
        assertEquals(6_000, holder.pending, "what a full hatch cannot take waits");
        assertEquals(0, pressure.pushCoolingWater(5), "the pressure hatch holds steam only");

        Holder bare = new Holder();
        // With no hatches to fill, neither push leaves anything pending or carried.
        SteamCoolingSupport.pushCoolingProducts(bare, 1000, true);
        SteamCoolingSupport.pushCoolingProducts(bare, 1000, false);
        assertEquals(0, bare.pending + bare.accumulated, "a holder without cooling hatches vents");
    }

    @Test
    void redstoneHatchesBindToAPassingCheckUpToFourAndFollowTheirControllersEntry() throws Exception {
        // Called before the compressor is built, as GTMachineMixinsTest does once for its class.
        MachineFixtures.hatches();
        MTEAirCompressor compressor = MachineFixtures.machine(world, 100, 70, 0, MetaTileEntityID.AIR_COMPRESSOR.ID);
        compressor.construct(MachineFixtures.trigger(1), false);
        IGregTechTileEntity tile = compressor.getBaseMetaTileEntity();
        MTEHatchInput steam = MachineFixtures.hatch(world, cell(compressor, 0, 2, 0), MachineFixtures.INPUT);
        MachineFixtures.hatch(world, cell(compressor, 2, 2, 0), MachineFixtures.OUTPUT);
        List<MTEGTSRRedstoneHatch> redstone = new ArrayList<>();
        // Five hatches. For a < 3 the cells are (0,0,0), (1,0,0) and (2,0,0); after that, 2 * (a -
        // 3) gives (0,0,1) and (2,0,1).
        for (int a = 0; a < 5; a++) {
            redstone.add(MachineFixtures.hatch(world, cell(compressor, a < 3 ? a : 2 * (a - 3), 0, a / 3), MetaTileEntityID.REDSTONE_HATCH.ID));
        }
        // structureErrors is read by reflection to see which error the failed check recorded.
        Field errors = MTEMultiBlockBase.class.getDeclaredField("structureErrors");
        errors.setAccessible(true);
        assertFalse(compressor.checkStructure(true, tile), "five redstone hatches are one too many");
        // The limit error is the first error recorded, and a failing check binds none of the five
        // hatches.
        assertInstanceOf(GTSRRedstoneHatchLimitError.class, ((List<?>) errors.get(compressor)).get(0));
        for (MTEGTSRRedstoneHatch hatch : redstone) assertNull(hatch.getController());

        // (2,0,1) is the fifth hatch's cell. A casing there leaves four hatches, within the limit,
        // so the check passes.
        int[] fifth = cell(compressor, 2, 0, 1);
        world.func_147475_p(fifth[0], fifth[1], fifth[2]);
        world.func_147465_d(fifth[0], fifth[1], fifth[2], GregTechAPI.sBlockCasings1, 10, 2);
        assertTrue(compressor.checkStructure(true, tile));
        for (MTEGTSRRedstoneHatch hatch : redstone.subList(0, 4)) assertSame(compressor, hatch.getController());

        MTEGTSRRedstoneHatch watcher = redstone.get(0), inverted = redstone.get(1);
        // An interval of 1 lets each hatch's output follow the machine within the ticks below.
        watcher.setUpdateInterval(1);
        inverted.setUpdateInterval(1);
        inverted.setInverted(true);
        // 101 ticks with no steam in the input hatch leave the machine idle.
        for (int i = 0; i < 101; i++) server.tick();
        assertEquals(0, strength(watcher), "idle: low");
        assertEquals(15, strength(inverted));
        // 200 L of steam go into the input hatch, then a disable and enable, and two ticks before
        // the outputs are read.
        steam.fill(ForgeDirection.UNKNOWN, GTModHandler.getSteam(200), true);
        tile.disableWorking();
        tile.enableWorking();
        server.tick();
        server.tick();
        assertEquals(1.0, watcher.readValue("working"));
        assertEquals(15, strength(watcher), "working: 15 on every side");
        assertEquals(0, strength(inverted));
        // 30 more ticks pass with no more steam added, after which the watcher reads low again.
        for (int i = 0; i < 30; i++) server.tick();
        assertEquals(0, strength(watcher), "out of steam it stops: low again");
        assertEquals(0.0, watcher.readValue("no_such_entry"));

        // (0,0,0) is the watcher's own cell. Clearing it leaves a hole in the structure.
        int[] casing = cell(compressor, 0, 0, 0);
        world.func_147475_p(casing[0], casing[1], casing[2]);
        world.func_147468_f(casing[0], casing[1], casing[2]);
        assertFalse(compressor.checkStructure(true, tile), "a hole breaks it");
        assertNull(watcher.getController(), "a failed check unbinds");
    }

    /** The names GTSR's GTNL mixins target by string must exist as named. */
    @Test
    void theGtnlMixinTargetsExistAsNamed() throws Exception {
        String machine = "com.velvelia.gtsr.common.machine.";
        // Each entry pairs a class by its binary name, as the mixins name it, with the enum
        // constant that class must be the body of.
        for (String body : new String[] {"com.velvelia.gtsr.common.api.enums.GTSRHatchElement$3=SteamInputHatch",
                "com.velvelia.gtsr.common.api.enums.GTSRHatchElement$7=PressureSteamInputHatch",
                machine + "MTEGearSteamCompressor$GearSteamCompressorHatchElement$1=PressureSteamInput",
                machine + "MTEKineticProcessingArray$KineticProcessingArrayHatchElement$1=PressureSteamInput",
                machine + "MTESiemensMartinFurnace$SiemensMartinHatchElement$4=PressureSteamInput",
                machine + "MTEMegaSteamTurbineArray$MegaSteamTurbineArrayHatchElement$1=PressureSteamInput"}) {
            String[] named = body.split("=");
            // Class.forName throws if the named class is missing, which fails the case.
            Class<?> type = Class.forName(named[0]);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Enum<?> constant = Enum.valueOf((Class) type.getSuperclass(), named[1]);
            assertSame(type, constant.getClass(), named[0] + " is the body of " + named[1]);
            // These bodies must declare count(Object). The GTSRHatchElement and mega turbine
            // bodies are checked below for a typed count instead.
            if (!named[0].contains("GTSRHatchElement") && !named[0].contains("MegaSteam")) {
                // getDeclaredMethod throws NoSuchMethodException when the method is absent, so
                // each lookup here acts as an assertion.
                type.getDeclaredMethod("count", Object.class);
            }
        }
        Class.forName("com.velvelia.gtsr.common.api.enums.GTSRHatchElement$3").getDeclaredMethod("count",
                MTEMultiBlockBase.class);
        Class<?> mega = Class.forName(machine + "MTEMegaSteamTurbineArray");
        Class.forName(machine + "MTEMegaSteamTurbineArray$MegaSteamTurbineArrayHatchElement$1").getDeclaredMethod(
                "count", mega);
        mega.getDeclaredMethod("depleteSteamByType", SteamTurbineSteamTypes.SteamType.class, long.class);
        Class.forName(machine + "MTESiemensMartinFurnace").getDeclaredMethod("updateHatchTexture");
        for (String name : new String[] {"MTEAmmoniaPlant", "MTEGearSteamCompressor", "MTEKineticProcessingArray",
                "MTEMegaSteamTurbineArray", "MTEAirCompressor", "MTEAtmosphericCentrifuge", "MTELargeSteamFurnace",
                "MTEVeinSteamPyrolyzer", "MTECrustSteamBorer", "MTESteamFluidDrill"}) {
            // getDeclaredMethod sees only methods the class declares itself, so an inherited
            // updateAllHatchTextures would not satisfy it.
            Class.forName(machine + name).getDeclaredMethod("updateAllHatchTextures");
        }
        for (String name : new String[] {"MTEAirCompressor", "MTEAtmosphericCentrifuge", "MTELargeSteamFurnace",
                "MTEVeinSteamPyrolyzer", "MTECrustSteamBorer", "MTESteamFluidDrill"}) {
            Class.forName(machine + name).getDeclaredMethod("getCasingTextureID");
        }
    }

    static int[] cell(MTEAirCompressor compressor, int a, int b, int c) {
        // Same arguments as GTMachineMixinsTest.cell, so the cell offsets used here match those
        // used there.
        return MachineFixtures.cell(compressor, "main", 1, 2, 0, new int[] {a, b, c});
    }

    /** The same strong signal on all six sides, or -1. */
    static int strength(MTEGTSRRedstoneHatch hatch) {
        // UP's value is the reference, and any side that differs from it gives -1. So a result of
        // 15 means 15 on all six sides, and 0 means none on any side.
        IGregTechTileEntity tile = hatch.getBaseMetaTileEntity();
        int strength = tile.getStrongOutputRedstoneSignal(ForgeDirection.UP);
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            if (tile.getStrongOutputRedstoneSignal(side) != strength) return -1;
        }
        return strength;
    }

    /**
     * The hatch lists are returned as they are, so hatches added to them are what
     * SteamCoolingSupport sees. The two amounts are plain fields that the test reads back.
     */
    static final class Holder implements ICoolingHatchHolder {
        final ArrayList<ICoolingHatch> cooling = new ArrayList<>();
        final ArrayList<IPressureSteamCoolingHatch> pressure = new ArrayList<>();
        /**
         * accumulated holds steam below 160 L carried to the next push; pending holds superheated
         * steam that the pressure hatches could not take.
         */
        long accumulated, pending;

        @Override public ArrayList<? extends ICoolingHatch> gtsr$getCoolingHatches() { return cooling; }
        @Override public ArrayList<? extends IPressureSteamCoolingHatch> gtsr$getPressureHatches() { return pressure; }
        @Override public long gtsr$getAccumulatedSteam() { return accumulated; }
        @Override public void gtsr$setAccumulatedSteam(long value) { accumulated = value; }
        @Override public long gtsr$getPendingSuperheatedSteam() { return pending; }
        @Override public void gtsr$setPendingSuperheatedSteam(long value) { pending = value; }
    }
}
