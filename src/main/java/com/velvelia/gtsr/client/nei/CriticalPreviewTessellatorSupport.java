/*
 * Decides whether the preview cache may capture and replay tessellator output. Only the exact
 * Tessellator class qualifies. When Angelica is loaded, it must also not be in Celeritas meshing
 * and must have no biome blender set.
 */
package com.velvelia.gtsr.client.nei;

import com.gtnewhorizons.angelica.rendering.StateAwareTessellator;
import com.gtnewhorizons.angelica.rendering.celeritas.BiomeBlendTessellator;

import cpw.mods.fml.common.Loader;

import net.minecraft.client.renderer.Tessellator;

public final class CriticalPreviewTessellatorSupport {
    private CriticalPreviewTessellatorSupport() {}

    public static boolean allows(Tessellator tessellator) {
        return tessellator.getClass() == Tessellator.class
            && (!Loader.isModLoaded("angelica") || Angelica.allows(tessellator));
    }

    /**
     * Reached only when angelica is loaded, so its classes are resolved only then.
     */
    private static final class Angelica {
        private static boolean allows(Tessellator tessellator) {
            return tessellator instanceof StateAwareTessellator state
                && !state.angelica$isCeleritasMeshing()
                && tessellator instanceof BiomeBlendTessellator blend
                && blend.angelica$getBiomeBlender() == null;
        }
    }
}
