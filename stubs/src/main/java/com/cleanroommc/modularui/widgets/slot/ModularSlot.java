// Stand-in for ModularUI2 (host GUI library, not served): a container slot over an item handler's slot, with put/take rules, a filter, its slot group and a change listener.
package com.cleanroommc.modularui.widgets.slot;

import com.cleanroommc.modularui.utils.item.IItemHandler;
import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;

import java.util.function.Predicate;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

public class ModularSlot extends Slot {
    private static final IInventory NO_INVENTORY = new IInventory() {
        @Override public int func_70302_i_() { return 0; }
        @Override public ItemStack func_70301_a(int slot) { return null; }
        @Override public ItemStack func_70298_a(int slot, int amount) { return null; }
        @Override public ItemStack func_70304_b(int slot) { return null; }
        @Override public void func_70299_a(int slot, ItemStack stack) {}
        @Override public String func_145825_b() { return "[Null]"; }
        @Override public boolean func_145818_k_() { return false; }
        @Override public int func_70297_j_() { return 0; }
        @Override public void func_70296_d() {}
        @Override public boolean func_70300_a(EntityPlayer player) { return true; }
        @Override public void func_70295_k_() {}
        @Override public void func_70305_f() {}
        @Override public boolean func_94041_b(int slot, ItemStack stack) { return false; }
    };

    private final IItemHandler itemHandler;
    private boolean canPut = true;
    private boolean canTake = true;
    private boolean enabled = true;
    private boolean phantom;
    private Predicate<ItemStack> filter = stack -> true;
    private String slotGroupName;
    private SlotGroup slotGroup;
    private IOnSlotChanged changeListener = IOnSlotChanged.DEFAULT;

    public ModularSlot(IItemHandler itemHandler, int index) {
        super(NO_INVENTORY, index, 0, 0);
        this.itemHandler = itemHandler;
    }

    public IItemHandler getItemHandler() { return itemHandler; }

    @Override
    public ItemStack func_75211_c() { return itemHandler.getStackInSlot(getSlotIndex()); }

    @Override
    public void func_75215_d(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(getSlotIndex(), stack);
        func_75218_e();
    }

    @Override
    public void func_75218_e() {}

    @Override
    public boolean func_75214_a(ItemStack stack) {
        return canPut && stack != null && filter.test(stack) && itemHandler.isItemValid(getSlotIndex(), stack);
    }

    @Override
    public boolean func_82869_a(EntityPlayer player) {
        return canTake && itemHandler.extractItem(getSlotIndex(), 1, true) != null;
    }

    @Override
    public ItemStack func_75209_a(int amount) { return itemHandler.extractItem(getSlotIndex(), amount, false); }

    @Override
    public int func_75219_a() { return itemHandler.getSlotLimit(getSlotIndex()); }

    /** How many of the stack's item the slot holds. */
    public int getItemStackLimit(ItemStack stack) {
        return stack == null ? func_75219_a() : Math.min(func_75219_a(), stack.func_77976_d());
    }

    @Override
    public boolean func_111238_b() { return enabled; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public ModularSlot filter(Predicate<ItemStack> filter) {
        this.filter = filter == null ? stack -> true : filter;
        return this;
    }

    public ModularSlot canPut(boolean canPut) {
        this.canPut = canPut;
        return this;
    }

    public ModularSlot canTake(boolean canTake) {
        this.canTake = canTake;
        return this;
    }

    public ModularSlot accessibility(boolean canPut, boolean canTake) {
        this.canPut = canPut;
        this.canTake = canTake;
        return this;
    }

    public boolean isCanPut() { return canPut; }

    public boolean isCanTake() { return canTake; }

    /** A phantom slot shows a copy of what is put in it; the item put stays with the player. */
    public ModularSlot phantom(boolean phantom) {
        this.phantom = phantom;
        return this;
    }

    public boolean isPhantom() { return phantom; }

    public ModularSlot slotGroup(String slotGroupName) {
        this.slotGroupName = slotGroupName;
        return this;
    }

    public ModularSlot slotGroup(SlotGroup slotGroup) {
        this.slotGroup = slotGroup;
        this.slotGroupName = slotGroup == null ? null : slotGroup.getName();
        return this;
    }

    public String getSlotGroupName() { return slotGroupName; }

    public SlotGroup getSlotGroup() { return slotGroup; }

    public ModularSlot changeListener(IOnSlotChanged changeListener) {
        this.changeListener = changeListener == null ? IOnSlotChanged.DEFAULT : changeListener;
        return this;
    }

    /** Tells the change listener. */
    public void onSlotChangedReal(ItemStack newItem, boolean onlyAmountChanged, boolean client, boolean init) {
        changeListener.onChange(newItem, onlyAmountChanged, client, init);
    }
}
