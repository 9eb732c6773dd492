/*
 * Holds two separate hysteresis controllers that move a quality level by at most one step per
 * call. QualityGovernor reads per-window p95 latencies. Consecutive windows above highNanos move
 * the Tier one ordinal toward OFF, consecutive windows below lowNanos move it one ordinal toward
 * HIGH, and each change starts a cooldown. Indexed instead adds up seconds of demand for a higher
 * index, or seconds of recovery time, and steps once a threshold is reached. Locking freezes the
 * level and clears progress in both controllers, and both must be used from the thread that built
 * them.
 */
package com.velvelia.miaokatzecore.api.animation.runtime;

public final class QualityGovernor {
  public enum Tier { OFF, LOW, MEDIUM, HIGH }

  public enum Reason {
    HELD, OVER_BUDGET, HEADROOM, MISSING_OR_LOSSY, TOO_FEW_SAMPLES, COOLDOWN, LOCKED
  }

  public static final class Decision {
    public final Tier tier;
    public final Reason reason;
    public final boolean changed;
    private Decision(Tier tier, Reason reason, boolean changed) {
      this.tier = tier;
      this.reason = reason;
      this.changed = changed;
    }
  }

  public static final class Indexed {
    private final Thread owner = Thread.currentThread();
    private final int tierCount;
    private final double downSeconds, upSeconds;
    private int tier;
    private boolean locked;
    /**
     * Each branch of observeDemand clears the other accumulator, so pressure and recovery are
     * never both nonzero afterward.
     */
    private double pressureSeconds, recoverySeconds;

    public Indexed(int initialIndex, int tierCount, double downSeconds, double upSeconds) {
      if (tierCount < 1 || initialIndex < 0 || initialIndex >= tierCount || !Double.isFinite(downSeconds)
          || downSeconds <= 0 || !Double.isFinite(upSeconds) || upSeconds <= 0) {
        throw new IllegalArgumentException("indexed quality policy");
      }
      tier = initialIndex;
      this.tierCount = tierCount;
      this.downSeconds = downSeconds;
      this.upSeconds = upSeconds;
    }

    public int tierIndex() {
      checkOwner();
      return tier;
    }

    public void resetTier(int index) {
      checkOwner();
      checkIndex(index);
      if (!locked) tier = index;
      pressureSeconds = 0.0;
      recoverySeconds = 0.0;
    }

    public void setLocked(boolean value) {
      checkOwner();
      locked = value;
      pressureSeconds = 0.0;
      recoverySeconds = 0.0;
    }

    /**
     * The index only rises toward wantedIndex, which is below tierCount, so it stays within 0 to
     * tierCount-1; a gap of several tiers is still crossed one step per threshold.
     */
    public int observeDemand(int wantedIndex, boolean canRecover, double seconds) {
      checkOwner();
      checkIndex(wantedIndex);
      if (!Double.isFinite(seconds) || seconds < 0) throw new IllegalArgumentException("quality seconds");
      if (locked) return tier;
      if (wantedIndex > tier) {
        recoverySeconds = 0.0;
        pressureSeconds += seconds;
        // With downSeconds 0.5 and frames of 0.2 s, pressure reaches 0.2, 0.4 and then 0.6, so the
        // index goes up on the third frame and the 0.1 overshoot is discarded.
        if (pressureSeconds >= downSeconds) {
          tier++;
          pressureSeconds = 0.0;
        }
      } else {
        pressureSeconds = 0.0;
        // A wanted index equal to the current one also counts as recovery; at index 0, or when
        // canRecover is false, recovery is cleared, so the index never drops below zero.
        recoverySeconds = tier > 0 && canRecover ? recoverySeconds + seconds : 0.0;
        if (recoverySeconds >= upSeconds) {
          tier--;
          recoverySeconds = 0.0;
        }
      }
      return tier;
    }

    private void checkIndex(int index) {
      if (index < 0 || index >= tierCount) throw new IllegalArgumentException("quality tier index");
    }

