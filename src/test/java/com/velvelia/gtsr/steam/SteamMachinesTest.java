/*
 * Starts one server for the whole class and registers LV and LuV energy hatches and an LV electric
 * furnace under fixed IDs. It also adds the furnace, centrifuge, primitive blast and blast furnace
 * recipes that the machines under test run. Each test builds several Station objects, 64 blocks
 * apart, and fills their hatches. It then calls startUp once so all of them are ticked and enabled
 * together, ticks for a set span, and reads hatch contents and machine fields. The static built
 * list links Station's constructor to startUp, which empties it, so each startUp only touches the
 * stations built since the last one.
 */
package com.velvelia.gtsr.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.blocks.BlocksGTSR;
import com.velvelia.gtsr.common.machine.MTEAmmoniaPlant;
import com.velvelia.gtsr.common.machine.MTELargeGeothermalSteamBoiler;
import com.velvelia.gtsr.common.machine.MTELargeSolarOverpressureArray;
import com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace;
import com.velvelia.gtsr.common.machine.MTESpacetimeCalibration;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicMachineWithRecipe;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.objects.GTUOFluid;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTChunkAssociatedData;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTRecipeBuilder;
import gregtech.common.UndergroundOil;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Each steam machine built from its structure in the overworld of the stand-in server, fed and run. */
class SteamMachinesTest {
    /**
     * Meta tile entity IDs that start registers; tests pass them as Station port types and look
     * them up in GregTechAPI.METATILEENTITIES.
     */
    static final int ENERGY_LV = 31101, ENERGY_LUV = 31102, LV_FURNACE = 31103;

    @TempDir
    static Path game;
    static MinecraftServer server;
    static World world;
    /**
     * Next free x for a Station; it only grows, so stations from every test in this class share
     * one world without overlapping.
     */
    static int nextX;

    @BeforeAll
    static void start() throws Exception {
        // Set before MinecraftServer.start, so the server is started with the temporary directory
        // as its game directory.
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
        world = server.func_71218_a(0);
        // The fixture hatches come first; the lines below add energy hatches of tiers 1 and 6 and
        // the tier 1 furnace that the kinetic array test places in its controller.
        MachineFixtures.hatches();
        new MTEHatchEnergy(ENERGY_LV, "hatch.energy.lv", "Energy Hatch (LV)", 1);
        new MTEHatchEnergy(ENERGY_LUV, "hatch.energy.luv", "Energy Hatch (LuV)", 6);
        new MTEBasicMachineWithRecipe(LV_FURNACE, "basicmachine.e_furnace.tier.01", "Basic Electric Furnace", 1,
                RecipeMaps.furnaceRecipes);
        // 4 EU/t for 64 ticks, one item in and one out; the kinetic array test derives its steam
        // use from these 64 ticks.
        recipe(RecipeMaps.furnaceRecipes, 4, 64, new ItemStack[] {new ItemStack(Blocks.field_150366_p, 1, 0)},
                new ItemStack[] {new ItemStack(Items.field_151042_j)}, null, null, 0);
        // Fluid-only: 5000 L of air becomes 3900 L of nitrogen at 8 EU/t over 100 ticks, the exact
        // amount the centrifuge test expects.
        recipe(RecipeMaps.centrifugeRecipes, 8, 100, null, null, Materials.Air.getGas(5000), Materials.Nitrogen.getGas(3900), 0);
        // Two items make one steel dust at 0 EU/t over 200 ticks; the brick blast furnace test
        // supplies both items in its bus.
        recipe(RecipeMaps.primitiveBlastRecipes, 0, 200, new ItemStack[] {new ItemStack(Items.field_151042_j),
                new ItemStack(Items.field_151044_h)}, new ItemStack[] {steel()}, null, null, 0);
        // Heat 1000 goes in as the special value, and the Siemens-Martin furnace test makes steel
        // from the single item.
        recipe(RecipeMaps.blastFurnaceRecipes, 120, 100, new ItemStack[] {new ItemStack(Items.field_151042_j)},
                new ItemStack[] {steel()}, null, null, 1000);
    }

