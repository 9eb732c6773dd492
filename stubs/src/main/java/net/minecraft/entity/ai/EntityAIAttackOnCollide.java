// Stand-in for Minecraft mob AI (host, not served): goes for the attack target and hits it in reach; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityCreature;
import net.minecraft.entity.EntityLivingBase;

public class EntityAIAttackOnCollide extends EntityAIBase {
    private final EntityCreature field_75441_b;
    private final Class<?> field_75444_h;
    private final double field_75440_e;
    private final boolean field_75437_f;
    private int field_75439_d;

    public EntityAIAttackOnCollide(EntityCreature attacker, Class<?> targetClass, double speed, boolean longMemory) {
        field_75441_b = attacker;
        field_75444_h = targetClass;
        field_75440_e = speed;
        field_75437_f = longMemory;
        func_75248_a(3);
    }

    @Override
    public boolean func_75250_a() {
        EntityLivingBase target = field_75441_b.func_70638_az();
        // The host's version also needs the navigator to find a path to the target.
        return target != null && target.func_70089_S() && (field_75444_h == null || field_75444_h.isInstance(target));
    }

    @Override
    public boolean func_75253_b() {
        EntityLivingBase target = field_75441_b.func_70638_az();
        return target != null && target.func_70089_S();
    }

    @Override
    public void func_75251_c() { field_75441_b.func_70605_aq().func_75642_a(field_75441_b.field_70165_t, field_75441_b.field_70163_u, field_75441_b.field_70161_v, 0); }

    @Override
    public void func_75246_d() {
        EntityLivingBase target = field_75441_b.func_70638_az();
        // This steers straight through the move helper; the host paths with the navigator, looks
        // at the target and swings any held item.
        field_75441_b.func_70605_aq().func_75642_a(target.field_70165_t, target.field_70163_u, target.field_70161_v, field_75440_e);
        field_75439_d = Math.max(field_75439_d - 1, 0);
        double reach = field_75441_b.field_70130_N * 2.0F * field_75441_b.field_70130_N * 2.0F + target.field_70130_N;
        if (field_75441_b.func_70092_e(target.field_70165_t, target.field_70121_D.field_72338_b, target.field_70161_v) <= reach
                && field_75439_d <= 0) {
            field_75439_d = 20;
            field_75441_b.func_70652_k(target);
        }
    }
}
