/*
 * Reads and writes visual clips as JSON in a fixed shape: format tag, schema version 1.0, an
 * embedded scalar document, then targets and materials. Decoding runs through StrictJsonCodec
 * helpers, checks each field with a JSON-path string, and converts constructor rejections from
 * VisualClip into codec errors carrying that path and a short code. Encoding writes keys in a
 * fixed order and sorts targets and materials by id, so equal clips give equal bytes, which
 * contentHash relies on.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Strict Core.Animation.Visual v1.0 JSON codec. */
public final class VisualClipCodec {
    public static final String FORMAT = "core.animation.visual";
    /**
     * 2,097,152 bytes is 2 MiB; encode refuses to produce more than this.
     */
    public static final int MAX_BYTES = 2097152;

    private VisualClipCodec() {}

    /**
     * Reads the stream through StrictJsonCodec.readBounded, then decodes the bytes.
     */
    public static VisualClip decode(InputStream input) throws IOException {
        return decode(StrictJsonCodec.readBounded(input));
    }

    public static VisualClip decode(byte[] bytes) {
        Map<String, Object> root = StrictJsonCodec.object(StrictJsonCodec.parse(bytes), "$");
        // Fixes the set of keys allowed at the root, per StrictJsonCodec.fields.
        StrictJsonCodec.fields(root, "$", "format", "schemaVersion", "scalar", "targets", "materials");
        if (!FORMAT.equals(StrictJsonCodec.string(root.get("format"), "$.format")))
            throw StrictJsonCodec.error("$.format", "FORMAT", "not the visual format");
        Map<String, Object> version = StrictJsonCodec.object(root.get("schemaVersion"), "$.schemaVersion");
        StrictJsonCodec.fields(version, "$.schemaVersion", "major", "minor");
        // Only version 1.0 is accepted; any other major or minor is rejected.
        if (StrictJsonCodec.integer(version.get("major"), "$.schemaVersion.major") != 1)
            throw StrictJsonCodec.error("$.schemaVersion.major", "MAJOR", "unsupported visual major");
        if (StrictJsonCodec.integer(version.get("minor"), "$.schemaVersion.minor") != 0)
            throw StrictJsonCodec.error("$.schemaVersion.minor", "MINOR", "unsupported visual minor");

        AnimationV1.Document scalar;
        try {
            // The embedded scalar document is decoded from the already-parsed value, not from
            // bytes.
            scalar = StrictJsonCodec.decodeParsed(root.get("scalar"));
        } catch (StrictJsonCodec.CodecException ex) {
            // Rebases the inner error path under $.scalar by dropping the inner path's first
            // character, its root marker, so "$.tracks[2]" becomes "$.scalar.tracks[2]".
            throw StrictJsonCodec.error("$.scalar" + ex.path.substring(1), ex.code,
                "invalid embedded scalar document");
        }
        // These two checks repeat rules the VisualClip constructor enforces, but here they give
        // errors with exact JSON paths.
        if (!scalar.cues.isEmpty() || !scalar.resources.isEmpty())
            throw StrictJsonCodec.error("$.scalar", "UNSUPPORTED", "visual 1.0 requires empty cues and resources");
        for (int index = 0; index < scalar.tracks.size(); index++) {
            if (!VisualClip.supports(scalar.tracks.get(index).property)) {
                throw StrictJsonCodec.error("$.scalar.tracks[" + index + "].property",
                    "UNSUPPORTED", "unsupported visual property");
            }
        }

        List<VisualClip.Material> materials = new ArrayList<>();
        // Materials are decoded before targets, matching the order the clip constructor needs.
        List<Object> materialValues = StrictJsonCodec.array(root.get("materials"), "$.materials",
            VisualClip.MAX_MATERIALS);
        for (int index = 0; index < materialValues.size(); index++) {
            String path = "$.materials[" + index + "]";
            Map<String, Object> value = StrictJsonCodec.object(materialValues.get(index), path);
            StrictJsonCodec.fields(value, path, "id", "kind", "rgb", "opacity");
            if (!VisualClip.MATERIAL_KIND.equals(StrictJsonCodec.string(value.get("kind"), path + ".kind")))
                throw StrictJsonCodec.error(path + ".kind", "UNSUPPORTED", "only solid unlit materials are supported");
            long rgb = StrictJsonCodec.integer(value.get("rgb"), path + ".rgb");
            // The range check runs before the int cast, so values beyond the int range cannot wrap
            // into a valid colour.
            if (rgb < 0 || rgb > 0xFFFFFF)
                throw StrictJsonCodec.error(path + ".rgb", "RANGE", "RGB outside [0,16777215]");
            try {
                materials.add(new VisualClip.Material(StrictJsonCodec.string(value.get("id"), path + ".id"),
                    (int) rgb, StrictJsonCodec.decimal(value.get("opacity"), path + ".opacity")));
            } catch (StrictJsonCodec.CodecException ex) {
                throw ex;
            } catch (IllegalArgumentException rejected) {
                throw StrictJsonCodec.error(path, "MATERIAL", rejected.getMessage());
            }
        }

        List<VisualClip.Target> targets = new ArrayList<>();
        List<Object> targetValues = StrictJsonCodec.array(root.get("targets"), "$.targets",
            VisualClip.MAX_TARGETS);
        for (int index = 0; index < targetValues.size(); index++) {
            String path = "$.targets[" + index + "]";
            Map<String, Object> value = StrictJsonCodec.object(targetValues.get(index), path);
            StrictJsonCodec.fields(value, path, "id", "primitive", "materialId", "transform");
            if (!VisualClip.PRIMITIVE.equals(StrictJsonCodec.string(value.get("primitive"), path + ".primitive")))
                throw StrictJsonCodec.error(path + ".primitive", "UNSUPPORTED", "only SOLID_BOX is supported");
            Map<String, Object> transform = StrictJsonCodec.object(value.get("transform"), path + ".transform");
            StrictJsonCodec.fields(transform, path + ".transform",
                "position", "rotationQuaternion", "scale");
            // Position and scale must have exactly three numbers and the quaternion exactly four.
            double[] position = vector(transform.get("position"), path + ".transform.position", 3);
            double[] rotation = vector(transform.get("rotationQuaternion"),
                path + ".transform.rotationQuaternion", 4);
            double[] scale = vector(transform.get("scale"), path + ".transform.scale", 3);
            VisualClip.Transform pose;
            // Range, normalization and positive-scale failures are all reported at the transform
            // path with code TRANSFORM.
            try {
                pose = new VisualClip.Transform(position[0], position[1], position[2],
                    rotation[0], rotation[1], rotation[2], rotation[3],
                    scale[0], scale[1], scale[2]);
            } catch (IllegalArgumentException rejected) {
                throw StrictJsonCodec.error(path + ".transform", "TRANSFORM", rejected.getMessage());
            }
            try {
                targets.add(new VisualClip.Target(StrictJsonCodec.string(value.get("id"), path + ".id"),
                    StrictJsonCodec.string(value.get("materialId"), path + ".materialId"), pose));
            } catch (StrictJsonCodec.CodecException ex) {
                throw ex;
            } catch (IllegalArgumentException rejected) {
                throw StrictJsonCodec.error(path, "TARGET", rejected.getMessage());
            }
        }
        // Cross-reference failures, such as a duplicate id, an undeclared material or an oversized
        // sampled scale, are reported at the root with code CLIP.
        try {
            return new VisualClip(scalar, targets, materials);
        } catch (IllegalArgumentException rejected) {
            throw StrictJsonCodec.error("$", "CLIP", rejected.getMessage());
        }
    }

