// Stand-in for Minecraft entities (host, not served): creatures that walk about; SRG member names.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class EntityCreature extends EntityLiving {
    public EntityCreature(World world) {
        super(world);
    }
}
