// Stand-in for Minecraft mob AI (host, not served): keeps a mob afloat in water; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityLiving;

/** The stand-in's worlds hold no water, so the mob never needs to swim. */
public class EntityAISwimming extends EntityAIBase {
    private final EntityLiving field_75373_a;

    public EntityAISwimming(EntityLiving entity) {
        field_75373_a = entity;
        func_75248_a(4);
    }

    /**
     * Minecraft's returns true in water or lava.
     */
    @Override public boolean func_75250_a() { return false; }
}
