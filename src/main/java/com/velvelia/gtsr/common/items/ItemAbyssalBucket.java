/*
 * Defines a bucket item for the fluid block given to ItemBucket, with a fixed name, texture key
 * and creative tab.
 */
package com.velvelia.gtsr.common.items;

import com.velvelia.gtsr.register.CreativeTabManager;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBucket;

public class ItemAbyssalBucket extends ItemBucket {

    public ItemAbyssalBucket(Block fluidBlock) {
        super(fluidBlock);
        func_77655_b("AbyssalObsessionBucket");
        func_111206_d("gtsr:AbyssalObsessionBucket");
        func_77637_a(CreativeTabManager.CREATIVE_TAB);
    }
}
