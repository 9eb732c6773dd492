// Stand-in for StructureLib (host, not served): where a survival build takes the items it places.
package com.gtnewhorizon.structurelib.structure;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.item.ItemStack;

public interface IItemSource {
    /** Takes (or with simulate only finds) up to {@code count} items matching the predicate; returns what was taken. */
    Map<ItemStack, Integer> take(Predicate<ItemStack> predicate, boolean simulate, int count);

    /** Takes one item equal to the stack (item, damage and tag); true when one was there. */
    default boolean takeOne(ItemStack stack, boolean simulate) {
        Map<ItemStack, Integer> taken = take(candidate -> candidate != null && candidate.func_77973_b() == stack.func_77973_b()
                && candidate.func_77960_j() == stack.func_77960_j()
                && java.util.Objects.equals(candidate.func_77978_p(), stack.func_77978_p()), simulate, 1);
        return taken != null && !taken.isEmpty();
    }
}
