/*
 * Collects every block position that a multiblock controller's own structure definition names,
 * places those blocks a bounded batch per call, tries hatches in real element positions and
 * explains formations that fail. The constructor picks the pieces and offsets by controller type
 * and fills the cell list and per-element groups through pieceInternal. buildTick consumes that
 * list through a cursor, so it is only meaningful after construction has finished. install walks
 * the groups in first-seen order, while diagnoseFailure rechecks the same cells and then reruns
 * the controller's own check; offsets, collections and error lists are read by reflection, and
 * timings go to TestLabPerformance.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.velvelia.gtsr.common.critical.CriticalGeometry;
import com.velvelia.gtsr.common.critical.CriticalLoomStructure;
import com.velvelia.gtsr.common.critical.CriticalStructureAlignment;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray;
import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.IHubController;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamStorageUnit;
import com.velvelia.gtsr.common.machine.cluster.ClusterStructureDef;
import com.velvelia.gtsr.common.machine.cluster.MTEClusterUnitBase;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.machine.turbine.MegaSteamTurbineStructureDef;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;

/** Batch canonical structures from the exact production StructureDefinition. */
final class TestLabStructure {
    /**
     * Cells handled per buildTick call. With 300 cells the calls handle 128, 128 and 44, and only
     * the third returns true.
     */
    private static final int ELEMENT_BUDGET_PER_TICK = 128;
    /** Maximum canonical elements {@link #diagnoseFailure()} may recheck. */
    private static final int STATEFUL_DIAGNOSTIC_CHECK_BUDGET = 8192;
    /** Maximum mismatch records sealed in a failure summary. */
    private static final int STATEFUL_DIAGNOSTIC_MISMATCH_LIMIT = 16;

    /**
     * Fixed at construction; the controller's position comes from tile and anchors every piece
     * iteration.
     */
    private final WorldServer world;
    private final MTEMultiBlockBase controller;
    private final IGregTechTileEntity tile;
    /**
     * Passed to placeBlock for every cell, and also used to choose the turbine piece.
     */
    private final ItemStack trigger;
    /**
     * Every planned position, in iteration order across all pieces. Nothing removes duplicates, so
     * a position reached by two pieces appears twice.
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Identity-keyed, so two distinct element objects that compare equal still get separate
     * groups.
     */
    private final Map<IStructureElement, List<Cell>> elementGroups = new IdentityHashMap<>();
    /**
     * First-seen order of the group keys, because IdentityHashMap iteration has no stable order;
     * install depends on this order.
     */
    private final List<IStructureElement> elementOrder = new ArrayList<>();
    /**
     * Index of the next cell to place; it equals cells.size() once building is complete.
     */
    private int cursor;
    private int placed;
    /**
     * Counts cells where placeBlock returned false and check also failed. A cell that was not
     * placed but already checks true is counted in neither total.
     */
    private int failed;

    /** Runs the controller's own structure check and records its timing. */
    static boolean checkStructure(MTEMultiBlockBase controller, IGregTechTileEntity tile) {
        // end runs in finally, so the timing is recorded even when checkStructure throws.
        long started = TestLabPerformance.begin();
        try {
            return controller.checkStructure(true, tile);
        } finally {
            TestLabPerformance.end("structure.canonicalCheck", started);
        }
    }

    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case. An
     * unset property selects the normal definitions.
     */
    TestLabStructure(WorldServer world, MTEMultiBlockBase controller, ItemStack trigger) throws Exception {
        this(world, controller, trigger, Boolean.getBoolean("gtsr.testlab.motionShape"));
    }

