package com.velvelia.miaokatzecore.client.render;

import net.minecraft.client.renderer.Tessellator;

/// Solid, full-bright mesh building blocks drawn with the shared Tessellator as `GL_QUADS`, each in the
/// given RGB color and alpha.
public final class SolidMesh {
    private SolidMesh() {}

    /// Square frame in the XY plane around the origin, built from four boxes.
    public static void squareRing(double inner, double outer, double thick, int rgb, float alpha) {
        // The left and right columns span the full outer height, while the bottom and top bars
        // fill only the gap between them, so no boxes overlap. With inner 1 and outer 2, the left
        // column is x -2..-1, y -2..2 and the bottom bar is x -1..1, y -2..-1.
        box(-outer, -outer, -thick, -inner, outer, thick, rgb, alpha);
        box(inner, -outer, -thick, outer, outer, thick, rgb, alpha);
        box(-inner, -outer, -thick, inner, -inner, thick, rgb, alpha);
        box(-inner, inner, -thick, inner, outer, thick, rgb, alpha);
    }

    /// Prism tube ring around the Z axis, from z=front to z=back.
    /// Without an inner hole (inner <= 0) the inner wall is omitted.
    public static void ring(double inner, double outer, double front, double back, int rgb, float alpha) {
        // Color and brightness are set once before the loop, so every quad shares them.
        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();
        tess.func_78380_c(0xF000F0);
        color(tess, rgb, alpha);
        // Uses 48 segments of 7.5 degrees each; the last segment's a1 reaches 2π and closes the
        // ring.
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * i / (segments / 2.0);
            double a1 = Math.PI * (i + 1) / (segments / 2.0);
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            quad(tess,c0*inner,s0*inner,front, c0*outer,s0*outer,front, c1*outer,s1*outer,front, c1*inner,s1*inner,front); // front face
            // Uses the same corners as the front face in reverse order, so the two caps face
            // opposite ways.
            quad(tess,c1*inner,s1*inner,back, c1*outer,s1*outer,back, c0*outer,s0*outer,back, c0*inner,s0*inner,back);       // back face
            quad(tess,c0*outer,s0*outer,front, c0*outer,s0*outer,back, c1*outer,s1*outer,back, c1*outer,s1*outer,front); // outer wall
            if (inner > 0) quad(tess,c0*inner,s0*inner,back, c0*inner,s0*inner,front, c1*inner,s1*inner,front, c1*inner,s1*inner,back); // inner wall
        }
        tess.func_78381_a();
    }

    private static void color(Tessellator tess, int rgb, float alpha) {
        // rgb is read as 0xRRGGBB, and bits above 24 are ignored. For example, 0xFF8000 gives 1.0,
        // 0.502 and 0.0.
        tess.func_78369_a((rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, alpha);
    }

    /// A solid prism between two corners.
    public static void box(double x0, double y0, double z0, double x1, double y1, double z1, int rgb, float alpha) {
        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();
        tess.func_78380_c(0xF000F0);
        color(tess, rgb, alpha);
        cubeVertices(tess, x0, y0, z0, x1, y1, z1);
        tess.func_78381_a();
    }

    /// The 6 cube faces (quads) of the (x0,y0,z0)-(x1,y1,z1) volume.
    public static void cubeVertices(Tessellator t, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Emits vertices only. Unlike box() it makes no other Tessellator calls, so the caller
        // sets color and runs the batch.
        quad(t, x0,y0,z0, x0,y1,z0, x1,y1,z0, x1,y0,z0); // z0 face
        quad(t, x1,y0,z1, x1,y1,z1, x0,y1,z1, x0,y0,z1); // z1 face
        quad(t, x0,y0,z1, x0,y1,z1, x0,y1,z0, x0,y0,z0); // x0 face
        quad(t, x1,y0,z0, x1,y1,z0, x1,y1,z1, x1,y0,z1); // x1 face
        quad(t, x0,y1,z0, x0,y1,z1, x1,y1,z1, x1,y1,z0); // y1 face
        quad(t, x0,y0,z1, x0,y0,z0, x1,y0,z0, x1,y0,z1); // y0 face
    }

    private static void quad(Tessellator t, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double dx, double dy, double dz) {
        t.func_78377_a(ax, ay, az);
        t.func_78377_a(bx, by, bz);
        t.func_78377_a(cx, cy, cz);
        t.func_78377_a(dx, dy, dz);
    }
}
