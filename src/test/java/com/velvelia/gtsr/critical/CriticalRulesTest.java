/*
 * Drives a Turbine-kind Critical structure on a live server to check two rules of its state: a
 * repair rebuilds a damaged cell and bills for it once, and a dismantle is refused while a batch
 * is open, then takes the structure down. Each test builds its own fixture at its own x offset and
 * reads a panel cell's coordinates. It disturbs that cell, then ticks the server in bounded loops
 * until the state reads 2 with a validated structure, or 0 after the dismantle.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.critical.CriticalBlockProtection;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;

import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTModHandler;
import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.ForgeChunkManager;

/** The journal's later rules: repair of a damaged structure, and a dismantle, refused while a batch is open. */
class CriticalRulesTest {
    /**
     * Started once for the class, so both tests tick on this one server; that is why each fixture
     * uses a different x offset.
     */
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = CriticalFixture.start();
    }

    @Test
    void aRemovedCellIsRebuiltByARepairAndADismantleWaitsForTheBatchThenTakesAllDown() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 0, 0).withHatches();
        f.build(CriticalMachineKind.TURBINE);
        int[] panel = f.cell("v2_reinforced_panel");
        int x = panel[0], y = panel[1], z = panel[2];
        Block block = f.world.func_147439_a(x, y, z);

        // The undamaged structure refuses a repair first, so the later true result can only come
        // from the change to the cell.
        assertFalse(f.state.repairStructure(f.player), "nothing to repair");
        f.world.func_147468_f(x, y, z);
        // The ticks come before the repair request so the state has seen the change; asked at
        // once, the request may still find nothing to repair.
        f.tick(40);
        assertTrue(f.state.repairStructure(f.player));
        // Creative debug waives the repair's bill.
        assertTrue(f.state.applyConstructionDebug(f.player, 3, 3, true));
        // A bounded wait of at most 200 ticks for state 2 with a validated structure; if the
        // rebuild never ends, the assertions below fail instead of the test hanging.
        for (int i = 0; i < 200 && !(f.state.getState() == 2 && f.state.isStructureValidated()); i++) server.tick();
        assertSame(block, f.world.func_147439_a(x, y, z));
        assertTrue(f.state.isStructureValidated());

        // The 1600 L of steam in the input hatch, with an output hatch to receive, gives the
        // turbine a batch to open.
        f.<MTEHatchInput>install(MachineFixtures.INPUT).fill(GTModHandler.getSteam(1600L), true);
        f.install(MachineFixtures.OUTPUT);
        f.tick(20);
        // With the batch open the dismantle is refused, and the refusal is left in the status
        // line.
        assertFalse(f.state.startDismantle(f.player));
        assertEquals("运行账本未结清，不能拆除", f.state.getStatus());
        // After 400 more ticks the batch is done and the same request is accepted.
        f.tick(400);
        assertTrue(f.state.startDismantle(f.player));
        for (int i = 0; i < 200 && f.state.getState() != 0; i++) server.tick();
        assertEquals(0, f.state.getState());
        // After the dismantle, the cell, the loom's neighbouring block, output slot 18 and the
        // forced chunks are all checked again.
        assertTrue(f.world.func_147437_c(x, y, z));
        assertFalse(CriticalBlockProtection.protects(f.world, f.loomPorts()[0][0] + 1, y + 1, z), "the loom is free again");
        assertNotNull(f.state.func_70301_a(18), "recovered material waits in the loom's output slots");
        assertTrue(ForgeChunkManager.getPersistentChunksFor(f.world).isEmpty(), "the tickets are released");
    }

    @Test
    void aRepairWaitingOnAnOccupiedCellPaysTheCellsBillOnce() throws Exception {
        // Built at x 4096, away from the first test's structure at 0.
        CriticalFixture f = new CriticalFixture(server, 4096, 0).withHatches();
        f.build(CriticalMachineKind.TURBINE);
        int[] panel = f.cell("v2_reinforced_panel");
        int x = panel[0], y = panel[1], z = panel[2];
        Block block = f.world.func_147439_a(x, y, z);
        // Another block now holds the panel's cell, so the repair has to wait for the cell to be
        // free.
        f.world.func_147465_d(x, y, z, Blocks.field_150347_e, 0, 3);
        f.tick(40);
        // Every bus slot is emptied first, so the frame count read later is only what this test
        // puts in.
        for (int slot = 0; slot < f.bus.func_70302_i_(); slot++) f.bus.func_70299_a(slot, null);
        // The panel's bill: six alloy frames; the bus holds two bills.
        f.bus.func_70299_a(0, new ItemStack((Item) Item.field_150901_e.func_82594_a("gtsr:critical_v2_alloy_frame"), 12, 0));

        assertTrue(f.state.repairStructure(f.player));
        f.tick(40);
        // The bill is taken while the repair still waits: 12 frames drop to 6.
        assertEquals(6, f.bus.func_70301_a(0).field_77994_a, "one bill taken while the cell stays occupied");
        // Freeing the cell lets the waiting repair place the panel.
        f.world.func_147468_f(x, y, z);
        for (int i = 0; i < 200 && !(f.state.getState() == 2 && f.state.isStructureValidated()); i++) server.tick();
        assertSame(block, f.world.func_147439_a(x, y, z));
        // Still 6 after the panel is placed: the bill paid while waiting is not charged a second
        // time.
        assertEquals(6, f.bus.func_70301_a(0).field_77994_a, "the paid bill places the cell");
    }
}
