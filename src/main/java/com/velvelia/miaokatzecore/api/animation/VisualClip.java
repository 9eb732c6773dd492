/*
 * Validates and holds a visual clip: a scalar animation document plus the solid-box targets and
 * solid-colour materials its tracks drive. The constructor checks materials first, then targets
 * against the materials, then each scalar track against the targets, so a clip that exists is
 * fully cross-referenced. Nested Transform, Target and Material reject bad values in their own
 * constructors, and the clip copies its lists and exposes them read-only. VisualClipCodec builds
 * clips from JSON, and VisualPlan relies on these checks when it binds tracks without null tests.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Visual clip: solid box targets and unlit materials driven by a Core.Animation v1 scalar document. */
public final strictfp class VisualClip {
    /**
     * Caps on list sizes; the codec also passes them as array bounds while parsing.
     */
    public static final int MAX_TARGETS = 100;
    public static final int MAX_MATERIALS = 100;
    public static final double MAX_SCALE = 32.0;

    public static final String PRIMITIVE = "SOLID_BOX";
    public static final String MATERIAL_KIND = "SOLID_COLOR_UNLIT";

    /** Whether a scalar property may drive a visual target. */
    public static boolean supports(AnimationV1.Property property) {
        // Null is reported as unsupported instead of failing in the switch.
        if (property == null) return false;
        return switch (property) {
            case X, Y, Z, SCALE, ROTATION_DEGREES, OPACITY, VISIBILITY -> true;
            default -> false;
        };
    }

    /**
     * Static pose of a target: position, orientation quaternion (x, y, z, w) and per-axis scale.
     */
    public static final class Transform {
        public final double x, y, z, qx, qy, qz, qw, scaleX, scaleY, scaleZ;

        public Transform(double x, double y, double z, double qx, double qy, double qz, double qw,
                         double scaleX, double scaleY, double scaleZ) {
            bounded(x, -1_000_000.0, 1_000_000.0, "position x");
            bounded(y, -1_000_000.0, 1_000_000.0, "position y");
            bounded(z, -1_000_000.0, 1_000_000.0, "position z");
            // Each component gets a small tolerance above 1 so a slightly rounded unit quaternion
            // is still accepted.
            bounded(qx, -1.00001, 1.00001, "quaternion x");
            bounded(qy, -1.00001, 1.00001, "quaternion y");
            bounded(qz, -1.00001, 1.00001, "quaternion z");
            bounded(qw, -1.00001, 1.00001, "quaternion w");
            // Squared length must be within 0.00001 of 1; for example (0, 0, 0, 1) passes and (0,
            // 0, 0, 0.9) gives 0.81 and is rejected.
            AnimationV1.require(Math.abs(qx * qx + qy * qy + qz * qz + qw * qw - 1.0) <= 0.00001,
                "quaternion must be normalized");
            // The range check lets 0 through, so the positive check below is what rejects a zero
            // scale.
            bounded(scaleX, 0.0, MAX_SCALE, "scale x");
            bounded(scaleY, 0.0, MAX_SCALE, "scale y");
            bounded(scaleZ, 0.0, MAX_SCALE, "scale z");
            AnimationV1.require(scaleX > 0.0 && scaleY > 0.0 && scaleZ > 0.0,
                "static scale must be positive");
            this.x = x; this.y = y; this.z = z;
            this.qx = qx; this.qy = qy; this.qz = qz; this.qw = qw;
            this.scaleX = scaleX; this.scaleY = scaleY; this.scaleZ = scaleZ;
        }
    }

    /**
     * A box target naming the material it is drawn with; ids go through AnimationV1.id.
     */
    public static final class Target {
        public final String id, materialId;
        public final Transform transform;

        public Target(String id, String materialId, Transform transform) {
            this.id = AnimationV1.id(id);
            this.materialId = AnimationV1.id(materialId);
            AnimationV1.require(transform != null, "target transform");
            this.transform = transform;
        }
    }

    public static final class Material {
        public final String id;
        public final int rgb;
        public final double opacity;

        public Material(String id, int rgb, double opacity) {
            this.id = AnimationV1.id(id);
            // RGB is a packed 24-bit colour with no alpha; transparency comes from opacity.
            AnimationV1.require(rgb >= 0 && rgb <= 0xFFFFFF, "RGB must be in [0,16777215]");
            bounded(opacity, 0.0, 1.0, "material opacity");
            this.rgb = rgb;
            this.opacity = opacity;
        }
    }

    public final AnimationV1.Document scalar;
    public final List<Target> targets;
    public final List<Material> materials;

    public VisualClip(AnimationV1.Document scalar, List<Target> targets, List<Material> materials) {
        AnimationV1.require(scalar != null, "scalar document");
        AnimationV1.require(scalar.cues.isEmpty() && scalar.resources.isEmpty(),
            "visual profile does not support cues or external resources");
        // Null lists fail here, before the copies below would dereference them.
        AnimationV1.require(targets != null && targets.size() <= MAX_TARGETS, "target count");
        AnimationV1.require(materials != null && materials.size() <= MAX_MATERIALS, "material count");
        // Copies are validated and stored, so later edits to the caller's lists cannot bypass the
        // checks.
        List<Target> copiedTargets = new ArrayList<>(targets);
        List<Material> copiedMaterials = new ArrayList<>(materials);

        // Materials are indexed first because every target check below needs the material ids.
        Map<String, Material> materialMap = new LinkedHashMap<>();
        for (Material material : copiedMaterials) {
            AnimationV1.require(material != null && !materialMap.containsKey(material.id),
                "duplicate/null material");
            materialMap.put(material.id, material);
        }
        Map<String, Target> targetMap = new LinkedHashMap<>();
        for (Target target : copiedTargets) {
            AnimationV1.require(target != null && !targetMap.containsKey(target.id),
                "duplicate/null target");
            // Every target must name a material declared in this clip.
            AnimationV1.require(materialMap.containsKey(target.materialId),
                "undeclared target material");
            targetMap.put(target.id, target);
        }
        // Every track must point at a declared target and drive a supported property.
        for (AnimationV1.Track track : scalar.tracks) {
            Target target = targetMap.get(track.targetId);
            AnimationV1.require(target != null, "undeclared scalar target");
            AnimationV1.require(supports(track.property),
                "unsupported visual property: " + track.property);
            // A SCALE track multiplies the static scale, so each key times the largest static axis
            // must stay within MAX_SCALE; for example a static scale of 4 with a key of 10 gives
            // 40 and is rejected.
            if (track.property == AnimationV1.Property.SCALE) {
                double largest = Math.max(target.transform.scaleX,
                    Math.max(target.transform.scaleY, target.transform.scaleZ));
                for (AnimationV1.Key key : track.keys) {
                    AnimationV1.require(largest * key.value <= MAX_SCALE,
                        "sampled scale exceeds visual bound");
                }
            }
        }
        this.scalar = scalar;
        this.targets = Collections.unmodifiableList(copiedTargets);
        this.materials = Collections.unmodifiableList(copiedMaterials);
    }

    /**
     * Also rejects NaN and infinities, which would pass comparisons wrongly or not at all.
     */
    private static void bounded(double value, double min, double max, String name) {
        AnimationV1.require(Double.isFinite(value) && value >= min && value <= max, name + " range");
    }
}
