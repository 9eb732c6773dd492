/*
 * Writes vertices into a native-memory staging buffer and submits batches through Angelica's
 * drawPacked, not through the Tessellator's own buffer. begin admits a pass only after checking
 * thread, Tessellator state, capture, backend and fixed-function state; otherwise it returns false
 * and records a Rejection. An admitted pass saves the VAO, array buffer, client texture and client
 * vertex-array state. Callers set color, add vertices, flush at primitive boundaries and call end,
 * which draws what remains and restores the saved state. After any error the pass is failed:
 * color, vertex, flush and remainingVertices throw until end, and close ends a live pass and frees
 * the buffer.
 */
package com.velvelia.miaokatzecore.client.render;

import static com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities.memAlloc;
import static com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities.memFree;
import static org.lwjgl.opengl.GL11.GL_CLIENT_VERTEX_ARRAY_BIT;
import static org.lwjgl.opengl.GL11.GL_LIGHTING;
import static org.lwjgl.opengl.GL11.GL_LIST_INDEX;
import static org.lwjgl.opengl.GL11.GL_QUADS;
import static org.lwjgl.opengl.GL11.GL_TRIANGLE_STRIP;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL11.glPopClientAttrib;
import static org.lwjgl.opengl.GL11.glPushClientAttrib;
import static org.lwjgl.opengl.GL13.glClientActiveTexture;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindVertexArray;

import com.gtnewhorizon.gtnhlib.client.renderer.TessellatorManager;
import com.gtnewhorizon.gtnhlib.client.renderer.vao.VAOManager;
import com.gtnewhorizons.angelica.glsm.GLStateManager;
import com.gtnewhorizons.angelica.glsm.hooks.GLSMHooks;
import com.gtnewhorizons.angelica.glsm.hooks.ImmediateExtendedAttribHandler;
import com.gtnewhorizons.angelica.glsm.states.TextureUnitArray;
import com.velvelia.miaokatzecore.client.render.internal.TessellatorCapture;
import com.velvelia.miaokatzecore.mixin.render.TessellatorAccessor;

import cpw.mods.fml.common.Loader;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GLContext;

/**
 * Owner-thread packed Tessellator lane with backend admission that rejects without exceptions. The staging buffer is
 * never resized: flushes must end at triangle or quad boundaries, and any failure poisons the pass without retry.
 */
public final class PackedVertexStream implements AutoCloseable {

    /**
     * Each constant carries the GL primitive mode, the flags passed to drawPacked, the bytes per
     * vertex and whether vertices have texture coordinates.
     */
    public enum Layout {

        /**
         * Stride 24 matches PackedVertexData.texturedVertex; the 16-byte layouts match
         * ScreenLineData.vertex (three floats and a color int).
         */
        TEXTURED_QUADS(GL_QUADS, 3, 24, true),
        COLOR_QUADS(GL_QUADS, 2, 16, false),
        COLOR_TRIANGLE_STRIP(GL_TRIANGLE_STRIP, 2, 16, false);

        private final int mode;
        private final int flags;
        private final int stride;
        private final boolean textured;

        Layout(int mode, int flags, int stride, boolean textured) {
            this.mode = mode;
            this.flags = flags;
            this.stride = stride;
            this.textured = textured;
        }
    }

    public enum Rejection {
        NONE,
        FOREIGN_TESSELLATOR,
        MISSING_BRIDGE,
        PENDING_BATCH,
        CAPTURE,
        NOT_RENDER_THREAD,
        UNSUPPORTED_BACKEND,
        SHADER_OR_EXTENDED_FORMAT,
        TEXTURE_OR_LIGHTING
    }

    /**
     * Divisible by four, so a full buffer holds 4092 whole quads; the staging buffer is this many
     * vertices at the largest stride, 24 bytes.
     */
    public static final int MAX_VERTICES = 16368;

