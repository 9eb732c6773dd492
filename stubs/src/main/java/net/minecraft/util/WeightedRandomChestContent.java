// Stand-in for Minecraft (host, not served): a weighted chest-loot entry of an item between a least and a most count; SRG member names.
package net.minecraft.util;

import net.minecraft.item.ItemStack;

public class WeightedRandomChestContent extends WeightedRandom.Item {
    public ItemStack field_76297_b;
    public int field_76295_d;
    public int field_76296_e;

    public WeightedRandomChestContent(ItemStack stack, int min, int max, int weight) {
        super(weight);
        field_76297_b = stack;
        field_76295_d = min;
        field_76296_e = max;
    }
}
