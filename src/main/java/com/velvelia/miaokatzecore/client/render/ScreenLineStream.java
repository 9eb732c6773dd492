/*
 * Draws batches of colored line segments straight from a native staging buffer through a VAO,
 * bypassing the Tessellator. A caller opens a pass with begin, which either records a Rejection
 * and returns false or saves the GL bindings it will touch. Between begin and end, color and line
 * append vertices that carry the Tessellator translation captured at begin. Each flush uploads the
 * staged vertices and draws them as GL_LINES, and end flushes once more before restoring the saved
 * bindings. The staging memory, vertex buffer and VAO live across passes until close frees them.
 */
package com.velvelia.miaokatzecore.client.render;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;
import com.gtnewhorizon.gtnhlib.client.renderer.TessellatorManager;
import com.gtnewhorizon.gtnhlib.client.renderer.vao.IVertexArrayObject;
import com.gtnewhorizon.gtnhlib.client.renderer.vao.VAOManager;
import com.gtnewhorizon.gtnhlib.client.renderer.vbo.VertexBuffer;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.gtnewhorizons.angelica.glsm.GLSMQueries;
import com.gtnewhorizons.angelica.glsm.GLStateManager;
import com.gtnewhorizons.angelica.glsm.ffp.ShaderManager;
import com.gtnewhorizons.angelica.glsm.states.TextureUnitArray;
import com.gtnewhorizons.angelica.rendering.celeritas.api.IrisShaderProviderHolder;
import com.velvelia.miaokatzecore.client.render.internal.TessellatorCapture;
import com.velvelia.miaokatzecore.mixin.render.TessellatorAccessor;

import cpw.mods.fml.common.Loader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GLContext;

/// Owner-thread GPU-memory stream for fixed-function screen-space lines. A pass is admitted only on the render
/// thread for an idle Tessellator outside any capture or display list, with no shader program, texturing or lighting.
public final class ScreenLineStream implements AutoCloseable {
    /**
     * Sizes the staging allocation to 16_368 * 16 = 261,888 bytes; because the count is even,
     * whole lines fill it exactly.
     */
    public static final int MAX_VERTICES = 16_368;
    public static final int BYTES_PER_VERTEX = 16;

    /**
     * NONE is set again by every admitted begin, so lastRejection reports only the most recent
     * refusal.
     */
    public enum Rejection {
        NONE, FOREIGN_TESSELLATOR, MISSING_BRIDGE, PENDING_BATCH, CAPTURE, NOT_RENDER_THREAD,
        UNSUPPORTED_GL, SHADER, TEXTURED_OR_LIT
    }

    /**
     * Captured at construction; every public method except the getters throws if called from
     * another thread.
     */
    private final Thread owner = Thread.currentThread();
    private ByteBuffer staging;
    private VertexBuffer buffer;
    private IVertexArrayObject array;
    private boolean active;
    private boolean closed;
    /**
     * Chosen in each begin and read again in end, so a pass restores through the same path it
     * saved through.
     */
    private boolean angelica;
    private int savedArray;
    private int savedBuffer;
    private int savedClientTexture;
    /**
     * Tessellator translation copied once in begin and added to every vertex of that pass.
     */
    private final double[] offsets = new double[3];
    private int color;
    private Rejection rejection = Rejection.NONE;
    /**
     * Lifetime totals; nothing resets them.
     */
    private long passes;
    private long batches;
    private long vertices;

