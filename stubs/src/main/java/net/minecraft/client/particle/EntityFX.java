// Stand-in for the Minecraft client (host, not served): a particle, an entity of the client's world.
package net.minecraft.client.particle;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityFX extends Entity {
    protected float field_70544_f = 1.0F;

    public EntityFX(World world, double x, double y, double z, double vx, double vy, double vz) {
        super(world);
        func_70107_b(x, y, z);
        field_70159_w = vx;
        field_70181_x = vy;
        field_70179_y = vz;
    }

    /** Scales the particle (its size on screen); returns it. */
    public EntityFX func_70541_f(float scale) {
        field_70544_f *= scale;
        return this;
    }

    /** The particle's scale (a field the host's renderers read). */
    public float scale() { return field_70544_f; }

    @Override protected void func_70088_a() {}

    @Override protected void func_70037_a(NBTTagCompound tag) {}

    @Override protected void func_70014_b(NBTTagCompound tag) {}
}
