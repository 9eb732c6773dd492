// Stand-in for ModularUI2 (host GUI library, not served): the insert and extract rules shared by the modifiable handlers.
package com.cleanroommc.modularui.utils.item;

import net.minecraft.item.ItemStack;

final class ItemHandlers {
    private ItemHandlers() {}

    static ItemStack insert(IItemHandlerModifiable handler, int slot, ItemStack stack, boolean simulate, int limit) {
        if (stack == null || stack.field_77994_a <= 0) return null;
        if (!handler.isItemValid(slot, stack)) return stack;
        ItemStack existing = handler.getStackInSlot(slot);
        if (existing != null) {
            if (!ItemHandlerHelper.canItemStacksStack(stack, existing)) return stack;
            limit -= existing.field_77994_a;
        }
        if (limit <= 0) return stack;
        boolean reachedLimit = stack.field_77994_a > limit;
        if (!simulate) {
            if (existing == null) {
                // A stack that fits whole is stored as a copy here, so later changes to the
                // caller's stack do not reach the slot; Forge's ItemStackHandler stores the passed
                // stack itself.
                handler.setStackInSlot(slot, reachedLimit ? ItemHandlerHelper.copyStackWithSize(stack, limit) : stack.func_77946_l());
            } else {
                ItemStack grown = existing.func_77946_l();
                grown.field_77994_a += reachedLimit ? limit : stack.field_77994_a;
                handler.setStackInSlot(slot, grown);
            }
        }
        return reachedLimit ? ItemHandlerHelper.copyStackWithSize(stack, stack.field_77994_a - limit) : null;
    }

    static ItemStack extract(IItemHandlerModifiable handler, int slot, int amount, boolean simulate) {
        if (amount <= 0) return null;
        ItemStack existing = handler.getStackInSlot(slot);
        if (existing == null) return null;
        int toExtract = Math.min(amount, existing.func_77976_d());
        if (existing.field_77994_a <= toExtract) {
            if (!simulate) handler.setStackInSlot(slot, null);
            return existing;
        }
        if (!simulate) handler.setStackInSlot(slot, ItemHandlerHelper.copyStackWithSize(existing, existing.field_77994_a - toExtract));
        return ItemHandlerHelper.copyStackWithSize(existing, toExtract);
    }
}
