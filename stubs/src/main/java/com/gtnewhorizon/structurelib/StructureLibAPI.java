// Stand-in for StructureLib (host, not served): hint particles, which only a client draws.
package com.gtnewhorizon.structurelib;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public final class StructureLibAPI {
    private StructureLibAPI() {}

    /** Shows a ghost block at the position on the client; the server stand-in has no client to draw it. */
    public static boolean hintParticle(World world, int x, int y, int z, Block block, int meta) { return true; }
}