    private final Thread owner = Thread.currentThread();
    /**
     * Tessellator translation copied at begin and added to every vertex of the pass.
     */
    private final double[] offsets = new double[3];
    private ByteBuffer staging;
    private Layout layout;
    private boolean active;
    /**
     * Set by any error in a pass; cleared only by the next successful begin.
     */
    private boolean failed;
    private boolean closed;
    /**
     * Packed color applied to each following vertex; reset to opaque white at each begin.
     */
    private int color;
    /**
     * Bindings read at begin and rebound by restore when the pass ends.
     */
    private int savedArray;
    private int savedBuffer;
    private int savedClientTexture;
    private Rejection rejection = Rejection.NONE;
    /**
     * Counters for admitted passes and for batches and vertices actually drawn; never reset.
     */
    private long passes;
    private long batches;
    private long vertices;

    /**
     * Misuse throws, while an environment that cannot take packed vertices returns false with
     * lastRejection set; every rejection returns before any GL state changes, so nothing needs
     * restoring.
     */
    public boolean begin(Tessellator source, Layout requestedLayout) {
        checkOwner();
        if (active) {
            throw new IllegalStateException("A packed vertex pass is already active");
        }
        if (requestedLayout == null) {
            throw new IllegalArgumentException("A packed vertex layout is required");
        }
        // Exact class match, so subclasses are rejected too.
        if (source == null || source.getClass() != Tessellator.class) {
            return reject(Rejection.FOREIGN_TESSELLATOR);
        }
        if (!TessellatorManager.isOnMainThread()) {
            return reject(Rejection.NOT_RENDER_THREAD);
        }
        // The accessor exposes the Tessellator's internal counters and offsets used below.
        if (!(source instanceof TessellatorAccessor input)) {
            return reject(Rejection.MISSING_BRIDGE);
        }
        // Admits only a Tessellator with no draw open and no buffered vertices.
        if (!ScreenLineData.idle(
                input.velvelia$getIsDrawing(),
                input.velvelia$getVertexCount(),
                input.velvelia$getRawBufferIndex(),
                input.velvelia$getAddedVertices())) {
            return reject(Rejection.PENDING_BATCH);
        }
        // The source must be the manager's current Tessellator, with no manager capture, direct
        // capture or TessellatorCapture in progress.
        if (TessellatorManager.get() != source
                || TessellatorManager.isCurrentlyCapturing()
                || TessellatorManager.getDirectCaptureDepth() != 0
                || TessellatorCapture.active(source)) {
            return reject(Rejection.CAPTURE);
        }
        if (!Loader.isModLoaded("angelica")) {
            return reject(Rejection.UNSUPPORTED_BACKEND);
        }
        ContextCapabilities caps = GLContext.getCapabilities();
        // Reading PackedDrawer.DRAW initializes PackedDrawer on first use; it is null when the
        // drawPacked lookup failed.
        if (!caps.OpenGL30 || !VAOManager.isVaoEnabled() || PackedDrawer.DRAW == null) {
            return reject(Rejection.UNSUPPORTED_BACKEND);
        }
        // A LinkageError from missing or mismatched Angelica classes is reported as an unsupported
        // backend, not thrown.
        try {
            if (!ScreenLineStream.AngelicaFfp.supported() || !PackedFfp.standardFormat()) {
                return reject(Rejection.SHADER_OR_EXTENDED_FORMAT);
            }
            // Lighting must be off, and unit 0 must have its texture state enabled exactly when
            // the layout is textured.
            if (glIsEnabled(GL_LIGHTING) || !PackedFfp.textureMatches(requestedLayout.textured)) {
                return reject(Rejection.TEXTURE_OR_LIGHTING);
            }
        } catch (LinkageError unavailable) {
            return reject(Rejection.UNSUPPORTED_BACKEND);
        }
        // A display list is being compiled.
        if (glGetInteger(GL_LIST_INDEX) != 0) {
            return reject(Rejection.CAPTURE);
        }
        // Offsets are copied once, so offset changes on the Tessellator during the pass are not
        // seen.
        ScreenLineData.offsets(input, offsets);
        savedArray = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        savedBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        savedClientTexture = ScreenLineStream.AngelicaFfp.clientTexture();
        // Allocated lazily on the first admitted pass, reused across passes and freed only by
        // close.
        if (staging == null) {
            staging = memAlloc(MAX_VERTICES * 24).order(ByteOrder.nativeOrder());
        }
        // Saves the client vertex array state; restored when the pass ends.
        glPushClientAttrib(GL_CLIENT_VERTEX_ARRAY_BIT);
        layout = requestedLayout;
        staging.clear();
        // The limit caps vertices at MAX_VERTICES for any stride; a 16-byte layout uses 261888 of
        // the 392832 allocated bytes.
        staging.limit(MAX_VERTICES * layout.stride);
        color = ScreenLineData.color(1.0F, 1.0F, 1.0F, 1.0F, ByteOrder.nativeOrder());
        failed = false;
        active = true;
        // Clears the reason left by an earlier rejected begin.
        rejection = Rejection.NONE;
        passes++;
        return true;
    }