    private void checkOwner() {
      if (Thread.currentThread() != owner) throw new IllegalStateException("owner thread required");
    }
  }

  private final Thread owner = Thread.currentThread();
  private final long lowNanos, highNanos, cooldownNanos;
  private final int minimumSamples, downWindows, upWindows;
  private Tier tier;
  private boolean locked;
  private int highRun, lowRun;
  /**
   * The value -1 means no window and no change yet; while changedAt is -1, the cooldown check is
   * skipped.
   */
  private long lastWindow = -1L, lastNow = -1L, changedAt = -1L;

  public QualityGovernor(Tier initial, long lowNanos, long highNanos, int minimumSamples,
      int downWindows, int upWindows, long cooldownNanos) {
    if (initial == null || lowNanos < 0 || highNanos <= lowNanos || minimumSamples < 1 ||
        downWindows < 1 || upWindows < 1 || cooldownNanos < 0) throw new IllegalArgumentException("quality policy");
    tier = initial;
    this.lowNanos = lowNanos;
    this.highNanos = highNanos;
    this.minimumSamples = minimumSamples;
    this.downWindows = downWindows;
    this.upWindows = upWindows;
    this.cooldownNanos = cooldownNanos;
  }

  public void setLocked(boolean value) {
    check();
    locked = value;
    lowRun = 0;
    highRun = 0;
  }

  public Decision observe(long windowId, long elapsedNanos, long p95Nanos, int samples, boolean usable) {
    check();
    // Window ids must strictly increase and elapsed time must not go backwards; usable data needs
    // at least one sample and a non-negative p95.
    if (windowId < 0 || windowId <= lastWindow || elapsedNanos < 0 || elapsedNanos < lastNow ||
        samples < 0 || (usable && (samples == 0 || p95Nanos < 0))) throw new IllegalArgumentException("window identity/data");
    // The window's id and time are recorded before the gates below, so a locked or unusable window
    // still uses up its id.
    lastWindow = windowId;
    lastNow = elapsedNanos;
    // Each gate clears both runs, so a streak counts only consecutive windows that pass every
    // gate.
    if (locked) return reset(Reason.LOCKED);
    if (!usable) return reset(Reason.MISSING_OR_LOSSY);
    if (samples < minimumSamples) return reset(Reason.TOO_FEW_SAMPLES);
    if (changedAt >= 0 && elapsedNanos - changedAt < cooldownNanos) return reset(Reason.COOLDOWN);

    if (p95Nanos > highNanos) {
      // Runs are capped at their thresholds, so at OFF a long overload keeps highRun at
      // downWindows and returns HELD. A p95 exactly equal to highNanos or lowNanos counts as
      // in-band and breaks both streaks.
      if (highRun < downWindows) highRun++;
      lowRun = 0;
    } else if (p95Nanos < lowNanos) {
      if (lowRun < upWindows) lowRun++;
      highRun = 0;
    } else {
      highRun = 0;
      lowRun = 0;
    }
    int index = tier.ordinal();
    // Example: with downWindows 3, three passing windows above highNanos move HIGH to MEDIUM with
    // OVER_BUDGET; later windows then report COOLDOWN until cooldownNanos have passed since the
    // change.
    if (highRun >= downWindows && index > 0) return change(Tier.values()[index - 1], Reason.OVER_BUDGET, elapsedNanos);
    if (lowRun >= upWindows && index < Tier.values().length - 1)
      return change(Tier.values()[index + 1], Reason.HEADROOM, elapsedNanos);
    return new Decision(tier, Reason.HELD, false);
  }

  private Decision change(Tier next, Reason reason, long now) {
    tier = next;
    changedAt = now;
    highRun = 0;
    lowRun = 0;
    return new Decision(tier, reason, true);
  }

  private Decision reset(Reason reason) {
    highRun = 0;
    lowRun = 0;
    return new Decision(tier, reason, false);
  }

  private void check() {
    if (Thread.currentThread() != owner) throw new IllegalStateException("owner thread required");
  }
}
