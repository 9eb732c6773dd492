/*
 * Tracks reservations against fixed budgets, one long per Dimension in declaration order. reserve
 * grants a lease only if every dimension fits its remaining budget and fewer than MAX_LEASES are
 * open, and adds the lease's amounts to used. Closing a lease subtracts them once. Closing the
 * ledger refuses new reservations and closes every open lease. All access must come from the
 * thread that built the ledger.
 */
package com.velvelia.miaokatzecore.api.animation.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ResourceLedger implements AutoCloseable {
  public enum Dimension { CPU_BYTES, GPU_BYTES, HANDLES, DECODE_PIXELS, VERTICES, JOBS }

  public static final int MAX_LEASES = 4_096;
  private final Thread owner = Thread.currentThread();
  private final long[] limits, used;
  /**
   * Membership is by identity, so each Lease object counts once whatever its equals says.
   */
  private final Set<Lease> leases = Collections.newSetFromMap(new IdentityHashMap<>());
  private boolean closed;

  public ResourceLedger(long... limits) {
    if (limits == null || limits.length != Dimension.values().length) throw new IllegalArgumentException("dimension count");
    this.limits = limits.clone();
    used = new long[limits.length];
    for (long limit : this.limits) if (limit < 0) throw new IllegalArgumentException("negative limit");
  }

  // Returns null when the lease count or any dimension's remaining budget is exhausted.
  public Lease reserve(long... amounts) {
    check();
    if (closed) throw new IllegalStateException("ledger closed");
    if (amounts == null || amounts.length != limits.length) throw new IllegalArgumentException("dimension count");
    for (long amount : amounts) if (amount < 0) throw new IllegalArgumentException("negative reservation");
    if (leases.size() >= MAX_LEASES) return null;
    // Every dimension is checked before any is charged, so a refusal leaves used unchanged.
    // Example: with limit 100 and used 70, a request of 31 returns null and a request of 30 fits
    // exactly.
    for (int i = 0; i < amounts.length; i++) if (amounts[i] > limits[i] - used[i]) return null;
    // The amounts are cloned, so later changes to the caller's array cannot alter what close gives
    // back.
    Lease lease = new Lease(amounts.clone());
    for (int i = 0; i < amounts.length; i++) used[i] += amounts[i];
    leases.add(lease);
    return lease;
  }

  public long used(Dimension dimension) {
    check();
    if (dimension == null) throw new IllegalArgumentException("dimension");
    return used[dimension.ordinal()];
  }

  public int activeLeases() {
    check();
    return leases.size();
  }

  public final class Lease implements AutoCloseable {
    private final long[] amounts;
    private boolean released;
    private Lease(long[] amounts) {
      this.amounts = amounts;
    }
    public boolean active() {
      check();
      return !released;
    }
    @Override
    public void close() {
      check();
      // A repeated close does nothing, so the same amounts are never subtracted from used twice.
      if (released) return;
      released = true;
      for (int i = 0; i < amounts.length; i++) used[i] -= amounts[i];
      leases.remove(this);
    }
  }

  @Override
  public void close() {
    check();
    if (closed) return;
    closed = true;
    // The loop runs over a copy because each lease.close removes itself from leases.
    for (Lease lease : new ArrayList<>(leases)) lease.close();
  }

  private void check() {
    if (Thread.currentThread() != owner) throw new IllegalStateException("owner thread required");
  }
}
