/*
 * Client-only ModularUI screens for the tuning wand, in two panels. The family list opens a
 * profile editor when a family is left-clicked while the player holds the wand, loading that
 * family's stored values from the held stack. The editor gives each option a button that cycles
 * its value and sends the whole value array to the server through WandNet: by family in air mode,
 * otherwise by token. Each screen records which panel it hosts so that onResize can clamp the
 * panel to the window.
 */
package com.velvelia.gtsr.client.gui.mui2.tools;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.factory.ClientGUI;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.velvelia.gtsr.common.debug.MachineDebugRegistry;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;
import com.velvelia.gtsr.common.items.SingularityTuningWand;
import com.velvelia.gtsr.common.network.WandNet;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

@SideOnly(Side.CLIENT)
public final class WandMenuScreens extends ModularScreen {

    public static final String FAMILIES = "wand_families";
    public static final String PROFILE = "wand_profile";

    /**
     * True for the profile editor, whose size cap is 360x300; false for the family list, capped at
     * 320x260.
     */
    private final boolean profile;

    private WandMenuScreens(ModularPanel panel, boolean profile) {
        super("gtsr", panel);
        this.profile = profile;
        pausesGame(false);
    }

    public static void openFamilies() {
        ClientGUI.open(new WandMenuScreens(familiesPanel(), false));
    }

    /**
     * When air is true, the token is ignored and changes are sent keyed by family instead.
     */
    public static void openProfile(int token, String family, MachineDebugRegistry.Option[] options, int[] values, boolean air) {
        ClientGUI.open(new WandMenuScreens(profilePanel(token, family, options, values, air), true));
    }

    public static ModularPanel familiesPanel() {
        var panel = new ModularPanel(FAMILIES).size(320, 260).background(TerminalUiStyle.PANEL);
        var families = new ListWidget<>().name("wand.family.list").widthRel(1f).expanded();
        for (var entry : MachineDebugRegistry.families()) {
            String family = entry;
            families.child(TerminalUiStyle.button("gtsr.wand.debug.family." + family)
                .name("wand.family." + family)
                .widthRel(1f)
                .height(24)
                .onMousePressed(b -> {
                    // Only the left button (0) is handled; returning false leaves other buttons
                    // unconsumed.
                    if (b != 0) return false;
                    Minecraft mc = Minecraft.func_71410_x();
                    // With no player, or no wand in hand, the click is still consumed but nothing
                    // opens.
                    if (mc.field_71439_g == null) return true;
                    ItemStack held = mc.field_71439_g.func_70694_bm();
                    if (held == null || !(held.func_77973_b() instanceof SingularityTuningWand)) return true;
                    var adapter = MachineDebugRegistry.findFamily(family);
                    // Opening from the list always uses air mode with token 0. If findFamily
                    // returns no adapter, nothing happens.
                    if (adapter != null) openProfile(0, family, adapter.options(null), MachineDebugRegistry.readProfile(held, adapter, null), true);
                    return true;
                }));
        }
        families.child(IKey.lang("gtsr.wand.debug.air_hint").asWidget().color(0xFFD8D4C8).widthRel(1f).textAlign(Alignment.TopLeft).marginTop(5));
        panel.child(Flow.col().sizeRel(1f).padding(10).childPadding(5)
            .child(IKey.lang("gtsr.wand.debug.title").asWidget().color(0xFFF0E8D8).widthRel(1f).height(20))
            .child(families)
            .child(done(false)));
        return panel;
    }

    public static ModularPanel profilePanel(int token, String family, MachineDebugRegistry.Option[] options, int[] initial, boolean air) {
        // A copy, so cycling never changes the caller's array; every button's lambda shares this
        // one copy.
        int[] values = initial.clone();
        var panel = new ModularPanel(PROFILE).size(360, 300).background(TerminalUiStyle.PANEL);
        var rows = new ListWidget<>().name("wand.profile.options").widthRel(1f).expanded();
        for (int i = 0; i < options.length; i++) {
            // A per-iteration copy of i, because the lambdas need an effectively final index.
            int index = i;
            // Stored values outside the option's range fall back to the first choice. For example,
            // 5 with three choices becomes 0.
            if (values[index] < 0 || values[index] >= options[index].values().length) values[index] = 0;
            rows.child(Flow.col().name("wand.option." + options[i].key()).widthRel(1f).coverChildrenHeight()
                .child(IKey.lang("gtsr.wand.debug.option." + options[i].key()).asWidget().color(0xFFC8C2B2).widthRel(1f))
                .child(new ButtonWidget<>()
                    .name("wand.choice." + options[i].key())
                    .background(TerminalUiStyle.BUTTON)
                    .hoverBackground(TerminalUiStyle.HOVER)
                    .widthRel(1f).height(24)
                    .overlay(IKey.dynamic(() -> StatCollector.func_74838_a(options[index].values()[values[index]])).color(0xFFD8D4C8))
                    .onMousePressed(button -> {
                        // Only the left button (0) cycles the value; returning false leaves other
                        // buttons unconsumed.
                        if (button != 0) return false;
                        // Cycle to the next value and push the whole profile to the server
                        values[index] = (values[index] + 1) % options[index].values().length;
                        if (air) WandNet.sendAirProfile(family, values);
                        else WandNet.sendProfile(token, values);
                        return true;
                    })));
        }
        // Air mode always shows the air hint. Otherwise "construction" gets its own hint, and
        // every other family gets the generic one.
        rows.child(IKey.lang(air ? "gtsr.wand.debug.air_hint" : "construction".equals(family) ? "gtsr.wand.debug.construction_immediate" : "gtsr.wand.debug.hint").asWidget()
            .color(0xFFD8D4C8).widthRel(1f).marginTop(6).textAlign(Alignment.TopLeft));
        if ("construction".equals(family)) {
            rows.child(IKey.lang("gtsr.wand.debug.scope").asWidget().color(0xFFB8BEC8).widthRel(1f).marginTop(6).textAlign(Alignment.TopLeft));
        }
        panel.child(Flow.col().sizeRel(1f).padding(10).childPadding(5)
            .child(IKey.lang("gtsr.wand.debug.title").asWidget().color(0xFFF0E8D8).widthRel(1f).height(18))
            .child(IKey.lang("gtsr.wand.debug.family." + family).asWidget().color(0xFFC8C2B2).widthRel(1f).height(16))
            .child(rows)
            .child(done(air)));
        return panel;
    }

    private static ButtonWidget<?> done(boolean back) {
        return TerminalUiStyle.button("gtsr.wand.ui.done").name("wand.done").widthRel(1f).height(20).onMousePressed(b -> {
            if (b != 0) return false;
            // Opens a new family-list screen rather than reusing this one.
            if (back) openFamilies();
            else {
                // Closes whatever ModularScreen is current, and does nothing if there is none.
                ModularScreen s = ModularScreen.getCurrent();
                if (s != null) s.close();
            }
            return true;
        });
    }

    @Override
    public void onResize(int width, int height) {
        // Keeps a 6-pixel margin on each side and a minimum of 1. For example, a profile editor in
        // a 300-wide window gets min(360, 288) = 288, and a 10-wide window gets max(1, -2) = 1.
        // The panel is sized before super.onResize so the layout uses the new size.
        getMainPanel().size(Math.max(1, Math.min(profile ? 360 : 320, width - 12)), Math.max(1, Math.min(profile ? 300 : 260, height - 12)));
        super.onResize(width, height);
    }
}