    /**
     * Builds the canonical text by hand so key order and array order are fixed.
     */
    public static byte[] encode(VisualClip clip) {
        if (clip == null) throw new IllegalArgumentException("visual clip");
        StringBuilder out = new StringBuilder();
        out.append("{\"format\":");
        StrictJsonCodec.quote(out, FORMAT);
        // The version written is the only one decode accepts.
        out.append(",\"schemaVersion\":{\"major\":1,\"minor\":0},\"scalar\":");
        // The scalar document is embedded as its own canonical encoding, decoded back to text.
        out.append(new String(StrictJsonCodec.encode(clip.scalar), StandardCharsets.UTF_8));
        out.append(",\"targets\":[");
        List<VisualClip.Target> targets = new ArrayList<>(clip.targets);
        // Targets and materials are written in id order, not list order, so two clips differing
        // only in list order encode identically.
        Collections.sort(targets, (left, right) -> left.id.compareTo(right.id));
        for (int index = 0; index < targets.size(); index++) {
            if (index > 0) out.append(',');
            VisualClip.Target target = targets.get(index);
            VisualClip.Transform transform = target.transform;
            out.append("{\"id\":");
            StrictJsonCodec.quote(out, target.id);
            out.append(",\"primitive\":");
            StrictJsonCodec.quote(out, VisualClip.PRIMITIVE);
            out.append(",\"materialId\":");
            StrictJsonCodec.quote(out, target.materialId);
            out.append(",\"transform\":{\"position\":");
            vector(out, transform.x, transform.y, transform.z);
            out.append(",\"rotationQuaternion\":");
            vector(out, transform.qx, transform.qy, transform.qz, transform.qw);
            out.append(",\"scale\":");
            vector(out, transform.scaleX, transform.scaleY, transform.scaleZ);
            out.append("}}");
        }
        out.append("],\"materials\":[");
        List<VisualClip.Material> materials = new ArrayList<>(clip.materials);
        Collections.sort(materials, (left, right) -> left.id.compareTo(right.id));
        for (int index = 0; index < materials.size(); index++) {
            if (index > 0) out.append(',');
            VisualClip.Material material = materials.get(index);
            out.append("{\"id\":");
            StrictJsonCodec.quote(out, material.id);
            out.append(",\"kind\":");
            StrictJsonCodec.quote(out, VisualClip.MATERIAL_KIND);
            // Numbers use Java's default decimal text for int and double.
            out.append(",\"rgb\":").append(material.rgb).append(",\"opacity\":").append(material.opacity)
                .append('}');
        }
        out.append("]}");
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        // The byte limit is checked after full encoding, so an oversized clip fails instead of
        // yielding truncated output.
        if (bytes.length > MAX_BYTES)
            throw StrictJsonCodec.error("$", "BYTE_LIMIT", "canonical visual clip exceeds portable limit");
        return bytes;
    }

    /**
     * The hash covers the canonical encoding, so it also fails whenever encode fails.
     */
    public static String contentHash(VisualClip clip) {
        return StrictJsonCodec.sha256(encode(clip));
    }

    /**
     * The expected length is passed as the array bound and then checked exactly, so both longer
     * and shorter arrays fail.
     */
    private static double[] vector(Object value, String path, int length) {
        List<Object> values = StrictJsonCodec.array(value, path, length);
        if (values.size() != length) throw StrictJsonCodec.error(path, "COUNT", "wrong vector length");
        double[] result = new double[length];
        for (int index = 0; index < length; index++) {
            result[index] = StrictJsonCodec.decimal(values.get(index), path + "[" + index + "]");
        }
        return result;
    }

    /**
     * Writes numbers as a JSON array in the order given.
     */
    private static void vector(StringBuilder out, double... values) {
        out.append('[');
        for (int index = 0; index < values.length; index++) {
            if (index > 0) out.append(',');
            out.append(values[index]);
        }
        out.append(']');
    }
}
