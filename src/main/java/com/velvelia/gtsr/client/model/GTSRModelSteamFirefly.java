/*
 * Models a flying creature from a head carrying two ears and a body carrying a tail plate and
 * two-segment wings. Each wing is a child of the body and each outer segment a child of its inner
 * wing, so the body's pitch carries both wings and each inner flap carries its outer segment.
 * func_78088_a recomputes all angles every frame from ageInTicks and the head yaw and pitch, then
 * renders only the head and body, and the children are drawn through them. The texture is 64×64.
 */
package com.velvelia.gtsr.client.model;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.util.MathHelper;

@SideOnly(Side.CLIENT)
public class GTSRModelSteamFirefly extends ModelBase {

    private final ModelRenderer head;
    private final ModelRenderer body;
    private final ModelRenderer rightWing;
    private final ModelRenderer leftWing;
    private final ModelRenderer outerRightWing;
    private final ModelRenderer outerLeftWing;

    public GTSRModelSteamFirefly() {
        field_78090_t = 64;
        field_78089_u = 64;

        head = new ModelRenderer(this, 0, 0);
        head.func_78789_a(-3.0F, -3.0F, -3.0F, 6, 6, 6);

        ModelRenderer rightEar = new ModelRenderer(this, 24, 0);
        rightEar.func_78789_a(-4.0F, -6.0F, -2.0F, 3, 4, 1);
        head.func_78792_a(rightEar);

        ModelRenderer leftEar = new ModelRenderer(this, 24, 0);
        leftEar.field_78809_i = true;
        leftEar.func_78789_a(1.0F, -6.0F, -2.0F, 3, 4, 1);
        head.func_78792_a(leftEar);

        body = new ModelRenderer(this, 0, 16);
        body.func_78789_a(-3.0F, 4.0F, -3.0F, 6, 12, 6);
        // Moves the texture offset to (0,34), then adds a second box to the same body renderer as
        // a tail plate.
        body.func_78784_a(0, 34)
            .func_78789_a(-5.0F, 16.0F, 0.0F, 10, 6, 1);

        rightWing = new ModelRenderer(this, 42, 0);
        rightWing.func_78789_a(-12.0F, 1.0F, 1.5F, 10, 16, 1);

        outerRightWing = new ModelRenderer(this, 24, 16);
        // The outer wing pivots at the inner wing box's outer edge (-12,1,1.5), so it hinges there
        // when the inner wing moves.
        outerRightWing.func_78793_a(-12.0F, 1.0F, 1.5F);
        outerRightWing.func_78789_a(-8.0F, 1.0F, 0.0F, 8, 12, 1);

        leftWing = new ModelRenderer(this, 42, 0);
        leftWing.field_78809_i = true;
        leftWing.func_78789_a(2.0F, 1.0F, 1.5F, 10, 16, 1);

        outerLeftWing = new ModelRenderer(this, 24, 16);
        outerLeftWing.field_78809_i = true;
        outerLeftWing.func_78793_a(12.0F, 1.0F, 1.5F);
        outerLeftWing.func_78789_a(0.0F, 1.0F, 0.0F, 8, 12, 1);

        body.func_78792_a(rightWing);
        body.func_78792_a(leftWing);
        rightWing.func_78792_a(outerRightWing);
        leftWing.func_78792_a(outerLeftWing);
    }

    @Override
    public void func_78088_a(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
        float headPitch, float scale) {
        // Yaw and pitch arrive in degrees, so 90 becomes about 1.571 radians.
        float degreesPerRadian = 57.295776F;

        head.field_78795_f = headPitch / degreesPerRadian;
        head.field_78796_g = netHeadYaw / degreesPerRadian;
        head.field_78808_h = 0.0F;
        // Rotation points are reset to the origin on every call.
        head.func_78793_a(0.0F, 0.0F, 0.0F);
        rightWing.func_78793_a(0.0F, 0.0F, 0.0F);
        leftWing.func_78793_a(0.0F, 0.0F, 0.0F);

        // Pitches the body forward by π/4 plus a slow bob of ±0.15 radians, repeating about every
        // 63 ticks (2π/0.1).
        body.field_78795_f = (float) Math.PI * 0.25F + MathHelper.func_76134_b(ageInTicks * 0.1F) * 0.15F;
        body.field_78796_g = 0.0F;
        // The flap swings ±π/4 and repeats about every 4.8 ticks. The left wing mirrors it, and
        // each outer segment adds half the inner angle on top, because its rotation is relative to
        // its parent.
        rightWing.field_78796_g = MathHelper.func_76134_b(ageInTicks * 1.3F) * (float) Math.PI * 0.25F;
        leftWing.field_78796_g = -rightWing.field_78796_g;
        outerRightWing.field_78796_g = rightWing.field_78796_g * 0.5F;
        outerLeftWing.field_78796_g = -rightWing.field_78796_g * 0.5F;

        // Only the head and body are rendered directly, and the ears and wings are drawn as their
        // children.
        head.func_78785_a(scale);
        body.func_78785_a(scale);
    }
}
