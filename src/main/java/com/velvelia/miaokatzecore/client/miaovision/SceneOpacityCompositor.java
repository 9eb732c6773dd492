/*
 * Draws a group of bodies into a private off-screen color and depth texture pair, then blends that
 * image onto the caller's framebuffer at one opacity, so the group fades as a whole instead of its
 * overlapping parts showing through each other. draw first captures the GL state it touches in a
 * NativeScope. It then builds the shader program, vertex array and size-matched textures through
 * ensure, runs the caller's scene into the off-screen target, and draws one full-screen triangle
 * that writes the stored depth and the color scaled by opacity. The scope's close restores the
 * captured state on every exit from that block. close frees all GL objects, and any draw after it
 * throws.
 */
package com.velvelia.miaokatzecore.client.miaovision;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLContext;

/**
 * Composites a whole group from an off-screen color/depth pair.
 */
final class SceneOpacityCompositor implements AutoCloseable {
    /**
     * Longest edge, in pixels, of the off-screen images; dimensions scales larger viewports down
     * to fit it.
     */
    static final int MAX_EDGE = 1024;
    /**
     * GL object names owned by this instance; zero means not yet created or already released,
     * which ensure and the release methods test before creating or deleting.
     */
    private int framebuffer;
    private int colorTexture;
    private int depthTexture;
    private int program;
    private int vertexArray;
    /**
     * Size of the current off-screen images; releaseImages resets both to zero along with the
     * images, so retainedPixels then reports zero.
     */
    private int width;
    private int height;
    /**
     * Uniform locations looked up from the current program; they are meaningful only while that
     * program exists.
     */
    private int colorUniform;
    private int depthUniform;
    private int opacityUniform;
    /**
     * First failure message. Nothing clears it, so once it is set every later draw returns false.
     */
    private String failure;
    private boolean closed;

    /**
     * Framebuffer objects, vertex arrays and GLSL 1.30 come with OpenGL 3.0, and shader objects
     * with 2.0.
     */
    static boolean supported() {
        return GLContext.getCapabilities().OpenGL30 && GLContext.getCapabilities().OpenGL20;
    }

    String failure() { return failure; }

    /**
     * For example, a 1920 × 1080 viewport is kept as 1024 × 576 images, giving 589,824 pixels.
     */
    int retainedPixels() { return width * height; }