    TestLabStructure(WorldServer world, MTEMultiBlockBase controller, ItemStack trigger, boolean useMotionShapes)
        throws Exception {
        this.world = world;
        this.controller = controller;
        tile = controller.getBaseMetaTileEntity();
        this.trigger = trigger;
        // Non-V2 critical machines use the fixed offsets 7, 35 and 1.
        if (controller instanceof MTECriticalMachine critical) {
            // V2 geometry anchors the piece at the highest voxel relative to the controller.
            int maxY = 35;
            // maxY starts at 0, so voxels lying entirely below zero still give 0. If the top voxel
            // is at y 12 and the controller is at y 4, the vertical offset becomes 12 - 4 = 8.
            if (CriticalGeometry.isV2(critical.getCriticalState())) {
                maxY = 0;
                for (CriticalGeometry.Voxel v : CriticalLoomStructure.voxels(critical.getCriticalState())) {
                    maxY = Math.max(maxY, v.y);
                }
            }
            boolean v2 = CriticalGeometry.isV2(critical.getCriticalState());
            piece("critical_loom", v2 ? CriticalStructureAlignment.controllerA(critical.isKindSelector()) : 7,
                v2 ? maxY - critical.getCriticalState().getControllerY() : 35,
                v2 ? CriticalStructureAlignment.controllerC(critical.isKindSelector()) : 1);
        } else if (controller instanceof MTESteamMineralLogisticsCluster) {
            // This class is tested before MTEClusterUnitBase, so it takes the static offsets even
            // if it would also match the branch below.
            piece("main", ClusterStructureDef.mainOffsetA(), ClusterStructureDef.mainOffsetB(),
                ClusterStructureDef.mainOffsetC());
        } else if (controller instanceof MTEClusterUnitBase) {
            // invokeInt searches superclasses and non-public methods. A missing getter throws,
            // which aborts construction.
            piece("main", invokeInt(controller, "getStructureOffsetA"), invokeInt(controller, "getStructureOffsetB"),
                invokeInt(controller, "getStructureOffsetC"));
        } else if (controller instanceof MTEMegaSteamTurbineArray) {
            // The piece name comes from the trigger's extra stacks, so different triggers can
            // select different turbine pieces at the same fixed offsets.
            piece(MegaSteamTurbineStructureDef.piece(
                MegaSteamTurbineStructureDef.constructExtraStacks(trigger)), 25, 22, 1);
        } else {
            // Motion shapes are used only when the flag is set and the visual id is one of these
            // two. The early return skips the reflective offset fields entirely.
            if (useMotionShapes && controller instanceof MachineVisualHost host
                && (host.visualDefinition().id.equals("air_compressor")
                || host.visualDefinition().id.equals("atmospheric_centrifuge"))) {
                MachineVisualDefinition shape = host.visualDefinition();
                piece("motion", shape.offset(0), shape.offset(1), shape.offset(2));
                return;
            }
            // Each call tries its first field name before its second. If neither is found it
            // throws, and no pieces are scanned.
            int horizontal = readInt(controller, "HORIZONTAL_OFF_SET", "OFFSET_X");
            int vertical = readInt(controller, "VERTICAL_OFF_SET", "OFFSET_Y");
            int depth = readInt(controller, "DEPTH_OFF_SET", "OFFSET_Z");
            // Hubs are built from several pieces; place each of them.
            if (controller instanceof MTESteamHubArray) {
                // Cap, base and stack share the horizontal and depth offsets but use vertical
                // offsets of -1, the read value and 1. Piece order fixes cell order, so cap cells
                // are placed first.
                piece("cap", horizontal, -1, depth);
                piece("base", horizontal, vertical, depth);
                piece("stack", horizontal, 1, depth);
            } else if (controller instanceof MTEWaterHubArray) {
                // Water hubs use the same base and stack layout without a cap piece.
                piece("base", horizontal, vertical, depth);
                piece("stack", horizontal, 1, depth);
            } else {
                piece("main", horizontal, vertical, depth);
            }
        }
    }

    /** Formally iterate one named piece of the real StructureDefinition. */
    void piece(String piece, int a, int b, int offset) throws Exception {
        long started = TestLabPerformance.begin();
        try {
            pieceInternal(piece, a, b, offset);
        } finally {
            TestLabPerformance.end("structure.definitionScan", started);
        }
    }

