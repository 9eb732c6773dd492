/*
 * Builds the cluster's StructureLib definition once and caches it. It has two shapes, "main" and
 * "ext", generated cell by cell from the segment dimensions. Letter 'C' is tiered casing, whose
 * tier is recorded on the cluster through the "tier" channel. 'I' takes a controller input hatch
 * or casing. The pad letters check their cell and call cluster.recordPad with the pad index and
 * any unit found there. The offset methods say where each shape sits relative to the controller,
 * and ControllerInputHatchElement counts the cluster's input hatches for the hatch requirements.
 */
package com.velvelia.gtsr.common.machine.cluster;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlocksTiered;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.withChannel;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.IStructureElementChain;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;

import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.IGTHatchAdder;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTEHatchCustomFluidBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * The cluster's shape: segments of 28 × 15 × 8 (a × b × c), the base ("main", holding the
 * controller at the middle of its front, on the floor) and up to 19 extensions ("ext") behind it.
 * A segment is a hall: a tiered casing floor (b 14), pillars at its four corners, a roof (b 2) whose
 * cells take the controller's fluid inputs, and three pads on the floor where units stand: 'F' a
 * working unit, 'H' a booster, 'G' a logistics unit. The rest of the hall is left free for the
 * units' own shapes.
 */
public final class ClusterStructureDef {

    /**
     * The base plus MAX_EXTENSIONS (19) gives 20 segments, matching ClusterTopology.MAX_SEGMENTS.
     */
    static final int WIDTH = 28, HEIGHT = 15, DEPTH = 8, MAX_EXTENSIONS = 19;
    /**
     * The controller's cell inside the "main" shape, in (a, b, c) shape coordinates. These values
     * double as the structure offsets.
     */
    private static final int CONTROLLER_A = 13, CONTROLLER_B = 13, CONTROLLER_C = 0;
    /** Pad cells (a, b, c) by pad index: work, booster, logistics. */
    static final int[][] PADS = { { 4, 13, 2 }, { 13, 13, 3 }, { 22, 13, 2 } };
    static final char[] PAD_SYMBOLS = { 'F', 'H', 'G' };

    private static IStructureDefinition<MTESteamMineralLogisticsCluster> definition;

    private ClusterStructureDef() {}

    public static int mainOffsetA() {
        return CONTROLLER_A;
    }

    public static int mainOffsetB() {
        return CONTROLLER_B;
    }

    public static int mainOffsetC() {
        return CONTROLLER_C;
    }

    /** Extension {@code index} (0 for the first) lines up with the base across its width. */
    public static int extOffsetA(int index) {
        // The index is not used, since every extension shares the base's a offset.
        return CONTROLLER_A;
    }

    public static int extOffsetB() {
        return CONTROLLER_B;
    }

    /** Extension {@code index} sits {@code (index + 1)} segments behind the base. */
    public static int extOffsetC(int index) {
        // Each extension moves back one DEPTH of 8: index 0 gives -8 and index 18, the last, gives
        // -152.
        return CONTROLLER_C - DEPTH * (index + 1);
    }

    /**
     * The controller's fluid inputs: plain and ME input hatches, steam hatches and pressure steam
     * hatches, each counted in its own list.
     */
    public enum ControllerInputHatchElement implements IHatchElement<MTESteamMineralLogisticsCluster> {
        InputHatch(MTEHatchInput.class) {
            @Override
            public long count(MTESteamMineralLogisticsCluster cluster) {
                // Custom steam hatches are also in mInputHatches, so they are subtracted here to
                // keep them from being counted twice. Pressure steam hatches are counted from
                // their own list and are not subtracted.
                return cluster.mInputHatches.size() - SteamInput.count(cluster);
            }
        },
        SteamInput(MTEHatchCustomFluidBase.class) {
            @Override
            public long count(MTESteamMineralLogisticsCluster cluster) {
                return cluster.mInputHatches.stream().filter(hatch -> hatch instanceof MTEHatchCustomFluidBase).count();
            }
        },
        PressureSteamInput(MTEHatchPressureSteamInput.class) {
            @Override
            public long count(MTESteamMineralLogisticsCluster cluster) {
                return cluster.getPressureSteamHatches().size();
            }
        };

        private final List<Class<? extends IMetaTileEntity>> classes;

        @SafeVarargs
        ControllerInputHatchElement(Class<? extends IMetaTileEntity>... classes) {
            this.classes = Collections.unmodifiableList(Arrays.asList(classes));
        }

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return classes;
        }

