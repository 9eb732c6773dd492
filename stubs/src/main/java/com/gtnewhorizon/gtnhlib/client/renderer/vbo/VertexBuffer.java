// Stand-in for GTNHLib (host, not served): only what the project calls.
package com.gtnewhorizon.gtnhlib.client.renderer.vbo;

import java.nio.ByteBuffer;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

/** A GL buffer of vertices in one format, drawn in one mode. */
public class VertexBuffer {
    private final VertexFormat format;
    private final int drawMode;
    private final int id = GL15.glGenBuffers();
    private int vertexCount;

    public VertexBuffer(VertexFormat format, int drawMode) {
        this.format = format;
        this.drawMode = drawMode;
    }

    public void uploadStream(ByteBuffer data, int vertexCount) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, id);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
        this.vertexCount = vertexCount;
    }

    public void setupState() {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, id);
        format.setupBufferState(0L);
    }

    public void draw() { GL11.glDrawArrays(drawMode, 0, vertexCount); }

    public void delete() { GL15.glDeleteBuffers(id); }
}