    /**
     * Both the recipes and the assertions call this, so the expected and produced stacks compare
     * equal by toString.
     */
    static ItemStack steel() { return GTOreDictUnificator.get(OrePrefixes.dust, Materials.Steel, 1); }

    /**
     * Item outputs are set only when item inputs are given, and the fluid output only with a fluid
     * input, so callers pass null in pairs. heat becomes the recipe's special value.
     */
    static void recipe(RecipeMap<?> map, int eut, int ticks, ItemStack[] in, ItemStack[] out, FluidStack fluidIn,
            FluidStack fluidOut, int heat) {
        GTRecipeBuilder builder = GTRecipeBuilder.builder().eut(eut).duration(ticks).specialValue(heat);
        if (in != null) builder.itemInputsUnsafe(in).itemOutputs(out);
        if (fluidIn != null) builder.fluidInputs(fluidIn).fluidOutputs(fluidOut);
        // When the builder yields no recipe, nothing is added and nothing is thrown; the problem
        // only shows later as a failing assertion.
        builder.build().ifPresent(map::add);
    }

    /** A machine built at the next free station, its hatches set at shape cells and the structure checked. */
    static final class Station {
        /**
         * The controller, placed at nextX, y 100, z 0.
         */
        final MTEEnhancedMultiBlockBase<?> machine;
        final IGregTechTileEntity tile;
        /**
         * Hatches in the order of the ports given, so index i here is ports[i]; fluid, fill, put
         * and slot all index into this list.
         */
        final List<Object> hatches = new ArrayList<>();

        /**
         * a, b, c are the controller's offset within the "main" piece. Each port is {x, y, z, meta
         * tile ID} in that piece's coordinates, and MachineFixtures.cell turns it into world
         * coordinates.
         */
        Station(MetaTileEntityID id, int tier, int a, int b, int c, int[]... ports) {
            machine = MachineFixtures.machine(world, nextX, 100, 0, id.ID);
            // Reserves 64 blocks along x for this station before any step can fail.
            nextX += 64;
            tile = machine.getBaseMetaTileEntity();
            // The whole shape is built at the given tier first, and the hatches then replace the
            // cells construct filled.
            machine.construct(MachineFixtures.trigger(tier), false);
            for (int[] port : ports) {
                hatches.add(MachineFixtures.hatch(world, MachineFixtures.cell(machine, "main", a, b, c,
                        new int[] {port[0], port[1], port[2]}), port[3]));
            }
            // A shape that does not form fails the test here, before the station joins built.
            assertTrue(machine.checkStructure(true, tile), id + " forms");
            built.add(this);
        }

        <T> T hatch(int i) {
            // The caller chooses T, so a wrong type only fails with a ClassCastException where the
            // result is used.
            @SuppressWarnings("unchecked") T hatch = (T) hatches.get(i);
            return hatch;
        }

        /**
         * Works only for tank hatches; the item methods below use slot 0 of inventory hatches.
         */
        FluidStack fluid(int i) { return ((MTEBasicTank) hatches.get(i)).getFluid(); }

        /**
         * Fills from no particular side and commits the fill; the amount taken is not checked.
         */
        void fill(int i, FluidStack fluid) { ((MTEBasicTank) hatches.get(i)).fill(ForgeDirection.UNKNOWN, fluid, true); }

        /**
         * Only slot 0; the blast furnace test writes slot 1 of its bus directly.
         */
        void put(int i, ItemStack stack) { ((IInventory) hatches.get(i)).func_70299_a(0, stack); }

        ItemStack slot(int i) { return ((IInventory) hatches.get(i)).func_70301_a(0); }
    }

    static final List<Station> built = new ArrayList<>();

    /** Lets the stations built so far pass GT's start-up check, enabled. */
    static void startUp() {
        // These 100 ticks count toward each test's total run time as well.
        tick(100);
        for (Station station : built) {
            // Disabling and then enabling leaves every new station enabled, whatever state the
            // first ticks left it in.
            station.tile.disableWorking();
            station.tile.enableWorking();
        }
        // Later startUp calls then touch only stations built after this one.
        built.clear();
    }

    static void tick(int ticks) {
        // Whole-server ticks, so every station in the world advances together.
        for (int i = 0; i < ticks; i++) server.tick();
    }

