/*
 * Works out which moving part groups of a machine visual have room to move. For each group it
 * derives, in definition-local block coordinates, the cells its motion passes through. It caches
 * these per definition, along with per-facing Plans that turn members, swept cells, pivot and axis
 * into the facing's orientation. safeGroups then tests a placed entry against the world and marks
 * a group usable only when every member passes its checks and every swept cell passes the air
 * checks. Both caches are private, static, identity-keyed and never cleared, so work is reused
 * only for the same definition instance.
 */
package com.velvelia.gtsr.client.machinevisual;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSpace;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.World;

final class MachineVisualClearance {

    /**
     * Tolerance for float comparisons. It keeps cells that only touch a boundary exactly out of
     * the sweep, and stops rounding from shifting first and last results.
     */
    private static final double EPS = 1e-7;
    /**
     * Sweep cells per definition, one array of x,y,z triples per group, shared by every facing of
     * that definition.
     */
    private static final Map<MachineVisualDefinition, int[][]> SWEEPS = new IdentityHashMap<>();
    /**
     * Plans per definition and facing; the inner map is a plain HashMap keyed by facing.
     */
    private static final Map<MachineVisualDefinition, Map<ExtendedFacing, Plan>> PLANS = new IdentityHashMap<>();
    /**
     * Cache-miss counters: sweepBuilds rises once per new definition, and orientationBuilds once
     * per new definition-facing pair.
     */
    static long sweepBuilds;
    static long orientationBuilds;

    private MachineVisualClearance() {}

    /**
     * Looks up or builds the Plan for a pair. On the first facing of a definition it also compiles
     * that definition's sweeps, so a later facing reuses them and only adds a Plan.
     */
    static Plan plan(MachineVisualDefinition definition, ExtendedFacing facing) {
        return PLANS.computeIfAbsent(definition, ignored -> new HashMap<>())
                .computeIfAbsent(facing, ignored -> {
                    int[][] sweeps = SWEEPS.computeIfAbsent(definition, source -> {
                        sweepBuilds += 1;
                        int[][] compiled = new int[source.groups.size()][];
                        for (int i = 0; i < compiled.length; i++) compiled[i] = sweep(source.groups.get(i));
                        return compiled;
                    });
                    orientationBuilds += 1;
                    return new Plan(definition, facing, sweeps);
                });
    }

    /**
     * Returns the subset of wanted, one bit per group index, whose groups pass all checks now. For
     * example, wanted 0b101 tests only groups 0 and 2, and if group 2 fails the result is 0b001.
     */
    static int safeGroups(MachineVisualClient.Entry entry, int wanted) {
        World world = entry.world;
        int mask = 0;
        for (int index = 0; index < entry.geometry.groups.length; index++) {
            int bit = 1 << index;
            if ((wanted & bit) == 0) continue;
            GroupGeometry geometry = entry.geometry.groups[index];
            MachineVisualDefinition.Group group = entry.definition.groups.get(index);
            boolean valid = true;
            // Members are stored as flat triples, so i/3 is the member index. This relies on
            // entry.geometry having been built from entry.definition, whose member order
            // GroupGeometry keeps.
            for (int i = 0; i < geometry.members.length; i += 3) {
                int x = entry.originX + geometry.members[i];
                int y = entry.originY + geometry.members[i + 1];
                int z = entry.originZ + geometry.members[i + 2];
                // The counters tally work per check: up to four world queries per member and two
                // per air cell, stopping at the first failure.
                MachineVisualClient.clearanceMemberChecks += 1;
                MachineVisualClient.clearanceWorldQueries += 1;
                if (!world.func_72899_e(x, y, z)) {
                    valid = false;
                    break;
                }
                MachineVisualClient.clearanceWorldQueries += 1;
                if (world.func_147438_o(x, y, z) != null) {
                    valid = false;
                    break;
                }
                MachineVisualClient.clearanceWorldQueries += 2;
                if (!group.members.get(i / 3).matches(
                        world.func_147439_a(x, y, z), world.func_72805_g(x, y, z))) {
                    valid = false;
                    break;
                }
            }
            // Air cells are checked only once all members pass; a failure in either loop leaves
            // the group's bit clear.
            if (valid) {
                for (int i = 0; i < geometry.air.length; i += 3) {
                    int x = entry.originX + geometry.air[i];
                    int y = entry.originY + geometry.air[i + 1];
                    int z = entry.originZ + geometry.air[i + 2];
                    MachineVisualClient.clearanceAirChecks += 1;
                    MachineVisualClient.clearanceWorldQueries += 1;
                    if (!world.func_72899_e(x, y, z)) {
                        valid = false;
                        break;
                    }
                    MachineVisualClient.clearanceWorldQueries += 1;
                    if (!world.func_147437_c(x, y, z)) {
                        valid = false;
                        break;
                    }
                }
                if (valid) mask |= bit;
            }
        }
        return mask;
    }

