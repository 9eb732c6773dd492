// Stand-in for Minecraft utilities (host, not served): chest loot entries; SRG member names.
package net.minecraft.util;

import net.minecraft.item.ItemStack;

/** A stack a generated chest may hold: between the minimum and maximum count, at its weight. */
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
