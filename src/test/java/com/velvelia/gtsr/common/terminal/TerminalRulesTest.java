/*
 * Tests MachineTerminalHistory, the per-terminal record of machines a terminal has opened, read
 * straight from the fixture's player. The tests cover how many entries are kept and in what order,
 * and how a machine placed anew at a known position is recorded. They also cover how many
 * terminals keep histories, how an entry reports offline and then ready as its chunk unloads and
 * loads, and where a use opens no screen. The three tests share one server and player.
 */
package com.velvelia.gtsr.common.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/** The terminal's rules: what the history keeps, an unloaded machine's entry, and where the terminal opens nothing. */
class TerminalRulesTest {
    static TerminalFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = new TerminalFixture("Archivist");
    }

    /**
     * Opening and closing at once is enough to record the machine in the held terminal's history.
     */
    static void open(IGregTechTileEntity tile) {
        f.use(tile);
        f.close();
    }

    @Test
    void theHistoryKeepsThe32LatestOfATerminalOneEntryAPositionAndTheLatestEightTerminals() {
        f.player.func_70107_b(0.5, 65, 0.5);
        ItemStack first = f.holdTerminal();
        List<IGregTechTileEntity> machines = new ArrayList<>();
        // 33 controllers at x -16 to 16, one more than the 32 the test name gives for LIMIT, so
        // the first one opened has to drop out.
        for (int i = 0; i < 33; i++) machines.add(f.place(MetaTileEntityID.TCDS_CONTROLLER, i - 16, 64, 6));
        for (IGregTechTileEntity machine : machines) open(machine);
        List<MachineTerminalHistory.Entry> records = MachineTerminalHistory.read(f.player);
        assertEquals(MachineTerminalHistory.LIMIT, records.size());
        // Entries run newest first, so the last is the oldest kept. -16, opened first, fell out,
        // and -15, opened second, is now last.
        assertEquals(-15, records.get(records.size() - 1).x, "the first one opened fell out");
        // A machine placed anew where one stood takes the old one's entry, at the front.
        f.world.func_147468_f(-10, 64, 6);
        open(f.place(MetaTileEntityID.TCDS_CONTROLLER, -10, 64, 6));
        records = MachineTerminalHistory.read(f.player);
        assertEquals(MachineTerminalHistory.LIMIT, records.size());
        assertEquals(-10, records.get(0).x);
        assertEquals(1, records.stream().filter(entry -> entry.x == -10).count());

        // Eight terminals keep their histories; a ninth pushes out the one written longest ago.
        for (int i = 0; i < 8; i++) {
            f.holdTerminal();
            open(machines.get(i));
        }
        f.hold(first);
        assertTrue(MachineTerminalHistory.read(f.player).isEmpty());
    }

    @Test
    void anEntryIsOfflineWhileItsChunkIsUnloadedAndReadyAgainOnceItLoads() {
        f.player.func_70107_b(1000.5, 65, 0.5);
        f.tick(1);
        // x 1002 lies in chunk 62 (1002 >> 4), which the test later loads by hand.
        IGregTechTileEntity far = f.place(MetaTileEntityID.TCDS_CONTROLLER, 1002, 64, 0);
        f.holdTerminal();
        open(far);
        MachineTerminalHistory.Entry entry = MachineTerminalHistory.read(f.player).get(0);
        f.player.func_70107_b(0.5, 65, 0.5);
        f.tick(6);
        // offline is expected after the player has gone and six ticks have passed.
        assertEquals("offline", MachineTerminalHistory.status(f.player, entry));
        // Loads chunk 62, 0 again.
        f.world.func_72863_F().func_73158_c(1002 >> 4, 0);
        // The loaded chunk built a new tile, so the entry resolves to a different object than the
        // one placed, yet reports ready.
        assertTrue(MachineTerminalHistory.resolve(entry) != far, "the chunk made its tile anew from its NBT");
        assertEquals("ready", MachineTerminalHistory.status(f.player, entry));
    }

    @Test
    void theTerminalOpensNothingOnAPlainBlockOutOfRangeOrOnTheClient() {
        f.player.func_70107_b(0.5, 65, -40.5);
        IGregTechTileEntity tcds = f.place(MetaTileEntityID.TCDS_CONTROLLER, 0, 64, -30);
        ItemStack terminal = f.holdTerminal();
        f.world.func_147465_d(2, 64, -40, Blocks.field_150359_w, 0, 2);
        // A plain block at 2, 64, -40 is not taken by the terminal, so onItemUseFirst returns
        // false.
        assertFalse(terminal.func_77973_b().onItemUseFirst(terminal, f.player, f.world, 2, 64, -40, 1, 0.5F, 0.5F, 0.5F));
        Minecraft mc = Minecraft.func_71410_x();
        // On the client's own player and world the call returns true, ending the use there, and
        // after a tick still no screen is open.
        assertTrue(terminal.func_77973_b().onItemUseFirst(mc.field_71439_g.func_70694_bm(), mc.field_71439_g,
            mc.field_71441_e, 0, 64, -30, 1, 0.5F, 0.5F, 0.5F), "the client ends the use and leaves it to the server");
        f.tick(1);
        assertNull(f.screen());
        f.player.func_70107_b(0.5, 65, -140.5);
        f.tick(1);
        // Far from the controller the item still takes the use, but no screen opens.
        assertTrue(f.use(tcds));
        assertNull(f.screen(), "out of range");
    }
}
