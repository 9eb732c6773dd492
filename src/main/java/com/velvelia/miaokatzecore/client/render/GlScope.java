/*
 * Brackets rendering with saved GL state: construction records brightness, matrix mode and active
 * unit, then pushes all attributes and client attributes, two units' texture matrices and the
 * modelview matrix; close pops these in reverse and reapplies the recorded values.
 */
package com.velvelia.miaokatzecore.client.render;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE;

import net.minecraft.client.renderer.OpenGlHelper;

/**
 * Saves and restores the complete GL attrib, client-attrib and matrix stacks, together with the lightmap coordinates,
 * the active texture unit and the matrix mode.
 */
public class GlScope implements AutoCloseable {

    /**
     * Field initializers run before the constructor body, so these four values are read before any
     * push or unit switch.
     */
    private final float brightnessX = OpenGlHelper.lastBrightnessX;
    private final float brightnessY = OpenGlHelper.lastBrightnessY;
    private final int mode = glGetInteger(GL_MATRIX_MODE);
    private final int unit = glGetInteger(GL_ACTIVE_TEXTURE);

    public GlScope() {
        glPushAttrib(GL_ALL_ATTRIB_BITS);
        glPushClientAttrib(GL_ALL_CLIENT_ATTRIB_BITS);
        for (int u : new int[] { OpenGlHelper.field_77478_a, OpenGlHelper.field_77476_b }) {
            OpenGlHelper.func_77473_a(u);
            glMatrixMode(GL_TEXTURE);
            glPushMatrix();
        }
        // Leaves field_77478_a active in modelview mode for the caller's drawing.
        OpenGlHelper.func_77473_a(OpenGlHelper.field_77478_a);
        glMatrixMode(GL_MODELVIEW);
        glPushMatrix();
    }

    @Override
    public void close() {
        glMatrixMode(GL_MODELVIEW);
        glPopMatrix();
        for (int u : new int[] { OpenGlHelper.field_77476_b, OpenGlHelper.field_77478_a }) {
            OpenGlHelper.func_77473_a(u);
            glMatrixMode(GL_TEXTURE);
            glPopMatrix();
        }
        glPopClientAttrib();
        glPopAttrib();
        // Runs after glPopAttrib, so the values recorded at construction are the ones left
        // current.
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, brightnessX, brightnessY);
        OpenGlHelper.func_77473_a(unit);
        glMatrixMode(mode);
    }
}