    /**
     * Returns true when the composite was drawn, and false when the context lacks support, when
     * more than one draw buffer is active, or when a failure was recorded earlier. Exceptions
     * thrown by scene pass through after the caller's state is restored, and no failure is
     * recorded for them.
     */
    boolean draw(int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                 float opacity, Runnable scene) {
        if (closed) throw new IllegalStateException("compositor closed");
        // Opacity must be finite and within 0 to 1, and the viewport must be non-empty.
        if (scene == null || viewportWidth <= 0 || viewportHeight <= 0
                || !Float.isFinite(opacity) || opacity < 0.0F || opacity > 1.0F) {
            throw new IllegalArgumentException("compositor arguments");
        }
        // These checks overwrite any earlier failure message with the current reason.
        if (!supported()) {
            failure = "OpenGL 3.0 framebuffer/depth textures and GLSL 1.30 required";
            return false;
        }
        if (!singleColorTarget()) {
            failure = "MiaoVision requires one active draw buffer at output zero; MRT is unsupported";
            return false;
        }
        // A recorded failure makes this instance stop drawing without retrying setup.
        if (failure != null) return false;
        // The scope reads the caller's state before anything below changes it, and its close puts
        // that state back even if scene throws.
        try (NativeScope native_ = new NativeScope()) {
            // Texture creation in ensure binds on the active unit; making it unit 0 keeps those
            // bindings on a unit the scope restores.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            int[] size = dimensions(viewportWidth, viewportHeight);
            // A setup failure frees every GL object, including any partly built program, so
            // nothing stays allocated; the failure stays recorded.
            try { ensure(size[0], size[1]); } catch (RuntimeException failedSetup) {
                failure = failedSetup.toString();
                release();
                return false;
            }
            // The off-screen target is bound for both drawing and reading, with output zero going
            // to the color texture.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // The scene is rendered at the reduced image size and later stretched back over the
            // caller's viewport.
            GL11.glViewport(0, 0, width, height);
            // The caller's scissor box is in caller coordinates, so it is turned off while the
            // whole image is cleared and drawn.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glDepthMask(true);
            GL11.glDepthRange(0.0D, 1.0D);
            GL11.glClearDepth(1.0D);
            // A transparent black clear at depth 1.0 marks untouched pixels, which the fragment
            // shader discards.
            GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            // Depth testing inside the group lets nearer bodies hide farther ones before the whole
            // image is faded.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // Unbinds any program the caller left current, so the scene starts with no program
            // bound.
            GL20.glUseProgram(0);
            scene.run();

            // Drawing switches back to the caller's framebuffers and viewport for the composite
            // pass.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, native_.drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, native_.readFramebuffer);
            GL11.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
            // The caller's scissor applies to the composite again.
            native_.restoreScissor();
            GL11.glColorMask(true, true, true, true);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthRange(0.0D, 1.0D);
            // The composite is depth-tested against the caller's buffer using each pixel's stored
            // group depth, but it does not change that buffer.
            GL11.glDepthMask(false);
            // Alpha test, lighting, fog and clip planes exist only in compatibility contexts; any
            // of them left on would alter or drop composite pixels.
            if (native_.compatibility) {
                GL11.glDisable(GL11.GL_ALPHA_TEST);
                GL11.glDisable(GL11.GL_LIGHTING);
                GL11.glDisable(GL11.GL_FOG);
                for (int plane = 0; plane < 6; plane++) GL11.glDisable(GL11.GL_CLIP_PLANE0 + plane);
            }
            // The triangle's winding is counter-clockwise, and culling is turned off so no caller
            // cull setting can drop it.
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            // Sampler objects are unbound on both units so the textures' own nearest-filter and
            // clamp parameters apply.
            if (GLContext.getCapabilities().OpenGL33) {
                GL33.glBindSampler(0, 0);
                GL33.glBindSampler(1, 0);
            }
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // The shader outputs premultiplied color, so the source factor is ONE.
            GL14.glBlendFuncSeparate(
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // The color image is read from unit 0 and the depth image from unit 1, matching the
            // bindings below.
            GL20.glUseProgram(program);
            GL20.glUniform1i(colorUniform, 0);
            GL20.glUniform1i(depthUniform, 1);
            GL20.glUniform1f(opacityUniform, opacity);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Core profiles need a bound vertex array to draw; this one holds no attributes,
            // because positions come from gl_VertexID.
            GL30.glBindVertexArray(vertexArray);
            // One full-screen triangle generated from gl_VertexID.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            // The scope's close runs after this return and restores the caller's state.
            return true;
        }
    }

    /**
     * Keeps the aspect ratio and caps the longer edge at MAX_EDGE. For example, 3000 × 500 gives a
     * scale of 1024/3000, so the result is 1024 × 171. Viewports of 1024 pixels or less are
     * unchanged. A very thin viewport such as 5000 × 1 rounds its short edge to 0, which is then
     * raised to 1.
     */
    static int[] dimensions(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("viewport size");
        double scale = Math.min(1.0D, (double) MAX_EDGE / Math.max(width, height));
        return new int[] {
                Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale))
        };
    }

    /**
     * The program and vertex array are built once, and the images are rebuilt only when the size
     * changes. It throws on a compile error, a link error or an incomplete framebuffer.
     */
    private void ensure(int width, int height) {
        if (program == 0) {
            // GLSL 1.50 is used on 3.2 or later contexts, and 1.30 otherwise.
            String version = GLContext.getCapabilities().OpenGL32 ? "#version 150\n" : "#version 130\n";
            // Vertex IDs 0, 1 and 2 give p = (0,0), (2,0) and (0,2), so the clip positions are
            // (-1,-1), (3,-1) and (-1,3). This one triangle covers the screen, and uv runs from 0
            // to 1 across the visible part.
            int vertex = shader(GL20.GL_VERTEX_SHADER, version
                    + "out vec2 uv;void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);"
                    + "uv=p;gl_Position=vec4(p*2.0-1.0,0.0,1.0);}");
            int fragment = 0;
            try {
                // Pixels with stored depth 1.0 or zero alpha are discarded. The rest write their
                // stored depth and their color with all four channels multiplied by opacity.
                fragment = shader(GL20.GL_FRAGMENT_SHADER, version
                        + "uniform sampler2D colorImage;uniform sampler2D depthImage;"
                        + "uniform float opacity;in vec2 uv;out vec4 resultColor;"
                        + "void main(){vec4 c=texture(colorImage,uv);float d=texture(depthImage,uv).r;"
                        + "if(d>=1.0||c.a<=0.0)discard;gl_FragDepth=d;resultColor=c*opacity;}");
                program = GL20.glCreateProgram();
                GL20.glAttachShader(program, vertex);
                GL20.glAttachShader(program, fragment);
                GL20.glLinkProgram(program);
                // On a link failure the finally block still deletes both shaders; the program
                // object is then freed by release in draw's catch.
                if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                    throw new IllegalStateException("MiaoVision composite link: "
                            + GL20.glGetProgramInfoLog(program, 4096));
                }
                colorUniform = GL20.glGetUniformLocation(program, "colorImage");
                depthUniform = GL20.glGetUniformLocation(program, "depthImage");
                opacityUniform = GL20.glGetUniformLocation(program, "opacity");
            } finally {
                // The shaders can be deleted once they are attached, because the linked program
                // keeps working without them.
                GL20.glDeleteShader(vertex);
                if (fragment != 0) GL20.glDeleteShader(fragment);
            }
        }
        if (vertexArray == 0) vertexArray = GL30.glGenVertexArrays();
        // Same-size images are reused across frames.
        if (framebuffer != 0 && this.width == width && this.height == height) return;

        // Old images are deleted before new ones are created, so only one pair is ever held.
        releaseImages();
        framebuffer = GL30.glGenFramebuffers();
        colorTexture = texture(width, height, false);
        depthTexture = texture(width, height, true);
        // Leaves the new framebuffer bound; draw binds it again right after, and the scope
        // restores the caller's binding.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorTexture, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthTexture, 0);
        GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        // An incomplete framebuffer throws here, before width and height are updated, so they stay
        // zero from releaseImages.
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("MiaoVision composite framebuffer incomplete");
        }
        this.width = width;
        this.height = height;
    }

    /**
     * Nearest filtering keeps depth values from being blended across edges, and edge clamping
     * stops samples from wrapping at the borders. With compare mode off, the depth texture returns
     * raw depth in .r. Passing a null buffer allocates storage without data, which relies on the
     * unpack buffer that NativeScope unbinds.
     */
    private static int texture(int width, int height, boolean depth) {
        int texture = GL11.glGenTextures();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            if (depth) {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            }
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0,
                    depth ? GL14.GL_DEPTH_COMPONENT24 : GL11.GL_RGBA8,
                    width, height, 0,
                    depth ? GL11.GL_DEPTH_COMPONENT : GL11.GL_RGBA,
                    depth ? GL11.GL_FLOAT : GL11.GL_UNSIGNED_BYTE,
                    (ByteBuffer) null);
            return texture;
        } catch (RuntimeException failure) {
            // A failed setup deletes the texture name before rethrowing, so no texture is left
            // unowned.
            GL11.glDeleteTextures(texture);
            throw failure;
        }
    }

    private static int shader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                // The compile log is read before the shader is deleted in the catch below.
                throw new IllegalStateException("MiaoVision composite shader: "
                        + GL20.glGetShaderInfoLog(shader, 4096));
            }
            return shader;
        } catch (RuntimeException failure) {
            GL20.glDeleteShader(shader);
            throw failure;
        }
    }

    private void releaseImages() {
        if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
        if (colorTexture != 0) GL11.glDeleteTextures(colorTexture);
        if (depthTexture != 0) GL11.glDeleteTextures(depthTexture);
        // Zeroing the names and the size makes the next ensure rebuild the images.
        framebuffer = colorTexture = depthTexture = width = height = 0;
    }

    /**
     * Frees everything, including the program and vertex array, so the next ensure starts from
     * nothing.
     */
    private void release() {
        releaseImages();
        if (program != 0) GL20.glDeleteProgram(program);
        program = 0;
        if (vertexArray != 0) GL30.glDeleteVertexArrays(vertexArray);
        vertexArray = 0;
    }

    @Override
    public void close() {
        // A second close does nothing.
        if (closed) return;
        release();
        closed = true;
    }

    /**
     * On pre-2.0 contexts there is no draw-buffer query, so it returns true. Otherwise output zero
     * must be active and every other output up to the maximum must be NONE. Inside draw, supported
     * has already required 2.0.
     */
    static boolean singleColorTarget() {
        if (!GLContext.getCapabilities().OpenGL20) return true;
        if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) == GL11.GL_NONE) return false;
        int maximum = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
        for (int index = 1; index < maximum; index++) {
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + index) != GL11.GL_NONE) return false;
        }
        return true;
    }

    /**
     * On 3.2 or later it reads the profile mask, and on 3.1 it checks for ARB_compatibility. On
     * older contexts it counts as compatible unless the forward-compatible flag is set.
     */
    static boolean compatibility() {
        ContextCapabilities caps = GLContext.getCapabilities();
        if (caps.OpenGL32) {
            return (GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK)
                    & GL32.GL_CONTEXT_COMPATIBILITY_PROFILE_BIT) != 0;
        }
        return caps.OpenGL31 ? caps.GL_ARB_compatibility
                : (GL11.glGetInteger(GL30.GL_CONTEXT_FLAGS)
                        & GL30.GL_CONTEXT_FLAG_FORWARD_COMPATIBLE_BIT) == 0;
    }

    /** Captures the GL state touched by the compositor and restores it on close. */
    private static final class NativeScope implements AutoCloseable {
        /**
         * Field initializers run in declaration order, so compatibility is known before the
         * enables list below is chosen.
         */
        final boolean compatibility = SceneOpacityCompositor.compatibility();
        final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        /**
         * The unpack buffer binding is saved here because the constructor unbinds it.
         */
        final int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        final int[] viewport = integers(GL11.GL_VIEWPORT, 4);
        final int[] scissorBox = integers(GL11.GL_SCISSOR_BOX, 4);
        final int[] colorMask = integers(GL11.GL_COLOR_WRITEMASK, 4);
        final int[] polygonMode = integers(GL11.GL_POLYGON_MODE, 2);
        final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final float[] clearColor = floats(GL11.GL_COLOR_CLEAR_VALUE, 4);
        final double[] depthRange = doubles(GL11.GL_DEPTH_RANGE, 2);
        final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        final int equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        final int equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        /**
         * Filled in by the constructor, one slot each for texture units 0 and 1.
         */
        final int[] texture = new int[2];
        final int[] sampler = new int[2];
        /**
         * Compatibility contexts also save the fixed-function switches that draw turns off.
         * Scissor must stay first, because restoreScissor reads enabled[0].
         */
        final int[] enables = compatibility
                ? new int[] {
                        GL11.GL_SCISSOR_TEST, GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE,
                        GL11.GL_BLEND, GL11.GL_COLOR_LOGIC_OP, GL11.GL_POLYGON_OFFSET_FILL,
                        GL11.GL_ALPHA_TEST, GL11.GL_LIGHTING, GL11.GL_FOG,
                        GL11.GL_CLIP_PLANE0, GL11.GL_CLIP_PLANE0 + 1, GL11.GL_CLIP_PLANE0 + 2,
                        GL11.GL_CLIP_PLANE0 + 3, GL11.GL_CLIP_PLANE0 + 4,
                        GL11.GL_CLIP_PLANE0 + 5
                }
                : new int[] {
                        GL11.GL_SCISSOR_TEST, GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE,
                        GL11.GL_BLEND, GL11.GL_COLOR_LOGIC_OP,
                        GL11.GL_POLYGON_OFFSET_FILL
                };
        final boolean[] enabled = new boolean[enables.length];

        /**
         * Reads the bindings on units 0 and 1 by switching the active unit, then switches back to
         * the caller's unit.
         */
        NativeScope() {
            for (int i = 0; i < enables.length; i++) enabled[i] = GL11.glIsEnabled(enables[i]);
            for (int i = 0; i < 2; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                texture[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                if (GLContext.getCapabilities().OpenGL33) {
                    sampler[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                }
            }
            GL13.glActiveTexture(activeTexture);
            // With no unpack buffer bound, the null data passed in texture means "no data" and not
            // an offset into a buffer; close binds the saved buffer again.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        }

        /**
         * Used in the middle of draw, so the composite is clipped by the caller's own scissor.
         */
        void restoreScissor() {
            enable(GL11.GL_SCISSOR_TEST, enabled[0]);
            GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        }

        @Override
        public void close() {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vertexArray);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            for (int i = 0; i < 2; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture[i]);
                if (GLContext.getCapabilities().OpenGL33) {
                    GL33.glBindSampler(i, sampler[i]);
                }
            }
            GL13.glActiveTexture(activeTexture);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            GL11.glColorMask(colorMask[0] != 0, colorMask[1] != 0,
                    colorMask[2] != 0, colorMask[3] != 0);
            GL11.glDepthMask(depthMask);
            GL11.glDepthFunc(depthFunc);
            GL11.glDepthRange(depthRange[0], depthRange[1]);
            GL11.glClearDepth(clearDepth);
            GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
            // Core profiles accept only FRONT_AND_BACK, so there the first saved value is applied
            // to both faces.
            if (compatibility) {
                GL11.glPolygonMode(GL11.GL_FRONT, polygonMode[0]);
                GL11.glPolygonMode(GL11.GL_BACK, polygonMode[1]);
            } else {
                GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygonMode[0]);
            }
            // The enable switches are restored last, each to the value saved when the scope was
            // created.
            for (int i = 0; i < enables.length; i++) enable(enables[i], enabled[i]);
        }

        private static void enable(int capability, boolean enabled) {
            if (enabled) GL11.glEnable(capability);
            else GL11.glDisable(capability);
        }

        /**
         * A 16-element buffer is always allocated, and only the first count values are copied out.
         */
        private static int[] integers(int name, int count) {
            IntBuffer buffer = BufferUtils.createIntBuffer(16);
            GL11.glGetInteger(name, buffer);
            int[] result = new int[count];
            for (int i = 0; i < count; i++) result[i] = buffer.get(i);
            return result;
        }

        private static double[] doubles(int name, int count) {
            DoubleBuffer buffer = BufferUtils.createDoubleBuffer(16);
            GL11.glGetDouble(name, buffer);
            double[] result = new double[count];
            for (int i = 0; i < count; i++) result[i] = buffer.get(i);
            return result;
        }

        private static float[] floats(int name, int count) {
            FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
            GL11.glGetFloat(name, buffer);
            float[] result = new float[count];
            for (int i = 0; i < count; i++) result[i] = buffer.get(i);
            return result;
        }
    }
}
