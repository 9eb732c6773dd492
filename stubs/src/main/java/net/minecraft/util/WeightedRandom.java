// Stand-in for Minecraft (host, not served): entries chosen by weight; SRG member names.
package net.minecraft.util;

public class WeightedRandom {
    /** A choice with its weight. */
    public static class Item {
        public int field_76292_a;

        public Item(int weight) {
            field_76292_a = weight;
        }
    }
}
