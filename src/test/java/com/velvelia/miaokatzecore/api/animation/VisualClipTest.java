/*
 * Tests VisualClip, which wraps a scalar document with targets and materials. VisualClipCodec
 * decodes and validates a clip, and VisualPlan.compile binds that clip once. Its evaluate call
 * turns a SampledFrame of the clip's own scalar document into a VisualFrame of per-target poses.
 * Each pose combines the target's base transform and material with the animated properties.
 */
package com.velvelia.miaokatzecore.api.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Visual clips: codec, compiled plan and per-target poses. */
class VisualClipTest {
    /**
     * arm rotates from 0 to 180 degrees and scales from 1 to 3 over 1000 ms. base rises from 0 to
     * 10 in Y and turns invisible at 800. Colours are packed RGB integers, and glow has opacity
     * 0.5.
     */
    static final String CLIP = """
            {"format":"core.animation.visual","schemaVersion":{"major":1,"minor":0},"scalar":\
            {"format":"core.animation.scalar","schemaVersion":{"major":1,"minor":0},"id":"test:lamp","durationMs":1000,\
            "seed":0,"resources":[],"tracks":[\
            {"id":"spin","targetId":"arm","property":"ROTATION_DEGREES","keys":[{"timeMs":0,"value":0,"interpolation":"LINEAR"},\
            {"timeMs":1000,"value":180,"interpolation":"LINEAR"}]},\
            {"id":"grow","targetId":"arm","property":"SCALE","keys":[{"timeMs":0,"value":1,"interpolation":"LINEAR"},\
            {"timeMs":1000,"value":3,"interpolation":"LINEAR"}]},\
            {"id":"rise","targetId":"base","property":"Y","keys":[{"timeMs":0,"value":0,"interpolation":"LINEAR"},\
            {"timeMs":1000,"value":10,"interpolation":"LINEAR"}]},\
            {"id":"blink","targetId":"base","property":"VISIBILITY","keys":[{"timeMs":0,"value":1,"interpolation":"STEP"},\
            {"timeMs":800,"value":0,"interpolation":"STEP"}]}],"cues":[]},\
            "targets":[{"id":"base","primitive":"SOLID_BOX","materialId":"steel","transform":{"position":[1,2,3],\
            "rotationQuaternion":[0,0,0,1],"scale":[1,1,1]}},\
            {"id":"arm","primitive":"SOLID_BOX","materialId":"glow","transform":{"position":[0,5,0],\
            "rotationQuaternion":[0,0,0,1],"scale":[2,1,1]}}],\
            "materials":[{"id":"steel","kind":"SOLID_COLOR_UNLIT","rgb":8421504,"opacity":1},\
            {"id":"glow","kind":"SOLID_COLOR_UNLIT","rgb":16711680,"opacity":0.5}]}""";

    static VisualClip decode(String json) {
        return VisualClipCodec.decode(json.getBytes(StandardCharsets.UTF_8));
    }

    static VisualFrame.TargetPose pose(VisualClip clip, long time, int index) {
        // Compiles a fresh plan on every call. Poses are indexed in target id order, so 0 is arm
        // and 1 is base.
        return VisualPlan.compile(clip).evaluate(Sampler.sample(clip.scalar, time)).targets.get(index);
    }

    static VisualFrame pose(VisualClip clip, AnimationV1.Document sampled) {
        // Samples a document other than the clip's own, to check what evaluate accepts.
        return VisualPlan.compile(clip).evaluate(Sampler.sample(sampled, 0));
    }

    @Test
    void compiledPlanPosesTargetsFromSampledFrame() {
        VisualClip clip = decode(CLIP);
        // At 500 ms the arm stands at 90 degrees with scale 2, and the base at Y 5.
        VisualFrame frame = VisualPlan.compile(clip).evaluate(Sampler.sample(clip.scalar, 500));
        VisualFrame.TargetPose arm = frame.targets.get(0), base = frame.targets.get(1);
        assertEquals("arm", arm.targetId); // poses come in target id order
        double h = Math.sqrt(0.5);
        // A 90-degree turn about Z is the quaternion (0, 0, sin 45°, cos 45°).
        assertArrayEquals(new double[] {0, 0, h, h}, new double[] {arm.qx, arm.qy, arm.qz, arm.qw}, 1e-12);
        // The opacity comes from the glow material.
        assertEquals(0.5, arm.opacity, 1e-12);
        // Local X turned 90 degrees about Z points along world Y, scaled by 2 * 2; translation in 12..14.
        assertArrayEquals(new double[] {0, 4, 0, 0, -2, 0, 0, 0, 0, 0, 2, 0, 0, 5, 0, 1}, arm.matrix(), 1e-12);
        // The Y track replaces the base Y of 2 with 5 rather than adding to it.
        assertArrayEquals(new double[] {1, 5, 3}, new double[] {base.x, base.y, base.z}, 1e-12);
        assertTrue(base.visible);
        assertFalse(pose(clip, 900, 1).visible); // VISIBILITY 0

        // A material opacity of 0 hides the target even while VISIBILITY is 1.
        assertFalse(pose(decode(CLIP.replace("\"opacity\":0.5", "\"opacity\":0")), 500, 0).visible);
        // An equal but separate document is refused, so evaluate accepts only frames sampled from
        // the compiled clip's own scalar instance.
        assertThrows(IllegalArgumentException.class, () -> pose(clip, decode(CLIP).scalar)); // frame of an equal copy
    }

    @Test
    void encodingIsCanonicalAndRoundTrips() {
        VisualClip clip = decode(CLIP);
        byte[] bytes = VisualClipCodec.encode(clip);
        assertArrayEquals(bytes, VisualClipCodec.encode(VisualClipCodec.decode(bytes)));
        List<VisualClip.Target> targets = new ArrayList<>(clip.targets);
        Collections.reverse(targets);
        // Target order does not affect the hash.
        assertEquals(VisualClipCodec.contentHash(clip), VisualClipCodec.contentHash(new VisualClip(clip.scalar, targets, clip.materials)));
    }

    @Test
    void rejectsMalformedClips() {
        // Visual clips accept only some properties; BRIGHTNESS fails at its own property path.
        rejects("\"property\":\"Y\"", "\"property\":\"BRIGHTNESS\"", "UNSUPPORTED", "$.scalar.tracks[2].property");
        // Any cue makes the scalar part unsupported, and the error is reported at $.scalar.
        rejects("\"cues\":[]", "\"cues\":[{\"id\":\"kick\",\"timeMs\":0,\"kind\":\"CAMERA_IMPULSE\",\"latePolicy\":\"LATEST\","
                + "\"validForMs\":0,\"resource\":null}]", "UNSUPPORTED", "$.scalar");
        // A quaternion of length 0.9 is not unit length and fails.
        rejects("\"rotationQuaternion\":[0,0,0,1]", "\"rotationQuaternion\":[0,0,0,0.9]", "TRANSFORM", "$.targets[0].transform");
        // A material id missing from materials fails at the clip root.
        rejects("\"materialId\":\"steel\"", "\"materialId\":\"iron\"", "CLIP", "$");
        rejects("\"scale\":[2,1,1]", "\"scale\":[16,1,1]", "CLIP", "$"); // 16 * animated 3 > 32
    }

    private static void rejects(String from, String to, String code, String path) {
        String json = CLIP.replace(from, to);
        assertNotEquals(CLIP, json, from);
        StrictJsonCodec.CodecException ex = assertThrows(StrictJsonCodec.CodecException.class, () -> decode(json));
        assertEquals(code + " " + path, ex.code + " " + ex.path, ex.getMessage());
    }
}
