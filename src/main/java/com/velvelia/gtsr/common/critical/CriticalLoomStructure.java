/*
 * Defines the critical loom multiblock and checks and builds it in the world. Validation first
 * checks every loom voxel of the machine's compiled layout directly in the world, then runs the
 * structurelib definition for the host with controller offsets chosen by layout version. The V1
 * definition is built once from the default voxel list; V2 definitions are created by
 * CriticalStructures and cached per loom slug, selector flag and kind. construct and
 * survivalConstruct pass the host the same piece name and horizontal controller offsets that
 * validation uses.
 */
package com.velvelia.gtsr.common.critical;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureUtility;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** Structure definition, validation and construction of the critical loom. */
public final class CriticalLoomStructure {

    /**
     * Piece name under which both the V1 and V2 shapes are registered and checked.
     */
    public static final String PIECE = "critical_loom";

    /**
     * Built once by definition(); the synchronized methods guard it and v2Definitions.
     */
    private static IStructureDefinition<MTECriticalMachine> definition;
    /**
     * Keyed by loom slug, selector flag and kind, so each distinct V2 layout builds its definition
     * only once.
     */
    private static final Map<String, IStructureDefinition<MTECriticalMachine>> v2Definitions =
        new HashMap<>();

    private CriticalLoomStructure() {}

    /** Loom voxels of the default T3 sun layout. */
    public static List<CriticalGeometry.Voxel> voxels() {
        // Uses the fixed T3 sun layout, whatever the host's state.
        return CriticalCompiledLayout.v1(CriticalTier.T3, CriticalMachineKind.SUN)
            .loomVoxels();
    }

    /**
     * Loom voxels of the layout compiled for this state, the list validateGeometry checks.
     */
    public static List<CriticalGeometry.Voxel> voxels(CriticalMachineState state) {
        return CriticalCompiledLayout.forState(state).loomVoxels();
    }

    public static boolean isLoomVoxel(CriticalGeometry.Voxel voxel) {
        return CriticalLayoutDefinition.isLoom(voxel);
    }

    /**
     * Highest loom layer of the state's compiled layout, used to derive the vertical controller
     * offset for V2.
     */
    private static int top(CriticalMachineState state) { return CriticalCompiledLayout.forState(state).loomTop(); }

    /** Loom voxels that may host a hatch. */
    public static List<CriticalGeometry.Voxel> hatchPorts() {
        // Filters the default T3 sun layout, not a particular state's layout.
        List<CriticalGeometry.Voxel> result = new ArrayList<>(voxels());
        result.removeIf(v -> !CriticalStructures.isHatchPosition(v));
        return Collections.unmodifiableList(result);
    }

    /** Checks one loom cell relative to the given origin. */
    public static boolean matchesVoxel(World world, int originX, int originY, int originZ,
                                       CriticalGeometry.Voxel voxel) {
        // Defaults to the SUN kind, which only changes how a controller cell is checked.
        return matchesVoxel(world, originX, originY, originZ, voxel, CriticalMachineKind.SUN);
    }

    /** Checks one loom cell relative to the given origin for the requested machine kind. */
    public static boolean matchesVoxel(World world, int originX, int originY, int originZ,
                                       CriticalGeometry.Voxel voxel,
                                       CriticalMachineKind kind) {
        // Offsets are added without rotation, so the voxel's x and z are used as world axes.
        int x = originX + voxel.x;
        int y = originY + voxel.y;
        int z = originZ + voxel.z;
        // Returns false unless func_73149_a accepts chunk coordinates (x >> 4, z >> 4), before any
        // block in that chunk is read.
        if (!world.func_72863_F().func_73149_a(x >> 4, z >> 4)) return false;

        // The controller cell is checked first and decides the result on its own, whatever block
        // the material check would accept.
        if (CriticalStructures.isController(voxel)) {
            return new CriticalStructures.ControllerElement(voxel.z == CriticalLayoutDefinition.V2_LOOM_Z, kind)
                .check(null, world, x, y, z);
        }
        // A hatch position also passes when it holds a valid loom hatch host, even if its block
        // does not match the voxel's material.
        if (CriticalStructures.isHatchPosition(voxel)
            && CriticalMachineState.isLoomHatchHost(world.func_147438_o(x, y, z))) {
            return true;
        }
        return CriticalMaterials.matchesLoomVoxel(
            world.func_147439_a(x, y, z), world.func_72805_g(x, y, z), voxel);
    }

