// Stand-in for ModularUI2 (host GUI library, not served): an item handler over a vanilla inventory.
package com.cleanroommc.modularui.utils.item;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

public class InvWrapper implements IItemHandlerModifiable {
    private final IInventory inventory;

    public InvWrapper(IInventory inventory) {
        this.inventory = inventory;
    }

    public IInventory getInv() { return inventory; }

    @Override
    public int getSlots() { return inventory.func_70302_i_(); }

    @Override
    public ItemStack getStackInSlot(int slot) { return inventory.func_70301_a(slot); }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inventory.func_70299_a(slot, stack);
        inventory.func_70296_d();
    }

    @Override
    public int getSlotLimit(int slot) { return inventory.func_70297_j_(); }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) { return inventory.func_94041_b(slot, stack); }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return ItemHandlers.insert(this, slot, stack, simulate, stack == null ? 0 : Math.min(getSlotLimit(slot), stack.func_77976_d()));
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return ItemHandlers.extract(this, slot, amount, simulate);
    }
}
