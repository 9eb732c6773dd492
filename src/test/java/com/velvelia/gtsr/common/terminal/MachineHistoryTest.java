/*
 * Checks that the handheld terminal records each machine it opens, keeps that history per
 * terminal, and that both the history screen and RemoteTerminalFactory can reopen those machines
 * from afar. Tests place machines around the player with the shared fixture, use them with the
 * terminal and read the records back with MachineTerminalHistory.read. They then open the history
 * by using the terminal in the air and clicking its rows. Some tests switch the static routes in
 * Mui2TerminalRoutes off, so each must switch them back on for the others.
 */
package com.velvelia.gtsr.common.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/** Job 2: the terminal records the machines it opens; the history lists them and reopens each kind remotely under its grant. */
class MachineHistoryTest {
    static TerminalFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = new TerminalFixture("Operator");
    }

    /** The history's status line of a row: "dim | x, y, z | status". */
    static String status(int row) {
        String line = f.text("machine_history_position_" + row);
        // Keeps what follows the last '.', so a line ending in "status.ready" gives "ready". A
        // line with no '.' comes back whole, because lastIndexOf returns -1.
        return line.substring(line.lastIndexOf('.') + 1);
    }

    @Test
    void theTerminalRecordsWhatItOpensListsItAndReopensEachKindRemotelyWhileTheGrantHolds() {
        f.player.func_70107_b(0.5, 65, 0.5);
        IGregTechTileEntity steamHub = f.place(MetaTileEntityID.STEAM_HUB_ARRAY, -4, 64, 0);
        IGregTechTileEntity drillingHub = f.place(MetaTileEntityID.SINGULARITY_DRILLING_HUB, 0, 64, -4);
        IGregTechTileEntity node = f.bound(steamHub, MetaTileEntityID.STEAM_CACHE_NODE, -3, 3);
        // Panels by machine, in the order the terminal opens them.
        Map<IGregTechTileEntity, String> machines = new LinkedHashMap<>();
        machines.put(f.place(MetaTileEntityID.CRITICAL_LOOM, 4, 64, 0), "gtsr_critical_terminal");
        machines.put(steamHub, "hub_terminal");
        machines.put(f.place(MetaTileEntityID.WATER_HUB_ARRAY, 0, 64, 4), "hub_terminal");
        machines.put(drillingHub, "hub_terminal");
        machines.put(node, "cache_node_editor");
        machines.put(f.place(MetaTileEntityID.CLUSTER_CONTROLLER, 3, 64, 3), "cluster_terminal");
        machines.put(f.place(MetaTileEntityID.TCDS_CONTROLLER, 3, 64, -3), "tcds_terminal");
        machines.put(f.place(MetaTileEntityID.SINGULARITY_CRUST_STEAM_BORER, -3, 64, -3), "aggregator_config");
        IGregTechTileEntity entangler = f.place(MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER, 2, 64, 5);
        machines.put(entangler, "entanglement_terminal");
        IGregTechTileEntity worker = f.place(MetaTileEntityID.SINGULARITY_MINER_NODE, -2, 64, 5);
        machines.put(worker, "remote_worker_node");
        ItemStack terminal = f.holdTerminal();

        // Machines are used and closed in map order, so the last one, the worker node, becomes the
        // newest record.
        for (Map.Entry<IGregTechTileEntity, String> machine : machines.entrySet()) {
            assertTrue(f.use(machine.getKey()));
            assertEquals(machine.getValue(), f.panel());
            f.close();
        }
        // After these uses, the terminal item carries a 36-character id under gtsr.terminalId.
        assertEquals(36, terminal.func_77978_p().func_74779_i("gtsr.terminalId").length());
        List<MachineTerminalHistory.Entry> records = MachineTerminalHistory.read(f.player);
        // Ten different machines give ten records, newest first.
        assertEquals(10, records.size());
        assertEquals(MachineTerminalHistory.Kind.WORKER, records.get(0).kind, "the latest first");

        // Using the terminal without targeting a machine opens the history.
        f.useInAir();
        assertEquals("machine_terminal_history", f.panel());
        assertEquals("ready", status(0));
        assertEquals("Singularity Miner Node", f.text("machine_history_name_0"), "the machine's English name");
        // Ten entries make two pages of six; the fourth row of the second is the first machine opened.
        f.click("machine_history_next");
        assertEquals("ready", status(3));
        // Deleting the first machine opened leaves nine records and disables the now empty fourth
        // row.
        f.click("machine_history_delete_3");
        assertEquals(9, MachineTerminalHistory.read(f.player).size());
        assertFalse(f.widget("machine_history_row_3").isEnabled());
        f.close();

        // Each kind reopens remotely, the oldest first: each open is recorded.
        List<MachineTerminalHistory.Entry> kinds = new ArrayList<>(MachineTerminalHistory.read(f.player));
        // Reversed so the oldest is reopened first. Every remote open is recorded again, so after
        // the loop the worker is the newest once more.
        Collections.reverse(kinds);
        for (MachineTerminalHistory.Entry entry : kinds) {
            assertTrue(RemoteTerminalFactory.open(f.player, entry), entry.kind.name());
            f.tick(1);
            // The open container's GUI data must be marked as remote.
            assertTrue(MachineTerminalHistory.remote((PosGuiData) ((ModularContainer) f.player.field_71070_bA).getGuiData()));
            // A cache node entry must open the editor; any other entry must show the panel stored
            // in machines for the machine at its coordinates.
            assertEquals(entry.kind == MachineTerminalHistory.Kind.CACHE_NODE ? "cache_node_editor"
                : machines.get(f.world.func_147438_o(entry.x, entry.y, entry.z)), f.panel());
            f.close();
        }

        assertEquals(MachineTerminalHistory.Kind.WORKER, MachineTerminalHistory.read(f.player).get(0).kind);
        // From the history screen: a row opens its machine remotely, and the grant ends with the terminal's change.
        f.useInAir();
        f.click("machine_history_row_0");
        assertEquals("remote_worker_node", f.panel());
        // Holding a different terminal item closes the remote screen and shows that item's own
        // empty history; taking the first terminal back brings back its nine records.
        f.hold(GTSRItemList.HubTerminal.get(1));
        assertNull(f.screen(), "another terminal in hand closes the remote screen");
        assertTrue(MachineTerminalHistory.read(f.player).isEmpty(), "the new terminal has a history of its own");
        f.hold(terminal);
        assertEquals(9, MachineTerminalHistory.read(f.player).size());
        // Another player may not use the operator's machines, even with the operator's terminal's entry.
        EntityPlayerMP other = f.server.addPlayer("Stranger");
        other.func_70107_b(0.5, 65, 0.5);
        // The stranger is made to hold the operator's terminal, yet opening the operator's newest
        // record is still refused.
        other.field_71071_by.field_70462_a[other.field_71071_by.field_70461_c] = terminal;
        assertFalse(RemoteTerminalFactory.open(other, records.get(0)));
    }

    @Test
    void rowsOfReplacedUnloadedOrSwitchedOffMachinesShowWhyAndOpenNothing() {
        f.player.func_70107_b(20.5, 65, 0.5);
        IGregTechTileEntity tcds = f.place(MetaTileEntityID.TCDS_CONTROLLER, 22, 64, 0);
        IGregTechTileEntity aggregator = f.place(MetaTileEntityID.SINGULARITY_CRUST_STEAM_BORER, 18, 64, 0);
        f.holdTerminal();
        f.use(tcds);
        f.close();
        f.use(aggregator);
        f.close();
        // Moving a thousand blocks away and ticking once lets a machine there be placed and used,
        // which makes it the newest record.
        f.player.func_70107_b(1000.5, 65, 0.5);
        f.tick(1);
        f.use(f.place(MetaTileEntityID.TCDS_CONTROLLER, 1002, 64, 0));
        f.close();
        f.player.func_70107_b(20.5, 65, 0.5);
        // Back at x 20, six ticks let the far chunk unload, which the next assertion checks.
        f.tick(6);
        assertFalse(f.world.func_72863_F().func_73149_a(1002 >> 4, 0), "the far machine's chunk unloaded");
        // The controller at 22 is replaced by a new one in the same spot, so its record no longer
        // matches the machine there.
        f.world.func_147468_f(22, 64, 0);
        f.place(MetaTileEntityID.TCDS_CONTROLLER, 22, 64, 0);
        // Switching the aggregator route off makes its record unsupported.
        Mui2TerminalRoutes.aggregatorConfig = false;

        f.useInAir();
        // Newest first: the far machine is offline, the aggregator unsupported and the swapped
        // controller replaced.
        assertEquals(List.of("offline", "unsupported", "replaced"), List.of(status(0), status(1), status(2)));
        // Clicking any of these rows leaves the history screen open.
        for (int row = 0; row < 3; row++) {
            f.click("machine_history_row_" + row);
            assertEquals("machine_terminal_history", f.panel());
        }
        for (MachineTerminalHistory.Entry entry : MachineTerminalHistory.read(f.player)) {
            assertFalse(RemoteTerminalFactory.open(f.player, entry));
        }
        // Switched back on because Mui2TerminalRoutes is static and shared with the other tests.
        Mui2TerminalRoutes.aggregatorConfig = true;
        f.close();
    }

    @Test
    void theTerminalOpensTheWorkerNodesPanelWhichUpgradesTheNodeAndItsHistoryRowReopensItFromAfar() {
        f.player.func_70107_b(-40.5, 65, 0.5);
        IGregTechTileEntity worker = f.place(MetaTileEntityID.SINGULARITY_MINER_NODE, -42, 64, 0);
        f.holdTerminal();
        // With the worker node route off, using the node still counts as handled but opens no
        // screen.
        Mui2TerminalRoutes.remoteWorkerNodes = false;
        assertTrue(f.use(worker));
        assertNull(f.screen(), "the route off, nothing opens");
        Mui2TerminalRoutes.remoteWorkerNodes = true;
        assertTrue(f.use(worker));
        f.tick(2);
        assertEquals("remote_worker_node", f.panel());
        assertEquals("gtsr.node.status.unbound", f.text("worker_status"));
        // The client's synced upgrade cost is 4, matching the four singularities handed over
        // below.
        assertEquals(4, f.serverSide().getOtherSide().getMainPSM().findSyncHandler("worker_upgrade_cost", IntSyncValue.class)
            .getIntValue());
        f.click("worker_upgrade");
        assertEquals("gtsr.mui2.hub.rejected", f.text("worker_receipt"), "nothing to pay the upgrade with");
        f.close();
        // Another hundred blocks away, the history's first row still opens the node remotely.
        f.player.func_70107_b(-140.5, 65, 0.5);
        f.useInAir();
        f.click("machine_history_row_0");
        assertEquals("remote_worker_node", f.panel());
        // A hub singularity chip and the four steam entangled singularities the cost asked for are
        // given to the player.
        f.player.field_71071_by.field_70462_a[5] = GTSRItemList.HubSingularityChip.get(1);
        f.player.field_71071_by.field_70462_a[6] = GTSRItemList.SteamEntangledSingularity.get(4);
        f.click("worker_upgrade");
        assertEquals("gtsr.mui2.worker.upgraded", f.text("worker_receipt"));
        // The upgrade raises the node to tier 1 and uses up all four singularities, emptying the
        // slot that held them.
        assertEquals(1, ((MTERemoteWorkerNode) worker.getMetaTileEntity()).getTier());
        assertNull(f.player.field_71071_by.field_70462_a[6]);
        f.close();
    }
}
