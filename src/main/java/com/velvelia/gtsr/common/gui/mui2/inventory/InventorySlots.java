/*
 * Helpers for player-inventory slots and for moving stacks into a list of slots. registerPlayer
 * builds 36 slots over the player's main inventory and registers them with the sync manager.
 * moveInto is the shared shift-click merge, used for example by
 * AggregatorConfigModularContainer.transferItem.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.utils.item.ItemHandlerHelper;
import com.cleanroommc.modularui.utils.item.PlayerMainInvWrapper;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.SlotGroupWidget;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.slot.PlayerSlotGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public final class InventorySlots {

    private InventorySlots() {}

    public static List<ModularSlot> registerPlayer(PanelSyncManager manager, EntityPlayer player) {
        PlayerMainInvWrapper handler = new PlayerMainInvWrapper(player.field_71071_by);
        manager.registerSlotGroup(new PlayerSlotGroup("player_inventory"));
        List<ModularSlot> slots = new ArrayList<>(36);
        for (int n = 0; n < 36; n++) {
            // Main inventory rows first, hotbar last.
            int index = n < 27 ? n + 9 : n - 27;
            ModularSlot slot = new PureInventorySlot(handler, index).slotGroup("player_inventory");
            // Calls func_70296_d on the player's inventory only for server-side changes that are
            // not part of the initial sync.
            slot.changeListener((stack, amount, client, init) -> {
                if (!client && !init) {
                    player.field_71071_by.func_70296_d();
                }
            });
            manager.itemSlot("player", index, slot);
            slots.add(slot);
        }
        return slots;
    }

    public static SlotGroupWidget playerWidgets() {
        return SlotGroupWidget.playerInventory(false);
    }

    /**
     * Returns a reversed copy and leaves the input list unchanged.
     */
    public static List<ModularSlot> reverse(List<ModularSlot> slots) {
        List<ModularSlot> result = new ArrayList<>(slots);
        Collections.reverse(result);
        return result;
    }

    /**
     * Works on a copy of offered and returns the leftover, which has count 0 when everything was
     * placed.
     */
    public static ItemStack moveInto(ItemStack offered, List<ModularSlot> targets) {
        ItemStack remainder = offered.func_77946_l();
        // First pass merges into existing stacks, second pass fills empty slots.
        for (int pass = 0; pass < 2 && remainder.field_77994_a > 0; pass++) {
            for (ModularSlot target : targets) {
                if (remainder.field_77994_a < 1) break;
                if (!target.func_111238_b() || !target.func_75214_a(remainder)) continue;
                ItemStack current = target.func_75211_c();
                boolean empty = current == null || current.field_77994_a < 1;
                // Example: 40 items with a limit of 64, and targets [slot holding 30, empty slot].
                // Pass 0 adds min(40, 64-30)=34 to the first slot, leaving 6; pass 1 puts those 6
                // into the empty slot.
                if (pass == 0 && empty || pass == 1 && !empty
                        || !empty && !ItemHandlerHelper.canItemStacksStack(current, remainder)) continue;
                int count = Math.min(remainder.field_77994_a, target.getItemStackLimit(remainder)
                        - (empty ? 0 : current.field_77994_a));
                if (count < 1) continue;
                // Writes a new stack through func_75215_d instead of changing the slot's current
                // stack in place.
                ItemStack inserted = empty ? remainder.func_77946_l() : current.func_77946_l();
                inserted.field_77994_a = (empty ? 0 : current.field_77994_a) + count;
                target.func_75215_d(inserted);
                remainder.field_77994_a -= count;
            }
        }
        return remainder;
    }
}
