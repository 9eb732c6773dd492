// Stand-in for Minecraft (host, not served): picking one of several entries by weight; SRG member names.
package net.minecraft.util;

import java.util.Collection;
import java.util.Random;

public class WeightedRandom {
    public static class Item {
        public int field_76292_a;

        public Item(int weight) {
            field_76292_a = weight;
        }
    }

    public static int func_76272_a(Collection<? extends Item> items) {
        int total = 0;
        for (Item item : items) total += item.field_76292_a;
        return total;
    }

    /** An entry chosen with chance proportional to its weight, or null when the weights sum to nothing. */
    public static Item func_76271_a(Random random, Collection<? extends Item> items) {
        int total = func_76272_a(items);
        if (total <= 0) return null;
        int pick = random.nextInt(total);
        for (Item item : items) {
            pick -= item.field_76292_a;
            if (pick < 0) return item;
        }
        return null;
    }
}
