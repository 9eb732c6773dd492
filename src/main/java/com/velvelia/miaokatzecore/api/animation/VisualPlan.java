/*
 * Turns a visual clip into a sampler that maps a sampled scalar frame to poses for every target.
 * Compilation hashes the clip, sorts targets by id, pairs each with its material and records which
 * track drives each property. Evaluation reads those tracks from the frame, falling back to
 * neutral values, and combines them with each target's static transform and material.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Precompiled bindings from a visual clip's targets to its scalar tracks. */
public final strictfp class VisualPlan {
    /**
     * Per-target record of its material and the track id driving each property.
     */
    private static final strictfp class Binding {
        final VisualClip.Target target;
        final VisualClip.Material material;
        final Map<AnimationV1.Property, String> tracks = new EnumMap<>(AnimationV1.Property.class);

        Binding(VisualClip.Target target, VisualClip.Material material) {
            this.target = target;
            this.material = material;
        }

        /**
         * Returns the neutral value when no track drives the property, so unanimated properties
         * keep their static values.
         */
        double value(SampledFrame frame, AnimationV1.Property property, double neutral) {
            String trackId = tracks.get(property);
            return trackId == null ? neutral : frame.value(trackId);
        }
    }

    public final VisualClip clip;
    public final String contentHash;
    private final List<Binding> bindings;

    private VisualPlan(VisualClip clip) {
        this.clip = clip;
        // The hash is computed once here; it throws if the canonical encoding exceeds the byte
        // limit.
        this.contentHash = VisualClipCodec.contentHash(clip);
        Map<String, VisualClip.Material> materials = new HashMap<>();
        for (VisualClip.Material material : clip.materials) materials.put(material.id, material);
        Map<String, Binding> targets = new HashMap<>();
        List<VisualClip.Target> ordered = new ArrayList<>(clip.targets);
        // Targets are bound in id order, so poses come out in the same order the codec writes
        // them.
        Collections.sort(ordered, (left, right) -> left.id.compareTo(right.id));
        bindings = new ArrayList<>(ordered.size());
        for (VisualClip.Target target : ordered) {
            // The clip constructor already guaranteed that the material exists.
            Binding binding = new Binding(target, materials.get(target.materialId));
            bindings.add(binding);
            targets.put(target.id, binding);
        }
        // Every track's target is known to exist; if two tracks share a target and property, the
        // later one in the list overwrites the earlier one.
        for (AnimationV1.Track track : clip.scalar.tracks) {
            targets.get(track.targetId).tracks.put(track.property, track.id);
        }
    }

    /**
     * Compiling hashes the clip and indexes its tracks.
     */
    public static VisualPlan compile(VisualClip clip) {
        if (clip == null) throw new IllegalArgumentException("visual clip");
        return new VisualPlan(clip);
    }

    /** Builds the pose of every target from a frame sampled from this clip's scalar document. */
    public VisualFrame evaluate(SampledFrame frame) {
        // The frame must be one that sampledFrom reports as sampled from this clip's scalar
        // document.
        if (frame == null || !frame.sampledFrom(clip.scalar))
            throw new IllegalArgumentException("scalar frame belongs to another definition");
        List<VisualFrame.TargetPose> poses = new ArrayList<>(bindings.size());
        for (Binding binding : bindings) {
            VisualClip.Transform base = binding.target.transform;
            // A position track replaces the static coordinate; it is not added to it.
            double x = binding.value(frame, AnimationV1.Property.X, base.x);
            double y = binding.value(frame, AnimationV1.Property.Y, base.y);
            double z = binding.value(frame, AnimationV1.Property.Z, base.z);
            // A scale track multiplies the static per-axis scale uniformly; rotation is added on
            // top of the static orientation.
            double scale = binding.value(frame, AnimationV1.Property.SCALE, 1.0);
            double rotation = binding.value(frame, AnimationV1.Property.ROTATION_DEGREES, 0.0);
            // Half angle in radians: degrees * PI / 360.
            double angle = rotation * 0.008726646259971648;
            double sin = StrictMath.sin(angle);
            double cos = StrictMath.cos(angle);
            // Static orientation times a rotation about the target's local Z axis.
            double qx = base.qx * cos + base.qy * sin;
            double qy = base.qy * cos - base.qx * sin;
            double qz = base.qz * cos + base.qw * sin;
            double qw = base.qw * cos - base.qz * sin;
            // Normalizing corrects rounding so the pose holds a unit quaternion; for example a
            // static (0, 0, 0, 1) with 180 degrees gives sin 1 and cos about 0, so (0, 0, 1, 0).
            double length = StrictMath.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
            // Effective opacity is material opacity times the opacity track; for example 0.8 times
            // 0.5 is 0.4.
            double opacity = binding.material.opacity
                * binding.value(frame, AnimationV1.Property.OPACITY, 1.0);
            double sx = base.scaleX * scale;
            double sy = base.scaleY * scale;
            double sz = base.scaleZ * scale;
            // A target is hidden when any scale axis is zero or below, opacity is zero or below,
            // or the visibility value is anything but exactly 1.0, so 0.5 hides it.
            boolean visible = sx > 0.0 && sy > 0.0 && sz > 0.0
                && opacity > 0.0 && binding.value(frame, AnimationV1.Property.VISIBILITY, 1.0) == 1.0;
            poses.add(new VisualFrame.TargetPose(binding.target.id, binding.target.materialId,
                x, y, z, qx / length, qy / length, qz / length, qw / length,
                sx, sy, sz, binding.material.rgb, opacity, visible));
        }
        return new VisualFrame(clip, frame.localTimeMs, poses);
    }
}
