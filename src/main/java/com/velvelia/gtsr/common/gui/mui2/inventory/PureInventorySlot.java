/*
 * ModularSlot that adds a put flag, a filter and a size cap on top of the item handler's own
 * checks. A stack is accepted only if puts are allowed, it is non-null with a positive count, the
 * filter accepts it and the handler's isItemValid agrees. The effective stack limit is the
 * smallest of the cap, the handler's slot limit and the stack's func_77976_d.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.utils.item.IItemHandler;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;

import java.util.function.Predicate;

import net.minecraft.item.ItemStack;

public class PureInventorySlot extends ModularSlot {

    private Predicate<ItemStack> accepts = stack -> true;
    private boolean allowPut = true;
    private int limit = Integer.MAX_VALUE;

    public PureInventorySlot(IItemHandler handler, int index) {
        super(handler, index);
    }

    public PureInventorySlot limit(int limit) {
        // Caps below 1 are rejected; the default is Integer.MAX_VALUE, which leaves only the
        // handler's limit.
        if (limit < 1) {
            throw new IllegalArgumentException("Slot limit must be positive");
        }
        this.limit = limit;
        return this;
    }

    @Override
    public PureInventorySlot filter(Predicate<ItemStack> filter) {
        // A null filter resets the slot to accept every stack.
        this.accepts = filter == null ? stack -> true : filter;
        return this;
    }

    @Override
    public PureInventorySlot canPut(boolean allowPut) {
        this.allowPut = allowPut;
        // Keeps the local flag in step with the superclass setting, so that func_75214_a checks
        // the same value.
        super.canPut(allowPut);
        return this;
    }

    @Override
    public PureInventorySlot accessibility(boolean canPut, boolean canTake) {
        this.allowPut = canPut;
        super.accessibility(canPut, canTake);
        return this;
    }

    @Override
    public boolean func_75214_a(ItemStack stack) {
        return this.allowPut
                && stack != null
                && stack.field_77994_a > 0
                && this.accepts.test(stack)
                && getItemHandler().isItemValid(getSlotIndex(), stack);
    }

    public int func_75219_a() {
        return Math.min(this.limit, getItemHandler().getSlotLimit(getSlotIndex()));
    }

    @Override
    public int getItemStackLimit(ItemStack stack) {
        // A null stack gives a limit of 0.
        return stack == null ? 0 : Math.min(func_75219_a(), stack.func_77976_d());
    }
}
