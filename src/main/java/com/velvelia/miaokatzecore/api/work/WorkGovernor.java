/*
 * Gates heavy CPU work behind a fair semaphore, caps reserved bytes against a fixed total, and
 * runs one producer for all concurrent callers of the same key and epoch on a caller-supplied
 * executor. Each thread's Holdings count the CPU and byte leases it holds, so a thread still
 * holding either cannot block for a CPU permit, and closing a Lease returns its permit or bytes.
 * Flights live in a map guarded by its own monitor: subscribers join under that lock, the producer
 * takes a CPU permit only while someone is still subscribed, and completion removes the flight and
 * delivers one outcome to the remaining subscribers. Observers are told of CPU counts, retained
 * totals, rejections and finished CPU leases, and their runtime failures are swallowed.
 */
package com.velvelia.miaokatzecore.api.work;

import com.velvelia.miaokatzecore.testkit.Deadline;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Admission control for CPU-heavy work, retained-byte reservations and exact-key single-flight work.
 *
 * <p>Callers supply the executors that run the work.
 */
public final class WorkGovernor {

    /** Observer for governor metrics; runtime failures thrown by callbacks are ignored. */
    public interface Observer {
        /**
         * Active and queued are read from two separate counters, so one call may pair values from
         * slightly different moments.
         */
        default void cpuState(int active, int queued) { }
        default void retainedBytes(long retained) { }
        default void rejected() { }
        /**
         * startedNanos is the System.nanoTime reading taken when the CPU lease was created; nanos
         * is the elapsed time, clamped at zero.
         */
        default void cpuFinished(String owner, long startedNanos, long nanos) { }
    }

    /**
     * Guarded by the class lock through the static synchronized processShared factory.
     */
    private static WorkGovernor processShared;

    private final int permits;
    private final int maximumFlights;
    private final long byteLimit;
    private final Semaphore cpu;
    /**
     * Counts of leased permits and of threads waiting for one; they feed observers and the getters
     * only, while the semaphore does the actual gating.
     */
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * Per-thread lease counts; a Lease keeps the Holdings of the thread that took it, so closing
     * it on another thread still decrements the right counters.
     */
    private final ThreadLocal<Holdings> holdings = ThreadLocal.withInitial(Holdings::new);
    /**
     * Guarded by synchronizing on the map itself; holds at most maximumFlights entries, keyed by
     * key and epoch.
     */
    private final Map<FlightKey, Flight<?>> flights = new HashMap<>();
    /**
     * Set only while a producer runs its callable, so currentFlightCancelled knows which flight
     * the calling thread serves.
     */
    private final ThreadLocal<Flight<?>> currentFlight = new ThreadLocal<>();
    private final CopyOnWriteArrayList<Runnable> retiredReapers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BooleanSupplier> ownerGuards = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();
    /**
     * Lets one thread sweep the reapers at a time; nextReaper is written only while this flag is
     * held.
     */
    private final AtomicBoolean reaping = new AtomicBoolean();
    private int nextReaper;
    /**
     * Sum of open byte reservations, guarded by this object's monitor; tryRetain keeps it at or
     * below byteLimit.
     */
    private long retained;

    public WorkGovernor(int cpuPermits, long retainedByteLimit, BooleanSupplier ownerThreadGuard,
        Observer observer) {
        // Defaults to 64 concurrent flights.
        this(cpuPermits, retainedByteLimit, 64, ownerThreadGuard, observer);
    }

    public WorkGovernor(int cpuPermits, long retainedByteLimit, int maximumFlights,
        BooleanSupplier ownerThreadGuard, Observer observer) {
        if (cpuPermits < 1 || retainedByteLimit < 1 || maximumFlights < 1) {
            throw new IllegalArgumentException("positive cpu, byte and flight limits required");
        }
        this.permits = cpuPermits;
        this.byteLimit = retainedByteLimit;
        this.maximumFlights = maximumFlights;
        // Fair, so timed tryAcquire calls honour queue order and a zero-wait attempt does not
        // overtake blocked waiters.
        this.cpu = new Semaphore(permits, true);
        if (ownerThreadGuard != null) registerOwnerThreadGuard(ownerThreadGuard);
        if (observer != null) registerObserver(observer);
    }

