// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.gl.shader;

/** A linked shader program and its uniform interface. */
public class GlProgram<T> {
    private final int handle;

    public GlProgram(int handle) {
        this.handle = handle;
    }

    public int handle() { return handle; }
}