    /**
     * Misuse such as the wrong thread, a closed stream or a nested pass throws, while an
     * unsuitable environment returns false through reject. GL bindings are saved and the client
     * attrib is pushed only after every check passes, so a refusal leaves nothing for end to undo.
     */
    public boolean begin(Tessellator tessellator) {
        checkOwner();
        if (active) throw new IllegalStateException("A screen line pass is already active");
        // An exact class match is required, so any subclass of Tessellator is refused.
        if (tessellator == null || tessellator.getClass() != Tessellator.class) return reject(Rejection.FOREIGN_TESSELLATOR);
        if (!TessellatorManager.isOnMainThread()) return reject(Rejection.NOT_RENDER_THREAD);
        if (!(tessellator instanceof TessellatorAccessor input)) return reject(Rejection.MISSING_BRIDGE);
        if (!ScreenLineData.idle(input.velvelia$getIsDrawing(), input.velvelia$getVertexCount(),
                input.velvelia$getRawBufferIndex(), input.velvelia$getAddedVertices())) return reject(Rejection.PENDING_BATCH);
        // The Tessellator must be the manager's current one, with no capture of any kind in
        // progress.
        if (TessellatorManager.get() != tessellator || TessellatorManager.isCurrentlyCapturing()
                || TessellatorManager.getDirectCaptureDepth() != 0 || TessellatorCapture.active(tessellator)) {
            return reject(Rejection.CAPTURE);
        }

        ContextCapabilities caps = GLContext.getCapabilities();
        if (!caps.OpenGL30 || !VAOManager.isVaoEnabled()) return reject(Rejection.UNSUPPORTED_GL);

        angelica = Loader.isModLoaded("angelica");
        if (angelica) {
            if (!AngelicaFfp.supported()) return reject(Rejection.SHADER);
        } else {
            // On GL 3.2 or newer, a core-profile context has no fixed-function pipeline, so it is
            // refused.
            if (caps.OpenGL32 && (GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK)
                    & GL32.GL_CONTEXT_CORE_PROFILE_BIT) != 0) return reject(Rejection.UNSUPPORTED_GL);
            if (GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != 0) return reject(Rejection.SHADER);
        }
        // A display list is being compiled
        if (GL11.glGetInteger(GL11.GL_LIST_INDEX) != 0) return reject(Rejection.CAPTURE);
        // The lighting flag is read from GL directly in both modes, but texturing comes from
        // Angelica's cached state when Angelica is loaded.
        if (GL11.glIsEnabled(GL11.GL_LIGHTING) || (angelica ? AngelicaFfp.textured() : textured())) return reject(Rejection.TEXTURED_OR_LIT);

