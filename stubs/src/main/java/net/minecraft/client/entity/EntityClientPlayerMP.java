// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/** The local player; in the host it sits below EntityPlayerSP (and AbstractClientPlayer) on EntityPlayer. */
public class EntityClientPlayerMP extends EntityPlayer {
    public final NetHandlerPlayClient field_71174_a;

    public EntityClientPlayerMP(Minecraft minecraft, World world, NetHandlerPlayClient connection) {
        // With no session here, the profile is named Player and has a null id.
        this(minecraft, world, connection, new GameProfile(null, "Player"));
    }

    /** The player of the session's profile (the one the server knows it by). */
    public EntityClientPlayerMP(Minecraft minecraft, World world, NetHandlerPlayClient connection, GameProfile profile) {
        super(world, profile);
        field_71174_a = connection;
    }

    /** The client's player runs no commands itself; it sends them to the server. */
    @Override public boolean func_70003_b(int level, String command) { return level <= 0; }
}