    private boolean reject(Rejection reason) {
        rejection = reason;
        return false;
    }

    public void color(float red, float green, float blue, float alpha) {
        checkActive();
        color = ScreenLineData.color(red, green, blue, alpha, ByteOrder.nativeOrder());
    }

    public void vertex(double x, double y, double z, double u, double v) {
        checkActive();
        if (!layout.textured) {
            throw fail("This packed layout has no texture coordinates");
        }
        // The buffer never grows; running out of room fails the whole pass.
        requireSpace();
        PackedVertexData.texturedVertex(staging, x, y, z, u, v, offsets[0], offsets[1], offsets[2], color);
    }

    public void vertex(double x, double y, double z) {
        checkActive();
        if (layout.textured) {
            throw fail("This packed layout requires texture coordinates");
        }
        requireSpace();
        ScreenLineData.vertex(staging, x, y, z, offsets[0], offsets[1], offsets[2], color);
    }

    private void requireSpace() {
        if (staging.remaining() < layout.stride) {
            throw fail("Flush at a complete source boundary before capacity");
        }
    }

    /**
     * Rewinds the buffer so the staged vertices are never drawn, and returns the exception for the
     * caller to throw.
     */
    private IllegalStateException fail(String message) {
        failed = true;
        staging.position(0);
        return new IllegalStateException(message);
    }

    public int remainingVertices() {
        checkActive();
        // For a fresh color layout this gives 261888 / 16 = 16368 vertices.
        return staging.remaining() / layout.stride;
    }

    public void flush() {
        checkActive();
        // For example, 96 bytes of textured data are 96 / 24 = 4 vertices, one quad.
        int count = staging.position() / layout.stride;
        try {
            PackedVertexData.requireComplete(count, layout.mode == GL_QUADS);
            if (count == 0) {
                return;
            }
            // Sets the limit to the written bytes and the position to zero, so the drawer reads
            // exactly the staged vertices.
            staging.flip();
            PackedDrawer.draw(staging, layout.mode, layout.flags, count);
            batches++;
            vertices += count;
        } catch (RuntimeException | Error failure) {
            failed = true;
            throw failure;
        } finally {
            // Runs on every exit, empty batches included, so the next batch starts at zero with
            // the layout's limit.
            staging.clear();
            staging.limit(MAX_VERTICES * layout.stride);
        }
    }

    /**
     * Uses checkOwner instead of checkActive, so a failed pass can still be ended.
     */
    public void end() {
        checkOwner();
        if (!active) {
            throw new IllegalStateException("No admitted packed vertex pass");
        }
        try {
            // A failed pass is not flushed; its staged data was already discarded.
            if (!failed) {
                flush();
            }
        } finally {
            try {
                // State is restored and the pass deactivated even if the final flush throws.
                restore();
            } finally {
                active = false;
                layout = null;
            }
        }
    }

    /**
     * Each step sits in a finally block, so every binding is restored even when an earlier one
     * throws; glPopClientAttrib matches the push made in begin.
     */
    private void restore() {
        try {
            glBindVertexArray(savedArray);
        } finally {
            try {
                glPopClientAttrib();
            } finally {
                try {
                    glClientActiveTexture(savedClientTexture);
                } finally {
                    try {
                        glBindBuffer(GL_ARRAY_BUFFER, savedBuffer);
                    } finally {
                        ScreenLineStream.AngelicaFfp.restore();
                    }
                }
            }
        }
    }

