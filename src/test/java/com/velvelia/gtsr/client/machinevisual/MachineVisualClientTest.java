/*
 * Starts a client-side game, builds seven multiblocks and checks their visual state, work effects,
 * cloud queue, admission budgets and firebox texture reload through MachineVisualClient and its
 * helpers. start() builds every machine once, fills its hatches and ticks the server so the
 * machines run. All tests then share that static world, player and machine state, so a test that
 * changes quality, player position, config or particle settings puts it back before it returns.
 * Helpers find a hatch from a structure cell, fetch a machine's client copy at the same
 * coordinates, tick with a fixed sleep and count particles within a radius of a controller.
 */
package com.velvelia.gtsr.client.machinevisual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.client.workeffects.CloudParticleQueue;
import com.velvelia.gtsr.client.workeffects.WorkEffectRenderer;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTELargeGeothermalSteamBoiler;
import com.velvelia.gtsr.common.machine.MTELargeSolarOverpressureArray;
import com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;
import com.velvelia.gtsr.common.machine.tcds.TcdsParticleFx;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualNetwork;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSnapshot;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinition;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinitions;
import com.velvelia.gtsr.config.Config;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.util.GTModHandler;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.EntityFX;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Machine visuals and work effects from the client start: a kinetic array and a brick blast furnace at work, and the
 * coke oven, Siemens-Martin furnace, geothermal boiler, solar array and TCDS for the other families' effects.
 */
class MachineVisualClientTest {
    /**
     * Set once in start() and never reset, so each test sees the ticks, fills and batches of the
     * tests run before it.
     */
    static MinecraftServer server;
    static World world;
    static EntityPlayerMP player;
    /**
     * The six ordinary multiblocks, each placed by build() at its own x on y 100: 0, 12, -40, 60,
     * 100 and 140, with the TCDS at -80.
     */
    static MTEEnhancedMultiBlockBase<?> kinetic, brick, coke, siemens, geothermal, solar;
    static MTEThermoChemicalDenseSteamGenerator tcds;
    /**
     * The kinetic array's energy hatch; tick() sets it back to 10,000 EU before every server tick.
     */
    static MTEHatchEnergy energy;
    /**
     * The brick furnace's input bus, left empty by start() so that the second test decides when
     * its batch begins.
     */
    static IInventory brickBus;
    /**
     * Client copies found by clientCopy, distinct from the server machines; visual state is read
     * only from these.
     */
    static MachineVisualHost kineticHost, brickHost;

