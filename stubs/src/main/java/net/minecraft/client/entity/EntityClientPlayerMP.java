// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

/** The local player; in the host it sits below EntityPlayerSP and EntityPlayer. */
public class EntityClientPlayerMP extends EntityLivingBase {
    public final NetHandlerPlayClient field_71174_a;

    public EntityClientPlayerMP(Minecraft minecraft, World world, NetHandlerPlayClient connection) {
        super(world);
        field_71174_a = connection;
    }
}
