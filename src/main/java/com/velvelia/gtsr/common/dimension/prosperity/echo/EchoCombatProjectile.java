/*
 * An exploding projectile shot by an EntityOldEcho. fire() clamps its settings, aims it at a
 * target point and spawns it. On each tick where field_72995_K is clear, it sweeps the segment to
 * its next position, stops at the nearest block or eligible player hit and detonates there.
 * Detonation hurts and pushes eligible players in the blast radius who have a clear line to the
 * impact. It then marks the entity exploded in slot 21 of field_70180_af, and the entity is
 * removed 16 ticks later.
 */
package com.velvelia.gtsr.common.dimension.prosperity.echo;

import cpw.mods.fml.common.registry.IEntityAdditionalSpawnData;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSourceIndirect;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public final class EchoCombatProjectile extends Entity implements IEntityAdditionalSpawnData {

    private EntityOldEcho owner;
    private float damage;
    private double blastRadius;
    private double gravity;
    /**
     * Ticks left: counts down from 100 in flight and is reset to 16 on detonation.
     */
    private int life = 100;

    public EchoCombatProjectile(World world) {
        super(world);
        func_70105_a(0.35f, 0.35f);
    }

    public static void fire(EntityOldEcho owner, double sx, double sy, double sz,
        double tx, double ty, double tz, double speed, float damage, double blastRadius,
        double gravity, int palette) {
        if (owner.field_70170_p.field_72995_K) return;
        EchoCombatProjectile projectile = new EchoCombatProjectile(owner.field_70170_p);
        projectile.owner = owner;
        projectile.damage = damage;
        // Radius is held to 0.5 to 6 and gravity to 0 to 0.1, e.g. a requested radius of 10
        // becomes 6.
        projectile.blastRadius = Math.max(0.5D, Math.min(6.0D, blastRadius));
        projectile.gravity = Math.max(0.0D, Math.min(0.1D, gravity));
        projectile.field_70180_af.func_75692_b(20, palette);
        projectile.func_70107_b(sx, sy, sz);
        double dx = tx - sx;
        double dy = ty - sy;
        double dz = tz - sz;
        // Floored at 0.01 so a target equal to the start cannot divide by zero. For example, an
        // offset of (3, 0, 4) has length 5 and at speed 1 gives motion (0.6, 0, 0.8).
        double length = Math.max(0.01D, Math.sqrt(dx * dx + dy * dy + dz * dz));
        projectile.field_70159_w = dx / length * speed;
        projectile.field_70181_x = dy / length * speed;
        projectile.field_70179_y = dz / length * speed;
        // Chunk coordinates are the floored block position shifted right by 4 (sx = -0.5 gives
        // -1). If the provider reports false, the projectile is never spawned.
        if (owner.field_70170_p.func_72863_F().func_73149_a(
            (int) Math.floor(sx) >> 4, (int) Math.floor(sz) >> 4)) {
            owner.field_70170_p.func_72838_d(projectile);
        }
    }

    @Override
    protected void func_70088_a() {
        // Slot 20 holds the palette (default 1, overwritten by fire) and slot 21 the exploded
        // flag, which stays 0 until detonate sets it to 1.
        this.field_70180_af.func_75682_a(20, Integer.valueOf(1));
        this.field_70180_af.func_75682_a(21, Integer.valueOf(0));
    }

    @Override
    public void writeSpawnData(ByteBuf buffer) {
        buffer.writeLong(func_110124_au().getMostSignificantBits());
        buffer.writeLong(func_110124_au().getLeastSignificantBits());
    }

    @Override
    public void readSpawnData(ByteBuf buffer) {
        field_96093_i = new UUID(buffer.readLong(), buffer.readLong());
    }

    public boolean hasExploded() {
        return this.field_70180_af.func_75679_c(21) != 0;
    }

    public int getPalette() {
        return this.field_70180_af.func_75679_c(20);
    }

    @Override
    public boolean func_70067_L() {
        return false;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // An exploded projectile no longer moves. Where field_72995_K is clear, it is removed once
        // the 16 ticks left by detonate run out.
        if (hasExploded()) {
            if (!field_70170_p.field_72995_K && --life <= 0) func_70106_y();
            return;
        }
        // With field_72995_K set, the entity only advances by its motion, with no collision,
        // gravity or lifetime. All hits are decided where the flag is clear.
        if (field_70170_p.field_72995_K) {
            func_70107_b(field_70165_t + field_70159_w, field_70163_u + field_70181_x,
                field_70161_v + field_70179_y);
            return;
        }
        // Life is decremented before the test, so from 100 the projectile is removed on its 100th
        // flight tick at the latest. It is also removed when the owner is null, fails func_70089_S
        // or is of kind DO02.
        if (--life <= 0 || owner == null || !owner.func_70089_S() || owner.getKind() == EchoKind.DO02) {
            func_70106_y();
            return;
        }
        double nx = field_70165_t + field_70159_w;
        double ny = field_70163_u + field_70181_x;
        double nz = field_70161_v + field_70179_y;
        if (!field_70170_p.func_72863_F().func_73149_a(
            (int) Math.floor(nx) >> 4, (int) Math.floor(nz) >> 4)) {
            func_70106_y();
            return;
        }
        Vec3 from = Vec3.func_72443_a(field_70165_t, field_70163_u, field_70161_v);
        Vec3 to = Vec3.func_72443_a(nx, ny, nz);
        MovingObjectPosition blockHit = field_70170_p.func_72933_a(
            Vec3.func_72443_a(from.field_72450_a, from.field_72448_b, from.field_72449_c),
            Vec3.func_72443_a(to.field_72450_a, to.field_72448_b, to.field_72449_c));
        double impactDistance = blockHit == null ? Double.POSITIVE_INFINITY : from.func_72436_e(blockHit.field_72307_f);
        Vec3 impact = blockHit == null ? null : blockHit.field_72307_f;
        for (Object object : field_70170_p.field_73010_i) {
            EntityPlayer player = (EntityPlayer) object;
            if (!valid(player)) continue;
            // Each player box is grown by 0.2 on every axis. A start point already inside a box
            // fixes the impact at distance 0, which no later hit can beat.
            AxisAlignedBB box = player.field_70121_D.func_72314_b(0.2D, 0.2D, 0.2D);
            MovingObjectPosition hit = box.func_72327_a(from, to);
            if (box.func_72318_a(from)) {
                impactDistance = 0.0D;
                impact = from;
                continue;
            }
            if (hit != null && from.func_72436_e(hit.field_72307_f) < impactDistance) {
                impactDistance = from.func_72436_e(hit.field_72307_f);
                impact = hit.field_72307_f;
            }
        }
        if (impact != null) {
            func_70107_b(impact.field_72450_a, impact.field_72448_b, impact.field_72449_c);
            detonate();
            return;
        }
        func_70107_b(nx, ny, nz);
        // Gravity applies to the next step, e.g. a vertical motion of 0.2 with gravity 0.05
        // becomes 0.15.
        field_70181_x -= gravity;
    }

    private boolean valid(EntityPlayer player) {
        // Players failing func_70089_S, or with field_71075_bZ.field_75098_d set, neither stop the
        // projectile nor take blast damage.
        return player.func_70089_S() && !player.field_71075_bZ.field_75098_d;
    }

    private void detonate() {
        CombatEffects.send(this, 32, 1, 16, getPalette(),
            new CombatGeometry(0, field_70165_t, field_70163_u, field_70161_v, 0, 0, blastRadius, 0));
        field_70170_p.func_72908_a(field_70165_t, field_70163_u, field_70161_v,
            "gtsr:echo.projectile.explode", 1.0F, 0.8F);
        for (Object object : field_70170_p.field_73010_i) {
            EntityPlayer player = (EntityPlayer) object;
            if (!valid(player)) continue;
            // Compares squared distances: with radius 3, a player whose squared distance exceeds 9
            // is skipped.
            if (player.func_70092_e(field_70165_t, field_70163_u, field_70161_v) > blastRadius * blastRadius) {
                continue;
            }
            Vec3 head = Vec3.func_72443_a(player.field_70165_t,
                player.field_70163_u + player.func_70047_e(), player.field_70161_v);
            // The ray runs from a tenth of the motion back along the path to the player's eye
            // height, and any block on it shields the player. The motion is still intact here
            // because it is zeroed only after the loop.
            Vec3 bodyFrom = Vec3.func_72443_a(field_70165_t - field_70159_w * 0.1D,
                field_70163_u - field_70181_x * 0.1D, field_70161_v - field_70179_y * 0.1D);
            if (field_70170_p.func_72933_a(bodyFrom, head) != null) continue;
            boolean hit = player.func_70097_a(DamageSource.func_76354_b(this, owner), damage);
            if (hit && owner.getKind() == EchoKind.DC08 && getPalette() == 3) {
                // The extra hit zeroes field_70172_ad so the first hit does not block it. The
                // finally block restores at least the old value even if the damage call throws.
                int oldInvulnerable = player.field_70172_ad;
                player.field_70172_ad = 0;
                try {
                    player.func_70097_a(new EntityDamageSourceIndirect("mob", this, owner).func_76349_b(), 6.0F);
                } finally {
                    player.field_70172_ad = Math.max(oldInvulnerable, player.field_70172_ad);
                }
                player.func_70690_d(new PotionEffect(Potion.field_76436_u.field_76415_H, 200, 0));
                player.func_70690_d(new PotionEffect(Potion.field_76437_t.field_76415_H, 200, 0));
            }
            if (hit) {
                double dx = player.field_70165_t - field_70165_t;
                double dz = player.field_70161_v - field_70161_v;
                // Pushes 0.25 away from the blast and 0.12 upward, e.g. an offset of (3, 4) gives
                // (0.15, 0.12, 0.2). The 0.1 floor avoids dividing by zero, so a player exactly at
                // the centre gets no horizontal push.
                double length = Math.max(0.1D, Math.sqrt(dx * dx + dz * dz));
                player.func_70024_g(dx / length * 0.25D, 0.12D, dz / length * 0.25D);
                player.field_70133_I = true;
            }
        }
        this.field_70180_af.func_75692_b(21, Integer.valueOf(1));
        field_70179_y = 0;
        field_70181_x = 0;
        field_70159_w = 0;
        life = 16;
    }

    /**
     * Only the palette is saved. Reading sets life to 0, so on the first tick after loading where
     * field_72995_K is clear, the decrement reaches -1 and the entity is removed, exploded or not.
     */
    @Override protected void func_70014_b(NBTTagCompound tag) { tag.func_74768_a("palette", getPalette()); }
    @Override protected void func_70037_a(NBTTagCompound tag) {
        field_70180_af.func_75692_b(20, tag.func_74762_e("palette"));
        life = 0;
    }
}