    private void pieceInternal(String piece, int a, int b, int offset) throws Exception {
        // getStructureDefinition is looked up with getMethod, so it must be public. The definition
        // is reread on every piece call.
        @SuppressWarnings("unchecked")
        IStructureDefinition<MTEMultiBlockBase> definition =
            ((IStructureDefinition<MTEMultiBlockBase>) controller.getClass().getMethod("getStructureDefinition")
                .invoke(controller));
        // The cast requires an MTEEnhancedMultiBlockBase for the facing; any other controller
        // fails here with ClassCastException.
        definition.iterate(piece, world,
            ((MTEEnhancedMultiBlockBase<?>) controller).getExtendedFacing(), tile.getXCoord(), tile.getYCoord(),
            tile.getZCoord(), a, b, offset, (e, w, x, y, z, ba, bb, bo) -> {
                // The controller's own position never enters cells, so neither placement nor hatch
                // installation can overwrite it.
                if (x == tile.getXCoord() && y == tile.getYCoord() && z == tile.getZCoord()) {
                    return true; // the already-placed controller is not redefined
                }
                Cell cell = new Cell(e, piece, x, y, z);
                cells.add(cell);
                // A new element gets an empty group and a place in elementOrder exactly once.
                if (!elementGroups.containsKey(e)) {
                    elementGroups.put(e, new ArrayList<>());
                    elementOrder.add(e);
                }
                elementGroups.get(e).add(cell);
                return true;
            });
    }

    /** Place at most 128 canonical elements; returns true once complete. */
    boolean buildTick() {
        long started = TestLabPerformance.begin();
        try {
            return buildTickInternal();
        } finally {
            TestLabPerformance.end("structure.placeBatch", started);
        }
    }

    private boolean buildTickInternal() {
        int count = 0;
        // The post-increment lets exactly 128 iterations through before the budget stops the loop.
        // The cursor bound stops it earlier on the last batch.
        while (count++ < ELEMENT_BUDGET_PER_TICK && cursor < cells.size()) {
            Cell cell = cells.get(cursor);
            // Each position is handed to TestLabFixtures before anything there is changed.
            TestLabFixtures.track(world, cell.x, cell.y, cell.z);
            if (cell.element.placeBlock(controller, world, cell.x, cell.y, cell.z, trigger)) {
                placed++;
            } else if (!cell.element.check(controller, world, cell.x, cell.y, cell.z)) {
                failed++;
            }
            // The cursor advances whatever the outcome, so a rejected cell is never retried.
            cursor++;
        }
        // Also true on the first call when no cells were planned.
        return cursor == cells.size();
    }

    /** Replace one real non-controller element with a real hatch and recheck. */
    IGregTechTileEntity install(int mteId) throws Exception {
        long started = TestLabPerformance.begin();
        try {
            return installInternal(mteId);
        } finally {
            TestLabPerformance.end("structure.hatchInstall", started);
        }
    }

    private IGregTechTileEntity installInternal(int mteId) throws Exception {
        // Each element gets at most one attempt: the first cell in its group that fails the
        // func_147437_c test and holds no tile entity.
        for (IStructureElement element : elementOrder) {
            List<Cell> group = elementGroups.get(element);
            Cell target = null;
            for (Cell cell : group) {
                if (!world.func_147437_c(cell.x, cell.y, cell.z)
                    && world.func_147438_o(cell.x, cell.y, cell.z) == null) {
                    target = cell;
                    break;
                }
            }
            if (target == null) {
                continue;
            }
            Cell cell = target;
            // The block and meta are saved before the machine replaces them, so a refused hatch
            // can be reverted.
            Block oldBlock = world.func_147439_a(cell.x, cell.y, cell.z);
            int oldMeta = world.func_72805_g(cell.x, cell.y, cell.z);
            IGregTechTileEntity hatch = TestLabFixtures.machine(world, cell.x, cell.y, cell.z, mteId);
            boolean accepted;
            // A redstone hatch is accepted only if the full structure forms and the hatch reports
            // this exact controller.
            if (hatch.getMetaTileEntity() instanceof MTEGTSRRedstoneHatch redstone) {
                // Redstone hatches count only if the full structure forms with them attached to this controller.
                accepted = checkStructure(controller, tile) && redstone.getController() == controller;
            } else {
                // Hatches are cleared first, so attached can only find the new hatch if this
                // element check registered it.
                controller.clearHatches();
                accepted = cell.element.check(controller, world, cell.x, cell.y, cell.z)
                    && attached(controller, hatch.getMetaTileEntity());
            }
            if (accepted) {
                return hatch;
            }
            // Never keep a hatch that did not attach; restore the original block.
            world.func_147475_p(cell.x, cell.y, cell.z);
            world.func_147465_d(cell.x, cell.y, cell.z, oldBlock, oldMeta, 2);
        }
        // Reached when no element accepted the hatch; null tells the caller nothing was installed.
        controller.clearHatches();
        return null;
    }

