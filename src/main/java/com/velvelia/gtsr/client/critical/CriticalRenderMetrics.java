/*
 * Holds process-wide render counters and latest-value readings as public static fields that other
 * code updates and reads directly. The class has no instances and no methods of its own, and
 * relightRequests stays fixed at 0.
 */
package com.velvelia.gtsr.client.critical;

/** Render counters. */
public final class CriticalRenderMetrics {
    public static long frameStarts;
    public static long renderCalls;
    public static long meshCompiles;
    public static long displayListDraws;
    public static long nativeLightQueries;
    public static long particlesDrawn;
    public static long particleBudgetSkips;
    public static long particleLodSkips;
    public static long lastSunParticles;
    public static long lastSunRingParticles;
    public static long lastSunRingCount;
    public static long lastSunParticlesPerRing;
    public static long lastSunLod;
    public static long lastWorldLightSamples;
    public static long lastSolarParticles;
    public static long lastSolarLod;
    public static final long relightRequests = 0;

    private CriticalRenderMetrics() {}
}
