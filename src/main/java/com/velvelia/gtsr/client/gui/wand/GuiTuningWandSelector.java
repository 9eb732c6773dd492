/*
 * Client screen listing every family from MachineDebugRegistry as a button. A click, made while
 * holding a SingularityTuningWand, opens GuiMachineDebugSelector in air mode with that family's
 * options and the profile read from the held stack. Done (id 99) closes the screen, and the debug
 * selector's own done button returns here.
 */
package com.velvelia.gtsr.client.gui.wand;

import com.velvelia.gtsr.common.debug.MachineDebugRegistry;
import com.velvelia.gtsr.common.items.SingularityTuningWand;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

@SideOnly(Side.CLIENT)
public class GuiTuningWandSelector extends GuiScreen {

    /**
     * The family list is read once when the screen is constructed. Button ids index into it.
     */
    private final String[] families = MachineDebugRegistry.families();

    private static final int WIDTH = 280;

    @Override public void func_73866_w_() {
        field_146292_n.clear();
        for (int i = 0; i < families.length; i++) {
            field_146292_n.add(new GuiButton(i, left() + 10, top() + 32 + i * 28, 260, 20,
                localize("gtsr.wand.debug.family." + families[i])));
        }
        field_146292_n.add(new GuiButton(99, left() + 100, top() + panelHeight() - 28,
            80, 20, localize("gtsr.wand.ui.done")));
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 99) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // Clicks are ignored when no player is present or the id matches no family.
        if (button.field_146127_k < 0 || button.field_146127_k >= families.length
                || field_146297_k.field_71439_g == null) return;
        ItemStack held = field_146297_k.field_71439_g.func_70694_bm();
        // The profile is read from the held stack, so a wand must be in hand at click time, not
        // just when the screen was opened.
        if (held == null || !(held.func_77973_b() instanceof SingularityTuningWand)) return;
        MachineDebugRegistry.Adapter adapter =
            MachineDebugRegistry.findFamily(families[button.field_146127_k]);
        // Token 0 is passed because air mode sends by family and never uses the token.
        field_146297_k.func_147108_a(new GuiMachineDebugSelector(0, adapter.family(),
            adapter.options(null), MachineDebugRegistry.readProfile(held, adapter, null), true));
    }

    @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        func_73734_a(left() - 1, top() - 1, left() + WIDTH + 1, top() + panelHeight() + 1,
            0xFF50505A);
        func_73734_a(left(), top(), left() + WIDTH, top() + panelHeight(), 0xF0101014);
        func_73732_a(field_146289_q, localize("gtsr.wand.debug.title"), field_146294_l / 2,
            top() + 10, 0xE0B341);
        field_146289_q.func_78279_b(localize("gtsr.wand.debug.air_hint"), left() + 10,
            top() + 36 + families.length * 28, 260, 0x7FDFFF);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * The height grows 28 pixels per family. The hint line starts at 36 + 28n, and the done button
     * sits 28 pixels above the bottom edge.
     */
    private int panelHeight() { return 118 + families.length * 28; }
    private int left() { return (field_146294_l - WIDTH) / 2; }
    private int top() { return Math.max(4, (field_146295_m - panelHeight()) / 2); }
    private static String localize(String key) { return StatCollector.func_74838_a(key); }
    @Override public boolean func_73868_f() { return false; }
}
