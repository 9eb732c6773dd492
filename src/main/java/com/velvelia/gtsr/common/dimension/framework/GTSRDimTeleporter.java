/*
 * Places an arriving entity on the column at x=0, z=0 of the destination world, one block above
 * the highest block whose material is not Material.field_151579_a, and ignores the coordinates and
 * yaw passed in; the other overrides only return true or do nothing.
 */
package com.velvelia.gtsr.common.dimension.framework;

import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;

public class GTSRDimTeleporter extends Teleporter {

    private final WorldServer destinationWorld;

    public GTSRDimTeleporter(WorldServer worldServer) {
        super(worldServer);
        this.destinationWorld = worldServer;
    }

    @Override
    public void func_77185_a(Entity entity, double x, double y, double z, float yaw) {
        int surfaceY = findSurfaceY();
        // Adding 0.5 centres the entity on the block, and surfaceY + 1.0 stands it on top of the
        // found block.
        entity.func_70012_b(0.5, surfaceY + 1.0, 0.5, entity.field_70177_z, 0.0f);
        entity.field_70179_y = 0.0;
        entity.field_70181_x = 0.0;
        entity.field_70159_w = 0.0;
    }

    @Override
    public boolean func_77184_b(Entity entity, double x, double y, double z, float yaw) {
        return true;
    }

    @Override
    public boolean func_85188_a(Entity entity) {
        return true;
    }

    @Override
    public void func_85189_a(long worldTime) {}

    private int findSurfaceY() {
        // Scans from func_72940_L() - 1 down to 1; y = 0 is never checked, so an all-matching
        // column yields the fallback of 64.
        for (int y = destinationWorld.func_72940_L() - 1; y > 0; y--) {
            if (destinationWorld.func_147439_a(0, y, 0).func_149688_o() != Material.field_151579_a) {
                return y;
            }
        }
        return 64;
    }
}
