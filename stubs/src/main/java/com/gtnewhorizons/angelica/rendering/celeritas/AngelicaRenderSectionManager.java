// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.rendering.celeritas;

import net.minecraft.client.multiplayer.WorldClient;

import org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager;

/**
 * Angelica's section manager for one client world. Its class file is what the coremod looks for
 * before it lists the slice shader and mesh mixins.
 */
public class AngelicaRenderSectionManager extends RenderSectionManager {
    private final WorldClient world;

    public AngelicaRenderSectionManager(WorldClient world) {
        this.world = world;
    }
}
