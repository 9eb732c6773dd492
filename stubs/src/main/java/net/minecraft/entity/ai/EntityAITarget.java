// Stand-in for Minecraft mob AI (host, not served): the base of tasks that choose an attack target; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityCreature;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.player.EntityPlayer;

public abstract class EntityAITarget extends EntityAIBase {
    protected final EntityCreature field_75299_d;
    protected boolean field_75297_f;

    public EntityAITarget(EntityCreature owner, boolean checkSight) {
        field_75299_d = owner;
        field_75297_f = checkSight;
    }

    protected double func_111175_f() { return field_75299_d.func_110148_a(SharedMonsterAttributes.field_111265_b).func_111126_e(); }

    /** Keeps the target while it lives, is in follow range and is not an invulnerable player. */
    @Override
    public boolean func_75253_b() {
        EntityLivingBase target = field_75299_d.func_70638_az();
        if (target == null || !target.func_70089_S()) return false;
        double range = func_111175_f();
        if (field_75299_d.func_70068_e(target) > range * range) return false;
        return !(target instanceof EntityPlayer && ((EntityPlayer) target).field_71075_bZ.field_75102_a);
    }

    @Override
    public void func_75251_c() { field_75299_d.func_70624_b(null); }

    /**
     * Unlike Minecraft, checkSight is never read, so no line-of-sight, team, owner or home-area
     * test is made.
     */
    protected boolean func_75296_a(EntityLivingBase target) {
        if (target == null || target == field_75299_d || !target.func_70089_S()) return false;
        return !(target instanceof EntityPlayer && ((EntityPlayer) target).field_71075_bZ.field_75102_a);
    }
}