    static void assertFluid(FluidStack expected, FluidStack actual) {
        // Checks fluid type and amount; a null actual fails with the message instead of throwing.
        assertTrue(actual != null && actual.isFluidEqual(expected) && actual.amount == expected.amount,
                "expected " + expected + " but was " + actual);
    }

    /**
     * Port types from MachineFixtures, shortened for the port arrays.
     */
    static final int IN = MachineFixtures.INPUT, OUT = MachineFixtures.OUTPUT, BUS_IN = MachineFixtures.INPUT_BUS,
            BUS_OUT = MachineFixtures.OUTPUT_BUS;

    @Test
    void steamProcessingMachinesMakeWhatTheirRecipesAndSteamGive() throws Exception {
        // Port 0 takes steam and port 1 receives the compressed output.
        Station compressor = new Station(MetaTileEntityID.AIR_COMPRESSOR, 1, 1, 2, 0, new int[] {0, 2, 0, IN},
                new int[] {2, 2, 0, OUT});
        compressor.fill(0, GTModHandler.getSteam(16_000));
        // Port 0 is a mega air input hatch, port 1 takes steam, and port 2 receives the nitrogen.
        Station centrifuge = new Station(MetaTileEntityID.ATMOSPHERIC_CENTRIFUGE, 1, 1, 2, 0,
                new int[] {0, 2, 0, MetaTileEntityID.MEGA_AIR_INPUT_HATCH.ID}, new int[] {2, 2, 0, IN},
                new int[] {0, 1, 0, OUT});
        centrifuge.fill(0, Materials.Air.getGas(5000));
        centrifuge.fill(1, GTModHandler.getSteam(8000));
        // Tier 2 trigger; ports are input bus 0, output bus 1 and generic steam hatch 2.
        Station furnace = new Station(MetaTileEntityID.LARGE_STEAM_FURNACE, 2, 1, 3, 0, new int[] {0, 3, 0, BUS_IN},
                new int[] {2, 3, 0, BUS_OUT}, new int[] {1, 2, 0, MetaTileEntityID.STEAM_INPUT_HATCH_GENERIC.ID});
        furnace.put(0, new ItemStack(Blocks.field_150366_p, 1, 0));
        furnace.fill(2, GTModHandler.getSteam(8000));
        Station borer = new Station(MetaTileEntityID.CRUST_STEAM_BORER, 1, 1, 2, 0, new int[] {0, 2, 0, IN},
                new int[] {2, 2, 0, BUS_OUT});
        borer.fill(0, GTModHandler.getSteam(16_000));
        Station drill = new Station(MetaTileEntityID.STEAM_FLUID_DRILL, 1, 1, 2, 0, new int[] {0, 2, 0, IN},
                new int[] {2, 2, 0, OUT});
        drill.fill(0, GTModHandler.getSteam(16_000));
        Station gear = new Station(MetaTileEntityID.GEAR_STEAM_COMPRESSOR, 1, 1, 2, 0, new int[] {0, 2, 0, IN},
                new int[] {2, 2, 0, MetaTileEntityID.STEAM_OUTPUT_HATCH_GENERIC.ID});
        gear.fill(0, GTModHandler.getSteam(16_000));
        // One startUp for all six, so each machine runs the same 100 + 105 ticks.
        startUp();
        tick(105);

        // The compressor's output is exactly the 5000 L of air the centrifuge recipe takes.
        assertFluid(Materials.Air.getGas(5000), compressor.fluid(1));
        assertFluid(Materials.Nitrogen.getGas(3900), centrifuge.fluid(2));
        assertSame(Items.field_151042_j, furnace.slot(1).func_77973_b(), "steel casings smelt in 32 ticks");
        assertNotNull(borer.slot(1), "an overworld ore");
        // Only the amount is checked, not the fluid drilled.
        assertEquals(5000, drill.fluid(1).amount);
        assertFluid(GTModHandler.getSuperHeatedSteam(8000), gear.fluid(1));
    }

