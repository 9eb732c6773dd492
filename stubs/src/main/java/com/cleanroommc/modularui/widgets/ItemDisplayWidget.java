// Stand-in for ModularUI2 (host GUI library, not served): shows an item stack from a value.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.value.IValue;
import com.cleanroommc.modularui.widget.Widget;

import net.minecraft.item.ItemStack;

public class ItemDisplayWidget extends Widget<ItemDisplayWidget> {
    private IValue<ItemStack> value;
    private boolean displayAmount;

    public ItemDisplayWidget item(IValue<ItemStack> value) {
        // Never read in this stub; the library uses it to draw the stack count.
        this.value = value;
        return this;
    }

    public ItemDisplayWidget displayAmount(boolean displayAmount) {
        this.displayAmount = displayAmount;
        return this;
    }

    public ItemStack getItem() { return value == null ? null : value.getValue(); }
}