    public static synchronized WorkGovernor processShared(int cpuPermits, long retainedByteLimit,
        BooleanSupplier ownerThreadGuard, Observer observer) {
        // The first call fixes the limits; later calls must repeat the same CPU and byte limits or
        // fail, and their guard and observer are added to the shared instance. The flight cap is
        // not compared and stays at 64.
        if (processShared == null) {
            processShared = new WorkGovernor(cpuPermits, retainedByteLimit, ownerThreadGuard, observer);
        } else if (processShared.permits != cpuPermits || processShared.byteLimit != retainedByteLimit) {
            throw new IllegalStateException("process work limits already configured");
        } else {
            if (ownerThreadGuard != null) processShared.registerOwnerThreadGuard(ownerThreadGuard);
            if (observer != null) processShared.registerObserver(observer);
        }
        return processShared;
    }

    public void registerOwnerThreadGuard(BooleanSupplier guard) {
        register(ownerGuards, Objects.requireNonNull(guard, "guard"));
    }

    public void registerObserver(Observer observer) {
        register(observers, Objects.requireNonNull(observer, "observer"));
    }

    /**
     * Deduplicates by identity and caps each list at 16 entries; the list's own monitor makes
     * check and add atomic against other registrations, while readers iterate copy-on-write
     * snapshots without locking.
     */
    private static <T> void register(CopyOnWriteArrayList<T> target, T value) {
        synchronized (target) {
            for (T candidate : target) if (candidate == value) return;
            if (target.size() >= 16) throw new IllegalStateException("work callback registry full");
            target.add(value);
        }
    }

    /** Takes one heavy CPU permit without waiting; a worker may hold only one at a time. */
    public Lease tryHeavyCpu(String owner) {
        Objects.requireNonNull(owner, "owner");
        // Checks this thread's count, so a second CPU lease on the same thread fails even when
        // permits are free.
        if (holdings.get().cpu.get() != 0) throw new IllegalStateException("nested heavy cpu: " + owner);
        try {
            // Zero-wait timed attempt; an interrupt returns null without being reported as a
            // rejection.
            if (!cpu.tryAcquire(0L, TimeUnit.NANOSECONDS)) return rejected();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        }
        return cpuLease(owner);
    }

    /** Blocks for a heavy CPU permit.  Call only from an unleased worker. */
    public Lease acquireHeavyCpu(String owner) throws InterruptedException {
        Objects.requireNonNull(owner, "owner");
        // Fails if any owner guard claims this thread or the thread already holds a CPU or byte
        // lease, so no thread blocks here while keeping capacity tied up.
        requireUnleasedWorker(owner);
        // Raised before blocking and lowered in finally, so an interrupted acquire still restores
        // the count.
        queued.incrementAndGet();
        observeCpu();
        try {
            cpu.acquire();
            return cpuLease(owner);
        } finally {
            queued.decrementAndGet();
            observeCpu();
        }
    }

    /** Reserves bytes without allocating the matching memory.  Null means the quota is busy. */
    public Lease tryRetain(String owner, long bytes) {
        Objects.requireNonNull(owner, "owner");
        if (bytes < 0) throw new IllegalArgumentException("negative retained bytes");
        // Registered reapers run first, outside this object's monitor.
        reapRetired();
        final Lease lease;
        final long reported;
        synchronized (this) {
            // Compared as a subtraction so retained + bytes cannot overflow. With limit 100 and
            // retained 70, 30 bytes fit and 31 return null; zero bytes always fit.
            if (bytes > byteLimit - retained) {
                lease = null;
            } else {
                Holdings held = holdings.get();
                // Counts leases, not bytes, so any open reservation blocks CPU waits on this
                // thread until it is closed or transferred.
                held.bytes.incrementAndGet();
                retained += bytes;
                lease = new Lease(owner, bytes, false, held);
            }
            // Snapshot taken under the lock so observers, called outside it, see a total that
            // really existed.
            reported = retained;
        }
        if (lease == null) return rejected();
        observeBytes(reported);
        return lease;
    }

