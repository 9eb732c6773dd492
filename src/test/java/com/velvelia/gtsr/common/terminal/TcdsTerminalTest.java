/*
 * Checks the TCDS controller's terminal screen. A flow typed into tcds_flow_input and applied with
 * tcds_apply is written to the machine, and a number above the range is held to MAX_FLOW. Text
 * that is not a number leaves the flow as it was and shows the invalid receipt key. The test ends
 * by emptying the hand, after which no screen is open.
 */
package com.velvelia.gtsr.common.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

/** The TCDS terminal, opened with the handheld terminal: the flow typed in is set, held to its range, or refused. */
class TcdsTerminalTest {
    static TerminalFixture f;

    @BeforeAll
    static void start() throws Exception {
        // This class gets its own server and player, separate from the other terminal tests.
        f = new TerminalFixture("Stoker");
    }

    @Test
    void theTerminalSetsTheTypedFlowWithinItsRangeAndRefusesWhatIsNotAFlow() {
        IGregTechTileEntity tile = f.place(MetaTileEntityID.TCDS_CONTROLLER, 3, 64, 0);
        MTEThermoChemicalDenseSteamGenerator tcds = (MTEThermoChemicalDenseSteamGenerator) tile.getMetaTileEntity();
        f.holdTerminal();
        f.use(tile);
        assertEquals("tcds_terminal", f.panel());
        f.type("tcds_flow_input", "5000");
        f.click("tcds_apply");
        assertEquals(5000, tcds.getFlow());
        assertEquals("gtsr.tcds_terminal.mui2.applied", f.text("tcds_receipt"));
        // 999999 is above the range, so it is clamped to MAX_FLOW rather than refused.
        f.type("tcds_flow_input", "999999");
        f.click("tcds_apply");
        assertEquals(MTEThermoChemicalDenseSteamGenerator.MAX_FLOW, tcds.getFlow());
        f.type("tcds_flow_input", "fast");
        f.click("tcds_apply");
        assertEquals("gtsr.tcds_terminal.mui2.invalid", f.text("tcds_receipt"));
        // The refused input did not touch the flow clamped before it.
        assertEquals(MTEThermoChemicalDenseSteamGenerator.MAX_FLOW, tcds.getFlow());
        // Without the terminal in hand the screen closes.
        f.hold(null);
        assertNull(f.screen());
    }
}
