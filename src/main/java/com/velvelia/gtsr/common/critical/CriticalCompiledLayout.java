/*
 * Compiles a layout definition and configuration into an immutable set of voxel lists and role
 * lookups, and caches the results. The constructor gathers loom, plugin and optional work port
 * voxels, then merges the layout's voxels into one position-keyed map, where a later put replaces
 * an earlier voxel at the same position. It orders the merged voxels, then tags each voxel with a
 * bitmask of roles and indexes it both by role and by packed position. Callers go through get,
 * forState or v1, which share a small least-recently-used cache guarded by the class lock, so each
 * distinct key is compiled once while it stays cached.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.common.critical.CriticalGeometry.Voxel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable voxel snapshot for one V1 kind or exact V2 assembly. */
public final class CriticalCompiledLayout {

    public enum Role {
        LOOM,
        CONTROLLER,
        HATCH,
        OPTIONAL_WORK_PORT,
        PAID_CHAMBER
    }

    /**
     * Shared copy of the role constants; it must be initialized before ROLE_SETS, whose builder
     * loops over it.
     */
    private static final Role[] ROLE_VALUES = Role.values();
    private static final int CACHE_LIMIT = 8;
    /** Access-ordered, so the eldest entry is the least recently used one. */
    private static final Map<String, CriticalCompiledLayout> CACHE =
            new LinkedHashMap<String, CriticalCompiledLayout>(16, 0.75F, true);
    /**
     * Indexed by role bitmask: entry m holds the roles whose ordinal bits are set in m, so five
     * roles give 32 shared sets.
     */
    private static final List<Set<Role>> ROLE_SETS = roleSets();
    private final List<Voxel> voxels, loom, plugins, optionalPorts, hatchPorts;
    private final Map<Role, List<Voxel>> roleVoxels;
    private final Map<Long, Set<Role>> roles;
    /**
     * Highest y among all merged voxels and among loom voxels only; both are 0 for an empty list.
     */
    private final int top, loomTop;

    private CriticalCompiledLayout(CriticalLayoutDefinition layout, CriticalConfiguration config) {
        List<Voxel> loomSource = new ArrayList<Voxel>(CriticalGeometry.getModel(layout.loomSlug).voxels);
        // V1 looms drop the voxel at the V1 controller position, matching its removal from the
        // merged cells below.
        if (!layout.v2) loomSource.removeIf(v -> v.x == CriticalLayoutDefinition.V1_CONTROLLER_X && v.y == CriticalLayoutDefinition.V1_CONTROLLER_Y && v.z == CriticalLayoutDefinition.V1_CONTROLLER_Z);
        loom = Collections.unmodifiableList(loomSource);
        plugins = layout.v2
                ? Collections.unmodifiableList(CriticalGeometry.compilePhysicalPlugins(config, layout))
                : Collections.<Voxel>emptyList();
        optionalPorts = CriticalGeometry.compileOptionalWorkPorts(layout);
        // Insertion order decides which voxel wins a shared position, because the last put
        // replaces the earlier one. Legacy V2 and V1 put the loom first so other parts override
        // it; non-legacy V2 puts the loom last so it overrides them.
        Map<Long, Voxel> cells = new LinkedHashMap<Long, Voxel>();
        if (!layout.v2 || layout.legacy) put(cells, loom);
        if (layout.v2) {
            put(cells,
                    CriticalGeometry.getModel(layout.baseSlug).voxels);
            put(cells,
                    CriticalGeometry.getModel(layout.machineSlug).voxels);
            put(cells, plugins);
            if (!layout.legacy) put(cells, loom);
        } else {
            put(cells, CriticalGeometry.get(layout.tier, layout.kind));
            cells.remove(Long.valueOf(Voxel.positionKey(CriticalLayoutDefinition.V1_CONTROLLER_X, CriticalLayoutDefinition.V1_CONTROLLER_Y, CriticalLayoutDefinition.V1_CONTROLLER_Z)));
        }
        List<Voxel> ordered = new ArrayList<Voxel>(cells.values());
        // Only V2 is sorted, by stage then y, x and z; V1 keeps merge order.
        if (layout.v2) ordered.sort(Comparator.comparingInt((Voxel v) -> v.stage)
                .thenComparingInt(v -> v.y).thenComparingInt(v -> v.x)
                .thenComparingInt(v -> v.z));
        voxels = Collections.unmodifiableList(ordered);
        top = top(ordered);
        loomTop = top(loom);
        Map<Long, Voxel> ports = new LinkedHashMap<Long, Voxel>();
        Map<Role, List<Voxel>> index = new EnumMap<Role, List<Voxel>>(Role.class);
        for (Role role : ROLE_VALUES) index.put(role, new ArrayList<Voxel>());
        Map<Long, Set<Role>> byPosition = new LinkedHashMap<Long, Set<Role>>();
        // Optional work ports are tagged too but stay out of voxels. If one shares a position with
        // a layout voxel, both appear in the role lists, and the port's roles, when it has any,
        // replace that position's entry.
        List<Voxel> all = new ArrayList<Voxel>(ordered);
        all.addAll(optionalPorts);
        for (Voxel voxel : all) {
            // Example: a voxel that is both loom and hatch gets mask 1 | 4 = 5, which selects the
            // shared set {LOOM, HATCH}.
            int mask = 0;
            if (CriticalLayoutDefinition.isLoom(voxel))
                mask |= 1 << Role.LOOM.ordinal();
            if (CriticalLayoutDefinition.isController(voxel))
                mask |= 1 << Role.CONTROLLER.ordinal();
            if (layout.isHatch(voxel)) {
                mask |= 1 << Role.HATCH.ordinal();
                // Hatch ports are deduplicated by position; the first occurrence fixes the order
                // and a later voxel at the same position replaces it.
                ports.put(voxel.positionKey(), voxel);
            }
            if (CriticalLayoutDefinition.isOptionalWorkPort(voxel))
                mask |= 1 << Role.OPTIONAL_WORK_PORT.ordinal();
            if (CriticalLayoutDefinition.isPaidChamber(voxel))
                mask |= 1 << Role.PAID_CHAMBER.ordinal();
            for (Role role : ROLE_VALUES)
                if ((mask & (1 << role.ordinal())) != 0) index.get(role).add(voxel);
            // Positions with no role are not stored, so roles() answers with an empty set for
            // them.
            if (mask != 0) byPosition.put(voxel.positionKey(), ROLE_SETS.get(mask));
        }
        for (Role role : ROLE_VALUES)
            index.put(role, Collections.unmodifiableList(index.get(role)));
        roleVoxels = Collections.unmodifiableMap(index);
        roles = Collections.unmodifiableMap(byPosition);
        hatchPorts = Collections.unmodifiableList(new ArrayList<Voxel>(ports.values()));
    }

