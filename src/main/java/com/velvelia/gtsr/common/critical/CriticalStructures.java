/*
 * Builds and caches StructureLib structure definitions for critical machines by turning voxel
 * lists from compiled layouts into character grids, with one structure element per distinct voxel
 * key. Older layouts get one definition per machine kind, holding a separate shape for every tier
 * on a fixed 77 by 77 footprint. Newer layouts get one definition per layout, selector flag and
 * plugin counts, with the same shape registered under every tier piece. definition() wraps the
 * full definition so the "critical_loom" piece is answered by the loom structure instead. Most
 * custom elements place blocks only in the preview world; construct and survivalConstruct send
 * real-world building to the loom structure.
 */
package com.velvelia.gtsr.common.critical;

import com.google.gson.JsonArray;
import com.gtnewhorizon.structurelib.StructureLibAPI;
import com.gtnewhorizon.structurelib.structure.AutoPlaceEnvironment;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureUtility;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchBulkCatalystHousing;
import gregtech.api.metatileentity.implementations.MTEHatchDataAccess;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTStructureUtility;
import gregtech.common.blocks.ItemMachines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

import tectech.thing.metaTileEntity.hatch.MTEHatchDynamoMulti;
import tectech.thing.metaTileEntity.hatch.MTEHatchEnergyMulti;

public final class CriticalStructures {

    /**
     * Cache of full definitions: older layouts are keyed by the kind name alone, newer ones by the
     * layout cache key plus selector flag and the three plugin counts. It is filled only inside
     * the synchronized fullDefinition.
     */
    private static final Map<String, IStructureDefinition<MTECriticalMachine>> DEFINITIONS = new HashMap<>();
    /**
     * Maps each full definition object to its loom-routing wrapper, so repeated definition() calls
     * for the same full definition return the same wrapper.
     */
    private static final Map<IStructureDefinition<MTECriticalMachine>,
        IStructureDefinition<MTECriticalMachine>> ALL_DEFINITIONS = new HashMap<>();
    /**
     * Z index of the controller row in older-layout grids; construct and previewPlugins use it to
     * convert between grid and world coordinates.
     */
    public static final int CONTROLLER_Z = 33;
    /**
     * Older-layout grids are MAX_X + 1 columns wide and store x mirrored as MAX_X - x.
     */
    private static final int MAX_X = 76;
    private static final int MAX_Z = 76;

    private CriticalStructures() {}

    /**
     * The loom definition is taken from whichever machine first creates the wrapper for a given
     * full definition. Later machines that share that full definition reuse the same loom
     * definition.
     */
    public static synchronized IStructureDefinition<MTECriticalMachine> definition(MTECriticalMachine machine) {
        IStructureDefinition<MTECriticalMachine> full = fullDefinition(machine);
        return ALL_DEFINITIONS.computeIfAbsent(full, ignored -> {
            IStructureDefinition<MTECriticalMachine> loom = CriticalLoomStructure.definition(machine);
            return new IStructureDefinition<MTECriticalMachine>() {

                // Only the exact piece name "critical_loom" goes to the loom definition; every
                // tier piece and any unknown name goes to the full definition.
                private IStructureDefinition<MTECriticalMachine> forPiece(String piece) {
                    return "critical_loom".equals(piece) ? loom : full;
                }

                @SuppressWarnings("unchecked")
                @Override
                public IStructureElement<MTECriticalMachine>[] getStructureFor(String piece) {
                    return forPiece(piece).getStructureFor(piece);
                }

                @Override
                public boolean isContainedInStructure(String piece, int x, int y, int z) {
                    return forPiece(piece).isContainedInStructure(piece, x, y, z);
                }
            };
        });
    }

    /**
     * Newer layouts are cached per layout and plugin configuration, for example cacheKey +
     * ":true:2:1:0" for a selector with two parallel plugins and one speed plugin. Older layouts
     * are cached per kind only, so their plugin counts never change the definition.
     */
    public static synchronized IStructureDefinition<MTECriticalMachine> fullDefinition(MTECriticalMachine machine) {
        CriticalMachineKind kind = machine.getCriticalState()
            .getKind();
        CriticalMachineState state = machine.getCriticalState();
        CriticalLayoutDefinition layout = CriticalLayoutDefinition.forState(state);
        // The layout's v2 flag decides which builder is used: createV2 for the per-configuration
        // cache, create for the per-kind cache.
        if (layout.v2) {
            return DEFINITIONS.computeIfAbsent(
                layout.cacheKey() + ':'
                    + machine.isKindSelector()
                    + ':'
                    + state.getParallelPlugins()
                    + ':'
                    + state.getSpeedPlugins()
                    + ':'
                    + state.getEfficiencyPlugins(),
                key -> createV2(state, false, machine.isKindSelector()));
        }
        return DEFINITIONS.computeIfAbsent(kind.name(), key -> create(kind));
    }

