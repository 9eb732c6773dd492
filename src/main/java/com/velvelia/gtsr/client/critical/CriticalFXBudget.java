/*
 * Caps Critical's particle draws at 1536 per rendered frame: the render-tick start handler refills
 * the counter and counts a frame, and claim spends one unit per particle or records a skip once
 * the counter is empty. The sink wrappers forward emit unchanged and report full from the same
 * counter, so effect code can stop early; they do not spend units themselves. lod turns viewer
 * distance and the particle setting into a thinning factor, 0 meaning no particles.
 */
package com.velvelia.gtsr.client.critical;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

/** Shared per-frame particle allowance for Critical's effects. */
public final class CriticalFXBudget {
    static final int GLOBAL_LIMIT = 1536;
    private static int remaining = GLOBAL_LIMIT;
    /**
     * Prevents a second handler instance, which would refill the counter twice per frame.
     */
    private static boolean registered;

    private CriticalFXBudget() {}

    static void register() {
        if (registered) return;
        registered = true;
        FMLCommonHandler.instance().bus().register(new CriticalFXBudget());
    }

    @SubscribeEvent
    public void renderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        remaining = GLOBAL_LIMIT;
        CriticalRenderMetrics.frameStarts++;
    }

    /**
     * Example: distance 100 (squared 10000) gives factor 2, and setting 1 doubles it to 4, capped
     * at 4; setting 2 or above, or distance 192 or more, returns 0.
     */
    static int lod(double distanceSquared, int particleSetting) {
        if (particleSetting >= 2 || distanceSquared >= 192 * 192) return 0;
        int factor = distanceSquared >= 160 * 160 ? 4
            : distanceSquared >= 96 * 96 ? 2 : 1;
        return particleSetting == 1 ? Math.min(4, factor * 2) : factor;
    }

    static boolean full() { return remaining == 0; }

    /**
     * The wrapper only reports fullness; spending still goes through claim.
     */
    static CriticalDesignFX.ParticleSink designSink(final CriticalDesignFX.ParticleSink draw) {
        return new CriticalDesignFX.ParticleSink() {
            @Override
            public boolean full() { return CriticalFXBudget.full(); }

            @Override
            public void emit(String family, String source, int index, double[] center,
                             double[] color, double alpha, double glowAlpha, double size) {
                draw.emit(family, source, index, center, color, alpha, glowAlpha, size);
            }
        };
    }

    static CriticalSolarFX.ParticleSink solarSink(final CriticalSolarFX.ParticleSink draw) {
        return new CriticalSolarFX.ParticleSink() {
            @Override
            public boolean full() { return CriticalFXBudget.full(); }

            @Override
            public void emit(String family, int index, double[] center, double[] color,
                             double alpha, double[] glowColor, double glowAlpha, double size) {
                draw.emit(family, index, center, color, alpha, glowColor, glowAlpha, size);
            }
        };
    }

    /**
     * Each successful claim lowers the counter by one; once at zero every claim fails until the
     * next frame start.
     */
    static boolean claim() {
        if (remaining == 0) {
            CriticalRenderMetrics.particleBudgetSkips++;
            return false;
        }
        --remaining;
        CriticalRenderMetrics.particlesDrawn++;
        return true;
    }
}
