/*
 * Turns model metadata into per-frame particle positions, colours and intensities and pushes them
 * into a caller-supplied ParticleSink. Parsed metadata is cached per JsonObject instance in Data,
 * which holds sources, gravity clusters and routes, while the ring outlines for the sun variant
 * are cached separately. The sample entry point serves models with designFX sources and sampleSun
 * serves the sun variant; both first run falling-gravity particles for the models at indexes 0 and
 * 1. Every particle passes through a Counter that thins output by the lod step and throws after
 * the pass if the full-detail count went over a fixed limit.
 */
package com.velvelia.gtsr.client.critical;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Samples client particle effects from model metadata. */
final class CriticalDesignFX {
    /**
     * Highest full-detail particle count that sample allows in working mode; any other mode is
     * checked against IDLE_LIMIT.
     */
    static final int LOCAL_LIMIT = 800;
    /**
     * GRAVITY_LIMIT caps how many gravity clusters emit in one frame; active rotates which
     * clusters those are.
     */
    static final int IDLE_LIMIT = 200, GRAVITY_LIMIT = 64;
    /**
     * Keyed by object identity, so two equal-looking but separate JsonObject instances are each
     * parsed once; clear empties it.
     */
    private static final Map<JsonObject, Data> MODELS = new IdentityHashMap<>();
    /**
     * Built on the first sampleSun call for a given metas[2] instance from that call's groups and
     * ring points, then reused as is.
     */
    private static final Map<JsonObject, List<NativeRing>> SUN_RINGS = new IdentityHashMap<>();
    private static final double[] GRAVITY_COLOR = {0.43, 0.64, 0.94}, SHARED_COLOR = {0.43, 0.58, 0.86};