    /**
     * Voxels for the machine's current state, taken from its compiled layout, whichever layout
     * generation it uses.
     */
    public static List<CriticalGeometry.Voxel> voxels(CriticalMachineState state) {
        return CriticalCompiledLayout.forState(state)
            .voxels();
    }

    static boolean isController(CriticalGeometry.Voxel v) {
        return CriticalLayoutDefinition.isController(v);
    }

    /**
     * Builds one shape from the compiled layout. With loomOnly it uses just the loom voxels under
     * "critical_loom"; otherwise it uses all voxels plus the optional work ports and registers the
     * same shape under every tier piece. Grid indices are [c][top - y][a], so the highest layer is
     * row 0. The selector flag changes how voxel x and z map to the a and c axes.
     */
    static IStructureDefinition<MTECriticalMachine> createV2(CriticalMachineState state, boolean loomOnly,
        boolean selector) {
        StructureDefinition.Builder<MTECriticalMachine> builder = StructureDefinition.builder();
        Map<String, Character> characters = new HashMap<>();
        CriticalLayoutDefinition layout = CriticalLayoutDefinition.forState(state);
        CriticalCompiledLayout compiled = CriticalCompiledLayout.forState(state);
        List<CriticalGeometry.Voxel> source = new ArrayList<>(loomOnly ? compiled.loomVoxels() : compiled.voxels());
        if (!loomOnly) {
            source.addAll(compiled.optionalWorkPorts());
        }
        // Optional work ports need a grid height of at least 5, so a body with top 3 gets top 5,
        // while a body with top 8 stays at 8.
        int top = loomOnly ? compiled.loomTop() : Math.max(compiled.top(), compiled.optionalWorkPorts().isEmpty() ? 0 : 5);
        int size = layout.frameSize;
        char[][][] grid = new char[size][top + 1][size];
        // Blank cells are ' ', which StructureLib leaves unchecked, so only voxel cells constrain
        // the world.
        for (char[][] slice : grid) for (char[] row : slice) Arrays.fill(row, ' ');
        for (CriticalGeometry.Voxel v : source) {
            // Controller voxels are keyed by their z, so controllers at different z positions get
            // separate elements. Other voxels share an element only when material, loom
            // membership, hatch status and work-port status all match.
            String key = isController(v) ? "controller:" + v.z
                : v.material + ':' + CriticalLoomStructure.isLoomVoxel(v) + ':' + layout.isHatch(v) + ":"
                    + isOptionalWorkPort(v);
            Character symbol = characters.get(key);
            if (symbol == null) {
                // Symbols start above the byte range, so they cannot clash with ' ' or '~'; the
                // first key gets char 256, the second 257, and so on.
                symbol = (char) (256 + characters.size());
                characters.put(key, symbol);
                IStructureElement<MTECriticalMachine> material = CriticalLoomStructure.isLoomVoxel(v)
                    ? CriticalLoomStructure.materialElement(v)
                    : new MaterialElement(v.block, CriticalMaterials.block(v.material, false));
                // Precedence is controller, then optional work port, then hatch, then plain
                // material. For hatch cells the chain accepts the material block first and
                // otherwise a paid hatch, which is manual when the voxel belongs to the loom.
                builder.addElement(
                    symbol,
                    isController(v) ? new ControllerElement(v.z == CriticalLayoutDefinition.V2_LOOM_Z, state.getKind())
                        : isOptionalWorkPort(v) ? new OptionalWorkPortElement()
                        : layout.isHatch(v)
                            ? StructureUtility
                                .ofChain(material, new PaidHatchElement(CriticalLoomStructure.isLoomVoxel(v)))
                            : material);
            }
            // Two voxels mapping to the same cell leave only the last one's symbol.
            grid[CriticalStructureAlignment.shapeC(v.z, selector)][top - v.y][CriticalStructureAlignment
                .shapeA(v.x, selector)] = symbol;
        }
        // The '~' controller anchor is written after all voxels, so it overwrites any voxel symbol
        // at that cell. construct passes the same controllerA, top - controllerY and controllerC
        // values as build offsets.
        grid[CriticalStructureAlignment.controllerC(selector)][top - state.getControllerY()][CriticalStructureAlignment
            .controllerA(selector)] = '~';
        String[][] shape = new String[size][top + 1];
        for (int z = 0; z < size; z++) for (int y = 0; y <= top; y++) shape[z][y] = new String(grid[z][y]);
        if (loomOnly) builder.addShape("critical_loom", shape);
        else for (CriticalTier tier : CriticalTier.values()) builder.addShape(piece(tier), shape);
        return builder.build();
    }

