// Stand-in for Minecraft items (host, not served): the vanilla items the project names.
package net.minecraft.init;

import net.minecraft.item.Item;

public final class Items {
    /** Coal (meta 0) and charcoal (meta 1). */
    public static final Item field_151044_h = new Item();
    public static final Item field_151042_j = new Item();
    public static final Item field_151055_y = new Item();

    /** In the item registry under their ids and "minecraft:" names, with their unlocalized names. */
    static {
        Object[][] vanilla = {{263, "coal", field_151044_h, "coal"}, {265, "iron_ingot", field_151042_j, "ingotIron"},
                {280, "stick", field_151055_y, "stick"}};
        for (Object[] entry : vanilla) {
            Item.field_150901_e.func_148756_a((Integer) entry[0], "minecraft:" + entry[1], ((Item) entry[2]).func_77655_b((String) entry[3]));
        }
    }

    private Items() {}
}
