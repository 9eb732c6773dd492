/*
 * Opens the Critical machine's screens through ModularUI on a live server and reads what the
 * client side of the sync manager holds. The loom's screen comes first: its boolean and status
 * values, then its construction button and the panel the button opens. That screen is closed
 * before the main controller's screen is opened to compare its runtime string with the server
 * state. The controller's multiblock tooltip is checked last.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cleanroommc.modularui.factory.GuiFactories;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.util.MultiblockTooltipBuilder;
import net.minecraft.server.MinecraftServer;

/** Job 7: the controller screen with its sync values, lines and construction panel; the multiblock tooltip. */
class CriticalScreenTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = CriticalFixture.start();
    }

    @Test
    void theLoomScreenSyncsItsJournalAndOpensTheConstructionPanelAndTheMainShowsItsRuntime() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 0, 0).withHatches();
        f.build(CriticalMachineKind.TURBINE);

        GuiFactories.tileEntity().open(f.player, (BaseMetaTileEntity) f.loomTile);
        // One server tick lets the opened container sync its values before the client side is
        // read.
        server.tick();
        // getOtherSide gives the client's manager, so the values read are the synced copies, not
        // the server's own.
        ModularSyncManager client = ((ModularContainer) f.player.field_71070_bA).getSyncManager().getOtherSide();
        assertTrue(client.getMainPSM().findSyncHandler("critical.native.loom", BooleanSyncValue.class).getValue());
        // Status 2 is the same value the rules test waits for once a structure is complete and
        // validated.
        assertEquals(2, client.getMainPSM().findSyncHandler("critical.native.status", IntSyncValue.class).getValue());
        ((ButtonWidget<?>) WidgetTree.findByName(client.getMainPanel(), "critical_native_construction")).onMousePressed(0);
        server.tick();
        assertNotNull(client.getPanel("critical_native_construction"), "the construction panel is open");
        // The screen is closed and ticked before the next open, so the controller's container
        // replaces the loom's.
        ModularScreen.getCurrent().close();
        server.tick();

        MTECriticalMachine main = f.main();
        // The player is put half a block in and one above the main controller's block before its
        // screen is opened.
        f.player.func_70107_b(main.getBaseMetaTileEntity().getXCoord() + 0.5, main.getBaseMetaTileEntity().getYCoord() + 1,
            main.getBaseMetaTileEntity().getZCoord() + 0.5);
        GuiFactories.tileEntity().open(f.player, (BaseMetaTileEntity) main.getBaseMetaTileEntity());
        server.tick();
        client = ((ModularContainer) f.player.field_71070_bA).getSyncManager().getOtherSide();
        // The client's runtime string must equal the server state's key, which shows it was synced
        // rather than left at its default.
        assertEquals(f.state.getRuntimeStatusKey(),
            client.getMainPSM().findSyncHandler("critical.native.runtime", StringSyncValue.class).getValue());
        ModularScreen.getCurrent().close();

        MultiblockTooltipBuilder tooltip = main.getTooltip();
        assertTrue(tooltip.isFinished());
        // More than three lines of information shows the builder was filled, not only finished.
        assertTrue(tooltip.getInformation().length > 3);
    }
}
