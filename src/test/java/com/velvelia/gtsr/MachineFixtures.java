/*
 * Test helpers that register GregTech hatch prototypes at fixed ids and place machines and hatches
 * into a world. place() does the real work: it sets the machine block, initialises the tile from
 * the registered id and sets its facing, and machine() and hatch() wrap it to return the meta tile
 * entity. cells() walks one piece of a multiblock through its structure definition and records
 * world and shape coordinates for each element; cell() searches that list. hatches() must have run
 * before any of these ids is placed, because place() reads the prototype registered at the id.
 */
package com.velvelia.gtsr;

import java.util.ArrayList;
import java.util.List;

import com.gtnewhorizon.structurelib.alignment.constructable.ChannelDataAccessor;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchMaintenance;
import gregtech.api.metatileentity.implementations.MTEHatchMuffler;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** GT hatches at fixed ids and helpers to place machines and find a structure's cells in a world. */
public final class MachineFixtures {
    /**
     * These ids index GregTechAPI.METATILEENTITIES, so each one must be free there and all of them
     * must stay distinct.
     */
    public static final int INPUT = 31001, OUTPUT = 31002, MAINTENANCE = 31003, MUFFLER = 31004, INPUT_BUS = 31005,
            OUTPUT_BUS = 31006, ENERGY = 31007, INPUT_LV = 31008;

    /**
     * A plain Item instance; a trigger stack made from it carries its setting only in channel
     * data.
     */
    private static final Item TRIGGER = new Item();

    private MachineFixtures() {}

    /** Registers the hatch prototypes once per JVM. */
    public static void hatches() {
        // INPUT stands for the whole set, since all eight are constructed together; a second call
        // returns here instead of constructing them again.
        if (GregTechAPI.METATILEENTITIES[INPUT] != null) return;
        // Constructing a hatch with its id is what fills METATILEENTITIES; the objects are not
        // kept here and are read back from that array by id.
        new MTEHatchInput(INPUT, "hatch.input.hv", "Input Hatch (HV)", 3);
        new MTEHatchOutput(OUTPUT, "hatch.output.hv", "Output Hatch (HV)", 3);
        new MTEHatchMaintenance(MAINTENANCE, "hatch.maintenance", "Maintenance Hatch", 1);
        new MTEHatchMuffler(MUFFLER, "hatch.muffler.hv", "Muffler Hatch (HV)", 3);
        new MTEHatchInputBus(INPUT_BUS, "hatch.input_bus.hv", "Input Bus (HV)", 3);
        new MTEHatchOutputBus(OUTPUT_BUS, "hatch.output_bus.hv", "Output Bus (HV)", 3);
        new MTEHatchEnergy(ENERGY, "hatch.energy.iv", "Energy Hatch (IV)", 5);
        new MTEHatchInput(INPUT_LV, "hatch.input.lv", "Input Hatch (LV)", 1);
    }

    /** Places the machine registered at this id, facing so. */
    public static IGregTechTileEntity place(World world, int x, int y, int z, int id, ForgeDirection facing) {
        // This is null when nothing is registered at the id, and the next line then fails; call
        // hatches() first when placing the hatch ids.
        IMetaTileEntity prototype = GregTechAPI.METATILEENTITIES[id];
        world.func_147465_d(x, y, z, GregTechAPI.sBlockMachines, prototype.getTileEntityBaseType(), 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(x, y, z);
        // With null NBT, only the id is applied; the tile becomes the machine registered at that
        // id.
        tile.setInitialValuesAsNBT(null, (short) id);
        tile.setFrontFacing(facing);
        return tile;
    }

    @SuppressWarnings("unchecked")
    public static <T> T machine(World world, int x, int y, int z, int id) {
        // The machine always faces north; the cast to T is unchecked, so a wrong type only fails
        // where the caller uses the result.
        return (T) place(world, x, y, z, id, ForgeDirection.NORTH).getMetaTileEntity();
    }

    /** A stick trigger of this size that builds the first casing tier. */
    public static ItemStack trigger(int size) {
        // The requested size becomes the stack size unchanged; the tier is written under the
        // channel name "tier".
        ItemStack trigger = new ItemStack(TRIGGER, size, 0);
        ChannelDataAccessor.setChannelData(trigger, "tier", 1);
        return trigger;
    }

    /** The world x, y, z and shape a, b, c of every cell of the piece but the controller's. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<int[]> cells(MTEEnhancedMultiBlockBase<?> machine, String piece, int a, int b, int c) {
        IGregTechTileEntity base = machine.getBaseMetaTileEntity();
        List<int[]> cells = new ArrayList<>();
        ((com.gtnewhorizon.structurelib.structure.IStructureDefinition) machine.getStructureDefinition()).iterate(piece,
                base.getWorld(), machine.getExtendedFacing(), base.getXCoord(), base.getYCoord(), base.getZCoord(), a, b, c,
                (element, world, x, y, z, ea, eb, ec) -> {
                    // The controller's own position is skipped, so a piece with n elements yields
                    // n minus one entries.
                    if (x != base.getXCoord() || y != base.getYCoord() || z != base.getZCoord()) {
                        // Shape coordinates are stored with the a, b, c offsets added; for
                        // example, with a, b, c = 1, 1, 0, an element at ea, eb, ec = -1, 0, 0 is
                        // stored as 0, 1, 0.
                        cells.add(new int[] {x, y, z, ea + a, eb + b, ec + c});
                    }
                    return true;
                });
        return cells;
    }

    /** The world position of one shape cell of the piece. */
    public static int[] cell(MTEEnhancedMultiBlockBase<?> machine, String piece, int a, int b, int c, int[] abc) {
        // abc is compared with the stored, already offset shape coordinates, so it must use that
        // same frame; the same a, b, c must be passed here as for cells().
        for (int[] cell : cells(machine, piece, a, b, c)) {
            if (cell[3] == abc[0] && cell[4] == abc[1] && cell[5] == abc[2]) return cell;
        }
        // When nothing matches, the controller's own cell included, this throws instead of
        // returning null.
        throw new IllegalArgumentException("no cell " + abc[0] + "," + abc[1] + "," + abc[2]);
    }

    /** Replaces the cell's block with a hatch. */
    @SuppressWarnings("unchecked")
    public static <T> T hatch(World world, int[] cell, int id) {
        // The cell's existing block is overwritten through place(); only indices 0 to 2 of the
        // cell are read, and the hatch faces north.
        return (T) place(world, cell[0], cell[1], cell[2], id, ForgeDirection.NORTH).getMetaTileEntity();
    }
}
