/*
 * Zombie-based biped model whose two arms and two legs are replaced with thin 2×12×2 boxes,
 * keeping the rest of ModelZombie's parts and pose logic and using a 64×32 texture.
 */
package com.velvelia.gtsr.client.model;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.model.ModelZombie;

@SideOnly(Side.CLIENT)
public class GTSRModelSlagRidgeHunter extends ModelZombie {

    public GTSRModelSlagRidgeHunter() {
        this(0);
    }

    public GTSRModelSlagRidgeHunter(float scale) {
        // Arguments are scale, a vertical offset of 0, and the texture width and height.
        super(scale, 0, 64, 32);

        // The right arm keeps the usual shoulder pivot at (-5,2,0) but is only 2 wide. The
        // left-side parts below set the mirror flag to reuse the same texture region flipped.
        field_78112_f = new ModelRenderer(this, 40, 16);
        field_78112_f.func_78790_a(-1, -2, -1, 2, 12, 2, scale);
        field_78112_f.func_78793_a(-5, 2, 0);

        field_78113_g = new ModelRenderer(this, 40, 16);
        field_78113_g.field_78809_i = true;
        field_78113_g.func_78790_a(-1, -2, -1, 2, 12, 2, scale);
        field_78113_g.func_78793_a(5, 2, 0);

        field_78123_h = new ModelRenderer(this, 0, 16);
        field_78123_h.func_78790_a(-1, 0, -1, 2, 12, 2, scale);
        field_78123_h.func_78793_a(-2, 12, 0);

        field_78124_i = new ModelRenderer(this, 0, 16);
        field_78124_i.field_78809_i = true;
        field_78124_i.func_78790_a(-1, 0, -1, 2, 12, 2, scale);
        field_78124_i.func_78793_a(2, 12, 0);
    }
}
