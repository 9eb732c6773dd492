/*
 * Defines a hostile mob that swims, attacks players on contact, wanders and looks around, and
 * targets players and whatever hurts it, with its own idle, hurt, death and attack sounds. At
 * spawn it stores a band ordinal from EntityGearPigeon.currentBandOrdinal in watched data slot 16
 * and keeps it across saves under GtsrSpawnBand. Dying is handed to a ProsperityDeathLifecycle: it
 * captures a value at death, advances each dying tick, is saved and read with the entity, and is
 * queried for the animation tick count and alpha.
 */
package com.velvelia.gtsr.common.dimension.prosperity.entity;

import net.minecraft.entity.Entity;
import net.minecraft.entity.IEntityLivingData;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.EntityAIAttackOnCollide;
import net.minecraft.entity.ai.EntityAIHurtByTarget;
import net.minecraft.entity.ai.EntityAILookIdle;
import net.minecraft.entity.ai.EntityAINearestAttackableTarget;
import net.minecraft.entity.ai.EntityAISwimming;
import net.minecraft.entity.ai.EntityAIWander;
import net.minecraft.entity.ai.EntityAIWatchClosest;
import net.minecraft.entity.monster.EntityMob;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

public class EntitySlagRidgeHunter extends EntityMob implements ProsperityDeathVisual {

    /**
     * One lifecycle per entity; the entity passes itself on each call.
     */
    private final ProsperityDeathLifecycle deathLifecycle = new ProsperityDeathLifecycle();
    private static final int DATA_SPAWN_BAND = 16;
    private static final String TAG_SPAWN_BAND = "GtsrSpawnBand";

    public EntitySlagRidgeHunter(World world) {
        super(world);
        func_70105_a(0.6F, 1.9F);
        field_70714_bg.func_75776_a(0, new EntityAISwimming(this));
        // When tasks conflict, lower numbers win, so the attack task (2) outranks wandering (4)
        // and the look tasks (6 and 7).
        field_70714_bg.func_75776_a(2, new EntityAIAttackOnCollide(this, EntityPlayer.class, 1.0D, false));
        field_70714_bg.func_75776_a(4, new EntityAIWander(this, 1.0D));
        field_70714_bg.func_75776_a(6, new EntityAIWatchClosest(this, EntityPlayer.class, 8.0F));
        field_70714_bg.func_75776_a(7, new EntityAILookIdle(this));
        field_70715_bh.func_75776_a(1, new EntityAIHurtByTarget(this, true));
        // Retaliating against an attacker (1) takes precedence over picking the nearest player
        // (2).
        field_70715_bh.func_75776_a(2, new EntityAINearestAttackableTarget(this, EntityPlayer.class, 0, true));
    }

    @Override protected boolean func_70650_aV() { return true; }
    @Override protected String func_70639_aQ() { return "gtsr:creature.slag_ridge_hunter.idle"; }
    @Override protected String func_70621_aR() { return "gtsr:creature.slag_ridge_hunter.hurt"; }
    @Override protected String func_70673_aS() { return "gtsr:creature.slag_ridge_hunter.death"; }

    @Override
    public boolean func_70652_k(Entity target) {
        boolean hit = super.func_70652_k(target);
        // The attack sound plays only on a successful hit and only on the server side.
        if (hit && !field_70170_p.field_72995_K)
            field_70170_p.func_72908_a(field_70165_t, field_70163_u, field_70161_v, "gtsr:creature.slag_ridge_hunter.attack",
                0.55F, 0.9F);
        return hit;
    }

    @Override
    protected void func_110147_ax() {
        super.func_110147_ax();
        // Three base attribute values are overridden after the superclass registers its defaults.
        func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(14.0D);
        func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.26D);
        func_110148_a(SharedMonsterAttributes.field_111264_e).func_111128_a(3.0D);
    }

    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        // Slot 16 holds the spawn band as a byte and stays 0 until spawn setup or loading writes
        // it; slot 31 is registered with an int 0.
        field_70180_af.func_75682_a(DATA_SPAWN_BAND, (byte) 0);
        field_70180_af.func_75682_a(31, 0);
    }

    @Override
    public IEntityLivingData func_110161_a(IEntityLivingData livingData) {
        IEntityLivingData data = super.func_110161_a(livingData);
        // The band comes from the entity's x and z at spawn time and is not recomputed afterwards.
        field_70180_af.func_75692_b(DATA_SPAWN_BAND,
            (byte) EntityGearPigeon.currentBandOrdinal(field_70170_p, field_70165_t, field_70161_v));
        return data;
    }
    public int getSpawnBandOrdinal() { return field_70180_af.func_75683_a(DATA_SPAWN_BAND); }

    @Override
    public void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        deathLifecycle.write(this, tag);
        // Saved as a byte to match the type of the watched slot.
        tag.func_74774_a(TAG_SPAWN_BAND, (byte) getSpawnBandOrdinal());
    }

    @Override
    public void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        deathLifecycle.read(this, tag);
        // Applied only when the key exists, so a tag without it leaves the band at 0.
        if (tag.func_74764_b(TAG_SPAWN_BAND))
            field_70180_af.func_75692_b(DATA_SPAWN_BAND, tag.func_74771_c(TAG_SPAWN_BAND));
    }

    @Override
    public void func_70645_a(DamageSource source) {
        // The captured value is computed for field_70717_bb only while field_70718_bc is positive,
        // and is 0 otherwise; it is captured before the superclass death handling runs.
        deathLifecycle.capture(field_70718_bc > 0 ? func_70693_a(field_70717_bb) : 0);
        super.func_70645_a(source);
    }

    @Override
    protected void func_70609_aI() {
        // There is no superclass call here, so each dying tick does only what the lifecycle does.
        deathLifecycle.tick(this);
    }

    @Override public int getDeathAnimationTicks() { return deathLifecycle.ticks(this); }

    @Override public int getDeathAnimationDuration() { return 100; }
    @Override public int getDeathAnimationHoldTicks() { return 12; }
    @Override public boolean isGoldenDeath() { return false; }

    @Override
    public float getDeathAlpha(float partialTicks) {
        // partialTicks is passed through so the lifecycle can give an alpha between whole ticks.
        return deathLifecycle.alpha(this, partialTicks);
    }
}