    /** Best-effort reservation sweep owned by a caller; reentrant sweeps are skipped. */
    public void registerRetiredReaper(Runnable reaper) {
        register(retiredReapers, Objects.requireNonNull(reaper, "reaper"));
    }

    private void reapRetired() {
        // If a sweep is already running, including a reentrant one from inside a reaper, this call
        // skips instead of waiting.
        if (retiredReapers.isEmpty() || !reaping.compareAndSet(false, true)) return;
        try {
            // Checked after each reaper, so at least one reaper runs per sweep even past the
            // deadline built from 500_000 nanoseconds.
            Deadline deadline = Deadline.afterNanos(500_000L);
            int size = retiredReapers.size();
            for (int ignored = 0; ignored < size; ignored++) {
                // Round-robin: with three reapers and nextReaper 2 the order is 2, 0, 1 and
                // nextReaper ends at 2, so a sweep cut short resumes with the reapers it skipped.
                // floorMod copes with a list that shrank since the last sweep.
                int offset = Math.floorMod(nextReaper, size);
                nextReaper = (offset + 1) % size;
                // A reaper's failure is swallowed so it neither ends the sweep nor fails the
                // reservation.
                try { retiredReapers.get(offset).run(); } catch (RuntimeException | LinkageError ignoredFailure) { }
                if (deadline.isExpired()) return;
            }
        } finally {
            reaping.set(false);
        }
    }

    /** Strict variant of {@link #tryRetain(String, long)}.  Never waits and never allocates bytes. */
    public Lease retain(String owner, long bytes) {
        Lease lease = tryRetain(owner, bytes);
        if (lease == null) throw new RejectedExecutionException("work retained-byte quota busy: " + owner);
        return lease;
    }

    public long retainedByteLimit() { return byteLimit; }
    /**
     * Synchronized because retained is guarded only by this monitor.
     */
    public synchronized long retainedBytes() { return retained; }
    public int activeHeavyCpu() { return active.get(); }
    /** Static total heavy CPU permit count. */
    public int heavyCpuPermitLimit() { return permits; }
    public int queuedHeavyCpu() { return queued.get(); }

    /**
     * Notifies observers, then yields null so the try methods can return it directly.
     */
    private Lease rejected() {
        observeRejected();
        return null;
    }

    /**
     * Raises the thread's count and the global count; the returned Lease lowers both on close.
     */
    private Lease cpuLease(String owner) {
        Holdings held = holdings.get();
        held.cpu.incrementAndGet();
        active.incrementAndGet();
        observeCpu();
        return new Lease(owner, 0L, true, held);
    }

    private void requireUnleasedWorker(String operation) {
        Holdings held = holdings.get();
        boolean owned = false;
        // Any guard reporting true marks the current thread as one that must never wait for CPU.
        for (BooleanSupplier guard : ownerGuards) if (guard.getAsBoolean()) {
            owned = true;
            break;
        }
        if (owned || held.cpu.get() != 0 || held.bytes.get() != 0) {
            throw new IllegalStateException("CPU wait requires an unleased worker: " + operation);
        }
    }

    /** Permit lease; a byte reservation can be detached from its worker thread through transfer. */
    public final class Lease implements AutoCloseable {
        private final String owner;
        private final long bytes;
        /**
         * nanoTime at creation for CPU leases, zero for byte leases.
         */
        private final long started;
        private final boolean cpu;
        /**
         * Null after transfer; close then only returns the bytes to the global quota.
         */
        private Holdings held;
        /**
         * Makes close idempotent: the second and later calls return at once.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private Lease(String owner, long bytes, boolean cpu, Holdings held) {
            this.owner = owner;
            this.bytes = bytes;
            this.cpu = cpu;
            this.held = held;
            this.started = cpu ? System.nanoTime() : 0L;
        }

        public long bytes() { return bytes; }
        public String owner() { return owner; }
        /** Moves byte-output responsibility while retaining the global quota until close. */
        public synchronized Lease transfer() {
            // Only byte leases move; repeated calls, or calls after close, change nothing.
            if (cpu) throw new IllegalStateException("cpu permit cannot be transferred");
            if (!closed.get() && held != null) {
                // Lowers the original thread's lease count so it may wait for CPU again, while the
                // bytes stay counted in retained.
                held.bytes.decrementAndGet();
                held = null;
            }
            return this;
        }

