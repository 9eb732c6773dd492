/*
 * Two static checks that the terminal code shares: the server's tick count, used as a polling
 * clock, and whether a player may inspect a loaded position nearby.
 */
package com.velvelia.gtsr.common.terminal;

import com.cleanroommc.modularui.factory.PosGuiData;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;

/** Shared checks of the terminal sessions: local access to a position, and the server's tick. */
public final class TerminalServerSessions {

    private TerminalServerSessions() {}

    /** The server's tick count, the clock sessions poll by; 0 where no server runs. */
    public static long currentServerTick() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        return server == null ? 0L : server.func_71259_af();
    }

    /**
     * A living player in the position's world, with the position loaded and within the squared
     * distance. It reads only the player and the world, so it holds on the client as well.
     */
    public static boolean canInspectLocalPosition(EntityPlayer player, PosGuiData data, double maxSquaredDistance) {
        // The null checks come first so the later calls never dereference null. The world test
        // compares references, so a player whose world is a different World object fails.
        if (player == null || data == null || player.field_70128_L || data.getWorld() == null
            || player.field_70170_p != data.getWorld()
            || !data.getWorld().func_72899_e(data.getX(), data.getY(), data.getZ())) return false;
        // The limit is squared, so a reach of 8 blocks is passed as 64.
        return data.getSquaredDistance(player) <= maxSquaredDistance;
    }
}
