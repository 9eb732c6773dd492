/*
 * Tracks elapsed ticks of the current construction stage, capped at STAGE_DURATION, and persists
 * them to NBT.
 */
package com.velvelia.gtsr.common.critical;

import net.minecraft.nbt.NBTTagCompound;

public final class CriticalConstructionProgress {

    public static final int STAGE_DURATION = 400;
    private int elapsed;

    public int elapsed() {
        return elapsed;
    }

    /**
     * Proposes the next elapsed value without storing it: speed 3 jumps to 400, 2 adds 10, 1 adds
     * 2, and anything else adds 1.
     */
    public int next(int speed) {
        int step = speed == 3 ? STAGE_DURATION
                : speed == 2 ? 10
                        : speed == 1 ? 2 : 1;
        return Math.min(STAGE_DURATION, elapsed + step);
    }

    /** Ceiling of count * ticks / STAGE_DURATION, computed in long. */
    public static int cumulative(int count, int ticks) {
        // Example: count 5 over 100 ticks gives (500 + 399) / 400 = 2.
        return (int) (((long) count * ticks + STAGE_DURATION - 1) / STAGE_DURATION);
    }

    public void advance(int ticks) {
        advance(ticks, STAGE_DURATION);
    }

    void advance(int ticks, int duration) {
        elapsed = Math.max(0, Math.min(duration, ticks));
    }

    public void reset() {
        elapsed = 0;
    }

    public void write(NBTTagCompound tag) {
        tag.func_74768_a("constructionElapsed", elapsed);
    }

    public void read(NBTTagCompound tag) {
        // Goes through advance so a stored value is clamped into 0..400.
        advance(tag.func_74762_e("constructionElapsed"));
    }
}
