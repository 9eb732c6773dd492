/*
 * Loads the packaged machine visual definitions once from a JSON resource and exposes them by id.
 * Each definition carries a rectangular grid of shape layers, a block offset, a bounding box
 * derived from both, a content hash used as revision, and up to eight motion groups. Each group
 * validates its members and motion values while parsing, then builds a single-track animation
 * curve that sample() evaluates at a wrapped time. Cells test whether a placed block and meta
 * satisfy their material token. A malformed entry makes load() throw, so class initialization
 * fails instead of yielding a partial map.
 */
package com.velvelia.gtsr.common.machinevisual;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvelia.gtsr.common.structure.RebuiltMachineMaterials;
import com.velvelia.miaokatzecore.api.animation.AnimationV1;
import com.velvelia.miaokatzecore.api.animation.Sampler;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;

/**
 * Packaged machine shapes and motion definitions shared by MTEs and renderers.
 */
public final class MachineVisualDefinition {

    /**
     * Filled during class initialization; because load() throws on a bad entry or a missing
     * resource, the first use of this class fails with an initialization error rather than running
     * with missing definitions.
     */
    private static final Map<String, MachineVisualDefinition> DEFINITIONS = load();

    public final String id;
    public final long revision;
    public final List<Group> groups;
    public final double minX, minY, minZ, maxX, maxY, maxZ;
    private final String[][] shape;
    private final int[] offset;

    private MachineVisualDefinition(
        String id, long revision, List<Group> groups,
        String[][] shape, int[] offset,
        double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.id = id;
        this.revision = revision;
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        this.shape = shape;
        this.offset = offset;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /**
     * Unknown ids throw instead of returning null, so callers need no null check.
     */
    public static MachineVisualDefinition get(String id) {
        MachineVisualDefinition definition = DEFINITIONS.get(id);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown machine visual: " + id);
        }
        return definition;
    }

