/*
 * Starts a server with one player and uses the spot two blocks along x from them as the chest
 * position. The first test unseals a chest by using it and checks the reward tier given when it
 * was placed. It then opens the chest's 54-slot screen, shift-moves a stack out and back, and
 * watches the viewer count follow open and close. The second test places a chest further along x
 * and checks the refusals: a solid block above it, a player out of reach, and the plain chest
 * window when the route flag is off.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cleanroommc.modularui.screen.ModularScreen;
import com.velvelia.gtsr.common.blocks.BlocksGTSR;
import com.velvelia.gtsr.common.dimension.prosperity.encounter.TileEntityUnsealedChest;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreRegistry;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.gui.mui2.inventory.UnsealedChestFactory;
import com.velvelia.gtsr.common.gui.mui2.inventory.UnsealedChestModularContainer;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;

/** The ruins' chests from the start: unsealing begins the one reward, the chest's screen holds 54 slots and a viewer lease. */
class UnsealedChestTest {
    static MinecraftServer server;
    static EntityPlayerMP looter;
    static WorldServer world;
    /**
     * Each test offsets from this spot along x, so their chests never share a block.
     */
    static int x, y, z;

    @BeforeAll
    static void start() throws Exception {
        server = MinecraftServer.start(Side.SERVER);
        looter = server.addPlayer("Looter");
        world = server.func_71218_a(0);
        x = (int) looter.field_70165_t + 2;
        y = (int) looter.field_70163_u;
        z = (int) looter.field_70161_v;
    }

    /**
     * Used both to unseal a chest and to open one, always as the looter.
     */
    static boolean use(int atX) {
        return world.func_147439_a(atX, y, z).func_149727_a(world, atX, y, z, looter, 1, 0.5F, 0.5F, 0.5F);
    }

    @Test
    void unsealingBeginsTheOneRewardAndTheChestScreenMovesItemsAndHoldsAViewerLease() {
        world.func_147465_d(x, y, z, LoreRegistry.sealedChest, 2, 3);
        use(x);
        assertSame(LoreRegistry.unsealedChest, world.func_147439_a(x, y, z));
        TileEntityUnsealedChest chest = (TileEntityUnsealedChest) world.func_147438_o(x, y, z);
        assertEquals(2, chest.getRewardTier());
        // A reward that has already begun refuses another, even at a different tier.
        assertFalse(chest.beginReward(3));

        chest.func_70299_a(0, new ItemStack(LoreRegistry.oathFragment, 5));
        use(x);
        UnsealedChestModularContainer container = (UnsealedChestModularContainer) looter.field_71070_bA;
        assertEquals(UnsealedChestModularContainer.TOTAL_SLOTS, container.field_75151_b.size());
        // The tick comes before the viewer count is read, so the lease is checked as the server
        // sees it after the screen has opened.
        server.tick();
        assertEquals(1, chest.getViewerCount());
        // Chest slots shift into the player's inventory from its last slot (the hotbar's last), and back.
        container.func_82846_b(looter, 0);
        assertNull(chest.func_70301_a(0));
        assertEquals(5, looter.field_71071_by.field_70462_a[8].field_77994_a);
        container.func_82846_b(looter, UnsealedChestModularContainer.TOTAL_SLOTS - 1);
        assertEquals(5, chest.func_70301_a(0).field_77994_a);
        ModularScreen.getCurrent().close();
        server.tick();
        assertEquals(0, chest.getViewerCount());
    }

    @Test
    void theChestStaysShutUnderASolidBlockOutOfReachAndOpensThePlainWindowWhenTheRouteIsOff() {
        int at = x + 3;
        world.func_147465_d(at, y, z, LoreRegistry.unsealedChest, 0, 3);
        TileEntityUnsealedChest chest = (TileEntityUnsealedChest) world.func_147438_o(at, y, z);
        // A freshly placed unsealed chest of tier 0 can still begin its reward.
        assertTrue(chest.canBeginReward());
        world.func_147465_d(at, y + 1, z, BlocksGTSR.prosperityStone, 0, 3);
        assertFalse(UnsealedChestFactory.open(looter, chest));
        use(at);
        // The player's own inventory container is still the open one, so nothing was opened.
        assertSame(looter.field_71069_bz, looter.field_71070_bA);
        world.func_147468_f(at, y + 1, z);
        // Twenty blocks along x puts the looter out of reach; afterwards they are moved back to
        // two blocks away for the route test.
        looter.func_70107_b(at + 20, y, z);
        assertFalse(UnsealedChestFactory.open(looter, chest));
        looter.func_70107_b(at - 2, y, z);

        Mui2TerminalRoutes.unsealedChest = false;
        use(at);
        // The flag is set back at once, so later code sees its default.
        Mui2TerminalRoutes.unsealedChest = true;
        assertSame(chest, ((ContainerChest) looter.field_71070_bA).func_85151_d());
        assertEquals(1, chest.getViewerCount());
        // Closing the plain window also gives up the viewer lease.
        looter.func_71053_j();
        assertEquals(0, chest.getViewerCount());
    }
}
