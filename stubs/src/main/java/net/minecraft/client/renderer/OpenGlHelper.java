// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/** Texture-unit, lightmap and framebuffer calls; each goes straight to GL. */
public class OpenGlHelper {
    public static int field_77478_a = GL13.GL_TEXTURE0;
    public static int field_77476_b = GL13.GL_TEXTURE1;
    public static float lastBrightnessX;
    public static float lastBrightnessY;

    public static void func_77473_a(int unit) { GL13.glActiveTexture(unit); }

    public static void func_77472_b(int unit) { GL13.glClientActiveTexture(unit); }

    /** Sets the lightmap coordinates of a unit; Forge remembers those of the lightmap unit. */
    public static void func_77475_a(int unit, float x, float y) {
        GL13.glMultiTexCoord2f(unit, x, y);
        if (unit == field_77476_b) {
            lastBrightnessX = x;
            lastBrightnessY = y;
        }
    }

    public static void func_153171_g(int target, int framebuffer) { GL30.glBindFramebuffer(target, framebuffer); }

    public static void func_153176_h(int target, int renderbuffer) { GL30.glBindRenderbuffer(target, renderbuffer); }
}
