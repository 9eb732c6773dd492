// Stand-in for ModularUI2 (host GUI library, not served): a slot's sync handler.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;

import java.io.IOException;

import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;

/**
 * The server notices its stack changing and tells the client, whose slot then shows the same stack;
 * both sides tell the slot's change listener.
 */
public class ItemSlotSH extends SyncHandler<ItemSlotSH> {
    public static final int SYNC_ITEM = 1;

    private final ModularSlot slot;
    private ItemStack lastStoredItem;

    public ItemSlotSH(ModularSlot slot) {
        this.slot = slot;
    }

    public ModularSlot getSlot() { return slot; }

    @Override
    public void init(String key, PanelSyncManager syncManager) {
        super.init(key, syncManager);
        if (slot.getSlotGroup() == null && slot.getSlotGroupName() != null) {
            slot.slotGroup(syncManager.getSlotGroup(slot.getSlotGroupName()));
        }
    }

    @Override
    public void detectAndSendChanges(boolean init) {
        ItemStack stack = slot.func_75211_c();
        if (!init && ItemStack.func_77989_b(stack, lastStoredItem)) return;
        boolean onlyAmountChanged = stack != null && lastStoredItem != null && stack.func_77973_b() == lastStoredItem.func_77973_b()
                && stack.func_77960_j() == lastStoredItem.func_77960_j() && stack.field_77994_a != lastStoredItem.field_77994_a;
        lastStoredItem = stack == null ? null : stack.func_77946_l();
        slot.onSlotChangedReal(stack, onlyAmountChanged, false, init);
        syncToClient(SYNC_ITEM, buffer -> {
            buffer.writeBoolean(onlyAmountChanged);
            buffer.writeBoolean(init);
            buffer.func_150788_a(stack);
        });
    }

    @Override
    public void readOnClient(int id, PacketBuffer buf) throws IOException {
        if (id != SYNC_ITEM) return;
        boolean onlyAmountChanged = buf.readBoolean();
        boolean init = buf.readBoolean();
        ItemStack stack = buf.func_150791_c();
        // The client slot shows what the server holds (a slot over the very same inventory already does).
        if (slot.getItemHandler() instanceof IItemHandlerModifiable && !ItemStack.func_77989_b(slot.func_75211_c(), stack)) {
            slot.func_75215_d(stack);
        }
        lastStoredItem = stack;
        slot.onSlotChangedReal(stack, onlyAmountChanged, true, init);
    }

    @Override
    public void readOnServer(int id, PacketBuffer buf) {}
}
