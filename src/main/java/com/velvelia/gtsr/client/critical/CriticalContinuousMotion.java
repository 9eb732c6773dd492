/*
 * Drives rotation or oscillation for animated groups whose JSON carries a "continuousMotion"
 * object, with every group naming the same "clockId" sharing one clock. Context.beginFrame must
 * run each frame before sample or affine: it registers each group's clock, advances every clock
 * over the elapsed time, sets each clock's target speed from the current mode, stores a Sample
 * snapshot and empties the per-frame pose cache. sample then hands back that snapshot and throws
 * for a motion group whose clock was never registered. idleSample predicts the phase at constant
 * idle speed without any Context, and FrameClock separately totals unpaused time, counting each
 * frame id once.
 */
package com.velvelia.gtsr.client.critical;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** Client-only continuous motion shared by every group using the same clock. */
final class CriticalContinuousMotion {
    private static final double TAU = Math.PI * 2.0;
    /**
     * Returned for groups without a "continuousMotion" object: zero phase, speed, angle and
     * offset.
     */
    static final Sample ZERO = new Sample(0, 0, 0, 0, 0, 0);

    private CriticalContinuousMotion() {}

    /** Accumulates elapsed time once per frame, skipping paused frames and gaps over one second. */
    static class FrameClock {
        /**
         * NaN means no earlier reading, so the first update only records the time and adds
         * nothing.
         */
        private double last = Double.NaN;
        private double seconds;
        private long frame = Long.MIN_VALUE;

        double update(long frameId, double now, boolean paused) {
            // Repeated calls with the same frame id return the same total, so several callers in
            // one frame do not add time twice.
            if (frameId == frame) return seconds;
            frame = frameId;
            // Example: last 10.00, now 10.05 adds 0.05; a gap of 2 seconds adds nothing but still
            // moves last forward; a backwards step adds 0 through the max.
            if (!Double.isNaN(last) && !paused && now - last <= 1.0) {
                seconds += Math.max(0, now - last);
            }
            last = now;
            return seconds;
        }
    }

    /** Per-frame state shared by all dynamic groups. */
    static final class Context {
        private final Map<String, Clock> clocks = new HashMap<String, Clock>();
        private final Map<JsonObject, AffinePose> poses = new IdentityHashMap<JsonObject, AffinePose>();
        private double seconds;
        private long frames;

        void beginFrame(double now, Iterable<JsonObject> groups, String mode) {
            // Time never moves backward: a now below the stored seconds gives dt 0, and a negative
            // now counts as 0.
            now = Math.max(seconds, Math.max(0, now));
            // Clocks created here start at the old seconds and are then advanced by dt in the loop
            // below, like existing clocks.
            for (JsonObject group : groups) register(group);
            double dt = now - seconds;
            for (Clock clock : clocks.values()) {
                clock.integrate(dt);
                // The target is set after integrating, so a mode change steers the speed only from
                // the next interval onward.
                clock.target = speed(clock.meta, mode);
                clock.snapshot = CriticalContinuousMotion.sample(clock.meta, clock.theta, clock.velocity);
            }
            seconds = now;
            // Cached matrices depend on this frame's clock state, so they are dropped on every
            // frame.
            poses.clear();
            ++frames;
        }

        double[] affine(JsonObject group, double phase, double at, String mode) {
            AffinePose cached = poses.get(group);
            // A cache hit needs the same JsonObject instance and exactly equal phase, time and
            // mode.
            if (cached != null && cached.phase == phase && cached.seconds == at
                && cached.mode.equals(mode)) return cached.matrix;
            double[] matrix = CriticalAnimation.affineUncached(group, phase, at, mode);
            poses.put(group, new AffinePose(phase, at, mode, matrix));
            return matrix;
        }

        private Clock register(JsonObject group) {
            if (!group.has("continuousMotion")) return null;
            JsonObject meta = group.getAsJsonObject("continuousMotion");
            String id = meta.get("clockId").getAsString();
            Clock clock = clocks.get(id);
            if (clock == null) {
                clock = new Clock(meta, seconds);
                clocks.put(id, clock);
            } else if (!clock.meta.equals(meta)) {
                throw new IllegalArgumentException("Conflicting motion clock " + id);
            }
            return clock;
        }

