/*
 * Saves, isolates and restores OpenGL and tessellator state around an off-screen preview render. A
 * RenderState captures bindings, pixel store values and brightness when it is constructed. Its
 * push then saves the attribute stacks and the projection, modelview and texture matrices and
 * clears buffer bindings. Helpers such as cleanTextureUnits, useProgram and prepareReadback reset
 * specific state in between, and restore puts the captured values back. StateWitness records a
 * fingerprint of GL state so that matches can later compare against it, ClientTessState
 * reflectively snapshots a Tessellator's fields and buffer cursors, and releaseNativeContext
 * clears leftover renderer state for a few block classes identified by name.
 */
package com.velvelia.miaokatzecore.client.preview;

import cpw.mods.fml.relauncher.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.Buffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.ARBVertexArrayObject;
import org.lwjgl.opengl.ARBVertexBufferObject;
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
import org.lwjgl.opengl.GLContext;

public class PreviewRenderScope {
    private static final int FRAMEBUFFER = 36160;
    private static final int RENDERBUFFER = 36161;

    protected PreviewRenderScope() {}

    /**
     * Field initializers run in declaration order, so caps must stay first: every later capability
     * flag and binding query reads it. All bindings are captured at construction, not at push, and
     * construction needs a current GL context on the calling thread.
     */
    public static class RenderState {
        private final ContextCapabilities caps = GLContext.getCapabilities();
        private final boolean pixelTransferAvailable = legacyPixelTransferAvailable(caps);
        private final int[] pixelStoreNames = {
            GL11.GL_PACK_ALIGNMENT,
            GL11.GL_PACK_ROW_LENGTH,
            GL11.GL_PACK_SKIP_ROWS,
            GL11.GL_PACK_SKIP_PIXELS,
            GL11.GL_PACK_SWAP_BYTES,
            GL11.GL_PACK_LSB_FIRST,
            GL11.GL_UNPACK_ALIGNMENT,
            GL11.GL_UNPACK_ROW_LENGTH,
            GL11.GL_UNPACK_SKIP_ROWS,
            GL11.GL_UNPACK_SKIP_PIXELS,
            GL11.GL_UNPACK_SWAP_BYTES,
            GL11.GL_UNPACK_LSB_FIRST
        };
        private final int[] pixelStoreValues = new int[pixelStoreNames.length];
        /**
         * Separate read and draw framebuffer bindings are only queried with these capabilities.
         * Without them readFramebuffer falls back to the draw binding, and restore binds a single
         * framebuffer target. drawFramebuffer and renderbuffer are 0 when framebuffers are
         * unsupported.
         */
        private final boolean splitFramebuffer =
                caps.OpenGL30 || caps.GL_ARB_framebuffer_object || caps.GL_EXT_framebuffer_blit;
        private final boolean framebuffers =
                caps.OpenGL30 || caps.GL_ARB_framebuffer_object || caps.GL_EXT_framebuffer_object;
        private final boolean buffers = caps.OpenGL15 || caps.GL_ARB_vertex_buffer_object;
        private final boolean pixelBuffers = caps.OpenGL21 || caps.GL_ARB_pixel_buffer_object;
        private final boolean vertexArrays = caps.OpenGL30 || caps.GL_ARB_vertex_array_object;
        private final int drawFramebuffer =
                framebuffers ? GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) : 0;
        private final int readFramebuffer = splitFramebuffer
                ? GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
                : drawFramebuffer;
        private final int renderbuffer = framebuffers ? GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING) : 0;
        private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int clientTexture = GL11.glGetInteger(GL13.GL_CLIENT_ACTIVE_TEXTURE);
        private final int matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        private final int arrayBuffer =
                buffers ? GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING) : 0;
        private final int elementBuffer =
                buffers ? GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING) : 0;
        private final int packBuffer =
                pixelBuffers ? GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING) : 0;
        private final int unpackBuffer =
                pixelBuffers ? GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) : 0;
        private final int vertexArray =
                vertexArrays ? GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING) : 0;
        /**
         * Is 0 when neither GL 2.0 nor ARB shader objects exist; in that case useProgram does
         * nothing with it.
         */
        private final int program = caps.OpenGL20
                ? GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
                : caps.GL_ARB_shader_objects ? ARBShaderObjects.glGetHandleARB(ARBShaderObjects.GL_PROGRAM_OBJECT_ARB) : 0;
        private final List<Matrix> matrices = new ArrayList<>();
        private final float brightnessX = OpenGlHelper.lastBrightnessX;
        private final float brightnessY = OpenGlHelper.lastBrightnessY;
        /**
         * These flags are set only after the matching push call, so restore pops an attribute
         * stack only if this instance pushed it.
         */
        private boolean attributes;
        private boolean clientAttributes;

        public RenderState() {
            for (int i = 0; i < pixelStoreNames.length; i++)
                pixelStoreValues[i] = GL11.glGetInteger(pixelStoreNames[i]);
        }

        /**
         * Decides whether glPixelTransfer may be called. The compatibility extension means yes. On
         * 3.2+ the profile mask decides: core gives no, compatibility gives yes, and neither bit
         * throws IllegalStateException out of the RenderState initializer. 3.1 without the
         * extension gives no, 3.0 gives yes unless the forward-compatible flag is set, and older
         * contexts give yes.
         */
        private static boolean legacyPixelTransferAvailable(ContextCapabilities caps) {
            if (caps.GL_ARB_compatibility) return true;
            if (caps.OpenGL32) {
                int profile = GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK);
                if ((profile & GL32.GL_CONTEXT_CORE_PROFILE_BIT) != 0) return false;
                if ((profile & GL32.GL_CONTEXT_COMPATIBILITY_PROFILE_BIT) != 0) return true;
                throw new IllegalStateException("Native preview OpenGL profile is invalid: " + profile);
            }
            if (caps.OpenGL31) return caps.GL_ARB_compatibility;
            if (caps.OpenGL30) {
                return (GL11.glGetInteger(GL30.GL_CONTEXT_FLAGS) & GL30.GL_CONTEXT_FLAG_FORWARD_COMPATIBLE_BIT) == 0;
            }
            return true;
        }

        /**
         * Must come after construction and before restore. The Matrix objects record the current
         * depth and value of each stack, with one texture matrix for every unit below
         * GL_MAX_TEXTURE_UNITS. Capturing them switches units and matrix modes, so the last three
         * calls put the client unit, active unit and matrix mode back to the values read at
         * construction.
         */
        public void push() {
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            attributes = true;
            GL11.glPushClientAttrib(GL11.GL_ALL_CLIENT_ATTRIB_BITS);
            clientAttributes = true;
            matrices.add(new Matrix(GL11.GL_PROJECTION, GL11.GL_PROJECTION_MATRIX, GL11.GL_PROJECTION_STACK_DEPTH, -1));
            matrices.add(
                    new Matrix(GL11.GL_MODELVIEW, GL11.GL_MODELVIEW_MATRIX, GL11.GL_MODELVIEW_STACK_DEPTH, -1));
            for (int i = 0; i < GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS); i++) {
                OpenGlHelper.func_77473_a(GL13.GL_TEXTURE0 + i);
                matrices.add(new Matrix(
                        GL11.GL_TEXTURE, GL11.GL_TEXTURE_MATRIX, GL11.GL_TEXTURE_STACK_DEPTH, GL13.GL_TEXTURE0 + i));
            }
            // With pixel buffers, the vertex array and the array and element buffers unbound,
            // later pixel uploads and client-side vertex arrays are read from client memory
            // pointers rather than as offsets into a bound buffer object.
            unbindPixelBuffers();
            if (vertexArrays) {
                if (caps.OpenGL30) GL30.glBindVertexArray(0);
                else ARBVertexArrayObject.glBindVertexArray(0);
            }
            if (buffers) {
                bindBuffer(GL15.GL_ARRAY_BUFFER, 0);
                bindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
            }
            // An unpack alignment of 1 with zero row length and zero skips makes uploads read
            // tightly packed rows from the first byte; restore reapplies the earlier values from
            // pixelStoreValues.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            OpenGlHelper.func_77472_b(clientTexture);
            OpenGlHelper.func_77473_a(activeTexture);
            GL11.glMatrixMode(matrixMode);
        }

        /**
         * Uses the core entry point when GL 2.0 is present, otherwise the ARB one, and does
         * nothing when neither exists.
         */
        public void useProgram(int value) {
            if (caps.OpenGL20) GL20.glUseProgram(value);
            else if (caps.GL_ARB_shader_objects) ARBShaderObjects.glUseProgramObjectARB(value);
        }

        /**
         * For each unit, disables the texture targets and coordinate generation, sets GL_MODULATE
         * and loads an identity texture matrix. It leaves the matrix mode at GL_TEXTURE, so
         * callers must set the mode they need afterwards. It ends by passing
         * OpenGlHelper.field_77478_a to func_77473_a.
         */
        public void cleanTextureUnits() {
            for (int i = 0; i < GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS); i++) {
                OpenGlHelper.func_77473_a(GL13.GL_TEXTURE0 + i);
                GL11.glDisable(GL11.GL_TEXTURE_1D);
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                // The 3D and cube map disables are guarded because naming an unsupported target in
                // glDisable raises GL_INVALID_ENUM.
                if (caps.OpenGL12) GL11.glDisable(GL12.GL_TEXTURE_3D);
                if (caps.OpenGL13 || caps.GL_ARB_texture_cube_map)
                    GL11.glDisable(GL13.GL_TEXTURE_CUBE_MAP);
                for (int param : new int[] {GL11.GL_TEXTURE_GEN_S, GL11.GL_TEXTURE_GEN_T, GL11.GL_TEXTURE_GEN_R, GL11.GL_TEXTURE_GEN_Q})
                    GL11.glDisable(param);
                GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glLoadIdentity();
            }
            OpenGlHelper.func_77473_a(OpenGlHelper.field_77478_a);
        }

        /**
         * Prefers core GL 1.5, falls back to the ARB entry point, and silently ignores the call
         * when neither is available.
         */
        public void bindBuffer(int target, int value) {
            if (caps.OpenGL15) GL15.glBindBuffer(target, value);
            else if (buffers) ARBVertexBufferObject.glBindBufferARB(target, value);
        }

        public void unbindPixelBuffers() {
            if (pixelBuffers) {
                bindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
                bindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }
        }

        /**
         * Sets pixel transfer to identity, with no colour map, scale 1 and bias 0, so that read
         * pixels come back unmodified. Without legacy pixel transfer only the pixel buffer
         * unbinding happens. These settings belong to the attribute state saved by push, so
         * restore's glPopAttrib undoes them.
         */
        public void prepareReadback() {
            unbindPixelBuffers();
            if (!pixelTransferAvailable) return;
            GL11.glPixelTransferi(GL11.GL_MAP_COLOR, GL11.GL_FALSE);
            for (int transfer : new int[] {
                GL11.GL_RED_SCALE,
                GL11.GL_GREEN_SCALE,
                GL11.GL_BLUE_SCALE,
                GL11.GL_ALPHA_SCALE,
                GL11.GL_DEPTH_SCALE
            }) GL11.glPixelTransferf(transfer, 1);
            for (int transfer : new int[] {
                GL11.GL_RED_BIAS,
                GL11.GL_GREEN_BIAS,
                GL11.GL_BLUE_BIAS,
                GL11.GL_ALPHA_BIAS,
                GL11.GL_DEPTH_BIAS
            }) GL11.glPixelTransferf(transfer, 0);
        }

        /**
         * Order matters here. The matrices are restored first because each one switches the active
         * unit and matrix mode. The attribute pops follow. Pixel store values, buffer bindings,
         * program and unit and mode selection are applied after the pops, so the captured values
         * are what remains. Without a prior push, the matrix list is empty and both pops are
         * skipped.
         */
        public void restore() {
            for (Matrix matrix : matrices) matrix.restore();
            if (vertexArrays) {
                if (caps.OpenGL30) GL30.glBindVertexArray(vertexArray);
                else ARBVertexArrayObject.glBindVertexArray(vertexArray);
            }
            if (splitFramebuffer) {
                OpenGlHelper.func_153171_g(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
                OpenGlHelper.func_153171_g(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            } else if (framebuffers) {
                OpenGlHelper.func_153171_g(FRAMEBUFFER, drawFramebuffer);
            }
            if (framebuffers) OpenGlHelper.func_153176_h(RENDERBUFFER, renderbuffer);
            if (clientAttributes) GL11.glPopClientAttrib();
            if (attributes) GL11.glPopAttrib();
            for (int i = 0; i < pixelStoreNames.length; i++)
                GL11.glPixelStorei(pixelStoreNames[i], pixelStoreValues[i]);
            if (buffers) {
                bindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
                bindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
            }
            if (pixelBuffers) {
                bindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
                bindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            }
            useProgram(program);
            // Reapplies the lastBrightnessX and lastBrightnessY values read at construction,
            // passing them to func_77475_a with OpenGlHelper.field_77476_b.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, brightnessX, brightnessY);
            OpenGlHelper.func_77472_b(clientTexture);
            OpenGlHelper.func_77473_a(activeTexture);
            GL11.glMatrixMode(matrixMode);
        }
    }

    /**
     * Takes a fingerprint at construction, and matches reads it again and compares the two lists
     * element by element. Equal entries must therefore also share a boxed type: integer queries
     * yield Integer entries and float queries yield Float entries.
     */
    public static class StateWitness {
        private final List<Number> before;

        public StateWitness() {
            before = read();
        }

        public boolean matches() {
            return before.equals(read());
        }

        /**
         * Entries are appended in a fixed order, so two reads line up position by position. The
         * optional blocks depend on the current context's capabilities, so both reads in one
         * context produce lists of the same shape.
         */
        private static List<Number> read() {
            List<Number> state = new ArrayList<>();
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int client = GL11.glGetInteger(GL13.GL_CLIENT_ACTIVE_TEXTURE);
            int mode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
            for (int name : new int[] {
                GL13.GL_ACTIVE_TEXTURE,
                GL13.GL_CLIENT_ACTIVE_TEXTURE,
                GL11.GL_MATRIX_MODE,
                GL11.GL_DEPTH_WRITEMASK,
                GL11.GL_DEPTH_FUNC,
                GL11.GL_BLEND_SRC,
                GL11.GL_BLEND_DST,
                GL11.GL_ALPHA_TEST_FUNC,
                GL11.GL_VIEWPORT,
                GL11.GL_SCISSOR_BOX,
                GL11.GL_COLOR_WRITEMASK
            }) {
                // The viewport, scissor box and colour write mask each contribute four values and
                // every other query here contributes one. Each query uses a 16-element buffer
                // regardless of how many values it keeps.
                int values = name == GL11.GL_VIEWPORT || name == GL11.GL_SCISSOR_BOX
                        || name == GL11.GL_COLOR_WRITEMASK ? 4 : 1;
                IntBuffer buffer = BufferUtils.createIntBuffer(16);
                GL11.glGetInteger(name, buffer);
                for (int i = 0; i < values; i++) state.add(buffer.get(i));
            }
            if (GLContext.getCapabilities().OpenGL20) {
                for (int name : new int[] {
                    GL20.GL_CURRENT_PROGRAM,
                    GL20.GL_BLEND_EQUATION_RGB,
                    GL20.GL_BLEND_EQUATION_ALPHA,
                    GL14.GL_BLEND_SRC_ALPHA,
                    GL14.GL_BLEND_DST_ALPHA,
                    GL14.GL_BLEND_SRC_RGB,
                    GL14.GL_BLEND_DST_RGB
                }) state.add(GL11.glGetInteger(name));
            }
            if (GLContext.getCapabilities().OpenGL30
                    || GLContext.getCapabilities().GL_ARB_framebuffer_object
                    || GLContext.getCapabilities().GL_EXT_framebuffer_object) {
                state.add(GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
                state.add(GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING));
            }
            if (GLContext.getCapabilities().OpenGL30
                    || GLContext.getCapabilities().GL_ARB_framebuffer_object
                    || GLContext.getCapabilities().GL_EXT_framebuffer_blit) {
                state.add(GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING));
            }
            for (int capability : new int[] {
                GL11.GL_BLEND,
                GL11.GL_ALPHA_TEST,
                GL11.GL_DEPTH_TEST,
                GL11.GL_CULL_FACE,
                GL11.GL_LIGHTING,
                GL11.GL_FOG,
                GL11.GL_SCISSOR_TEST
            }) state.add(GL11.glIsEnabled(capability) ? 1 : 0);
            floats(state, GL11.GL_CURRENT_COLOR, 4);
            floats(state, GL11.GL_ALPHA_TEST_REF, 1);
            floats(state, GL11.GL_MODELVIEW_MATRIX, 16);
            floats(state, GL11.GL_PROJECTION_MATRIX, 16);
            floats(state, GL11.GL_DEPTH_RANGE, 2);
            state.add(OpenGlHelper.lastBrightnessX);
            state.add(OpenGlHelper.lastBrightnessY);
            for (int attribute : new int[] {
                GL11.GL_PACK_ALIGNMENT,
                GL11.GL_PACK_ROW_LENGTH,
                GL11.GL_PACK_SKIP_ROWS,
                GL11.GL_PACK_SKIP_PIXELS,
                GL11.GL_PACK_SWAP_BYTES,
                GL11.GL_PACK_LSB_FIRST,
                GL11.GL_UNPACK_ALIGNMENT,
                GL11.GL_UNPACK_ROW_LENGTH,
                GL11.GL_UNPACK_SKIP_ROWS,
                GL11.GL_UNPACK_SKIP_PIXELS,
                GL11.GL_UNPACK_SWAP_BYTES,
                GL11.GL_UNPACK_LSB_FIRST
            }) state.add(GL11.glGetInteger(attribute));
            // The per-unit loop changes the active texture, so the finally block puts back the
            // active unit, client unit and matrix mode read at the start, even if a query throws.
            // Those same values are the first three entries, so a read does not record its own
            // switching.
            try {
                for (int unit = 0; unit < GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS); unit++) {
                    OpenGlHelper.func_77473_a(GL13.GL_TEXTURE0 + unit);
                    state.add(GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
                    state.add(GL11.glIsEnabled(GL11.GL_TEXTURE_2D) ? 1 : 0);
                    floats(state, GL11.GL_TEXTURE_MATRIX, 16);
                }
            } finally {
                OpenGlHelper.func_77473_a(active);
                OpenGlHelper.func_77472_b(client);
                GL11.glMatrixMode(mode);
            }
            return state;
        }

        /**
         * Reads into a 16-float buffer, which is enough for a full matrix, and appends only the
         * first values entries.
         */
        private static void floats(List<Number> state, int name, int values) {
            FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
            GL11.glGetFloat(name, buffer);
            for (int i = 0; i < values; i++) state.add(buffer.get(i));
        }
    }

    /**
     * Holds the depth and top value of one matrix stack at construction. textureUnit is -1 for
     * projection and modelview and otherwise names the unit to select before restoring. The
     * constructor changes the matrix mode and leaves it changed.
     */
    private static final class Matrix {
        private final int mode, depthName, textureUnit, depth;
        private final DoubleBuffer value = BufferUtils.createDoubleBuffer(16);

        Matrix(int mode, int valueName, int depthName, int textureUnit) {
            this.mode = mode;
            this.depthName = depthName;
            this.textureUnit = textureUnit;
            GL11.glMatrixMode(mode);
            depth = GL11.glGetInteger(depthName);
            GL11.glGetDouble(valueName, value);
        }

        /**
         * Pops or pushes until the stack depth equals the captured one, then loads the captured
         * values over the top. For example, captured depth 2 with current depth 4 gives two pops,
         * while current depth 1 gives one push that duplicates the top before it is overwritten.
         */
        public void restore() {
            if (textureUnit >= 0) OpenGlHelper.func_77473_a(textureUnit);
            GL11.glMatrixMode(mode);
            for (int d = GL11.glGetInteger(depthName); d > depth; d--) GL11.glPopMatrix();
            for (int d = GL11.glGetInteger(depthName); d < depth; d++) GL11.glPushMatrix();
            // Rewinding makes glLoadMatrix read all 16 values from the start of the buffer.
            value.rewind();
            GL11.glLoadMatrix(value);
        }
    }

    /**
     * Snapshot of a Tessellator's mutable fields, which restore writes back. values is keyed by
     * Field. cursors uses identity keys because Buffer equals and hashCode depend on the remaining
     * content, which changes as the tessellator writes.
     */
    public static class ClientTessState {
        private final Tessellator tessellator;
        private final Map<Field, Object> values = new HashMap<>();
        private final Map<java.nio.Buffer, int[]> cursors = new IdentityHashMap<>();

        /**
         * Throws IllegalStateException when the isDrawing field is true. It then walks from the
         * runtime class up to, but not including, Object, so both subclass and inherited fields
         * are covered.
         */
        public ClientTessState(Tessellator tessellator) throws ReflectiveOperationException {
            this.tessellator = tessellator;
            if (ReflectionHelper.findField(Tessellator.class, "isDrawing", "field_78415_z")
                    .getBoolean(tessellator))
                throw new IllegalStateException("Cannot render a raw cut inside an active tessellator batch");
            for (Class<?> type = tessellator.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    boolean statical = Modifier.isStatic(field.getModifiers());
                    // Snapshot mutable primitives, int arrays and buffer cursors.
                    if ((statical || Modifier.isFinal(field.getModifiers())
                                    || !field.getType().isPrimitive())
                            && (statical || field.getType() != int[].class)
                            && !java.nio.Buffer.class.isAssignableFrom(field.getType())) continue;
                    // Fields that get this far are non-static non-final primitives, non-static int
                    // arrays, or any Buffer field. Buffers keep only their position and limit.
                    // Other non-final fields keep their current value, which for an int[] is the
                    // array reference, so restore reassigns the same array without rolling back
                    // its elements. Final int[] fields pass the filter but are stored nowhere.
                    field.setAccessible(true);
                    Object value = field.get(statical ? null : tessellator);
                    if (value instanceof java.nio.Buffer buffer)
                        cursors.put(buffer, new int[] {buffer.position(), buffer.limit()});
                    else if (!Modifier.isFinal(field.getModifiers())) values.put(field, value);
                }
            }
        }

        /**
         * Each buffer's position is cleared before its limit is set and written last, because
         * Buffer.position rejects a value beyond the current limit. For example, saved (100, 200)
         * with current (300, 400) runs position 0, then limit 200, then position 100.
         */
        public void restore() throws IllegalAccessException {
            for (Map.Entry<Field, Object> entry : values.entrySet())
                entry.getKey().set(tessellator, entry.getValue());
            for (Map.Entry<java.nio.Buffer, int[]> entry : cursors.entrySet()) {
                entry.getKey().position(0);
                entry.getKey().limit(entry.getValue()[1]);
                entry.getKey().position(entry.getValue()[0]);
            }
        }
    }

    /**
     * Compares the block's exact runtime class name against three names and, for a match, clears
     * state held by that renderer through reflection; subclasses of those classes do not match.
     * Reflective, runtime and linkage errors are swallowed, so a missing class or member ends the
     * call quietly after whatever steps already ran.
     */
    public static void releaseNativeContext(Block block) {
        try {
            String type = block.getClass().getName();
            if (type.equals("codechicken.multipart.BlockMultipart")) {
                Class<?> state = Class.forName("codechicken.lib.render.CCRenderState");
                // The access field of lightMatrix is cleared before resetInstance is called on the
                // same instance.
                Object instance = state.getMethod("instance").invoke(null);
                Object lightMatrix = state.getField("lightMatrix").get(instance);
                if (lightMatrix != null)
                    lightMatrix.getClass().getField("access").set(lightMatrix, null);
                state.getMethod("resetInstance").invoke(instance);
            } else if (type.equals("gcewing.architecture.common.block.BlockShape")) {
                Object compat = Class.forName("gcewing.architecture.ArchitectureCraftClient")
                        .getField("angelicaCompat").get(null);
                if (compat != null)
                    compat.getClass().getMethod("resetShaderMaterialOverride").invoke(compat);
            } else if (type.equals("crazypants.enderio.conduit.BlockConduitBundle")) {
                ThreadLocal<?> local = (ThreadLocal<?>) ReflectionHelper.findField(
                                Class.forName("crazypants.enderio.conduit.render.ConduitBundleRenderer"), "facade")
                        .get(null);
                // The facade comes from a ThreadLocal, so only the calling thread's value is
                // touched. Passing new Object[] {null} supplies one null argument rather than no
                // arguments.
                Object facade = local.get();
                if (facade != null) facade.getClass()
                        .getMethod("setBlockOverride", Class.forName("crazypants.enderio.conduit.IConduitBundle"))
                        .invoke(facade, new Object[] {null});
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }
}
