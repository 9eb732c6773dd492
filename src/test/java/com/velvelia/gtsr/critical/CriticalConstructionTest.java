/*
 * Checks that a critical machine's loom builds its configured target and pays for it from its
 * hatches. The first test builds a solar target, checks the foundation and stage bits, and checks
 * that the main machine shares the fixture's state object. It then expects the item bus and the
 * grid's fluid storage emptied. The second test walks the refusals in order: another player's
 * configure and start, bad configurations, an occupied construction cell, an unformed loom, and
 * finally a start that waits for materials. Each refusal is read from the state's status string.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalTier;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import appeng.api.networking.storage.IStorageGrid;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;

/** Job 2: a Loom builds its target through the foundation and stages 4 to 9, paying from its hatches. */
class CriticalConstructionTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = CriticalFixture.start();
    }

    @Test
    void loomBuildsItsTargetPaidFromItsHatchesAndTheTargetSharesTheJournal() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 0, 0).withHatches();
        int stages = f.build(CriticalMachineKind.SOLAR);
        // 0b1111111110 has bits 1 through 9 set, one per stage from foundation 1 to stage 9, and
        // masking with it ignores bit 0.
        assertEquals(0b1111111110, stages & 0b1111111110, "foundation 1-3 and stages 4-9");
        assertTrue(f.state.isStructureValidated());
        MTECriticalMachine main = f.main();
        assertEquals(CriticalMachineKind.SOLAR, main.getPresetKind());
        assertSame(f.state, main.getCriticalState());
        // Every bus slot except the circuit slot must be emptied by the build.
        for (int slot = 0; slot < f.bus.func_70302_i_(); slot++) {
            if (slot != f.bus.getCircuitSlot()) assertEquals(null, f.bus.func_70301_a(slot), "items paid from the bus");
        }
        assertTrue(f.grid.getCache(IStorageGrid.class).getFluidInventory().getStorageList().isEmpty(), "fluids paid from the grid");
    }

    @Test
    void refusalsNoPermissionOccupiedCellUnformedLoomAndMissingMaterials() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 400, 0).withHatches();
        CriticalMachineState state = f.state;
        World world = f.world;
        EntityPlayerMP stranger = server.addPlayer("Stranger");
        // The fixture's player may configure. The stranger's configure and start are both refused,
        // each with its own status string.
        assertTrue(state.configure(f.player, CriticalTier.T3, CriticalMachineKind.TURBINE, 8, 0, 0));
        assertFalse(state.configure(stranger, CriticalTier.T3, CriticalMachineKind.SOLAR, 0, 0, 0));
        assertEquals("无权配置该临界结构", state.getStatus());
        assertFalse(state.startConstruction(stranger));
        assertEquals("无权启动施工", state.getStatus());
        assertFalse(state.configure(f.player, CriticalTier.T3, CriticalMachineKind.DIMENSION, 0, 0, 0), "a frozen kind");
        assertFalse(state.configure(f.player, CriticalTier.T3, CriticalMachineKind.SUN, 5, 4, 0), "more plugins than slots");

        // The state converts its coordinates 56, 35 and layer 4 to a world position, and a block
        // placed there occupies the construction area.
        int cx = state.blockWorldX(56, 35), cy = state.blockWorldY(4), cz = state.blockWorldZ(56, 35);
        world.func_147465_d(cx, cy, cz, Blocks.field_150359_w, 0, 3);
        // Start is retried for up to 100 ticks until the status reports the occupied cell. That
        // status names the cell's world coordinates, and state stays 0.
        for (int i = 0; i < 100 && !state.getStatus().startsWith("施工区域被占用"); i++) {
            state.startConstruction(f.player);
            server.tick();
        }
        assertEquals("施工区域被占用 " + cx + "," + cy + "," + cz, state.getStatus());
        assertEquals(0, state.getState());
        world.func_147468_f(cx, cy, cz);

        int[] spool = f.loomPorts()[0];
        // Removing the block one east of the first loom port unforms the loom, so
        // forceLoomStructureCheck and startConstruction both fail.
        world.func_147468_f(spool[0] + 1, spool[1], spool[2]);
        assertFalse(f.loom.forceLoomStructureCheck());
        assertFalse(state.startConstruction(f.player));
        assertEquals("织机结构未成形，不能施工", state.getStatus());

        // construct rebuilds the loom before the check is forced again.
        f.loom.construct(com.velvelia.gtsr.MachineFixtures.trigger(1), false);
        assertTrue(f.loom.forceLoomStructureCheck());
        assertTrue(state.applyConstructionDebug(f.player, 0, 3, true));
        // Start is retried until state leaves 0. After 20 more ticks the build sits at stage 1
        // with the status that asks for materials.
        for (int i = 0; i < 100 && state.getState() == 0; i++) {
            state.startConstruction(f.player);
            server.tick();
        }
        f.tick(20);
        assertEquals(1, state.getState());
        assertEquals(1, state.getStage());
        assertEquals("等待施工材料", state.getStatus());
    }
}