    /**
     * Matches the controller block of the structure. A selector element requires a kind-selector
     * machine; otherwise it requires a main controller whose preset kind matches. Both also
     * require the expected front facing.
     */
    static final class ControllerElement implements IStructureElement<MTECriticalMachine> {

        private final boolean selector;
        private final CriticalMachineKind kind;
        /**
         * Facing used when no machine is available to read the structure facing from.
         */
        private final ForgeDirection frame;

        ControllerElement(boolean selector, CriticalMachineKind kind) {
            this(selector, kind, ForgeDirection.NORTH);
        }

        ControllerElement(boolean selector, CriticalMachineKind kind, ForgeDirection frame) {
            this.selector = selector;
            this.kind = kind;
            this.frame = frame;
        }

        /**
         * Selector controllers face the structure facing, main controllers face the opposite way;
         * for example NORTH becomes SOUTH for a main controller.
         */
        private ForgeDirection facing(MTECriticalMachine machine) {
            ForgeDirection direction = machine == null ? frame : machine.getCriticalState()
                .getStructureFacing();
            return selector ? direction : direction.getOpposite();
        }

        /**
         * A main controller checked for a machine that owns the loom journal must also report that
         * machine's state as its loom owner. This extra test is skipped when checking in the
         * preview world or with no machine.
         */
        @Override
        public boolean check(MTECriticalMachine machine, World world, int x, int y, int z) {
            TileEntity entity = world.func_147438_o(x, y, z);
            if (!(entity instanceof IGregTechTileEntity)) return false;
            IGregTechTileEntity gt = (IGregTechTileEntity) entity;
            IMetaTileEntity metaTileEntity = gt.getMetaTileEntity();
            if (!(metaTileEntity instanceof MTECriticalMachine)) return false;
            MTECriticalMachine other = (MTECriticalMachine) metaTileEntity;
            return other.isKindSelector() == selector && (selector || other.getPresetKind() == kind)
                && (selector || machine == null
                    || CriticalStructures.isPreviewWorld(world)
                    || !machine.getCriticalState()
                        .isLoomJournalOwner()
                    || other.getLocalCriticalState()
                        .isLoomOwnedMainOf(
                            machine.getCriticalState()))
                && gt.getFrontFacing() == facing(machine);
        }

        /**
         * The controller item for this element: the runtime's loom controller stack for selectors,
         * otherwise the item for the kind. Its damage value is the meta tile entity ID used for
         * hints and placement.
         */
        private ItemStack stack() {
            if (selector) return CriticalRuntime.getLoomControllerStack();
            return switch (kind) {
                case SOLAR -> GTSRItemList.CriticalSolar.get(1);
                case TURBINE -> GTSRItemList.CriticalTurbine.get(1);
                case PROCESSING -> GTSRItemList.CriticalProcessing.get(1);
                case ENTANGLER -> GTSRItemList.CriticalEntangler.get(1);
                case SUN -> GTSRItemList.CriticalSun.get(1);
                case DIMENSION -> GTSRItemList.CriticalDimension.get(1);
                case BATTERY -> GTSRItemList.CriticalBattery.get(1);
                case ASSEMBLY -> GTSRItemList.CriticalAssembly.get(1);
                case ACCELERATOR -> GTSRItemList.CriticalAccelerator.get(1);
            };
        }

        @Override
        public boolean spawnHint(MTECriticalMachine m, World w, int x, int y, int z, ItemStack trigger) {
            StructureLibAPI.hintParticle(w, x, y, z, GregTechAPI.sBlockMachines, stack().func_77960_j());
            return true;
        }

        @Override
        public boolean placeBlock(MTECriticalMachine m, World w, int x, int y, int z, ItemStack trigger) {
            // Controllers are placed through the normal build path only in the preview world; real
            // worlds get false here.
            if (!CriticalStructures.isPreviewWorld(w)) return false;
            return placeController(m, w, x, y, z);
        }