    /**
     * Receives sampled particles; glow arrives already multiplied by alpha, and index is the
     * particle's running ordinal within its family.
     */
    interface ParticleSink {
        /**
         * With this default the sampling loops never stop early.
         */
        default boolean full() { return false; }
        void emit(String family, String owner, int index, double[] pos, double[] color, double alpha, double glow, double size);
    }
    private CriticalDesignFX() {}
    /**
     * Picks the effect profile: a designFX key wins, then solarFX or a slug equal to or ending in
     * "_solar", otherwise "sun".
     */
    static String profile(JsonObject meta, String slug) {
        if (meta.has("designFX")) return "design";
        return meta.has("solarFX") || slug.endsWith("_solar") || "solar".equals(slug) ? "solar" : "sun";
    }
    /**
     * Drops both caches so the next call re-parses metadata and rebuilds rings.
     */
    static void clear() { MODELS.clear(); SUN_RINGS.clear(); }
    /**
     * Samples the sun variant in a fixed order: shared gravity for models 0 and 1, then
     * confinement rings, star sphere, tip routes and plate routes of model 2. The arrays need at
     * least three entries. Returns how many particles reached the sink.
     */
    static int sampleSun(JsonObject[] metas, JsonObject[] groups, String[] slugs,
            Map<String, List<double[]>> ring, double sourcePhase, double seconds, String mode,
            int lod, Set<String> visible, ParticleSink sink) {
        // A zero or negative lod would make the modulo step in Counter fail, so nothing is
        // sampled.
        if (lod <= 0) return 0;
        boolean working = "working".equals(mode);
        // One Counter spans the whole call, so the per-family ordinals and the 1024 check cover
        // every section together.
        Counter out = new Counter(lod, working, seconds, sink);
        for (int m = 0; m < 3; m++) {
            if (sink.full()) return out.emitted;
            Data data = data(metas[m]);
            for (int ci = 0; ci < data.clusters.size(); ci++) {
                if (sink.full()) return out.emitted;
                // Clusters outside the current rotating window of 64 are skipped without being
                // counted.
                if (!active(ci, data.clusters.size(), seconds)) continue;
                Cluster cluster = data.clusters.get(ci);
                // raw advances 0.65 per second, offset by cluster height so clusters are out of
                // step; e.g. seconds 2 and meanHeight 10 give raw 2.0, so the emitter is sorted[2
                // mod length] and travel is 0.
                double raw = seconds * 0.65 + cluster.meanHeight * 0.07, travel = wrap(raw);
                // The emitter moves to the next angle-sorted member each time raw crosses a whole
                // number.
                Member emitter = cluster.sorted[Math.floorMod((int) Math.floor(raw), cluster.sorted.length)];
                JsonObject animation = group(groups[m], emitter.group);
                if (!visible(visible, slugs[m], emitter.group, animation)) continue;
                // Model 1, and loom_ groups of model 0, are posed with the idle carrier mode; the
                // rest use build.
                String carrier = m == 1 || m == 0 && emitter.group.startsWith("loom_") ? "idle" : "build";
                double[] start = pose(emitter.position, animation, sourcePhase, seconds, carrier);
                // The particle starts just under the posed emitter and drops up to 2.8 units as
                // travel goes from 0 toward 1.
                start[1] -= bottomGap(emitter.position, animation, sourcePhase, seconds, carrier, start)
                        + 2.8 * travel;
                // Alpha follows sin(pi*travel), so it is 0 at both ends of the drop and peaks at
                // 0.2 halfway.
                out.direct("gravity", cluster.id, start, SHARED_COLOR,
                        0.2 * Math.sin(Math.PI * travel), 0.65, 0.23);
            }
        }
        List<NativeRing> rings = SUN_RINGS.computeIfAbsent(metas[2], meta -> {
            List<NativeRing> parsed = new ArrayList<>();
            // Only confinement_0 to confinement_3 are looked up; even indexes spin at +0.055 and
            // odd ones at -0.055 turns per second.
            for (int i = 0; i < 4; i++) {
                String group = "confinement_" + i;
                if (groups[2].has(group))
                    parsed.add(new NativeRing(group, groups[2].getAsJsonObject(group), ring.get(group),
                            i % 2 == 0 ? 0.055 : -0.055));
            }
            return parsed;
        });
        for (NativeRing source : rings) {
            if (sink.full()) return out.emitted;
            if (!visible(visible, slugs[2], source.name, source.animation)) continue;
            // Ring, star, tip and plate budgets are fixed counts here, not read from metadata.
            int budget = working ? 72 : 48;
            for (int i = 0; i < budget; i++) {
                if (sink.full()) return out.emitted;
                // Particles are spaced evenly around the ring and the whole set rotates with time
                // and source phase.
                double t = wrap((double) i / budget + seconds * source.speed + sourcePhase * 0.35);
                double angle = 2.0 * Math.PI * t, sample = t * 64.0;
                int low = (int) Math.floor(sample);
                // Interpolates between neighbouring radius bins and wraps bin 63 back to bin 0;
                // e.g. t 0.5 gives sample 32.0 and radius radii[32].
                double radius = source.radii[low] + (source.radii[(low + 1) % 64]
                        - source.radii[low]) * (sample - low);
                double[] point = new double[3];
                for (int k = 0; k < 3; k++)
                    point[k] = source.pivot[k] + (source.u[k] * Math.cos(angle)
                            + source.v[k] * Math.sin(angle)) * radius;
                // The point is built in the group's local frame and then posed with the ring's own
                // animation.
                out.direct("ring", source.name, pose(point, source.animation, sourcePhase, seconds, "build"),
                        new double[]{0.480, 0.640, 0.900}, working ? 0.540 : 0.360, 0.65, 0.31);
            }
        }
        // A missing star group counts as visible, and the sphere is then centred on the origin.
        JsonObject star = group(groups[2], "star");
        if (visible(visible, slugs[2], "star", star)) {
            double[] pivot = star == null ? new double[3]
                    : CriticalAnimation.vector(star, "pivot", new double[3]);
            int budget = working ? 96 : 64;
            for (int i = 0; i < budget; i++) {
                if (sink.full()) return out.emitted;
                // Heights are spread evenly from near +1 to near -1; with budget 64, i 0 gives y 1
                // - 1/64 ≈ 0.984.
                double y = 1.0 - 2.0 * (i + 0.5) / budget;
                // A constant angular step per index spreads points around the sphere, and the
                // whole shell turns slowly with time.
                double angle = i * 2.399963 + seconds * 0.1;
                double horizontal = Math.sqrt(1.0 - y * y);
                // Radius wobbles by ±0.12 around 9.85, with each index out of phase with its
                // neighbours.
                double radius = 9.85 + 0.12 * Math.sin(seconds * 1.4 + i);
                double[] point = {pivot[0] + horizontal * Math.cos(angle) * radius,
                        pivot[1] + y * radius,
                        pivot[2] + horizontal * Math.sin(angle) * radius};
                out.direct("core", "star:sphere", pose(point, star, sourcePhase, seconds, "build"),
                        new double[]{0.930, 0.660, 0.400}, working ? 0.310 : 0.220, 0.65, 0.29);
            }
        }
        Data main = data(metas[2]);
        // Tip routes come from partsFX entries that have at least two path points.
        for (NativeRoute route : main.tipRoutes) {
            if (sink.full()) return out.emitted;
            JsonObject animation = group(groups[2], route.group);
            if (!visible(visible, slugs[2], route.group, animation)) continue;
            int count = working ? 8 : 3;
            for (int i = 0; i < count; i++) {
                if (sink.full()) return out.emitted;
                double t = wrap(seconds * 0.19 + (double) i / count + sourcePhase * 0.4);
                // Once sourcePhase reaches 0.72 the travel direction along each tip path is
                // reversed.
                double[] point = path(route.path, sourcePhase >= 0.72 ? 1.0 - t : t);
                out.direct("tip", route.id, pose(point, animation, sourcePhase, seconds, "build"),
                        new double[]{0.590, 0.660, 0.910}, working ? 0.360 : 0.190, 0.65, 0.30);
            }
        }
        // Plate routes skip the visibility check and posing and are used as stored coordinates.
        for (NativeRoute route : main.plateRoutes) {
            if (sink.full()) return out.emitted;
            int count = working ? 3 : 1;
            for (int i = 0; i < count; i++) {
                if (sink.full()) return out.emitted;
                double[] point = path(route.path, wrap(seconds * 0.27 + (double) i / count
                        + sourcePhase * 0.2));
                // Lifts plate particles 0.58 units above the path.
                point[1] += 0.58;
                out.direct("plate", route.id, point, new double[]{0.420, 0.610, 0.880},
                        working ? 0.320 : 0.190, 0.65, 0.24);
            }
        }
        // The budget check sees only a pass that finished; an early return on a full sink skips
        // it.
        if (out.nominal > 1024)
            throw new IllegalStateException("Native Sun FX exceeds 1024: " + out.nominal);
        return out.emitted;
    }

