/*
 * Loads voxel models from JSON once per slug and caches them for good. get() joins a tier base
 * model with a machine model. compilePhysicalPlugins stamps plugin models onto the base's plugin
 * slots according to a configuration. The state-based helpers hand off to CriticalLayoutDefinition
 * and CriticalCompiledLayout. A missing or unreadable asset throws IllegalStateException.
 */
package com.velvelia.gtsr.common.critical;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;

/**
 * Voxel models of the critical structures, read from {@code /assets/gtsr/critical/models}. A
 * model lists its blocks as rows {@code [x, y, z, material, stage, group]} in layout coordinates
 * and may carry a "meta" object (plugin slots, install height, animated groups).
 */
public final class CriticalGeometry {

    private static final String ROOT = "/assets/gtsr/critical/";
    /**
     * computeIfAbsent loads a slug at most once. If loading throws, nothing is stored, and the
     * next call tries again.
     */
    private static final Map<String, Model> MODELS = new ConcurrentHashMap<>();
    /**
     * The order matches the counts array in compilePhysicalPlugins: parallel, speed, then
     * efficiency for the economy count.
     */
    private static final String[] PLUGIN_KINDS = { "parallel", "speed", "efficiency" };

    private CriticalGeometry() {}

    public static final class Voxel {
        public final int x, y, z, stage;
        /** Material alias as the model writes it. */
        public final String material;
        /** Slug of the model the voxel comes from. */
        public final String model;
        public final String group;
        /** The exact block expected in the world. */
        public final Block block;
        /** The metadata it stands with (material blocks are placed with 0). */
        public final int meta = 0;

        public Voxel(int x, int y, int z, int stage, String material, String model, String group) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.stage = stage;
            this.material = material;
            this.model = model;
            this.group = group;
            // The block is looked up once, when the voxel is built; plugin copies built in
            // compilePhysicalPlugins look it up again.
            this.block = CriticalMaterials.block(material, false);
        }

        public long positionKey() {
            return positionKey(x, y, z);
        }

