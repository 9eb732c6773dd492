/*
 * Draws every visible target of a VisualFrame as a unit cube, placed by that target's pose matrix
 * and seen through an orthographic camera, clipped to a viewport. render sorts the draws first
 * (opaque, then translucent from back to front) and checks the GL target. It then captures the
 * tessellator and pushes render state, sets fixed-function depth, culling, blending and
 * projection, and draws. restore undoes that setup even when drawing throws. An instance only
 * works on the thread that created it, rejects reentrant renders and refuses to render after
 * close.
 */
package com.velvelia.miaokatzecore.client.animation.render;

import com.gtnewhorizons.angelica.glsm.GLSMQueries;
import com.gtnewhorizons.angelica.glsm.GLStateManager;
import com.gtnewhorizons.angelica.glsm.ffp.ShaderManager;
import com.gtnewhorizons.angelica.rendering.celeritas.api.IrisShaderProviderHolder;
import com.velvelia.miaokatzecore.api.animation.VisualFrame;
import com.velvelia.miaokatzecore.api.camera.CameraBasis;
import com.velvelia.miaokatzecore.api.camera.CameraPose;
import com.velvelia.miaokatzecore.api.camera.OrthographicProjection;
import com.velvelia.miaokatzecore.client.miaovision.SceneViewport;
import com.velvelia.miaokatzecore.client.preview.PreviewRenderScope;
import com.velvelia.miaokatzecore.client.render.SolidMesh;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GLContext;

@SideOnly(Side.CLIENT)
public final class SolidBoxRenderer implements AutoCloseable {

    /**
     * Captured at construction; checkOwner compares against it, so render and close must run on
     * the constructing thread.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * Reused for every draw to carry the 16 values of the pose matrix into glMultMatrix without
     * allocating.
     */
    private final DoubleBuffer transform = BufferUtils.createDoubleBuffer(16);
    /**
     * Sized 16 because LWJGL's buffer form of glGetInteger checks for 16 free elements; only the
     * first four (x, y, width, height) are read.
     */
    private final IntBuffer scissor = BufferUtils.createIntBuffer(16);
    /**
     * True only inside the guarded part of render; it blocks reentrant renders and close during a
     * render.
     */
    private boolean rendering;
    private boolean closed;

    /**
     * No-op unless Angelica is loaded and its fixed-function shader path is usable. Checking
     * Loader first means the AngelicaFfp class is never touched when the mod is absent.
     */
    public static void restoreFixedFunctionState() {
        if (Loader.isModLoaded("angelica") && AngelicaFfp.supported()) {
            AngelicaFfp.restore();
        }
    }

