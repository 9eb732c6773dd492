/*
 * render runs for one machine each frame. It resolves the base, loom and machine models from the
 * state and returns early for an unvalidated structure, a sun profile on another kind of machine,
 * or a level of detail of zero. Otherwise it refreshes group visibility, starts the animation
 * frame and hands sampling to the design, solar or sun effects. The count it returns is the
 * difference of particlesDrawn read before and after sampling.
 */
package com.velvelia.gtsr.client.critical;

import com.google.gson.JsonObject;
import com.velvelia.gtsr.common.critical.CriticalGeometry;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;

/**
 * Draws a Critical machine's particle effects: the profile of its machine model chooses the design,
 * solar or sun effects; they sample their particles at the machine's cycle phase, in its working or
 * idle mode, for the groups standing built, thinned by distance and the particle setting, and each
 * particle that the shared frame budget allows becomes small light cubes. Positions are the
 * models' layout positions: the caller's matrix places the layout in the world.
 */
public final class CriticalFX {
    /**
     * Keyed weakly by state, so a tracker goes away once its state is no longer reachable.
     */
    private static final Map<CriticalMachineState, CriticalGroupVisibility> VISIBILITY = new WeakHashMap<>();
    /**
     * Shared by every machine, so all effects read the same seconds value.
     */
    private static final CriticalContinuousMotion.FrameClock CLOCK = new CriticalContinuousMotion.FrameClock();

    private CriticalFX() {}

    /** Returns how many particles were drawn. */
    public static int render(CriticalMachineState state, double distanceSquared, Tessellator tessellator) {
        // Registration and the call count come before any early return, so skipped machines are
        // still counted.
        CriticalFXBudget.register();
        CriticalRenderMetrics.renderCalls++;
        if (!state.isStructureValidated()) return 0;
        String loomSlug = CriticalGeometry.visualLoomSlug(state);
        String baseSlug = CriticalGeometry.visualBaseSlug(state);
        String machineSlug = CriticalGeometry.visualMachineSlug(state);
        CriticalGeometry.Model loom = CriticalGeometry.getModel(loomSlug);
        CriticalGeometry.Model base = CriticalGeometry.getModel(baseSlug);
        CriticalGeometry.Model machine = CriticalGeometry.getModel(machineSlug);
        String profile = CriticalDesignFX.profile(machine.meta, machineSlug);
        // Only a sun draws the sun effects; the other kinds without design or solar effects draw none.
        if ("sun".equals(profile) && state.getMachineKind() != CriticalMachineKind.SUN) return 0;
        Minecraft minecraft = Minecraft.func_71410_x();
        int lod = CriticalFXBudget.lod(distanceSquared, minecraft.field_71474_y.field_74362_aa);
        // A level of detail of 0 draws nothing and is counted as a skip.
        if (lod == 0) {
            CriticalRenderMetrics.particleLodSkips++;
            return 0;
        }
        CriticalGroupVisibility groups = VISIBILITY.get(state);
        // A missing tracker, or one that no longer matches the state, is replaced before use.
        if (groups == null || !groups.matches(state)) VISIBILITY.put(state, groups = new CriticalGroupVisibility(state));
        java.util.Set<String> visible = groups.update(state);
        String mode = state.isWorking() ? "working" : "idle";
        // Example: progress 30 of a duration of 120 gives a phase of 0.25. A zero duration gives
        // 0, and the ratio is clamped to 0..1.
        double phase = state.getBatchDuration() > 0
                ? Math.max(0.0, Math.min(1.0, state.getBatchProgress() / (double) state.getBatchDuration())) : 0.0;
        double seconds = CLOCK.update(CriticalRenderMetrics.frameStarts, System.nanoTime() / 1.0e9, minecraft.func_147113_T());
        // Must come before sampling, because transforms made during sampling read the context this
        // sets up.
        CriticalAnimation.beginFrame(seconds, mode, base.animations, loom.animations, machine.animations);
        long before = CriticalRenderMetrics.particlesDrawn;
        // These three arrays share one order: base, loom, machine.
        JsonObject[] metas = {base.meta, loom.meta, machine.meta};
        JsonObject[] animations = {base.animations, loom.animations, machine.animations};
        String[] slugs = {baseSlug, loomSlug, machineSlug};
        tessellator.func_78382_b();
        if ("design".equals(profile)) {
            CriticalDesignFX.sample(metas, animations, slugs, phase, seconds, mode, lod, visible,
                CriticalFXBudget.designSink((family, owner, index, p, color, alpha, glow, size) -> {
                    // claim() is checked for each particle, so the shared budget caps cubes over
                    // all machines in a frame. Each claimed particle draws a core cube and a halo
                    // 1.8 times larger at 0.4 of its glow.
                    if (CriticalFXBudget.claim()) {
                        solarCube(tessellator, p, color, alpha, size);
                        solarCube(tessellator, p, color, glow * 0.4, size * 1.8);
                    }
                }));
        } else if ("solar".equals(profile)) {
            CriticalSolarFX.sample(metas, animations, slugs, phase, seconds, mode, lod, visible,
                CriticalFXBudget.solarSink((family, index, p, color, alpha, glowColor, glow, size) -> {
                    if (CriticalFXBudget.claim()) {
                        solarCube(tessellator, p, color, alpha, size);
                        solarCube(tessellator, p, glowColor, glow * 0.4, size * 1.8);
                    }
                }));
            // The solar metrics record only this call's particle count and level of detail.
            CriticalRenderMetrics.lastSolarParticles = CriticalRenderMetrics.particlesDrawn - before;
            CriticalRenderMetrics.lastSolarLod = lod;
        } else {
            // The sun effects draw with the tessellator themselves and take the models in machine,
            // loom, base order.
            CriticalSunFX.render(machine, loom, base, phase, seconds, lod, visible, machineSlug, loomSlug, baseSlug, mode, tessellator);
        }
        tessellator.func_78381_a();
        return (int) (CriticalRenderMetrics.particlesDrawn - before);
    }

    /** A cube of the given edge centred on the point, in the colour at the alpha; a clear one is skipped. */
    static void solarCube(Tessellator tessellator, double[] center, double[] rgb, double alpha, double size) {
        // An alpha at or below 0 draws nothing, and one above 1 is capped.
        if (alpha <= 0.0) return;
        tessellator.func_78369_a((float) rgb[0], (float) rgb[1], (float) rgb[2], (float) Math.min(1.0, alpha));
        double h = size / 2.0;
        double x0 = center[0] - h, y0 = center[1] - h, z0 = center[2] - h;
        double x1 = center[0] + h, y1 = center[1] + h, z1 = center[2] + h;
        // Six faces of four vertices each: bottom, top, the z0 and z1 sides, then the x0 and x1
        // sides.
        quad(tessellator, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(tessellator, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        quad(tessellator, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(tessellator, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
        quad(tessellator, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
        quad(tessellator, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    private static void quad(Tessellator t, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double dx, double dy, double dz) {
        t.func_78377_a(ax, ay, az);
        t.func_78377_a(bx, by, bz);
        t.func_78377_a(cx, cy, cz);
        t.func_78377_a(dx, dy, dz);
    }
}
