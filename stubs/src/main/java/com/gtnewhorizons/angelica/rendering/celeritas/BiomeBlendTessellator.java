// Stand-in for Angelica (host, not served): the biome blender Angelica's mixin adds to the tessellator.
package com.gtnewhorizons.angelica.rendering.celeritas;

public interface BiomeBlendTessellator {
    /** The blender of the chunk being meshed, or null outside meshing. */
    Object angelica$getBiomeBlender();
}