    /**
     * Samples design-profile models: shared gravity for models 0 and 1, then each designFX source
     * of model 2 by type, then model 2's own gravity clusters. Returns the number of particles
     * handed to the sink.
     */
    static int sample(JsonObject[] metas, JsonObject[] groups, String[] slugs,
            double sourcePhase, double seconds, String mode, int lod, Set<String> visible, ParticleSink sink) {
        if (lod <= 0) return 0;
        boolean working = "working".equals(mode);
        Counter out = new Counter(lod, working, seconds, sink);

        // Same emitter rotation and drop as in sampleSun; model 0 with a loom_ group or model 1
        // uses the idle carrier.
        for (int m = 0; m < 2; m++) {
            if (sink.full()) return out.emitted;
            Data shared = data(metas[m]);
            for (int ci = 0; ci < shared.clusters.size(); ci++) {
                if (sink.full()) return out.emitted;
                Cluster cluster = shared.clusters.get(ci);
                if (!active(ci, shared.clusters.size(), seconds)) continue;
                double source = seconds * 0.65 + cluster.meanHeight * 0.07;
                Member emitter = cluster.sorted[Math.floorMod((int) Math.floor(source), cluster.sorted.length)];
                JsonObject animation = group(groups[m], emitter.group);
                if (!visible(visible, slugs[m], emitter.group, animation)) continue;
                String carrier = m == 1 || emitter.group.startsWith("loom_") ? "idle" : "build";
                double local = wrap(source);
                double[] start = pose(emitter.position, animation, sourcePhase, seconds, carrier);
                start[1] -= bottomGap(emitter.position, animation, sourcePhase, seconds, carrier, start)
                        + 2.8 * local;
                out.direct("gravity", cluster.id, start, SHARED_COLOR,
                        0.2 * Math.sin(Math.PI * local), 0.65, 0.23);
            }
        }

        // Source order follows the designFX array, and the index si also shifts each source's
        // phase by 0.125.
        Data machine = data(metas[2]);
        for (int si = 0; si < machine.sources.size(); si++) {
            if (sink.full()) return out.emitted;
            Source source = machine.sources.get(si);
            // The budget is picked from the idle or work count before the type is checked.
            int budget = working ? source.work : source.idle;
            // Gravity-typed sources emit nothing here; falling particles come only from clusters.
            if ("gravity".equals(source.type)) continue;
            JsonObject animation = group(groups[2], source.group);
            if (!visible(visible, slugs[2], source.group, animation)) continue;
            if ("ring".equals(source.type)) {
                for (int i = 0; i < budget; i++) {
                    if (sink.full()) return out.emitted;
                    // Spin uses the source's direction sign and is faster in working mode (0.075
                    // against 0.035 turns per second).
                    double t = wrap((double) i / budget + seconds * source.direction
                            * (working ? 0.075 : 0.035) + si * 0.125);
                    double angle = t * Math.PI * 2.0;
                    double[] point = new double[3];
                    for (int k = 0; k < 3; k++) point[k] = source.center[k]
                            + (source.u[k] * Math.cos(angle) + source.v[k] * Math.sin(angle)) * source.radius;
                    out.emit(source, i, pose(point, animation, sourcePhase, seconds, mode),
                            source.color, 1.0, source.glow, source.size);
                }
            } else if ("plume".equals(source.type)) {
                // Outside working mode plumes emit nothing; inside, strength ramps over ramp units
                // at both window edges, e.g. lo 0.2, hi 0.8, ramp 0.06 and sourcePhase 0.23 give
                // min(0.5, 9.5) = 0.5.
                double window = working
                        ? Math.max(0.0, Math.min(1.0, Math.min((sourcePhase - source.lo) / source.ramp,
                        (source.hi - sourcePhase) / source.ramp))) : 0.0;
                // A primitive pulse carries phase 0; an object pulse without a phase falls back to
                // the source index.
                double pulse = source.pulseFrequency == 0.0 ? 1.0
                        : Math.max(0.0, Math.min(1.0, 0.7 + 0.3 * Math.sin(seconds * source.pulseFrequency
                        + (source.pulsePhase == null ? si : source.pulsePhase))));
                // Window and pulse scale the particle count itself; e.g. budget 40, window 0.5 and
                // pulse 0.8 give 16 particles.
                int count = (int) Math.floor(budget * window * pulse);
                for (int i = 0; i < count; i++) {
                    if (sink.full()) return out.emitted;
                    double t = wrap((double) i / Math.max(1, count) + seconds * source.speed + si * 0.125);
                    double angle = i * 2.399963 + seconds * 0.8 + si;
                    // The cone widens with tan(spread) along the plume, and the sqrt term places
                    // indexes in 11 rings across the disc.
                    double radius = (0.16 + Math.tan(source.spread) * source.length * t)
                            * Math.sqrt((i % 11 + 0.5) / 11.0);
                    double[] point = new double[3];
                    for (int k = 0; k < 3; k++) point[k] = source.center[k]
                            + source.normal[k] * source.length * t + (source.u[k] * Math.cos(angle)
                            + source.v[k] * Math.sin(angle)) * radius;
                    double[] posed = pose(point, animation, sourcePhase, seconds, mode);
                    // Points posed at y 179.8 or above are dropped before reaching the Counter, so
                    // they count toward neither total.
                    if (posed[1] >= 179.8) continue;
                    // Size grows along the plume but is capped to the distance left below 179.8,
                    // with a 0.05 floor.
                    double size = Math.min(source.size * (0.7 + t * 1.2),
                            Math.max(0.05, 179.8 - posed[1]));
                    // Every ninth particle uses a fixed pale colour; glow fades with the cube of
                    // the remaining length.
                    out.emit(source, i, posed, i % 9 == 0 ? new double[]{0.860, 0.840, 0.780} : source.color,
                            window * 0.6 * (0.6 + 0.4 * Math.sin(Math.PI * t)),
                            source.glow * Math.pow(1.0 - t, 3.0), size);
                }
            } else {
                // Path and scan sources, and any unrecognised type, move particles along the
                // source path, which needs at least two points.
                for (int i = 0; i < budget; i++) {
                    if (sink.full()) return out.emitted;
                    double t = wrap((double) i / Math.max(1, budget) + seconds
                            * (working ? 0.18 : 0.06) + si * 0.125);
                    double[] point = path(source.path, t);
                    // Scan sources swing sideways along u by one full sine cycle over the path.
                    if ("scan".equals(source.type)) for (int k = 0; k < 3; k++)
                        point[k] += source.u[k] * Math.sin(t * Math.PI * 2.0) * source.scanRadius;
                    out.emit(source, i, pose(point, animation, sourcePhase, seconds, mode),
                            source.color, 1.0, source.glow, source.size);
                }
            }
        }

        // Machine clusters pick emitters from unsorted members and time them by the first member's
        // height, not the mean.
        for (int ci = 0; ci < machine.clusters.size(); ci++) {
            if (sink.full()) return out.emitted;
            Cluster cluster = machine.clusters.get(ci);
            if (!active(ci, machine.clusters.size(), seconds)) continue;
            // Uses the same 0.65-per-second stepping as the shared gravity loop.
            double source = seconds * 0.65 + cluster.members[0].position[1] * 0.07;
            Member emitter = cluster.members[Math.floorMod((int) Math.floor(source), cluster.members.length)];
            JsonObject animation = group(groups[2], emitter.group);
            if (!visible(visible, slugs[2], emitter.group, animation)) continue;
            double[] start = pose(emitter.position, animation, sourcePhase, seconds, mode);
            double gap = bottomGap(emitter.position, animation, sourcePhase, seconds, mode, start);
            double local = wrap(source);
            start[1] -= gap + 2.8 * local;
            // Design gravity gets its own family, so its ordinals and lod thinning are independent
            // of the shared gravity particles.
            out.direct("design-gravity", cluster.id, start, GRAVITY_COLOR,
                    (working ? 0.36 : 0.2) * (0.85 + 0.15 * Math.sin(seconds * 0.8)),
                    0.65, 0.25);
        }

        // Working mode allows 800 full-detail particles and any other mode 200.
        int limit = working ? LOCAL_LIMIT : IDLE_LIMIT;
        if (out.nominal > limit)
            throw new IllegalStateException("R5 FX declared budget exceeds " + limit + ": " + out.nominal);
        return out.emitted;
    }
    /**
     * With up to 64 clusters all are active; beyond that a window of 64 slides forward, e.g. 100
     * clusters at seconds 10 start at floor(6.5) = 6 and cover indexes 6 to 69.
     */
    static boolean active(int index, int count, double seconds) {
        return count <= GRAVITY_LIMIT || Math.floorMod(index - (int) Math.floor(seconds * 0.65), count) < GRAVITY_LIMIT;
    }
    /**
     * Approximates the emitter's posed height by moving the local point one unit along each axis
     * and summing the vertical change; a pure translation gives 1, so 0.65, the same as the
     * unanimated case.
     */
    static double bottomGap(double[] local, JsonObject animation, double phase, double time,
                            String mode, double[] posed) {
        if (animation == null) return 0.65;
        double height = 0.0;
        for (int k = 0; k < 3; k++) {
            // The clone keeps the caller's point unchanged.
            double[] test = local.clone(); test[k]++;
            height += Math.abs(pose(test, animation, phase, time, mode)[1] - posed[1]);
        }
        return 0.15 + 0.5 * height;
    }
    /**
     * Without an animation group the point is copied, so callers can change the result freely.
     */
    static double[] pose(double[] local, JsonObject animation, double phase, double time, String mode) {
        return animation == null ? local.clone() : CriticalAnimation.transform(local, animation, phase, time, mode);
    }
    /**
     * Parses metadata once per instance.
     */
    private static Data data(JsonObject meta) { return MODELS.computeIfAbsent(meta, Data::new); }
    private static JsonObject group(JsonObject groups, String name) {
        return groups.has(name) ? groups.getAsJsonObject(name) : null;
    }
    /**
     * Groups without animation data, or a null filter, are always shown; otherwise the
     * "slug:group" key must be in the set.
     */
    private static boolean visible(Set<String> visible, String slug, String group, JsonObject animation) {
        return animation == null || visible == null || visible.contains(slug + ':' + group);
    }
    private static double number(JsonObject object, String key, double fallback) {
        return CriticalAnimation.number(object, key, fallback);
    }
    private static String string(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }
    /**
     * Maps any value into [0, 1), including negatives: -0.25 becomes 0.75.
     */
    private static double wrap(double value) { return (value % 1.0 + 1.0) % 1.0; }
    private static double[] vector(JsonArray array) {
        return new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
    }
    private static double[] cross(double[] left, double[] right) {
        return new double[]{left[1] * right[2] - left[2] * right[1],
                left[2] * right[0] - left[0] * right[2], left[0] * right[1] - left[1] * right[0]};
    }
    /**
     * Normalises in place and returns the same array.
     */
    private static double[] unit(double[] value) {
        double length = Math.sqrt(value[0] * value[0] + value[1] * value[1] + value[2] * value[2]);
        // A zero vector is left as zero instead of dividing by zero.
        for (int i = 0; i < 3; i++) value[i] /= length == 0.0 ? 1.0 : length;
        return value;
    }
    /**
     * Linear interpolation along a polyline with amount in [0, 1]; e.g. 3 points and amount 0.75
     * give exact 1.5, halfway between points 1 and 2.
     */
    private static double[] path(double[][] route, double amount) {
        double exact = amount * (route.length - 1);
        // The clamp lets amount 1.0 land on the last point, as reversed tip travel can produce.
        int near = Math.min(route.length - 2, (int) Math.floor(exact));
        double[] out = new double[3];
        for (int i = 0; i < 3; i++)
            out[i] = route[near][i] + (route[near + 1][i] - route[near][i]) * (exact - near);
        return out;
    }

