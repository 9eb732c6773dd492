/*
 * Keeps a time-bounded and size-bounded ring buffer of duration samples and summarizes it as
 * nearest-rank percentiles. Both record and snapshot first move a non-decreasing elapsed clock
 * forward, which drops samples whose age has reached the window. record then appends a sample,
 * evicting the oldest one when the ring is full. Counters for observations, capacity evictions,
 * time expirations and upstream losses only grow and saturate at Long.MAX_VALUE. Every public
 * method must run on the thread that built the instance.
 */
package com.velvelia.miaokatzecore.api.animation.runtime;

import java.util.Arrays;

public final class MetricWindow {
  private final Thread owner = Thread.currentThread();
  private final long windowNanos;
  private final long[] times, values;
  /**
   * head indexes the oldest live sample and count is the number of live samples; the live slots
   * run from head to head+count-1, modulo capacity.
   */
  private int head, count;
  private long clock = -1L, observations, capacityEvictions, timeExpirations, upstreamDropped;

  public MetricWindow(long windowNanos, int capacity) {
    if (windowNanos <= 0 || capacity < 1 || capacity > 65_536) throw new IllegalArgumentException("window/capacity");
    this.windowNanos = windowNanos;
    times = new long[capacity];
    values = new long[capacity];
  }

  public void record(long elapsedNanos, long durationNanos) {
    check();
    if (durationNanos < 0) throw new IllegalArgumentException("negative duration");
    advance(elapsedNanos);
    observations = increment(observations, 1);
    // When the ring is full, the oldest slot is given up first, so the new sample is written into
    // the slot that was just freed.
    if (count == times.length) {
      head = (head + 1) % times.length;
      count--;
      capacityEvictions = increment(capacityEvictions, 1);
    }
    int slot = (head + count) % times.length;
    times[slot] = elapsedNanos;
    values[slot] = durationNanos;
    count++;
  }

  public void noteUpstreamDropped(long amount) {
    check();
    if (amount < 0) throw new IllegalArgumentException("negative loss");
    upstreamDropped = increment(upstreamDropped, amount);
  }

  public Snapshot snapshot(long elapsedNanos) {
    check();
    advance(elapsedNanos);
    long[] sorted = new long[count];
    for (int i = 0; i < count; i++) sorted[i] = values[(head + i) % times.length];
    Arrays.sort(sorted);
    // coveredSpanNanos is the newest live time minus the oldest live time; fewer than two samples
    // give 0.
    long span = count < 2 ? 0 : times[(head + count - 1) % times.length] - times[head];
    return new Snapshot(elapsedNanos, windowNanos, sorted, span, observations,
        capacityEvictions, timeExpirations, upstreamDropped);
  }

  // Moves the clock forward and expires samples older than the window.
  private void advance(long now) {
    if (now < 0 || now < clock) throw new IllegalArgumentException("regressing elapsed clock");
    clock = now;
    // A sample recorded at 0 in a 100 ns window expires once now reaches 100, so a sample survives
    // only while its age is below windowNanos.
    while (count > 0 && now - times[head] >= windowNanos) {
      head = (head + 1) % times.length;
      count--;
      timeExpirations = increment(timeExpirations, 1);
    }
  }

  public static final class Snapshot {
    public final long endNanos, windowNanos, coveredSpanNanos, observations;
    public final long capacityEvictions, timeExpirations, upstreamDropped;
    public final int samples;
    public final long p50, p95, p99, max;
    private Snapshot(long end, long window, long[] sorted, long span, long observations,
        long evicted, long expired, long dropped) {
      endNanos = end;
      windowNanos = window;
      coveredSpanNanos = span;
      this.samples = sorted.length;
      this.observations = observations;
      capacityEvictions = evicted;
      timeExpirations = expired;
      upstreamDropped = dropped;
      p50 = rank(sorted, 50);
      p95 = rank(sorted, 95);
      p99 = rank(sorted, 99);
      max = samples == 0 ? -1 : sorted[samples - 1];
    }
    // Nearest-rank percentile; -1 when there are no samples.
    private static long rank(long[] sorted, int percent) {
      // With 10 samples, p95 takes index (950 + 99) / 100 - 1 = 9, which is the largest, and p50
      // takes index 4.
      return sorted.length == 0 ? -1 : sorted[(sorted.length * percent + 99) / 100 - 1];
    }
  }

  // Saturating add.
  private static long increment(long current, long amount) {
    return amount > Long.MAX_VALUE - current ? Long.MAX_VALUE : current + amount;
  }

  private void check() {
    if (Thread.currentThread() != owner) throw new IllegalStateException("owner thread required");
  }
}
