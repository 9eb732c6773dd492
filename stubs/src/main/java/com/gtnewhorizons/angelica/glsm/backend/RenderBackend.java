// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm.backend;

/** The GL calls Angelica routes through its backend. */
public abstract class RenderBackend {
    public abstract boolean isSDLGPU();

    public abstract int getUniformLocation(int program, String name);

    public abstract int getInteger(int name);

    public abstract void uniform1i(int location, int value);

    public abstract void uniform1f(int location, float value);

    public abstract void uniform3f(int location, float x, float y, float z);

    public abstract void uniform4f(int location, float x, float y, float z, float w);
}
