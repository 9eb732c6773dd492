// Stand-in for ModularUI2 (host GUI library, not served): told when a slot's stack changes (on the server, and on the client when the change arrives).
package com.cleanroommc.modularui.widgets.slot;

import net.minecraft.item.ItemStack;

@FunctionalInterface
public interface IOnSlotChanged {
    IOnSlotChanged DEFAULT = (newItem, onlyAmountChanged, client, init) -> {};

    void onChange(ItemStack newItem, boolean onlyAmountChanged, boolean client, boolean init);
}
