// Stand-in for ModularUI2 (host GUI library, not served): an item handler over its own array of stacks.
package com.cleanroommc.modularui.utils.item;

import net.minecraft.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {
    protected ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
    }

    /** A handler over the given array itself: what it changes, the array holds. */
    public ItemStackHandler(ItemStack[] stacks) {
        this.stacks = stacks;
    }

    @Override
    public int getSlots() { return stacks.length; }

    @Override
    public ItemStack getStackInSlot(int slot) { return stacks[slot]; }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override
    public int getSlotLimit(int slot) { return 64; }

    protected int getStackLimit(int slot, ItemStack stack) {
        return Math.min(getSlotLimit(slot), stack.func_77976_d());
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return ItemHandlers.insert(this, slot, stack, simulate, stack == null ? 0 : getStackLimit(slot, stack));
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return ItemHandlers.extract(this, slot, amount, simulate);
    }

    protected void onContentsChanged(int slot) {}
}
