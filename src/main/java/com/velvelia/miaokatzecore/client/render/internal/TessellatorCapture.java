/*
 * Keeps, per thread, a stack of capture sessions linked through their parent: begin pushes a
 * session onto the thread-local and close pops it back to the parent. As each vertex is written,
 * vertex stores a bit mask of the enabled attributes in every open session on the current thread
 * that targets the same tessellator, while invalidate marks those sessions unusable. A global
 * count of open sessions across all threads lets vertex and invalidate return without reading the
 * thread-local when nothing is open. finish hands back the masks only if the session stayed valid
 * and saw exactly the expected number of vertices.
 */
package com.velvelia.miaokatzecore.client.render.internal;

import com.velvelia.miaokatzecore.mixin.render.TessellatorAccessor;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.renderer.Tessellator;

/** Records per-vertex attribute masks written to a tessellator while a capture session is active. */
public final class TessellatorCapture {
    private static final ThreadLocal<Session> ACTIVE = new ThreadLocal<>();
    /**
     * Number of sessions open on all threads; begin raises it and close lowers it once per
     * session.
     */
    private static final AtomicInteger CAPTURES = new AtomicInteger();

    private TessellatorCapture() {}

    public static boolean active(final Tessellator tessellator) {
        // Walks from the innermost session outward, so a match at any nesting depth counts.
        for (Session session = ACTIVE.get(); session != null; session = session.parent) {
            if (session.tessellator == tessellator) {
                return true;
            }
        }
        return false;
    }

    public static Session begin(final Tessellator tessellator, final int startIndex) {
        final Session session = new Session(tessellator, startIndex, ACTIVE.get());
        ACTIVE.set(session);
        CAPTURES.incrementAndGet();
        return session;
    }

    /** Returns early without touching the thread-local when no capture is open anywhere. */
    public static void vertex(final Tessellator tessellator) {
        if (CAPTURES.get() == 0) {
            return;
        }
        // Every matching session in the chain records, so nested sessions on one tessellator each
        // receive the same vertex.
        for (Session session = ACTIVE.get(); session != null; session = session.parent) {
            if (session.tessellator == tessellator) {
                session.record((TessellatorAccessor) tessellator);
            }
        }
    }

    public static void invalidate(final Tessellator tessellator) {
        if (CAPTURES.get() == 0) {
            return;
        }
        for (Session session = ACTIVE.get(); session != null; session = session.parent) {
            if (session.tessellator == tessellator) {
                session.valid = false;
            }
        }
    }

    public static final class Session implements AutoCloseable {
        private final Tessellator tessellator;
        private final int startIndex;
        private final Session parent;
        private byte[] masks = new byte[64];
        private int count;
        private boolean valid = true;
        private boolean closed;

        private Session(
                final Tessellator tessellator,
                final int startIndex,
                final Session parent) {
            this.tessellator = tessellator;
            this.startIndex = startIndex;
            this.parent = parent;
        }

        private void record(final TessellatorAccessor tess) {
            // The vertex is flagged bad when drawing is off, the draw mode is not 7, or the raw
            // buffer index is not where 8 ints per earlier vertex would put it; e.g. startIndex 16
            // with count 2 expects 32. The long literal keeps the product from overflowing int.
            // The mask is still stored afterwards, so count keeps tracking every vertex seen.
            if (!tess.velvelia$getIsDrawing()
                    || tess.velvelia$getDrawMode() != 7
                    || tess.velvelia$getRawBufferIndex() != startIndex + count * 8L) {
                valid = false;
            }
            // The array doubles from 64 whenever full, so appending stays cheap for long batches.
            if (count == masks.length) {
                masks = Arrays.copyOf(masks, masks.length * 2);
            }
            // Bits are texture 1, color 2, brightness 4, normals 8; a textured, colored vertex
            // stores 3.
            masks[count++] = (byte) ((tess.velvelia$getHasTexture() ? 1 : 0)
                    | (tess.velvelia$getHasColor() ? 2 : 0)
                    | (tess.velvelia$getHasBrightness() ? 4 : 0)
                    | (tess.velvelia$getHasNormals() ? 8 : 0));
        }

        public byte[] finish(final int vertices) {
            // The result is null if the session was invalidated or if the caller's vertex count
            // differs from the recorded count; otherwise it is a copy trimmed to count.
            return valid && vertices == count
                    ? Arrays.copyOf(masks, count)
                    : null;
        }

        @Override
        public void close() {
            // The closed flag makes a repeated close a no-op, so the global count is not lowered
            // twice.
            if (closed) {
                return;
            }
            closed = true;
            if (parent == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(parent);
            }
            CAPTURES.decrementAndGet();
        }
    }
}