        Sample sample(JsonObject group) {
            if (!group.has("continuousMotion")) return ZERO;
            Clock clock = clocks.get(group.getAsJsonObject("continuousMotion").get("clockId").getAsString());
            if (clock == null) throw new IllegalStateException("Motion group outside frame snapshot");
            return clock.snapshot;
        }

        double seconds() { return seconds; }

        long frames() { return frames; }

        int clockCount() { return clocks.size(); }
    }

    private static final class AffinePose {
        final double phase, seconds;
        final String mode;
        final double[] matrix;

        AffinePose(double phase, double seconds, String mode, double[] matrix) {
            this.phase = phase; this.seconds = seconds; this.mode = mode; this.matrix = matrix;
        }
    }

    /** Phase prediction at constant idle speed; excludes live speed integration. */
    static Sample idleSample(JsonObject group, double seconds) {
        if (!group.has("continuousMotion")) return ZERO;
        JsonObject meta = group.getAsJsonObject("continuousMotion");
        // Example: phase 0.5, idle speed 0.1 rad/s and seconds 10 give theta 1.5; negative seconds
        // count as 0.
        double velocity = speed(meta, "idle");
        return sample(meta,
            CriticalAnimation.number(meta, "phase", 0) + velocity * Math.max(0, seconds), velocity);
    }

    /**
     * Speed is 2π divided by the period times direction; with the default period of 60 it is about
     * 0.105 rad/s, and workPeriodSeconds 2 with direction -1 gives -π rad/s.
     */
    private static double speed(JsonObject meta, String mode) {
        return TAU / CriticalAnimation.number(meta,
                "working".equals(mode) ? "workPeriodSeconds" : "idlePeriodSeconds", 60)
            * CriticalAnimation.number(meta, "direction", 1);
    }

    private static Sample sample(JsonObject meta, double theta, double velocity) {
        // "rotateY" puts theta into the angle with no offset; any other kind gives
        // amplitude·sin(theta) along the axis, "y" by default, and an axis other than x, y or z
        // gives no offset.
        boolean rotate = "rotateY".equals(meta.get("kind").getAsString());
        double offset = rotate ? 0
            : CriticalAnimation.number(meta, "amplitude", 0) * Math.sin(theta);
        String axis = meta.has("axis") ? meta.get("axis").getAsString() : "y";
        return new Sample(theta, velocity, rotate ? theta : 0,
            "x".equals(axis) ? offset : 0,
            "y".equals(axis) ? offset : 0,
            "z".equals(axis) ? offset : 0);
    }

    static final class Sample {
        final double theta, velocity, angle, x, y, z;

        Sample(double theta, double velocity, double angle, double x, double y, double z) {
            this.theta = theta; this.velocity = velocity; this.angle = angle;
            this.x = x; this.y = y; this.z = z;
        }
    }

    /** Speed approaches the target exponentially; theta uses the exact integral over the interval. */
    private static final class Clock {
        final JsonObject meta;
        double theta, velocity, target;
        Sample snapshot;

        Clock(JsonObject meta, double seconds) {
            this.meta = meta;
            this.velocity = target = speed(meta, "idle");
            this.theta = CriticalAnimation.number(meta, "phase", 0) + velocity * seconds;
            this.snapshot = sample(meta, theta, velocity);
        }

        void integrate(double dt) {
            // The 0.001 floor keeps the division below from reaching zero or a negative response
            // time.
            double tau = Math.max(0.001, CriticalAnimation.number(meta, "responseSeconds", 0.7));
            double e = Math.exp(-dt / tau);
            double delta = velocity - target;
            // Adds the exact integral of v(t) = target + delta·e^(-t/tau); example: velocity 0,
            // target 1, tau 1, dt 1 adds 0.368 to theta and leaves velocity 0.632.
            theta += target * dt + delta * tau * (1 - e);
            velocity = target + delta * e;
        }
    }
}
