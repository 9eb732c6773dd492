// Stand-in for GTNHLib (host, not served): only what the project calls.
package com.gtnewhorizon.gtnhlib.bytebuf;

import java.nio.ByteBuffer;

/** Off-heap buffers; the stand-in uses direct buffers that the collector frees. */
public class MemoryUtilities {
    public static ByteBuffer memAlloc(int bytes) { return ByteBuffer.allocateDirect(bytes); }

    /**
     * Does nothing here, and the buffer is only freed by the garbage collector; in GTNHLib it
     * frees native memory that memAlloc took.
     */
    public static void memFree(ByteBuffer buffer) {
    }
}
