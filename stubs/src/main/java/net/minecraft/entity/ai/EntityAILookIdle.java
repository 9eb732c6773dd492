// Stand-in for Minecraft mob AI (host, not served): now and then looks about; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityLiving;

public class EntityAILookIdle extends EntityAIBase {
    private final EntityLiving field_75258_a;
    private double field_75256_b;
    private int field_75257_d;

    public EntityAILookIdle(EntityLiving entity) {
        field_75258_a = entity;
        func_75248_a(3);
    }

    @Override public boolean func_75250_a() { return field_75258_a.func_70681_au().nextFloat() < 0.02F; }

    @Override public boolean func_75253_b() { return field_75257_d >= 0; }

    @Override
    public void func_75249_e() {
        field_75256_b = Math.PI * 2.0D * field_75258_a.func_70681_au().nextDouble();
        field_75257_d = 20 + field_75258_a.func_70681_au().nextInt(20);
    }

    @Override
    public void func_75246_d() {
        --field_75257_d;
        // Minecraft turns the head there through the look helper, 10 degrees a tick at most; here
        // it snaps.
        field_75258_a.field_70759_as = (float) Math.toDegrees(field_75256_b);
    }
}
