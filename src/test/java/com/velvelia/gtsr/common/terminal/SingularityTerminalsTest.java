/*
 * Drives two handheld-terminal screens through one shared TerminalFixture: the entanglement
 * terminal of a steam singularity entangler and the configuration screen of a crust matter
 * aggregator. Each test places the machine, puts a terminal in hand and uses it on the controller.
 * It then types and clicks by widget name and checks the results in two places: the sync handler
 * the screen registered, and the machine's own fields and snapshots. The server starts once for
 * the class, so both tests share one world and player, and each ends with close so the next use
 * opens a fresh screen.
 */
package com.velvelia.gtsr.common.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.gui.mui2.entanglement.EntanglementTerminalSession;
import com.velvelia.gtsr.common.gui.mui2.inventory.AggregatorConfigSession;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementSnapshot;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTModHandler;
import net.minecraftforge.common.util.ForgeDirection;

/** The entanglement terminal and the aggregator's screen, opened with the handheld terminal and driven from the client. */
class SingularityTerminalsTest {
    /**
     * Built once in start and shared by both tests, which place their machines far enough apart in
     * x (0 and 40) not to touch.
     */
    static TerminalFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = new TerminalFixture("Entangler");
    }

    /** A formed steam singularity entangler at x, 70, 0 whose back wall holds seven input hatches of steam and a bus. */
    static MTESingularityMachineBase entangler(int x) {
        // The controller goes at z 0 and the hatches at z 2. construct runs before the hatches are
        // placed, and checkStructure is asserted only after they are all in, so the formed check
        // sees them.
        IGregTechTileEntity controller = f.place(MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER, x, 70, 0);
        MTESingularityMachineBase machine = (MTESingularityMachineBase) controller.getMetaTileEntity();
        machine.construct(GTSRItemList.SteamSingularityEntangler.get(1), false);
        // Offsets in x and y from the controller column at y 70: centre, up, down, the two sides
        // and the two upper corners. Seven positions give the seven rows the snapshot reports, and
        // 7 hatches of 1000 steam each make the 7000 the test expects for the first amount.
        int[][] wall = {{0, 0}, {0, 1}, {0, -1}, {1, 0}, {-1, 0}, {1, 1}, {-1, 1}};
        for (int[] at : wall) {
            MTEHatchInput hatch = (MTEHatchInput) MachineFixtures.place(f.world, x + at[0], 70 + at[1], 2,
                MachineFixtures.INPUT, ForgeDirection.NORTH).getMetaTileEntity();
            hatch.fill(GTModHandler.getSteam(1000), true);
        }
        // One bus one block right of and below the centre, also at z 2, joins the hatches in the
        // back wall.
        MachineFixtures.place(f.world, x + 1, 69, 2, MachineFixtures.OUTPUT_BUS, ForgeDirection.NORTH);
        assertTrue(machine.checkStructure(true, controller));
        return machine;
    }

    /**
     * getOtherSide gives the sync manager paired with the server container's, the screen's, so
     * receipt, planned and forecast read the client session's draft state, not the machine's.
     */
    static EntanglementTerminalSession entanglement() {
        return f.serverSide().getOtherSide().getMainPSM().findSyncHandler("entanglement_session",
            EntanglementTerminalSession.class);
    }

    @Test
    void theEntanglementTerminalForecastsDraftsPagesAppliesResetsAndRefusesAStaleOne() {
        f.player.func_70107_b(0.5, 65, -3.5);
        MTESingularityMachineBase machine = entangler(0);
        f.holdTerminal();
        f.use(machine.getBaseMetaTileEntity());
        assertEquals("entanglement_terminal", f.panel());
        EntanglementTerminalSession session = entanglement();
        // Seven rows do not fit on one page, so the snapshot reports two.
        assertEquals(7, session.snapshot().totalRows);
        assertEquals(2, session.snapshot().pages());
        assertEquals(7000, session.snapshot().amounts[0]);

        // A draft changes the forecast, must be applied before paging, and applied sets the machine's limit.
        f.type("entanglement_limit_0", "500");
        // Typing 500 only makes a draft: planned(0) shows it while the machine is unchanged, and
        // the draft's forecast gains less heat than the snapshot's forecast with an empty limits
        // map.
        assertEquals("draft", session.receipt());
        assertEquals(500, session.planned(0));
        assertTrue(session.forecast().heatGain < session.snapshot().forecast(Map.of(), false).heatGain);
        // Paging while a draft is unapplied is answered with save_first; the page is only checked
        // after apply, where next reaches page 1.
        f.click("entanglement_next");
        assertEquals("save_first", session.receipt());
        f.click("entanglement_apply");
        assertEquals("applied", session.receipt());
        // The machine's first row now holds 500, read back through its own snapshot rather than
        // the session.
        assertEquals(500, machine.entanglementSnapshot(0).rows.get(0).limit);
        f.click("entanglement_next");
        assertEquals(1, session.snapshot().page);
        // Defaults put every row back to all.
        f.click("entanglement_defaults");
        f.click("entanglement_apply");
        // -1 is the stored limit for what the comment above calls all.
        assertEquals(-1, machine.entanglementSnapshot(0).rows.get(0).limit);

        // Not a number: nothing to apply. A revision the machine has moved past: refused, and the draft is in conflict
        // with the newer state until discarded.
        f.type("entanglement_limit_0", "lots");
        assertEquals("invalid", session.receipt());
        // An unparsable entry leaves nothing to apply, and discard then clears it before the next
        // draft.
        assertFalse(session.canApply());
        f.click("entanglement_discard");
        f.type("entanglement_limit_0", "42");
        // Applying an empty map straight on the machine at the revision it reports moves the
        // machine past the revision the screen's draft of 42 was built on. The screen's apply is
        // therefore refused with conflict, and row 0 keeps -1.
        EntanglementSnapshot shown = machine.entanglementSnapshot(1);
        assertTrue(machine.applyEntanglementLimits(Map.of(), shown.revision, false));
        f.click("entanglement_apply");
        assertEquals("conflict", session.receipt());
        assertEquals(-1, machine.entanglementSnapshot(1).rows.get(0).limit);
        // Closing ticks once more so the next test's use opens a new screen.
        f.close();
    }

    @Test
    void theAggregatorScreenSwitchesModeFortuneFiltersAimsAndClears() {
        f.player.func_70107_b(40.5, 65, 0.5);
        // No construct is called here; the terminal opens aggregator_config on the bare
        // controller.
        IGregTechTileEntity tile = f.place(MetaTileEntityID.SINGULARITY_CRUST_STEAM_BORER, 40, 64, 3);
        MTECrustMatterAggregator machine = (MTECrustMatterAggregator) tile.getMetaTileEntity();
        f.holdTerminal();
        f.use(tile);
        assertEquals("aggregator_config", f.panel());
        AggregatorConfigSession session = f.serverSide().getOtherSide().getMainPSM()
            .findSyncHandler(AggregatorConfigSession.KEY, AggregatorConfigSession.class);
        assertFalse(session.snapshot().ores.isEmpty(), "the overworld's veins make the pool");
        // Raw ore takes no fortune: the click is not sent.
        f.click("aggregator_fortune");
        assertEquals(3, machine.mFortune);
        f.click("aggregator_ore_mode");
        f.click("aggregator_fortune");
        assertEquals(1, machine.mOreMode);
        assertEquals(5, machine.mFortune);
        assertEquals("gtsr.aggregator_config.mui2.applied", session.receiptKey());
        // The first row's action marks a filter while directional mode is off.
        f.click("aggregator_ore_action_0");
        assertTrue(machine.getOrePool().stream().anyMatch(ore -> machine.isFiltered(ore.key)));
        f.click("aggregator_directional");
        f.tick(20);
        // After directional is switched on and 20 ticks pass, the same row action marks an aimed
        // ore instead.
        f.click("aggregator_ore_action_0");
        assertTrue(machine.mDirectional);
        assertTrue(machine.getOrePool().stream().anyMatch(ore -> machine.isAimed(ore.key)));
        f.click("aggregator_clear");
        // aggregator_clear removes both kinds of marks from every ore in the pool.
        assertTrue(machine.getOrePool().stream().noneMatch(ore -> machine.isFiltered(ore.key) || machine.isAimed(ore.key)));
        f.click("aggregator_refresh");
        assertEquals("gtsr.aggregator_config.mui2.applied", session.receiptKey());
        f.close();
    }
}
