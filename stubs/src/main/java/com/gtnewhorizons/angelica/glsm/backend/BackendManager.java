// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm.backend;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** The render backend Angelica chose at start-up: the OpenGL one, which calls GL directly. */
public class BackendManager {
    public static RenderBackend RENDER_BACKEND = new OpenGL();

    private static final class OpenGL extends RenderBackend {
        @Override public boolean isSDLGPU() { return false; }
        @Override public int getUniformLocation(int program, String name) { return GL20.glGetUniformLocation(program, name); }
        @Override public int getInteger(int name) { return GL11.glGetInteger(name); }
        @Override public void uniform1i(int location, int value) { GL20.glUniform1i(location, value); }
        @Override public void uniform1f(int location, float value) { GL20.glUniform1f(location, value); }
        @Override public void uniform3f(int location, float x, float y, float z) { GL20.glUniform3f(location, x, y, z); }
        @Override public void uniform4f(int location, float x, float y, float z, float w) { GL20.glUniform4f(location, x, y, z, w); }
    }
}