    /**
     * Preconditions are the owner thread, not closed, not already rendering and all four arguments
     * non-null. Anything thrown before rendering is set leaves no GL state to undo.
     */
    public void render(
            VisualFrame frame,
            SceneViewport viewport,
            CameraPose camera,
            OrthographicProjection projection) {
        checkOwner();
        if (closed) {
            throw new IllegalStateException("renderer closed");
        }
        if (rendering) {
            throw new IllegalStateException("reentrant solid-box render");
        }
        if (frame == null || viewport == null || camera == null || projection == null) {
            throw new IllegalArgumentException("render arguments");
        }
        // Sorting and target checks run before any GL change, so a rejected target throws with
        // nothing to restore.
        var ordered = prepare(frame, camera, projection);
        boolean angelica = requireTarget();
        PreviewRenderScope.ClientTessState tess;
        try {
            tess = new PreviewRenderScope.ClientTessState(Tessellator.field_78398_a);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("cannot isolate tessellator", failure);
        }
        PreviewRenderScope.RenderState state = new PreviewRenderScope.RenderState();
        // Set only after every fallible setup step outside the try; the finally block below is
        // what clears it.
        rendering = true;
        Throwable renderFailure = null;
        try {
            state.push();
            // An empty viewport and scissor intersection draws nothing, but the finally block
            // still restores the tessellator and state.
            if (!clip(viewport)) {
                return;
            }
            // Program zero so the fixed-function pipeline, not a bound shader, shades the boxes.
            state.useProgram(0);
            state.cleanTextureUnits();
            GL11.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
            GL11.glColorMask(true, true, true, true);
            GL11.glDepthRange(0D, 1D);
            GL11.glClearDepth(1D);
            GL11.glDepthMask(true);
            // clip has already enabled the scissor, and glClear respects it, so only depth inside
            // the clipped viewport is reset to 1.
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glDisable(GL11.GL_POLYGON_STIPPLE);
            GL11.glDisable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
            // Turns off all six user clip planes, GL_CLIP_PLANE0 through GL_CLIP_PLANE0 + 5.
            for (int plane = 0; plane < 6; plane++) {
                GL11.glDisable(GL11.GL_CLIP_PLANE0 + plane);
            }
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glCullFace(GL11.GL_BACK);
            GL11.glFrontFace(GL11.GL_CCW);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // Colour blends by source alpha, while alpha accumulates as src + dst * (1 - src);
            // over a destination alpha of 0, two 0.5 layers give 0.5 and then 0.75.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            // A symmetric box centred on the view axis, halfWidth by halfHeight across, from near
            // to far.
            GL11.glOrtho(
                    -projection.halfWidth(),
                    projection.halfWidth(),
                    -projection.halfHeight(),
                    projection.halfHeight(),
                    projection.near(),
                    projection.far());
            Tessellator.field_78398_a.func_78373_b(0D, 0D, 0D);
            for (var draw : ordered) {
                var pose = draw.pose;
                // Exact equality, the same test prepare uses, so an opacity of 0.999 is treated as
                // translucent in both places.
                boolean opaque = pose.opacity == 1D;
                if (opaque) {
                    GL11.glDisable(GL11.GL_BLEND);
                } else {
                    GL11.glEnable(GL11.GL_BLEND);
                }
                // Only opaque boxes write depth. Translucent boxes are still depth-tested but do
                // not hide translucent boxes drawn after them.
                GL11.glDepthMask(opaque);
                // The modelview is rebuilt for every draw because glMultMatrix accumulates. View =
                // translate by -depthOffset on z, pitch about X, yaw about Y, translate by
                // -anchor; the pose matrix is then multiplied on.
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glLoadIdentity();
                GL11.glTranslated(0D, 0D, -projection.depthOffset());
                // The Java % keeps the sign, so -370 becomes -10 and 370 becomes 10.
                GL11.glRotated(camera.pitchDegrees() % 360D, 1D, 0D, 0D);
                GL11.glRotated(camera.yawDegrees() % 360D, 0D, 1D, 0D);
                GL11.glTranslated(-camera.anchorX(), -camera.anchorY(), -camera.anchorZ());
                // clear, put, flip leaves position 0 and limit 16; without flip glMultMatrix would
                // see no remaining elements.
                transform.clear();
                transform.put(pose.matrix());
                transform.flip();
                GL11.glMultMatrix(transform);
                // The cube spans -0.5 to 0.5 on each axis, so the pose matrix alone sets its size
                // and placement.
                SolidMesh.box(-0.5D, -0.5D, -0.5D, 0.5D, 0.5D, 0.5D, pose.rgb, (float) pose.opacity);
            }
        } catch (RuntimeException | Error thrown) {
            // Recorded so restore keeps this as the primary failure and attaches its own failures
            // as suppressed.
            renderFailure = thrown;
            throw thrown;
        } finally {
            try {
                restore(tess, state, angelica, renderFailure);
            } finally {
                // Nested finally, so rendering is cleared even when restore itself throws.
                rendering = false;
            }
        }
    }

