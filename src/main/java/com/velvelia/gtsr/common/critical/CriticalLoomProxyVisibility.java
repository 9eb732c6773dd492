/*
 * Keeps, for each world, an index of which exact block positions currently hold a dynamic voxel of
 * some render anchor, and answers per-block queries from it. refresh builds a Registration for an
 * anchor, stores one Entry per voxel under WORLDS[world][chunk key][position key], records
 * per-group section bounds and triggers a redraw; remove undoes this. animated is the lookup side,
 * and publishVisibleGroups switches which voxel groups of a registration count as active. The
 * three static maps are shared by all anchors, and an anchor's entries are only valid while its
 * Registration is the one held in ANCHORS.
 */
package com.velvelia.gtsr.common.critical;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Client-side spatial index for dynamic loom voxels driven by render anchors.
 *
 * <p>Entries are keyed by chunk and by position within the chunk, so the
 * renderer can look up the voxel occupying an exact world position. Worlds and
 * anchors are held through weak references.</p>
 */
public final class CriticalLoomProxyVisibility {

    /**
     * Inner maps are ConcurrentHashMaps created by refresh; remove deletes a chunk map as soon as
     * it becomes empty.
     */
    private static final Map<World, Map<Long, Map<Long, Entry>>> WORLDS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * At most one Registration per anchor: refresh replaces it and remove deletes it, and Entry
     * objects point back at the registration that created them.
     */
    private static final Map<TileEntityCriticalRenderAnchor, Registration> ANCHORS = new WeakHashMap<>();
    /**
     * Caches the dynamic voxels per model slug, without plugin counts, so anchors showing the same
     * models share one list.
     */
    private static final Map<String, List<CriticalGeometry.Voxel>> PROXIES = new HashMap<>();

    private CriticalLoomProxyVisibility() {}

    /**
     * Walks world, chunk key and position key; a missing level, a collected or func_145837_r
     * anchor, a hidden loom or an inactive group all give false. The world must be non-null with
     * field_72995_K set.
     */
    public static boolean animated(World world, int x, int y, int z, Block block, int metadata) {
        if (world == null || !world.field_72995_K) return false;
        Map<Long, Map<Long, Entry>> chunks = WORLDS.get(world);
        Map<Long, Entry> blocks = chunks == null ? null : chunks.get(chunkKey(x, z));
        Entry e = blocks == null ? null : blocks.get(positionKey(x, y, z));
        TileEntityCriticalRenderAnchor anchor = e == null ? null : e.anchor.get();
        if (anchor == null || anchor.func_145837_r()
            || !anchor.isLoomVisible()
            || !e.registration.activeGroups.contains(e.group)) return false;
        // Loom voxels are matched through CriticalMaterials; any other voxel requires exactly its
        // block with metadata 0.
        if (CriticalLoomStructure.isLoomVoxel(e.voxel)) {
            return CriticalMaterials.matchesLoomVoxel(block, metadata, e.voxel);
        }
        return block == e.voxel.block && metadata == 0;
    }

    /**
     * Only anchors already registered by refresh are affected, and an identical or equal set is
     * ignored. The given set is stored as it is, so callers should not change it afterwards.
     */
    public static void publishVisibleGroups(TileEntityCriticalRenderAnchor anchor,
                                            Set<String> groups) {
        Registration current = ANCHORS.get(anchor);
        if (current == null) return;
        Set<String> old = current.activeGroups;
        if (old == groups || old.equals(groups)) return;
        current.activeGroups = groups;
        // Dirty groups are the symmetric difference: old {a, b} and new {b, c} give {a, c}, so
        // only sections of groups that appeared or vanished are redrawn.
        Set<String> dirty = new HashSet<>(old);
        dirty.addAll(groups);
        Set<String> intersection = new HashSet<>(old);
        intersection.retainAll(groups);
        dirty.removeAll(intersection);
        current.redrawGroups(dirty);
    }

