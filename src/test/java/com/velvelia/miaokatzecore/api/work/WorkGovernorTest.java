package com.velvelia.miaokatzecore.api.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.testkit.Deadline;

/** CPU permits, retained-byte quota and single-flight work. */
class WorkGovernorTest {
    static class Work implements Callable<Object>, AutoCloseable {
        int calls;
        boolean closed;

        @Override public Object call() { return "v" + ++calls; }
        @Override public void close() { closed = true; }
    }

    @Test
    void heavyCpuPermitsAreCappedAndOnePerThread() throws Exception {
        WorkGovernor governor = new WorkGovernor(2, 100, null, null);
        WorkGovernor.Lease mine = governor.tryHeavyCpu("main");
        assertThrows(IllegalStateException.class, () -> governor.tryHeavyCpu("nested"));
        assertNotNull(onThread(() -> governor.tryHeavyCpu("worker")));
        assertNull(onThread(() -> governor.tryHeavyCpu("third")));
        mine.close();
        mine.close();
        assertEquals(1, governor.activeHeavyCpu());

        WorkGovernor.Lease bytes = governor.retain("buffer", 10);
        assertThrows(IllegalStateException.class, () -> governor.acquireHeavyCpu("while holding bytes"));
        bytes.transfer();
        governor.acquireHeavyCpu("after transfer").close();
        assertEquals(10, governor.retainedBytes()); // the quota stays held until close
    }

    @Test
    void retainedBytesStayWithinQuota() {
        long[] reported = {-1};
        WorkGovernor governor = new WorkGovernor(1, 100, null, new WorkGovernor.Observer() {
            @Override public void retainedBytes(long retained) { reported[0] = retained; }
        });
        WorkGovernor.Lease seventy = governor.retain("a", 70);
        assertNull(governor.tryRetain("b", 40));
        assertNotNull(governor.tryRetain("c", 30));
        assertEquals(100, reported[0]);
        assertThrows(RejectedExecutionException.class, () -> governor.retain("d", 1));
        seventy.close();
        seventy.close();
        assertEquals(30, governor.retainedBytes());
        WorkGovernor.Lease retired = governor.retain("e", 70);
        governor.registerRetiredReaper(retired::close); // runs before the quota check
        assertNotNull(governor.tryRetain("f", 70));
    }

    @Test
    void singleFlightRunsOneProducerPerKeyAndEpoch() throws Exception {
        WorkGovernor governor = new WorkGovernor(1, 100, null, null);
        List<Runnable> queue = new ArrayList<>();
        Work work = new Work(), duplicate = new Work(), other = new Work();
        WorkGovernor.Subscription<Object> first = governor.singleFlight("key", 1, work, queue::add);
        WorkGovernor.Subscription<Object> second = governor.singleFlight("key", 1, duplicate, queue::add);
        WorkGovernor.Subscription<Object> otherEpoch = governor.singleFlight("key", 2, other, queue::add);
        assertEquals(2, queue.size());
        assertTrue(duplicate.closed);
        queue.get(0).run();
        assertEquals(List.of("v1", "v1", true), List.of(first.future().get(), second.future().get(), work.closed));

        governor.cancelEpoch(2);
        assertTrue(otherEpoch.future().isCancelled());
        queue.get(1).run();
        assertEquals(0, other.calls);
        assertTrue(other.closed);
        governor.singleFlight("key", 1, new Work(), queue::add); // the finished key is free again
        assertEquals(3, queue.size());
    }

    @Test
    void singleFlightFailuresAndOutputs() throws Exception {
        WorkGovernor governor = new WorkGovernor(1, 100, 2, null, null);
        List<Runnable> queue = new ArrayList<>();
        assertInstanceOf(RejectedExecutionException.class, cause(governor.singleFlight("a", 0, new Work(), task -> {
            throw new RejectedExecutionException("busy");
        }).future()));

        CompletableFuture<Object> failed = governor.singleFlight("b", 0, () -> { throw new IllegalStateException(); }, queue::add).future();
        governor.singleFlight("c", 0, new Work(), queue::add);
        Work overflow = new Work();
        assertThrows(RejectedExecutionException.class, () -> governor.singleFlight("d", 0, overflow, queue::add));
        assertTrue(overflow.closed);
        queue.get(0).run();
        queue.get(1).run();
        assertInstanceOf(IllegalStateException.class, cause(failed));

        Work shared = new Work();
        WorkGovernor.SharedOutput output = shared::close;
        assertSame(output, governor.singleFlight("e", 0, () -> output, Runnable::run).future().get());
        assertTrue(shared.closed); // closed once delivery has finished
    }

    @Test
    void deadlineMeasuresElapsedTimeAcrossWraparound() {
        Deadline deadline = Deadline.startingAt(Long.MAX_VALUE - 5, 10);
        assertTrue(deadline.hasTimeRemaining(Long.MIN_VALUE + 2)); // 8 ns elapsed across the wrap
        assertTrue(deadline.isExpired(Long.MIN_VALUE + 4));
        assertTrue(Deadline.startingAt(0, 0).isExpired(0));
    }

    static Throwable cause(CompletableFuture<?> future) {
        return assertThrows(ExecutionException.class, future::get).getCause();
    }

    static WorkGovernor.Lease onThread(Supplier<WorkGovernor.Lease> action) throws InterruptedException {
        AtomicReference<WorkGovernor.Lease> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(action.get()));
        thread.start();
        thread.join(5000);
        return result.get();
    }
}
