/*
 * Computes each group's transform for the Critical machine models from JSON animation data.
 * beginFrame gathers the animation groups and advances the shared static context once per frame.
 * affineUncached builds a group's 4x4 pose from its axis, pivot, motion sample, work spin and work
 * motion. transform applies that pose to a point, through the context's affine when a frame has
 * begun. The context is one static shared by all callers, so frames must not interleave.
 */
package com.velvelia.gtsr.client.critical;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Evaluates a model's animation groups: a group turns about its axis through its pivot by its
 * continuous-motion clock and, while working, by its work spin, and moves along its axis by the
 * clock's offset and, while working, by its work motion. Modes are "build", "idle" and "working".
 */
final class CriticalAnimation {
    private static final double TAU = Math.PI * 2.0;
    /**
     * Created on the first frame and never reset, so every later frame reuses it and its clocks.
     */
    private static CriticalContinuousMotion.Context context;

    private CriticalAnimation() {}

    /** The context of the frame being drawn, or null outside one. */
    static CriticalContinuousMotion.Context currentContext() {
        return context;
    }

    /**
     * Starts a frame for the groups of these models' animations: every clock they use advances to
     * now, once. The context lives on between frames, so the clocks keep their speed.
     */
    static CriticalContinuousMotion.Context beginFrame(double now, String mode, JsonObject... animations) {
        if (context == null) context = new CriticalContinuousMotion.Context();
        List<JsonObject> groups = new ArrayList<>();
        for (JsonObject model : animations) {
            // Only object-valued entries of each model are groups; other entries are skipped.
            for (Map.Entry<String, JsonElement> entry : model.entrySet()) {
                if (entry.getValue().isJsonObject()) groups.add(entry.getValue().getAsJsonObject());
            }
        }
        context.beginFrame(now, groups, mode);
        return context;
    }

    /** The group's pose as a column-major 4x4 matrix, translation in 12 to 14. */
    static double[] affineUncached(JsonObject group, double phase, double seconds, String mode) {
        // Any mode other than working, such as build or idle, leaves out the work spin and the
        // work motion.
        boolean working = "working".equals(mode);
        double[] axis = axis(group);
        double[] pivot = vector(group, "pivot", new double[3]);
        // A group without continuousMotion uses ZERO. Otherwise the frame's context samples the
        // group, and outside a frame an idle sample at seconds is used instead.
        CriticalContinuousMotion.Sample motion = !group.has("continuousMotion")
                ? CriticalContinuousMotion.ZERO
                : context != null ? context.sample(group) : CriticalContinuousMotion.idleSample(group, seconds);
        // rotateY clocks turn about the vertical; a work spin turns about the group's own axis.
        double spin = working ? TAU * number(group, "workSpin", 0) * seconds : 0;
        // In this column-major product the vertical clock turn acts on a point first, then the
        // spin about the axis. Example: a workSpin of 0.5 at 2 s turns TAU * 0.5 * 2, one full
        // revolution.
        double[] rotation = multiply(rotation(axis, spin), rotation(new double[] {0, 1, 0}, motion.angle));
        double[] shift = {motion.x, motion.y, motion.z};
        if (working && group.has("workMotion")) {
            JsonElement work = group.get("workMotion");
            double amplitude = work.isJsonPrimitive() ? work.getAsDouble() : number(work.getAsJsonObject(), "amplitude", 0);
            // A bare number is an amplitude with a 1 s period. Periods are floored at 0.001 s to
            // keep the division finite.
            double period = work.isJsonPrimitive() ? 1.0 : Math.max(0.001, number(work.getAsJsonObject(), "periodSeconds", 1.0));
            // phase moves the sine by a fraction of a cycle, so a phase of 0.25 starts the motion
            // a quarter period ahead.
            double offset = amplitude * Math.sin(TAU * seconds / period + TAU * phase);
            for (int i = 0; i < 3; i++) shift[i] += axis[i] * offset;
        }
        double[] matrix = new double[16];
        for (int column = 0; column < 3; column++) {
            // Copies the 3x3 rotation into the upper left, column by column, to match the 4x4
            // column-major layout.
            for (int row = 0; row < 3; row++) matrix[column * 4 + row] = rotation[column * 3 + row];
        }
        // Turning about the pivot: p' = R (p - pivot) + pivot + shift.
        for (int row = 0; row < 3; row++) {
            double turned = 0;
            for (int column = 0; column < 3; column++) turned += rotation[column * 3 + row] * pivot[column];
            // Example: a pivot at (1,0,0) turned 180 degrees about y gives R·pivot = (-1,0,0), so
            // the translation is (2,0,0) plus the shift, and the pivot maps onto itself.
            matrix[12 + row] = pivot[row] - turned + shift[row];
        }
        matrix[15] = 1.0;
        return matrix;
    }

