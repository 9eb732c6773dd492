// Stand-in for Minecraft mob AI (host, not served): now and then walks to a nearby spot; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityCreature;

public class EntityAIWander extends EntityAIBase {
    private final EntityCreature field_75457_a;
    private final double field_75456_e;

    public EntityAIWander(EntityCreature creature, double speed) {
        field_75457_a = creature;
        field_75456_e = speed;
        func_75248_a(1);
    }

    @Override
    public boolean func_75250_a() { return field_75457_a.func_70681_au().nextInt(120) == 0; }

    @Override
    public boolean func_75253_b() { return field_75457_a.func_70605_aq().func_75640_a(); }

    @Override
    public void func_75249_e() {
        // Minecraft paths to a spot up to 7 blocks higher or lower; this stub keeps the mob's
        // height.
        double x = field_75457_a.field_70165_t + field_75457_a.func_70681_au().nextInt(21) - 10;
        double z = field_75457_a.field_70161_v + field_75457_a.func_70681_au().nextInt(21) - 10;
        field_75457_a.func_70605_aq().func_75642_a(x, field_75457_a.field_70163_u, z, field_75456_e);
    }
}