    @BeforeAll
    static void start() throws Exception {
        // Started on the client side so that the client world read by clientCopy and particlesNear
        // exists beside the server world.
        server = MinecraftServer.start(Side.CLIENT);
        world = server.func_71218_a(0);
        player = server.addPlayer("Viewer");
        // Runs before the first build so the hatch fixtures are in place when build() sets ports.
        MachineFixtures.hatches();
        // In each port array the first three values locate the cell for MachineFixtures.cell and
        // the fourth names the hatch placed there; the kinetic array gets energy, pressure steam,
        // input bus and output bus along row 7.
        kinetic = build(MetaTileEntityID.KINETIC_PROCESSING_ARRAY, 0, 1, 6, 6, 5, new int[] {0, 7, 0, 1081},
                new int[] {1, 7, 0, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID}, new int[] {2, 7, 0, MachineFixtures.INPUT_BUS},
                new int[] {3, 7, 0, MachineFixtures.OUTPUT_BUS});
        // hatch() needs the same controller offset (6, 6, 5) as the build, plus the port's cell,
        // to find a hatch again; the lines after this one give the controller and the input bus
        // stacks and put 200,000 superheated steam in the pressure hatch.
        energy = (MTEHatchEnergy) hatch(kinetic, 6, 6, 5, 0, 7, 0);
        ((IInventory) kinetic.getBaseMetaTileEntity()).func_70299_a(1, GregTechAPI.METATILEENTITIES[1150].getStackForm(2));
        ((IInventory) hatch(kinetic, 6, 6, 5, 2, 7, 0)).func_70299_a(0, new ItemStack(Blocks.field_150366_p, 64, 0));
        ((MTEBasicTank) hatch(kinetic, 6, 6, 5, 1, 7, 0)).fill(ForgeDirection.UNKNOWN, GTModHandler.getSuperHeatedSteam(200_000), true);
        // Only bus ports here; both stay empty until the second test loads the input bus.
        brick = build(MetaTileEntityID.REINFORCED_BRICK_BLAST_FURNACE, 12, 1, 1, 3, 0, new int[] {0, 3, 0, MachineFixtures.INPUT_BUS},
                new int[] {2, 3, 0, MachineFixtures.OUTPUT_BUS});
        brickBus = (IInventory) hatch(brick, 1, 3, 0, 0, 3, 0);
        // The coke oven's input bus gets its logs only in the second test, so it stays idle until
        // then.
        coke = build(MetaTileEntityID.LARGE_COKE_OVEN, -40, 2, 0, 6, 0, new int[] {1, 6, 0, MachineFixtures.INPUT_BUS},
                new int[] {2, 6, 0, MachineFixtures.OUTPUT_BUS}, new int[] {3, 6, 0, MachineFixtures.OUTPUT});
        // The Siemens-Martin furnace gets air, 100,000 superheated steam and a furnace temperature
        // set directly, so only its item input is missing until the second test adds it.
        siemens = build(MetaTileEntityID.SIEMENS_MARTIN_FURNACE, 60, 1, 7, 16, 3, new int[] {7, 17, 4, MachineFixtures.INPUT_BUS},
                new int[] {6, 17, 4, MachineFixtures.OUTPUT_BUS}, new int[] {8, 17, 4, MachineFixtures.INPUT},
                new int[] {7, 17, 5, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID});
        ((MTEBasicTank) hatch(siemens, 7, 16, 3, 8, 17, 4)).fill(ForgeDirection.UNKNOWN, Materials.Air.getGas(10_000), true);
        ((MTEBasicTank) hatch(siemens, 7, 16, 3, 7, 17, 5)).fill(ForgeDirection.UNKNOWN, GTModHandler.getSuperHeatedSteam(100_000), true);
        ((MTESiemensMartinFurnace) siemens).mFurnaceTemperature = 1.5;
        // The geothermal boiler gets 10,000 lava here; its mHeat is raised only in the second
        // test.
        geothermal = build(MetaTileEntityID.LARGE_GEOTHERMAL_STEAM_BOILER, 100, 1, 3, 6, 1, new int[] {2, 6, 1, MachineFixtures.INPUT},
                new int[] {4, 6, 1, MetaTileEntityID.DISTILLED_WATER_HATCH.ID}, new int[] {2, 5, 1, MachineFixtures.OUTPUT});
        ((MTEBasicTank) hatch(geothermal, 3, 6, 1, 2, 6, 1)).fill(ForgeDirection.UNKNOWN, new FluidStack(FluidRegistry.LAVA, 10_000), true);
        // The solar array gets 16,000 water here; like the boiler, its mHeat is set only in the
        // second test.
        solar = build(MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY, 140, 1, 3, 4, 1, new int[] {2, 4, 1, MachineFixtures.INPUT},
                new int[] {4, 4, 1, MetaTileEntityID.STEAM_OUTPUT_HATCH.ID});
        ((MTEBasicTank) hatch(solar, 3, 4, 1, 2, 4, 1)).fill(ForgeDirection.UNKNOWN, new FluidStack(FluidRegistry.WATER, 16_000), true);
        // The TCDS is placed and constructed by hand rather than by build(): its muffler goes on
        // cell (1, 0, 1) from offset (1, 2, 0), which the second test looks up again to find where
        // the exhaust must appear.
        tcds = MachineFixtures.machine(world, -80, 100, 0, MetaTileEntityID.TCDS_CONTROLLER.ID);
        tcds.construct(MachineFixtures.trigger(1), false);
        MachineFixtures.hatch(world, MachineFixtures.cell(tcds, "main", 1, 2, 0, new int[] {1, 0, 1}), MachineFixtures.MUFFLER);
        // Cells whose sixth value is 2 are used in list order: the first three get methane, air
        // and distilled water, the fourth an output and the fifth a maintenance hatch, so fewer
        // than five such cells makes get() throw.
        List<int[]> back = MachineFixtures.cells(tcds, "main", 1, 2, 0).stream().filter(c -> c[5] == 2).toList();
        FluidStack[] feeds = {Materials.Methane.getGas(32_000), Materials.Air.getGas(32_000), GTModHandler.getDistilledWater(32_000)};
        for (int i = 0; i < 3; i++) ((MTEBasicTank) MachineFixtures.hatch(world, back.get(i), MachineFixtures.INPUT)).fill(feeds[i], true);
        MachineFixtures.hatch(world, back.get(3), MachineFixtures.OUTPUT);
        MachineFixtures.hatch(world, back.get(4), MachineFixtures.MAINTENANCE);
        // Unlike build(), this structure check runs only after every TCDS hatch is placed.
        assertTrue(tcds.checkStructure(true, tcds.getBaseMetaTileEntity()));
        tcds.setFlow(MTEThermoChemicalDenseSteamGenerator.MIN_FLOW);
        // The viewer stands beside the kinetic array; the second test moves it to each machine in
        // turn and then returns it to these coordinates.
        player.func_70634_a(6.5, 104, 6.5);
        // 100 ticks with no sleep between them let every machine form and start before any test
        // runs.
        tick(100, 0);
        // Every machine, the TCDS included, is switched off and back on once after the warm-up,
        // with no tick in between.
        for (MTEEnhancedMultiBlockBase<?> machine : List.of(kinetic, brick, coke, siemens, geothermal, solar, tcds)) {
            machine.getBaseMetaTileEntity().disableWorking();
            machine.getBaseMetaTileEntity().enableWorking();
        }
        // Read once after the warm-up, when the client world holds the tiles; the cast fails if
        // the client copy is not a MachineVisualHost.
        kineticHost = clientHost(kinetic);
        brickHost = clientHost(brick);
    }