        /**
         * Places and sets up a controller. The stack's ID must lie between 1 and the registry
         * length minus 1 and must map to an MTECriticalMachine. Outside the preview world it also
         * needs a non-null machine and an air block at the target. The previous block and metadata
         * are saved first, so any failure after the block is set, including a thrown
         * RuntimeException or a failed final check, restores them in the finally block.
         */
        boolean placeController(MTECriticalMachine machine, World w, int x, int y, int z) {
            ItemStack controller = stack();
            if (controller == null || controller.func_77960_j() <= 0
                || controller.func_77960_j() >= GregTechAPI.METATILEENTITIES.length) return false;
            IMetaTileEntity prototype = GregTechAPI.METATILEENTITIES[controller.func_77960_j()];
            boolean preview = CriticalStructures.isPreviewWorld(w);
            // The && binds tighter than ||, so the preview world allows placement over anything,
            // while real worlds require a machine and air.
            if (!(prototype instanceof MTECriticalMachine) || !(preview || machine != null && w.func_147437_c(x, y, z)))
                return false;
            Block previous = w.func_147439_a(x, y, z);
            int previousMetadata = w.func_72805_g(x, y, z);
            // Flag 2 sends the block change to clients without a neighbour update; the prototype's
            // tile entity base type is used as the block metadata.
            if (!w.func_147465_d(x, y, z, GregTechAPI.sBlockMachines, prototype.getTileEntityBaseType(), 2)) return false;
            boolean initialized = false;
            try {
                TileEntity entity = w.func_147438_o(x, y, z);
                if (!(entity instanceof IGregTechTileEntity)) return false;
                IGregTechTileEntity tile = (IGregTechTileEntity) entity;
                // Outside the preview world, the new controller inherits owner name and UUID from
                // the machine that triggered the build.
                if (!preview) {
                    IGregTechTileEntity ownerHost = machine.getBaseMetaTileEntity();
                    tile.setOwnerName(ownerHost.getOwnerName());
                    tile.setOwnerUuid(ownerHost.getOwnerUuid());
                }
                // Passing the meta ID with no NBT creates the meta tile entity inside the freshly
                // placed tile.
                tile.setInitialValuesAsNBT(null, (short) controller.func_77960_j());
                tile.setFrontFacing(facing(machine));
                // A new main controller built by a real machine is bound to that machine's state
                // as its loom owner, which is what check later looks for through
                // isLoomOwnedMainOf.
                if (!selector && !preview) {
                    IMetaTileEntity created = tile.getMetaTileEntity();
                    if (created instanceof MTECriticalMachine) {
                        ((MTECriticalMachine) created).getLocalCriticalState()
                            .setLoomOwnedMain(machine.getCriticalState());
                    }
                }
                // Success is defined by passing this element's own check, so a placed controller
                // with the wrong facing, kind or ownership is rolled back.
                initialized = check(machine, w, x, y, z);
                return initialized;
            } catch (RuntimeException failedInitialization) {
                return false;
            } finally {
                // Restore the previous block when the controller could not be set up
                if (!initialized) w.func_147465_d(x, y, z, previous, previousMetadata, 2);
            }
        }

        @Override
        public BlocksToPlace getBlocksToPlace(MTECriticalMachine m, World w, int x, int y, int z, ItemStack trigger,
            AutoPlaceEnvironment env) {
            return BlocksToPlace.create(stack());
        }
    }

    public static List<CriticalGeometry.Voxel> voxels(CriticalTier tier, CriticalMachineKind kind) {
        return CriticalCompiledLayout.v1(tier, kind)
            .voxels();
    }

    public static boolean isHatchPosition(CriticalGeometry.Voxel voxel) {
        return CriticalLayoutDefinition.isHatchPosition(voxel);
    }

    public static boolean isOptionalWorkPort(CriticalGeometry.Voxel voxel) {
        return CriticalLayoutDefinition.isOptionalWorkPort(voxel);
    }

    /**
     * Unlike the one-argument overload, this decides hatch positions from the layout chosen for
     * the given state.
     */
    public static boolean isHatchPosition(CriticalMachineState state, CriticalGeometry.Voxel voxel) {
        return CriticalLayoutDefinition.forState(state)
            .isHatch(voxel);
    }

    static boolean isPaidChamberPosition(CriticalGeometry.Voxel voxel) {
        return CriticalLayoutDefinition.isPaidChamber(voxel);
    }

    public static List<CriticalGeometry.Voxel> hatchPorts(CriticalTier tier, CriticalMachineKind kind) {
        return CriticalCompiledLayout.v1(tier, kind)
            .hatchPorts();
    }

