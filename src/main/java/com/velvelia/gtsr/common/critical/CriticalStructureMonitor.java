/*
 * Spreads checks of a multiblock's peer positions across server ticks, so that one full round is
 * paced over about ROUND_TICKS ticks, with a faster, time-bounded sweep when the structure is
 * first seen or a sweep is requested. Callers run tickSamples (or tick) once per tick with the
 * peer count and a per-index sampler. The monitor keeps a cursor into the peers across ticks and
 * folds each finished round into validity and status. It pauses whenever a peer reports being
 * unloaded.
 */
package com.velvelia.gtsr.common.critical;

import java.util.function.IntFunction;
import java.util.function.IntPredicate;

/**
 * Tracks a critical multiblock's formation without doing all checks on one
 * server tick.
 */
public final class CriticalStructureMonitor {

    public static final int ROUND_TICKS = 6_000;
    public static final int MAX_CHECKS_PER_TICK = 128;
    public static final int MAX_INITIAL_CHECKS_PER_TICK = 1024;
    public static final long INITIAL_SCAN_NANOS = 2_000_000L;

    public enum Sample {
        MATCH,
        BROKEN,
        UNLOADED
    }

    public enum Status {
        PENDING,
        VALID,
        BROKEN,
        UNLOADED
    }

    private int count;
    /**
     * Grows by count on each paced tick; every whole ROUND_TICKS becomes one check and the
     * remainder carries over, so fractional rates add up.
     */
    private int credit;
    private int cursor;
    private int lastChecks;
    private boolean valid;
    /**
     * Turns false once any peer in the current round samples BROKEN; it is read when the round
     * ends to decide validity.
     */
    private boolean roundClean = true;
    /**
     * Stays set until a round completes clean, so status remains BROKEN through unfinished later
     * rounds.
     */
    private boolean knownBroken;
    private boolean initialSweep = true;
    private Status status = Status.PENDING;
    /**
     * Not cleared by reset; only primeConstruction zeroes it.
     */
    private long completedRounds;

    public void reset() {
        count = 0;
        credit = 0;
        cursor = 0;
        lastChecks = 0;
        valid = false;
        roundClean = true;
        knownBroken = false;
        initialSweep = true;
        status = Status.PENDING;
    }

    /** Marks a freshly built controller without waiting for the initial sweep. */
    void primeConstruction(int expectedPeers) {
        reset();
        completedRounds = 0;
        count = expectedPeers;
        // With no expected peers the status stays PENDING, and the next tick's count mismatch or
        // empty count resets into an initial sweep.
        valid = expectedPeers > 0;
        initialSweep = false;
        status = valid ? Status.VALID : Status.PENDING;
    }

    /** Marks the structure as broken. */
    public void invalidate() {
        valid = false;
        roundClean = false;
        knownBroken = true;
        status = Status.BROKEN;
    }

    /** Restarts the current round as a fast initial sweep. */
    public void requestFastSweep() {
        lastChecks = 0;
        credit = 0;
        cursor = 0;
        roundClean = true;
        initialSweep = true;
    }

    public boolean tick(int peerCount, IntPredicate peerMatches) {
        // This adapter never yields UNLOADED, so every peer counts as loaded and a false test
        // counts as broken.
        return tickSamples(peerCount, index -> peerMatches.test(index) ? Sample.MATCH : Sample.BROKEN);
    }

    /**
     * Pauses a scan because one peer is in an unloaded chunk. Validity is
     * dropped, and the unfinished round is discarded when the pause begins.
     */
    public void pauseUnloaded() {
        // Only the first pause clears progress; a pause that goes on keeps the cursor of the round
        // restarted when the pause began.
        if (status != Status.UNLOADED) {
            credit = 0;
            cursor = 0;
            roundClean = true;
        }
        lastChecks = 0;
        valid = false;
        initialSweep = true;
        status = Status.UNLOADED;
    }

    public boolean tickSamples(int peerCount, IntFunction<Sample> peerSample) {
        lastChecks = 0;
        // With no peers there is nothing to check, and the structure reports invalid.
        if (peerCount <= 0) {
            reset();
            return false;
        }
        // A changed peer count discards all progress, including validity, and restarts with an
        // initial sweep.
        if (count != peerCount) {
            reset();
            count = peerCount;
        }
        // Captured before status is recomputed, because pauseUnloaded uses status to tell a new
        // pause from one that goes on.
        boolean stillUnloaded = status == Status.UNLOADED;
        status = knownBroken ? Status.BROKEN
            : valid ? Status.VALID
                : Status.PENDING;

        final int checkLimit;
        final long deadline;
        if (initialSweep) {
            checkLimit = MAX_INITIAL_CHECKS_PER_TICK;
            deadline = System.nanoTime() + INITIAL_SCAN_NANOS;
        } else {
            // Example: with 3,000 peers, credit reaches 6,000 every second tick and yields one
            // check, so a round of 3,000 checks spans 6,000 ticks. Above 768,000 peers, the cap of
            // 128 checks per tick makes rounds longer.
            credit += count;
            int dueChecks = credit / ROUND_TICKS;
            credit %= ROUND_TICKS;
            checkLimit = Math.min(MAX_CHECKS_PER_TICK, dueChecks);
            deadline = 0L;
        }
        // The cursor persists across ticks, so each call resumes the round where the previous one
        // stopped.
        for (int steps = 0; steps < checkLimit && cursor < count; steps++) {
            Sample sample = peerSample.apply(cursor);
            // An unloaded peer does not advance the cursor. The pause that begins restarts the round
            // from index 0; a pause that goes on keeps the restarted round's progress.
            if (sample == Sample.UNLOADED) {
                // Restoring UNLOADED makes pauseUnloaded treat this as a continuing pause and keep
                // the cursor.
                if (stillUnloaded) {
                    status = Status.UNLOADED;
                }
                pauseUnloaded();
                return false;
            }
            cursor++;
            if (sample == Sample.BROKEN) {
                // A broken peer marks the round unclean, but the loop keeps going and finishes the
                // round's remaining checks.
                invalidate();
            }
            lastChecks++;
            // The clock is read only every 32 checks, so the 2 ms budget can be overrun by up to
            // 31 samples.
            if (initialSweep && (lastChecks & 31) == 0 && System.nanoTime() >= deadline) {
                break;
            }
        }
        // At the end of a round its result replaces the previous validity, and later rounds are
        // paced instead of swept.
        if (cursor == count) {
            valid = roundClean;
            knownBroken = !roundClean;
            status = valid ? Status.VALID : Status.BROKEN;
            roundClean = true;
            credit = 0;
            cursor = 0;
            completedRounds++;
            initialSweep = false;
        }
        return valid;
    }

    public Status getStatus() {
        return status;
    }

    public boolean hasKnownDamage() {
        return knownBroken;
    }

    public int getLastChecks() {
        return lastChecks;
    }

    public long getCompletedRounds() {
        return completedRounds;
    }
}
