/*
 * Keeps a stocking limit for each of 16 slots, starting at Long.MAX_VALUE, and writes them to and
 * reads them from NBT under the name criticalLongLimits. addControl places an "L" button on the
 * content widget; the button toggles a popup that edits one slot's limit at a time. The popup
 * syncs a 1-based slot number, that slot's limit and its available amount. Limit edits go out
 * through the caller's write callback with a 0-based index and are not applied here directly.
 */
package com.velvelia.gtsr.common.machine.hatch.critical;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.LongSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;

import gregtech.api.modularui2.GTGuis;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.IntToLongFunction;
import java.util.regex.Pattern;

import net.minecraft.nbt.NBTTagCompound;

final class CriticalMEInputSettings {

    /**
     * Indexed 0 to 15. The constructor, set and load all keep every entry at zero or above.
     */
    private final long[] limits = new long[16];

    CriticalMEInputSettings() {
        Arrays.fill(limits, Long.MAX_VALUE);
    }

    long get(int slot) {
        return limits[slot];
    }

    void set(int slot, long amount) {
        // set rejects negative values, but load and the popup clamp negatives to zero instead.
        if (amount < 0L) {
            throw new IllegalArgumentException("Negative stocking limit");
        }
        limits[slot] = amount;
    }

    void save(NBTTagCompound tag) {
        NBTTagCompound limits = new NBTTagCompound();
        // Each limit is stored under its slot index as a decimal string key, from "0" to "15",
        // inside one nested compound.
        for (int i = 0; i < this.limits.length; i++) {
            limits.func_74772_a(Integer.toString(i), this.limits[i]);
        }
        tag.func_74782_a("criticalLongLimits", limits);
    }

    void load(NBTTagCompound tag) {
        NBTTagCompound limits = tag.func_74775_l("criticalLongLimits");
        for (int i = 0; i < this.limits.length; i++) {
            String key = Integer.toString(i);
            // A slot whose key check fails falls back to Long.MAX_VALUE. A stored negative value,
            // such as -5, loads as 0.
            this.limits[i] = limits.func_74764_b(key) ? Math.max(0L, limits.func_74763_f(key)) : Long.MAX_VALUE;
        }
    }

    ParentWidget<?> addControl(ParentWidget<?> content, ModularPanel panel, PanelSyncManager syncManager,
        IntToLongFunction available, BiConsumer<Integer, Long> write) {
        IPanelHandler limit = syncManager.syncedPanel("criticalLongLimits", true, (p, player) -> {
            // A one-element array lets the slot getter, setter and the other sync values share one
            // mutable selection inside this panel build.
            int[] selected = { 1 };
            // Clamps the incoming slot to 1..16, so 20 becomes 16 and 0 becomes 1. Readers
            // subtract one to get the array index.
            IntSyncValue slot = (IntSyncValue) new IntSyncValue(() -> selected[0], value -> selected[0] = Math.max(1, Math.min(16, value))).allowC2S();
            LongSyncValue value = (LongSyncValue) new LongSyncValue(() -> get(selected[0] - 1),
                newLimit -> write.accept(selected[0] - 1, Math.max(0L, newLimit))).allowC2S();
            LongSyncValue stock = new LongSyncValue(() -> available.applyAsLong(selected[0] - 1));

            p.syncValue("selected", slot);
            p.syncValue("limit", value);
            p.syncValue("available", stock);

            Flow limitPanel = Flow.col().coverChildren()
                .marginTop(15)
                .childPadding(3);
            limitPanel.child(
                IKey.lang("gtsr.gui.critical_me.slot")
                    .asWidget());
            limitPanel.child(
                new TextFieldWidget().value(slot)
                    .numbersInt(1, 16)
                    .setMaxLength(2)
                    .width(130));
            limitPanel.child(
                IKey.lang("gtsr.gui.critical_me.limit")
                    .asWidget());
            limitPanel.child(
                new TextFieldWidget().value(value)
                    .setPattern(Pattern.compile("[0-9]*"))
                    .setValidator(v -> v.isEmpty() ? "0"
                        : new BigInteger(v).min(BigInteger.valueOf(Long.MAX_VALUE))
                            .toString())
                    .setMaxLength(19)
                    .setTextAlignment(Alignment.CENTER)
                    .width(130));
            limitPanel.child(
                IKey.dynamic(
                        () -> IKey
                            .lang(
                                "gtsr.gui.critical_me.available",
                                Long.toString(stock.getLongValue()))
                            .get())
                    .asWidget());

            // The popup is positioned relative to the main panel, its left edge at the main
            // panel's right edge and its top aligned with the main panel's top.
            return GTGuis.createPopUpPanel("criticalLongLimits")
                .coverChildren()
                .relative(panel)
                .padding(5)
                .child(limitPanel)
                .leftRel(1)
                .topRel(0);
        });

        return content.child(
            new ButtonWidget<>().size(16)
                .pos(73, 1)
                .overlay(IKey.str("L"))
                .tooltip(tooltip -> tooltip.addLine(IKey.lang("gtsr.gui.critical_me.limit")))
                .onMousePressed(button -> {
                    // Opens the popup if it is closed and closes it if it is open. Returning true
                    // reports the press as handled.
                    if (limit.isPanelOpen()) {
                        limit.closePanel();
                    } else {
                        limit.openPanel();
                    }
                    return true;
                }));
    }
}
