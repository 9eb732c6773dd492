// Stand-in for Minecraft mob AI (host, not served): turns on whoever last hurt the mob; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityCreature;

public class EntityAIHurtByTarget extends EntityAITarget {
    private final boolean field_75312_a;
    private int field_142052_b;

    public EntityAIHurtByTarget(EntityCreature owner, boolean callHelp) {
        super(owner, false);
        // Unlike Minecraft, callHelp is never read, so nearby mobs of the owner's kind are not
        // called.
        field_75312_a = callHelp;
        func_75248_a(1);
    }

    @Override
    public boolean func_75250_a() {
        return field_75299_d.func_142015_aE() != field_142052_b && func_75296_a(field_75299_d.func_70643_av());
    }

    @Override
    public void func_75249_e() {
        field_75299_d.func_70624_b(field_75299_d.func_70643_av());
        field_142052_b = field_75299_d.func_142015_aE();
    }
}
