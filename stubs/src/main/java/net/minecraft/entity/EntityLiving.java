// Stand-in for Minecraft entities (host, not served): mobs with AI tasks, an attack target and sounds; SRG member names.
package net.minecraft.entity;

import net.minecraft.entity.ai.EntityAITasks;
import net.minecraft.entity.ai.EntityMoveHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/** A mob whose AI is enabled runs its target tasks, then its tasks, then moves, each tick. */
public abstract class EntityLiving extends EntityLivingBase {
    protected int field_70728_aV;
    public final EntityAITasks field_70714_bg = new EntityAITasks();
    public final EntityAITasks field_70715_bh = new EntityAITasks();
    private EntityLivingBase field_70696_bz;
    private EntityMoveHelper field_70765_h;

    public EntityLiving(World world) {
        super(world);
    }

    @Override
    protected void func_110147_ax() {
        super.func_110147_ax();
        // Follow range stays at its default of 32 here; the host sets its base to 16.
        func_110140_aT().func_111150_b(SharedMonsterAttributes.field_111265_b);
    }

    public EntityMoveHelper func_70605_aq() {
        if (field_70765_h == null) field_70765_h = new EntityMoveHelper(this);
        return field_70765_h;
    }

    public EntityLivingBase func_70638_az() { return field_70696_bz; }

    public void func_70624_b(EntityLivingBase target) { field_70696_bz = target; }

    protected boolean func_70650_aV() { return false; }

    protected String func_70639_aQ() { return null; }

    protected String func_70621_aR() { return "game.neutral.hurt"; }

    protected String func_70673_aS() { return "game.neutral.die"; }

    /** Spawned by the world or an egg: nothing to set up by default. */
    public IEntityLivingData func_110161_a(IEntityLivingData data) { return data; }

    @Override
    protected int func_70693_a(EntityPlayer player) { return field_70728_aV > 0 ? field_70728_aV + func_70681_au().nextInt(3) : 0; }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (field_70170_p != null && !field_70170_p.field_72995_K && func_70089_S() && func_70650_aV()) {
            field_70715_bh.func_75774_a();
            field_70714_bg.func_75774_a();
            func_70605_aq().func_75641_c();
        }
    }
}