    /**
     * Places the controller at (x, 100, 0) and constructs it for the tier, then puts each port's
     * hatch at the cell found from offset (a, b, c) and the port's values, and fails setup unless
     * the structure forms. For example, brick at x 12 with offset (1, 3, 0) and port {0, 3, 0,
     * INPUT_BUS} gets an input bus at that cell, which hatch(brick, 1, 3, 0, 0, 3, 0) later finds.
     */
    static MTEEnhancedMultiBlockBase<?> build(MetaTileEntityID id, int x, int tier, int a, int b, int c, int[]... ports) {
        MTEEnhancedMultiBlockBase<?> machine = MachineFixtures.machine(world, x, 100, 0, id.ID);
        machine.construct(MachineFixtures.trigger(tier), false);
        for (int[] port : ports) MachineFixtures.hatch(world, MachineFixtures.cell(machine, "main", a, b, c, port), port[3]);
        assertTrue(machine.checkStructure(true, machine.getBaseMetaTileEntity()), id + " forms");
        return machine;
    }

    /**
     * Reads the server world, never the client's: it returns the meta tile entity at a structure
     * cell, and abc is the cell's offset. It returns Object so each caller casts to the hatch it
     * placed, and a wrong cast throws ClassCastException.
     */
    static Object hatch(MTEEnhancedMultiBlockBase<?> machine, int a, int b, int c, int... abc) {
        int[] cell = MachineFixtures.cell(machine, "main", a, b, c, abc);
        return ((IGregTechTileEntity) world.func_147438_o(cell[0], cell[1], cell[2])).getMetaTileEntity();
    }

    /** The client's own copy of the machine, as its world holds it. */
    static MachineVisualHost clientHost(MTEEnhancedMultiBlockBase<?> machine) {
        return (MachineVisualHost) clientCopy(machine);
    }

    /**
     * Looks up the tile at the server machine's coordinates in the client world, so the result is
     * a separate object from the server machine; the cloud queue test relies on this when it
     * submits the server's brick as an owner.
     */
    static Object clientCopy(MTEEnhancedMultiBlockBase<?> machine) {
        IGregTechTileEntity base = machine.getBaseMetaTileEntity();
        return ((IGregTechTileEntity) Minecraft.func_71410_x().field_71441_e
                .func_147438_o(base.getXCoord(), base.getYCoord(), base.getZCoord())).getMetaTileEntity();
    }

    /**
     * Server ticks, each with the client's (its tile copies observe themselves on their client ticks), every tick
     * taking the given real time so that the decorative clocks run.
     */
    static void tick(int ticks, long millis) throws InterruptedException {
        // Energy is restored before every tick, so test length never drains the kinetic array;
        // with millis 0 the ticks run back to back.
        for (int i = 0; i < ticks; i++) {
            ((BaseMetaTileEntity) energy.getBaseMetaTileEntity()).setStoredEU(10_000);
            server.tick();
            Thread.sleep(millis);
        }
    }

    /**
     * Radius 10 by default.
     */
    static List<EntityFX> particlesNear(MTEEnhancedMultiBlockBase<?> machine) {
        return particlesNear(machine, 10);
    }

    /**
     * The value returned for the controller's integer coordinates is compared with radius squared,
     * so radius 10 admits values below 100 and radius 5 values below 25.
     */
    static List<EntityFX> particlesNear(MTEEnhancedMultiBlockBase<?> machine, double radius) {
        IGregTechTileEntity base = machine.getBaseMetaTileEntity();
        List<EntityFX> near = new ArrayList<>();
        for (EntityFX fx : Minecraft.func_71410_x().field_71452_i.particles()) {
            if (fx.func_70092_e(base.getXCoord(), base.getYCoord(), base.getZCoord()) < radius * radius) near.add(fx);
        }
        return near;
    }