        @Override
        public synchronized void close() {
            if (!closed.compareAndSet(false, true)) return;
            if (cpu) {
                // Decrements the Holdings captured at creation, not the closing thread's.
                held.cpu.decrementAndGet();
                active.decrementAndGet();
                // The permit is released before observers run, so slow observers do not keep it.
                WorkGovernor.this.cpu.release();
                observeCpu();
                observeFinished(owner, started);
            } else {
                long reported;
                // Shares the governor's monitor with tryRetain so the total never drifts.
                synchronized (WorkGovernor.this) {
                    if (held != null) held.bytes.decrementAndGet();
                    retained -= bytes;
                    reported = retained;
                }
                observeBytes(reported);
            }
        }
    }

    /** Singleflight output that is closed once delivery to the subscribers has finished. */
    public interface SharedOutput extends AutoCloseable {}

    /** Starts one exact-key producer per epoch; producers are never interrupted and consumers may detach. */
    public <K, V> Subscription<V> singleFlight(K exactKey, long epoch, Callable<V> work, Executor executor) {
        return singleFlight(exactKey, epoch, work, executor, null);
    }

    /**
     * Atomically subscribes to or registers the flight before submitting it to the executor.  A SharedOutput
     * result is closed after delivery; any other AutoCloseable result is closed when no subscriber received it.
     */
    public <K, V> Subscription<V> singleFlight(K exactKey, long epoch, Callable<V> work,
        Executor executor, BiConsumer<? super V, ? super Throwable> initialObserver) {
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(executor, "executor");
        // Equal keys with different epochs are independent flights.
        FlightKey shared = new FlightKey(Objects.requireNonNull(exactKey, "exactKey"), epoch);
        // Built before locking; if it is not used its callable is closed outside the lock.
        Flight<V> fresh = new Flight<>(shared, work);
        final Flight<V> flight;
        final Subscription<V> subscription;
        try {
            synchronized (flights) {
            @SuppressWarnings("unchecked")
            Flight<V> existing = (Flight<V>) flights.get(shared);
            // When the caller passes the very callable the existing flight runs, clearing it here
            // keeps closeWork from closing what that flight still needs.
            if (existing != null && existing.work == work) fresh.work = null;
            // A producer joining its own flight would wait for a result only it can produce.
            if (existing != null && existing.producer == Thread.currentThread()) {
                throw new IllegalStateException("singleflight producer reentry");
            }
            if (existing != null) {
                flight = existing;
                subscription = existing.subscribe(initialObserver);
            } else {
                // The cap applies only to new keys; joining an existing flight never hits it.
                if (flights.size() >= maximumFlights) {
                    throw new RejectedExecutionException("work singleflight queue full");
                }
                flight = fresh;
                flights.put(shared, flight);
                subscription = flight.subscribe(initialObserver);
            }
            }
        } catch (RuntimeException rejected) {
            // Rejected or reentrant calls still close the caller's callable if it is
            // AutoCloseable.
            fresh.closeWork();
            throw rejected;
        }
        // Joined an existing flight: the duplicate callable is closed and nothing is submitted.
        if (flight != fresh) {
            fresh.closeWork();
            return subscription;
        }
        try {
            // Submitted outside the lock; other callers may subscribe before it runs.
            executor.execute(flight::run);
        } catch (RuntimeException rejected) {
            // Executor rejection fails every current subscriber with the
            // RejectedExecutionException and frees the key.
            flight.complete(null, rejected);
        }
        return subscription;
    }

