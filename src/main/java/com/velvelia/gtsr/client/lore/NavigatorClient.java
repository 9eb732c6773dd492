/*
 * Applies navigator results on the client with the same deferred, world-captured guard as the lore
 * receiver. It adds one condition: NavigatorNetwork.holdsCompass must accept the local player when
 * the task runs. Results that do not open a screen are passed whole to whichever navigator screen
 * is showing.
 */
package com.velvelia.gtsr.client.lore;

import com.cleanroommc.modularui.screen.ModularScreen;
import com.velvelia.gtsr.client.gui.mui2.lore.ProsperityNavigatorScreen;
import com.velvelia.gtsr.common.dimension.prosperity.lore.NavigatorNetwork;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;

/** Client receiver for navigator results. */
@SideOnly(Side.CLIENT)
public final class NavigatorClient {
    private NavigatorClient() {}

    public static void receive(NavigatorNetwork.Result result) {
        final Minecraft mc = Minecraft.func_71410_x();
        final WorldClient world = mc.field_71441_e;
        mc.func_152344_a(new Runnable() {
            @Override
            public void run() {
                // world == null drops results that arrived with no client world, since a world
                // that is still null would pass the identity check.
                if (world == null
                        || mc.field_71441_e != world
                        || mc.field_71439_g == null
                        || mc.field_71439_g.field_71093_bK != result.dimension
                        || !mc.field_71439_g.func_110124_au().equals(result.player)
                        || !NavigatorNetwork.holdsCompass(mc.field_71439_g)) {
                    return;
                }
                // Status 0 opens the navigator; any other status updates an open one.
                if (result.status == 0) {
                    // The opening result itself is not passed to either screen; only later results
                    // reach them through receive.
                    if (Mui2TerminalRoutes.storyScreens) {
                        ProsperityNavigatorScreen.open();
                    } else {
                        mc.func_147108_a(new GuiProsperityNavigator());
                    }
                    return;
                }
                // The ModularUI screen is tried first, then the current GUI; if neither is
                // showing, the result is discarded.
                ModularScreen current = ModularScreen.getCurrent();
                if (current instanceof ProsperityNavigatorScreen) {
                    ((ProsperityNavigatorScreen) current).receive(result);
                } else if (mc.field_71462_r instanceof GuiProsperityNavigator) {
                    ((GuiProsperityNavigator) mc.field_71462_r).receive(result);
                }
            }
        });
    }
}
