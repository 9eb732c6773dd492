/*
 * Tracks a time budget from a System.nanoTime start reading. Callers poll it with the current
 * clock or with a reading they supply, so tests can step time by hand.
 */
package com.velvelia.miaokatzecore.testkit;

/**
 * Monotonic deadline measured with {@link System#nanoTime()}.
 */
public final class Deadline {
    private final long startedNanos;
    private final long budgetNanos;

    private Deadline(long startedNanos, long budgetNanos) {
        this.startedNanos = startedNanos;
        this.budgetNanos = budgetNanos;
    }

    public static Deadline afterNanos(long budgetNanos) {
        return startingAt(System.nanoTime(), budgetNanos);
    }

    public static Deadline startingAt(long startedNanos, long budgetNanos) {
        return new Deadline(startedNanos, budgetNanos);
    }

    public boolean hasTimeRemaining() {
        return hasTimeRemaining(System.nanoTime());
    }

    public boolean hasTimeRemaining(long nowNanos) {
        // Subtracting before comparing keeps the check right when nanoTime wraps; a budget of zero
        // or less is expired at once. Start 100, budget 50: now 149 gives 49 < 50, time remains;
        // now 150 is expired.
        return budgetNanos > 0L && nowNanos - startedNanos < budgetNanos;
    }

    public boolean isExpired() {
        return isExpired(System.nanoTime());
    }

    public boolean isExpired(long nowNanos) {
        return !hasTimeRemaining(nowNanos);
    }
}
