/*
 * Starts a server world, builds each singularity machine with its hatches laid into its back wall,
 * fills the hatches and ticks the server in whole seconds, then checks products, hatch levels and
 * the machines' heat, overlimit, instability and tear fields. The static world and the growing
 * nextX are shared by every test, so each build lands eight blocks further along x and machines
 * never overlap, whatever order the tests run in. The entanglement terminal is checked against one
 * real second of work: its snapshot pages, its byte codec, its forecast math and the way limits
 * are applied and refused.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTECriticalSingularityCompressor;
import com.velvelia.gtsr.common.machine.MTEDenseStateManipulator;
import com.velvelia.gtsr.common.machine.MTESteamSingularityEntangler;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementInputs;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementMath;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementSnapshot;

import com.cleanroommc.modularui.factory.GuiFactories;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widgets.TextWidget;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTModHandler;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** The singularity machines built in a world of the started server, fed through their hatches and ticked. */
class SingularityMachinesTest {
    /**
     * Ids under which start registers the four HV hatches; place fetches each prototype from
     * GregTechAPI.METATILEENTITIES by these numbers, so they must not clash with any other
     * registered id.
     */
    static final int INPUT = 31001, OUTPUT_BUS = 31002, INPUT_BUS = 31003, OUTPUT = 31004;
    @TempDir
    static Path game;
    static MinecraftServer server;
    static World world;
    /**
     * Grows by 8 on each build, so the first machine sits at x = 8, the next at 16, and so on; it
     * is static, so the spacing holds across all tests of the class.
     */
    static int nextX;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is started, so the start already sees the temporary game
        // directory.
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
        world = server.func_71218_a(0);
        // The hatch objects are thrown away here; place later looks their prototypes up by these
        // ids.
        new MTEHatchInput(INPUT, "hatch.input.tier.03", "Input Hatch (HV)", 3);
        new MTEHatchOutputBus(OUTPUT_BUS, "hatch.output_bus.tier.03", "Output Bus (HV)", 3);
        new MTEHatchInputBus(INPUT_BUS, "hatch.input_bus.tier.03", "Input Bus (HV)", 3);
        new MTEHatchOutput(OUTPUT, "hatch.output.tier.03", "Output Hatch (HV)", 3);
        // Fluids of Thermal Foundation and GT's molten space, which no stand-in registers.
        for (String name : new String[] {"pyrotheum", "cryotheum", "molten.space"}) FluidRegistry.registerFluid(new Fluid(name));
        GTModHandler.getSteam(1);
    }

    /**
     * Puts the GT machine block with the prototype's base tile type at (x, y, z), then gives the
     * tile this id and faces it north. The id is what makes the tile that machine, so build turns
     * every controller and hatch north the same way.
     */
    static IGregTechTileEntity place(int x, int y, int z, int id) {
        IMetaTileEntity prototype = GregTechAPI.METATILEENTITIES[id];
        world.func_147465_d(x, y, z, GregTechAPI.sBlockMachines, prototype.getTileEntityBaseType(), 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(x, y, z);
        tile.setInitialValuesAsNBT(null, (short) id);
        tile.setFrontFacing(ForgeDirection.NORTH);
        return tile;
    }

    /** Builds the machine facing north, with the hatches in its back wall (ids in {@code hatches}); returns the hatch tiles. */
    static IGregTechTileEntity[] build(MetaTileEntityID id, int... hatches) {
        // Each machine gets a fresh column eight blocks along x at height 70, with the controller
        // at z = 0 and its back wall at z = 2.
        int x = nextX += 8, y = 70, z = 0;
        IGregTechTileEntity controller = place(x, y, z, id.ID);
        MTESingularityMachineBase machine = (MTESingularityMachineBase) controller.getMetaTileEntity();
        // Every controller is constructed from the entangler's item stack, whichever id is being
        // built.
        machine.construct(GTSRItemList.SteamSingularityEntangler.get(1), false);
        IGregTechTileEntity[] result = new IGregTechTileEntity[hatches.length + 1];
        result[0] = controller;
        // The (dx, dy) offsets in the back wall at z + 2: the centre first, then the four edge
        // spots, then the four corners. The first nine hatches fill this wall in that order.
        int[][] wall = {{0, 0}, {0, 1}, {0, -1}, {1, 0}, {-1, 0}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (int i = 0; i < hatches.length; i++) {
            // Past the ninth hatch, j = i - 9 sets dx = 1 - j % 3 and dy = 1 - j / 3, so j = 0, 1,
            // 2 give dx 1, 0, -1 at dy 1, and j = 3 steps down to dy 0.
            int[] at = i < wall.length ? wall[i] : new int[] {1 - (i - wall.length) % 3, 1 - (i - wall.length) / 3};
            result[i + 1] = place(x + at[0], y + at[1], i < wall.length ? z + 2 : z + 1 + (i - wall.length) / 9, hatches[i]);
        }
        // The formed structure is asserted straight away, so a later failure in a test concerns
        // the machine's work, not its shell.
        assertTrue(machine.checkStructure(true, controller), "structure of " + id);
        machine.mStartUpCheck = 0;
        return result;
    }

    /**
     * build always puts the controller in slot 0, with the hatches following in the order they
     * were given.
     */
    static MTESingularityMachineBase machine(IGregTechTileEntity[] tiles) {
        return (MTESingularityMachineBase) tiles[0].getMetaTileEntity();
    }

    static void fill(IGregTechTileEntity hatch, String fluid, int amount) {
        // The filled amount is asserted, so a hatch that takes less than asked fails the test here
        // instead of skewing later counts.
        assertEquals(amount, ((MTEHatchInput) hatch.getMetaTileEntity()).fill(FluidRegistry.getFluidStack(fluid, amount), true));
    }

    /**
     * Gives 0 for an empty hatch, so a drained hatch can be asserted as 0.
     */
    static int stored(IGregTechTileEntity hatch) {
        FluidStack fluid = ((MTEHatchInput) hatch.getMetaTileEntity()).getFluid();
        return fluid == null ? 0 : fluid.amount;
    }

    /**
     * 20 ticks make one second, so seconds(1) runs 20 server ticks.
     */
    static void seconds(int n) {
        for (int i = 0; i < 20 * n; i++) server.tick();
    }

    /**
     * Adds up the stack sizes of every matching slot, so a product spread over several slots is
     * still counted in full.
     */
    static int count(IGregTechTileEntity bus, GTSRItemList item) {
        int count = 0;
        for (int i = 0; i < bus.func_70302_i_(); i++) {
            if (item.isStackEqual(bus.func_70301_a(i))) count += bus.func_70301_a(i).field_77994_a;
        }
        return count;
    }

    /** The text of a line of the controller's screen as a player near it sees it, or null while it is hidden. */
    static String screenLine(IGregTechTileEntity controller, String name) {
        // Each controller gets its own player, named after its x, so every screen check has its
        // own viewer.
        EntityPlayerMP player = server.addPlayer("viewer" + controller.getXCoord());
        // The coordinates put the viewer two blocks toward -z from the controller, on the north
        // side it faces.
        player.func_70107_b(controller.getXCoord(), controller.getYCoord(), controller.getZCoord() - 2);
        GuiFactories.tileEntity().open(player, (BaseMetaTileEntity) controller);
        // The line is found by its widget name in the screen just opened, and onUpdate runs before
        // its enabled state and text are read.
        TextWidget<?> line = (TextWidget<?>) WidgetTree.findByName(ModularScreen.getCurrent().getMainPanel(), name);
        line.onUpdate();
        return line.isEnabled() ? line.getText() : null;
    }

    @Test
    void entanglerCompressorAndManipulatorWorkTheirInputsIntoTheirProducts() {
        IGregTechTileEntity[] entangler = build(MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER, INPUT, INPUT, OUTPUT_BUS);
        assertTrue(machine(entangler) instanceof MTESteamSingularityEntangler);
        fill(entangler[1], "supercriticalsteam", 32000);
        fill(entangler[2], "pyrotheum", 500);
        // Heat starts just below 1, so this second's gain pushes it past and exactly one
        // singularity comes out.
        machine(entangler).mHeat = 0.999;
        seconds(1);
        assertEquals(1, count(entangler[3], GTSRItemList.SteamEntangledSingularity));
        assertEquals(0, stored(entangler[1]));
        assertEquals(0, stored(entangler[2]));
        assertEquals(0, machine(entangler).mHeat, 1e-9);
        // Once the output is made, heat has dropped to 0 and overlimit stands at 4.0. The idle
        // second that follows takes 1 off overlimit.
        assertEquals(4.0, machine(entangler).mOverlimit, 1e-9);
        seconds(1);
        // No steam: heat stays at 0, overlimit relaxes and stirs instability.
        assertEquals(3.0, machine(entangler).mOverlimit, 1e-9);
        assertEquals(0.04, machine(entangler).mInstability, 1e-9);

        IGregTechTileEntity[] compressor = build(MetaTileEntityID.CRITICAL_SINGULARITY_COMPRESSOR, INPUT, INPUT, OUTPUT_BUS);
        MTESingularityMachineBase critical = machine(compressor);
        assertTrue(critical instanceof MTECriticalSingularityCompressor);
        fill(compressor[1], "densesupercriticalsteam", 5000);
        fill(compressor[2], "molten.space", 1000);
        // Heat at 99.5 %, with instability 50 and tear 10, primes the compressor so that one
        // second's gain, traced below, crosses 100 %.
        critical.mHeat = 0.995;
        critical.mInstability = 50;
        critical.mTear = 10;
        seconds(1);
        // 0.5 % × 2 × 5000 / (5000 + 5000) × (1 + 10 / 100) = 0.55 %: past 100 %, one critical singularity.
        assertEquals(1, count(compressor[3], GTSRItemList.CriticalSteamEntangledSingularity));
        // Taken as 10 + 0.5 - 1.0 = 9.5, which is the figure the compressor's screen line prints
        // as 9.50%.
        assertEquals(10 + 0.5 - 1.0, critical.mTear, 1e-9);
        // The compressor's screen shows its tear; the entangler's has no tear line.
        assertEquals("gtsr.singularity.tear: 9.50%", screenLine(compressor[0], "singularity_tear"));
        assertNull(screenLine(entangler[0], "singularity_tear"));

        IGregTechTileEntity[] manipulator = build(MetaTileEntityID.DENSE_STATE_MANIPULATOR, INPUT, INPUT_BUS, OUTPUT);
        // 25050 steam goes in: 25000 is taken by the conversion below, which leaves the 50
        // asserted afterwards.
        fill(manipulator[1], "steam", 25050);
        seconds(1);
        // With steam alone and no singularity in the bus, a whole second passes without any
        // output.
        assertNull(((MTEHatchOutput) manipulator[3].getMetaTileEntity()).getFluid());
        // One critical singularity goes into slot 0 of the input bus.
        manipulator[2].func_70299_a(0, GTSRItemList.CriticalSteamEntangledSingularity.get(1));
        seconds(1);
        // 25000 steam became 250 dense steam, a ratio of 100 to 1.
        assertEquals(250, ((MTEHatchOutput) manipulator[3].getMetaTileEntity()).getFluid().amount);
        assertEquals("densesteam", ((MTEHatchOutput) manipulator[3].getMetaTileEntity()).getFluid().getFluid().getName());
        assertEquals(50, stored(manipulator[1]));
        // The bus still holds its one singularity afterwards, so the conversion did not use up the
        // item.
        assertEquals(1, manipulator[2].func_70301_a(0).field_77994_a);
        assertTrue(machine(manipulator) instanceof MTEDenseStateManipulator);
    }

    @Test
    void entanglementTerminalSnapshotPagesForecastsAndAppliesLimits() throws IOException {
        // Seven input hatches and an output bus: tiles[1] to tiles[7] are inputs and tiles[8] is
        // the bus.
        int[] hatches = new int[8];
        Arrays.fill(hatches, INPUT);
        hatches[7] = OUTPUT_BUS;
        IGregTechTileEntity[] tiles = build(MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER, hatches);
        MTESingularityMachineBase machine = machine(tiles);
        // Hatches 1 to 6 hold 1000 to 6000 steam, 21000 in all, which is amounts[0] below. Hatch 7
        // holds supercritical steam, which makes a row of its own.
        for (int i = 1; i <= 6; i++) fill(tiles[i], "steam", 1000 * i);
        fill(tiles[7], "supercriticalsteam", 20000);

        // The snapshot makes a round trip through encode and decode, so the checks below also
        // cover the codec.
        EntanglementSnapshot first = EntanglementSnapshot.decode(machine.entanglementSnapshot(0).encode());
        // Seven rows at six per page give two pages, and the first one is full.
        assertEquals(7, first.totalRows);
        assertEquals(2, first.pages());
        assertEquals(6, first.rows.size());
        assertEquals(21000, first.amounts[0]);
        // Page 5 does not exist; the snapshot comes back as page 1, the last of the two.
        EntanglementSnapshot second = machine.entanglementSnapshot(5);
        assertEquals(1, second.page);
        assertEquals(1, second.rows.size());
        // The supercritical row (kind 2) may land on either page, so the page that holds it is
        // picked.
        EntanglementSnapshot page = second.rows.get(0).kind == 2 ? second : first;
        EntanglementSnapshot.Row best = page.rows.stream().filter(row -> row.kind == 2).findFirst().get();

        // Forecast of a draft limit, then the same limit applied: the machine's second is the forecast.
        Map<String, Long> draft = new HashMap<>();
        draft.put(best.key(), 5000L);
        EntanglementMath.Forecast forecast = page.forecast(draft, false);
        assertEquals(2, forecast.grade);
        // Only the drafted 5000 of the row's 20000 counts in the heat gain.
        assertEquals(0.5 * 2 * 5000 / 205000.0, forecast.heatGain, 1e-12);
        // The revision the snapshot carried is passed in; an outdated one is refused, as tested
        // below.
        assertTrue(machine.applyEntanglementLimits(draft, page.revision, false));
        assertEquals(5000, machine.entanglementSnapshot(page.page).rows.stream()
                .filter(row -> row.kind == 2).findFirst().get().limit);
        seconds(1);
        // forecast.heat is a percentage while mHeat is a fraction, hence the factor of 100.
        assertEquals(forecast.heat, machine.mHeat * 100, 1e-9);
        // Exactly the 5000 limit left the supercritical hatch, taking it from 20000 to 15000.
        assertEquals(15000, stored(tiles[7]));
        assertEquals(6000, stored(tiles[6]), "only the best grade is taken");

        // A stale revision, an unknown row or a limit below -1 changes nothing.
        Map<String, Long> unknown = new HashMap<>();
        unknown.put(EntanglementInputs.key(0, 0, 0, 0), 1L);
        Map<String, Long> negative = new HashMap<>(draft);
        negative.put(best.key(), -2L);
        int revision = machine.entanglementSnapshot(0).revision;
        assertFalse(machine.applyEntanglementLimits(draft, revision - 1, false));
        assertFalse(machine.applyEntanglementLimits(unknown, revision, false));
        assertFalse(machine.applyEntanglementLimits(negative, revision, false));
        // None of the three refusals moves the revision, so the same number is still current for
        // the reset below.
        assertEquals(revision, machine.entanglementSnapshot(0).revision);
        // Reset puts every row back to all, the other page's too.
        assertTrue(machine.applyEntanglementLimits(new HashMap<>(), revision, true));
        // -1 is the no-limit value that every row returns to.
        assertTrue(machine.entanglementSnapshot(page.page).rows.stream().allMatch(row -> row.limit == -1));
    }

    @Test
    void entanglementRulesAndRefusals() {
        // Grade, saturation, chill to solidify, output held without space, the three explosions.
        assertEquals(-1, EntanglementMath.grade(new long[6]));
        assertEquals(1, EntanglementMath.grade(new long[] {5, 3, 0, 9, 9, 9}));
        EntanglementMath.Forecast chill = EntanglementMath.forecast(false, false, true, 5, 0, 0, 0, new long[] {9, 9, 9, 0, 0, 0});
        assertTrue(chill.chill && !chill.solidify && chill.heat == 4 && chill.grade == -1);
        EntanglementMath.Forecast solid = EntanglementMath.forecast(false, true, true, 0.5, 0, 0, 0, new long[6]);
        assertTrue(solid.solidify && !solid.chill && solid.heat == 0);
        EntanglementMath.Forecast held = EntanglementMath.forecast(false, true, false, 99.99, 0, 0, 0, new long[] {0, 0, 200000, 0, 0, 0});
        assertFalse(held.output);
        assertEquals(100, held.heat);
        assertTrue(EntanglementMath.forecast(false, true, true, 0, 500, 0, 0, new long[] {0, 0, 0, 101, 0, 0}).overlimitExplosion);
        assertFalse(EntanglementMath.forecast(true, true, true, 0, 500, 0, 0, new long[] {0, 0, 0, 101, 0, 0}).overlimitExplosion);
        assertTrue(EntanglementMath.forecast(false, true, true, 0, 100, 99.5, 0, new long[6]).collapse);
        assertTrue(EntanglementMath.forecast(true, true, true, 0, 0, 100, 99.5, new long[6]).tearExplosion);
        assertEquals(0, EntanglementMath.forecast(false, true, true, 0, 0, 100, 50, new long[6]).tear);
        assertEquals(-1, EntanglementInputs.kind(FluidRegistry.getFluidStack("molten.space", 1), false));
        assertEquals(0, EntanglementInputs.kind(FluidRegistry.getFluidStack("densesteam", 1), true));

        // The codec refuses cut, padded and out-of-range payloads.
        byte[] bytes = new EntanglementSnapshot().encode();
        assertThrows(IOException.class, () -> EntanglementSnapshot.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        assertThrows(IOException.class, () -> EntanglementSnapshot.decode(Arrays.copyOf(bytes, bytes.length + 1)));
        bytes[bytes.length - 1] = 7;
        assertThrows(IOException.class, () -> EntanglementSnapshot.decode(bytes));

        // A machine past its limits explodes and stops; one without the terminal refuses limits.
        IGregTechTileEntity[] tiles = build(MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER, INPUT, OUTPUT_BUS);
        MTESingularityMachineBase machine = machine(tiles);
        // Instability 99.99 with overlimit 50 drives the machine past its limits within the next
        // second.
        machine.mInstability = 99.99;
        machine.mOverlimit = 50;
        int x = tiles[0].getXCoord();
        seconds(1);
        // After the blast, instability is back to 0 and the controller is no longer allowed to
        // work.
        assertEquals(0, machine.mInstability);
        assertFalse(tiles[0].isAllowedToWork());
        // (x + 1, 70, 0) is the shell block right beside the controller.
        assertTrue(world.func_147439_a(x + 1, 70, 0) != GregTechAPI.sBlockCasings4, "the blast breaks the shell");
        IGregTechTileEntity[] manipulator = build(MetaTileEntityID.DENSE_STATE_MANIPULATOR, INPUT, INPUT_BUS, OUTPUT);
        fill(manipulator[1], "steam", 1000);
        EntanglementSnapshot snapshot = machine(manipulator).entanglementSnapshot(0);
        // Both the row key and the revision come from the manipulator's own snapshot, yet the
        // apply is still refused.
        assertFalse(machine(manipulator).applyEntanglementLimits(Map.of(snapshot.rows.get(0).key(), 1L), snapshot.revision, false));
    }
}
