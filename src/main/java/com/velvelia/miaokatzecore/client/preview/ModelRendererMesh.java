/*
 * Flattens a ModelRenderer tree into transformed vertices, each with texture coordinates and a
 * per-quad normal, and hands them to a VertexSink. The public emit checks its arguments and starts
 * from an identity pose. The part overload composes each part's translations and rotations onto a
 * copy of its parent's pose, emits the quads of its boxes, then recurses into its children with
 * that pose. The quad overload transforms four corners, derives one face normal from them and
 * calls the sink once per corner, in array order. Box quads and the normal flip flag are read
 * through reflective fields looked up once, when the class initializes.
 */
package com.velvelia.miaokatzecore.client.preview;

import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;
import java.util.Objects;

import net.minecraft.client.model.ModelBox;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.model.PositionTextureVertex;
import net.minecraft.client.model.TexturedQuad;

@SideOnly(Side.CLIENT)
public final class ModelRendererMesh {
    private static final Field QUADS = ReflectionHelper.findField(ModelBox.class,
            new String[] {"quadList", "field_78254_i"});
    private static final Field INVERT_NORMAL = ReflectionHelper.findField(TexturedQuad.class,
            new String[] {"invertNormal", "field_78238_c"});

    public interface VertexSink {
        void vertex(double x, double y, double z, float u, float v, float nx, float ny, float nz);
    }

    private ModelRendererMesh() {}

    /**
     * Throws NullPointerException for a null root or sink, and IllegalArgumentException for a NaN,
     * infinite, zero or negative scale, before anything reaches the sink.
     */
    public static void emit(ModelRenderer root, float scale, VertexSink sink) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(sink, "sink");
        if (!Float.isFinite(scale) || scale <= 0.0F)
            throw new IllegalArgumentException("positive finite model scale required");
        // Pose is a row-major 3x4 affine transform, starting at identity.
        emit(root, scale, new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0}, sink);
    }

    private static void emit(ModelRenderer part, float scale, double[] parent, VertexSink sink) {
        // A part with field_78807_k set or field_78806_j cleared is skipped together with its
        // whole subtree, because children are only visited further down.
        if (part.field_78807_k || !part.field_78806_j) return;
        // The parent array is cloned so that sibling parts each start from the same parent pose
        // instead of inheriting each other's transforms.
        double[] pose = parent.clone();
        // field_82906_o..q are applied unscaled while the rotation point is multiplied by scale.
        // Rotations are then composed about Z, Y and X in that order; since each step multiplies
        // on the right, a vertex is in effect rotated about X first.
        translate(pose, part.field_82906_o, part.field_82908_p, part.field_82907_q);
        translate(pose, part.field_78800_c * scale, part.field_78797_d * scale, part.field_78798_e * scale);
        rotate(pose, 0, 1, part.field_78808_h);
        rotate(pose, 2, 0, part.field_78796_g);
        rotate(pose, 1, 2, part.field_78795_f);
        try {
            for (Object boxObject : part.field_78804_l) {
                ModelBox box = (ModelBox) boxObject;
                for (TexturedQuad quad : (TexturedQuad[]) QUADS.get(box)) emit(quad, scale, pose, sink);
            }
        } catch (IllegalAccessException inaccessible) {
            throw new IllegalStateException("Cannot read native model geometry", inaccessible);
        }
        if (part.field_78805_m != null)
            for (Object child : part.field_78805_m) emit((ModelRenderer) child, scale, pose, sink);
    }

    /**
     * Right-multiplies the pose by a translation: each row's constant term gains that row's linear
     * part dotted with (x, y, z), so the offset is expressed in the pose's already rotated frame.
     */
    private static void translate(double[] pose, double x, double y, double z) {
        for (int row = 0; row < 12; row += 4)
            pose[row + 3] += pose[row] * x + pose[row + 1] * y + pose[row + 2] * z;
    }

    /**
     * Right-multiplies the pose by a rotation in the plane of columns a and b. From identity with
     * a=0, b=1 and angle t, row 0 becomes (cos t, -sin t) and row 1 becomes (sin t, cos t), so
     * (1,0,0) maps to (cos t, sin t, 0).
     */
    private static void rotate(double[] pose, int a, int b, float angle) {
        double cosine = Math.cos(angle), sine = Math.sin(angle);
        for (int row = 0; row < 12; row += 4) {
            double x = pose[row + a], y = pose[row + b];
            pose[row + a] = x * cosine + y * sine;
            pose[row + b] = y * cosine - x * sine;
        }
    }

    private static void emit(TexturedQuad quad, float scale, double[] pose, VertexSink sink)
            throws IllegalAccessException {
        // Expects at least four entries in field_78239_a. Corners are scaled before the pose is
        // applied, so the pose's own translation is not scaled a second time.
        double[][] points = new double[4][3];
        for (int i = 0; i < points.length; i++) {
            PositionTextureVertex vertex = quad.field_78239_a[i];
            float x = (float) vertex.field_78243_a.field_72450_a * scale;
            float y = (float) vertex.field_78243_a.field_72448_b * scale;
            float z = (float) vertex.field_78243_a.field_72449_c * scale;
            for (int axis = 0; axis < 3; axis++) {
                int row = axis * 4;
                points[i][axis] = pose[row] * x + pose[row + 1] * y + pose[row + 2] * z + pose[row + 3];
            }
        }
        double ax = points[1][0] - points[0][0], ay = points[1][1] - points[0][1],
                az = points[1][2] - points[0][2];
        double bx = points[2][0] - points[0][0], by = points[2][1] - points[0][1],
                bz = points[2][2] - points[0][2];
        // The face normal is the cross product of (p1 - p0) and (p2 - p0), taken after
        // transformation so that it follows the part's rotations.
        double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate quad, whose cross product has zero length, gets a zero normal instead of a
        // division by zero. Otherwise the normal is unit length, and it is negated when the quad's
        // INVERT_NORMAL flag is set.
        double normalScale = length == 0 ? 0 : (INVERT_NORMAL.getBoolean(quad) ? -1 : 1) / length;
        for (int i = 0; i < points.length; i++) {
            PositionTextureVertex vertex = quad.field_78239_a[i];
            sink.vertex(points[i][0], points[i][1], points[i][2], vertex.field_78241_b, vertex.field_78242_c,
                    (float) (nx * normalScale), (float) (ny * normalScale), (float) (nz * normalScale));
        }
    }
}