    /**
     * Builds one definition per kind from older layouts, adding a shape for each tier. The
     * characters map spans all tiers, so the same material, hatch and loom combination reuses one
     * element across tiers. Hatch cells are found by matching position keys against the tier's
     * hatch ports.
     */
    private static IStructureDefinition<MTECriticalMachine> create(CriticalMachineKind kind) {
        StructureDefinition.Builder<MTECriticalMachine> builder = StructureDefinition.builder();
        Map<String, Character> characters = new HashMap<>();
        for (CriticalTier tier : CriticalTier.values()) {
            List<CriticalGeometry.Voxel> voxels = voxels(tier, kind);
            int top = CriticalCompiledLayout.v1(tier, kind)
                .top();
            char[][][] grid = new char[MAX_Z + 1][top + 1][MAX_X + 1];
            for (char[][] slice : grid) for (char[] row : slice) Arrays.fill(row, ' ');
            Set<Long> ports = new HashSet<>();
            for (CriticalGeometry.Voxel port : hatchPorts(tier, kind)) ports.add(port.positionKey());
            for (CriticalGeometry.Voxel voxel : voxels) {
                boolean hatch = ports.contains(voxel.positionKey());
                boolean loom = CriticalLoomStructure.isLoomVoxel(voxel);
                String key = voxel.material + ':' + hatch + ':' + loom;
                Character character = characters.get(key);
                if (character == null) {
                    character = (char) (256 + characters.size());
                    characters.put(key, character);
                    IStructureElement<MTECriticalMachine> material = loom
                        ? CriticalLoomStructure.materialElement(voxel)
                        : new MaterialElement(voxel.block, CriticalMaterials.block(voxel.material, false));
                    builder.addElement(
                        character,
                        hatch
                            ? loom ? loomHatchElement(CriticalLoomStructure.shell(voxel))
                                : StructureUtility.ofChain(material, new PaidHatchElement())
                            : material);
                }
                // X is mirrored into the grid: voxel x 0 lands in column 76 and x 76 in column 0.
                grid[voxel.z][top - voxel.y][MAX_X - voxel.x] = character;
            }
            // The controller anchor sits in the top layer at z CONTROLLER_Z and column 36, which
            // matches the offsets 36, top and CONTROLLER_Z that construct passes for these
            // layouts.
            grid[CONTROLLER_Z][top][36] = '~';
            String[][] shape = new String[grid.length][top + 1];
            for (int z = 0; z < grid.length; z++) for (int y = 0; y <= top; y++) shape[z][y] = new String(grid[z][y]);
            builder.addShape(piece(tier), shape);
        }
        return builder.build();
    }

    /**
     * Piece names are "critical_" followed by the tier's enum name; every tier gets its own piece
     * name.
     */
    public static String piece(CriticalTier tier) {
        return "critical_" + tier.name();
    }

    // Detects the BlockRenderer6343 preview world by its class name
    public static boolean isPreviewWorld(World world) {
        // The class hierarchy is walked, so subclasses of the preview world class also count; a
        // null world is never a preview.
        if (world == null) return false;
        for (Class<?> type = world.getClass(); type != null; type = type.getSuperclass())
            if (type.getName()
                .equals("blockrenderer6343.client.world.DummyWorld")) return true;
        return false;
    }

    /**
     * Routing: a kind selector with no trigger or a stack size of 1 goes to the loom structure,
     * and so does any real-world build that is not hints-only. Only hints or preview-world builds
     * reach the tier logic below. The tier ID is the stack size minus 1, or minus 2 for selectors;
     * for example, a stack of 3 gives tier 2 for a main controller and tier 1 for a selector, and
     * a null trigger gives tier 0.
     */
    public static void construct(MTECriticalMachine machine, ItemStack trigger, boolean hintsOnly) {
        IGregTechTileEntity tile = machine.getBaseMetaTileEntity();
        if (tile == null) return;
        World world = tile.getWorld();
        if (machine.isKindSelector() && (trigger == null || trigger.field_77994_a <= 1)) {
            CriticalLoomStructure.construct(machine, trigger, hintsOnly);
            return;
        }
        if (!isPreviewWorld(world) && !hintsOnly) {
            CriticalLoomStructure.construct(machine, trigger, hintsOnly);
            return;
        }
        CriticalMachineKind kind = machine.getCriticalState()
            .getKind();
        CriticalTier tier = CriticalTier
            .byId(trigger == null ? 0 : trigger.field_77994_a - (machine.isKindSelector() ? 2 : 1));
        CriticalMachineState current = machine.getCriticalState();
        // The offsets here repeat createV2's '~' placement, so the controller lines up with the
        // shape anchor.
        if (CriticalGeometry.isV2(current)) {
            int top = CriticalCompiledLayout.forState(current)
                .top();
            machine.buildCriticalPiece(
                piece(tier),
                trigger,
                hintsOnly,
                CriticalStructureAlignment.controllerA(machine.isKindSelector()),
                top - current.getControllerY(),
                CriticalStructureAlignment.controllerC(machine.isKindSelector()));
            // Here hintsOnly false can only mean the preview world, since real builds returned
            // earlier, so plugin blocks are placed only in previews.
            if (!hintsOnly) for (CriticalGeometry.Voxel v : CriticalGeometry.physicalPlugins(current))
                world.func_147465_d(current.blockWorldX(v), current.blockWorldY(v.y), current.blockWorldZ(v), v.block, 0, 2);
            return;
        }
        // Older layouts use fixed offsets matching create's anchor; as with the branch above,
        // placing plugins here happens only in the preview world.
        int top = CriticalCompiledLayout.v1(tier, kind)
            .top();
        machine.buildCriticalPiece(piece(tier), trigger, hintsOnly, 36, top, CONTROLLER_Z);
        if (!hintsOnly)
            previewPlugins(machine.getCriticalState().getConfiguration(), tier, tile, world);
    }