    public static CriticalCompiledLayout forState(CriticalMachineState state) {
        return get(CriticalLayoutDefinition.forState(state), state.getConfiguration());
    }

    /** Cached by layout key, plus the configuration for V2 layouts. */
    public static synchronized CriticalCompiledLayout get(CriticalLayoutDefinition layout,
            CriticalConfiguration config) {
        // V1 keys ignore the configuration; V2 keys append parallel, speed and economy, for
        // example ':2:1:0'.
        String key = layout.cacheKey() + (layout.v2
                ? ":" + config.parallel + ':' + config.speed + ':' + config.economy
                : "");
        CriticalCompiledLayout cached = CACHE.get(key);
        if (cached == null) {
            cached = new CriticalCompiledLayout(layout, config);
            CACHE.put(key, cached);
            // Access order makes the first key the least recently used, so that entry is evicted
            // once a ninth is added.
            if (CACHE.size() > CACHE_LIMIT) CACHE.remove(CACHE.keySet().iterator().next());
        }
        return cached;
    }

    public static CriticalCompiledLayout v1(CriticalTier tier, CriticalMachineKind kind) {
        return get(CriticalLayoutDefinition.select(1, 0, false, tier, kind),
                new CriticalConfiguration(tier, kind, 0, 0, 0));
    }

    public List<Voxel> voxels() { return voxels; }
    public List<Voxel> loomVoxels() { return loom; }
    public List<Voxel> plugins() { return plugins; }
    public List<Voxel> optionalWorkPorts() { return optionalPorts; }
    public List<Voxel> hatchPorts() { return hatchPorts; }
    public List<Voxel> voxels(Role role) { return roleVoxels.get(role); }
    public Set<Role> roles(long position) {
        return roles.getOrDefault(position, Collections.<Role>emptySet());
    }
    public int top() { return top; }
    public int loomTop() { return loomTop; }

    private static List<Set<Role>> roleSets() {
        List<Set<Role>> combinations = new ArrayList<Set<Role>>();
        for (int mask = 0; mask < (1 << ROLE_VALUES.length); mask++) {
            EnumSet<Role> roles = EnumSet.noneOf(Role.class);
            for (Role role : ROLE_VALUES)
                if ((mask & (1 << role.ordinal())) != 0) roles.add(role);
            combinations.add(Collections.unmodifiableSet(roles));
        }
        return Collections.unmodifiableList(combinations);
    }

    private static void put(Map<Long, Voxel> cells, List<Voxel> source) {
        for (Voxel voxel : source) cells.put(voxel.positionKey(), voxel);
    }

    private static int top(List<Voxel> source) {
        int result = 0;
        for (Voxel voxel : source) result = Math.max(result, voxel.y);
        return result;
    }
}
