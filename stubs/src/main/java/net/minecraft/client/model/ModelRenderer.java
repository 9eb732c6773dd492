// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

/** One part of an entity model: boxes, pose and child parts. */
public class ModelRenderer {
    public float field_78800_c;
    public float field_78797_d;
    public float field_78798_e;
    public float field_78795_f;
    public float field_78796_g;
    public float field_78808_h;
    public boolean field_78809_i;
    public boolean field_78806_j = true;
    public boolean field_78807_k;
    public List field_78804_l = new ArrayList();
    public List field_78805_m;
    public float field_82906_o;
    public float field_82908_p;
    public float field_82907_q;
    private int field_78803_o;
    private int field_78813_p;

    public ModelRenderer() {}

    /** A part of the model, its boxes' texture at (u, v). */
    public ModelRenderer(ModelBase model, int u, int v) {
        // The host also copies the model's texture size into the part; none is kept here.
        model.field_78092_r.add(this);
        func_78784_a(u, v);
    }

    public ModelRenderer func_78784_a(int u, int v) {
        field_78803_o = u;
        field_78813_p = v;
        return this;
    }

    /** Adds a box (its corner, its size, grown by scale on every side) at the texture offset set. */
    public void func_78790_a(float x, float y, float z, int width, int height, int depth, float scale) {
        field_78804_l.add(new ModelBox(this, field_78803_o, field_78813_p, x, y, z, width, height, depth, scale));
    }

    public ModelRenderer func_78789_a(float x, float y, float z, int width, int height, int depth) {
        func_78790_a(x, y, z, width, height, depth, 0.0F);
        return this;
    }

    public void func_78793_a(float x, float y, float z) {
        field_78800_c = x;
        field_78797_d = y;
        field_78798_e = z;
    }

    public void func_78792_a(ModelRenderer child) {
        if (field_78805_m == null) field_78805_m = new ArrayList();
        field_78805_m.add(child);
    }

    /** Draws the part and its children (the host's GL display list; here nothing is drawn). */
    public void func_78785_a(float scale) {}
}