        ScreenLineData.offsets(input, offsets);
        savedArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        savedBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        savedClientTexture = angelica ? AngelicaFfp.clientTexture() : GL11.glGetInteger(GL13.GL_CLIENT_ACTIVE_TEXTURE);
        // Allocated on the first admitted pass only and reused afterwards; close frees it.
        if (staging == null) staging = MemoryUtilities.memAlloc(MAX_VERTICES * BYTES_PER_VERTEX).order(ByteOrder.nativeOrder());
        // Pushed here and popped in end, around the vertex-array client state that the buffer
        // setup changes.
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        active = true;
        rejection = Rejection.NONE;
        passes++;
        staging.clear();
        // Each pass starts opaque white.
        color = ScreenLineData.color(1.0F, 1.0F, 1.0F, 1.0F, ByteOrder.nativeOrder());
        return true;
    }

    /**
     * Walks every fixed-function unit, switching the active unit for each one, and restores the
     * caller's active unit in finally even on an early return or exception.
     */
    private static boolean textured() {
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        try {
            int units = GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);
            if (units <= 0) throw new IllegalStateException("Fixed-function texture-unit count is invalid");
            for (int at = 0; at < units; at++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + at);
                if (GL11.glIsEnabled(GL11.GL_TEXTURE_1D) || GL11.glIsEnabled(GL11.GL_TEXTURE_2D)
                        || GL11.glIsEnabled(GL12.GL_TEXTURE_3D) || GL11.glIsEnabled(GL13.GL_TEXTURE_CUBE_MAP)) {
                    return true;
                }
            }
            return false;
        } finally {
            GL13.glActiveTexture(unit);
        }
    }

    /**
     * Returns false so callers can write `return reject(...)`.
     */
    private boolean reject(Rejection reason) {
        rejection = reason;
        return false;
    }

    public void color(float red, float green, float blue, float alpha) {
        checkActive();
        color = ScreenLineData.color(red, green, blue, alpha, ByteOrder.nativeOrder());
    }

    /**
     * Flushes first when fewer than 32 bytes (two vertices) remain, so a line's two ends never
     * land in different batches.
     */
    public void line(double x1, double y1, double z1, double x2, double y2, double z2) {
        checkActive();
        if (staging.remaining() < 32) flush();
        ScreenLineData.vertex(staging, x1, y1, z1, offsets[0], offsets[1], offsets[2], color);
        ScreenLineData.vertex(staging, x2, y2, z2, offsets[0], offsets[1], offsets[2], color);
    }

    public int remainingVertices() {
        checkActive();
        return staging.remaining() / BYTES_PER_VERTEX;
    }

    /**
     * For example, three lines leave the position at 96, so count = 96 / 16 = 6 vertices. The
     * vertex buffer and VAO are created lazily on the first non-empty flush. Staging is cleared in
     * finally, so a failed upload or draw still leaves it empty for the next line.
     */
    public void flush() {
        checkActive();
        int count = staging.position() / BYTES_PER_VERTEX;
        if (count == 0) return;
        staging.flip();
        try {
            if (buffer == null) {
                buffer = new VertexBuffer(DefaultVertexFormat.POSITION_COLOR, GL11.GL_LINES);
                array = VAOManager.vao(buffer);
            }
            buffer.uploadStream(staging, count);
            array.bind();
            buffer.setupState();
            array.draw();
            batches++;
            vertices += count;
        } finally {
            staging.clear();
        }
    }

    /**
     * The flush runs inside try so that the saved bindings are restored and the pass is closed
     * even if the draw throws. Setting active false in the innermost finally lets a new begin
     * follow even when a restore call fails.
     */
    public void end() {
        checkActive();
        try {
            flush();
        } finally {
            try {
                // Restores, in order, the VAO, the client attrib pushed in begin, the client
                // active texture unit and the array buffer saved in begin.
                GL30.glBindVertexArray(savedArray);
                GL11.glPopClientAttrib();
                GL13.glClientActiveTexture(savedClientTexture);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, savedBuffer);
                if (angelica) AngelicaFfp.restore();
            } finally {
                active = false;
            }
        }
    }

    public Rejection lastRejection() { return rejection; }
    public long acceptedPasses() { return passes; }
    public long submittedBatches() { return batches; }
    public long submittedVertices() { return vertices; }

    private void checkOwner() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Screen lines require their owner thread");
        if (closed) throw new IllegalStateException("Screen line stream is closed");
    }

    private void checkActive() {
        checkOwner();
        if (!active) throw new IllegalStateException("No admitted screen line pass");
    }

    /**
     * Unlike the other methods, a second close returns quietly instead of throwing. An open pass
     * is ended first, and the nested finally blocks null every handle and mark the stream closed
     * even if a release step throws.
     */
    @Override
    public void close() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Screen lines require their owner thread");
        if (closed) return;
        try {
            if (active) end();
        } finally {
            try {
                // When a VAO exists, only the VAO is deleted here; a bare buffer is deleted only
                // when no VAO was made.
                if (array != null) array.delete();
                else if (buffer != null) buffer.delete();
            } finally {
                try {
                    if (staging != null) MemoryUtilities.memFree(staging);
                } finally {
                    array = null;
                    buffer = null;
                    staging = null;
                    closed = true;
                }
            }
        }
    }

    /**
     * Reads Angelica's cached GL state instead of querying the driver.
     */
    static final class AngelicaFfp {
        /**
         * Requires state caching, an active fixed-function shader manager, no bound program in the
         * cached state and no active Iris shader provider.
         */
        static boolean supported() {
            return GLStateManager.isCachingEnabled() && ShaderManager.isEnabled()
                    && ShaderManager.getInstance().isActive()
                    && GLSMQueries.glGetInteger(GL20.GL_CURRENT_PROGRAM) == 0
                    && !IrisShaderProviderHolder.isActive();
        }

        static void restore() {
            // Hands Angelica's shader manager the current context through its pre-draw hook after
            // the raw GL calls of the pass.
            ShaderManager.getInstance().preDraw(GLStateManager.ctx());
        }

        static int clientTexture() {
            // Turns the cached unit index back into a GL_TEXTUREn enum, e.g. index 1 gives
            // GL_TEXTURE0 + 1.
            return GL13.GL_TEXTURE0 + GLStateManager.ctx().clientActiveTextureUnit;
        }

        static boolean textured() {
            int units = GLStateManager.MAX_TEXTURE_UNITS;
            if (units <= 0) throw new IllegalStateException("Angelica FFP texture-unit count is invalid");
            TextureUnitArray textures = GLStateManager.ctx().textures;
            for (int unit = 0; unit < units; unit++) {
                if (textures.getTexture1DStates(unit).isEnabled() || textures.getTextureUnitStates(unit).isEnabled()
                        || textures.getTexture3DStates(unit).isEnabled()) return true;
            }
            return false;
        }
    }
}