    /**
     * Job 1: the kinetic array's client copy observes itself on its client ticks and subscribes on gtsr_workvis; its
     * frames reach it, it works and both its groups pass clearance at the configured quality (the hammers' drop and the
     * line shaft's turn sweep only air). A group is uploaded, and moves, once the builds of its own sections hid its
     * cells and the builds beside them saw them hidden; the hammers' impact flies then. OFF stops them and the next
     * builds put them back.
     */
    @Test
    void visualStateReachesTheClientAndMovesAtTheConfiguredQuality() throws Exception {
        // Thirty ticks of 2 ms let frames arrive and the decorative clock move past zero before
        // the snapshot is read.
        tick(30, 2);
        MachineVisualSnapshot snapshot = MachineVisualClient.snapshot(kineticHost);
        assertEquals(MetaTileEntityID.KINETIC_PROCESSING_ARRAY.ID, snapshot.registryId);
        assertTrue(snapshot.formed() && snapshot.working() && snapshot.motionShape());
        assertTrue(MachineVisualClient.isAnimating(kineticHost));
        assertEquals(MachineVisualClient.Quality.STANDARD, MachineVisualClient.quality());
        // A mask holds one bit per group: the hammers and the line shaft both passing give bits 0
        // and 1, that is 3; the brick furnace has no groups and gets 0.
        assertEquals(3, MachineVisualClient.safeGroupMask(kineticHost), "the hammers and the line shaft");
        assertEquals(0, MachineVisualClient.safeGroupMask(brickHost), "no motion groups");
        // Rebuilding only the moving cells' sections uploads nothing; the neighbouring sections
        // must be rebuilt as well.
        rebuild(false);
        assertEquals(0, MachineVisualClient.uploadedGroupMask(kineticHost), "the sections beside them still draw them");
        rebuild(true);
        assertEquals(3, MachineVisualClient.uploadedGroupMask(kineticHost));
        long time = MachineVisualClient.decorativeTime(kineticHost);
        var groups = kineticHost.visualDefinition().groups;
        // The hammers' sample lies between -0.5 and 0; the shaft turns 0.36 degrees a millisecond,
        // so at time 1500 it samples 0.36 × 500 = 180 degrees, π radians.
        double hammer = groups.get(0).sample(time);
        assertTrue(time > 0 && hammer <= 0 && hammer >= -0.5);
        assertEquals(Math.toRadians(0.36 * (time % 1000)), groups.get(1).sample(time), 1e-9, "a turn a second");
        IGregTechTileEntity base = kinetic.getBaseMetaTileEntity();
        long impacts = 0;
        // Up to 400 ticks of 25 ms each, about ten seconds, stopping as soon as two particles sit
        // exactly 3.5 above the controller.
        for (int i = 0; i < 400 && impacts < 2; i++) {
            tick(1, 25);
            impacts = particlesNear(kinetic).stream().filter(fx -> fx.field_70163_u == base.getYCoord() + 3.5).count();
        }
        assertTrue(impacts >= 2, "a pair of clouds at the hammers' feet");

        // Within two ticks OFF clears freshness, the safe mask and decorative time; back at
        // STANDARD the mask stays 0 until the sections are rebuilt.
        MachineVisualClient.setQuality(MachineVisualClient.Quality.OFF);
        tick(2, 2);
        assertFalse(MachineVisualClient.isFresh(kineticHost));
        assertEquals(0, MachineVisualClient.safeGroupMask(kineticHost));
        assertEquals(0, MachineVisualClient.decorativeTime(kineticHost));
        MachineVisualClient.setQuality(MachineVisualClient.Quality.STANDARD);
        tick(2, 2);
        assertEquals(0, MachineVisualClient.safeGroupMask(kineticHost), "restoring until the mesh has them again");
        rebuild(true);
        tick(2, 2);
        assertEquals(3, MachineVisualClient.safeGroupMask(kineticHost));
    }

