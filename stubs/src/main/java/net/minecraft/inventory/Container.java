// Stand-in for Minecraft inventories (host, not served): an open window's slots and the clicks on them; SRG member names.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public abstract class Container {
    public List<ItemStack> field_75153_a = new ArrayList<>();
    public List<Slot> field_75151_b = new ArrayList<>();
    public int field_75152_c;

    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        field_75153_a.add(null);
        return slot;
    }

    public Slot func_75139_a(int index) { return field_75151_b.get(index); }

    public abstract boolean func_75145_c(EntityPlayer player);

    /** Shift-click: nothing moves unless a container says where to. */
    public ItemStack func_82846_b(EntityPlayer player, int index) { return null; }

    /**
     * A click: mode 0 picks up, puts down or swaps with the cursor stack (button 0 whole, 1 half
     * or one), mode 1 is a shift-click; other modes are not handled by the stand-in.
     */
    public ItemStack func_75144_a(int slotId, int button, int mode, EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        if (mode == 1) {
            if (slotId < 0) return null;
            Slot slot = field_75151_b.get(slotId);
            if (slot == null || !slot.func_82869_a(player)) return null;
            ItemStack moved = func_82846_b(player, slotId);
            return moved == null ? null : moved.func_77946_l();
        }
        // A click outside the window (slot -999) just returns null here; the host drops the cursor
        // stack there.
        if (mode != 0 || slotId < 0) return null;
        Slot slot = field_75151_b.get(slotId);
        if (slot == null) return null;
        ItemStack inSlot = slot.func_75211_c();
        ItemStack cursor = inventory.func_70445_o();
        ItemStack result = inSlot == null ? null : inSlot.func_77946_l();
        if (inSlot == null) {
            if (cursor != null && slot.func_75214_a(cursor)) {
                int count = Math.min(button == 0 ? cursor.field_77994_a : 1, slot.func_75219_a());
                slot.func_75215_d(cursor.func_77946_l());
                slot.func_75211_c().field_77994_a = count;
                cursor.field_77994_a -= count;
                if (cursor.field_77994_a <= 0) inventory.func_70437_b(null);
            }
        } else if (slot.func_82869_a(player)) {
            if (cursor == null) {
                int count = button == 0 ? inSlot.field_77994_a : (inSlot.field_77994_a + 1) / 2;
                ItemStack taken = slot.func_75209_a(count);
                inventory.func_70437_b(taken);
                if (slot.func_75211_c() == null) slot.func_75215_d(null);
                slot.func_82870_a(player, taken);
            } else if (slot.func_75214_a(cursor)) {
                if (inSlot.func_77973_b() == cursor.func_77973_b() && inSlot.func_77960_j() == cursor.func_77960_j()
                        && java.util.Objects.equals(inSlot.func_77978_p(), cursor.func_77978_p())) {
                    // Only the slot limit caps the merge here; the host also caps it at the item's
                    // max stack size.
                    int count = Math.min(button == 0 ? cursor.field_77994_a : 1, slot.func_75219_a() - inSlot.field_77994_a);
                    if (count > 0) {
                        inSlot.field_77994_a += count;
                        cursor.field_77994_a -= count;
                        if (cursor.field_77994_a <= 0) inventory.func_70437_b(null);
                        slot.func_75218_e();
                    }
                } else if (cursor.field_77994_a <= slot.func_75219_a()) {
                    slot.func_75215_d(cursor);
                    inventory.func_70437_b(inSlot);
                }
            }
        }
        return result;
    }

    /** Remembers each slot's current stack (the host then sends changed ones to the watching clients). */
    public void func_75142_b() {
        // Every remembered stack is overwritten and no listener is told; the host notifies its
        // listeners of each changed slot.
        for (int i = 0; i < field_75151_b.size(); i++) {
            ItemStack stack = field_75151_b.get(i).func_75211_c();
            field_75153_a.set(i, stack == null ? null : stack.func_77946_l());
        }
    }

    /** Gives back the cursor stack when the window closes. */
    public void func_75134_a(EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        if (inventory.func_70445_o() != null) {
            // The stack goes back into the player's inventory; the host drops it into the world
            // instead.
            inventory.func_70441_a(inventory.func_70445_o());
            inventory.func_70437_b(null);
        }
    }
}
