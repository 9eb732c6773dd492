package com.velvelia.gtsr.common.critical;

final class CriticalConstructionDebugPolicy {

    static final int FAST_PHASE_TICKS = 30;

    private CriticalConstructionDebugPolicy() {}

    /** Twice the per-tick share of all positions over the fast phase, clamped to 128..8192. */
    static int placementBudget(int positions) {
        return (int) Math.min(8192L,
                Math.max(128L, 2L * ((positions + FAST_PHASE_TICKS - 1L) / FAST_PHASE_TICKS)));
    }

    /**
     * Work per tick for a stage: speed 3 spreads the duration over the fast phase,
     * other speeds scale the baseline.
     */
    static int work(int baseline, int speed, int duration) {
        if (baseline <= 0 || duration <= 0) return 0;
        // Speed 3 ignores the baseline. A 400-tick duration gives 13 per tick, and any duration
        // under 30 gives 1.
        if (speed == 3) {
            return (int) Math.max(1L, duration / FAST_PHASE_TICKS);
        }
        // Any speed other than 1, 2 or 3 uses factor 1. The long product avoids overflow before it
        // is clamped to the int range.
        long scaled = baseline
                * (speed == 2
                        ? 10L
                        : speed == 1 ? 2L : 1L);
        return (int) Math.min((long) Integer.MAX_VALUE, scaled);
    }
}