    /**
     * The chunk renderer rebuilds the sections of the kinetic array's moving cells as the WorldRenderer mixin's hooks
     * frame it (begin, the blocks, finish, upload): the moving cells through RenderBlocks and its mixin, and, when
     * asked, the blocks beside them as cubes, whose face tests toward the cells run the face mixin's hook (GT's casing
     * renderer, which needs GL, tests its faces the same way).
     */
    static void rebuild(boolean beside) {
        // Member cells are keyed by "x:y:z", so duplicates collapse, and their fourth value 1
        // marks a moving cell; with beside, each of the six neighbours is added with 0 only if
        // absent, so a moving cell is never marked 0.
        World client = Minecraft.func_71410_x().field_71441_e;
        MachineVisualClient.Entry entry = MachineVisualClient.entry(kineticHost);
        Map<String, int[]> cells = new LinkedHashMap<>();
        for (var group : kineticHost.visualDefinition().groups) {
            for (var member : group.members) {
                int[] at = entry.at(member.x, member.y, member.z);
                cells.put(at[0] + ":" + at[1] + ":" + at[2], new int[] {at[0], at[1], at[2], 1});
            }
        }
        // Iterates over a copy because putIfAbsent adds to the map being walked.
        for (int[] at : new ArrayList<>(cells.values())) {
            for (ForgeDirection side : beside ? ForgeDirection.VALID_DIRECTIONS : new ForgeDirection[0]) {
                int[] cell = {at[0] + side.offsetX, at[1] + side.offsetY, at[2] + side.offsetZ, 0};
                cells.putIfAbsent(cell[0] + ":" + cell[1] + ":" + cell[2], cell);
            }
        }
        // Cells are grouped by 16-block section; >> 4 floors negative coordinates as well, so x -1
        // goes to section -1 and x 17 to section 1.
        Map<String, List<int[]>> sections = new LinkedHashMap<>();
        for (int[] cell : cells.values()) {
            sections.computeIfAbsent((cell[0] >> 4) + ":" + (cell[1] >> 4) + ":" + (cell[2] >> 4), key -> new ArrayList<>()).add(cell);
        }
        // The calls around each section keep their order: begin section, begin build, tessellator
        // start, blocks, tessellator finish, finishBuild, endBuild, uploaded.
        for (List<int[]> section : sections.values()) {
            // A new object serves as the task key for every MachineVisualVisibility call of this
            // section, finishBuild's two arguments included.
            Object task = new Object();
            int[] origin = section.get(0);
            // & ~15 gives the section's corner: 21 becomes 16 and -1 becomes -16.
            MachineVisualVisibility.beginSection(task, client, origin[0] & ~15, origin[1] & ~15, origin[2] & ~15);
            MachineVisualVisibility.beginBuild(task, client);
            Tessellator.field_78398_a.func_78382_b();
            RenderBlocks blocks = new RenderBlocks(client);
            for (int[] at : section) {
                Block block = client.func_147439_a(at[0], at[1], at[2]);
                // Moving cells go through one RenderBlocks call; neighbours go through the other,
                // and only when the client world's test for that cell is false.
                if (at[3] == 1) blocks.func_147805_b(block, at[0], at[1], at[2]);
                else if (!client.func_147437_c(at[0], at[1], at[2])) blocks.func_147784_q(block, at[0], at[1], at[2]);
            }
            Tessellator.field_78398_a.func_78381_a();
            MachineVisualVisibility.finishBuild(task, task);
            MachineVisualVisibility.endBuild();
            MachineVisualVisibility.uploaded(task);
        }
    }

