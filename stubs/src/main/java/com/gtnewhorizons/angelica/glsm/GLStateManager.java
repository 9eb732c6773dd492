// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm;

import com.gtnewhorizons.angelica.glsm.states.TextureUnitArray;

/** Angelica's cached GL state. The stand-in keeps no cache. */
public class GLStateManager {
    public static int MAX_TEXTURE_UNITS = 8;
    private static final Context CONTEXT = new Context();

    /**
     * Always false here; Angelica returns true when caching is on.
     */
    public static boolean isCachingEnabled() { return false; }

    public static Context ctx() { return CONTEXT; }

    public static class Context {
        public final TextureUnitArray textures = new TextureUnitArray();
        public int clientActiveTextureUnit;
    }
}
