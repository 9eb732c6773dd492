/*
 * Injects a slice test into GLSL shader sources and feeds the per-frame slice uniforms to GL
 * programs. Shader sources pass through terrainSource, vertexSource, fragmentSource and
 * geometrySource, which add an eye-space varying and a fragment discard. At runtime beginFrame
 * stores an immutable FrameData, domain scopes mark the current draw domain, and upload or
 * uploadCurrentProgram push uniforms through Bridge using uniform locations cached per program.
 * All of this is static state shared by every caller: frame, currentDomain, a generation counter
 * that endFrame bumps to orphan open scopes, and enabledPrograms, which counts cached programs
 * whose enable uniform was last set to 1.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import com.gtnewhorizons.angelica.glsm.backend.BackendManager;
import com.gtnewhorizons.angelica.glsm.backend.RenderBackend;
import com.gtnewhorizons.angelica.rendering.celeritas.api.IrisShaderProviderHolder;
import com.velvelia.miaokatzecore.api.camera.CameraPose;
import com.velvelia.miaokatzecore.api.camera.OrthographicProjection;
import com.velvelia.miaokatzecore.api.camera.SliceSurfaceRule;
import org.lwjgl.opengl.GL20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Applies the slice rules to Angelica's shader-path chunk/RC geometry. */
public final class SliceShaders {

    public enum Domain { TERRAIN, TILE_ENTITIES, WORLD_PREVIEW }

    /**
     * Immutable upload snapshot; uniforms are skipped when the same instance was already uploaded.
     */
    public static final class FrameData {
        /**
         * Public fields feed callers; the package-private floats are the precomputed uniform
         * values read by Bridge.upload.
         */
        public final boolean enabled;
        final float lower;
        final float upper;
        final float band;
        final float upY;
        final float upZ;
        final float eyeOffset;
        final float inverseX;
        final float inverseY;
        final float inverseZ;
        final float inverseOffsetZ;
        final boolean featheredCaps;
        final float layerOffset;
        public final int viewportX;
        public final int viewportY;
        public final int viewportWidth;
        public final int viewportHeight;

        public FrameData(boolean enabled, double lower, double upper, double band, CameraPose pose,
                OrthographicProjection projection, int viewportX, int viewportY,
                int viewportWidth, int viewportHeight) {
            this(enabled, lower, upper, band, pose, projection, viewportX, viewportY,
                    viewportWidth, viewportHeight, false);
        }

        public FrameData(boolean enabled, double lower, double upper, double band, CameraPose pose,
                OrthographicProjection projection, int viewportX, int viewportY,
                int viewportWidth, int viewportHeight, boolean featheredCaps) {
            Objects.requireNonNull(pose, "pose");
            Objects.requireNonNull(projection, "projection");
            if (!Double.isFinite(lower) || !Double.isFinite(upper) || lower >= upper ||
                    !Double.isFinite(band) || band < 0 || viewportWidth <= 0 || viewportHeight <= 0) {
                throw new IllegalArgumentException("Invalid slice shader frame");
            }
            this.enabled = enabled;
            this.featheredCaps = featheredCaps;
            // Fractional part of the anchor height, which stays in [0, 1) even for negatives:
            // anchorY 64.75 gives 0.75, and anchorY -3.25 gives -3.25 - (-4) = 0.75.
            layerOffset = (float)(pose.anchorY() - Math.floor(pose.anchorY()));
            // Bounds are made anchor-relative in double precision before narrowing to float.
            this.lower = (float)(lower - pose.anchorY());
            // Example: lower 60 with anchorY 64.75 is stored as -4.75.
            this.upper = (float)(upper - pose.anchorY());
            this.band = (float)band;
            // Pitch 30° gives upY ≈ 0.866, upZ = 0.5 and eyeOffset = 0.5 * depthOffset; these
            // become the y, z and w of u_CoreSliceWorldUp.
            double pitch = Math.toRadians(pose.pitchDegrees());
            upY = (float)Math.cos(pitch);
            upZ = (float)Math.sin(pitch);
            eyeOffset = (float)(Math.sin(pitch) * projection.depthOffset());
            // These four values undo an orthographic projection, with eye = ndc * (x, y, z) + (0,
            // 0, offsetZ). For near 1 and far 101, inverseZ is -50 and inverseOffsetZ is -51, so
            // ndc z 0 maps back to eye z -51, halfway between -1 and -101.
            inverseX = (float)projection.halfWidth();
            inverseY = (float)projection.halfHeight();
            inverseZ = (float)(-(projection.far() - projection.near()) * 0.5);
            inverseOffsetZ = (float)(-(projection.far() + projection.near()) * 0.5);
            this.viewportX = viewportX;
            this.viewportY = viewportY;
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
        }
    }

