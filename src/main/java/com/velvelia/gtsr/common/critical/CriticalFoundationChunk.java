/*
 * Tracks one foundation chunk as it moves through three phases: sixteen cells poured one at a
 * time, a funded heating phase, then curing that can be sped up by an externally supplied count.
 * Each phase's work method records the tick it ran on, so at most one call per game tick across
 * pour, heat and cure advances the chunk. Funding is granted from outside through setFunded and
 * fundHeating, and pour or heat consumes it. Once fundingUncertain is set, every progress method
 * stops. read and write persist the state, and read clamps loaded values, migrates older schedule
 * versions and raises that lock on inconsistent data.
 */
package com.velvelia.gtsr.common.critical;

import java.math.BigInteger;

import net.minecraft.nbt.NBTTagCompound;

public final class CriticalFoundationChunk {

    /**
     * Current schedule version: read treats 5 through this value as modern, and versions at or
     * above it get the short cell duration and smaller material list.
     */
    public static final int VERSION = 7;
    public static final int CELLS = 16;
    public static final int CELL_DURATION = 40;
    public static final int LEGACY_CELL_DURATION = 400;
    public static final int CURING_DURATION = 1_728_000;
    public static final int LEGACY_CURING_DURATION = 1_440_000;
    public static final int HEATING_DURATION = 36_000;
    public static final int HEATING_STEAM_PER_TICK = 50_000;

    private int completedCells;
    private int cellProgress;
    private int curingRemaining = CURING_DURATION;
    private int heatingRemaining = HEATING_DURATION;
    private int heatingPaidWork;
    private boolean funded;
    /**
     * Set by lockFunding or by read on inconsistent data; nothing in this class clears it except a
     * later read of a tag without the flag, and while set, pour, heat, cure, accelerate and
     * capCuringRemaining all do nothing.
     */
    private boolean fundingUncertain;
    private boolean modern = true;
    private int scheduleVersion = VERSION;
    /**
     * Long.MIN_VALUE is a sentinel that no real tick matches, so a fresh chunk can work on its
     * first call.
     */
    private long lastWorkedTick = Long.MIN_VALUE;

    public int completedCells() {
        // Version 6 chunks count cells from raw progress against the 400-tick duration, e.g.
        // progress 200 gives 200 * 16 / 400 = 8 cells.
        return scheduleVersion == 6 && !poured() ? cellProgress * CELLS / LEGACY_CELL_DURATION : completedCells;
    }

    public int scheduleVersion() {
        return scheduleVersion;
    }

    public int cellProgress() {
        return cellProgress;
    }

    public int cellDuration() {
        return scheduleVersion >= VERSION ? CELL_DURATION : LEGACY_CELL_DURATION;
    }

    public int curingRemaining() {
        return curingRemaining;
    }

    public int heatingRemaining() {
        return heatingRemaining;
    }

    public boolean modern() {
        return modern;
    }

    /**
     * Only allowed before any cell progress or funding. The legacy schedule drops the heating
     * phase entirely and uses the shorter curing duration.
     */
    public void useLegacySchedule() {
        if (completedCells != 0 || cellProgress != 0 || funded) return;
        modern = false;
        scheduleVersion = 0;
        heatingRemaining = 0;
        curingRemaining = LEGACY_CURING_DURATION;
    }

    public boolean heatingFunded() {
        return heatingPaidWork > 0;
    }

    public int heatingPaidWork() {
        return heatingPaidWork;
    }

    public void fundHeating() {
        fundHeating(1);
    }

    public void fundHeating(int work) {
        // Funding only applies when no paid work is left, so repeated calls cannot stack. The
        // amount is clamped to 0..heatingRemaining, so funding 0 leaves heating unfunded.
        if (heatingPaidWork == 0) heatingPaidWork = Math.min(heatingRemaining, Math.max(0, work));
    }

    public void heat(long tick) {
        heat(1, tick);
    }

    public void heat(int work, long tick) {
        if (!poured() || heatingRemaining == 0 || !heatingFunded() || workedAt(tick) || fundingUncertain) return;
        // Advance is limited by the remaining heat, the work still paid for and the requested
        // work; e.g. remaining 100, paid 30, work 64 gives 30.
        int advance = Math.min(heatingRemaining, Math.min(heatingPaidWork, Math.max(0, work)));
        if (advance == 0) return;
        lastWorkedTick = tick;
        heatingRemaining -= advance;
        heatingPaidWork -= advance;
    }

    public boolean funded() {
        return funded;
    }

    public boolean fundingUncertain() {
        return fundingUncertain;
    }

    public boolean poured() {
        return completedCells == CELLS;
    }

    public boolean complete() {
        return poured() && heatingRemaining == 0 && curingRemaining == 0;
    }

    public boolean workedAt(long tick) {
        return lastWorkedTick == tick;
    }

    public void setFunded() {
        funded = true;
    }

    public void lockFunding() {
        fundingUncertain = true;
    }

    public static int overclockWork(long baselineVoltage, long suppliedVoltage) {
        // Quadruples work while four times the current voltage still fits in the supply; e.g.
        // baseline 32 and supply 512 gives 1, 4, then 16. The loop stops once work reaches 400, so
        // the largest result is 1024.
        if (baselineVoltage <= 0 || suppliedVoltage < baselineVoltage) return 0;
        int work = 1;
        long voltage = baselineVoltage;
        while (work < LEGACY_CELL_DURATION && voltage <= suppliedVoltage / 4) {
            work *= 4;
            voltage *= 4;
        }
        return work;
    }

