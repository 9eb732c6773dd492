// Stand-in for ModularUI2 (host GUI library, not served): item handler helpers.
package com.cleanroommc.modularui.utils.item;

import net.minecraft.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Same item, damage and tag, and the item stacks. */
    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a == null || b == null || a.func_77973_b() != b.func_77973_b()) return false;
        if (a.func_77976_d() <= 1 || a.func_77960_j() != b.func_77960_j()) return false;
        return a.func_77978_p() == null ? b.func_77978_p() == null : a.func_77978_p().equals(b.func_77978_p());
    }

    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (stack == null || size <= 0) return null;
        ItemStack copy = stack.func_77946_l();
        copy.field_77994_a = size;
        return copy;
    }
}