    /**
     * Builds a definition that is not added to DEFINITIONS: no groups, an empty shape, a zero
     * offset and revision 1, with the caller's bounds used as given. size() indexes the first
     * layer and row, so it needs a non-empty shape, which definitions from here lack.
     */
    public static MachineVisualDefinition effects(String id,
        double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new MachineVisualDefinition(
            id, 1L, Collections.emptyList(), new String[0][0], new int[3],
            minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Copies each layer's row array so callers can edit the result without changing the stored
     * shape; the strings themselves are immutable.
     */
    public String[][] shapeLayers() {
        String[][] copy = new String[shape.length][];
        for (int i = 0; i < shape.length; i++) copy[i] = shape[i].clone();
        return copy;
    }

    /**
     * Axis 0, 1 and 2 select x, y and z, matching how load() pairs the offset with width, layer
     * count and depth; any other axis throws ArrayIndexOutOfBoundsException.
     */
    public int offset(int axis) {
        return offset[axis];
    }

    /**
     * Scans every character of every row in every layer; an empty shape gives 0.
     */
    public int countToken(char token) {
        int count = 0;
        for (String[] layer : shape) {
            for (String row : layer) {
                for (int i = 0; i < row.length(); i++) if (row.charAt(i) == token) count++;
            }
        }
        return count;
    }

    /**
     * Axis 0 is the row length (x), 1 the number of layers (y), any other value the rows per layer
     * (z); load() has checked that all rows and layers match, so the first ones stand for the
     * whole grid.
     */
    public int size(int axis) {
        return axis == 0 ? shape[0][0].length() : axis == 1 ? shape.length : shape[0].length;
    }

    /**
     * A member block position of a group plus a material token; the token decides which blocks
     * matches() accepts.
     */
    public static final class Cell {

        public final int x, y, z;
        public final String material;

        Cell(int x, int y, int z, String material) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
        }

        /**
         * Checks a placed block against the casing blocks and metadata listed for the token. Gear
         * also accepts any block for which RebuiltMachineMaterials.gearTier is non-null, frame
         * needs the frame block with the sub-id of one of four materials, and an unknown token
         * matches nothing.
         */
        public boolean matches(Block block, int meta) {
            switch (material) {
                case "gear":
                    return (block == GregTechAPI.sBlockCasings2 && meta == 2)
                        || RebuiltMachineMaterials.gearTier(block, meta) != null;
                case "pipe":
                    return block == GregTechAPI.sBlockCasings2 && (meta == 12 || meta == 13);
                case "shell":
                    return (block == GregTechAPI.sBlockCasings1 && meta == 10)
                        || (block == GregTechAPI.sBlockCasings2 && meta == 0)
                        || (block == GregTechAPI.sBlockCasings4 && (meta == 0 || meta == 2));
                case "shaft":
                    return block == GregTechAPI.sBlockCasings2 && meta >= 12 && meta <= 15;
                case "frame":
                    return block == GregTechAPI.sBlockFrames
                        && (meta == Materials.Bronze.mMetaItemSubID
                        || meta == Materials.Steel.mMetaItemSubID
                        || meta == Materials.Titanium.mMetaItemSubID
                        || meta == Materials.TungstenSteel.mMetaItemSubID);
                default:
                    return false;
            }
        }
    }

    /**
     * One moving part of a definition: a set of member cells, a motion kind and axis, and the
     * animation curve the constructor builds from them.
     */
    public static final class Group {

        public final String id, kind, axis;
        public final double travel, pivotX, pivotY, pivotZ;
        public final long periodMs;
        public final List<Cell> members;
        /**
         * Holds a single track named motion; sample() reads that track's value.
         */
        private final AnimationV1.Document curve;

        Group(JsonObject json) {
            id = json.get("id")
                .getAsString();
            kind = json.get("kind")
                .getAsString();
            axis = json.get("axis")
                .getAsString();
            // Only translate, rotate_y and rotate_z are accepted; axis must still be x, y or z for
            // rotations, even though the track then ignores it.
            if ((!kind.equals("translate") && !kind.equals("rotate_y") && !kind.equals("rotate_z"))
                || (!axis.equals("x") && !axis.equals("y") && !axis.equals("z")))
                throw new IllegalArgumentException("Unsupported machine motion " + id);
            travel = json.get("travel")
                .getAsDouble();
            periodMs = json.get("periodMs")
                .getAsLong();
            // Travel is bounded to one block either way and the period to 2 ms up to one minute;
            // the lower bound keeps periodMs / 2 above zero, so the middle default key never
            // shares time 0 with the first.
            if (!Double.isFinite(travel) || Math.abs(travel) > 1.0
                || periodMs < 2
                || periodMs > 60_000L) throw new IllegalArgumentException("Machine motion range " + id);
            JsonArray pivot = json.getAsJsonArray("pivot");
            pivotX = pivot.get(0)
                .getAsDouble();
            pivotY = pivot.get(1)
                .getAsDouble();
            pivotZ = pivot.get(2)
                .getAsDouble();
            if (!Double.isFinite(pivotX) || !Double.isFinite(pivotY) || !Double.isFinite(pivotZ))
                throw new IllegalArgumentException("Machine pivot " + id);
            List<Cell> cells = new ArrayList<>();
            // Keyed by x:y:z text, so two members at the same position are rejected.
            Set<String> unique = new HashSet<>();
            for (JsonElement value : json.getAsJsonArray("members")) {
                JsonObject cell = value.getAsJsonObject();
                Cell c = new Cell(
                    cell.get("x")
                        .getAsInt(),
                    cell.get("y")
                        .getAsInt(),
                    cell.get("z")
                        .getAsInt(),
                    cell.get("material")
                        .getAsString());
                // Each coordinate must stay within 128 of the origin, and the material must be one
                // of the five tokens that Cell.matches handles.
                if (Math.abs(c.x) > 128 || Math.abs(c.y) > 128
                    || Math.abs(c.z) > 128
                    || !Arrays.asList("gear", "pipe", "frame", "shell", "shaft")
                    .contains(c.material)
                    || !unique.add(c.x + ":" + c.y + ":" + c.z))
                    throw new IllegalArgumentException("Machine member " + id);
                cells.add(c);
            }
            // A group needs 1 to 2048 members.
            if (cells.isEmpty() || cells.size() > 2048) throw new IllegalArgumentException("Machine member count " + id);
            members = Collections.unmodifiableList(cells);
            boolean rotate = kind.startsWith("rotate_");
            // A default rotation goes linearly from 0 to 360 degrees over one period, so it wraps
            // with no seam. A translation eases out to travel at half the period and back to 0:
            // with periodMs 1000 and travel 0.5 the keys are (0, 0), (500, 0.5), (1000, 0).
            List<AnimationV1.Key> keys = rotate ? Arrays.asList(
                new AnimationV1.Key(0, 0, AnimationV1.Interpolation.LINEAR),
                new AnimationV1.Key(periodMs, 360, AnimationV1.Interpolation.LINEAR))
                : Arrays.asList(
                    new AnimationV1.Key(0, 0, AnimationV1.Interpolation.SMOOTHSTEP),
                    new AnimationV1.Key(periodMs / 2, travel, AnimationV1.Interpolation.SMOOTHSTEP),
                    new AnimationV1.Key(periodMs, 0, AnimationV1.Interpolation.LINEAR));
            // Custom keyframes replace the translation curve only; each is a [time, value] pair,
            // and all use smoothstep.
            if (json.has("keyframes")) {
                if (rotate) throw new IllegalArgumentException("Rotation cannot override linear wrap " + id);
                keys = new ArrayList<>();
                long previous = -1;
                for (JsonElement element : json.getAsJsonArray("keyframes")) {
                    JsonArray pair = element.getAsJsonArray();
                    long time = pair.get(0)
                        .getAsLong();
                    double value = pair.get(1)
                        .getAsDouble();
                    // Times must rise strictly and lie in 0..periodMs, and values must lie between
                    // 0 and travel whatever its sign: with travel -0.25, values from -0.25 to 0
                    // pass.
                    if (time <= previous || time < 0
                        || time > periodMs
                        || !Double.isFinite(value)
                        || value < Math.min(0, travel)
                        || value > Math.max(0, travel))
                        throw new IllegalArgumentException("Machine keyframe " + id);
                    keys.add(new AnimationV1.Key(time, value, AnimationV1.Interpolation.SMOOTHSTEP));
                    previous = time;
                }
                // The list must hold at least two keys, start at time 0 and end exactly at
                // periodMs so the curve covers one whole period.
                if (keys.size() < 2 || previous != periodMs
                    || json.getAsJsonArray("keyframes")
                    .get(0)
                    .getAsJsonArray()
                    .get(0)
                    .getAsLong() != 0) throw new IllegalArgumentException("Machine keyframe period " + id);
            }
            // The track property is rotation in degrees for both rotate kinds, otherwise the X, Y
            // or Z offset named by axis.
            curve = new AnimationV1.Document(
                "gtsr:" + id,
                0,
                periodMs,
                0,
                Collections.singletonList(
                    new AnimationV1.Track(
                        "motion",
                        id,
                        rotate ? AnimationV1.Property.ROTATION_DEGREES
                            : axis.equals("x") ? AnimationV1.Property.X
                                : axis.equals("y") ? AnimationV1.Property.Y : AnimationV1.Property.Z,
                        keys)),
                Collections.emptyList(),
                Collections.emptySet());
        }

        /** @return local-axis offset for translating groups, or radians for rotating groups */
        public double sample(long decorativeMs) {
            // floorMod maps any time, negative ones included, into 0..periodMs-1: with periodMs
            // 1000, -250 samples at 750 and 2300 at 300.
            double scalar = Sampler.sample(curve, Math.floorMod(decorativeMs, periodMs))
                .value("motion");
            // Rotation keys are in degrees, so a full turn of 360 comes back as 2π radians.
            return kind.startsWith("rotate_") ? Math.toRadians(scalar) : scalar;
        }
    }

    /**
     * Reads the whole resource into memory, parses it, checks for schema 1, then builds one
     * definition per entry in file order.
     */
    private static Map<String, MachineVisualDefinition> load() {
        try (InputStream stream = MachineVisualDefinition.class.getResourceAsStream(
            "/assets/gtsr/machinevisual/motions.json")) {
            // getResourceAsStream gives null when the resource is absent, so this is checked
            // before reading.
            if (stream == null) throw new IllegalStateException("Missing packaged machine motions");
            byte[] bytes = ByteStreams.toByteArray(stream);
            JsonObject root = new JsonParser()
                .parse(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8))
                .getAsJsonObject();
            if (root.get("schema")
                .getAsInt() != 1) throw new IllegalArgumentException("Machine motion schema");
            Map<String, MachineVisualDefinition> result = new LinkedHashMap<>();
            for (JsonElement item : root.getAsJsonArray("definitions")) {
                JsonObject json = item.getAsJsonObject();
                // The revision is the first eight bytes, big-endian, of the SHA-256 of the entry's
                // serialized JSON, so changing the entry's content gives a new revision.
                long revision = ByteBuffer
                    .wrap(
                        MessageDigest.getInstance("SHA-256")
                            .digest(json.toString()
                                .getBytes(StandardCharsets.UTF_8)))
                    .getLong();
                String id = json.get("id")
                    .getAsString();
                JsonArray layers = json.getAsJsonArray("shapeLayers");
                JsonArray offsets = json.getAsJsonArray("offset");
                String[][] shape = new String[layers.size()][];
                int[] offset = { offsets.get(0)
                    .getAsInt(), offsets.get(1)
                        .getAsInt(),
                    offsets.get(2)
                        .getAsInt() };
                // -1 means not yet set: the first layer fixes depth and the first row fixes width,
                // and every later layer and row must equal them, which keeps the grid rectangular.
                int width = -1, depth = -1;
                for (int y = 0; y < shape.length; y++) {
                    JsonArray rows = layers.get(y)
                        .getAsJsonArray();
                    if (depth < 0) depth = rows.size();
                    if (depth != rows.size()) throw new IllegalArgumentException("Machine shape depth " + id);
                    shape[y] = new String[depth];
                    for (int z = 0; z < depth; z++) {
                        shape[y][z] = rows.get(z)
                            .getAsString();
                        if (width < 0) width = shape[y][z].length();
                        if (width != shape[y][z].length()) throw new IllegalArgumentException("Machine shape width " + id);
                    }
                }
                List<Group> groups = new ArrayList<>();
                for (JsonElement group : json.getAsJsonArray("groups")) groups.add(new Group(group.getAsJsonObject()));
                // Duplicate ids and more than eight groups are rejected; groups are parsed before
                // this check, so their own errors surface first.
                if (groups.size() > 8 || result.containsKey(id)) throw new IllegalArgumentException("Machine groups " + id);
                // Bounds place shape column 0 at -offset[0] and row 0 at -offset[2], and span
                // vertically from offset[1] minus the layer count plus one up to offset[1] + 2.
                // With offset (1, 2, 0), three layers and a 3 by 3 footprint, the box runs from
                // (-1, 0, 0) to (2, 4, 3).
                result.put(
                    id,
                    new MachineVisualDefinition(
                        id,
                        revision,
                        groups,
                        shape,
                        offset,
                        -offset[0],
                        offset[1] - shape.length + 1,
                        -offset[2],
                        width - offset[0],
                        offset[1] + 2,
                        depth - offset[2]));
            }
            // The map is read-only and shared by every caller of get().
            return Collections.unmodifiableMap(result);
        } catch (IOException | NoSuchAlgorithmException error) {
            // Checked I/O and digest errors are wrapped; other parse failures propagate unchanged.
            throw new IllegalStateException("Unable to read packaged machine motions", error);
        }
    }
}
