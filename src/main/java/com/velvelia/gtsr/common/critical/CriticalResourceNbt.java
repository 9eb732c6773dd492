/*
 * Converts arrays of item and fluid stacks to NBT journal lists whose entries each carry their own
 * slot index, and reads them back into arrays. journal fetches a list from a compound and rejects
 * a tag of the wrong type or a list of non-compound entries. Before any read, readSize checks
 * every entry: the slot must be an int tag, inside the budget and not repeated, so the readers can
 * index their array directly. A storageSize of zero or more fixes the array length, while a
 * negative one lets the highest slot decide it, capped at MAX_JOURNAL_SLOTS.
 */
package com.velvelia.gtsr.common.critical;

import java.util.BitSet;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

final class CriticalResourceNbt {
    /**
     * Slot cap used when no storage size is given.
     */
    static final int MAX_JOURNAL_SLOTS = 65536;

    private CriticalResourceNbt() {}

    /**
     * Extends IllegalArgumentException, so callers catching that type also catch journal errors.
     */
    static final class InvalidJournalException extends IllegalArgumentException {
        InvalidJournalException(String message) {
            super(message);
        }
    }

    /**
     * A missing key yields a new empty list rather than an error, and an empty list passes
     * whatever element type it records.
     */
    static NBTTagList journal(NBTTagCompound root, String key) {
        // 9 = list tag, 10 = compound tag
        if (root.func_74764_b(key) && !root.func_150297_b(key, 9))
            throw new InvalidJournalException("Resource journal is not a list: " + key);
        if (root.func_150297_b(key, 9)) {
            NBTTagList list = (NBTTagList) root.func_74781_a(key);
            if (list.func_74745_c() > 0 && list.func_150303_d() != 10)
                throw new InvalidJournalException("Resource journal entries are not compounds: " + key);
            return list;
        }
        return new NBTTagList();
    }

    /**
     * Returns the array length to allocate: storageSize 5 allows slots 0 to 4 and gives length 5
     * however few entries exist, while storageSize -1 with slots 2 and 7 uses budget 65536 and
     * gives length 8.
     */
    private static int readSize(NBTTagList list, int storageSize) {
        int budget = storageSize < 0 ? MAX_JOURNAL_SLOTS : storageSize;
        int entries = list.func_74745_c();
        // The entry count is checked before the loop, so an overlong list is rejected without
        // reading any entry.
        if (entries > budget)
            throw new InvalidJournalException("Too many resource journal entries: " + entries);
        BitSet seen = new BitSet();
        int size = storageSize < 0 ? 0 : storageSize;
        for (int i = 0; i < entries; i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            // 3 = int tag
            if (!entry.func_150297_b("slot", 3))
                throw new InvalidJournalException("Missing integer resource slot");
            int slot = entry.func_74762_e("slot");
            // end is a long so slot + 1 cannot wrap to a negative value when slot is
            // Integer.MAX_VALUE.
            long end = (long) slot + 1L;
            if (slot < 0 || end > (long) budget)
                throw new InvalidJournalException("Resource slot outside journal budget: " + slot);
            if (seen.get(slot))
                throw new InvalidJournalException("Duplicate resource slot: " + slot);
            seen.set(slot);
            if (storageSize < 0) size = Math.max(size, (int) end);
        }
        return size;
    }

    /**
     * Null slots are skipped, so only filled slots are written; fullCount stores field_77994_a as
     * an int alongside what func_77955_b writes, and readItems prefers it.
     */
    static NBTTagList writeItems(ItemStack[] slots) {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) continue;
            NBTTagCompound entry = new NBTTagCompound();
            slots[i].func_77955_b(entry);
            entry.func_74768_a("fullCount", slots[i].field_77994_a);
            entry.func_74768_a("slot", i);
            list.func_74742_a(entry);
        }
        return list;
    }

    /**
     * Slot indexes were already validated by readSize, so the array write below stays in range;
     * entries whose stack cannot be rebuilt, or whose count is zero or less, leave their slot
     * null.
     */
    static ItemStack[] readItems(NBTTagList list, int storageSize) {
        ItemStack[] slots = new ItemStack[readSize(list, storageSize)];
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            int slot = entry.func_74762_e("slot");
            ItemStack stack = ItemStack.func_77949_a(entry);
            if (stack == null) continue;
            // Entries without fullCount keep the count func_77949_a read.
            stack.field_77994_a = entry.func_74764_b("fullCount") ? entry.func_74762_e("fullCount") : stack.field_77994_a;
            if (stack.field_77994_a > 0) slots[slot] = stack;
        }
        return slots;
    }

    static NBTTagList writeFluids(FluidStack[] slots) {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) continue;
            NBTTagCompound entry = new NBTTagCompound();
            slots[i].writeToNBT(entry);
            entry.func_74768_a("slot", i);
            list.func_74742_a(entry);
        }
        return list;
    }

    /**
     * Uses the same validation as readItems, but whatever loadFluidStackFromNBT returns goes
     * straight into the slot, with no count filter.
     */
    static FluidStack[] readFluids(NBTTagList list, int storageSize) {
        FluidStack[] slots = new FluidStack[readSize(list, storageSize)];
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            int slot = entry.func_74762_e("slot");
            slots[slot] = FluidStack.loadFluidStackFromNBT(entry);
        }
        return slots;
    }
}
