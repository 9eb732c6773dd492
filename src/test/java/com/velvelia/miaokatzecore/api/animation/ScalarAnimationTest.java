/*
 * Covers the scalar animation path from bytes to values. StrictJsonCodec decodes and validates a
 * document, and Sampler reads track values at a time. CompiledPlan and AnimationInstance evaluate
 * a document and hot-replace it. LegacyScalarMigrator converts tick-based data, and
 * TimelineTimebase converts between time units. Most tests start from DOC and change one fragment,
 * and validation failures arrive as CodecException values carrying a code and a JSON path.
 */
package com.velvelia.miaokatzecore.api.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Scalar documents: codec, hash, sampling, hot-replaced plans, legacy migration and timeline units. */
class ScalarAnimationTest {
    /**
     * Each key's interpolation governs the span up to the next key, so the STEP key at 500 holds
     * 2.0 until 1000. The value 4e0 checks that exponent notation decodes. The click cue names a
     * resource listed in resources, which the codec requires.
     */
    static final String DOC = """
            {"format":"core.animation.scalar","schemaVersion":{"major":1,"minor":0},"id":"test:door",\
            "durationMs":1000,"seed":7,"resources":["test:sound/click"],"tracks":[\
            {"id":"lift","targetId":"door","property":"Y","keys":[{"timeMs":0,"value":0,"interpolation":"LINEAR"},\
            {"timeMs":500,"value":2.0,"interpolation":"STEP"},{"timeMs":1000,"value":4e0,"interpolation":"LINEAR"}]},\
            {"id":"fade","targetId":"door","property":"OPACITY","keys":[{"timeMs":100,"value":0,"interpolation":"SMOOTHSTEP"},\
            {"timeMs":300,"value":1,"interpolation":"LINEAR"}]}],\
            "cues":[{"id":"click","timeMs":500,"kind":"SOUND","latePolicy":"DROP","validForMs":50,"resource":"test:sound/click"}]}
            """;

    static AnimationV1.Document decode(String json) {
        return StrictJsonCodec.decode(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void decodedDocumentSamplesEachInterpolation() throws Exception {
        AnimationV1.Document doc = StrictJsonCodec.decode(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)));
        SampledFrame frame = Sampler.sample(doc, 250);
        // Values keep the document's track order.
        assertEquals(List.of("lift", "fade"), new ArrayList<>(frame.valuesByTrack.keySet()));
        assertEquals(1.0, frame.value("lift"), 1e-12); // LINEAR 0 -> 2 over 0..500
        // u = (250 - 100) / (300 - 100) = 0.75, and 3u² - 2u³ = 1.6875 - 0.84375 = 0.84375 across
        // the 0 to 1 value range.
        assertEquals(0.84375, frame.value("fade"), 1e-12); // SMOOTHSTEP at u = 0.75
        assertEquals(2.0, Sampler.sample(doc, 999).value("lift"), 1e-12); // STEP holds the earlier key
        // Times past the duration are clamped to 1000, where lift reads its last key, 4.
        SampledFrame late = Sampler.sample(doc, 5000);
        assertEquals(1000, late.localTimeMs);
        assertEquals(4.0, late.value("lift"), 1e-12);
        assertThrows(IllegalArgumentException.class, () -> late.value("missing"));
    }

    @Test
    void canonicalEncodingIgnoresCollectionOrderAndRoundTrips() {
        AnimationV1.Document doc = decode(DOC);
        List<AnimationV1.Track> reversed = new ArrayList<>(doc.tracks);
        Collections.reverse(reversed);
        String hash = StrictJsonCodec.contentHash(doc);
        assertEquals(hash, StrictJsonCodec.contentHash(
                new AnimationV1.Document(doc.id, 0, doc.durationMs, doc.seed, reversed, doc.cues, doc.resources)));
        // The hash ignores track order but does cover the seed.
        assertNotEquals(hash, StrictJsonCodec.contentHash(
                new AnimationV1.Document(doc.id, 0, doc.durationMs, 8, doc.tracks, doc.cues, doc.resources)));
        byte[] bytes = StrictJsonCodec.encode(doc);
        // Encoding is canonical: decoding the encoded bytes and encoding them again yields
        // identical bytes.
        assertArrayEquals(bytes, StrictJsonCodec.encode(StrictJsonCodec.decode(bytes)));
    }