    @Test
    void primitiveAndHeatedMachinesRunOnTheirOwnFuel() throws Exception {
        // Controller offset (0, 6, 0); ports are input bus 0, output bus 1 and fluid output 2.
        Station coke = new Station(MetaTileEntityID.LARGE_COKE_OVEN, 2, 0, 6, 0, new int[] {1, 6, 0, BUS_IN},
                new int[] {2, 6, 0, BUS_OUT}, new int[] {3, 6, 0, OUT});
        coke.put(0, new ItemStack(Blocks.field_150364_r, 16, 0));
        Station blast = new Station(MetaTileEntityID.REINFORCED_BRICK_BLAST_FURNACE, 1, 1, 3, 0,
                new int[] {0, 3, 0, BUS_IN}, new int[] {2, 3, 0, BUS_OUT});
        ((IInventory) blast.hatch(0)).func_70299_a(0, new ItemStack(Items.field_151042_j));
        ((IInventory) blast.hatch(0)).func_70299_a(1, new ItemStack(Items.field_151044_h));
        Station siemens = new Station(MetaTileEntityID.SIEMENS_MARTIN_FURNACE, 1, 7, 16, 3,
                new int[] {7, 17, 4, BUS_IN}, new int[] {6, 17, 4, BUS_OUT}, new int[] {8, 17, 4, IN},
                new int[] {7, 17, 5, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID});
        siemens.put(0, new ItemStack(Items.field_151042_j));
        siemens.fill(2, Materials.Air.getGas(10_000));
        siemens.fill(3, GTModHandler.getSuperHeatedSteam(100_000));
        ((MTESiemensMartinFurnace) siemens.machine).mFurnaceTemperature = 1.5;
        // Three fluid inputs, a steam input, a catalyst bus and the ammonia output, in port
        // indexes 0 to 5.
        Station ammonia = new Station(MetaTileEntityID.AMMONIA_PLANT, 1, 1, 3, 0, new int[] {0, 3, 0, IN},
                new int[] {2, 3, 0, IN}, new int[] {0, 2, 0, IN}, new int[] {1, 2, 0, IN}, new int[] {2, 2, 0, BUS_IN},
                new int[] {0, 1, 0, OUT});
        ammonia.fill(0, Materials.Nitrogen.getGas(1000));
        ammonia.fill(1, Materials.Hydrogen.getGas(3000));
        ammonia.fill(2, Materials.NatruralGas.getGas(8000));
        ammonia.fill(3, GTModHandler.getSteam(24_000));
        ammonia.put(4, GTSRItemList.AmmoniaCatalystQuantum.get(1));
        ((MTEAmmoniaPlant) ammonia.machine).mHeatLevel = 10_000;
        Station geothermal = new Station(MetaTileEntityID.LARGE_GEOTHERMAL_STEAM_BOILER, 1, 3, 6, 1,
                new int[] {2, 6, 1, IN}, new int[] {4, 6, 1, MetaTileEntityID.DISTILLED_WATER_HATCH.ID},
                new int[] {2, 5, 1, OUT});
        geothermal.fill(0, new FluidStack(FluidRegistry.LAVA, 10_000));
        ((MTELargeGeothermalSteamBoiler) geothermal.machine).mHeat = 1.0;
        Station solar = new Station(MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY, 1, 3, 4, 1,
                new int[] {2, 4, 1, IN}, new int[] {4, 4, 1, MetaTileEntityID.STEAM_OUTPUT_HATCH.ID});
        solar.fill(0, new FluidStack(FluidRegistry.WATER, 16_000));
        startUp();
        // 100 + 620 ticks, more than the 600 the coke oven message names.
        tick(620);

        // toString holds count, item and damage, so this checks all three at once.
        assertEquals(new ItemStack(Items.field_151044_h, 16, 1).toString(), coke.slot(1).toString(),
                "steel fireboxes char in 600 ticks");
        assertFluid(Materials.Creosote.getFluid(4000), coke.fluid(2));
        assertEquals(steel().toString(), blast.slot(1).toString());
        assertEquals(steel().toString(), siemens.slot(1).toString());
        assertTrue(((MTESiemensMartinFurnace) siemens.machine).mFurnaceTemperature > 1.5, "its burner keeps heating");
        assertFluid(Materials.Ammonia.getGas(2000), ammonia.fluid(5));
        assertEquals(1, ammonia.slot(4).field_77994_a, "the catalyst stays");
        // Output port 2 holds plain steam, of any amount above 0.
        assertTrue(geothermal.fluid(2).amount > 0 && geothermal.fluid(2).isFluidEqual(GTModHandler.getSteam(1)));
        FluidStack distilled = geothermal.fluid(1);
        // Distilled water was consumed but not emptied: the amount is above 0 and below 64,000.
        assertTrue(distilled.amount > 0 && distilled.amount < 64_000, "the boiler drinks from its distilled water hatch");
        MTELargeSolarOverpressureArray array = (MTELargeSolarOverpressureArray) solar.machine;
        assertEquals(1.0, array.mSunRatio, 1e-9, "clear noon");
        assertTrue(array.mHeat > 0.3 && solar.fluid(1).amount > 0);
    }