    /** Checks one loom cell using logical coordinates rotated by the state. */
    public static boolean matchesVoxel(CriticalMachineState state,
                                       CriticalGeometry.Voxel voxel) {
        // Same order of checks as the other variant, but the position comes from the state's
        // rotated coordinates and the controller check also gets the structure facing.
        World world = state.getWorldObj();
        int x = state.blockWorldX(voxel);
        int y = state.blockWorldY(voxel.y);
        int z = state.blockWorldZ(voxel);
        // A state with no world fails rather than throwing.
        if (world == null || !world.func_72863_F().func_73149_a(x >> 4, z >> 4)) {
            return false;
        }
        if (CriticalStructures.isController(voxel)) {
            return new CriticalStructures.ControllerElement(
                voxel.z == CriticalLayoutDefinition.V2_LOOM_Z, state.getKind(), state.getStructureFacing())
                .check(null, world, x, y, z);
        }
        if (CriticalStructures.isHatchPosition(voxel)
            && CriticalMachineState.isLoomHatchHost(world.func_147438_o(x, y, z))) {
            return true;
        }
        return CriticalMaterials.matchesLoomVoxel(
            world.func_147439_a(x, y, z), world.func_72805_g(x, y, z), voxel);
    }

    public static Block shell(CriticalGeometry.Voxel voxel) {
        return voxel.block;
    }

    /**
     * Builds the V1 grid from the default voxels once and then returns the cached definition.
     */
    public static synchronized IStructureDefinition<MTECriticalMachine> definition() {
        if (definition != null) return definition;
        StructureDefinition.Builder<MTECriticalMachine> builder =
            StructureDefinition.builder();
        Map<String, Character> characters = new HashMap<>();
        int width = CriticalLayoutDefinition.V1_LOOM_SIZE_X, depth = CriticalLayoutDefinition.V1_LOOM_SIZE_Z, height = CriticalLayoutDefinition.V1_LOOM_TOP;
        // Indexed [z][y][x], with y running from the top layer at index 0 down to the bottom at
        // index height.
        char[][][] grid = new char[depth][height + 1][width];
        for (char[][] layer : grid) for (char[] row : layer) Arrays.fill(row, ' ');
        for (CriticalGeometry.Voxel voxel : voxels()) {
            boolean port = CriticalStructures.isHatchPosition(voxel);
            String key = voxel.material + ":" + port;
            Character c = characters.get(key);
            if (c == null) {
                // Characters start at 256 so that they cannot collide with ' ' for empty cells or
                // '~' for the controller. The first material:port key gets 256, the next 257, and
                // so on.
                c = (char) (256 + characters.size());
                characters.put(key, c);
                IStructureElement<MTECriticalMachine> element = materialElement(voxel);
                // Hatch positions get a hatch element with the shell block; all other cells only
                // accept the voxel's block at metadata 0.
                builder.addElement(c, port
                    ? CriticalStructures.loomHatchElement(shell(voxel))
                    : element);
            }
            // Shape is indexed [z][y][x] with y counted from the top and x mirrored.
            grid[voxel.z - CriticalLayoutDefinition.V1_LOOM_MIN_Z][height - voxel.y][CriticalLayoutDefinition.V1_LOOM_MAX_X - voxel.x] = c;
        }
        // The controller is placed at index height, the bottom layer, after the voxel loop, so it
        // replaces any voxel character there.
        grid[CriticalLayoutDefinition.V1_LOOM_CONTROLLER_C][height][CriticalLayoutDefinition.V1_LOOM_CONTROLLER_A] = '~';
        String[][] shape = new String[depth][height + 1];
        for (int z = 0; z < depth; z++) for (int y = 0; y <= height; y++)
            shape[z][y] = new String(grid[z][y]);
        // Each z slice becomes one String array of rows, which addShape takes as the piece's
        // shape.
        definition = builder.addShape(PIECE, shape).build();
        return definition;
    }

    /**
     * V2 states get a cached definition from CriticalStructures; all other states share the single
     * V1 definition.
     */
    public static synchronized IStructureDefinition<MTECriticalMachine> definition(
        MTECriticalMachine host) {
        CriticalMachineState state = host.getCriticalState();
        return CriticalGeometry.isV2(state)
            ? v2Definitions.computeIfAbsent(
                CriticalGeometry.visualLoomSlug(state) + ':' + host.isKindSelector()
                    + ':' + state.getKind(),
                ignored -> CriticalStructures.createV2(state, true, host.isKindSelector()))
            : definition();
    }

