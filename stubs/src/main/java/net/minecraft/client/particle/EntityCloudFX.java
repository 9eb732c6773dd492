// Stand-in for the Minecraft client (host, not served): the white cloud particle.
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class EntityCloudFX extends EntityFX {
    /** The scale taken at construction; rendering sizes the cloud from it. */
    float field_70569_a;

    public EntityCloudFX(World world, double x, double y, double z, double vx, double vy, double vz) {
        super(world, x, y, z, vx, vy, vz);
        field_70569_a = field_70544_f;
    }

    @Override public float scale() { return field_70569_a; }
}