    @Test
    void drivingMachinesRunTheirMachinesVeinsAndSingularity() throws Exception {
        Station kinetic = new Station(MetaTileEntityID.KINETIC_PROCESSING_ARRAY, 1, 6, 6, 5,
                new int[] {0, 7, 0, ENERGY_LV}, new int[] {1, 7, 0, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID},
                new int[] {2, 7, 0, BUS_IN}, new int[] {3, 7, 0, BUS_OUT});
        ((IInventory) kinetic.tile).func_70299_a(1, GregTechAPI.METATILEENTITIES[LV_FURNACE].getStackForm(2));
        // Three items in the input bus; the line above put two furnaces into controller slot 1.
        kinetic.put(2, new ItemStack(Blocks.field_150366_p, 3, 0));
        kinetic.fill(1, GTModHandler.getSuperHeatedSteam(10_000));
        Station pyrolyzer = new Station(MetaTileEntityID.VEIN_STEAM_PYROLYZER, 1, 2, 3, 0,
                new int[] {1, 3, 0, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID});
        pyrolyzer.fill(0, GTModHandler.getSuperHeatedSteam(40_000));
        // The vein is set before startUp, so the pyrolyzer sees it from its first cycle.
        Object vein = vein(pyrolyzer.tile);
        Station calibration = new Station(MetaTileEntityID.SPACETIME_CALIBRATION, 1, 0, 48, 0,
                new int[] {0, 48, 1, ENERGY_LUV}, new int[] {0, 48, 2, MachineFixtures.MAINTENANCE});
        MTESpacetimeCalibration spacetime = (MTESpacetimeCalibration) calibration.machine;
        startUp();
        // The LuV hatch's base tile, refilled to capacity every tick below so calibration never
        // runs out of EU.
        BaseMetaTileEntity energy = (BaseMetaTileEntity) ((MTEHatchEnergy) calibration.hatch(0)).getBaseMetaTileEntity();
        // The kinetic array's LV hatch is reset to 10,000 EU on each of the 610 ticks.
        for (int i = 0; i < 610; i++) {
            energy.setStoredEU(energy.getEUCapacity());
            ((BaseMetaTileEntity) ((MTEHatchEnergy) kinetic.hatch(0)).getBaseMetaTileEntity()).setStoredEU(10_000);
            tick(1);
        }

        assertEquals(3, kinetic.slot(3).field_77994_a, "two furnaces smelt two ores at once, then the third");
        // The recipe lasts 64 ticks: two parallels for 64 ticks, then one for 64, so 20 × 3 × 64 =
        // 3840 L is used, leaving 6160.
        assertEquals(10_000 - 20 * (2 + 1) * 64, kinetic.fluid(1).amount, "20 L/t of superheated steam per parallel");
        // Reflection reads the amount from GT's private chunk data object.
        Method amount = vein.getClass().getDeclaredMethod("getAmount");
        amount.setAccessible(true);
        // 610 ticks after startUp cover three 200-tick cycles, so 100,000 + 3 × 1,000 = 103,000.
        assertEquals(103_000, amount.invoke(vein), "1,000 L of new oil for each 200-tick cycle");

        assertTrue(spacetime.isPortalActive());
        // A fixed point in the machine's local frame, floored to the block that should hold the
        // singularity.
        Vec3 core = spacetime.localToWorld(23.5, 24.5, 4.5);
        int x = (int) Math.floor(core.field_72450_a), y = (int) Math.floor(core.field_72448_b);
        int z = (int) Math.floor(core.field_72449_c);
        assertSame(BlocksGTSR.spacetimeSingularity, world.func_147439_a(x, y, z));
        // The machine claims only that block: the one above is not its own.
        assertTrue(spacetime.ownsSingularity(x, y, z) && !spacetime.ownsSingularity(x, y + 1, z));
        // Its power button: off, the singularity goes once the paid hold ends; on, it calibrates it back.
        for (boolean on : new boolean[] {false, true}) {
            if (on) calibration.tile.enableWorking();
            else calibration.tile.disableWorking();
            // EU is refilled every tick even while disabled, so only the power button decides the
            // result.
            for (int i = 0; i < 610; i++) {
                energy.setStoredEU(energy.getEUCapacity());
                tick(1);
            }
            assertEquals(on, spacetime.isPortalActive());
        }
        calibration.tile.disableWorking();
        // stopMachine is called after disabling, and the block must be gone straight after.
        spacetime.stopMachine(gregtech.api.util.shutdown.ShutDownReasonRegistry.NONE);
        assertTrue(world.func_147437_c(x, y, z) && !spacetime.isPortalActive(), "stopping lets the singularity go");
    }