    /**
     * Returns the cells a group's motion can pass through, minus its own member cells, as flat
     * x,y,z triples in definition-local coordinates. Kinds other than rotate_y and rotate_z are
     * treated as translations along axis.
     */
    private static int[] sweep(MachineVisualDefinition.Group group) {
        Set<Long> members = new LinkedHashSet<>();
        Set<Long> sweep = new LinkedHashSet<>();
        // Member keys are collected first so they can be removed at the end. LinkedHashSet keeps
        // output order stable and drops duplicates where swept ranges overlap.
        for (MachineVisualDefinition.Cell cell : group.members) members.add(key(cell.x, cell.y, cell.z));
        if (group.kind.equals("rotate_y")) {
            double radius2 = 0;
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (MachineVisualDefinition.Cell cell : group.members) {
                double x = Math.abs(cell.x - group.pivotX) + 0.5;
                double z = Math.abs(cell.z - group.pivotZ) + 0.5;
                // radius2 is the squared distance from the pivot to the farthest member block
                // corner in the XZ plane. For pivot 0,0 and a single member at x=1, z=0, it is
                // 1.5*1.5+0.5*0.5 = 2.5.
                radius2 = Math.max(radius2, x * x + z * z);
                minY = Math.min(minY, cell.y - 0.5);
                maxY = Math.max(maxY, cell.y + 0.5);
            }
            // Inclusion is conservative at block-box boundaries so tangential clearance also
            // rejects the full rotation.
            double radius = Math.sqrt(radius2);
            // The bounds cover every column whose block box meets the disc's bounding square. With
            // the example radius of about 1.58, first gives -2 and last gives 2 on both axes.
            for (int x = first(group.pivotX - radius); x <= last(group.pivotX + radius); x++) {
                for (int z = first(group.pivotZ - radius); z <= last(group.pivotZ + radius); z++) {
                    double dx = Math.max(0, Math.abs(x - group.pivotX) - 0.5);
                    double dz = Math.max(0, Math.abs(z - group.pivotZ) - 0.5);
                    // Columns whose nearest point is at or beyond the radius are skipped. In the
                    // example, column (2,0) has distance squared 2.25 and is kept, while (2,1) has
                    // 2.5 and is skipped.
                    if (dx * dx + dz * dz >= radius2 - EPS) continue;
                    // Each kept column is filled over the group's whole height, from its lowest to
                    // its highest member layer.
                    for (int y = first(minY); y <= last(maxY); y++) sweep.add(key(x, y, z));
                }
            }
        } else if (group.kind.equals("rotate_z")) {
            // Rotation about Z is handled one Z layer at a time, each layer using the largest
            // corner radius of its own members, so a layer sweeps only its own disc.
            Map<Integer, Double> slices = new LinkedHashMap<>();
            for (MachineVisualDefinition.Cell cell : group.members) {
                double x = Math.abs(cell.x - group.pivotX) + 0.5;
                double y = Math.abs(cell.y - group.pivotY) + 0.5;
                slices.merge(cell.z, x * x + y * y, Math::max);
            }
            for (Map.Entry<Integer, Double> slice : slices.entrySet()) {
                double radius2 = slice.getValue();
                double radius = Math.sqrt(radius2);
                for (int x = first(group.pivotX - radius); x <= last(group.pivotX + radius); x++) {
                    for (int y = first(group.pivotY - radius); y <= last(group.pivotY + radius); y++) {
                        double dx = Math.max(0, Math.abs(x - group.pivotX) - 0.5);
                        double dy = Math.max(0, Math.abs(y - group.pivotY) - 0.5);
                        // Uses the same nearest-point test as rotate_y, in the XY plane at this
                        // layer's Z.
                        if (dx * dx + dy * dy < radius2 - EPS) sweep.add(key(x, y, slice.getKey()));
                    }
                }
            }
        } else {
            // Only the component named by axis gets travel. An unrecognised axis gives zero
            // travel, so the sweep holds just the members and ends up empty after their removal.
            double dx = group.axis.equals("x") ? group.travel : 0;
            double dy = group.axis.equals("y") ? group.travel : 0;
            double dz = group.axis.equals("z") ? group.travel : 0;
            for (MachineVisualDefinition.Cell cell : group.members) {
                // Each member's box is stretched by travel in the direction of its sign. For x=5
                // and travel 2 the range is first(4.5)=5 to last(7.5)=7; for travel -2 it is 3 to
                // 5.
                for (int x = first(cell.x - .5 + Math.min(0, dx)); x <= last(cell.x + .5 + Math.max(0, dx)); x++)
                    for (int y = first(cell.y - .5 + Math.min(0, dy)); y <= last(cell.y + .5 + Math.max(0, dy)); y++)
                        for (int z = first(cell.z - .5 + Math.min(0, dz)); z <= last(cell.z + .5 + Math.max(0, dz)); z++)
                            sweep.add(key(x, y, z));
            }
        }
        // Removing the members leaves only the cells that must be empty for the motion.
        sweep.removeAll(members);
        int[] cells = new int[sweep.size() * 3];
        int i = 0;
        for (long cell : sweep) {
            // Shifting a 21-bit field to the top and arithmetic-shifting it back sign-extends it,
            // so key(-1, 2, 3) decodes back to -1, 2, 3. Coordinates outside -1048576 to 1048575
            // wrap.
            cells[i++] = (int) (cell << 1 >> 43);
            cells[i++] = (int) (cell << 22 >> 43);
            cells[i++] = (int) (cell << 43 >> 43);
        }
        return cells;
    }

