/*
 * Builds the per-frame draw list for a fixed camera. Visible bodies with opacity 1 keep snapshot
 * order. Partly transparent bodies follow, sorted by eye depth. Opacity is clamped to 0–1 first,
 * and bodies at 0 are dropped.
 */
package com.velvelia.miaokatzecore.client.miaovision;

import com.velvelia.miaokatzecore.api.miaovision.SceneBody;
import com.velvelia.miaokatzecore.api.miaovision.ScenePresentation;
import com.velvelia.miaokatzecore.api.miaovision.SceneSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Fixed-camera draw order. Fully opaque bodies come first, followed by partially transparent
 * bodies sorted by ascending eye depth. Hidden and fully transparent bodies are skipped.
 */
final class SceneRenderOrder {
    private SceneRenderOrder() {}

    static List<Entry> prepare(SceneSnapshot snapshot, ScenePresentation presentation,
                               SceneCamera camera) {
        List<Entry> opaque = new ArrayList<>();
        List<Entry> faded = new ArrayList<>();
        for (SceneBody body : snapshot.bodies) {
            if (!presentation.visible(body.id)) continue;
            float alpha = presentation.opacity(body.id);
            // NaN or infinite opacity throws rather than being clamped.
            if (!Float.isFinite(alpha)) throw new IllegalArgumentException("non-finite opacity");
            alpha = Math.max(0.0F, Math.min(1.0F, alpha));
            if (alpha == 0.0F) continue;
            Entry entry = new Entry(body, alpha, eyeZ(body, camera));
            (alpha == 1.0F ? opaque : faded).add(entry);
        }
        // Stable sort, so bodies at equal depth keep snapshot order.
        faded.sort(Comparator.comparingDouble(entry -> entry.eyeZ));
        opaque.addAll(faded);
        return opaque;
    }

    /** Position of the body along the camera's view axis. */
    static double eyeZ(SceneBody body, SceneCamera camera) {
        // For yaw 0 and pitch 0 the result is body.z; for yaw 90 and pitch 0 it is -body.x.
        double yaw = Math.toRadians(camera.yawDegrees);
        double pitch = Math.toRadians(camera.pitchDegrees);
        return -Math.cos(pitch) * Math.sin(yaw) * body.x
                + Math.sin(pitch) * body.y
                + Math.cos(pitch) * Math.cos(yaw) * body.z;
    }

    static final class Entry {
        final SceneBody body;
        final float opacity;
        final double eyeZ;

        Entry(SceneBody body, float opacity, double eyeZ) {
            this.body = body;
            this.opacity = opacity;
            this.eyeZ = eyeZ;
        }
    }
}