    @Test
    void machinesRefuseWhatTheirRulesForbid() throws Exception {
        // Built outside Station so that a shape that does not form is asserted here rather than
        // failing in the constructor.
        MTEEnhancedMultiBlockBase<?> mixed = MachineFixtures.machine(world, nextX += 64, 100, 0,
                MetaTileEntityID.AIR_COMPRESSOR.ID);
        mixed.construct(MachineFixtures.trigger(1), false);
        MachineFixtures.hatch(world, MachineFixtures.cell(mixed, "main", 1, 2, 0, new int[] {0, 2, 0}), IN);
        MachineFixtures.hatch(world, MachineFixtures.cell(mixed, "main", 1, 2, 0, new int[] {2, 2, 0}), OUT);
        int[] casing = MachineFixtures.cell(mixed, "main", 1, 2, 0, new int[] {1, 0, 3});
        // One casing cell is swapped for GregTechAPI.sBlockCasings2 meta 0, mixing two casing
        // kinds.
        world.func_147465_d(casing[0], casing[1], casing[2], GregTechAPI.sBlockCasings2, 0, 2);
        assertFalse(mixed.checkStructure(true, mixed.getBaseMetaTileEntity()), "bronze and steel do not mix");

        // Built with only its steam hatch so it forms, then an energy hatch of
        // MachineFixtures.ENERGY is added and the check repeated.
        Station kinetic = new Station(MetaTileEntityID.KINETIC_PROCESSING_ARRAY, 1, 6, 6, 5,
                new int[] {1, 7, 0, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID});
        MachineFixtures.hatch(world, MachineFixtures.cell(kinetic.machine, "main", 6, 6, 5, new int[] {0, 7, 0}),
                MachineFixtures.ENERGY);
        assertFalse(kinetic.machine.checkStructure(true, kinetic.tile), "an IV hatch on LV voltage casings");

        // Port 0 is a plain input hatch, filled with ordinary steam rather than superheated.
        Station pyrolyzer = new Station(MetaTileEntityID.VEIN_STEAM_PYROLYZER, 1, 2, 3, 0, new int[] {1, 3, 0, IN});
        pyrolyzer.fill(0, GTModHandler.getSteam(10_000));
        Station ammonia = new Station(MetaTileEntityID.AMMONIA_PLANT, 1, 1, 3, 0, new int[] {0, 3, 0, IN},
                new int[] {2, 3, 0, IN}, new int[] {0, 2, 0, IN}, new int[] {1, 2, 0, IN}, new int[] {2, 2, 0, BUS_IN},
                new int[] {0, 1, 0, OUT});
        ammonia.fill(0, Materials.Nitrogen.getGas(1000));
        ammonia.fill(1, Materials.Hydrogen.getGas(3000));
        // Port 2, the natural gas input, stays empty on purpose.
        ammonia.fill(3, GTModHandler.getSteam(8000));
        ammonia.put(4, GTSRItemList.AmmoniaCatalystQuantum.get(1));
        MTEAmmoniaPlant plant = (MTEAmmoniaPlant) ammonia.machine;
        plant.mHeatLevel = 9_000;
        Station solar = new Station(MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY, 1, 3, 4, 1,
                new int[] {2, 4, 1, IN}, new int[] {4, 4, 1, OUT});
        solar.fill(0, new FluidStack(FluidRegistry.WATER, 1000));
        int[] roof = MachineFixtures.cell(solar.machine, "main", 3, 4, 1, new int[] {3, 0, 3});
        // A block three above a roof cell shades the array.
        world.func_147465_d(roof[0], roof[1] + 3, roof[2], Blocks.field_150347_e, 0, 2);
        // MachineFixtures.ENERGY replaces the LuV hatch that the driving test uses.
        Station calibration = new Station(MetaTileEntityID.SPACETIME_CALIBRATION, 1, 0, 48, 0,
                new int[] {0, 48, 1, MachineFixtures.ENERGY}, new int[] {0, 48, 2, MachineFixtures.MAINTENANCE});
        // Port 2 is the steam input, left empty until later.
        Station furnace = new Station(MetaTileEntityID.LARGE_STEAM_FURNACE, 1, 1, 3, 0, new int[] {0, 3, 0, BUS_IN},
                new int[] {2, 3, 0, BUS_OUT}, new int[] {1, 2, 0, IN});
        furnace.put(0, new ItemStack(Blocks.field_150366_p, 1, 0));
        startUp();
        tick(220);

        assertEquals(10_000, pyrolyzer.fluid(0).amount, "plain steam does not cook oil");
        assertEquals(0, plant.mMaxProgresstime, "no natural gas: no heat, no recipe");
        // 100 startUp ticks + 220 = 320 ticks at 10 heat a tick: 9,000 − 3,200 = 5,800, within 20.
        assertEquals(9_000 - 10 * 320, plant.mHeatLevel, 20, "it cools while it cannot burn");
        assertEquals(0.0, ((MTELargeSolarOverpressureArray) solar.machine).mSunRatio, "a covered roof sees no sun");
        assertFalse(((MTESpacetimeCalibration) calibration.machine).isPortalActive(), "IV power cannot calibrate");
        assertEquals(0, calibration.machine.mMaxProgresstime);
        assertEquals(1, furnace.slot(0).field_77994_a, "no steam: the ore stays");
        // Running dry did not disable it, so refilling alone restarts it.
        assertTrue(furnace.tile.isAllowedToWork());
        furnace.fill(2, GTModHandler.getSteam(1000));
        tick(180);
        // 180 more ticks pass after the steam arrives.
        assertSame(Items.field_151042_j, furnace.slot(1).func_77973_b(), "steam came: it smelts");
    }