    /**
     * Job 2: each machine's effects are its own type's and emit while it works: the kinetic array's chimneys, the
     * brick furnace's stack (which stops when its batch is done), the coke oven's and Siemens-Martin furnace's chimney
     * mouths, the geothermal boiler's open roof and the solar array's hall by their heat. The TCDS's client copy
     * enters the emitter candidates on its client ticks while it burns, and smokes above its muffler.
     */
    @Test
    void workEffectsFollowTheMachineTypeWhileItWorks() throws Exception {
        // Each client copy resolves to its own type's definition.
        assertSame(WorkEffectDefinitions.KINETIC_PROCESSING_ARRAY, WorkEffectDefinitions.forHost(kineticHost));
        assertSame(WorkEffectDefinitions.REINFORCED_BRICK_BLAST_FURNACE, WorkEffectDefinitions.forHost(brickHost));
        Object[][] families = {{MetaTileEntityID.LARGE_STEAM_FURNACE, WorkEffectDefinitions.LARGE_STEAM_FURNACE},
            {MetaTileEntityID.CRUST_STEAM_BORER, WorkEffectDefinitions.CRUST_STEAM_BORER},
            {MetaTileEntityID.VEIN_STEAM_PYROLYZER, WorkEffectDefinitions.VEIN_STEAM_PYROLYZER},
            {MetaTileEntityID.LARGE_COKE_OVEN, WorkEffectDefinitions.LARGE_COKE_OVEN},
            {MetaTileEntityID.SIEMENS_MARTIN_FURNACE, WorkEffectDefinitions.SIEMENS_MARTIN_FURNACE},
            {MetaTileEntityID.LARGE_GEOTHERMAL_STEAM_BOILER, WorkEffectDefinitions.LARGE_GEOTHERMAL_STEAM_BOILER},
            {MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY, WorkEffectDefinitions.LARGE_SOLAR_OVERPRESSURE_ARRAY},
            {MetaTileEntityID.AIR_COMPRESSOR, null}};
        // Looks up the registered prototype in GregTechAPI.METATILEENTITIES, so families without a
        // machine in this world are covered too; AIR_COMPRESSOR must map to null.
        for (Object[] family : families) {
            assertSame(family[1], WorkEffectDefinitions.forHost(
                    (MachineVisualHost) GregTechAPI.METATILEENTITIES[((MetaTileEntityID) family[0]).ID]), family[0].toString());
        }
        // Radius 5 keeps the kinetic array's particles, twelve blocks away, out of the brick
        // furnace's counts.
        int idle = particlesNear(brick, 5).size();
        tick(20, 2);
        assertEquals(idle, particlesNear(brick, 5).size(), "no batch yet");
        brickBus.func_70299_a(0, new ItemStack(Items.field_151042_j));
        brickBus.func_70299_a(1, new ItemStack(Items.field_151044_h));
        // Waits up to 120 ticks for the batch to start, shown by a non-zero mMaxProgresstime.
        for (int i = 0; i < 120 && brick.mMaxProgresstime == 0; i++) tick(1, 2);
        int kineticBefore = particlesNear(kinetic).size(), brickBefore = particlesNear(brick, 5).size();
        tick(30, 2);
        // Thirty ticks hold at least two 10-tick emissions: four chimneys give at least 8 clouds,
        // and the brick furnace's one stack gives at least 2.
        assertTrue(particlesNear(kinetic).size() >= kineticBefore + 8, "four chimneys every 10 ticks");
        List<EntityFX> smoke = particlesNear(brick, 5);
        assertTrue(smoke.size() >= brickBefore + 2, "one cloud every 10 ticks");
        IGregTechTileEntity base = brick.getBaseMetaTileEntity();
        // Every cloud near the brick furnace must be at controller y + 4.05; with the controller
        // at y 100 that is 104.05.
        for (EntityFX fx : smoke) assertEquals(base.getYCoord() + 3 + 0.5 + 0.55, fx.field_70163_u, 1e-9, "above its stack");
        // Waits up to 400 ticks for progress to return to 0; one more tick passes before the count
        // is taken, and any cloud after that fails the check.
        for (int i = 0; i < 400 && brick.mMaxProgresstime > 0; i++) tick(1, 2);
        tick(1, 2);
        int done = particlesNear(brick, 5).size();
        tick(30, 2);
        assertEquals(done, particlesNear(brick, 5).size(), "the batch is done");

        ((IInventory) hatch(coke, 0, 6, 0, 1, 6, 0)).func_70299_a(0, new ItemStack(Blocks.field_150364_r, 16, 0));
        ((IInventory) hatch(siemens, 7, 16, 3, 7, 17, 4)).func_70299_a(0, new ItemStack(Items.field_151042_j, 4));
        ((MTELargeGeothermalSteamBoiler) geothermal).mHeat = 1.0;
        ((MTELargeSolarOverpressureArray) solar).mHeat = 1.0;
        // Waits up to 120 ticks, with no sleep, until both the coke oven's and the Siemens-Martin
        // furnace's batches have started.
        for (int i = 0; i < 120 && (coke.mMaxProgresstime == 0 || siemens.mMaxProgresstime == 0); i++) tick(1, 0);
        // The viewer is moved nine blocks above each controller and ten ticks pass before the
        // baseline is taken; radius 20 then takes in each machine's whole emitter area.
        for (MTEEnhancedMultiBlockBase<?> machine : List.of(coke, siemens, geothermal, solar)) {
            base = machine.getBaseMetaTileEntity();
            player.func_70634_a(base.getXCoord() + 0.5, base.getYCoord() + 9, base.getZCoord() + 0.5);
            tick(10, 2);
            int before = particlesNear(machine, 20).size();
            tick(30, 2);
            assertTrue(particlesNear(machine, 20).size() > before, machine.getClass().getSimpleName() + " smokes");
        }
        // The candidates are keyed by the TCDS's client copy, not by the server machine.
        assertTrue(TcdsParticleFx.candidates.containsKey(clientCopy(tcds)), "the TCDS burns on the client");
        int[] muffler = MachineFixtures.cell(tcds, "main", 1, 2, 0, new int[] {1, 0, 1});
        player.func_70634_a(muffler[0] + 0.5, muffler[1] + 6, muffler[2] + 0.5);
        tick(30, 2);
        List<EntityFX> exhaust = particlesNear(tcds, 5);
        assertTrue(exhaust.size() >= 4, "two clouds every 10 ticks");
        // Each exhaust particle must lie in the muffler's column, x and z floored to the muffler
        // cell, at exactly muffler y + 1.5.
        for (EntityFX fx : exhaust) {
            assertEquals(List.of(muffler[0], muffler[1] + 1.5, muffler[2]), List.of((int) Math.floor(fx.field_70165_t),
                    fx.field_70163_u, (int) Math.floor(fx.field_70161_v)), "above its muffler");
        }
        // Restores the viewer to the start() position that the tests share.
        player.func_70634_a(6.5, 104, 6.5);
    }

