// Stand-in for ModularUI2 (host GUI library, not served): a group of slot widgets in a grid: the player's inventory, or one built from a character matrix.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

public class SlotGroupWidget extends ParentWidget<SlotGroupWidget> {
    @FunctionalInterface
    public interface SlotConsumer {
        ItemSlot apply(int index, ItemSlot slot);
    }

    /** The player's 36 slots ("player" 9-35 in three rows, hotbar 0-8 below); positioned puts it at the panel's bottom centre. */
    public static SlotGroupWidget playerInventory(boolean positioned) {
        SlotGroupWidget widget = playerInventory((index, slot) -> slot);
        if (positioned) widget.leftRel(0.5f).bottom(7);
        return widget;
    }

    public static SlotGroupWidget playerInventory(SlotConsumer slotConsumer) {
        SlotGroupWidget widget = new SlotGroupWidget().size(9 * 18, 4 * 18 + 4).name("player_inventory");
        for (int i = 0; i < 36; i++) {
            int row = i < 9 ? 3 : (i - 9) / 9;
            int y = row * 18 + (i < 9 ? 4 : 0);
            ItemSlot slot = new ItemSlot().syncHandler("player", i).pos(i % 9 * 18, y);
            widget.child(slotConsumer.apply(i, slot));
        }
        return widget;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<String> matrix = new ArrayList<>();
        private final Map<Character, IntFunction<IWidget>> keys = new HashMap<>();
        private String slotGroup;

        /** Rows of characters; each character is a cell, a space is empty. */
        public Builder matrix(String... rows) {
            matrix.clear();
            for (String row : rows) matrix.add(row);
            return this;
        }

        /** The widget for each occurrence of the character, by its count so far (0, 1, ...). */
        public Builder key(char character, IntFunction<IWidget> widget) {
            keys.put(character, widget);
            return this;
        }

        public Builder key(char character, IWidget widget) {
            return key(character, index -> widget);
        }

        public Builder slotGroup(String slotGroup) {
            this.slotGroup = slotGroup;
            return this;
        }

        public SlotGroupWidget build() {
            SlotGroupWidget widget = new SlotGroupWidget();
            Map<Character, Integer> counts = new HashMap<>();
            int width = 0;
            for (int y = 0; y < matrix.size(); y++) {
                String row = matrix.get(y);
                width = Math.max(width, row.length());
                for (int x = 0; x < row.length(); x++) {
                    char c = row.charAt(x);
                    IntFunction<IWidget> function = keys.get(c);
                    if (function == null) continue;
                    int index = counts.merge(c, 1, Integer::sum) - 1;
                    IWidget child = function.apply(index);
                    if (child instanceof com.cleanroommc.modularui.widget.Widget<?> positioned) positioned.pos(x * 18, y * 18);
                    widget.child(child);
                }
            }
            widget.size(width * 18, matrix.size() * 18);
            if (slotGroup != null) widget.name(slotGroup);
            return widget;
        }
    }
}
