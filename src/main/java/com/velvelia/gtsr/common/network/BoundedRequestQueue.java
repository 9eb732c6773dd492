/*
 * Queues requests in arrival order, capped at MAX_PENDING overall and MAX_PER_CONNECTION per
 * connection, with every method synchronized. offer appends a request and raises its connection's
 * count, and poll takes the oldest request and lowers that count, so the counts always sum to the
 * queue length.
 */
package com.velvelia.gtsr.common.network;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

public final class BoundedRequestQueue<T> {

    public static final int MAX_PENDING = 256;
    public static final int MAX_PER_CONNECTION = 16;
    public static final int MAX_PER_TICK = 64;

    private final ArrayDeque<Entry<T>> requests = new ArrayDeque<Entry<T>>();
    /**
     * Keyed by object identity, so two distinct connection objects that are equal are still
     * counted separately.
     */
    private final Map<Object, Integer> counts = new IdentityHashMap<Object, Integer>();

    public synchronized boolean offer(Object connection, T request) {
        if (connection == null || request == null || this.requests.size() >= MAX_PENDING) {
            return false;
        }

        int count = this.counts.getOrDefault(connection, 0).intValue();
        // With MAX_PER_CONNECTION at 16, a connection's 17th pending request is refused even when
        // the queue as a whole still has room.
        if (count >= MAX_PER_CONNECTION) {
            return false;
        }

        this.requests.addLast(new Entry<T>(connection, request));
        this.counts.put(connection, Integer.valueOf(count + 1));
        return true;
    }

    public synchronized T poll() {
        Entry<T> entry = this.requests.pollFirst();
        if (entry == null) {
            return null;
        }

        Integer count = this.counts.get(entry.connection);
        // Dropping the key instead of storing zero leaves only connections with queued entries in
        // the map.
        if (count.intValue() == 1) {
            this.counts.remove(entry.connection);
        } else {
            this.counts.put(entry.connection, Integer.valueOf(count.intValue() - 1));
        }
        return entry.request;
    }

    public synchronized void clear() {
        this.requests.clear();
        this.counts.clear();
    }

    public synchronized int size() {
        return this.requests.size();
    }

    private static final class Entry<T> {

        final Object connection;
        final T request;

        Entry(Object connection, T request) {
            this.connection = connection;
            this.request = request;
        }
    }
}
