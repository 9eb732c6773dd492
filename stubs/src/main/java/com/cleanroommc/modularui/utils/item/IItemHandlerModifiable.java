// Stand-in for ModularUI2 (host GUI library, not served): an item handler whose slots can be set directly.
package com.cleanroommc.modularui.utils.item;

import net.minecraft.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