    /**
     * In the preview world the whole preview is built directly and -1 is returned instead of a
     * block count; otherwise the loom structure's survival build handles the budget and
     * environment.
     */
    public static int survivalConstruct(MTECriticalMachine machine, ItemStack trigger, int budget,
        ISurvivalBuildEnvironment env) {
        IGregTechTileEntity tile = machine.getBaseMetaTileEntity();
        if (tile != null && CriticalStructures.isPreviewWorld(tile.getWorld())) {
            machine.constructPreview(trigger);
            return -1;
        }
        return CriticalLoomStructure.survivalConstruct(machine, trigger, budget, env);
    }

    /**
     * Places plugin models for older layouts at the slot positions listed in the tier's base model
     * metadata. Slots are filled in order: parallel, then speed, then efficiency (taken from the
     * economy count), stopping at PLUGIN_SLOTS. For example, counts {2, 1, 0} put parallel plugins
     * in slots 0 and 1 and a speed plugin in slot 2.
     */
    private static void previewPlugins(CriticalConfiguration configuration, CriticalTier tier, IGregTechTileEntity tile,
        World world) {
        String tierKey = tier.name()
            .toLowerCase(Locale.ROOT);
        JsonArray slots = CriticalGeometry.getModel("base_" + tierKey).meta.getAsJsonArray("pluginSlots");
        int[] counts = { configuration.parallel, configuration.speed, configuration.economy };
        String[] names = { "parallel", "speed", "efficiency" };
        int slot = 0;
        // Once slot reaches PLUGIN_SLOTS, every remaining inner loop ends at once, so later plugin
        // kinds are dropped rather than overflowing.
        for (int kind = 0; kind < names.length; kind++) for (int count = 0; count < counts[kind] && slot < CriticalConfiguration.PLUGIN_SLOTS; count++,
            slot++) {
            CriticalGeometry.Model model = CriticalGeometry.getModel("plugin_" + names[kind] + '_' + tierKey);
            JsonArray position = slots.get(slot)
                .getAsJsonArray();
            // Each slot gives an x, z pair relative to the grid origin; world position is the
            // controller position minus the controller's grid offset plus the slot and voxel
            // offsets. The height comes from installOffsetY, defaulting to 12 above the
            // controller.
            int offsetY = model.meta.has("installOffsetY") ? model.meta.get("installOffsetY")
                .getAsInt() : 12;
            for (CriticalGeometry.Voxel voxel : model.voxels) world.func_147465_d(
                tile.getXCoord() - CriticalLayoutDefinition.V1_CONTROLLER_X + position.get(0)
                    .getAsInt() + voxel.x,
                tile.getYCoord() + offsetY + voxel.y,
                tile.getZCoord() - CONTROLLER_Z + position.get(1)
                    .getAsInt() + voxel.z,
                CriticalMaterials.block(voxel.material, false),
                0,
                2);
        }
    }

    /**
     * Accepts either air or a standard hatch host, so the port may be left empty. It never places
     * anything: placeBlock and the survival build only report whether the cell is already valid.
     * Hints and the block list come from a non-manual paid hatch element.
     */
    static final class OptionalWorkPortElement implements IStructureElement<MTECriticalMachine> {

        @Override
        public boolean check(MTECriticalMachine machine, World world, int x, int y, int z) {
            return world.func_147437_c(x, y, z) || CriticalMachineState.isStandardHatchHost(world.func_147438_o(x, y, z));
        }

        @Override
        public boolean spawnHint(MTECriticalMachine machine, World world, int x, int y, int z, ItemStack trigger) {
            return new PaidHatchElement().spawnHint(machine, world, x, y, z, trigger);
        }

        @Override
        public boolean placeBlock(MTECriticalMachine machine, World world, int x, int y, int z, ItemStack trigger) {
            return check(machine, world, x, y, z);
        }

        @Override
        public IStructureElement.BlocksToPlace getBlocksToPlace(MTECriticalMachine machine, World world, int x, int y,
            int z, ItemStack trigger, AutoPlaceEnvironment env) {
            return new PaidHatchElement().getBlocksToPlace(machine, world, x, y, z, trigger, env);
        }

        @Override
        public PlaceResult survivalPlaceBlock(MTECriticalMachine machine, World world, int x, int y, int z,
            ItemStack trigger, AutoPlaceEnvironment env) {
            return check(machine, world, x, y, z) ? PlaceResult.SKIP : PlaceResult.REJECT;
        }
    }

    /**
     * Checks for the actual block with metadata 0, while hints, the block list and preview
     * placement use the visible block. This lets the structure require one block while showing
     * another.
     */
    private static final class MaterialElement implements IStructureElement<MTECriticalMachine> {

        private final Block actual;
        private final Block visible;

        private MaterialElement(Block actual, Block visible) {
            this.actual = actual;
            this.visible = visible;
        }

