/*
 * Replaces the sky with a starry night overlay while the client night strength is above zero, and
 * hides clouds in the meantime. renderSky runs the vanilla sky only when strength is below 1,
 * inside a CriticalNightClient sample. A flat-colored cube around the camera is then blended over
 * it with alpha equal to strength, and the star display list is redrawn additively.
 */
package com.velvelia.gtsr.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.velvelia.gtsr.client.critical.CriticalNightClient;
import com.velvelia.miaokatzecore.client.render.MatrixAttributeScope;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.Vec3;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderGlobal.class, priority = 1100)
public abstract class RenderGlobalCriticalNightMixin {

    @Shadow
    public WorldClient field_72769_h;

    @Shadow
    private Minecraft field_72777_q;

    @Shadow
    private int field_72772_v;

    @WrapMethod(method = "renderSky")
    private void gtsr$starryNight(float partialTicks, Operation<Void> original) {
        // Strength is read once so that the vanilla pass, the early return and the overlay alpha
        // agree for this frame. For example, 0.3 runs vanilla and then draws the cube at 30%
        // opacity, 0 runs vanilla only, and 1 skips vanilla.
        float strength = CriticalNightClient.strength(field_72769_h);
        if (strength < 1.0F) {
            CriticalNightClient.beginSample(field_72769_h, false);
            try {
                original.call(partialTicks);
            } finally {
                CriticalNightClient.endSample();
            }
        }
        if (strength <= 0.0F) {
            return;
        }

        // The color is taken at full strength because partial strength is applied through the quad
        // alpha below, not through the color.
        Vec3 night = CriticalNightClient.skyColor(field_72769_h, field_72777_q.field_71451_h, partialTicks, 1.0F);
        try (MatrixAttributeScope ignored = new MatrixAttributeScope(GL11.GL_ALL_ATTRIB_BITS)) {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f((float) night.field_72450_a, (float) night.field_72448_b, (float) night.field_72449_c,
                    strength);
            Tessellator tessellator = Tessellator.field_78398_a;
            // Each pass rotates one copy of the -100 to 100 floor square onto a different cube
            // face, which encloses the camera on all six sides.
            for (int side = 0; side < 6; ++side) {
                GL11.glPushMatrix();
                if (side == 1) GL11.glRotatef(90.0F, 1.0F, 0.0F, 0.0F);
                if (side == 2) GL11.glRotatef(-90.0F, 1.0F, 0.0F, 0.0F);
                if (side == 3) GL11.glRotatef(180.0F, 1.0F, 0.0F, 0.0F);
                if (side == 4) GL11.glRotatef(90.0F, 0.0F, 0.0F, 1.0F);
                if (side == 5) GL11.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
                tessellator.func_78382_b();
                tessellator.func_78377_a(-100.0D, -100.0D, -100.0D);
                tessellator.func_78377_a(-100.0D, -100.0D, 100.0D);
                tessellator.func_78377_a(100.0D, -100.0D, 100.0D);
                tessellator.func_78377_a(100.0D, -100.0D, -100.0D);
                tessellator.func_78381_a();
                GL11.glPopMatrix();
            }
            GL11.glRotatef(-90.0F, 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(180.0F, 1.0F, 0.0F, 0.0F);
            // Star brightness scales with strength and fades as the world's func_72867_j value
            // rises. At strength 1 with 0 from that call, it is 0.5.
            float stars = 0.5F * strength * (1.0F - field_72769_h.func_72867_j(partialTicks));
            GL11.glColor4f(stars, stars, stars, 1.0F);
            // Additive blending lets the stars brighten the dark cube instead of covering it.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            GL11.glCallList(field_72772_v);
        }
    }

    @Inject(method = { "renderClouds", "renderCloudsFancy" }, at = @At("HEAD"), cancellable = true, require = 2)
    private void gtsr$moonless(float partialTicks, CallbackInfo ci) {
        // Clouds are cancelled at any nonzero strength, not only at full strength, so they vanish
        // as soon as the overlay starts fading in.
        if (CriticalNightClient.strength(field_72769_h) > 0.0F) {
            ci.cancel();
        }
    }
}
