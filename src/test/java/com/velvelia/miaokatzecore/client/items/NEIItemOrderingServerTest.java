/*
 * Checks that a dedicated-server start never installs the catalogue ordering, so NEI's
 * config-loaded event changes nothing and NEI's sort keeps numeric-id order. It reuses the client
 * test's register and sorted helpers, so the ids are the same four: 1, 300, 5001 and 5002.
 */
package com.velvelia.miaokatzecore.client.items;

import static com.velvelia.miaokatzecore.client.items.NEIItemOrderingTest.register;
import static com.velvelia.miaokatzecore.client.items.NEIItemOrderingTest.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import codechicken.nei.event.NEIConfigsLoadedEvent;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.item.Item;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;

/** A start is one process, so the server half of the NEI ordering runs in a JVM of its own. */
class NEIItemOrderingServerTest {
    @Test
    void dedicatedServerLeavesNeiOrderingByNumericId() throws Exception {
        Item stone = new Item(), dust = new Item(), gear = new Item(), other = new Item();
        register(stone, dust, gear, other);
        // A dedicated server has no NEI: nothing listens when NEI's configs load, and NEI's own
        // sorters (with no item owners read) order by numeric id.
        MinecraftServer.start(Side.SERVER);
        MinecraftForge.EVENT_BUS.post(new NEIConfigsLoadedEvent());
        // Ids 1, 300, 5001 and 5002 give stone, other, dust, gear, even though the catalogue lists
        // gear before dust.
        assertEquals(List.of(stone, other, dust, gear), sorted(other, gear, dust, stone));
    }
}