        @Override
        public boolean check(MTECriticalMachine machine, World world, int x, int y, int z) {
            return world.func_147439_a(x, y, z) == actual && world.func_72805_g(x, y, z) == 0;
        }

        @Override
        public boolean spawnHint(MTECriticalMachine machine, World world, int x, int y, int z, ItemStack trigger) {
            StructureLibAPI.hintParticle(world, x, y, z, visible, 0);
            return true;
        }

        @Override
        public boolean placeBlock(MTECriticalMachine machine, World world, int x, int y, int z, ItemStack trigger) {
            // Placement only ever happens in the preview world; elsewhere this returns false
            // without touching the world.
            return CriticalStructures.isPreviewWorld(world) && world.func_147465_d(x, y, z, visible, 0, 2);
        }

        @Override
        public IStructureElement.BlocksToPlace getBlocksToPlace(MTECriticalMachine machine, World world, int x, int y,
            int z, ItemStack trigger, AutoPlaceEnvironment env) {
            return IStructureElement.BlocksToPlace.create(visible, 0);
        }

        @Override
        public PlaceResult survivalPlaceBlock(MTECriticalMachine machine, World world, int x, int y, int z,
            ItemStack trigger, AutoPlaceEnvironment env) {
            return check(machine, world, x, y, z) ? PlaceResult.SKIP : PlaceResult.REJECT;
        }
    }

    /**
     * Hatch adder for loom hatch cells that accepts any of the listed hatch types or, through
     * buildAndChain, the shell block with metadata 0.
     */
    static IStructureElement<MTECriticalMachine> loomHatchElement(Block shell) {
        return GTStructureUtility.buildHatchAdder(MTECriticalMachine.class)
            .anyOf(
                MTECriticalMachine.CriticalHatchElement.DataAccess,
                MTECriticalMachine.CriticalHatchElement.BulkCatalyst,
                HatchElement.InputBus,
                HatchElement.OutputBus,
                HatchElement.InputHatch,
                HatchElement.OutputHatch,
                HatchElement.Energy,
                HatchElement.MultiAmpEnergy,
                HatchElement.ExoticEnergy,
                HatchElement.Dynamo,
                HatchElement.ExoticDynamo)
            .casingIndex(CriticalControllerTextures.casingIndex())
            .hint(1)
            .buildAndChain(shell, 0);
    }

    /**
     * Accepts a hatch only when the tile is a GregTech tile whose meta tile passes supports() and
     * the native hatch adder also accepts it. Manual elements use the loom hatch list and can
     * place hatches; non-manual elements use the standard list, never place, and reject survival
     * placement.
     */
    static final class PaidHatchElement implements IStructureElement<MTECriticalMachine> {

        /**
         * Filled by the first getBlocksToPlace call and returned unchanged afterwards, whatever
         * the later arguments.
         */
        private volatile BlocksToPlace catalogue;
        private final boolean manual;
        private final IStructureElement<MTECriticalMachine> nativeElement;

        PaidHatchElement() {
            this(false, false);
        }

        PaidHatchElement(boolean manual) {
            this(manual, true);
        }

        /**
         * The one-argument constructor always selects the newer-layout casing index; the
         * no-argument one selects the older index and is non-manual.
         */
        private PaidHatchElement(boolean manual, boolean v2) {
            this.manual = manual;
            nativeElement = nativeElement(v2, manual);
        }

        /**
         * Builds a hatch adder limited to the listed hatch elements and hatch classes, using the
         * casing texture index chosen by the v2 flag.
         */
        private static IStructureElement<MTECriticalMachine> nativeElement(boolean v2, boolean manual) {
            if (manual) return GTStructureUtility.buildHatchAdder(MTECriticalMachine.class)
                .anyOf(
                    MTECriticalMachine.CriticalHatchElement.DataAccess,
                    MTECriticalMachine.CriticalHatchElement.BulkCatalyst,
                    HatchElement.InputBus,
                    HatchElement.OutputBus,
                    HatchElement.InputHatch,
                    HatchElement.OutputHatch,
                    HatchElement.Energy,
                    HatchElement.MultiAmpEnergy,
                    HatchElement.ExoticEnergy,
                    HatchElement.Dynamo,
                    HatchElement.ExoticDynamo).hatchClasses(
                        MTEHatchInputBus.class,
                        MTEHatchOutputBus.class,
                        MTEHatchInput.class,
                        MTEHatchOutput.class,
                        MTEHatchEnergy.class,
                        MTEHatchEnergyMulti.class,
                        MTEHatchDynamo.class,
                        MTEHatchDynamoMulti.class,
                        MTEHatchDataAccess.class,
                        MTEHatchBulkCatalystHousing.class)
                    .casingIndex(CriticalControllerTextures.casingIndex(v2))
                    .hint(1)
                    .build();
            return GTStructureUtility.buildHatchAdder(MTECriticalMachine.class)
                .anyOf(
                    MTECriticalMachine.CriticalHatchElement.DataAccess,
                    MTECriticalMachine.CriticalHatchElement.BulkCatalyst,
                    HatchElement.InputBus,
                    HatchElement.OutputBus,
                    HatchElement.InputHatch,
                    HatchElement.OutputHatch,
                    HatchElement.Energy,
                    HatchElement.MultiAmpEnergy,
                    HatchElement.ExoticEnergy,
                    HatchElement.Dynamo,
                    HatchElement.ExoticDynamo).hatchClasses(
                        MTEHatchInputBus.class,
                        MTEHatchOutputBus.class,
                        MTEHatchInput.class,
                        MTEHatchOutput.class,
                        MTEHatchEnergy.class,
                        MTEHatchEnergyMulti.class,
                        MTEHatchDynamo.class,
                        MTEHatchDynamoMulti.class,
                        MTEHatchDataAccess.class,
                        MTEHatchBulkCatalystHousing.class)
                    .casingIndex(CriticalControllerTextures.casingIndex(v2))
                    .hint(1)
                    .build();
        }