    /** True when a producer knows its last subscriber detached; it still is not cooperatively aborted. */
    public boolean currentFlightCancelled() {
        Flight<?> flight = currentFlight.get();
        if (flight == null) return false;
        // Locked because subscribers is a plain list changed by subscribe, cancel and complete.
        synchronized (flights) { return flight.subscribers.isEmpty(); }
    }

    public void cancelEpoch(long epoch) {
        java.util.List<Subscription<?>> targets = new java.util.ArrayList<>();
        synchronized (flights) {
            for (Flight<?> flight : flights.values()) if (flight.key.epoch == epoch) {
                // Collected under the lock and cancelled outside it, since cancel runs completion
                // callbacks, including caller observers.
                targets.addAll(flight.subscribers);
            }
        }
        for (Subscription<?> target : targets) target.cancel();
    }

    /** Cancels only this subscriber; a running producer is never interrupted. */
    public final class Subscription<V> implements AutoCloseable {
        private final Flight<V> flight;
        private final CompletableFuture<V> result = new CompletableFuture<>();

        private Subscription(Flight<V> flight, BiConsumer<? super V, ? super Throwable> observer) {
            this.flight = flight;
            // Acts only on cancellation; normal completion has already detached every subscriber
            // in Flight.complete.
            result.whenComplete((ignored, ignoredError) -> {
                if (!result.isCancelled()) return;
                boolean primary;
                synchronized (flights) {
                    flight.subscribers.remove(this);
                    // The two-argument remove leaves a newer flight under the same key untouched,
                    // so later callers start a fresh producer even while this one still runs.
                    if (flight.subscribers.isEmpty()) flights.remove(flight.key, flight);
                    // A flight abandoned before its producer started is completed here, closing
                    // its callable so a later run returns at once; a running producer sees the
                    // empty list at its next check instead.
                    primary = flight.subscribers.isEmpty() && flight.producer == null;
                }
                if (primary) flight.complete(null, null);
            });
            // The caller's observer also receives the CancellationException when this subscriber
            // is cancelled.
            if (observer != null) result.whenComplete(observer);
        }

        public CompletableFuture<V> future() { return result; }
        /**
         * Completes only this future; the producer is never interrupted.
         */
        public boolean cancel() { return result.cancel(false); }
        @Override public void close() { cancel(); }
    }

    private final class Flight<V> {
        final FlightKey key;
        Callable<V> work;
        final java.util.List<Subscription<V>> subscribers = new java.util.ArrayList<>();
        /**
         * Set while run is working, cleared by complete; used for reentry detection and
         * abandonment.
         */
        Thread producer;
        boolean completed;

        Flight(FlightKey key, Callable<V> work) {
            this.key = key;
            this.work = work;
        }

        Subscription<V> subscribe(BiConsumer<? super V, ? super Throwable> observer) {
            Subscription<V> created = new Subscription<>(this, observer);
            subscribers.add(created);
            return created;
        }

        void run() {
            boolean abandoned;
            synchronized (flights) {
                // Already completed, e.g. abandoned or rejected before the executor reached it.
                if (completed) return;
                abandoned = subscribers.isEmpty();
                if (!abandoned) producer = Thread.currentThread();
            }
            if (abandoned) {
                complete(null, null);
                return;
            }
            V value = null;
            Throwable failure = null;
            try {
                try (Lease lease = acquire()) {
                    // A null lease means every subscriber left while waiting; finally still
                    // completes, with nothing to deliver.
                    if (lease == null) return;
                    synchronized (flights) {
                        // Rechecked with the permit held, so no work starts for a flight that lost
                        // its subscribers meanwhile.
                        if (subscribers.isEmpty()) return;
                    }
                    currentFlight.set(this);
                    try {
                        value = work.call();
                    } finally {
                        currentFlight.remove();
                    }
                }
            } catch (Throwable error) {
                // Throwable is caught so errors and checked exceptions alike reach subscribers as
                // failures.
                failure = error;
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            } finally {
                // Runs on every path out of the try, including the early returns, so the key is
                // always released.
                complete(value, failure);
            }
        }

