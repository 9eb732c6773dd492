// Stand-in for Minecraft players (host, not served): the player's 36 main slots, 4 armour slots and held slot; SRG member names.
package net.minecraft.entity.player;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/** The player's inventory; the held item is the selected hotbar slot. */
public class InventoryPlayer implements IInventory {
    public ItemStack[] field_70462_a = new ItemStack[36];
    public ItemStack[] field_70460_b = new ItemStack[4];
    public int field_70461_c;
    public EntityPlayer field_70458_d;
    private ItemStack field_70457_g;
    public boolean field_70459_e;

    public InventoryPlayer(EntityPlayer player) {
        field_70458_d = player;
    }

    public ItemStack func_70448_g() {
        return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a[field_70461_c] : null;
    }

    public ItemStack func_70445_o() { return field_70457_g; }

    public void func_70437_b(ItemStack stack) { field_70457_g = stack; }

    /** Merges into matching stacks first, then the first empty slot; returns whether all of it went in. */
    public boolean func_70441_a(ItemStack stack) {
        if (stack == null || stack.field_77994_a <= 0) return false;
        for (int i = 0; i < field_70462_a.length && stack.field_77994_a > 0; i++) {
            ItemStack slot = field_70462_a[i];
            if (slot != null && slot.func_77973_b() == stack.func_77973_b() && slot.func_77960_j() == stack.func_77960_j()
                    && java.util.Objects.equals(slot.func_77978_p(), stack.func_77978_p())) {
                // Minecraft caps each merge at the smaller of the item's own maximum and 64; here
                // only 64 counts, so items that do not stack can merge.
                int moved = Math.min(stack.field_77994_a, func_70297_j_() - slot.field_77994_a);
                if (moved > 0) {
                    slot.field_77994_a += moved;
                    stack.field_77994_a -= moved;
                    field_70459_e = true;
                }
            }
        }
        for (int i = 0; i < field_70462_a.length && stack.field_77994_a > 0; i++) {
            if (field_70462_a[i] == null) {
                // Minecraft puts at most the item's maximum in an empty slot and seeks more slots
                // for the rest; here the whole remainder goes in one.
                field_70462_a[i] = stack.func_77946_l();
                stack.field_77994_a = 0;
                field_70459_e = true;
            }
        }
        return stack.field_77994_a <= 0;
    }

    @Override public int func_70302_i_() { return field_70462_a.length + field_70460_b.length; }

    @Override
    public ItemStack func_70301_a(int slot) {
        if (slot >= field_70462_a.length) return field_70460_b[slot - field_70462_a.length];
        return field_70462_a[slot];
    }

    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = func_70301_a(slot);
        if (stack == null) return null;
        if (stack.field_77994_a <= amount) {
            func_70299_a(slot, null);
            return stack;
        }
        ItemStack split = stack.func_77946_l();
        split.field_77994_a = amount;
        stack.field_77994_a -= amount;
        return split;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = func_70301_a(slot);
        func_70299_a(slot, null);
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        if (slot >= field_70462_a.length) field_70460_b[slot - field_70462_a.length] = stack;
        else field_70462_a[slot] = stack;
        field_70459_e = true;
    }

    @Override public String func_145825_b() { return "container.inventory"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return 64; }
    @Override public void func_70296_d() { field_70459_e = true; }
    @Override public boolean func_70300_a(EntityPlayer player) { return !field_70458_d.field_70128_L && player.func_70068_e(field_70458_d) <= 64.0D; }
    @Override public void func_70295_k_() {}
    @Override public void func_70305_f() {}
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return true; }
}
