/*
 * The model holds the selection, status and request; this screen only passes keys and network
 * results to it and ticks it with the wall-clock time. The ruin list is read from
 * RuinLocateCommand.names() each time it is needed, so the selection index refers to that list's
 * order.
 */
package com.velvelia.gtsr.client.lore;

import com.velvelia.gtsr.client.gui.mui2.lore.ProsperityNavigatorScreen;
import com.velvelia.gtsr.common.commands.RuinLocateCommand;
import com.velvelia.gtsr.common.dimension.prosperity.lore.NavigatorNetwork;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Keyboard;

/**
 * The legacy ruin navigator (storyScreens off): the navigator model of the ModularUI2 screen as a
 * plain list. Up and down pick a ruin, Enter queries it; it closes when the world changes or the
 * compass leaves the hand.
 */
@SideOnly(Side.CLIENT)
public final class GuiProsperityNavigator extends GuiScreen {

    private final ProsperityNavigatorScreen.Model model = new ProsperityNavigatorScreen.Model();
    private WorldClient world;

    public void receive(NavigatorNetwork.Result result) {
        // The result goes to the model; the status line shows it from the next draw on.
        model.receive(result);
    }

    @Override
    public void func_73866_w_() {
        if (world == null) world = field_146297_k.field_71441_e;
    }

    @Override
    public void func_73876_c() {
        // Checked before ticking, so a screen closed on this tick does not tick its model.
        if (field_146297_k.field_71441_e != world || field_146297_k.field_71439_g == null
            || !NavigatorNetwork.holdsCompass(field_146297_k.field_71439_g)) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // Wall-clock milliseconds, so the model's timing does not follow game ticks.
        model.tick(System.currentTimeMillis());
    }

    @Override
    public void func_73869_a(char typed, int keyCode) {
        List<String> ids = RuinLocateCommand.names();
        if (keyCode == Keyboard.KEY_UP || keyCode == Keyboard.KEY_DOWN) {
            int next = model.selectedIndex() + (keyCode == Keyboard.KEY_UP ? -1 : 1);
            // Clamped to the list. With an empty list, min gives -1 and max then makes it 0.
            model.select(Math.max(0, Math.min(ids.size() - 1, next)));
        } else if (keyCode == Keyboard.KEY_RETURN) {
            model.request();
        } else {
            super.func_73869_a(typed, keyCode);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73732_a(field_146289_q, StatCollector.func_74838_a("gtsr.navigator.title"), field_146294_l / 2, 10, 0xE8D49A);
        List<String> ids = RuinLocateCommand.names();
        for (int i = 0; i < ids.size(); i++) {
            // The selected row gets a marker prefix; rows are 12 pixels apart from y 28, without
            // scrolling.
            func_73731_b(field_146289_q, (model.selectedIndex() == i ? "\u00a7e\u25cf " : "")
                + RuinLocateCommand.displayName(ids.get(i)), 12, 28 + i * 12, 0xBFC6BA);
        }
        // The status line is drawn at field_146295_m less 20.
        func_73731_b(field_146289_q, StatCollector.func_74838_a(model.statusKey()), 12, field_146295_m - 20, 0xE8D49A);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
