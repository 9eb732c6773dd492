/*
 * Tests the hub terminal and the cache node editor end to end. The test player holds the terminal,
 * uses a machine, then clicks and types into named widgets while the fixture syncs client and
 * server. steamHub builds a formed hub for cache nodes to bind to. session reaches the client's
 * hub_session sync handler, either to read its view state or to send raw commands, and payload
 * encodes a node position and a name as such a command carries them. Each test puts its player and
 * hub at its own x (0 and 40).
 */
package com.velvelia.gtsr.common.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalSession;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalViewState;
import com.velvelia.gtsr.common.gui.mui2.hub.HubNodeKey;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.MTEHubArrayBase;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/** The hub terminal and the cache node editor, opened with the handheld terminal and driven from the client. */
class HubTerminalTest {
    /**
     * One fixture and one player for all tests, started once.
     */
    static TerminalFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = new TerminalFixture("Hubkeeper");
    }

    /** A formed steam hub at x, 64, z: bronze casings, one storage unit, the chip in its controller slot. */
    static IGregTechTileEntity steamHub(int x, int z) {
        IGregTechTileEntity tile = f.place(MetaTileEntityID.STEAM_HUB_ARRAY, x, 64, z);
        MTEHubArrayBase<?> hub = (MTEHubArrayBase<?>) tile.getMetaTileEntity();
        // construct is given a single singularity chip as its trigger.
        hub.construct(new ItemStack(GTSRItemList.HubSingularityChip.getItem(), 1), false);
        int[] xyz = new int[3];
        // The offset {-2, 0, 1} from the controller is turned into world coordinates through the
        // hub's facing, and the storage unit is placed at that block.
        hub.getExtendedFacing().getWorldOffset(new int[] {1 - 3, 0, 1}, xyz);
        f.world.func_147468_f(x + xyz[0], 64 + xyz[1], z + xyz[2]);
        f.place(MetaTileEntityID.HUB_STORAGE_UNIT, x + xyz[0], 64 + xyz[1], z + xyz[2]);
        ((IInventory) tile).func_70299_a(1, GTSRItemList.HubSingularityChip.get(1));
        // Checked last, after the storage unit and the chip are in place; the test fails here if
        // the hub did not form.
        assertTrue(hub.checkStructure(true, tile));
        return tile;
    }

    static HubTerminalSession session() {
        // Reads from the client side of the sync, so view and submit act as the player's screen
        // would.
        PanelSyncManager client = f.serverSide().getOtherSide().getMainPSM();
        return client.findSyncHandler("hub_session", HubTerminalSession.class);
    }

    @Test
    void theHubTerminalListsSearchesSortsPagesAndEditsItsNodes() {
        f.player.func_70107_b(0.5, 65, 0.5);
        IGregTechTileEntity hub = steamHub(0, 20);
        IGregTechTileEntity named = f.bound(hub, MetaTileEntityID.REINFORCED_STEAM_CACHE_NODE, -20, 0);
        // Thirty-two plain nodes plus the reinforced one make 33, which the page line shows as two
        // pages with 33 of 33 listed.
        for (int i = 0; i < 32; i++) f.bound(hub, MetaTileEntityID.STEAM_CACHE_NODE, -18 + i, -10);
        f.tick(20);
        f.holdTerminal();
        f.use(hub);
        assertEquals("hub_terminal", f.panel());
        f.tick(10);
        // The page text reads as page / pages, then shown / total in brackets; the search
        // "reinforced" later narrows it to one node on one page.
        assertEquals("1 / 2  (33 / 33)", f.text("hub_page"));
        f.click("hub_next");
        assertEquals("2 / 2  (33 / 33)", f.text("hub_page"));
        f.type("hub_search", "reinforced");
        assertEquals("1 / 1  (1 / 33)", f.text("hub_page"));
        // Row 0 of the filtered list is the reinforced node, so selecting it shows its key at -20,
        // 64, 0.
        f.click("hub_row_0");
        assertEquals(new HubNodeKey(-20, 64, 0, 0).toString(), f.text("hub_selection"));
        // Clearing the search brings all 33 rows back; two clicks on sort must leave the view's
        // sort at 2.
        f.type("hub_search", "");
        f.click("hub_sort");
        f.click("hub_sort");
        HubTerminalViewState view = session().view;
        assertEquals(2, view.sort);

        IHubCacheNode node = (IHubCacheNode) named.getMetaTileEntity();
        // These edits go to the selected node: name, rate 4000, capacity 500000, then the mode and
        // auto toggles, which leave it outputting automatically.
        f.type("hub_name", "North tank");
        f.click("hub_rate");
        f.type("hub_numeric_input", "4000");
        f.click("hub_capacity");
        f.type("hub_numeric_input", "500000");
        f.click("hub_mode");
        f.click("hub_auto");
        assertEquals("North tank", node.getCustomName());
        assertEquals(4000, node.getEffectiveHubTransferRate());
        assertEquals(500_000, node.getFluidCapacityLong());
        assertTrue(node.isOutputMode() && node.isAutoOutput());
        assertEquals("gtsr.mui2.hub.processed", f.text("hub_receipt"));
        // Refused on the client: a rate past the node's maximum is not sent.
        f.click("hub_rate");
        // 99,999,999,999 is past even the int range of 2,147,483,647, so the earlier rate of 4000
        // must stay.
        f.type("hub_numeric_input", "99999999999");
        assertEquals("gtsr.cache_hub_status.invalid_value", f.text("hub_receipt"));
        assertEquals(4000, node.getEffectiveHubTransferRate());
        f.close();
    }

    @Test
    void theCacheNodeEditorEditsTheNodeInReachAndRefusesACommandForAnother() {
        f.player.func_70107_b(40.5, 65, 0.5);
        IGregTechTileEntity hub = steamHub(40, 20);
        // Both nodes belong to the same hub and sit either side of the player at 40: the one at 42
        // is opened, and the one at 38 is named by the raw command.
        IGregTechTileEntity nodeTile = f.bound(hub, MetaTileEntityID.STEAM_CACHE_NODE, 42, 0);
        IGregTechTileEntity other = f.bound(hub, MetaTileEntityID.STEAM_CACHE_NODE, 38, 0);
        f.tick(20);
        f.holdTerminal();
        f.use(nodeTile);
        assertEquals("cache_node_editor", f.panel());
        f.tick(10);
        // The editor's first row is the node that was opened.
        f.click("hub_row_0");
        f.type("hub_name", "Spare");
        f.click("hub_rate");
        f.type("hub_numeric_input", "100");
        assertEquals("Spare", ((IHubCacheNode) nodeTile.getMetaTileEntity()).getCustomName());
        assertEquals(100, ((IHubCacheNode) nodeTile.getMetaTileEntity()).getEffectiveHubTransferRate());
        // A command naming another node's position is rejected by the editor of this one.
        session().submit(3, payload(other, "Thief"));
        // Three ticks let the command reach the server and the receipt come back to the client.
        f.tick(3);
        assertEquals("gtsr.mui2.hub.rejected", f.text("hub_receipt"));
        assertNotEquals("Thief", ((IHubCacheNode) other.getMetaTileEntity()).getCustomName());
        f.close();
    }

    static byte[] payload(IGregTechTileEntity node, String name) {
        // The position key comes first, with 0 as its fourth value; the name follows as UTF-8, and
        // the readable bytes are copied out in that order.
        net.minecraft.network.PacketBuffer out = HubTerminalViewState.position(
            new HubNodeKey(node.getXCoord(), node.getYCoord(), node.getZCoord(), 0));
        cpw.mods.fml.common.network.ByteBufUtils.writeUTF8String(out, name);
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }
}