    /**
     * Does nothing unless the anchor's world is non-null with field_72995_K set. Otherwise it
     * either keeps an unchanged registration or rebuilds it from the anchor's visual state.
     */
    public static void refresh(TileEntityCriticalRenderAnchor anchor) {
        World world = anchor.func_145831_w();
        if (world == null || !world.field_72995_K) return;

        CriticalMachineState state = anchor.getVisualState();
        // The anchor is shown only if it sits exactly at the position CriticalRenderAnchors
        // derives from the state, so only that anchor indexes the voxels.
        boolean visible = !anchor.func_145837_r()
            && anchor.isLoomVisible()
            && anchor.field_145851_c == CriticalRenderAnchors.getX(state)
            && anchor.field_145848_d == CriticalRenderAnchors.getY(state)
            && anchor.field_145849_e == CriticalRenderAnchors.getZ(state);
        Registration old = ANCHORS.get(anchor);
        // The registration is kept if nothing that decides voxel positions or models has changed.
        // The slug includes plugin counts, so a plugin change forces a rebuild.
        if (old != null && visible
            && old.world.get() == world
            && old.x == state.getOriginX()
            && old.y == state.getOriginY()
            && old.z == state.getOriginZ()
            && old.frame == state.getStructureFacing()
            && old.slug.equals(slugs(state))) return;

        // Old entries are always cleared before re-adding, so a moved or rotated structure leaves
        // no stale positions behind.
        remove(anchor);
        if (!visible) return;

        Registration created = new Registration(world, state.getOriginX(),
            state.getOriginY(), state.getOriginZ(),
            state.blockWorldX(0, 0), state.blockWorldZ(0, 0),
            state.getStructureFacing(), slugs(state),
            proxies(state));
        ANCHORS.put(anchor, created);
        Map<Long, Map<Long, Entry>> chunks = WORLDS.computeIfAbsent(world,
            v -> new ConcurrentHashMap<>());
        // A later voxel at the same position replaces an earlier Entry, including one owned by
        // another anchor.
        for (CriticalGeometry.Voxel v : created.voxels) {
            int wx = created.worldX(v);
            int wy = created.y + v.y;
            int wz = created.worldZ(v);
            // Uses the same model:group format as Entry.group, so the names in activeGroups and
            // publishVisibleGroups match these bounds.
            created.record(v.model + ':' + v.group, wx, wy, wz);
            chunks.computeIfAbsent(chunkKey(wx, wz), k -> new ConcurrentHashMap<>())
                .put(positionKey(wx, wy, wz), new Entry(anchor, v, created));
        }
        created.redraw();
    }

    /**
     * The registration is taken out of ANCHORS first, so animated and publishVisibleGroups no
     * longer treat this anchor as registered.
     */
    public static void remove(TileEntityCriticalRenderAnchor anchor) {
        Registration registration = ANCHORS.remove(anchor);
        if (registration == null) return;
        // Emptying the groups makes any Entry that still refers to this registration fail the
        // active-group test in animated.
        registration.activeGroups = Collections.emptySet();
        World world = registration.world.get();
        Map<Long, Map<Long, Entry>> chunks = world == null ? null : WORLDS.get(world);
        if (chunks != null) {
            for (CriticalGeometry.Voxel v : registration.voxels) {
                int wx = registration.worldX(v);
                int wy = registration.y + v.y;
                int wz = registration.worldZ(v);
                long chunkKey = chunkKey(wx, wz);
                long positionKey = positionKey(wx, wy, wz);
                Map<Long, Entry> chunk = chunks.get(chunkKey);
                if (chunk == null) continue;
                Entry current = chunk.get(positionKey);
                // Deletes only entries that still belong to this anchor, so positions taken over
                // by another anchor's later refresh survive.
                if (current != null && current.anchor.get() == anchor) {
                    chunk.remove(positionKey);
                }
                // Prunes the chunk map once empty, keeping WORLDS from growing with dead chunks.
                if (chunk.isEmpty()) chunks.remove(chunkKey);
            }
        }
        // Redraws every touched section so the removed voxels disappear; redrawGroups does nothing
        // if the world has been collected.
        registration.redraw();
    }

