// Stand-in for Minecraft (host, not served): the kind and cause of damage; SRG member names.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class DamageSource {
    public final String field_76373_n;
    private boolean field_76374_o;
    private boolean field_82730_x;
    private boolean field_76382_s;
    private boolean field_76378_k;

    public DamageSource(String type) {
        field_76373_n = type;
    }

    /** A mob's melee hit. */
    public static DamageSource func_76358_a(net.minecraft.entity.EntityLivingBase mob) { return new EntityDamageSource("mob", mob); }

    /** A projectile hit, caused by its shooter. */
    public static DamageSource func_76354_b(Entity projectile, Entity shooter) {
        return new EntityDamageSourceIndirect("indirectMagic", projectile, shooter).func_76348_h().func_82726_p();
    }

    /** Damage from an explosion, caused by its exploder when it has one. */
    public static DamageSource func_94539_a(net.minecraft.world.Explosion explosion) {
        // Minecraft also scales explosion damage with difficulty and credits a primed TNT's placer
        // rather than the TNT.
        return explosion != null && explosion.field_77283_e != null
                ? new EntityDamageSource("explosion.player", explosion.field_77283_e).func_94540_d()
                : new DamageSource("explosion").func_94540_d();
    }

    public DamageSource func_94540_d() { field_76378_k = true; return this; }

    public DamageSource func_76348_h() { field_76374_o = true; return this; }

    public DamageSource func_76349_b() { field_76382_s = true; return this; }

    public DamageSource func_82726_p() { field_82730_x = true; return this; }

    /** Who caused the damage (the shooter of a projectile). */
    public Entity func_76346_g() { return null; }

    public Entity func_76364_f() { return func_76346_g(); }
}