    private static boolean attached(MTEMultiBlockBase controller, IMetaTileEntity candidate)
        throws IllegalAccessException {
        // Hub controllers accept steam storage units and cache nodes without searching any
        // collection.
        if (controller instanceof IHubController
            && (candidate instanceof MTESteamStorageUnit || candidate instanceof IHubCacheNode)) {
            return true;
        }
        // Look for the hatch in any instance collection of the controller.
        for (Class<?> type = controller.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Collection.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                Collection<?> values = (Collection<?>) field.get(controller);
                if (values != null && (values.contains(candidate)
                    || values.contains(candidate.getBaseMetaTileEntity()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example "elements=300 placed=290 rejected=4 cursor=300". placed + rejected can be less
     * than cursor because cells that already matched are counted in neither.
     */
    String describe() {
        return "elements=" + cells.size() + " placed=" + placed + " rejected=" + failed
            + " cursor=" + cursor;
    }

    /**
     * Build a bounded local explanation for a failed real-structure build.
     *
     * <p>Rechecks planned elements up to the check budget and mismatch limit, reports
     * each local mismatch with its piece, element, position and placed block state,
     * and finally reruns the canonical formation check.</p>
     */
    String diagnoseFailure() {
        // nativeErrors and portSummary are read before clearHatches below, so they reflect the
        // state left by the last structure check. nativeRechecks=1 is a literal.
        StringBuilder out = new StringBuilder("structureDiagnostic{")
            .append("checkBudget=").append(STATEFUL_DIAGNOSTIC_CHECK_BUDGET)
            .append(" mismatchLimit=").append(STATEFUL_DIAGNOSTIC_MISMATCH_LIMIT)
            .append(" nativeRechecks=1")
            .append(" plannedElements=").append(cells.size())
            .append(" nativeErrors=").append(nativeErrors())
            .append(" acceptedPortsAndTiers=").append(portSummary());
        int checked = 0;
        int mismatches = 0;
        try {
            // Clearing hatches lets the element checks below rebuild the hatch lists from nothing.
            controller.clearHatches();
            for (Cell cell : cells) {
                // Stops at 8192 checked cells or 16 mismatches, whichever comes first.
                if (checked >= STATEFUL_DIAGNOSTIC_CHECK_BUDGET
                    || mismatches >= STATEFUL_DIAGNOSTIC_MISMATCH_LIMIT) {
                    break;
                }
                checked++;
                boolean match;
                String error = "";
                try {
                    // An exception from one element becomes a reported mismatch with its text,
                    // instead of ending the scan.
                    match = cell.element.check(controller, world, cell.x, cell.y, cell.z);
                } catch (RuntimeException | LinkageError failure) {
                    match = false;
                    error = " checkException=" + failure.getClass().getName()
                        + ':' + failure.getMessage();
                }
                if (match) {
                    continue;
                }
                mismatches++;
                out.append(" mismatch{")
                    .append("piece=").append(cell.piece)
                    .append(" pos=").append(cell.x).append(',').append(cell.y).append(',').append(cell.z)
                    .append(" element=").append(cell.element.getClass().getName())
                    .append(' ').append(actual(cell.x, cell.y, cell.z)).append(error)
                    .append('}');
            }
            // With no mismatches, the loop can only stop early on the check budget. For example,
            // 10000 clean cells give checked=8192, PARTIAL_NO_LOCAL_MISMATCH_WITHIN_BUDGET and
            // truncated=true.
            out.append(" checked=").append(checked)
                .append(" mismatchesReported=").append(mismatches)
                .append(" classification=").append(mismatches > 0
                    ? "LOCAL_ELEMENT_MISMATCH"
                    : checked == cells.size()
                        ? "GLOBAL_CONSTRAINTS_ALL_PLANNED_ELEMENTS_MATCH"
                        : "PARTIAL_NO_LOCAL_MISMATCH_WITHIN_BUDGET")
                .append(" truncated=").append(checked < cells.size());
        } catch (RuntimeException | LinkageError failure) {
            // Catches failures outside the per-cell checks, such as from clearHatches; whatever
            // text was already built is kept.
            out.append(" diagnosticException=").append(failure.getClass().getName())
                .append(':').append(failure.getMessage());
        } finally {
            // Seal the already-captured facts and obtain canonical structure decision
            // even if rechecking a pathological block throws.
            try {
                // Rerunning the controller's own check rebuilds the state that clearHatches
                // removed, and its result is recorded even after an earlier exception.
                out.append(" restoredNativeFormation=").append(checkStructure(controller, tile));
            } catch (RuntimeException | LinkageError failure) {
                out.append(" nativeRestoreException=").append(failure.getClass().getName())
                    .append(':').append(failure.getMessage());
            }
        }
        return out.append('}').toString();
    }

    private String actual(int x, int y, int z) {
        // Appends the block, its meta and any tile entity. GregTech tiles report their id and MTE
        // class, or "null" when they have no MTE.
        Block block = world.func_147439_a(x, y, z);
        StringBuilder out = new StringBuilder("block=")
            .append(Block.field_149771_c.func_148750_c(block))
            .append(" meta=").append(world.func_72805_g(x, y, z));
        TileEntity actualTile = world.func_147438_o(x, y, z);
        if (actualTile instanceof IGregTechTileEntity actualGTTile) {
            out.append(" gtMteId=").append(actualGTTile.getMetaTileID())
                .append(" gtMteClass=").append(actualGTTile.getMetaTileEntity() == null
                    ? "null"
                    : actualGTTile.getMetaTileEntity().getClass().getName());
        } else if (actualTile != null) {
            out.append(" tileClass=").append(actualTile.getClass().getName());
        }
        return out.toString();
    }

    /**
     * Reads the controller's {@code structureErrors} list from {@link MTEMultiBlockBase}
     * by reflection, with the position and expected-block fields of each error.
     */
    private String nativeErrors() {
        try {
            // The field is private to MTEMultiBlockBase. Any reflective or runtime failure,
            // including a null list, yields "unavailable:" and the exception class.
            Field field = MTEMultiBlockBase.class.getDeclaredField("structureErrors");
            field.setAccessible(true);
            Collection<?> errors = (Collection<?>) field.get(controller);
            StringBuilder out = new StringBuilder("[");
            int count = 0;
            for (Object error : errors) {
                // Sixteen errors are printed; "truncated" is added only when a seventeenth exists.
                if (count++ == 16) {
                    out.append("truncated");
                    break;
                }
                out.append('{').append(error.getClass().getName());
                try {
                    // getId is optional; a missing method or a throwing call leaves the id out
                    // silently.
                    out.append(" id=").append(error.getClass().getMethod("getId").invoke(error));
                } catch (ReflectiveOperationException ignored) {
                }
                Integer x = null, y = null, z = null;
                // Fields are searched up the hierarchy by name. Field.get boxes primitive ints, so
                // int coordinates pass the Integer test.
                for (Class<?> type = error.getClass(); type != null; type = type.getSuperclass()) {
                    for (Field f : type.getDeclaredFields()) {
                        String name = f.getName();
                        if (!(name.equals("x") || name.equals("y") || name.equals("z")
                            || name.equals("expectedBlocks"))) continue;
                        f.setAccessible(true);
                        Object value = f.get(error);
                        out.append(' ').append(name).append('=').append(value);
                        if (value instanceof Integer) {
                            if (name.equals("x")) x = (Integer) value;
                            if (name.equals("y")) y = (Integer) value;
                            if (name.equals("z")) z = (Integer) value;
                        }
                    }
                }
                // The block actually present is appended only when all three coordinates were
                // found.
                if (x != null && y != null && z != null) {
                    out.append(' ').append(actual(x, y, z));
                }
                out.append('}');
            }
            return out.append(']').toString();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return "unavailable:" + failure.getClass().getName();
        }
    }

    /**
     * Bounded summary of controller fields that name ports, tiers or casing and unit
     * counts: collection sizes with sampled entry types, and numeric values.
     */
    private String portSummary() {
        StringBuilder out = new StringBuilder("[");
        int count = 0;
        for (Class<?> type = controller.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // The limit is tested before each field, so once 48 entries exist, the next
                // declared field, relevant or not, ends the summary with "truncated".
                if (count >= 48) {
                    return out.append("truncated]").toString();
                }
                if (Modifier.isStatic(field.getModifiers())) continue;
                String name = field.getName();
                // Locale.ROOT keeps the lowercase match independent of the default locale.
                String lower = name.toLowerCase(Locale.ROOT);
                boolean relevant = lower.contains("hatch") || lower.contains("bus")
                    || lower.contains("steaminput") || lower.contains("steamoutput")
                    || lower.contains("tier") || lower.contains("casingcount")
                    || lower.contains("casingamount") || lower.contains("unitcount");
                if (!relevant) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(controller);
                    if (value instanceof Collection) {
                        Collection<?> values = (Collection<?>) value;
                        Map<String, Integer> classes = new TreeMap<>();
                        int examined = 0;
                        for (Object item : values) {
                            // At most 32 items are typed, and only IMetaTileEntity items count.
                            // The full size is still printed, so a list of 40 shows 40 with
                            // "(typesSampled32)".
                            if (examined++ == 32) break;
                            if (item instanceof IMetaTileEntity) {
                                classes.merge(item.getClass().getName(), 1, Integer::sum);
                            }
                        }
                        out.append(name).append('=').append(values.size()).append(classes)
                            .append(values.size() > 32 ? "(typesSampled32)" : "").append(';');
                        count++;
                    } else if (value instanceof Number) {
                        out.append(name).append('=').append(value).append(';');
                        count++;
                    }
                } catch (IllegalAccessException | RuntimeException ignored) {
                }
            }
        }
        return out.append(']').toString();
    }
    /** Invoke an inherited no-argument method and return its result as an int. */
    static int invokeInt(Object target, String methodName) throws Exception {
        // getDeclaredMethod is tried class by class upward, so the nearest declaration wins even
        // when it is private. The result must be a Number.
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return ((Number) method.invoke(target)).intValue();
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new java.lang.NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }

    /** Read the first inherited int field found among the given names, in order. */
    static int readInt(Object target, String... fieldNames) throws Exception {
        // Names are tried in priority order, each over the whole hierarchy. A first-name field in
        // a superclass therefore beats a second-name field in the subclass.
        for (String name : fieldNames) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return ((Number) field.get(target)).intValue();
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        // Thrown only after every name fails in every class.
        throw new java.lang.NoSuchFieldException(target.getClass().getName() + ":" +
            Arrays.toString(fieldNames));
    }

    /**
     * One planned position with its element and piece name; the piece name is kept only for
     * diagnostic output.
     */
    private static final class Cell {
        final IStructureElement element;
        final String piece;
        final int x, y, z;

        Cell(IStructureElement element, String piece, int x, int y, int z) {
            this.element = element;
            this.piece = piece;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