        /** x and z take 26 bits each and y the low 12, so layout coordinates never collide. */
        public static long positionKey(int x, int y, int z) {
            // Exact for x and z in 0 to 2^26 - 1 and y in 0 to 4095; negative values enter as
            // their low bits. For example, (1, 2, 3) gives (1 << 38) | (3 << 12) | 2.
            return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
        }
    }

    public static final class Model {
        public final List<Voxel> voxels;
        public final JsonObject meta;
        /** The model's animation groups by name (empty when it has none). */
        public final JsonObject animations;

        private Model(List<Voxel> voxels, JsonObject meta, JsonObject animations) {
            this.voxels = voxels;
            this.meta = meta;
            this.animations = animations;
        }
    }

    /** Reads a JSON file below the critical asset root; a missing file throws. */
    public static JsonObject readJson(String path) {
        // try-with-resources closes the stream. A null stream means the resource is absent.
        try (InputStream stream = CriticalGeometry.class.getResourceAsStream(ROOT + path)) {
            if (stream == null) throw new IllegalStateException("Missing critical asset " + ROOT + path);
            // The file must hold a JSON object at its top level, or getAsJsonObject throws.
            return new JsonParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read critical asset " + ROOT + path, e);
        }
    }

    /** Loaded once per slug. */
    public static Model getModel(String slug) {
        return MODELS.computeIfAbsent(slug, CriticalGeometry::load);
    }

    private static Model load(String slug) {
        JsonObject json = readJson("models/" + slug + ".geometry.json");
        List<Voxel> voxels = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("blocks")) {
            JsonArray row = element.getAsJsonArray();
            // Each row keeps the material at index 3 and the stage at index 4, while the
            // constructor takes the stage first, so the two indices are swapped on purpose.
            voxels.add(new Voxel(row.get(0).getAsInt(), row.get(1).getAsInt(), row.get(2).getAsInt(),
                row.get(4).getAsInt(), row.get(3).getAsString(), slug, row.get(5).getAsString()));
        }
        // A missing meta or animations object becomes an empty one, so callers can query it
        // without a null check; a missing key inside still answers null.
        JsonObject meta = json.has("meta") ? json.getAsJsonObject("meta") : new JsonObject();
        JsonObject animations = json.has("animations") ? json.getAsJsonObject("animations") : new JsonObject();
        // The voxel list is unmodifiable and shared by every caller. The meta and animation
        // objects are shared as they are.
        return new Model(Collections.unmodifiableList(voxels), meta, animations);
    }

    /** The V1 body of a kind: its tier base and its machine. */
    public static List<Voxel> get(CriticalTier tier, CriticalMachineKind kind) {
        // Copied into a new list because the cached one is unmodifiable. The base comes first and
        // then the machine, with slugs taken from the lower-cased enum names, so tier T3 reads
        // "base_t3".
        List<Voxel> result = new ArrayList<>(getModel("base_" + tier.name().toLowerCase(Locale.ROOT)).voxels);
        result.addAll(getModel(kind.name().toLowerCase(Locale.ROOT)).voxels);
        return result;
    }

    /**
     * Places the configured plugins on the base's plugin slots, parallel first, then speed, then
     * efficiency, at the plugin model's install height above the slot.
     */
    public static List<Voxel> compilePhysicalPlugins(CriticalConfiguration configuration,
        CriticalLayoutDefinition layout) {
        // Each slot is an [x, z] pair. A base without "pluginSlots" yields null, which only
        // matters once a plugin has to be placed.
        JsonArray slots = getModel(layout.baseSlug).meta.getAsJsonArray("pluginSlots");
        int[] counts = { configuration.parallel, configuration.speed, configuration.economy };
        List<Voxel> result = new ArrayList<>();
        // The slot index runs across all kinds. For example, parallel 2, speed 1 and economy 1 use
        // slots 0 and 1 for parallel, slot 2 for speed and slot 3 for efficiency.
        int slot = 0;
        for (int kind = 0; kind < PLUGIN_KINDS.length; kind++) {
            for (int count = 0; count < counts[kind]; count++, slot++) {
                // Throws as soon as there are more plugins than slots. A configuration with no
                // plugins never touches slots.
                if (slots == null || slot >= slots.size()) {
                    throw new IllegalArgumentException("No plugin slot " + slot + " on " + layout.baseSlug);
                }
                String slug = layout.pluginSlug(PLUGIN_KINDS[kind]);
                Model model = getModel(slug);
                JsonArray position = slots.get(slot).getAsJsonArray();
                // The slot gives only x and z. The height is the plugin model's offset plus the
                // voxel's own y.
                int offsetY = model.meta.has("installOffsetY") ? model.meta.get("installOffsetY").getAsInt() : 0;
                for (Voxel voxel : model.voxels) {
                    result.add(new Voxel(position.get(0).getAsInt() + voxel.x, offsetY + voxel.y,
                        position.get(1).getAsInt() + voxel.z, voxel.stage, voxel.material, slug, voxel.group));
                }
            }
        }
        return result;
    }

    /** Layouts from revision 30 offer the row of optional work ports behind the main controller. */
    public static List<Voxel> compileOptionalWorkPorts(CriticalLayoutDefinition layout) {
        // Hands out the cached unmodifiable list or an empty one, so callers must not add to it.
        return layout.optionalWorkPorts ? getModel("v2_optional_work_port").voxels : Collections.<Voxel>emptyList();
    }

    public static boolean isV2(CriticalMachineState state) {
        // Only geometry version 2 counts as V2.
        return state.getGeometryVersion() == 2;
    }

    public static String visualLoomSlug(CriticalMachineState state) {
        return CriticalLayoutDefinition.forState(state).loomSlug;
    }

    public static String visualBaseSlug(CriticalMachineState state) {
        return CriticalLayoutDefinition.forState(state).baseSlug;
    }

    public static String visualMachineSlug(CriticalMachineState state) {
        return CriticalLayoutDefinition.forState(state).machineSlug;
    }

    /** Groups a model's meta lists under "dynamicGroups" are drawn animated. */
    public static boolean isDynamic(String modelSlug, String group) {
        // Loads the model if it is not cached yet; a model without "dynamicGroups" animates
        // nothing.
        JsonArray groups = getModel(modelSlug).meta.getAsJsonArray("dynamicGroups");
        if (groups == null) return false;
        // Group names must match exactly.
        for (JsonElement element : groups) if (element.getAsString().equals(group)) return true;
        return false;
    }

    public static List<Voxel> physicalPlugins(CriticalMachineState state) {
        // Both state helpers go through the compiled layout of the state.
        return CriticalCompiledLayout.forState(state).plugins();
    }

    public static List<Voxel> optionalWorkPorts(CriticalMachineState state) {
        return CriticalCompiledLayout.forState(state).optionalWorkPorts();
    }
}