        private boolean supports(IMetaTileEntity mte) {
            return manual ? CriticalMachineState.isSupportedLoomHatchMeta(mte)
                : CriticalMachineState.isSupportedHatchMeta(mte);
        }

        @Override
        public boolean check(MTECriticalMachine machine, World world, int x, int y, int z) {
            // The supported-type test in couldBeValid runs first with no trigger, so an
            // unsupported hatch fails before the native adder is asked.
            return couldBeValid(machine, world, x, y, z, null) && nativeElement.check(machine, world, x, y, z);
        }

        @Override
        public boolean couldBeValid(MTECriticalMachine machine, World world, int x, int y, int z, ItemStack trigger) {
            // Any position without a GregTech tile entity is rejected outright.
            TileEntity entity = world.func_147438_o(x, y, z);
            if (entity instanceof IGregTechTileEntity) {
                IGregTechTileEntity tile = (IGregTechTileEntity) entity;
                if (supports(tile.getMetaTileEntity()))
                    return nativeElement.couldBeValid(machine, world, x, y, z, trigger);
            }
            return false;
        }

        @Override
        public boolean spawnHint(MTECriticalMachine machine, World world, int x, int y, int z, ItemStack trigger) {
            return nativeElement.spawnHint(machine, world, x, y, z, trigger);
        }

        @Override
        public boolean placeBlock(MTECriticalMachine machine, World world, int x, int y, int z, ItemStack trigger) {
            return manual && nativeElement.placeBlock(machine, world, x, y, z, trigger);
        }

        /**
         * Synchronized and cached so the catalogue is computed once per element. Native stacks are
         * filtered by supports() and copied. When the native element offers only a predicate,
         * every registered meta tile entity that passes supports() and the predicate is collected
         * instead.
         */
        @Override
        public synchronized BlocksToPlace getBlocksToPlace(MTECriticalMachine machine, World world, int x, int y, int z,
            ItemStack trigger, AutoPlaceEnvironment env) {
            if (catalogue != null) return catalogue;
            BlocksToPlace nativeBlocks = nativeElement.getBlocksToPlace(machine, world, x, y, z, trigger, env);
            // A null native answer is cached as an empty list, so it is not asked again.
            if (nativeBlocks == null) return catalogue = BlocksToPlace.createEmpty();
            List<ItemStack> stacks = new ArrayList<>();
            if (nativeBlocks.getStacks() != null) for (ItemStack stack : nativeBlocks.getStacks())
                if (stack != null && supports(ItemMachines.getMetaTileEntity(stack)))
                    stacks.add(stack.func_77946_l());
            if (nativeBlocks.getStacks() == null && nativeBlocks.getPredicate() != null) for (IMetaTileEntity mte : GregTechAPI.METATILEENTITIES) {
                if (!supports(mte)) continue;
                ItemStack stack = mte.getStackForm(1L);
                if (stack != null && nativeBlocks.getPredicate()
                    .test(stack)) stacks.add(stack);
            }
            return catalogue = BlocksToPlace.create(Collections.unmodifiableList(stacks));
        }

        @Override
        public List<String> getDescription(MTECriticalMachine machine) {
            return nativeElement.getDescription(machine);
        }

        @Override
        public PlaceResult survivalPlaceBlock(MTECriticalMachine machine, World world, int x, int y, int z,
            ItemStack trigger, AutoPlaceEnvironment env) {
            // Only manual elements hand survival placement to the native adder; non-manual hatch
            // cells always reject.
            return manual ? nativeElement.survivalPlaceBlock(machine, world, x, y, z, trigger, env)
                : PlaceResult.REJECT;
        }
    }
}
