/*
 * Draws field_71439_g once through RenderManager.field_78727_a at its interpolated position and
 * yaw, offset by the RenderManager's field_78725_b, field_78726_c and field_78723_d. The drawing
 * runs between a PreviewRenderScope.RenderState push and restore, so the GL changes it makes are
 * undone even if rendering throws.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.client.preview.PreviewRenderScope;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;

import org.lwjgl.opengl.GL11;

/** Renders the real player as one ordinary in-world entity. */
final class CameraPlayerBody {
    private CameraPlayerBody() {}

    static void render(Minecraft mc, float partial) {
        EntityClientPlayerMP player = mc.field_71439_g;
        // Skips rendering unless field_71439_g exists and its field_70170_p is the same object as
        // mc.field_71441_e.
        if (player == null || mc.field_71441_e == null || ((Entity) player).field_70170_p != mc.field_71441_e) return;

        // Each value interpolates linearly from the earlier field to the current one: a partial of
        // 0.25 gives the earlier value plus a quarter of the difference.
        double entityX = player.field_70142_S + (player.field_70165_t - player.field_70142_S) * partial;
        double entityY = player.field_70137_T + (player.field_70163_u - player.field_70137_T) * partial;
        double entityZ = player.field_70136_U + (player.field_70161_v - player.field_70136_U) * partial;
        float yaw = player.field_70126_B + (player.field_70177_z - player.field_70126_B) * partial;

        PreviewRenderScope.RenderState state = new PreviewRenderScope.RenderState();
        try {
            state.push();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            RenderHelper.func_74519_b();
            mc.field_71460_t.func_78463_b(partial);

            // Light the body with the player's own packed brightness.
            int packedLight = player.func_70070_b(partial);
            // The packed value is split into its low and high 16-bit halves. For example,
            // 0x00F000F0 gives 240 and 240.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b,
                    packedLight % 65536, packedLight / 65536);
            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            RenderManager.field_78727_a.func_147940_a(player,
                    entityX - RenderManager.field_78725_b,
                    entityY - RenderManager.field_78726_c,
                    entityZ - RenderManager.field_78723_d,
                    yaw, partial);
        } finally {
            // Restore runs in finally, so the state pushed above is undone even if drawing fails.
            state.restore();
        }
    }
}
