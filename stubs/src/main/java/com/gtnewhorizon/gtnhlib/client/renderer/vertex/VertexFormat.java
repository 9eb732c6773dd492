// Stand-in for GTNHLib (host, not served): only what the project calls.
package com.gtnewhorizon.gtnhlib.client.renderer.vertex;

import org.lwjgl.opengl.GL11;

/** Position and optional colour, interleaved. */
public class VertexFormat {
    private final boolean color;
    private final int stride;

    VertexFormat(boolean color, int stride) {
        this.color = color;
        this.stride = stride;
    }

    public void setupBufferState(long offset) {
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glVertexPointer(3, GL11.GL_FLOAT, stride, offset);
        if (color) {
            GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
            GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, stride, offset + 12);
        }
    }
}
