/*
 * Static checks on whether a server-side player is still tied to its connection. Each overload
 * narrows the player to EntityPlayerMP and ends in the last one, which returns true only when
 * every link holds and the player is in the online list.
 */
package com.velvelia.gtsr.common.network;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.util.FakePlayer;

public final class ServerPacketAuthority {

    private ServerPacketAuthority() {}

    public static NetHandlerPlayServer connection(EntityPlayer player) {
        return player instanceof EntityPlayerMP ? ((EntityPlayerMP) player).field_71135_a : null;
    }

    public static boolean isCurrentPlayer(EntityPlayer player, NetHandlerPlayServer connection) {
        return player instanceof EntityPlayerMP && isCurrentPlayer((EntityPlayerMP) player, connection);
    }

    public static boolean isCurrentPlayer(EntityPlayer player) {
        return player instanceof EntityPlayerMP
            && isCurrentPlayer((EntityPlayerMP) player, ((EntityPlayerMP) player).field_71135_a);
    }

    public static boolean isCurrentPlayer(EntityPlayerMP player, NetHandlerPlayServer connection) {
        // Handler and player must reference each other both ways, so a handler passed in for
        // another player fails, and FakePlayer instances are always rejected.
        if (player == null || player.field_70128_L || player instanceof FakePlayer || connection == null
            || player.field_71135_a != connection
            || connection.field_147369_b != player
            || connection.field_147371_a == null
            || !connection.field_147371_a.func_150724_d()
            || player.field_70170_p == null
            || player.field_70170_p.field_72995_K) {
            return false;
        }

        MinecraftServer server = MinecraftServer.func_71276_C();
        // The server's world for the player's field_71093_bK must be the same object as the
        // player's field_70170_p.
        if (server == null || server.func_71203_ab() == null
            || server.func_71218_a(player.field_71093_bK) != player.field_70170_p) {
            return false;
        }

        // The player must still be in the server's online player list.
        for (Object online : server.func_71203_ab().field_72404_b) {
            // Compared by identity, so a different player object for the same account does not
            // match.
            if (online == player) {
                return true;
            }
        }
        return false;
    }
}
