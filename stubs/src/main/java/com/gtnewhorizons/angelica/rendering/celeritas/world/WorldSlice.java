// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.rendering.celeritas.world;

import net.minecraft.world.IBlockAccess;

/** The block view a chunk-meshing task reads. */
public abstract class WorldSlice implements IBlockAccess {
}
