// Stand-in for the Minecraft client (host, not served): the white cloud particle.
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class EntityCloudFX extends EntityFX {
    public EntityCloudFX(World world, double x, double y, double z, double vx, double vy, double vz) {
        super(world, x, y, z, vx, vy, vz);
    }
}
