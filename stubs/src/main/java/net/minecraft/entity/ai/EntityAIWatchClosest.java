// Stand-in for Minecraft mob AI (host, not served): now and then looks at the closest entity of a kind; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;

public class EntityAIWatchClosest extends EntityAIBase {
    private final EntityLiving field_75332_b;
    private final Class<?> field_75329_f;
    private final float field_75333_c;
    private Entity field_75334_a;
    private int field_75330_d;

    public EntityAIWatchClosest(EntityLiving entity, Class<?> watched, float maxDistance) {
        field_75332_b = entity;
        field_75329_f = watched;
        field_75333_c = maxDistance;
        func_75248_a(2);
    }

    @Override
    public boolean func_75250_a() {
        if (field_75332_b.func_70681_au().nextFloat() >= 0.02F) return false;
        // Minecraft watches the mob's attack target first, if it has one, and searches only 3
        // blocks up and down; this stub does neither.
        field_75334_a = null;
        double best = field_75333_c * field_75333_c;
        for (Entity entity : field_75332_b.field_70170_p.field_72996_f) {
            if (entity == field_75332_b || !field_75329_f.isInstance(entity)) continue;
            double distance = field_75332_b.func_70068_e(entity);
            if (distance <= best) {
                best = distance;
                field_75334_a = entity;
            }
        }
        return field_75334_a != null;
    }

    @Override
    public boolean func_75253_b() {
        return field_75334_a.func_70089_S() && field_75332_b.func_70068_e(field_75334_a) <= field_75333_c * field_75333_c && field_75330_d > 0;
    }

    @Override
    public void func_75249_e() { field_75330_d = 40 + field_75332_b.func_70681_au().nextInt(40); }

    @Override
    public void func_75246_d() {
        double dx = field_75334_a.field_70165_t - field_75332_b.field_70165_t;
        double dz = field_75334_a.field_70161_v - field_75332_b.field_70161_v;
        // Minecraft turns through the look helper, pitch included.
        field_75332_b.field_70759_as = (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
        --field_75330_d;
    }
}
