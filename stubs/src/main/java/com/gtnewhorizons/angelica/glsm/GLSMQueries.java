// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm;

import org.lwjgl.opengl.GL11;

/** State queries; the stand-in asks GL directly. */
public class GLSMQueries {
    public static int glGetInteger(int name) { return GL11.glGetInteger(name); }
}