        @Override
        public IGTHatchAdder<? super MTESteamMineralLogisticsCluster> adder() {
            // All three kinds go through the same adder, which decides which list a tile joins.
            return MTESteamMineralLogisticsCluster::addClusterInput;
        }
    }

    private static IStructureElement<MTESteamMineralLogisticsCluster> casing() {
        // The 'tier' channel chooses the casing tier for automatic building. -1 is the "no tier
        // recorded yet" value, the setter stores the matched tier in mCasingTier, and the getter
        // reads it back for later casings.
        return withChannel("tier", ofBlocksTiered(MTEClusterUnitBase::casingTier, MTEClusterUnitBase.CASINGS, -1,
            (cluster, tier) -> cluster.mCasingTier = tier, cluster -> cluster.mCasingTier));
    }

    /** A controller input (never a hatch that takes two kinds of input), else the tiered casing. */
    private static IStructureElementChain<MTESteamMineralLogisticsCluster> casingOrControllerInputSlot() {
        return ofChain(buildHatchAdder(MTESteamMineralLogisticsCluster.class)
            .atLeast(ControllerInputHatchElement.values())
            .shouldSkip((cluster, tile) -> MTEClusterUnitBase.singleInput(tile)
                && tile.getMetaTileEntity() instanceof MTEHatchInput)
            .casingIndex(MTEClusterUnitBase.casingTexture(0)).dot(1).build(), casing());
    }

    /** A pad: free, or holding a unit's controller, which the cluster records for the segment it checks. */
    private static IStructureElement<MTESteamMineralLogisticsCluster> pad(int index) {
        return new IStructureElement<MTESteamMineralLogisticsCluster>() {
            @Override
            public boolean check(MTESteamMineralLogisticsCluster cluster, World world, int x, int y, int z) {
                // A GT tile holding any cluster unit is recorded with that unit. Otherwise the
                // cell must be air and is recorded as empty. Any other block fails the check. The
                // unit test comes first because a unit's block is never air.
                TileEntity tile = world.func_147438_o(x, y, z);
                if (tile instanceof IGregTechTileEntity base
                    && base.getMetaTileEntity() instanceof MTEClusterUnitBase unit) {
                    cluster.recordPad(index, unit, x, y, z);
                    return true;
                }
                if (!world.func_147437_c(x, y, z)) return false;
                cluster.recordPad(index, null, x, y, z);
                return true;
            }

            @Override
            public boolean spawnHint(MTESteamMineralLogisticsCluster cluster, World world, int x, int y, int z,
                ItemStack trigger) {
                // Hints and automatic building leave pads alone: placeBlock places nothing and
                // only reports success where the cell is already air.
                return true;
            }

            @Override
            public boolean placeBlock(MTESteamMineralLogisticsCluster cluster, World world, int x, int y, int z,
                ItemStack trigger) {
                return world.func_147437_c(x, y, z);
            }
        };
    }

    /**
     * The tests run in a set order. The whole b 14 layer is casing floor and the whole b 2 layer
     * is the input roof, corners included. Corner columns are casing at every other b, including b
     * 0..1. All other cells at b 0..1 are free. For example, (0,5,0) is 'C', (0,2,0) is 'I',
     * (5,1,3) is free, and (13,13,0) is '~' only in "main".
     */
    private static char cell(int a, int b, int c, boolean main) {
        boolean corner = (a == 0 || a == WIDTH - 1) && (c == 0 || c == DEPTH - 1);
        if (b == HEIGHT - 1) return 'C';
        if (b == 2) return 'I';
        if (corner) return 'C';
        if (b < 2) return ' ';
        if (main && a == CONTROLLER_A && b == CONTROLLER_B && c == CONTROLLER_C) return '~';
        for (int pad = 0; pad < PADS.length; pad++) {
            if (PADS[pad][0] == a && PADS[pad][1] == b && PADS[pad][2] == c) return PAD_SYMBOLS[pad];
        }
        return ' ';
    }

    private static String[][] shape(boolean main) {
        // The result is indexed [c][b], and each string runs along a, so each shape has 8 × 15
        // strings of 28 characters.
        String[][] shape = new String[DEPTH][HEIGHT];
        for (int c = 0; c < DEPTH; c++) {
            for (int b = 0; b < HEIGHT; b++) {
                StringBuilder row = new StringBuilder();
                for (int a = 0; a < WIDTH; a++) row.append(cell(a, b, c, main));
                shape[c][b] = row.toString();
            }
        }
        return shape;
    }

    public static IStructureDefinition<MTESteamMineralLogisticsCluster> definition() {
        // The definition is built on the first call and reused after that.
        if (definition != null) return definition;
        StructureDefinition.Builder<MTESteamMineralLogisticsCluster> builder =
            StructureDefinition.<MTESteamMineralLogisticsCluster>builder()
                .addShape("main", shape(true))
                .addShape("ext", shape(false))
                .addElement('C', casing())
                .addElement('I', casingOrControllerInputSlot());
        // Each pad letter is bound to its own index, so recordPad receives the same index order as
        // PADS: work, booster, logistics.
        for (int pad = 0; pad < PADS.length; pad++) builder.addElement(PAD_SYMBOLS[pad], pad(pad));
        definition = builder.build();
        return definition;
    }
}