    private static final Map<Integer, Locations> LOCATIONS = new HashMap<>();
    /**
     * Null while no frame is active, which makes wantsEnabled false and turns every domain and
     * upload call into a no-op apart from switching off programs left enabled.
     */
    private static FrameData frame;
    private static Domain currentDomain;
    /**
     * Bumped by every endFrame so that scopes opened earlier can tell their frame has ended.
     */
    private static long generation;
    /**
     * Counts cached programs whose u_CoreSliceEnabled was last set to 1. While it is non-zero,
     * upload paths must still run even with no slice wanted, so those programs can be set back to
     * 0.
     */
    private static int enabledPrograms;

    private SliceShaders() {}

    public static void beginFrame(FrameData data) {
        // Clears any previous frame first, so a disabled or unsupported frame still switches off a
        // program left enabled by the last one.
        endFrame();
        if (data == null || !data.enabled || unsupportedReason() != null) return;
        frame = data;
    }

    public static void endFrame() {
        // The GL query in disableCurrentProgram is skipped when neither a frame nor a domain was
        // active.
        boolean owned = frame != null || currentDomain != null;
        frame = null;
        currentDomain = null;
        generation++;
        if (owned && enabledPrograms != 0) Bridge.disableCurrentProgram();
    }

    /**
     * Null means slicing is supported. Bridge throws LinkageError when the Angelica backend
     * classes cannot be linked, and that is reported as a reason here.
     */
    public static String unsupportedReason() {
        try {
            return Bridge.unsupportedReason();
        } catch (LinkageError unavailable) {
            return "Angelica default shader backend is unavailable";
        }
    }

    /** Enters a domain; closing the scope restores the previous one unless the frame has ended since. */
    public static Scope domain(Domain domain) {
        Objects.requireNonNull(domain, "domain");
        // Without a frame the scope is inert: closing it neither restores a domain nor touches GL
        // state.
        if (frame == null) return new Scope(null, generation, false);
        Domain previous = currentDomain;
        currentDomain = domain;
        // The bound program may hold uniforms from the previous domain, so its slice is switched
        // off until the next upload decides again.
        if (enabledPrograms != 0) Bridge.disableCurrentProgram();
        return new Scope(previous, generation, true);
    }

    public static final class Scope implements AutoCloseable {
        private final Domain previous;
        private final long frameGeneration;
        private final boolean participating;
        private boolean closed;

        private Scope(Domain previous, long frameGeneration, boolean participating) {
            this.previous = previous;
            this.frameGeneration = frameGeneration;
            this.participating = participating;
        }

        @Override
        public void close() {
            // The closed flag makes close idempotent, so a second close cannot restore the domain
            // twice.
            if (closed) return;
            closed = true;
            // A scope from an ended frame leaves state alone, because endFrame has already cleared
            // the domain and the generation no longer matches.
            if (!participating || frameGeneration != generation) return;
            currentDomain = previous;
            if (enabledPrograms != 0) Bridge.disableCurrentProgram();
        }
    }

    public static void upload(int program) {
        // Ids of 0 or less are ignored. The call is skipped entirely when nothing is wanted and no
        // program needs switching off.
        if (program > 0 && (wantsEnabled() || enabledPrograms != 0)) {
            Bridge.upload(program);
        }
    }

    public static void uploadCurrentProgram() {
        // Side-effect free while no slice is wanted and no program still has it enabled.
        if (wantsEnabled() || enabledPrograms != 0) Bridge.uploadCurrentProgram();
    }

