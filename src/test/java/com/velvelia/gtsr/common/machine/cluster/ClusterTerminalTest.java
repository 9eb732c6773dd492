/*
 * Drives the MUI2 cluster terminal from the client. The hub terminal item is used on a cluster
 * built by ClusterTest.rig on a client-side start, named widgets on the current screen are
 * pressed, and each press is followed by four ticks so the command reaches the server and the
 * reply comes back. session() reaches the cluster session sync handler through the player's open
 * container. The checks cover the client-side draft and snapshot as well as the server-side
 * machine, so they show which edits stay local and which ones apply. The last steps send a command
 * from a stale opening and one with a bad payload, and check that both are refused.
 */
package com.velvelia.gtsr.common.machine.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterSessionSyncHandler;
import com.velvelia.gtsr.common.terminal.ClusterTerminalActions;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTUtility;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/** The cluster terminal, opened with the handheld terminal on a built cluster and driven from the client. */
class ClusterTerminalTest {
    /**
     * Added once in start; its open container is where session() finds the sync handler.
     */
    static EntityPlayerMP player;

    @BeforeAll
    static void start() throws Exception {
        // Reuses ClusterTest's static server, world, hatches and recipes, started on the client
        // side.
        ClusterTest.start(Side.CLIENT);
        player = ClusterTest.server.addPlayer("Logistician");
    }

    static ClusterSessionSyncHandler session() {
        // Goes through getOtherSide from the player's container to the handler on the other side,
        // whose draft, snapshot and armed state the test reads.
        return ((ModularContainer) player.field_71070_bA).getSyncManager().getOtherSide().getMainPSM()
            .findSyncHandler(ClusterSessionSyncHandler.SYNC_KEY, ClusterSessionSyncHandler.class);
    }

    /** A left click on the client's widget, then the ticks the command and its reply take. */
    static void click(String name) {
        ((Interactable) WidgetTree.findByName(ModularScreen.getCurrent().getMainPanel(), name)).onMousePressed(0);
        // Four ticks cover the command going to the server and the reply coming back to the
        // screen.
        ClusterTest.tick(4);
    }

    static String receipt() {
        return ((TextWidget<?>) WidgetTree.findByName(ModularScreen.getCurrent().getMainPanel(), "cluster_receipt"))
            .getText();
    }

    @Test
    void theTerminalShowsTheClusterSavesRevertsAndClearsChainDraftsAndRunsItsCommands() {
        ClusterTest.Rig rig = ClusterTest.rig(0);
        MTESteamMineralLogisticsCluster cluster = rig.cluster();
        IGregTechTileEntity base = cluster.getBaseMetaTileEntity();
        // Stands the player one block above the controller and 3.5 blocks toward negative z, close
        // enough for the item use below.
        player.func_70107_b(base.getXCoord() + 0.5, base.getYCoord() + 1, base.getZCoord() - 3.5);
        // The hub terminal goes into inventory slot 0, and one tick passes before it is read back
        // as the held item.
        player.field_71071_by.field_70462_a[0] = GTSRItemList.HubTerminal.get(1);
        ClusterTest.tick(1);
        ItemStack held = player.func_70694_bm();
        // Using the held item on the controller block is what opens the cluster terminal.
        held.func_77973_b().onItemUseFirst(held, player, ClusterTest.world, base.getXCoord(), base.getYCoord(),
            base.getZCoord(), 1, 0.5F, 0.5F, 0.5F);
        ClusterTest.tick(3);
        assertEquals("cluster_terminal", ModularScreen.getCurrent().getMainPanel().getName());
        ClusterSessionSyncHandler session = session();
        // cl.segs reads 3 for this rig, the same value ClusterTest's snapshot test expects.
        assertEquals(3, session.integer("cl.segs", -1));
        assertEquals(2, session.selectedSlot(), "the first logistics unit, pad 2 of the base");

        // A draft is local until saved; revert takes it back to the saved chain, clear empties it.
        click("cluster_append_" + ChainLink.CRUSH.ordinal());
        click("cluster_append_" + ChainLink.FURNACE.ordinal());
        click("cluster_chain_save");
        assertEquals(List.of(ChainLink.CRUSH, ChainLink.FURNACE), rig.logistics().getChain().getLinks());
        assertEquals("gtsr.cluster.mui2.applied", receipt());
        click("cluster_append_" + ChainLink.FURNACE.ordinal());
        // The third append exists only in the draft: the draft holds 3 links while the saved chain
        // still holds 2.
        assertEquals(3, session.draft().ordinals.size());
        click("cluster_chain_revert");
        assertEquals(2, session.draft().ordinals.size());
        click("cluster_chain_clear");
        assertTrue(session.draft().ordinals.isEmpty());
        // Clearing empties the draft but leaves the saved chain on the server untouched.
        assertEquals(2, rig.logistics().getChain().getLinks().size(), "cleared only in the draft");
        boolean batch = rig.logistics().isBatchModeEnabled();
        // Unlike chain edits, the batch toggle changes the logistics unit straight away.
        click("cluster_batch_toggle");
        assertEquals(!batch, rig.logistics().isBatchModeEnabled());
        // Saving the now-empty draft is refused, and the receipt shows the rejection.
        click("cluster_chain_save");
        assertEquals("gtsr.cluster.mui2.rejected", receipt(), "an empty chain is not saved");
        // The boosters' page lists the one primary booster.
        click("cluster_tab_2");
        // Only row 0 is enabled because the rig has a single booster.
        assertTrue(WidgetTree.findByName(ModularScreen.getCurrent().getMainPanel(), "cluster_booster_row_0").isEnabled());
        assertFalse(WidgetTree.findByName(ModularScreen.getCurrent().getMainPanel(), "cluster_booster_row_1").isEnabled());
        // Statistics clear only on a second press.
        cluster.getStatistics().get(0).put(GTUtility.ItemId.create(new ItemStack(ClusterTest.ORE, 1, 0)), 5L);
        // The first press only arms the clear; the map is still full until the second press.
        click("cluster_clear_stats");
        assertTrue(session.clearArmed());
        assertFalse(cluster.getStatistics().get(0).isEmpty());
        click("cluster_clear_stats");
        assertTrue(cluster.getStatistics().get(0).isEmpty());
        click("cluster_power");
        assertFalse(cluster.isMachineEnabled());
        // The default true would be returned if the key were missing, so false proves the snapshot
        // received the new value.
        assertFalse(session.snapshot().getBool("cl.enabled", true), "the change came as a delta");

        // A command of another opening (a stale epoch) or with a bad payload changes nothing.
        session.syncToServer(1, b -> {
            b.writeLong(-1L);
            b.writeInt(99);
            b.writeByte(ClusterTerminalActions.TOGGLE_POWER.ordinal());
            b.writeLong(0L);
            b.writeInt(-1);
            b.writeInt(0);
        });
        ClusterTest.tick(3);
        assertFalse(cluster.isMachineEnabled());
        // A one-byte payload with -1 is refused, and the receipt reports the rejection.
        session.submit(ClusterTerminalActions.TOGGLE_POWER, -1, new byte[1]);
        ClusterTest.tick(3);
        assertFalse(cluster.isMachineEnabled());
        assertEquals("gtsr.cluster.mui2.rejected", receipt());
        // The screen is closed so it does not stay open after the test.
        ModularScreen.getCurrent().close();
    }
}