    /**
     * Gives the index of the first cell whose unit box, centred on the integer, extends past min.
     * A min exactly on a boundary, such as 2.5, gives 3, not 2.
     */
    private static int first(double min) {
        return (int) Math.floor(min + 0.5 + EPS);
    }

    /**
     * Gives the index of the last cell whose box starts below max: 2.5 gives 2 and 2.7 gives 3.
     * Together, first and last bound the cells that overlap the open interval (min, max).
     */
    private static int last(double max) {
        return (int) Math.ceil(max + 0.5 - EPS) - 1;
    }

    /**
     * Packs three 21-bit two's-complement fields into one long for set membership.
     */
    private static long key(int x, int y, int z) {
        return (x & 0x1FFFFFL) << 42 | (y & 0x1FFFFFL) << 21 | (z & 0x1FFFFFL);
    }

    /**
     * Holds everything needed to place a definition's groups in one facing; plan builds it once
     * and caches it.
     */
    static final class Plan {
        /**
         * Images of the unit X, Y and Z vectors under the facing.
         */
        final int[] x;
        final int[] y;
        final int[] z;
        final GroupGeometry[] groups;
        final double handedness;

        Plan(
                MachineVisualDefinition definition,
                ExtendedFacing facing,
                int[][] sweeps) {
            x = MachineVisualSpace.transform(facing, 1, 0, 0);
            y = MachineVisualSpace.transform(facing, 0, 1, 0);
            z = MachineVisualSpace.transform(facing, 0, 0, 1);
            handedness = MachineVisualSpace.handedness(facing);
            // Entries are indexed like definition.groups and sweeps, which safeGroups relies on.
            groups = new GroupGeometry[definition.groups.size()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new GroupGeometry(definition.groups.get(i), facing, sweeps[i]);
            }
        }
    }

    static final class GroupGeometry {
        final int[] members;
        final int[] air;
        final double[] pivot;
        final double[] axis;

        /**
         * Transforms each member into a facing-relative offset stored at i*3, keeping definition
         * order so safeGroups can pair triples with definition members.
         */
        GroupGeometry(MachineVisualDefinition.Group group, ExtendedFacing facing, int[] sweep) {
            members = new int[group.members.size() * 3];
            for (int i = 0; i < group.members.size(); i++) {
                MachineVisualDefinition.Cell cell = group.members.get(i);
                int[] p = MachineVisualSpace.transform(facing, cell.x, cell.y, cell.z);
                System.arraycopy(p, 0, members, i * 3, 3);
            }
            // air holds one transformed triple per sweep triple, in the same order.
            air = new int[sweep.length];
            for (int i = 0; i < sweep.length; i += 3) {
                int[] p = MachineVisualSpace.transform(
                        facing, sweep[i], sweep[i + 1], sweep[i + 2]);
                System.arraycopy(p, 0, air, i, 3);
            }
            pivot = MachineVisualSpace.transform(
                    facing, group.pivotX, group.pivotY, group.pivotZ);
            // rotate_y always turns about local Y. Other kinds use the unit vector named by axis,
            // which is all zeros if axis is not x, y or z.
            axis = group.kind.equals("rotate_y")
                    ? MachineVisualSpace.transform(facing, 0.0, 1.0, 0.0)
                    : MachineVisualSpace.transform(
                            facing,
                            group.axis.equals("x") ? 1.0 : 0.0,
                            group.axis.equals("y") ? 1.0 : 0.0,
                            group.axis.equals("z") ? 1.0 : 0.0);
        }
    }
}