    /**
     * Combines the model slugs with parallel, speed and efficiency plugin counts, giving the
     * identity compared in refresh.
     */
    private static String slugs(CriticalMachineState state) {
        return modelSlugs(state)
            + "#plugins=" + state.getParallelPlugins() + ','
            + state.getSpeedPlugins() + ',' + state.getEfficiencyPlugins();
    }

    /**
     * The loom slug alone when the structure id is empty or the state is 0; otherwise the loom,
     * base and machine slugs joined with '|'.
     */
    private static String modelSlugs(CriticalMachineState state) {
        String slug = CriticalGeometry.visualLoomSlug(state);
        if (state.getStructureId().isEmpty() || state.getState() == 0) return slug;
        return slug + "|" + CriticalGeometry.visualBaseSlug(state)
            + "|" + CriticalGeometry.visualMachineSlug(state);
    }

    /**
     * Collects the dynamic voxels of each model named in the slug, then adds dynamic physical
     * plugin voxels when plugins apply.
     */
    private static List<CriticalGeometry.Voxel> proxies(CriticalMachineState state) {
        String slug = modelSlugs(state);
        List<CriticalGeometry.Voxel> base = PROXIES.computeIfAbsent(slug, value -> {
            List<CriticalGeometry.Voxel> result = new ArrayList<>();
            // Splitting on '|' reverses the joining done in modelSlugs, giving one model name per
            // part.
            for (String part : slug.split("\\|")) {
                for (CriticalGeometry.Voxel v : CriticalGeometry.getModel(part).voxels) {
                    if (CriticalGeometry.isDynamic(part, v.group)) result.add(v);
                }
            }
            return result;
        });
        // Without an active structure or physical plugins, the cached list itself is returned;
        // otherwise a copy is extended and wrapped as unmodifiable.
        if (state.getStructureId().isEmpty() || state.getState() == 0 || !state.hasPhysicalPlugins()) {
            return base;
        }
        List<CriticalGeometry.Voxel> result = new ArrayList<>(base);
        for (CriticalGeometry.Voxel v : CriticalGeometry.physicalPlugins(state)) {
            if (CriticalGeometry.isDynamic(v.model, v.group)) result.add(v);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Chunk x in the high 32 bits, chunk z in the low 32 bits; for example x = 17, z = -1 gives
     * chunk (1, -1), that is (1 << 32) | 0xFFFFFFFF.
     */
    private static long chunkKey(int x, int z) {
        return (((long) (x >> 4)) << 32) | ((long) (z >> 4) & 0xFFFFFFFFL);
    }

    /**
     * Packs section x and z into 26 bits each at bit offsets 38 and 12, and section y into the low
     * 12 bits.
     */
    private static long sectionKey(int x, int y, int z) {
        return (((long) x >> 4 & 0x3FFFFFFL) << 38)
            | (((long) z >> 4 & 0x3FFFFFFL) << 12)
            | ((long) y >> 4 & 0xFFFL);
    }

    /**
     * Unique only within one chunk: for x = 17, y = 64, z = -1 it is 64*256 + 1*16 + 15 = 16415.
     */
    private static long positionKey(int x, int y, int z) {
        return ((long) y << 8) | ((long) (x & 15) << 4) | (z & 15);
    }

    /**
     * Describes one indexed anchor: the model origin and facing used to place voxels, the slug
     * compared by refresh, and the bounds used for redraws.
     */
    private static final class Registration {
        final WeakReference<World> world;
        final int x;
        final int y;
        final int z;
        final int blockOriginX;
        final int blockOriginZ;
        final ForgeDirection frame;
        final String slug;
        final List<CriticalGeometry.Voxel> voxels;
        /**
         * Volatile because animated reads it while publishVisibleGroups and remove replace it.
         */
        volatile Set<String> activeGroups = Collections.emptySet();
        /**
         * For each group, the bounding box of its voxels per 16-cube section, stored as {minX,
         * minY, minZ, maxX, maxY, maxZ}.
         */
        final Map<String, Map<Long, int[]>> groupChunks = new HashMap<>();

        Registration(World world, int x, int y, int z,
                     int blockOriginX, int blockOriginZ,
                     ForgeDirection frame,
                     String slug, List<CriticalGeometry.Voxel> voxels) {
            this.world = new WeakReference<>(world);
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockOriginX = blockOriginX;
            this.blockOriginZ = blockOriginZ;
            this.frame = frame;
            this.slug = slug;
            this.voxels = voxels;
        }
        /**
         * Rotates the voxel's model x and z by the facing, then adds the block origin; worldZ does
         * the same for z.
         */
        int worldX(CriticalGeometry.Voxel v) {
            return blockOriginX + CriticalStructureAlignment.rotateX(v.x, v.z, frame);
        }
        int worldZ(CriticalGeometry.Voxel v) {
            return blockOriginZ + CriticalStructureAlignment.rotateZ(v.x, v.z, frame);
        }

        /**
         * Starts a section's box at the first point and widens it with each further voxel of the
         * same group in that section.
         */
        void record(String group, int wx, int wy, int wz) {
            int[] b = groupChunks.computeIfAbsent(group, k -> new HashMap<>())
                .computeIfAbsent(sectionKey(wx, wy, wz),
                    k -> new int[] {wx, wy, wz, wx, wy, wz});
            b[0] = Math.min(b[0], wx);
            b[1] = Math.min(b[1], wy);
            b[2] = Math.min(b[2], wz);
            b[3] = Math.max(b[3], wx);
            b[4] = Math.max(b[4], wy);
            b[5] = Math.max(b[5], wz);
        }

        void redraw() {
            redrawGroups(groupChunks.keySet());
        }

        /**
         * Missing groups are skipped, and the source arrays are cloned so that merging never
         * alters the stored bounds.
         */
        void redrawGroups(Set<String> groups) {
            World world = this.world.get();
            if (world == null) return;
            // Merge the bounds of all requested groups per touched section and
            // redraw each section once.
            Map<Long, int[]> chunks = new HashMap<>();
            for (String group : groups) {
                Map<Long, int[]> touched = groupChunks.get(group);
                if (touched == null) continue;
                for (Map.Entry<Long, int[]> entry : touched.entrySet()) {
                    int[] source = entry.getValue();
                    int[] target = chunks.get(entry.getKey());
                    if (target == null) {
                        chunks.put(entry.getKey(), source.clone());
                        continue;
                    }
                    for (int i = 0; i < 3; i++) {
                        target[i] = Math.min(target[i], source[i]);
                        target[i + 3] = Math.max(target[i + 3], source[i + 3]);
                    }
                }
            }
            for (int[] b : chunks.values()) {
                world.func_147458_c(b[0], b[1], b[2], b[3], b[4], b[5]);
            }
        }
    }

    /**
     * Links one indexed position to its voxel, the anchor that owns it and the registration that
     * decides whether its group is active.
     */
    private static final class Entry {
        final WeakReference<TileEntityCriticalRenderAnchor> anchor;
        final CriticalGeometry.Voxel voxel;
        final String group;
        final Registration registration;

        Entry(TileEntityCriticalRenderAnchor anchor,
              CriticalGeometry.Voxel voxel, Registration registration) {
            this.anchor = new WeakReference<>(anchor);
            this.voxel = voxel;
            this.group = voxel.model + ':' + voxel.group;
            this.registration = registration;
        }
    }
}
