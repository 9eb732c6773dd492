package com.velvelia.miaokatzecore.client.bq;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;

/**
 * Returns whether the client is connected to its own integrated server over a local channel.
 */
public final class SharedQuestDatabase {
    private SharedQuestDatabase() {
    }

    /**
     * A null handler gives false before its channel is queried.
     */
    public static boolean isLocalHost() {
        Minecraft minecraft = Minecraft.func_71410_x();
        NetHandlerPlayClient handler = minecraft.func_147114_u();
        return minecraft.func_71387_A() && handler != null && handler.func_147298_b().func_150731_c();
    }
}