    public static void forgetProgram(int program) {
        Locations removed = LOCATIONS.remove(program);
        // Keeps enabledPrograms in step when a program that still had the slice enabled leaves the
        // cache.
        if (removed != null && removed.enabledValue) enabledPrograms--;
    }

    public static void resourceReloaded() {
        // endFrame runs before the cache is cleared so it can still find the bound program's
        // cached locations and set its enable uniform to 0.
        endFrame();
        LOCATIONS.clear();
        enabledPrograms = 0;
    }

    private static boolean wantsEnabled() {
        // Holds exactly when a frame is active and some domain is entered, since the three checks
        // cover every Domain constant.
        return frame != null && (currentDomain == Domain.TERRAIN ||
                currentDomain == Domain.TILE_ENTITIES ||
                currentDomain == Domain.WORLD_PREVIEW);
    }

    public static String terrainSource(String resource, String source) {
        // On the SDL GPU backend every source is returned unchanged.
        if (isSDLGPU()) return source;
        // Only these two resource paths are rewritten; any other resource passes through
        // untouched.
        if ("sodium:blocks/block_layer_opaque.vsh".equals(resource)) {
            return vertexSource(source, false);
        }
        if ("angelica:blocks/block_layer_opaque.fsh".equals(resource)) {
            return fragmentSource(source);
        }
        return source;
    }

    public static String vertexSource(String source, boolean fixedFunction) {
        if (isSDLGPU()) return source;
        // Sources that already declare the varying are returned as is, so rewriting the same
        // source twice does not inject it again.
        if (source.contains("v_CoreSliceEye")) return source;

        String declarations = "out vec3 v_CoreSliceEye;\n";
        String assignment;
        // The fixed-function path rebuilds eye position from the clip-space position, divided by w
        // and scaled by u_CoreSliceInverseProjection. The other path multiplies the vertex
        // position by u_ModelViewMatrix directly.
        if (fixedFunction) {
            declarations += "uniform vec4 u_CoreSliceInverseProjection;\n";
            String eyePosition = "gl_Position";
            if (source.contains("  gl_Position = angelica_lineQuad(")) {
                String lineAssignment =
                        "  gl_Position = angelica_lineQuad(gl_Position, lineOther, lineCorner, u_ViewportSize, u_LineWidth, lineT);";
                if (!source.contains(lineAssignment)) {
                    // Wide-line shaders whose expansion line differs from the exact expected text
                    // are rejected, because the replacement below needs that text verbatim.
                    throw new IllegalStateException("Unsupported wide-line vertex layout");
                }
                // Wide lines replace their clip position with an expanded quad; the slice is tested
                // against the point on the logical line instead of the quad corner.
                source = source.replace(lineAssignment,
                        "  vec4 coreSliceLineThis = gl_Position;\n" + lineAssignment +
                                "\n  vec4 coreSliceLineCenter = mix(lineStart ? coreSliceLineThis : lineOther," +
                                " lineStart ? lineOther : coreSliceLineThis, lineT);");
                eyePosition = "coreSliceLineCenter";
            }
            assignment = "\n  v_CoreSliceEye = (" + eyePosition + ".xyz / " + eyePosition +
                    ".w) * u_CoreSliceInverseProjection.xyz + vec3(0.0, 0.0, u_CoreSliceInverseProjection.w);\n";
        } else {
            // This path assumes the shader declares u_ModelViewMatrix and a position input.
            assignment = "\n  v_CoreSliceEye = (u_ModelViewMatrix * vec4(position, 1.0)).xyz;\n";
        }

        // The assignment is injected before the last closing brace, which is taken to end main().
        int start = source.indexOf("void main() {");
        int end = source.lastIndexOf('}');
        if (start < 0 || end < start) throw new IllegalStateException("Unsupported vertex shader layout");
        // Declarations go just before main, and the assignment goes at the end of main's body,
        // after the shader's own writes.
        return source.substring(0, start) + declarations + source.substring(start, end) +
                assignment + source.substring(end);
    }