    /**
     * Counts every particle offered (nominal) but forwards only every lod-th one per family
     * (emitted).
     */
    private static final class Counter {
        final int lod; final boolean working; final double seconds; final ParticleSink sink;
        /**
         * Ordinals are kept per family name, so thinning in one family does not shift another.
         */
        final Map<String, Integer> seen = new LinkedHashMap<>();
        int nominal, emitted;
        Counter(int lod, boolean working, double seconds, ParticleSink sink) {
            this.lod = lod; this.working = working; this.seconds = seconds; this.sink = sink;
        }
        /**
         * Base alpha is 0.36 in working mode and 0.20 otherwise, flickers by ±15% per index, and
         * is scaled by phase.
         */
        void emit(Source source, int i, double[] position, double[] color,
                  double phase, double glow, double size) {
            direct(source.family, source.id, position, color,
                    (working ? 0.36 : 0.20) * (0.85 + 0.15 * Math.sin(seconds * 0.8 + i)) * phase,
                    glow, size);
        }
        void direct(String family, String owner, double[] position, double[] color,
                    double alpha, double glow, double size) {
            // nominal counts the particle before thinning, so the budget checks measure full
            // detail whatever the lod.
            int ordinal = seen.getOrDefault(family, 0); seen.put(family, ordinal + 1); nominal++;
            // With lod 3 a family's ordinals 0 to 5 forward only 0 and 3.
            if (ordinal % lod != 0) return;
            // Glow is handed on premultiplied by alpha.
            sink.emit(family, owner, ordinal, position, color, alpha, alpha * glow, size); emitted++;
        }
    }

