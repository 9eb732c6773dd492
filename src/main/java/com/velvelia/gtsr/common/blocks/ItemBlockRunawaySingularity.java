/*
 * Item block for the singularity, with subtypes. The stack's meta picks a grade suffix for its
 * unlocalized name, and the creative list offers one stack per grade.
 */
package com.velvelia.gtsr.common.blocks;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

/** The singularity block's item: metas 0, 1 and 2 place the natural, stable and runaway grades. */
public class ItemBlockRunawaySingularity extends ItemBlock {

    private static final String[] VARIANTS = { "natural", "stable", "runaway" };

    public ItemBlockRunawaySingularity(Block block) {
        super(block);
        func_77627_a(true);
    }

    /** 1 natural, 2 stable, 3 runaway; 0 for a meta that names no grade. */
    public static int variantIndex(ItemStack stack) {
        int meta = stack.func_77960_j();
        // For example, meta 2 gives 3 (runaway), while meta 5 or -1 gives 0.
        return meta >= 0 && meta < VARIANTS.length ? meta + 1 : 0;
    }

    @Override
    public String func_77667_c(ItemStack stack) {
        int variant = variantIndex(stack);
        // Meta 1 yields the base name plus ".stable"; a meta outside the grades keeps the plain
        // base name.
        return variant == 0 ? super.func_77667_c(stack) : super.func_77667_c(stack) + "." + VARIANTS[variant - 1];
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void func_150895_a(Item item, CreativeTabs tab, List subItems) {
        // The tab argument is ignored, and metas 0 to 2 are listed in grade order.
        for (int meta = 0; meta < VARIANTS.length; meta++) subItems.add(new ItemStack(item, 1, meta));
    }
}
