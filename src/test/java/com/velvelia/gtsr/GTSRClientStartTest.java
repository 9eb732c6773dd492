/*
 * Starts the client side and reads the start log to check that the core mod is constructed before
 * the addon. It also checks that the addon's proxy is the client proxy, that its item list is
 * filled and that the start finished.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.main.ClientProxy;
import com.velvelia.gtsr.main.GTSteamReborn;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.server.MinecraftServer;

/** The client start loads the addon after the core with the client proxy and registers the same items. */
class GTSRClientStartTest {
    @Test
    void clientStartLoadsGtsrAfterTheCoreWithItsClientProxy() throws Exception {
        MinecraftServer server = MinecraftServer.start(Side.CLIENT);
        List<String> log = server.log();
        // Comparing the indexOf results compares where the two construction lines appear in the
        // log; the smaller index was constructed first.
        assertTrue(log.indexOf("Constructed mod miaokatzecore (VELVELIA Core 0.2.6)")
                < log.indexOf("Constructed mod gtsr (GT Steam Reborn 0.2.6)"));
        assertSame(ClientProxy.class, GTSteamReborn.proxy.getClass());
        assertTrue(GTSRItemList.SteamEntangledSingularity.hasBeenSet());
        assertTrue(log.contains("Passed server started"));
    }
}
