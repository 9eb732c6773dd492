package com.velvelia.gtsr.common.terminal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared numbering of the terminal snapshots the server sends, so a client can drop a snapshot
 * older than the one it holds.
 */
public final class TerminalNet {

    private static final AtomicInteger SNAPSHOT_VERSION = new AtomicInteger();

    private TerminalNet() {}

    /** A number larger than every one handed out before (until it wraps after 2^31 snapshots). */
    public static int nextSnapshotVersion() {
        return SNAPSHOT_VERSION.incrementAndGet();
    }
}
