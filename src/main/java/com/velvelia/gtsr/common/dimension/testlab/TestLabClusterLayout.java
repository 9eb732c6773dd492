/*
 * Places test fixtures at the exact spots a structure definition reserves for them. Both entry
 * points read the StructureDefinition's element map and walk a structure piece with iterate,
 * starting from the controller's coordinates and facing. They keep the coordinates whose element
 * is the same instance as the wanted one. energyPort fills a unit's single P slot with an energy
 * hatch, while mount places a cluster unit on a free pad of the main or an extension segment and
 * uses fits to pick a facing whose own structure does not collide.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.cluster.ClusterStructureDef;
import com.velvelia.gtsr.common.machine.cluster.MTEClusterUnitBase;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ForgeDirection;

final class TestLabClusterLayout {

    private TestLabClusterLayout() {}

    static IGregTechTileEntity energyPort(WorldServer world,
                                          MTEClusterUnitBase unit,
                                          int metaId) throws Exception {
        IStructureDefinition definition = unit.getStructureDefinition();
        if (!(definition instanceof StructureDefinition<?> structure)) {
            throw new IllegalStateException("Unknown unit definition implementation");
        }
        IStructureElement port = structure.getElements().get('P');
        if (port == null) throw new IllegalStateException("Powered cluster unit has no native P element");

        IGregTechTileEntity base = unit.getBaseMetaTileEntity();
        List<int[]> positions = new ArrayList<>();
        definition.iterate("main", world, unit.getExtendedFacing(),
                base.getXCoord(), base.getYCoord(), base.getZCoord(),
                TestLabStructure.invokeInt(unit, "getStructureOffsetA"),
                TestLabStructure.invokeInt(unit, "getStructureOffsetB"),
                TestLabStructure.invokeInt(unit, "getStructureOffsetC"),
                (element, ignoredWorld, x, y, z, offsetA, offsetB, offsetC) -> {
                    if (element == port) positions.add(new int[] {x, y, z});
                    return true;
                });
        // Exactly one P position must exist, because zero or several would make the placement
        // ambiguous.
        if (positions.size() != 1) {
            throw new IllegalStateException("Expected one native P energy port, found " + positions.size());
        }
        int[] position = positions.get(0);
        // A failing world check at the slot is reported as occupied, and nothing is placed.
        if (!world.func_147437_c(position[0], position[1], position[2])) {
            throw new IllegalStateException("Native P energy port is occupied at " + position[0] + ','
                    + position[1] + ',' + position[2]);
        }
        IGregTechTileEntity hatch = TestLabFixtures.machine(world,
                position[0], position[1], position[2], metaId);
        // The unit's hatches are cleared after the hatch is placed and before the P element check
        // decides whether the unit accepts it.
        unit.clearHatches();
        // Both the hatch type and the P element check must pass. Either failure throws and leaves
        // the placed hatch in the world.
        if (!(hatch.getMetaTileEntity() instanceof MTEHatchEnergy)
                || !port.check(unit, world, position[0], position[1], position[2])) {
            throw new IllegalStateException("Native P element rejected the actual energy hatch");
        }
        hatch.enableWorking();
        return hatch;
    }

    static IGregTechTileEntity mount(WorldServer world,
                                     MTESteamMineralLogisticsCluster cluster,
                                     MetaTileEntityID id,
                                     char pad,
                                     int segment) throws Exception {
        IStructureDefinition definition = cluster.getStructureDefinition();
        if (!(definition instanceof StructureDefinition<?> structure)) {
            throw new IllegalStateException("Unknown cluster definition implementation");
        }
        IStructureElement slot = structure.getElements().get(pad);
        if (slot == null) throw new IllegalStateException("Missing native cluster pad " + pad);

        IGregTechTileEntity base = cluster.getBaseMetaTileEntity();
        List<int[]> positions = new ArrayList<>();
        // Segment 0 walks main with the main offsets. Segment n of 1 or more walks ext with the
        // extension offsets for index n - 1, so segment 1 uses index 0.
        definition.iterate(segment == 0 ? "main" : "ext", world, cluster.getExtendedFacing(),
                base.getXCoord(), base.getYCoord(), base.getZCoord(),
                segment == 0 ? ClusterStructureDef.mainOffsetA()
                        : ClusterStructureDef.extOffsetA(segment - 1),
                segment == 0 ? ClusterStructureDef.mainOffsetB()
                        : ClusterStructureDef.extOffsetB(),
                segment == 0 ? ClusterStructureDef.mainOffsetC()
                        : ClusterStructureDef.extOffsetC(segment - 1),
                (element, ignoredWorld, x, y, z, offsetA, offsetB, offsetC) -> {
                    if (element == slot) positions.add(new int[] {x, y, z});
                    return true;
                });

        for (int[] position : positions) {
            // Pads that fail the world check are skipped rather than overwritten.
            if (!world.func_147437_c(position[0], position[1], position[2])) continue;
            IGregTechTileEntity tile = TestLabFixtures.machine(world,
                    position[0], position[1], position[2], id.ID);
            // The cast requires id to place a cluster unit; any other machine throws
            // ClassCastException.
            MTEClusterUnitBase unit = (MTEClusterUnitBase) tile.getMetaTileEntity();
            // Each facing is set before fits runs, because fits walks the structure at the unit's
            // current facing. The first facing that fits is kept.
            for (ForgeDirection facing : new ForgeDirection[] {
                    ForgeDirection.NORTH, ForgeDirection.EAST,
                    ForgeDirection.SOUTH, ForgeDirection.WEST}) {
                tile.setFrontFacing(facing);
                if (fits(world, unit)) return tile;
            }
            // No facing fit, so the machine is removed from this pad before the next pad is tried.
            world.func_147475_p(position[0], position[1], position[2]);
            world.func_147468_f(position[0], position[1], position[2]);
        }
        // Reached when no pad was free or every free pad failed all four facings, including when
        // the pad list is empty.
        throw new IllegalStateException("No collision-free native " + pad + " pad/orientation for "
                + id + " segment=" + segment);
    }

    private static boolean fits(WorldServer world, MTEClusterUnitBase unit) throws Exception {
        IGregTechTileEntity base = unit.getBaseMetaTileEntity();
        boolean[] fits = {true};
        unit.getStructureDefinition().iterate("main", world, unit.getExtendedFacing(),
                base.getXCoord(), base.getYCoord(), base.getZCoord(),
                TestLabStructure.invokeInt(unit, "getStructureOffsetA"),
                TestLabStructure.invokeInt(unit, "getStructureOffsetB"),
                TestLabStructure.invokeInt(unit, "getStructureOffsetC"),
                (element, ignoredWorld, x, y, z, offsetA, offsetB, offsetC) -> {
                    // The controller's own position is skipped, since the unit itself stands
                    // there.
                    if (x == base.getXCoord() && y == base.getYCoord() && z == base.getZCoord()) return true;
                    // A position fails only when the world check fails and the element also
                    // rejects what is there. One failure marks the whole placement unfit, while
                    // the walk still visits the rest.
                    if (!world.func_147437_c(x, y, z) && !element.check(unit, world, x, y, z)) fits[0] = false;
                    return true;
                });
        return fits[0];
    }
}
