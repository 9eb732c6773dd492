// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.model;

public class ModelBox {
    private TexturedQuad[] field_78254_i = new TexturedQuad[0];
    public final float field_78252_a;
    public final float field_78250_b;
    public final float field_78251_c;
    public final float field_78248_d;
    public final float field_78249_e;
    public final float field_78246_f;

    /** A box of the part: its corners (the quads the host textures from (u, v) are not made here). */
    public ModelBox(ModelRenderer part, int u, int v, float x, float y, float z, int width, int height, int depth,
            float scale) {
        // The host keeps these corners before the scale growth; here they include it.
        field_78252_a = x - scale;
        field_78250_b = y - scale;
        field_78251_c = z - scale;
        field_78248_d = x + width + scale;
        field_78249_e = y + height + scale;
        field_78246_f = z + depth + scale;
    }
}