    @Test
    void rejectsMalformedDocumentsWithCodeAndPath() {
        // Each case edits DOC in one place and expects the given error code at the given path.
        rejects("\"core.animation.scalar\"", "\"core.animation.visual\"", "FORMAT", "$.format");
        rejects("\"minor\":0", "\"minor\":1", "MINOR", "$.schemaVersion.minor");
        rejects("\"seed\":7,", "\"seed\":7,\"extra\":1,", "UNKNOWN_FIELD", "$.extra");
        rejects("[\"test:sound/click\"]", "[\"Test:Click\"]", "RESOURCE_ID", "$.resources[0]");
        // The path points at the second copy, at index 1.
        rejects("[\"test:sound/click\"]", "[\"test:sound/click\",\"test:sound/click\"]", "DUPLICATE_RESOURCE", "$.resources[1]");
        rejects("[\"test:sound/click\"]", "[]", "DOCUMENT", "$"); // undeclared cue resource
        rejects("\"property\":\"OPACITY\"", "\"property\":\"Y\"", "DOCUMENT", "$"); // two tracks drive door.Y
        // Moving the 500 key to 0 leaves two keys at time 0, so key times must strictly increase.
        rejects("\"timeMs\":500,\"value\":2.0", "\"timeMs\":0,\"value\":2.0", "TRACK", "$.tracks[0]"); // keys out of order
        // An integral value written as 1000.0 still fails, so integer fields reject any decimal
        // form.
        rejects("\"durationMs\":1000,", "\"durationMs\":1000.0,", "INTEGER", "$.durationMs");

        // The input nests arrays two levels deeper than MAX_DEPTH and is otherwise well formed.
        String deep = "[".repeat(StrictJsonCodec.MAX_DEPTH + 2) + "]".repeat(StrictJsonCodec.MAX_DEPTH + 2);
        assertEquals("DEPTH", failure(deep.getBytes(StandardCharsets.UTF_8)).code);
        // 0xC3 starts a two-byte UTF-8 sequence, and '(' is not a valid continuation byte.
        assertEquals("UTF8", failure(new byte[] {'"', (byte) 0xC3, '(', '"'}).code);
        // Oversized input reports BYTE_LIMIT rather than a syntax error, even though the zero
        // bytes are not JSON.
        assertEquals("BYTE_LIMIT", failure(new byte[StrictJsonCodec.MAX_BYTES + 1]).code);
    }

    @Test
    void hotReplaceKeepsOldPlanWhenDecodeFails() throws Exception {
        CompiledPlan plan = CompiledPlan.compile(decode(DOC));
        AnimationInstance instance = new AnimationInstance("door", 0, plan);
        assertEquals(1.0, instance.evaluate(new EvaluationInput(250)).value("lift"), 1e-12);

        // A failed replace throws and leaves the very same plan object in place.
        assertThrows(StrictJsonCodec.CodecException.class, () -> instance.replaceFrom(stream("{\"format\":1}")));
        assertSame(plan, instance.plan());
        // Moving the STEP key to 250 makes lift reach 2.0 at 250.
        instance.replaceFrom(stream(DOC.replace("\"timeMs\":500,", "\"timeMs\":250,")));
        assertEquals(2.0, instance.evaluate(new EvaluationInput(250)).value("lift"), 1e-12);
        instance.close();
        // Once closed, the instance refuses to evaluate.
        assertThrows(IllegalStateException.class, () -> instance.evaluate(new EvaluationInput(0)));
    }

    @Test
    void legacyBrightnessMigratesTicksToMilliseconds() {
        // At 50 ms per tick, 40 ticks become 2000 ms. Tick 20 is 1000 ms, so the keys 0 and 15
        // interpolate to 7.5 at 500 ms.
        LegacyScalarMigrator.Result result = LegacyScalarMigrator.migrateBrightness("test:legacy", 40, 9,
                List.of(new LegacyScalarMigrator.TickKey(0, 0), new LegacyScalarMigrator.TickKey(20, 15)));
        AnimationV1.Track track = result.document.tracks.get(0);
        assertEquals(List.of(2000L, AnimationV1.Property.BRIGHTNESS, 3), List.of(result.document.durationMs, track.property, result.warnings.size()));
        assertEquals(7.5, Sampler.sample(result.document, 500).value(track.id), 1e-12); // tick 10 is 500 ms
        // A 10-tick duration with a key at tick 11 is refused.
        assertThrows(IllegalArgumentException.class, () -> LegacyScalarMigrator.migrateBrightness("test:l", 10, 0,
                List.of(new LegacyScalarMigrator.TickKey(11, 1)))); // key after the end
    }

    @Test
    void timelineUnitsAreExact() {
        // One millisecond is 120 units here. So 20 ticks, one second, is 120000 units, and 239
        // units floors to 1 ms. Frame 1 at 30000/1001 fps lasts 1001/30000 s, which is 4004 units.
        // And 120001 units at 30 fps is just over 30 frames, so the ceiling is 31.
        assertEquals(List.of(120_000L, 1L, 4004L, 31L), List.of(TimelineTimebase.fromLegacyTicks20(20), TimelineTimebase.toMillisecondsFloor(239),
                TimelineTimebase.frameTimeFloor(1, 30000, 1001), TimelineTimebase.frameCountCeiling(120_001, 30, 1)));
        // 121 is not a multiple of 120, so the exact conversion fails.
        assertThrows(IllegalArgumentException.class, () -> TimelineTimebase.toMillisecondsExact(121));
    }

    private static void rejects(String from, String to, String code, String path) {
        String json = DOC.replace(from, to);
        // Fails if the fragment is missing from DOC, since an unchanged document would decode and
        // make the rejection check meaningless.
        assertNotEquals(DOC, json, from);
        StrictJsonCodec.CodecException ex = failure(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(code + " " + path, ex.code + " " + ex.path, ex.getMessage());
    }

    private static StrictJsonCodec.CodecException failure(byte[] bytes) {
        return assertThrows(StrictJsonCodec.CodecException.class, () -> StrictJsonCodec.decode(bytes));
    }

    private static ByteArrayInputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }
}
