// Stand-in for Minecraft mob AI (host, not served): now and then targets the nearest entity of a kind in range; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityCreature;
import net.minecraft.entity.EntityLivingBase;

public class EntityAINearestAttackableTarget extends EntityAITarget {
    private final Class<?> field_75307_b;
    private final int field_75308_c;
    private EntityLivingBase field_75309_a;

    public EntityAINearestAttackableTarget(EntityCreature owner, Class<?> targetClass, int chance, boolean checkSight) {
        super(owner, checkSight);
        field_75307_b = targetClass;
        field_75308_c = chance;
        func_75248_a(1);
    }

    @Override
    public boolean func_75250_a() {
        if (field_75308_c > 0 && field_75299_d.func_70681_au().nextInt(field_75308_c) != 0) return false;
        double range = func_111175_f();
        field_75309_a = null;
        double best = range * range;
        // Minecraft only searches a box reaching four blocks up and down; here any loaded entity
        // within the follow range in every direction counts.
        for (Entity entity : field_75299_d.field_70170_p.field_72996_f) {
            if (!field_75307_b.isInstance(entity) || !(entity instanceof EntityLivingBase)) continue;
            EntityLivingBase living = (EntityLivingBase) entity;
            double distance = field_75299_d.func_70068_e(living);
            if (distance <= best && func_75296_a(living)) {
                best = distance;
                field_75309_a = living;
            }
        }
        return field_75309_a != null;
    }

    @Override
    public void func_75249_e() { field_75299_d.func_70624_b(field_75309_a); }
}