    public static String fragmentSource(String source) {
        if (isSDLGPU()) return source;
        if (source.contains("coreSliceDiscard")) return source;
        int start = source.indexOf("void main() {");
        if (start < 0) throw new IllegalStateException("Unsupported fragment shader layout");
        // The loaded slice helper code goes before main, and a coreSliceDiscard() call becomes the
        // first statement of main.
        return source.substring(0, start) + FragmentSource.VALUE +
                source.substring(start).replace("void main() {", "void main() {\n  coreSliceDiscard();");
    }

    private static boolean isSDLGPU() {
        try {
            return Bridge.isSDLGPU();
        } catch (LinkageError unavailable) {
            // When the backend classes cannot be linked, the backend is treated as not SDL GPU, so
            // sources are still rewritten.
            return false;
        }
    }

    public static String geometrySource(String source) {
        int start = source.indexOf("void main() {");
        if (start < 0) throw new IllegalStateException("Unsupported RC geometry shader layout");
        // Declares an array input for the per-vertex eye positions and a single output for each
        // emitted vertex.
        String result = source.substring(0, start) + "in vec3 v_CoreSliceEye_gs[];\nout vec3 v_CoreSliceEye;\n" +
                source.substring(start);
        // Two emit layouts are recognised. One interpolates colour with t0 and t1, and the eye
        // position is interpolated the same way; the other copies vertex 0 and 1 directly.
        boolean interpolated = source.contains("v_Color = mix(v_Color_gs[0], v_Color_gs[1], t0);");
        // Forward the eye position next to each emitted vertex's colour assignment.
        for (int i = 0; i < 2; i++) {
            String anchor = interpolated ? "v_Color = mix(v_Color_gs[0], v_Color_gs[1], t" + i + ");"
                    : "v_Color = v_Color_gs[" + i + "];";
            if (!result.contains(anchor)) {
                throw new IllegalStateException("Unsupported RC wide-line varying layout");
            }
            String varying = interpolated ? "mix(v_CoreSliceEye_gs[0], v_CoreSliceEye_gs[1], t" + i + ")"
                    : "v_CoreSliceEye_gs[" + i + "]";
            // The eye assignment goes right after the colour assignment, so it is set before that
            // vertex is emitted.
            result = result.replace(anchor, anchor + "\n    v_CoreSliceEye = " + varying + ";");
        }
        return result;
    }

    private static final class FragmentSource {
        /**
         * Because this sits in a nested holder class, the resource is read only on the first
         * fragmentSource call that needs it. A failure there surfaces as an initialization error
         * of this class.
         */
        static final String VALUE = load();