    public void pour(int work, long tick) {
        // Each completed cell clears funded, so every cell needs its own setFunded call before
        // progress resumes.
        if (!funded || poured() || workedAt(tick) || fundingUncertain) return;
        lastWorkedTick = tick;
        cellProgress = Math.min(cellDuration(), cellProgress + Math.max(0, work));
        if (cellProgress == cellDuration()) {
            // A version 6 chunk finishes all sixteen cells with its single long cell, while later
            // versions count one cell at a time.
            completedCells = scheduleVersion == 6 ? CELLS : completedCells + 1;
            cellProgress = 0;
            funded = false;
        }
    }

    public void cure(long tick) {
        cure(1, tick);
    }

    public void cure(int work, long tick) {
        // Curing waits for heating to finish, and non-positive work is ignored rather than counted
        // as a worked tick.
        if (!poured() || heatingRemaining > 0 || complete() || workedAt(tick) || fundingUncertain || work <= 0) return;
        lastWorkedTick = tick;
        curingRemaining = Math.max(0, curingRemaining - work);
    }

    public void capCuringRemaining(int ticks) {
        if (!poured() || heatingRemaining != 0 || fundingUncertain) return;
        curingRemaining = Math.min(curingRemaining, Math.max(0, ticks));
    }

    public static int curingReduction(int remaining, long singularities) {
        // Computes remaining * count / ((count + 16) * 5) in BigInteger so the product cannot
        // overflow; e.g. 1,000,000 remaining with 16 gives 16,000,000 / 160 = 100,000. The result
        // stays below a fifth of remaining however large the count.
        if (remaining <= 0 || singularities <= 0) return 0;
        BigInteger count = BigInteger.valueOf(singularities);
        return BigInteger.valueOf(remaining)
                .multiply(count)
                .divide(count.add(BigInteger.valueOf(CELLS)).multiply(BigInteger.valueOf(5)))
                .intValue();
    }

    public void accelerate(long count) {
        if (poured() && heatingRemaining == 0 && !fundingUncertain) curingRemaining -= curingReduction(curingRemaining, count);
    }

    public void read(NBTTagCompound tag) {
        // A missing version reads as 0, the legacy schedule; stored versions outside 5..VERSION
        // load as non-modern and are locked further down.
        scheduleVersion = tag.func_74764_b("foundationVersion") ? tag.func_74762_e("foundationVersion") : 0;
        modern = scheduleVersion >= 5 && scheduleVersion <= VERSION;
        completedCells = Math.max(0, Math.min(CELLS, tag.func_74762_e("cells")));
        // Progress is clamped one below the cell duration so a loaded chunk never holds an
        // already-finished cell.
        cellProgress = poured() ? 0 : Math.max(0, Math.min(cellDuration() - 1, tag.func_74762_e("progress")));
        funded = !poured() && tag.func_74767_n("funded");
        fundingUncertain = tag.func_74767_n("uncertain");
        curingRemaining = Math.max(0, Math.min(CURING_DURATION, tag.func_74762_e("curing")));
        heatingRemaining = modern ? Math.max(0, Math.min(HEATING_DURATION, tag.func_74762_e("heating"))) : 0;
        // Older saves with the heatingFunded flag but no paid-work count load as one unit of paid
        // work.
        heatingPaidWork = modern && heatingRemaining > 0 && tag.func_74767_n("heatingFunded")
                ? (tag.func_74764_b("heatingPaidWork") ? tag.func_74762_e("heatingPaidWork") : 1)
                : 0;
        // Paid work outside 0..heatingRemaining cannot be trusted, so it is zeroed and the chunk
        // is locked.
        if (heatingPaidWork < 0 || heatingPaidWork > heatingRemaining) {
            fundingUncertain = true;
            heatingPaidWork = 0;
        }
        if (tag.func_74764_b("foundationVersion") && !modern) fundingUncertain = true;
        if (scheduleVersion == 6 && completedCells != 0 && completedCells != CELLS) fundingUncertain = true;
        if (modern && (!tag.func_74764_b("heating") || tag.func_74762_e("heating") < 0
                || tag.func_74762_e("heating") > HEATING_DURATION)) fundingUncertain = true;
        lastWorkedTick = tag.func_74764_b("lastWorkedTick") ? tag.func_74763_f("lastWorkedTick") : Long.MIN_VALUE;
        // Migrates version 5 to 6: any started cell counts as the whole foundation poured, and
        // leftover progress and funding are dropped.
        if (scheduleVersion == 5 && !fundingUncertain) {
            scheduleVersion = 6;
            if (completedCells > 0) {
                completedCells = CELLS;
                cellProgress = 0;
                funded = false;
            }
        }
        // A version 6 chunk with no work or funding yet is moved to the current schedule.
        if (scheduleVersion == 6 && !fundingUncertain && !funded && completedCells == 0 && cellProgress == 0) {
            scheduleVersion = VERSION;
        }
    }

    public void write(NBTTagCompound tag) {
        // Version 0 leaves the key out so that read maps it back to 0.
        if (scheduleVersion != 0) tag.func_74768_a("foundationVersion", scheduleVersion);
        else tag.func_82580_o("foundationVersion");
        tag.func_74768_a("cells", completedCells);
        tag.func_74768_a("progress", cellProgress);
        tag.func_74757_a("funded", funded);
        tag.func_74757_a("uncertain", fundingUncertain);
        tag.func_74768_a("curing", curingRemaining);
        tag.func_74768_a("heating", heatingRemaining);
        tag.func_74757_a("heatingFunded", heatingFunded());
        tag.func_74768_a("heatingPaidWork", heatingPaidWork);
        tag.func_74772_a("lastWorkedTick", lastWorkedTick);
    }
}
