/*
 * Exercises the handheld terminal on Critical controllers, with the server started for the client
 * side so ModularScreen.getCurrent reflects what opened. The helpers run in order: near stands the
 * player by a controller with the terminal in hand, open uses the held item on it, click presses a
 * named action button and ticks twice, and client reads the synced values. The first test covers
 * ownership, range and the loom's actions before and after a build. The second covers the Solar
 * and Sun controllers' own actions.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;

/** Job 1 of the handheld terminal: the Critical terminal, opened with the terminal, drives the machine. */
class CriticalTerminalTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // The client side is needed because open and click read ModularScreen.getCurrent.
        server = CriticalFixture.start(Side.CLIENT);
    }

    /** Uses the terminal in the player's hand on the controller; whether the Critical terminal opened. */
    static boolean open(CriticalFixture f, IGregTechTileEntity controller) {
        ItemStack held = f.player.func_70694_bm();
        // The hit point is the centre of the face clicked; the item's onItemUseFirst decides
        // whether the terminal screen opens.
        held.func_77973_b().onItemUseFirst(held, f.player, f.world, controller.getXCoord(), controller.getYCoord(),
            controller.getZCoord(), 1, 0.5F, 0.5F, 0.5F);
        f.tick(1);
        // Only a screen whose main panel is named gtsr_critical_terminal counts, so any other open
        // screen gives false.
        return ModularScreen.getCurrent() != null
            && "gtsr_critical_terminal".equals(ModularScreen.getCurrent().getMainPanel().getName());
    }

    /** Clicks the action's button on the client; the server runs it at the end of the next tick. */
    static void click(String action) {
        ((ButtonWidget<?>) WidgetTree.findByName(ModularScreen.getCurrent().getMainPanel(), "critical_action_" + action))
            .onMousePressed(0);
        // Two ticks: one for the server to run the action, one more before callers read the state
        // or the synced values.
        server.tick();
        server.tick();
    }

    static PanelSyncManager client(CriticalFixture f) {
        // The client's main panel sync manager, read through the open container, so it is only
        // valid while the terminal is open.
        return ((ModularContainer) f.player.field_71070_bA).getSyncManager().getOtherSide().getMainPSM();
    }

    static void near(CriticalFixture f, IGregTechTileEntity controller) {
        // The player stands one block above the controller and 3.5 blocks off it on z, within the
        // terminal's range; moving far away closes the screen.
        f.player.func_70107_b(controller.getXCoord() + 0.5, controller.getYCoord() + 1, controller.getZCoord() + 3.5);
        // The terminal goes into the slot the player is holding, so open finds it in hand.
        f.player.field_71071_by.field_70461_c = 0;
        f.player.field_71071_by.field_70462_a[0] = GTSRItemList.HubTerminal.get(1);
        f.tick(1);
    }

    @Test
    void theTerminalOpensOnAControllerThePlayerMayUseAndItsActionsDriveTheMachine() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 0, 0).withHatches();
        near(f, f.loomTile);
        // Another player is refused: the machine is the builder's.
        EntityPlayerMP stranger = server.addPlayer("Stranger");
        stranger.func_70107_b(0.5, 65, 3.5);
        stranger.field_71071_by.field_70462_a[stranger.field_71071_by.field_70461_c] = GTSRItemList.HubTerminal.get(1);
        ItemStack strangers = stranger.func_70694_bm();
        strangers.func_77973_b().onItemUseFirst(strangers, stranger, f.world, 0, 64, 0, 1, 0.5F, 0.5F, 0.5F);
        f.tick(1);
        // No ModularContainer on the stranger means no screen was opened for a player other than
        // the builder.
        assertFalse(stranger.field_71070_bA instanceof ModularContainer);

        assertTrue(open(f, f.loomTile));
        // The builder is permitted, and the client sees that through the synced flag.
        assertTrue(client(f).findSyncHandler("critical.permitted", BooleanSyncValue.class).getValue());
        CriticalMachineKind before = f.state.getConfiguration().kind;
        click("kind");
        // The kind action steps to the next released kind, not simply the next enum value.
        assertEquals(before.nextReleased(), f.state.getConfiguration().kind);
        // Moved far out of range, a single tick is enough to close the screen.
        f.player.func_70107_b(10000, 65, 10000);
        f.tick(1);
        assertNull(ModularScreen.getCurrent(), "out of range the terminal closes");
        near(f, f.loomTile);
        // Built only after the kind check, so the actions below run on a finished Solar structure.
        f.build(CriticalMachineKind.SOLAR);

        assertTrue(open(f, f.loomTile));
        click("power");
        // The power action switches construction off on the built loom.
        assertFalse(f.state.isConstructionEnabled());
        // A refusal is the feedback line's and the player's chat: the built structure has no damage to repair.
        click("repair");
        assertFalse(client(f).findSyncHandler("critical.actionAccepted", BooleanSyncValue.class).getValue());
        assertEquals("gtsr.critical.action.rejected",
            f.player.chatMessages().get(f.player.chatMessages().size() - 1).func_150261_e());
        // The highlight and the dismantle are offered only once the client holds the built state.
        click("highlight_damage");
        assertEquals("highlight_damage", client(f).findSyncHandler("critical.actionName", StringSyncValue.class).getValue());
        // Dismantle takes two clicks: the first arms it and leaves the last action name as it was,
        // the second sets the request.
        click("dismantle");
        assertNotEquals("dismantle", client(f).findSyncHandler("critical.actionName", StringSyncValue.class).getValue(),
            "the first click only arms it");
        click("dismantle");
        assertTrue(f.state.isDismantleRequested());
        // Closed and ticked so the next test starts with no screen open.
        ModularScreen.getCurrent().close();
        f.tick(1);
    }

    @Test
    void theSolarAndSunControllersSwitchTheirRoutesModesAndStar() throws Exception {
        // Solar at x 400 and Sun at x 800 keep these structures apart from each other and from the
        // first test's at 0.
        CriticalFixture solar = new CriticalFixture(server, 400, 0).withHatches();
        solar.build(CriticalMachineKind.SOLAR);
        MTECriticalMachine main = solar.main();
        near(solar, main.getBaseMetaTileEntity());
        assertTrue(open(solar, main.getBaseMetaTileEntity()));
        // Each click changes one setting: route and mode end at 1 and power stops production.
        click("ui.solar.change_route");
        click("ui.change_mode");
        click("power");
        assertEquals(1, solar.state.getSolarRoute());
        assertEquals(1, solar.state.getSteamMode());
        assertFalse(solar.state.isProductionEnabled());
        ModularScreen.getCurrent().close();

        CriticalFixture sun = new CriticalFixture(server, 800, 0).withHatches();
        sun.build(CriticalMachineKind.SUN);
        near(sun, sun.main().getBaseMetaTileEntity());
        assertTrue(open(sun, sun.main().getBaseMetaTileEntity()));
        click("ui.sun.production_pause");
        assertTrue(sun.state.getStellarRuntimeData().func_74767_n("productionPaused"));
        // Extinguish is clicked twice; after the second click its name is the last action the
        // client holds.
        click("ui.sun.extinguish");
        click("ui.sun.extinguish");
        assertEquals("ui.sun.extinguish", client(sun).findSyncHandler("critical.actionName", StringSyncValue.class).getValue());
        ModularScreen.getCurrent().close();
    }
}
