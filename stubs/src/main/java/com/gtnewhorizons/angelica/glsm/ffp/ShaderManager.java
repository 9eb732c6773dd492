// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm.ffp;

import com.gtnewhorizons.angelica.glsm.GLStateManager;

/** Angelica's fixed-function emulation; off in the stand-in. */
public class ShaderManager {
    private static final ShaderManager INSTANCE = new ShaderManager();

    public static boolean isEnabled() { return false; }

    public static ShaderManager getInstance() { return INSTANCE; }

    public boolean isActive() { return false; }

    /** Binds the program matching the current state before a draw. */
    public void preDraw(GLStateManager.Context context) {
    }
}