    /** Puts a 100,000 L oil vein under the machine's chunk, as GT's own chunk data, and returns it. */
    static Object vein(IGregTechTileEntity tile) throws Exception {
        // A static field, so it is read with null below.
        Field storage = UndergroundOil.class.getDeclaredField("STORAGE");
        storage.setAccessible(true);
        // The fluid definition reads its settings from a new empty config category; Registry and
        // DecreasePerOperationAmount are then set directly.
        GTUOFluid oil = new GTUOFluid(new ConfigCategory("gtsr_test"));
        oil.Registry = "water";
        oil.DecreasePerOperationAmount = 5;
        // GT's private nested class, built by reflection with the vein's starting amount of
        // 100,000.
        Constructor<?> ctor = Class.forName("gregtech.common.UndergroundOil$ChunkData")
                .getDeclaredConstructor(int.class, GTUOFluid.class, String.class, boolean.class);
        ctor.setAccessible(true);
        Object data = ctor.newInstance(100_000, oil, "gtsr_test", true);
        Method set = GTChunkAssociatedData.class.getDeclaredMethod("set", World.class, int.class, int.class,
                GTChunkAssociatedData.IData.class);
        set.setAccessible(true);
        // Block coordinates shifted right by 4 give the chunk, for example x 1024 gives chunk 64.
        set.invoke(storage.get(null), world, tile.getXCoord() >> 4, tile.getZCoord() >> 4, data);
        return data;
    }
}
