// Stand-in for GTNHLib (host, not served): only what the project calls.
package com.gtnewhorizon.gtnhlib.client.renderer.vao;

import com.gtnewhorizon.gtnhlib.client.renderer.vbo.VertexBuffer;

import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

public class VAOManager {
    public static boolean isVaoEnabled() { return GLContext.getCapabilities().OpenGL30; }

    /** A vertex array that draws the buffer. */
    public static IVertexArrayObject vao(VertexBuffer buffer) {
        int array = GL30.glGenVertexArrays();
        return new IVertexArrayObject() {
            @Override public void bind() { GL30.glBindVertexArray(array); }
            @Override public void draw() { buffer.draw(); }
            @Override public void delete() { GL30.glDeleteVertexArrays(array); buffer.delete(); }
        };
    }
}