    public Rejection lastRejection() {
        return rejection;
    }

    public long acceptedPasses() {
        return passes;
    }

    public long submittedBatches() {
        return batches;
    }

    public long submittedVertices() {
        return vertices;
    }

    /** Returns the bytes of staging memory still held by this stream. */
    public int retainedBytes() {
        // Once allocated this is MAX_VERTICES * 24 = 392832 bytes, whatever the layout.
        return staging == null ? 0 : staging.capacity();
    }

    /**
     * Every public entry point goes through this check, so a closed stream rejects all further
     * use.
     */
    private void checkOwner() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Packed vertices require their owner thread");
        }
        if (closed) {
            throw new IllegalStateException("Packed vertex stream is closed");
        }
    }

    private void checkActive() {
        checkOwner();
        if (!active) {
            throw new IllegalStateException("No admitted packed vertex pass");
        }
        // After a failure only end, close and the counters remain usable for this pass.
        if (failed) {
            throw new IllegalStateException("Packed vertex pass failed; end it without retrying");
        }
    }

    /**
     * Does not use checkOwner, so a second close returns quietly instead of throwing.
     */
    @Override
    public void close() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Packed vertices require their owner thread");
        }
        if (closed) {
            return;
        }
        try {
            // An open pass is ended first, so its GL state is restored before the memory is freed.
            if (active) {
                end();
            }
        } finally {
            try {
                if (staging != null) {
                    memFree(staging);
                }
            } finally {
                staging = null;
                closed = true;
            }
        }
    }

    private static final class PackedFfp {

        /**
         * True when Angelica has no immediate extended handler, or when that handler requests none
         * of the extra vertex data.
         */
        private static boolean standardFormat() {
            ImmediateExtendedAttribHandler handler = GLSMHooks.immediateExtendedHandler;
            return handler == null || (!handler.wantsExtended() && !handler.wantsTangent()
                    && !handler.wantsEntityIds()
                    && !handler.wantsExtendedCapture()
                    && !handler.wantsFaceNormals());
        }

        /**
         * Unit 0 must have no 1D, 3D or cube-map texture enabled.
         */
        private static boolean textureMatches(boolean textured) {
            TextureUnitArray textures = GLStateManager.ctx().textures;
            return !textures.getTexture1DStates(0).isEnabled()
                    && !textures.getTexture3DStates(0).isEnabled()
                    && !textures.getTextureCubeMapStates(0).isEnabled()
                    && textures.getTextureUnitStates(0).isEnabled() == textured;
        }
    }

    private static final class PackedDrawer {

        /**
         * Resolved once when the class initializes; null leads begin to reject with
         * UNSUPPORTED_BACKEND.
         */
        private static final MethodHandle DRAW = find();

        private static MethodHandle find() {
            try {
                // initialize is false, so the lookup loads the class without running its static
                // initializers.
                Class<?> type = Class.forName(
                        "com.gtnewhorizons.angelica.glsm.streaming.TessellatorStreamingDrawer",
                        false,
                        PackedVertexStream.class.getClassLoader());
                // publicLookup finds only a public static method with exactly the signature
                // (ByteBuffer, int, int, int) returning void.
                return MethodHandles.publicLookup()
                        .findStatic(
                                type,
                                "drawPacked",
                                MethodType.methodType(
                                        void.class,
                                        ByteBuffer.class,
                                        int.class,
                                        int.class,
                                        int.class));
            } catch (ReflectiveOperationException | LinkageError | SecurityException unavailable) {
                return null;
            }
        }

        private static void draw(ByteBuffer data, int mode, int flags, int count) {
            try {
                // invokeExact needs the call-site types to match the handle exactly, which these
                // arguments do.
                DRAW.invokeExact(data, mode, flags, count);
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new IllegalStateException("Angelica packed submission failed; do not retry this pass", failure);
            }
        }
    }
}
