// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.entity;

import net.minecraft.world.World;

public class Entity {
    public World field_70170_p;
    public double field_70169_q;
    public double field_70167_r;
    public double field_70166_s;
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    public double field_70142_S;
    public double field_70137_T;
    public double field_70136_U;
    public float field_70177_z;
    public float field_70126_B;

    public Entity(World world) {
        field_70170_p = world;
    }

    /** The packed sky and block light at the entity's block. */
    public int func_70070_b(float partialTicks) {
        return field_70170_p == null ? 0 : field_70170_p.func_72802_i((int) Math.floor(field_70165_t),
                (int) Math.floor(field_70163_u), (int) Math.floor(field_70161_v), 0);
    }
}
