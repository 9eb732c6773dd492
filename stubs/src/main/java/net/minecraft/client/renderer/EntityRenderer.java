// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public class EntityRenderer {
    private final Minecraft field_78531_r;

    public EntityRenderer(Minecraft minecraft) {
        field_78531_r = minecraft;
    }

    /** Turns on the lightmap texture unit. */
    public void func_78463_b(double partialTicks) {
        OpenGlHelper.func_77473_a(OpenGlHelper.field_77476_b);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        OpenGlHelper.func_77473_a(OpenGlHelper.field_77478_a);
    }
}
