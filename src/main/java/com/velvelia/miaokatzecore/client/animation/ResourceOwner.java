/*
 * Tracks resources bound to generation tickets on one owner thread. It hands out Handles that
 * either own a closeable resource backed by an exclusive ledger lease or merely borrow an object.
 * A handle is valid while the owner is open, the handle is unretired, its ticket is still accepted
 * and any lease is active. retireInvalidated closes the handles that fail this test, and close()
 * closes all of them. The retiring flag blocks new admissions while handles are being closed, and
 * release failures are counted and rethrown with later ones suppressed.
 */
package com.velvelia.miaokatzecore.client.animation;

import com.velvelia.miaokatzecore.api.animation.runtime.ResourceLedger;
import com.velvelia.miaokatzecore.api.animation.runtime.RuntimeGenerations;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ResourceOwner implements AutoCloseable {

  /**
   * Admission refuses any new handle once this many are registered.
   */
  public static final int MAX_HANDLES = 4096;

  private final Thread owner = Thread.currentThread();
  private final RuntimeGenerations generations;
  private final List<Handle<?>> handles = new ArrayList<>();
  /**
   * Identity maps key on reference equality, so equal but distinct resources or leases are tracked
   * separately, and one object cannot be registered twice.
   */
  private final Map<Object, Handle<?>> identities = new IdentityHashMap<>();
  private final Map<ResourceLedger.Lease, Handle<?>> reservations = new IdentityHashMap<>();
  private boolean closed;
  private boolean retiring;
  private int failedReleases;

  public ResourceOwner(final RuntimeGenerations generations) {
    if (generations == null) {
      throw new IllegalArgumentException("generations");
    }
    this.generations = generations;
  }

  public <T extends AutoCloseable> Handle<T> own(
      final RuntimeGenerations.Ticket ticket, final T resource, final ResourceLedger.Lease accounting) {
    checkAdmission(ticket, resource);
    // Each lease may back only one owned handle; a null, inactive or already reserved lease is
    // refused.
    if (accounting == null || !accounting.active() || reservations.containsKey(accounting)) {
      throw new IllegalArgumentException("active exclusive reservation required");
    }
    // The resource doubles as its own release action, so closing the handle closes the resource.
    final Handle<T> handle = new Handle<>(ticket, resource, resource, accounting);
    register(handle);
    reservations.put(accounting, handle);
    return handle;
  }

  public <T> Handle<T> borrow(final RuntimeGenerations.Ticket ticket, final T resource) {
    checkAdmission(ticket, resource);
    // Borrowed handles have no release action or lease; closing them only unregisters the object.
    final Handle<T> handle = new Handle<>(ticket, resource, null, null);
    register(handle);
    return handle;
  }

  private void checkAdmission(final RuntimeGenerations.Ticket ticket, final Object resource) {
    check();
    if (closed || retiring) {
      throw new IllegalStateException("resource owner unavailable");
    }
    if (resource == null || identities.containsKey(resource)) {
      throw new IllegalArgumentException("resource identity");
    }
    // Only tickets that are still accepted and were not issued for CPU_DECODE may bind resources.
    if (!generations.accepts(ticket) || ticket.purpose == RuntimeGenerations.Purpose.CPU_DECODE) {
      throw new IllegalArgumentException("current device resource ticket required");
    }
    if (handles.size() >= MAX_HANDLES) {
      throw new IllegalStateException("resource handle capacity");
    }
  }

  private void register(final Handle<?> handle) {
    handles.add(handle);
    identities.put(handle.resource, handle);
  }

  public int activeHandles() {
    check();
    return handles.size();
  }

  public int failedReleases() {
    check();
    return failedReleases;
  }

  public void retireInvalidated() throws Exception {
    check();
    if (retiring) {
      return;
    }
    retiring = true;
    Throwable failure = null;
    try {
      // Iterates a snapshot because Handle.close removes itself from handles; walking backwards
      // retires the newest handles first.
      final List<Handle<?>> pending = new ArrayList<>(handles);
      for (int i = pending.size() - 1; i >= 0; i--) {
        final Handle<?> handle = pending.get(i);
        if (!handle.valid()) {
          try {
            handle.close();
          } catch (final Exception | Error thrown) {
            if (failure == null) {
              failure = thrown;
            } else if (failure != thrown) {
              failure.addSuppressed(thrown);
            }
          }
        }
      }
    } finally {
      retiring = false;
    }
    rethrow(failure);
  }

  public final class Handle<T> implements AutoCloseable {

    private final RuntimeGenerations.Ticket ticket;
    private final boolean owned;
    private final ResourceLedger.Lease accounting;
    private T resource;
    private AutoCloseable release;
    private boolean retired;

    private Handle(
        final RuntimeGenerations.Ticket ticket,
        final T resource,
        final AutoCloseable release,
        final ResourceLedger.Lease accounting) {
      this.ticket = ticket;
      this.resource = resource;
      this.release = release;
      owned = release != null;
      this.accounting = accounting;
    }

    public boolean owned() {
      check();
      return owned;
    }

    public boolean valid() {
      check();
      return !closed
          && !retired
          && generations.accepts(ticket)
          && (accounting == null || accounting.active());
    }

    public T get() {
      if (!valid()) {
        throw new IllegalStateException("resource binding invalid");
      }
      return resource;
    }

    @Override
    public void close() throws Exception {
      check();
      if (retired) {
        return;
      }
      retired = true;
      final T old = resource;
      resource = null;
      // Unregistering before the release means a failing release still leaves the handle retired
      // and out of handles and identities, and the failure is counted in failedReleases.
      handles.remove(this);
      identities.remove(old);
      final AutoCloseable action = release;
      release = null;
      final boolean previousRetiring = retiring;
      // Retiring stays set during release so release code cannot admit new handles; the previous
      // value is restored so that a close nested inside retireInvalidated keeps it set.
      retiring = true;
      try {
        if (action != null) {
          // The lease is closed and its reservation dropped only after the resource release
          // succeeds.
          action.close();
          accounting.close();
          reservations.remove(accounting);
        }
      } catch (final Exception | Error failure) {
        failedReleases++;
        throw failure;
      } finally {
        retiring = previousRetiring;
      }
    }
  }

  @Override
  public void close() throws Exception {
    check();
    if (closed) {
      return;
    }
    // Set first so every handle reports invalid and admission fails for the rest of shutdown, even
    // if a release throws.
    closed = true;
    Throwable failure = null;
    final List<Handle<?>> pending = new ArrayList<>(handles);
    for (int i = pending.size() - 1; i >= 0; i--) {
      final Handle<?> handle = pending.get(i);
      try {
        handle.close();
      } catch (final Exception | Error thrown) {
        if (failure == null) {
          failure = thrown;
        } else if (failure != thrown) {
          failure.addSuppressed(thrown);
        }
      }
    }
    rethrow(failure);
  }

  private static void rethrow(final Throwable failure) throws Exception {
    if (failure instanceof Error) {
      throw (Error) failure;
    }
    if (failure != null) {
      throw (Exception) failure;
    }
  }

  private void check() {
    if (Thread.currentThread() != owner) {
      throw new IllegalStateException("owner thread required");
    }
  }
}