    /** A quality must name a constant exactly; the budgets follow it, and held motion rotates only past its lease. */
    @Test
    void qualityNamesAndMotionBudgets() {
        // Restored in finally so that a failed register() leaves no bad quality behind; "standard"
        // fails as well, so names match case exactly.
        String configured = Config.machineVisualQuality;
        try {
            for (String bad : new String[] {"ULTRA", "standard"}) {
                Config.machineVisualQuality = bad;
                assertThrows(IllegalArgumentException.class, MachineVisualClient::register);
            }
        } finally {
            Config.machineVisualQuality = configured;
        }
        // Limits for levels 0 to 3: members 0, 128, 4096 and 4096, groups 0, 16, 64 and 128.
        assertEquals(List.of(0, 128, 4096, 4096), List.of(MachineVisualClient.memberLimit(0), MachineVisualClient.memberLimit(1),
                MachineVisualClient.memberLimit(2), MachineVisualClient.memberLimit(3)));
        assertEquals(List.of(0, 16, 64, 128), List.of(MachineVisualClient.groupLimit(0), MachineVisualClient.groupLimit(1),
                MachineVisualClient.groupLimit(2), MachineVisualClient.groupLimit(3)));
        // Three hosts of 100 members and one group each; host 0 is showing, was granted at 5 and
        // holds a lease of 50, host 1 was never granted (Long.MIN_VALUE) and host 2 was granted at
        // 3.
        int[] members = {100, 100, 100};
        int[] groups = {1, 1, 1};
        long[] grants = {5, Long.MIN_VALUE, 3};
        long[] lease = {50, 0, 0};
        boolean[] showing = {true, false, false};
        // Host 0 holds 100 members within its lease; of the two waiting, the one never granted goes first.
        boolean[] within = MachineVisualClient.selectAdmissions(128, 16, 100, 1, members, groups, new int[] {0, 100, 100},
                new int[] {0, 1, 1}, grants, lease, showing, 10);
        assertEquals("[true, false, false]", Arrays.toString(within));
        // At time 60, past host 0's lease of 50, nothing is admitted while 100 held members remain
        // counted.
        boolean[] expired = MachineVisualClient.selectAdmissions(128, 16, 100, 1, members, groups, new int[] {0, 100, 100},
                new int[] {0, 1, 1}, grants, lease, showing, 60);
        assertEquals("[false, false, false]", Arrays.toString(expired), "past its lease, held until restored");
        // With nothing held and nothing showing, the 128-member budget fits only one 100-member
        // host, and host 1, never granted, goes ahead of host 2.
        boolean[] released = MachineVisualClient.selectAdmissions(128, 16, 0, 0, members, groups, members, groups, grants, lease,
                new boolean[3], 60);
        assertEquals("[false, true, false]", Arrays.toString(released));
        // A held cost of 200 over the 128 limit leaves even host 0, which is inside its lease,
        // unadmitted.
        boolean[] overBudget = MachineVisualClient.selectAdmissions(128, 16, 200, 1, members, groups, new int[] {0, 100, 100},
                new int[] {0, 1, 1}, grants, lease, showing, 10);
        assertFalse(overBudget[0], "held costs past the limit keep nothing");
    }

    /** Frames of the wrong size or range are refused on reading; a frame for another subscription is rejected on the client. */
    @Test
    void framesAndSubscriptionsOutOfRangeAreRefused() throws Exception {
        // A zero-filled buffer of 99 bytes is refused; frame() writes nine ints and eight longs,
        // 36 + 64 = 100 bytes.
        assertThrows(IllegalArgumentException.class, () -> MachineVisualSnapshot.read(Unpooled.buffer(99).writeZero(99)));
        assertThrows(IllegalArgumentException.class, () -> MachineVisualSnapshot.read(frame(7, 7, 5, 0L)), "progress past duration");
        assertThrows(IllegalArgumentException.class, () -> MachineVisualSnapshot.read(frame(0, 16, 0, 0L)), "unknown flag");
        // The third int, 256, puts this Subscribe out of range.
        ByteBuf subscribe = Unpooled.buffer().writeInt(0).writeInt(0).writeInt(256).writeInt(0).writeLong(1L);
        assertThrows(IllegalArgumentException.class,
                () -> new MachineVisualNetwork.Subscribe().fromBytes(subscribe));
        tick(2, 2);
        // framesRejected is a running count, so the test compares it with the value read just
        // before; a frame with nonce 42, which matches no subscription of this client, must raise
        // it by one after a tick.
        long rejected = MachineVisualClient.framesRejected;
        MachineVisualClient.receive(MachineVisualSnapshot.read(frame(0, 7, 0, 42L)));
        tick(1, 2);
        assertEquals(rejected + 1, MachineVisualClient.framesRejected, "another subscription's nonce");
    }

    /** A frame of the kinetic array's controller: progress, flags, duration and nonce as given. */
    static ByteBuf frame(int progress, int flags, int duration, long nonce) {
        // Field order: int 0, controller x, y and z, registry id, facing index, flags, progress,
        // duration, then longs 1, nonce, 1, the definition's revision, 1 and three zeros.
        IGregTechTileEntity base = kinetic.getBaseMetaTileEntity();
        return Unpooled.buffer().writeInt(0).writeInt(base.getXCoord()).writeInt(base.getYCoord()).writeInt(base.getZCoord())
                .writeInt(MetaTileEntityID.KINETIC_PROCESSING_ARRAY.ID).writeInt(kineticHost.getExtendedFacing().getIndex())
                .writeInt(flags).writeInt(progress).writeInt(duration).writeLong(1L).writeLong(nonce).writeLong(1L)
                .writeLong(kineticHost.visualDefinition().revision).writeLong(1L).writeLong(0L).writeLong(0L).writeLong(0L);
    }

