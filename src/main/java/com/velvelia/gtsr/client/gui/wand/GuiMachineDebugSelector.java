/*
 * Client screen with one cycling button per debug option of a machine family, which sends the
 * whole choice array over WandNet after every click. The constructor copies the values,
 * func_73866_w_ builds the option buttons plus a done button with id 99, and func_146284_a
 * advances the clicked option. The air flag picks both the send path (keyed by family instead of
 * token) and where done leads: back to GuiTuningWandSelector, or to no screen.
 */
package com.velvelia.gtsr.client.gui.wand;

import com.velvelia.gtsr.common.debug.MachineDebugRegistry;
import com.velvelia.gtsr.common.network.WandNet;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.StatCollector;

@SideOnly(Side.CLIENT)
public final class GuiMachineDebugSelector extends GuiScreen {

    private final int token;
    private final String family;
    private final MachineDebugRegistry.Option[] options;
    private final int[] values;
    private final boolean air;

    private static final int WIDTH = 320;

    public GuiMachineDebugSelector(int token, String family,
                            MachineDebugRegistry.Option[] options, int[] values) {
        this(token, family, options, values, false);
    }

    public GuiMachineDebugSelector(int token, String family,
                            MachineDebugRegistry.Option[] options, int[] values,
                            boolean air) {
        this.token = token;
        this.family = family;
        this.options = options;
        // The array is cloned because clicks mutate it in place, so the caller's array keeps its
        // original values.
        this.values = values.clone();
        this.air = air;
    }

    @Override public void func_73866_w_() {
        field_146292_n.clear();
        for (int i = 0; i < options.length; i++) {
            // Button ids equal option indices, which lets func_146284_a index options and values
            // directly. Rows are 28 pixels apart, starting at top() + 38.
            field_146292_n.add(new GuiButton(i, left() + 118, top() + 38 + i * 28,
                192, 20, label(i)));
        }
        field_146292_n.add(new GuiButton(99, left() + 120, top() + panelHeight() - 27, 80, 20,
            localize("gtsr.wand.ui.done")));
    }

    // Out-of-range stored values are reset to the first choice.
    private String label(int index) {
        // Because label runs for every option in func_73866_w_, bad stored values are corrected
        // before any click. The corrected 0 is then sent with the first profile update.
        String[] choices = options[index].values();
        int value = values[index];
        if (value < 0 || value >= choices.length) {
            values[index] = 0;
            value = 0;
        }
        return localize(choices[value]);
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 99) {
            // In air mode the screen was opened from the family list, so done returns there
            // instead of closing.
            field_146297_k.func_147108_a(air ? new GuiTuningWandSelector() : null);
            return;
        }
        if (button.field_146127_k < 0 || button.field_146127_k >= options.length) return;
        int i = button.field_146127_k;
        // The choice wraps around the option's value list. With 3 choices, value 2 becomes (2 + 1)
        // % 3 = 0.
        values[i] = (values[i] + 1) % options[i].values().length;
        button.field_146126_j = label(i);
        // The full array is sent on every click, not just the changed entry. Air mode keys it by
        // family and ignores token.
        if (air) WandNet.sendAirProfile(family, values);
        else WandNet.sendProfile(token, values);
    }

    @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        func_73734_a(left() - 1, top() - 1, left() + WIDTH + 1,
            top() + panelHeight() + 1, 0xFF50505A);
        func_73734_a(left(), top(), left() + WIDTH, top() + panelHeight(),
            0xF0101014);
        func_73732_a(field_146289_q, localize("gtsr.wand.debug.title"), field_146294_l / 2,
            top() + 8, 0xE0B341);
        func_73732_a(field_146289_q,
            localize("gtsr.wand.debug.family." + family), field_146294_l / 2,
            top() + 22, 0xA0A0A0);
        for (int i = 0; i < options.length; i++) {
            field_146289_q.func_78261_a(
                localize("gtsr.wand.debug.option." + options[i].key()), left() + 10,
                top() + 44 + i * 28, 0xFFFFFF);
        }
        // The hint sits just below the last option row. Construction gets its own hint text, plus
        // the extra scope line drawn 26 pixels lower.
        field_146289_q.func_78279_b(localize(air ? "gtsr.wand.debug.air_hint"
            : family.equals("construction")
            ? "gtsr.wand.debug.construction_immediate" : "gtsr.wand.debug.hint"),
            left() + 10,
            top() + 42 + options.length * 28, 300, 0x7FDFFF);
        if (family.equals("construction")) {
            field_146289_q.func_78279_b(localize("gtsr.wand.debug.scope"),
                left() + 10, top() + 68 + options.length * 28, 300, 0xA0A0A0);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * The height grows 28 pixels per option. For 3 options it is 214, and top() centres it but
     * never goes above y = 4, so a 200-pixel-high screen gives top 4 rather than -7.
     */
    private int panelHeight() { return 130 + options.length * 28; }
    private int left() { return (field_146294_l - WIDTH) / 2; }
    private int top() { return Math.max(4, (field_146295_m - panelHeight()) / 2); }
    private static String localize(String key) { return StatCollector.func_74838_a(key); }
    @Override public boolean func_73868_f() { return false; }
}
