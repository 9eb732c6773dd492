// Stand-in for GTNHLib (host, not served): only what the project calls.
package com.gtnewhorizon.gtnhlib.client.renderer.vao;

public interface IVertexArrayObject {
    void bind();
    void draw();
    void delete();
}