    static double number(JsonObject object, String key, double fallback) {
        // A null object, a missing key or a value that is not a primitive gives the fallback.
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsDouble() : fallback;
    }

    /** A three-number array under the key, else the fallback (which may be null). */
    static double[] vector(JsonObject object, String key, double[] fallback) {
        // The fallback is cloned, so callers may change the result without touching their own
        // array.
        if (object == null || !object.has(key) || !object.get(key).isJsonArray()) return fallback == null ? null : fallback.clone();
        JsonArray array = object.getAsJsonArray(key);
        // Only the first three elements are read.
        return new double[] {array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
    }

    /** The point moved by the group's pose. */
    static double[] transform(double[] point, JsonObject animation, double phase, double seconds, String mode) {
        CriticalContinuousMotion.Context current = context;
        // Reads the static context once, so every coordinate of the point uses the same matrix.
        double[] m = current == null ? affineUncached(animation, phase, seconds, mode) : current.affine(animation, phase, seconds, mode);
        double[] out = new double[3];
        for (int row = 0; row < 3; row++) {
            // Multiplies the column-major matrix by (x, y, z, 1).
            out[row] = m[row] * point[0] + m[4 + row] * point[1] + m[8 + row] * point[2] + m[12 + row];
        }
        return out;
    }

    /** The group's axis: "x", "y" or "z", or a vector; y when it names none. */
    static double[] axis(JsonObject animation) {
        if (animation == null || !animation.has("axis")) return new double[] {0, 1, 0};
        JsonElement axis = animation.get("axis");
        // A vector axis is normalised, and a zero vector becomes y.
        if (axis.isJsonArray()) return unit(vector(animation, "axis", null));
        String name = axis.getAsString();
        // Only the exact lower-case names x, y and z set a component.
        return new double[] {"x".equals(name) ? 1 : 0, "y".equals(name) ? 1 : 0, "z".equals(name) ? 1 : 0};
    }

    private static double[] unit(double[] value) {
        double length = Math.sqrt(value[0] * value[0] + value[1] * value[1] + value[2] * value[2]);
        if (length == 0) return new double[] {0, 1, 0};
        return new double[] {value[0] / length, value[1] / length, value[2] / length};
    }

    /** Column-major 3x3 rotation by angle about a unit axis (Rodrigues). */
    private static double[] rotation(double[] axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        double x = axis[0], y = axis[1], z = axis[2];
        return new double[] {
            t * x * x + c, t * x * y + s * z, t * x * z - s * y,
            t * x * y - s * z, t * y * y + c, t * y * z + s * x,
            t * x * z + s * y, t * y * z - s * x, t * z * z + c};
    }

    private static double[] multiply(double[] left, double[] right) {
        double[] out = new double[9];
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                double sum = 0;
                // The result is left times right, so right's transform acts on a point first.
                for (int k = 0; k < 3; k++) sum += left[k * 3 + row] * right[column * 3 + k];
                out[column * 3 + row] = sum;
            }
        }
        return out;
    }
}
