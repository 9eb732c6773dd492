/*
 * Item form of a block whose stacks differ by metadata. The variant count is fixed once from the
 * block's type, and both the name suffix and the placed metadata come from
 * BlockProsperitySurface.clampWithin with that count.
 */
package com.velvelia.gtsr.common.dimension.prosperity.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

public class ItemBlockProsperityMeta extends ItemBlock {

    private final int variantCount;

    public ItemBlockProsperityMeta(Block block) {
        super(block);
        func_77627_a(true);
        this.variantCount = resolveVariantCount(block);
    }

    /**
     * The checks run in this order and the first match wins. Any other block gets 1, so only meta
     * 0 is listed.
     */
    private static int resolveVariantCount(Block block) {
        if (block instanceof BlockProsperitySurface) {
            return 6;
        }
        if (block instanceof BlockRuinDebris) {
            return 4;
        }
        if (block instanceof BlockRuinedCasing) {
            return 3;
        }
        return 1;
    }

    @Override
    public String func_77667_c(ItemStack stack) {
        // Adds a dot and clampWithin's result for the stack's damage to the base name, giving each
        // variant its own key.
        return super.func_77658_a() + "."
            + BlockProsperitySurface.clampWithin(stack.func_77960_j(), variantCount);
    }

    @Override
    public int func_77647_b(int meta) {
        return BlockProsperitySurface.clampWithin(meta, variantCount);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_150895_a(Item item,
        CreativeTabs tab, List subItems) {
        // One stack of size 1 per variant, e.g. metas 0 to 3 for a BlockRuinDebris.
        for (int meta = 0; meta < variantCount; meta++) {
            subItems.add(new ItemStack(item, 1, meta));
        }
    }
}
