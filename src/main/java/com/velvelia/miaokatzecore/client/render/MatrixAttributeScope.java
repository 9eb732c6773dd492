package com.velvelia.miaokatzecore.client.render;

import static org.lwjgl.opengl.GL11.glPopAttrib;
import static org.lwjgl.opengl.GL11.glPopMatrix;
import static org.lwjgl.opengl.GL11.glPushAttrib;
import static org.lwjgl.opengl.GL11.glPushMatrix;

/** Pushes the matrix and the given attributes, and pops both once on close; further closes do nothing. */
public final class MatrixAttributeScope implements AutoCloseable {

    private boolean closed;

    public MatrixAttributeScope(int attributes) {
        glPushMatrix();
        glPushAttrib(attributes);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Pops in reverse push order. The flag means a repeated close never pops the stacks a
        // second time.
        glPopAttrib();
        glPopMatrix();
        closed = true;
    }
}