        Lease acquire() throws InterruptedException {
            // An IllegalStateException here, e.g. when the executor runs on an owner thread,
            // becomes the flight's failure.
            requireUnleasedWorker("singleflight");
            queued.incrementAndGet();
            observeCpu();
            try {
                while (true) {
                    // Polls in 5 ms slices so a waiting producer notices abandonment instead of
                    // blocking until a permit frees.
                    synchronized (flights) { if (subscribers.isEmpty()) return null; }
                    if (cpu.tryAcquire(5L, TimeUnit.MILLISECONDS)) break;
                }
                // Owned by the executor thread and closed by run's try-with-resources.
                return cpuLease("singleflight");
            } finally {
                queued.decrementAndGet();
                observeCpu();
            }
        }

        void complete(V value, Throwable failure) {
            java.util.List<Subscription<V>> targets;
            synchronized (flights) {
                // Only the first call takes effect; later ones, e.g. from run after a cancel
                // completed the flight, return at once.
                if (completed) return;
                completed = true;
                flights.remove(key, this);
                producer = null;
                targets = new java.util.ArrayList<>(subscribers);
                subscribers.clear();
            }
            // Closed before delivery, so the callable is released however long subscriber
            // callbacks take.
            closeWork();
            int delivered = 0;
            for (Subscription<V> target : targets) {
                if (failure == null) {
                    // complete returns false for a subscriber already cancelled, so delivered
                    // counts only real receipts.
                    if (target.result.complete(value)) delivered++;
                } else {
                    target.result.completeExceptionally(failure);
                }
            }
            // With three subscribers, two cancelled, delivered is 1: a plain AutoCloseable stays
            // open for its receiver, while a SharedOutput is closed once delivery returns. A
            // failed run leaves value null, so nothing is closed.
            if (value instanceof SharedOutput
                || delivered == 0 && value instanceof AutoCloseable) {
                try { ((AutoCloseable) value).close(); } catch (Exception ignored) { }
            }
        }

        void closeWork() {
            Callable<V> retired;
            // Swapped under the flight's monitor so the callable is closed at most once per
            // flight.
            synchronized (this) {
                retired = work;
                work = null;
            }
            if (retired instanceof AutoCloseable) {
                try { ((AutoCloseable) retired).close(); } catch (Exception ignoredFailure) { }
            }
        }
    }

    private static final class Holdings {
        /**
         * Lease counts, not byte totals; atomic because a lease may be closed on another thread.
         */
        final AtomicInteger cpu = new AtomicInteger();
        final AtomicInteger bytes = new AtomicInteger();
    }

    private static final class FlightKey {
        final Object key;
        final long epoch;

        FlightKey(Object key, long epoch) {
            this.key = key;
            this.epoch = epoch;
        }

        /**
         * The key must supply consistent equals and hashCode.
         */
        @Override public int hashCode() { return 31 * key.hashCode() + Long.hashCode(epoch); }
        @Override public boolean equals(Object other) {
            if (!(other instanceof FlightKey)) return false;
            FlightKey peer = (FlightKey) other;
            return epoch == peer.epoch && key.equals(peer.key);
        }
    }

    private void observeCpu() {
        // Iterates a copy-on-write snapshot and swallows runtime failures and linkage errors, so
        // one throwing observer stops neither later observers nor the caller.
        for (Observer observer : observers) try {
            observer.cpuState(active.get(), queued.get());
        } catch (RuntimeException | LinkageError ignored) { }
    }

    private void observeBytes(long value) {
        for (Observer observer : observers) try {
            observer.retainedBytes(value);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    private void observeRejected() {
        for (Observer observer : observers) try {
            observer.rejected();
        } catch (RuntimeException | LinkageError ignored) { }
    }

    private void observeFinished(String owner, long startedNanos) {
        long elapsed = Math.max(0L, System.nanoTime() - startedNanos);
        for (Observer observer : observers) try {
            observer.cpuFinished(owner, startedNanos, elapsed);
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
