// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.util;

import java.util.HashMap;
import java.util.Map;

import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.objects.ItemData;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** The stack that stands for each prefix and material, and what each such stack is made of. */
public final class GTOreDictUnificator {
    private static final Map<String, ItemStack> STACKS = new HashMap<>();
    private static final Map<Item, Map<Integer, ItemData>> DATA = new HashMap<>();

    private GTOreDictUnificator() {}

    /** Called as GT generates an item for the prefix and material. */
    public static void set(OrePrefixes prefix, Materials material, ItemStack stack) {
        STACKS.put(prefix.name() + material.mName, stack.func_77946_l());
        DATA.computeIfAbsent(stack.func_77973_b(), item -> new HashMap<>()).put(stack.func_77960_j(), new ItemData(prefix, material));
    }

    /** A copy of the stack for the prefix and material with the amount, or null when GT made none. */
    public static ItemStack get(OrePrefixes prefix, Object material, long amount) {
        if (!(material instanceof Materials)) return null;
        ItemStack stack = STACKS.get(prefix.name() + ((Materials) material).mName);
        if (stack == null) return null;
        ItemStack copy = stack.func_77946_l();
        copy.field_77994_a = (int) amount;
        return copy;
    }

    /** The first stack registered under an ore dictionary name, with the amount, or null. */
    public static ItemStack getFirstOre(Object name, long amount) {
        // Reads only the stacks recorded by set, keyed by prefix name plus material name, and not
        // the Forge ore dictionary that GT reads.
        ItemStack stack = STACKS.get(String.valueOf(name));
        if (stack == null) return null;
        ItemStack copy = stack.func_77946_l();
        copy.field_77994_a = (int) amount;
        return copy;
    }

    public static ItemData getItemData(ItemStack stack) {
        if (stack == null) return null;
        Map<Integer, ItemData> byMeta = DATA.get(stack.func_77973_b());
        return byMeta == null ? null : byMeta.get(stack.func_77960_j());
    }
}
