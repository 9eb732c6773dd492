// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.rendering.celeritas;

import org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager;

/** The Celeritas world renderer, made with the window's GL context: without a window there is none. */
public class CeleritasWorldRenderer {
    private final RenderSectionManager renderSectionManager = new RenderSectionManager();

    public static CeleritasWorldRenderer getInstanceOrNull() { return null; }

    public RenderSectionManager getRenderSectionManager() { return renderSectionManager; }
}
