// Stand-in for the Minecraft client (host, not served): the two-legged model; only its arms and legs are named.
package net.minecraft.client.model;

/**
 * Posing and drawing fall to ModelBase's empty func_78088_a here; the host's biped overrides it to
 * pose its parts and draw them.
 */
public class ModelBiped extends ModelBase {
    public ModelRenderer field_78112_f;
    public ModelRenderer field_78113_g;
    public ModelRenderer field_78123_h;
    public ModelRenderer field_78124_i;

    /** The host's parts: arms and legs 4x12x4 around the body's place (the head and body are not named here). */
    public ModelBiped(float scale, float offsetY, int textureWidth, int textureHeight) {
        field_78090_t = textureWidth;
        field_78089_u = textureHeight;
        field_78112_f = limb(40, 16, -3, -2, scale, -5, 2 + offsetY, false);
        field_78113_g = limb(40, 16, -1, -2, scale, 5, 2 + offsetY, true);
        field_78123_h = limb(0, 16, -2, 0, scale, -1.9F, 12 + offsetY, false);
        field_78124_i = limb(0, 16, -2, 0, scale, 1.9F, 12 + offsetY, true);
    }

    private ModelRenderer limb(int u, int v, float x, float y, float scale, float pivotX, float pivotY, boolean mirror) {
        ModelRenderer limb = new ModelRenderer(this, u, v);
        limb.field_78809_i = mirror;
        limb.func_78790_a(x, y, -2, 4, 12, 4, scale);
        limb.func_78793_a(pivotX, pivotY, 0);
        return limb;
    }
}