    /**
     * One designFX entry with defaults filled in; fields are read once when the cached Data is
     * built.
     */
    private static final class Source {
        final String id, type, family, group; final int idle, work;
        final double[] center, normal, u, v, color; final double[][] path;
        final double radius, scanRadius, direction, length, size, glow, spread, speed, lo, hi, ramp, pulseFrequency;
        final Double pulsePhase;
        /**
         * The carrierGroup key takes precedence over group for the animation lookup.
         */
        Source(JsonObject source) {
            id = string(source, "id", ""); type = string(source, "type", "");
            family = string(source, "family", type);
            group = string(source, "carrierGroup", string(source, "group", ""));
            JsonElement budget = source.get("budget");
            // A numeric budget sets idle and work alike; an object reads each key with default 0,
            // and a missing budget means 0.
            idle = budget == null ? 0 : budget.isJsonPrimitive() ? budget.getAsInt()
                    : (int) number(budget.getAsJsonObject(), "idle", 0);
            work = budget == null ? 0 : budget.isJsonPrimitive() ? budget.getAsInt()
                    : (int) number(budget.getAsJsonObject(), "work", 0);
            center = CriticalAnimation.vector(source, "center", new double[]{56.0, 100.0, 56.0});
            // Rings may use planeNormal; every other case reads axis, which defaults to +y.
            normal = unit(axis(source, "ring".equals(type) && source.has("planeNormal") ? "planeNormal" : "axis"));
            // When the normal is almost vertical, crossing it with +y would be near zero, so the x
            // axis is used as u.
            u = Math.abs(normal[1]) > 0.9 ? new double[]{1.0, 0.0, 0.0}
                    : unit(cross(normal, new double[]{0.0, 1.0, 0.0}));
            v = unit(cross(normal, u));
            color = CriticalAnimation.vector(source, "color", new double[]{0.4, 0.7, 1.0});
            radius = Math.max(0.4, number(source, "radius", 12.0));
            // scanRadius reads the same radius key without the 0.4 floor and defaults to 1.0.
            scanRadius = number(source, "radius", 1.0); direction = number(source, "direction", 1.0);
            length = number(source, "length", 8.0);
            // Plumes default to larger particles and far lower glow than other types.
            size = number(source, "size", "plume".equals(type) ? 0.6 : 0.25);
            glow = number(source, "glowGain", "plume".equals(type) ? 0.064 : 0.65);
            spread = number(source, "spread", 0.28); speed = number(source, "speed", 0.45);
            JsonArray window = source.has("activeWindow") ? source.getAsJsonArray("activeWindow") : null;
            lo = window == null ? 0.0 : window.get(0).getAsDouble();
            hi = window == null ? 1.0 : window.get(1).getAsDouble();
            ramp = number(source, "ramp", 0.06);
            JsonElement pulse = source.get("pulse");
            // A bare number is the frequency; an object reads frequency with default 2.0, and no
            // pulse gives 0, which disables pulsing.
            pulseFrequency = pulse == null ? 0.0 : pulse.isJsonPrimitive() ? pulse.getAsDouble()
                    : number(pulse.getAsJsonObject(), "frequency", 2.0);
            // A null phase tells sample to use the source index as the phase.
            pulsePhase = pulse != null && pulse.isJsonPrimitive() ? Double.valueOf(0.0)
                    : pulse != null && pulse.getAsJsonObject().has("phase")
                    ? Double.valueOf(pulse.getAsJsonObject().get("phase").getAsDouble()) : null;
            if (source.has("path")) {
                JsonArray values = source.getAsJsonArray("path");
                path = new double[values.size()][];
                for (int i = 0; i < path.length; i++) path[i] = vector(values.get(i).getAsJsonArray());
            } else {
                // Without a path, a two-point segment of the given length is centred on center
                // along the normal.
                path = new double[2][3];
                for (int i = 0; i < 3; i++) {
                    path[0][i] = center[i] - normal[i] * length / 2.0;
                    path[1][i] = center[i] + normal[i] * length / 2.0;
                }
            }
        }
        /**
         * Accepts a three-number array or the letter x, y or z; any other string yields a zero
         * vector.
         */
        private static double[] axis(JsonObject object, String key) {
            if (!object.has(key)) return new double[]{0.0, 1.0, 0.0};
            JsonElement value = object.get(key);
            if (value.isJsonArray()) return vector(value.getAsJsonArray());
            String name = value.getAsString();
            return new double[]{"x".equals(name) ? 1.0 : 0.0, "y".equals(name) ? 1.0 : 0.0,
                    "z".equals(name) ? 1.0 : 0.0};
        }
    }
    private static final class Member {
        final double[] position; final String group;
        Member(double[] position, String group) { this.position = position; this.group = group; }
    }
    /**
     * Members ordered by angle around the cluster centre in the XZ plane, measured from the
     * direction out of (56, 56); sample and sampleSun step emitters through this order.
     */
    private static final class Cluster {
        final String id; final Member[] members, sorted; final double meanHeight;
        Cluster(String id, List<Member> values) {
            this.id = id; members = values.toArray(new Member[0]); sorted = members.clone();
            double mx = 0, my = 0, mz = 0; for (Member member : members) {
                mx += member.position[0]; my += member.position[1]; mz += member.position[2];
            }
            // If the centre sits at (56, 56) the reference direction is zero, every angle is 0 and
            // only distance orders members.
            double cx = mx / members.length, cz = mz / members.length;
            double ux = cx - 56.0, uz = cz - 56.0; meanHeight = my / members.length;
            // Equal angles are ordered by squared distance from the centre, closest first.
            Arrays.sort(sorted, (a, b) -> {
                double aa = angle(a.position, cx, cz, ux, uz), bb = angle(b.position, cx, cz, ux, uz);
                return aa != bb ? Double.compare(aa, bb) : Double.compare(radius(a.position, cx, cz),
                        radius(b.position, cx, cz));
            });
        }
        private static double radius(double[] position, double cx, double cz) {
            return (position[0] - cx) * (position[0] - cx) + (position[2] - cz) * (position[2] - cz);
        }
        private static double angle(double[] position, double cx, double cz, double ux, double uz) {
            double cross = (position[2] - cz) * ux - (position[0] - cx) * uz;
            double dot = (position[0] - cx) * ux + (position[2] - cz) * uz;
            // Near-zero components are snapped to 0 so nearly collinear members get a steady
            // angle.
            return Math.atan2(Math.abs(cross) < 1e-9 ? 0.0 : cross, Math.abs(dot) < 1e-9 ? 0.0 : dot);
        }
    }
    /**
     * Parsed form of one metadata object; every list is filled in the constructor and read only
     * afterwards.
     */
    private static final class Data {
        final List<Source> sources = new ArrayList<>();
        final List<Cluster> clusters = new ArrayList<>();
        final List<NativeRoute> tipRoutes = new ArrayList<>();
        final List<NativeRoute> plateRoutes = new ArrayList<>();
        Data(JsonObject meta) {
            routes(meta, "partsFX", "path", tipRoutes);
            // Each circuit source can add up to two plate routes, one per path key present.
            if (meta.has("receivingPlaneCircuitSources")) for (JsonElement value : meta.getAsJsonArray("receivingPlaneCircuitSources")) {
                JsonObject source = value.getAsJsonObject();
                if (source.has("projectorPath")) plateRoutes.add(new NativeRoute(source, "projectorPath"));
                if (source.has("chamberPath")) plateRoutes.add(new NativeRoute(source, "chamberPath"));
            }
            if (meta.has("designFX")) for (JsonElement value : meta.getAsJsonArray("designFX")) sources.add(new Source(value.getAsJsonObject()));
            // A non-empty gravityClusters array is used instead of gravitySources; every cell in a
            // cluster shares that cluster's group.
            if (meta.has("gravityClusters") && meta.getAsJsonArray("gravityClusters").size() > 0) {
                for (JsonElement value : meta.getAsJsonArray("gravityClusters")) {
                    JsonObject object = value.getAsJsonObject(); List<Member> members = new ArrayList<>();
                    String group = string(object, "carrierGroup", string(object, "group", ""));
                    for (JsonElement cell : object.getAsJsonArray("cells")) members.add(new Member(vector(cell.getAsJsonArray()), group));
                    if (!members.isEmpty()) clusters.add(new Cluster(string(object, "id", ""), members));
                }
            } else if (meta.has("gravitySources")) {
                Map<String, List<Member>> grouped = new LinkedHashMap<>();
                for (JsonElement value : meta.getAsJsonArray("gravitySources")) {
                    JsonObject object = value.getAsJsonObject();
                    String id = string(object, "clusterId", string(object, "id", ""));
                    grouped.computeIfAbsent(id, ignored -> new ArrayList<>()).add(new Member(CriticalAnimation.vector(object, "position", new double[3]),
                            string(object, "carrierGroup", string(object, "group", ""))));
                }
                for (Map.Entry<String, List<Member>> cluster : grouped.entrySet()) clusters.add(new Cluster(cluster.getKey(), cluster.getValue()));
            }
        }
    }
    private static void routes(JsonObject meta, String field, String pathField, List<NativeRoute> out) {
        if (!meta.has(field)) return;
        for (JsonElement value : meta.getAsJsonArray(field)) {
            JsonObject object = value.getAsJsonObject();
            // Routes need at least two points because path interpolates between neighbours.
            if (object.has(pathField) && object.getAsJsonArray(pathField).size() > 1)
                out.add(new NativeRoute(object, pathField));
        }
    }
    private static final class NativeRoute {
        final String id, group; final double[][] path;
        NativeRoute(JsonObject source, String field) {
            id = string(source, "id", "");
            group = string(source, "carrierGroup", string(source, "group", ""));
            JsonArray values = source.getAsJsonArray(field); path = new double[values.size()][];
            for (int i = 0; i < path.length; i++) path[i] = vector(values.get(i).getAsJsonArray());
        }
    }
    /**
     * Ring outline stored as 64 angular bins of radius in the plane around the pivot, built from
     * the model's ring points.
     */
    private static final class NativeRing {
        final String name; final JsonObject animation; final double[] pivot, u, v; final double[] radii = new double[64];
        final double speed;
        NativeRing(String name, JsonObject animation, List<double[]> points, double speed) {
            this.name = name; this.animation = animation; this.speed = speed;
            pivot = CriticalAnimation.vector(animation, "pivot", new double[3]);
            double[] normal = unit(CriticalAnimation.vector(animation, "localPlaneNormal", CriticalAnimation.axis(animation)));
            u = Math.abs(normal[1]) > 0.9 ? new double[]{1.0, 0.0, 0.0}
                    : unit(cross(normal, new double[]{0.0, 1.0, 0.0}));
            // Bins start at infinity so the minimum below keeps the innermost point of each angle.
            v = unit(cross(normal, u)); Arrays.fill(radii, Double.POSITIVE_INFINITY);
            for (double[] point : points) {
                double x = 0.0, y = 0.0;
                for (int k = 0; k < 3; k++) { x += (point[k] - pivot[k]) * u[k]; y += (point[k] - pivot[k]) * v[k]; }
                // Maps the point's angle to a bin; an angle of pi/2 lands at 0.25 of a turn, bin
                // 16.
                int bin = (int) Math.floor(wrap(Math.atan2(y, x) / (Math.PI * 2.0)) * 64.0);
                radii[bin] = Math.min(radii[bin], Math.hypot(x, y));
            }
            double fallback = Double.POSITIVE_INFINITY;
            for (double radius : radii) fallback = Math.min(fallback, radius);
            // Empty bins take the smallest radius found, and every bin is pulled 0.7 units inward.
            for (int i = 0; i < 64; i++) radii[i] = (Double.isInfinite(radii[i]) ? fallback : radii[i]) - 0.7;
        }
    }
}