    /**
     * The sort key is the NDC z of each target's position, not of each face. Opaque draws keep
     * frame order and translucent draws are appended after them.
     */
    private static List<Draw> prepare(VisualFrame frame, CameraPose camera, OrthographicProjection projection) {
        var basis = new CameraBasis(camera);
        var opaque = new ArrayList<Draw>();
        var translucent = new ArrayList<Draw>();
        for (var pose : frame.targets) {
            if (!pose.visible) {
                continue;
            }
            double depth = basis.project(projection, pose.x, pose.y, pose.z).ndcZ();
            var draw = new Draw(pose, depth);
            (pose.opacity == 1D ? opaque : translucent).add(draw);
        }
        // Sorts by descending depth, so the farthest box comes first; depths 0.2 and 0.8 draw as
        // 0.8 then 0.2.
        translucent.sort(Comparator.comparingDouble((Draw draw) -> draw.depth).reversed());
        opaque.addAll(translucent);
        return opaque;
    }

    /**
     * Returns whether the Angelica path is in use. Throws if the context lacks GL 1.4 blending,
     * fixed-function support, a depth buffer or a single enabled colour output, or if stencil
     * testing is active.
     */
    private static boolean requireTarget() {
        ContextCapabilities caps = GLContext.getCapabilities();
        if (!caps.OpenGL14) {
            throw new IllegalStateException("OpenGL 1.4 blend support required");
        }
        boolean angelica = Loader.isModLoaded("angelica");
        if (angelica) {
            if (!AngelicaFfp.supported()) {
                throw new IllegalStateException("supported Angelica fixed-function state required");
            }
        } else {
            // GL 3.2 and up read the profile mask, 3.1 needs ARB_compatibility, 3.0 must not be
            // forward-compatible, and older contexts always pass; for example, 3.1 without the
            // extension fails.
            boolean compatibility = caps.OpenGL32
                    ? (GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK)
                    & GL32.GL_CONTEXT_COMPATIBILITY_PROFILE_BIT) != 0
                    : caps.OpenGL31
                    ? caps.GL_ARB_compatibility
                    : !caps.OpenGL30
                    || (GL11.glGetInteger(GL30.GL_CONTEXT_FLAGS)
                    & GL30.GL_CONTEXT_FLAG_FORWARD_COMPATIBLE_BIT) == 0;
            if (!compatibility) {
                throw new IllegalStateException("native core-profile fixed-function rendering unsupported");
            }
            // Without Angelica, a program already bound on entry is rejected.
            if (caps.OpenGL20 && GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != 0) {
                throw new IllegalStateException("solid-box renderer requires logical fixed-function program zero");
            }
        }
        if (GL11.glGetInteger(GL11.GL_DEPTH_BITS) == 0) {
            throw new IllegalStateException("solid-box target requires a depth buffer");
        }
        if (GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) {
            throw new IllegalStateException("solid-box viewport supports scissor clipping, not active stencil clipping");
        }
        // Draw buffer 0 must be on and every other slot GL_NONE; with eight draw buffers, slots 1
        // to 7 are checked. Older contexts check only GL_DRAW_BUFFER.
        if (caps.OpenGL20 || caps.GL_ARB_draw_buffers) {
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) == GL11.GL_NONE) {
                throw new IllegalStateException("solid-box output zero is disabled");
            }
            int buffers = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
            for (int i = 1; i < buffers; i++) {
                if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i) != GL11.GL_NONE) {
                    throw new IllegalStateException("solid-box renderer does not support MRT");
                }
            }
        } else if (GL11.glGetInteger(GL11.GL_DRAW_BUFFER) == GL11.GL_NONE) {
            throw new IllegalStateException("solid-box color output is disabled");
        }
        return angelica;
    }

    /**
     * Intersects the viewport with any active scissor box and applies the result, returning false
     * when it is empty. Viewport (10,10,100,50) with scissor (0,0,60,200) gives x 10, y 10, right
     * 60, top 60, so glScissor(10,10,50,50).
     */
    private boolean clip(SceneViewport viewport) {
        int x = viewport.x;
        int y = viewport.y;
        // Edges are computed as long so x + width cannot wrap past the int range.
        long right = (long) x + viewport.width;
        long top = (long) y + viewport.height;
        if (GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)) {
            scissor.clear();
            GL11.glGetInteger(GL11.GL_SCISSOR_BOX, scissor);
            x = Math.max(x, scissor.get(0));
            y = Math.max(y, scissor.get(1));
            right = Math.min(right, (long) scissor.get(0) + scissor.get(2));
            top = Math.min(top, (long) scissor.get(1) + scissor.get(3));
        }
        if (right <= x || top <= y) {
            return false;
        }
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, (int) (right - x), (int) (top - y));
        return true;
    }

    /**
     * Undoes the tessellator, then the render state, then the Angelica state, running each step
     * even if an earlier one failed. The first failure wins and later ones are attached as
     * suppressed.
     */
    private static void restore(PreviewRenderScope.ClientTessState tess, PreviewRenderScope.RenderState state,
            boolean angelica, Throwable primary) {
        Throwable failure = primary;
        try {
            tess.restore();
        } catch (IllegalAccessException thrown) {
            var wrapped = new IllegalStateException("cannot restore tessellator", thrown);
            if (failure == null) {
                failure = wrapped;
            } else {
                failure.addSuppressed(wrapped);
            }
        } catch (RuntimeException | Error thrown) {
            // The identity check avoids addSuppressed on the same object, which Throwable rejects.
            if (failure == null) {
                failure = thrown;
            } else if (failure != thrown) {
                failure.addSuppressed(thrown);
            }
        }
        try {
            state.restore();
        } catch (RuntimeException | Error thrown) {
            if (failure == null) {
                failure = thrown;
            } else if (failure != thrown) {
                failure.addSuppressed(thrown);
            }
        }
        if (angelica) {
            try {
                AngelicaFfp.restore();
            } catch (RuntimeException | Error thrown) {
                if (failure == null) {
                    failure = thrown;
                } else if (failure != thrown) {
                    failure.addSuppressed(thrown);
                }
            }
        }
        // When render already failed, it rethrows that primary itself, so nothing is thrown here.
        if (primary == null && failure != null) {
            if (failure instanceof Error error) {
                throw error;
            }
            // The cast holds: with no primary, failure can only be a RuntimeException, an Error or
            // the wrapping IllegalStateException.
            throw (RuntimeException) failure;
        }
    }

    @Override
    public void close() {
        checkOwner();
        // Blocks close from the owner thread while a render is still in progress.
        if (rendering) {
            throw new IllegalStateException("cannot close during render");
        }
        // Only marks the renderer closed and can be called repeatedly; later renders then throw.
        closed = true;
    }

    private void checkOwner() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("owner thread required");
        }
    }

    /**
     * Pairs a pose with its NDC depth, used only as prepare's sort key.
     */
    private static final class Draw {
        final VisualFrame.TargetPose pose;
        final double depth;

        Draw(VisualFrame.TargetPose pose, double depth) {
            this.pose = pose;
            this.depth = depth;
        }
    }

    private static final class AngelicaFfp {
        /**
         * Requires Angelica's state caching, an enabled and active ShaderManager, a cached current
         * program of zero, and no active Iris shader provider.
         */
        static boolean supported() {
            return GLStateManager.isCachingEnabled()
                    && ShaderManager.isEnabled()
                    && ShaderManager.getInstance().isActive()
                    && GLSMQueries.glGetInteger(GL20.GL_CURRENT_PROGRAM) == 0
                    && !IrisShaderProviderHolder.isActive();
        }

        /**
         * Passes the current GLStateManager context to ShaderManager.preDraw.
         */
        static void restore() {
            ShaderManager.getInstance().preDraw(GLStateManager.ctx());
        }
    }
}