    /**
     * Both checks must pass, and the interface check is evaluated only after the geometry
     * succeeds.
     */
    public static boolean validate(MTECriticalMachine host) {
        return validateGeometry(host) && validateInterfaces(host);
    }

    /** Checks every loom voxel of the stored state and then the structure definition. */
    public static boolean validateGeometry(MTECriticalMachine host) {
        // Fails when the host has no base tile. A V2 controller must also face exactly as the
        // state expects for the current selector flag.
        IGregTechTileEntity tile = host.getBaseMetaTileEntity();
        if (tile == null) return false;
        World world = tile.getWorld();
        CriticalMachineState state = host.getCriticalState();
        if (CriticalGeometry.isV2(state)
            && tile.getFrontFacing() != state.getControllerFacing(host.isKindSelector())) {
            return false;
        }
        for (CriticalGeometry.Voxel voxel : voxels(state)) {
            if (!matchesVoxel(state, voxel)) return false;
        }
        // The vertical controller offset is top minus the state's controller y; for example, top
        // 20 with controller y 3 gives 17.
        int top = CriticalGeometry.isV2(state) ? top(state) : CriticalLayoutDefinition.V1_LOOM_TOP;
        // V1 layouts use the fixed controller offsets A=7 and C=1.
        if (!definition(host).check(host, PIECE, world, host.getExtendedFacing(),
            tile.getXCoord(), tile.getYCoord(), tile.getZCoord(),
            CriticalGeometry.isV2(state)
                ? CriticalStructureAlignment.controllerA(host.isKindSelector()) : CriticalLayoutDefinition.V1_LOOM_CONTROLLER_A,
            top - state.getControllerY(),
            CriticalGeometry.isV2(state)
                ? CriticalStructureAlignment.controllerC(host.isKindSelector()) : CriticalLayoutDefinition.V1_LOOM_CONTROLLER_C,
            false)) return false;
        return true;
    }

    /** No interface checks are performed; always passes. */
    public static boolean validateInterfaces(MTECriticalMachine host) {
        return true;
    }

    /**
     * Does nothing without a base tile. It uses the same piece and horizontal offsets as
     * validateGeometry, with top minus controller y for V2 and 35 for V1.
     */
    public static void construct(MTECriticalMachine host, ItemStack trigger, boolean hintsOnly) {
        IGregTechTileEntity tile = host.getBaseMetaTileEntity();
        if (tile == null) return;
        CriticalMachineState state = host.getCriticalState();
        host.buildCriticalPiece(PIECE, trigger, hintsOnly,
            CriticalGeometry.isV2(state)
                ? CriticalStructureAlignment.controllerA(host.isKindSelector()) : CriticalLayoutDefinition.V1_LOOM_CONTROLLER_A,
            CriticalGeometry.isV2(state) ? top(state) - state.getControllerY() : 35,
            CriticalGeometry.isV2(state)
                ? CriticalStructureAlignment.controllerC(host.isKindSelector()) : CriticalLayoutDefinition.V1_LOOM_CONTROLLER_C);
    }

    /**
     * Returns -1 when the host has no base tile; otherwise it returns the host's result for the
     * given budget and environment, using the same offsets as construct.
     */
    public static int survivalConstruct(MTECriticalMachine host, ItemStack trigger, int budget,
                                        ISurvivalBuildEnvironment env) {
        IGregTechTileEntity tile = host.getBaseMetaTileEntity();
        if (tile == null) return -1;
        CriticalMachineState state = host.getCriticalState();
        return host.survivalBuildCriticalPiece(PIECE, trigger,
            CriticalGeometry.isV2(state)
                ? CriticalStructureAlignment.controllerA(host.isKindSelector()) : CriticalLayoutDefinition.V1_LOOM_CONTROLLER_A,
            CriticalGeometry.isV2(state) ? top(state) - state.getControllerY() : 35,
            CriticalGeometry.isV2(state)
                ? CriticalStructureAlignment.controllerC(host.isKindSelector()) : CriticalLayoutDefinition.V1_LOOM_CONTROLLER_C,
            budget, env);
    }

    /**
     * Accepts only the voxel's block at metadata 0.
     */
    static IStructureElement<MTECriticalMachine> materialElement(CriticalGeometry.Voxel voxel) {
        return StructureUtility.ofBlock(shell(voxel), 0);
    }
}
