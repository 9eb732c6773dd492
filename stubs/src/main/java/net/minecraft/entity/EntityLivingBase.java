// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.entity;

import net.minecraft.world.World;

public class EntityLivingBase extends Entity {
    public EntityLivingBase(World world) {
        super(world);
    }
}
