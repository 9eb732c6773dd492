/*
 * Tracks which dynamic voxel groups of a controller's structure are actually built in the world.
 * The constructor captures the controller's layout and splits the loom, base, machine and physical
 * plugin models into groups keyed "model:group", and matches reports whether that layout still
 * holds. update compares blocks against those groups under a fixed per-tick budget, keeping a
 * cursor in each group, and publishes a new immutable set only when visibility changes.
 * readyGroups then narrows that set by whether loom and other geometry are ready to draw.
 */
package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.critical.CriticalGeometry;
import com.velvelia.gtsr.common.critical.CriticalLoomStructure;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.util.ForgeDirection;

final class CriticalGroupVisibility {
    /**
     * Cap on voxel comparisons per scan; a group larger than this finishes over several ticks
     * because its cursor is kept between calls.
     */
    private static final int VOXEL_CHECKS_PER_TICK = 512;
    private final List<Group> groups = new ArrayList<>();
    private final Set<String> visible = new HashSet<>();
    private final String loomSlug;
    private final String structureId;
    private final CriticalMachineKind machineKind;
    private final CriticalTier tier;
    private final double originX;
    private final double originZ;
    private final int originY;
    private final int parallelPlugins;
    private final int speedPlugins;
    private final int efficiencyPlugins;
    private final ForgeDirection facing;
    private final boolean installation;
    /**
     * Immutable copy of visible handed to callers; it is replaced only when visibility changes, so
     * its identity stays stable in between.
     */
    private Set<String> snapshot = Collections.emptySet();
    /**
     * Last input, flags and result of readyGroups; the input is compared by reference, so repeated
     * calls with the same snapshot reuse one filtered set.
     */
    private Set<String> filteredSource;
    private Set<String> filteredSnapshot;
    private boolean filteredGeometryReady;
    private boolean filteredLoomReady;
    private int nextGroup;
    /**
     * Starts at the minimum so the first update always scans.
     */
    private long nextCheck = Long.MIN_VALUE;
    /**
     * Validation state seen by the previous scan, used to detect a drop from validated to not
     * validated.
     */
    private boolean lastValidated;

    /**
     * Captures every value matches compares later, then builds the groups: the loom model always,
     * and base, machine and plugin models only when hasInstallation holds.
     */
    CriticalGroupVisibility(CriticalMachineState controller) {
        this.loomSlug = CriticalGeometry.visualLoomSlug(controller);
        this.structureId = controller.getStructureId();
        this.machineKind = controller.getMachineKind();
        this.tier = controller.getTier();
        this.facing = controller.getStructureFacing();
        this.originX = controller.getMeshOriginX();
        this.originY = controller.getOriginY();
        this.originZ = controller.getMeshOriginZ();
        this.parallelPlugins = controller.getParallelPlugins();
        this.speedPlugins = controller.getSpeedPlugins();
        this.efficiencyPlugins = controller.getEfficiencyPlugins();
        this.installation = hasInstallation(controller);
        this.lastValidated = controller.isStructureValidated();
        add(CriticalGeometry.visualLoomSlug(controller));
        if (hasInstallation(controller)) {
            add(CriticalGeometry.visualBaseSlug(controller));
            add(CriticalGeometry.visualMachineSlug(controller));
            if (controller.hasPhysicalPlugins()) {
                // Plugin voxels are keyed by model and group together because one plugin list
                // mixes models; insertion order keeps the scan order stable, and every group gets
                // at least one voxel, which update relies on.
                Map<String, List<CriticalGeometry.Voxel>> plugins = new LinkedHashMap<>();
                for (CriticalGeometry.Voxel voxel : CriticalGeometry.physicalPlugins(controller))
                    if (CriticalGeometry.isDynamic(voxel.model, voxel.group))
                        plugins.computeIfAbsent(voxel.model + ':' + voxel.group, ignored -> new ArrayList<>()).add(voxel);
                for (Map.Entry<String, List<CriticalGeometry.Voxel>> entry : plugins.entrySet())
                    groups.add(new Group(entry.getKey(), entry.getValue()));
            }
        }
    }

    private static boolean hasInstallation(CriticalMachineState controller) {
        // An installation needs a non-empty structure id and a non-zero state.
        return !controller.getStructureId().isEmpty() && controller.getState() != 0;
    }

    /**
     * Validation is left out because update follows it itself; origins are compared exactly, so
     * any shift fails the match.
     */
    boolean matches(CriticalMachineState controller) {
        return loomSlug.equals(CriticalGeometry.visualLoomSlug(controller)) && structureId.equals(controller.getStructureId())
                && machineKind == controller.getMachineKind() && tier == controller.getTier()
                && installation == hasInstallation(controller)
                && facing == controller.getStructureFacing()
                && originX == controller.getMeshOriginX() && originY == controller.getOriginY()
                && originZ == controller.getMeshOriginZ()
                && parallelPlugins == controller.getParallelPlugins()
                && speedPlugins == controller.getSpeedPlugins()
                && efficiencyPlugins == controller.getEfficiencyPlugins();
    }