    /** The queue caps one owner at four particles a tick and spawns none at the minimal particle setting or for a dead owner. */
    @Test
    void cloudQueueCapsOwnersAndHonoursSettings() throws Exception {
        // The brick furnace's stack emitters feed the queue directly, without the machine working.
        List<WorkEffectDefinition.Emitter> stack = WorkEffectDefinitions.REINFORCED_BRICK_BLAST_FURNACE.emitters();
        int before = particlesNear(brick).size();
        // Seven clouds are asked for but only four appear on the next tick, the cap for one owner.
        CloudParticleQueue.submit(brickHost, brickHost.getExtendedFacing(), stack, 7, 1.0F);
        tick(1, 0);
        assertEquals(before + 4, particlesNear(brick).size());
        // At setting 2, the minimal particle setting, nothing spawns; the setting goes back to 0
        // before the count is checked.
        Minecraft.func_71410_x().field_71474_y.field_74362_aa = 2;
        CloudParticleQueue.submit(brickHost, brickHost.getExtendedFacing(), stack, 2, 1.0F);
        tick(1, 0);
        Minecraft.func_71410_x().field_71474_y.field_74362_aa = 0;
        assertEquals(before + 4, particlesNear(brick).size());
        // The server's machine is no owner live in the client's world.
        CloudParticleQueue.submit(brick, brickHost.getExtendedFacing(), stack, 2, 0.5F);
        tick(1, 0);
        assertEquals(before + 4, particlesNear(brick).size());
        CloudParticleQueue.submit(brickHost, brickHost.getExtendedFacing(), stack, 1, 0.5F);
        tick(1, 0);
        List<EntityFX> near = particlesNear(brick);
        // The newest particle carries the submitted scale of 0.5.
        assertEquals(0.5F, near.get(near.size() - 1).scale(), "a scaled cloud");
    }

    /**
     * The firebox grate's openings are the near-black grey pixels under the grate's foreground in every frame of the
     * casing's texture; frames must be square and a missing texture fails the reload.
     */
    @Test
    void fireboxGrateOpeningsFromTheTextures() {
        // The grate texture and the two casing textures are served from memory through
        // resources().
        String casings = "gregtech:textures/blocks/iconsets/MACHINE_CASING_FIREBOX_";
        Map<String, BufferedImage> images = new HashMap<>();
        images.put("gtsr:workeffects/firebox_grate.png", image(16, 16, null));
        // 16 × 32 makes two 16-pixel frames; bronze has the dark rectangle in frames 0 and 1 and
        // steel only in frame 0, so only bronze counts an opening that is dark in every frame.
        images.put(casings + "BRONZE.png", image(16, 32, new int[] {3, 5, 6, 8, 0, 1}));
        images.put(casings + "STEEL.png", image(16, 32, new int[] {3, 5, 6, 8, 0}));
        WorkEffectRenderer renderer = new WorkEffectRenderer();
        renderer.func_110549_a(resources(images));
        String diagnostics = WorkEffectRenderer.diagnostics();
        assertTrue(diagnostics.contains("bronzeOpenings=1") && diagnostics.contains("steelOpenings=0"), diagnostics);
        // A height of 20 is not a whole number of 16-pixel frames, so the reload throws
        // IllegalArgumentException.
        images.put(casings + "STEEL.png", image(16, 20, null));
        assertThrows(IllegalArgumentException.class, () -> renderer.func_110549_a(resources(images)));
        // Without the grate texture the reload throws IllegalStateException.
        images.remove("gtsr:workeffects/firebox_grate.png");
        assertThrows(IllegalStateException.class, () -> renderer.func_110549_a(resources(images)));
    }

    /** An opaque grey image with, if given, a near-black rectangle (x0, y0, x1, y1) in the frames listed after it. */
    static BufferedImage image(int width, int height, int[] dark) {
        // Frames are stacked squares width pixels tall, so frame f's row is y - f × width; for
        // width 16 and dark {3, 5, 6, 8, 0, 1}, pixel (4, 22) is row 6 of frame 1, inside x 3 to 5
        // and y 5 to 7, and turns near-black.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                boolean inDark = false;
                for (int f = 4; dark != null && f < dark.length; f++) {
                    int frameY = y - dark[f] * width;
                    inDark |= x >= dark[0] && x < dark[2] && frameY >= dark[1] && frameY < dark[3];
                }
                image.setRGB(x, y, inDark ? 0xFF101010 : 0xFF707070);
            }
        }
        return image;
    }

    /**
     * An unknown location throws FileNotFoundException, which is how the removed grate texture
     * reaches the renderer.
     */
    static IResourceManager resources(Map<String, BufferedImage> images) {
        return location -> {
            BufferedImage found = images.get(location.toString());
            if (found == null) throw new FileNotFoundException(location.toString());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(found, "png", bytes);
            // Each call opens a new stream over the same PNG bytes, so a texture can be read more
            // than once.
            return () -> new ByteArrayInputStream(bytes.toByteArray());
        };
    }
}
