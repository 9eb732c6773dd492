/*
 * Samples every track of an animation document at one time, clamped to the document's duration,
 * and returns the results as a SampledFrame keyed by track id. Each track value is held at its
 * first or last key outside the key range; inside it, a binary search finds the surrounding key
 * pair, which is blended according to the earlier key's interpolation. A separate function maps a
 * seed, a stable id and an ordinal to a repeatable double in [0, 1).
 */
package com.velvelia.miaokatzecore.api.animation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Deterministic scalar evaluator; SMOOTHSTEP uses one fixed polynomial. */
public final strictfp class Sampler {

    private Sampler() {
    }

    public static SampledFrame sample(AnimationV1.Document document, long localTimeMs) {
        if (document == null) {
            throw new IllegalArgumentException("document");
        }
        // Time is clamped into [0, durationMs]: with durationMs 1000, -5 becomes 0 and 1500
        // becomes 1000.
        long time = Math.max(0, Math.min(document.durationMs, localTimeMs));
        // Insertion order follows the document's track order; a later track with the same id
        // replaces the earlier value.
        Map<String, Double> values = new LinkedHashMap<String, Double>();
        for (AnimationV1.Track track : document.tracks) {
            values.put(track.id, value(track, time));
        }
        return new SampledFrame(document, time, values);
    }

    private static double value(AnimationV1.Track track, long time) {
        List<AnimationV1.Key> keys = track.keys;
        // Reading keys.get(0) needs at least one key; times before the first key or after the last
        // hold that key's value flat.
        if (time <= keys.get(0).timeMs) {
            return keys.get(0).value;
        }
        if (time >= keys.get(keys.size() - 1).timeMs) {
            return keys.get(keys.size() - 1).value;
        }
        int lo = 0, hi = keys.size() - 1;
        // Keeps keys[lo].timeMs <= time < keys[hi].timeMs and stops when lo and hi are adjacent;
        // this relies on keys ascending by timeMs.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (keys.get(mid).timeMs <= time) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        AnimationV1.Key a = keys.get(lo), b = keys.get(hi);
        // The left key's interpolation governs the whole segment up to the next key.
        if (a.interpolation == AnimationV1.Interpolation.STEP) {
            return a.value;
        }
        // The denominator is positive by the search invariant. Example: keys (100, 0) and (300,
        // 10) at time 150 give u = 0.25, so linear yields 2.5; smoothstep turns u into 0.15625 and
        // yields 1.5625.
        double u = (double) (time - a.timeMs) / (b.timeMs - a.timeMs);
        if (a.interpolation == AnimationV1.Interpolation.SMOOTHSTEP) {
            u = u * u * (3.0 - 2.0 * u);
        }
        return a.value + (b.value - a.value) * u;
    }

    /** FNV-style mix of the UTF-16 id into the seed, then splitmix64 finalization with the ordinal. */
    public static double randomUnit(long seed, String stableId, long ordinal) {
        AnimationV1.id(stableId);
        AnimationV1.require(ordinal >= 0, "ordinal");
        long z = seed ^ 0x9E3779B97F4A7C15L;
        for (int i = 0; i < stableId.length(); i++) {
            z = (z ^ stableId.charAt(i)) * 0x100000001B3L;
        }
        z += ordinal * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (z >>> 11) * 0x1.0p-53;
    }
}