    /**
     * Adds one group per dynamic group name in first-seen order, keyed "slug:group".
     */
    private void add(String slug) {
        CriticalGeometry.Model model = CriticalGeometry.getModel(slug);
        Map<String, List<CriticalGeometry.Voxel>> indexed = new LinkedHashMap<>();
        for (CriticalGeometry.Voxel voxel : model.voxels)
            if (CriticalGeometry.isDynamic(slug, voxel.group))
                indexed.computeIfAbsent(voxel.group, ignored -> new ArrayList<>()).add(voxel);
        for (Map.Entry<String, List<CriticalGeometry.Voxel>> entry : indexed.entrySet())
            groups.add(new Group(slug + ":" + entry.getKey(), entry.getValue()));
    }

    Set<String> update(final CriticalMachineState controller) {
        long now = controller.getWorldObj().func_82737_E();
        // Calls made at the same world time return the previous snapshot without work.
        if (now < nextCheck) return snapshot;
        nextCheck = now + 1L;
        // Losing validation drops all partial progress, so scanning restarts from the first voxel
        // of the first group.
        if (lastValidated && !controller.isStructureValidated()) {
            nextGroup = 0;
            for (Group group : groups) group.cursor = 0;
        }
        lastValidated = controller.isStructureValidated();
        boolean changed = false;
        int remaining = VOXEL_CHECKS_PER_TICK;
        // A group's pass ends at its first missing voxel or after its last voxel matches; the loop
        // stops when the budget is spent or every group has ended one pass in this call.
        for (int completed = 0; remaining > 0 && completed < groups.size() && !groups.isEmpty();) {
            Group group = groups.get(nextGroup);
            CriticalGeometry.Voxel voxel = group.voxels.get(group.cursor);
            int x = controller.blockWorldX(voxel), y = controller.blockWorldY(voxel.y), z = controller.blockWorldZ(voxel);
            // Nothing counts as present unless func_72899_e holds there; loom voxels then defer to
            // CriticalLoomStructure, others need the exact block and meta.
            boolean present = controller.getWorldObj().func_72899_e(x, y, z)
                    && (group.loom ? CriticalLoomStructure.matchesVoxel(controller, voxel)
                    : controller.getWorldObj().func_147439_a(x, y, z) == voxel.block
                    && controller.getWorldObj().func_72805_g(x, y, z) == voxel.meta);
            remaining--;
            // One mismatch hides the group at once; for a 3-voxel group with a wrong second voxel,
            // it is removed after 2 checks and rescanned from voxel 0.
            if (!present) {
                changed |= visible.remove(group.key);
                group.cursor = 0;
                nextGroup = (nextGroup + 1) % groups.size();
                completed++;
            } else if (++group.cursor == group.voxels.size()) {
                changed |= visible.add(group.key);
                group.cursor = 0;
                nextGroup = (nextGroup + 1) % groups.size();
                completed++;
            }
        }
        if (changed) snapshot = Collections.unmodifiableSet(new HashSet<>(visible));
        return snapshot;
    }

    /**
     * Both flags set returns source itself; otherwise loom groups survive only with loomReady and
     * the rest only with geometryReady. With loomSlug "L", source {"L:a", "m:b"}, geometry not
     * ready and loom ready gives {"L:a"}.
     */
    Set<String> readyGroups(Set<String> source, boolean geometryReady, boolean loomReady) {
        if (geometryReady && loomReady) return source;
        if (source == filteredSource && geometryReady == filteredGeometryReady && loomReady == filteredLoomReady)
            return filteredSnapshot;
        Set<String> allowed = new HashSet<>();
        String prefix = loomSlug + ':';
        for (String group : source) {
            // Loom means keyed under this controller's loom slug or containing ":loom_"; this
            // differs from Group.loom, which only chooses how voxels are matched.
            boolean loomGroup = group.startsWith(prefix) || group.contains(":loom_");
            if (loomGroup ? loomReady : geometryReady) allowed.add(group);
        }
        filteredSource = source;
        filteredGeometryReady = geometryReady;
        filteredLoomReady = loomReady;
        filteredSnapshot = Collections.unmodifiableSet(allowed);
        return filteredSnapshot;
    }

    /**
     * One unit of scanning; cursor is the index of the next voxel to check and is reset to 0
     * whenever a pass ends.
     */
    private static final class Group {
        final String key;
        final List<CriticalGeometry.Voxel> voxels;
        final boolean loom;
        int cursor;

        Group(String key, List<CriticalGeometry.Voxel> voxels) {
            this.key = key;
            this.voxels = voxels;
            loom = key.startsWith("loom:") || key.startsWith("v2_loom:") || key.startsWith("v2_v25_loom:")
                    || key.startsWith("v2_v27_loom:") || key.startsWith("v2_v30_loom:") || key.startsWith("v2_legacy_loom:");
        }
    }
}
