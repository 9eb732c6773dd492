/*
 * Holds helpers the critical recipe tables share, such as resolving an ore-dictionary prefix and
 * material to its unified stack.
 */
package com.velvelia.gtsr.common.critical.recipe;

import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.util.GTOreDictUnificator;

import net.minecraft.item.ItemStack;

/** Lookups shared by the critical recipe tables. */
public final class CriticalRecipes {

    private CriticalRecipes() {}

    /** The unified ore-dictionary stack; a missing one throws, since a recipe cannot use it. */
    public static ItemStack ore(OrePrefixes prefix, Materials material, int count) {
        ItemStack stack = GTOreDictUnificator.get(prefix, material, count);
        // Throwing while the tables are built keeps a null input out of any recipe.
        if (stack == null) throw new IllegalStateException("Missing " + prefix + material);
        return stack;
    }
}
