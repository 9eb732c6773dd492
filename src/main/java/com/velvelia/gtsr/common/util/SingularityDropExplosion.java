/*
 * Sets off an explosion of fixed strength 5 at a given point in a world, with no entity given as
 * its source.
 */
package com.velvelia.gtsr.common.util;

import net.minecraft.world.World;

/** The blast a singularity leaves when it is broken out of the world. */
public final class SingularityDropExplosion {

    /** A natural singularity bursts a little harder than TNT. */
    private static final float NATURE_STRENGTH = 5.0F;

    private SingularityDropExplosion() {}

    public static void explodeNature(World world, double x, double y, double z) {
        world.func_72876_a(null, x, y, z, NATURE_STRENGTH, true);
    }
}