        private static String load() {
            String path = "/assets/miaokatzecore/shaders/slice_fragment.glsl";
            try (InputStream input = SliceShaders.class.getResourceAsStream(path)) {
                if (input == null) throw new IllegalStateException("Missing " + path);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
                String source = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                // Builds 16 thresholds in row-major order, outer loop y and inner loop x, so
                // element y * 4 + x holds thresholdAt(x, y). Commas go before every element except
                // (0, 0).
                StringBuilder constants = new StringBuilder("const float coreSliceBayer[16] = float[16](");
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 4; x++) {
                        if (x != 0 || y != 0) constants.append(',');
                        constants.append(SliceSurfaceRule.thresholdAt(x, y));
                    }
                }
                constants.append(");\n");
                constants.append("const float coreSliceCapEpsilon = ")
                        .append(SliceSurfaceRule.CAP_EPSILON).append(";\n");
                constants.append("const float coreSliceNormalThreshold = ")
                        .append(SliceSurfaceRule.NORMAL_Y_THRESHOLD).append(";\n");
                // The constants are spliced in at the marker comment; a source without that marker
                // gets no constants.
                return source.replace("// CORE_SLICE_CONSTANTS", constants.toString());
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot read slice shader", failure);
            }
        }
    }

    private static final class Locations {
        /**
         * A negative location means the program lacks that uniform. featheredCaps, layerOffset and
         * inverseProjection are checked before each upload; bounds and worldUp are not.
         */
        final int enabled;
        final int bounds;
        final int worldUp;
        final int inverseProjection;
        final int featheredCaps;
        final int layerOffset;
        /**
         * The value last written to u_CoreSliceEnabled for this program, used to avoid redundant
         * writes and to keep enabledPrograms accurate.
         */
        boolean enabledValue;
        /**
         * Compared by identity, so uniforms are re-sent only when a new FrameData instance
         * arrives.
         */
        FrameData uploadedData;

        Locations(int program) {
            enabled = Bridge.location(program, "u_CoreSliceEnabled");
            bounds = Bridge.location(program, "u_CoreSliceBounds");
            worldUp = Bridge.location(program, "u_CoreSliceWorldUp");
            inverseProjection = Bridge.location(program, "u_CoreSliceInverseProjection");
            featheredCaps = Bridge.location(program, "u_CoreSliceFeatheredCaps");
            layerOffset = Bridge.location(program, "u_CoreSliceLayerOffset");
        }
    }

    /**
     * All Angelica and LWJGL calls go through this class, so callers can catch LinkageError when
     * those classes are absent.
     */
    private static final class Bridge {
        private static boolean isSDLGPU() {
            return BackendManager.RENDER_BACKEND.isSDLGPU();
        }

        private static String unsupportedReason() {
            if (isSDLGPU()) return "Height slicing does not support the SDL GPU backend";
            return IrisShaderProviderHolder.isActive() ?
                    "Height slicing does not support active Iris shader packs" : null;
        }

        private static int location(int program, String name) {
            return BackendManager.RENDER_BACKEND.getUniformLocation(program, name);
        }

        private static void uploadCurrentProgram() {
            upload(BackendManager.RENDER_BACKEND.getInteger(GL20.GL_CURRENT_PROGRAM));
        }

        private static void upload(int program) {
            if (program <= 0) return;
            boolean enabled = wantsEnabled();
            Locations locations = LOCATIONS.get(program);
            if (locations == null) {
                // Locations are only cached while the slice is wanted, never while Iris is active,
                // and only for programs that declare the slice uniforms.
                if (!enabled || IrisShaderProviderHolder.isActive()) return;
                locations = new Locations(program);
                // Programs without u_CoreSliceEnabled are never cached, so their location lookup
                // repeats on every later upload while a slice is wanted.
                if (locations.enabled < 0) return;
                LOCATIONS.put(program, locations);
            }
            RenderBackend backend = BackendManager.RENDER_BACKEND;
            FrameData data = frame;
            // The enable flag is written only when it changes, and enabledPrograms moves with it.
            // This branch is how a cached program gets switched off once the slice is no longer
            // wanted.
            if (locations.enabledValue != enabled) {
                backend.uniform1i(locations.enabled, enabled ? 1 : 0);
                locations.enabledValue = enabled;
                enabledPrograms += enabled ? 1 : -1;
            }
            if (!enabled) return;
            // Identity check: the same FrameData already uploaded to this program means its
            // uniforms are current.
            if (locations.uploadedData == data) return;
            backend.uniform3f(locations.bounds, data.lower, data.upper, data.band);
            if (locations.featheredCaps >= 0) {
                backend.uniform1i(locations.featheredCaps, data.featheredCaps ? 1 : 0);
            }
            if (locations.layerOffset >= 0) {
                backend.uniform1f(locations.layerOffset, data.layerOffset);
            }
            // The x component is always 0: world up in eye space is (0, cos pitch, sin pitch),
            // with the eye offset carried in w.
            backend.uniform4f(locations.worldUp, 0.0f, data.upY, data.upZ, data.eyeOffset);
            if (locations.inverseProjection >= 0) {
                backend.uniform4f(locations.inverseProjection, data.inverseX, data.inverseY,
                        data.inverseZ, data.inverseOffsetZ);
            }
            locations.uploadedData = data;
        }

        private static void disableCurrentProgram() {
            RenderBackend backend = BackendManager.RENDER_BACKEND;
            int program = backend.getInteger(GL20.GL_CURRENT_PROGRAM);
            Locations locations = LOCATIONS.get(program);
            // Only a cached program whose enable flag is still 1 is touched; any other bound
            // program is left alone.
            if (locations == null || !locations.enabledValue) return;
            backend.uniform1i(locations.enabled, 0);
            locations.enabledValue = false;
            enabledPrograms--;
        }
    }
}
